/*
 * Shared base for response objects, holding type, code, body and a name/value map; the accessors
 * only store and read these fields, and responseType has no setter here, so subclasses assign it.
 */
package com.calbedor.idm.saml.interact;

import java.util.HashMap;
import java.util.Map;

/**
 * 所有响应Response的基类
 *
 */
public abstract class ResponseBase implements IResponse {

	/**
	 * Created in the constructor; adding a name twice replaces the earlier value.
	 */
	protected Map nameValuePairs;

	protected String responseType;

	protected String responseCode;

	protected String responseBody;

	public ResponseBase() {
		nameValuePairs = new HashMap();
	}

	@Override
	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	@Override
	public String getResponseCode() {
		return responseCode;
	}

	@Override
	public String getResponseType() {
		return responseType;
	}

	@Override
	public void setResponseBody(String responseString) {
		responseBody = responseString;
	}

	@Override
	public String getResponseBody() {
		return responseBody;
	}

	public void addNameValue(String name, Object value) {
		nameValuePairs.put(name, value);
	}

	public Object getNameValue(String name) {
		return nameValuePairs.get(name);
	}
}
