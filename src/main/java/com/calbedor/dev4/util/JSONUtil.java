/*
 * Checks that a string parses as a JSON object and reads one field as a string.
 */
package com.calbedor.dev4.util;

import net.sf.json.JSONObject;

public class JSONUtil {
	public static void assertValidJSON(String jsonStr) throws Exception {
		try {
			JSONObject.fromObject(jsonStr);
		} catch (Exception e) {
			throw new Exception("not valid json format: ", e);
		}
	}

	public static String getValue(String jsonStr, String fieldName)
			throws Exception {
		assertValidJSON(jsonStr);
		JSONObject jsonObj = JSONObject.fromObject(jsonStr);
		try {
			// Any lookup failure, such as an absent field, yields null rather than an exception.
			return jsonObj.getString(fieldName);
		} catch (Exception e) {
			return null;
		}
	}
}
