package com.calbedor.idm.client.actor;

import java.util.HashMap;
import java.util.Map;

/**
 * Extra login form fields (such as the user source) that the actor extracts for the agent.
 */
public class FormValues {

	/**
	 * A later put with the same name replaces the earlier value; an unknown name reads as null.
	 */
	private Map values = new HashMap();

	public void put(String name, String value) {
		values.put(name, value);
	}

	public String getParamValue(String name) {
		return (String) values.get(name);
	}

	public String toString() {
		return "FormValues" + values;
	}
}
