package com.calbedor.idm.util;

import java.util.Map;

import org.json.JSONObject;

/**
 * JSON of the agent's messages (JMS sync messages, login results).
 */
public class JSONUtil {

	/**
	 * the value of a top-level key as text; an object or array value comes back as its JSON.
	 * @return null when the key is missing or the text is not a JSON object
	 */
	public static String getValue(String json, String key) {
		if (StringHelper.isEmpty(json)) {
			return null;
		}
		try {
			// opt gives null for a missing key instead of throwing; a JSON null comes back as
			// JSONObject.NULL, hence both checks.
			Object value = new JSONObject(json).opt(key);
			return (value == null || value == JSONObject.NULL) ? null : value.toString();
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** a map as a JSON object, any other object as the JSON object of its getters */
	public static String toJSON(Object obj) {
		if (obj instanceof Map) {
			return new JSONObject((Map) obj).toString();
		}
		return new JSONObject(obj).toString();
	}
}
