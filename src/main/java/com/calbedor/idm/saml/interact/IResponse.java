package com.calbedor.idm.saml.interact;

import com.calbedor.idm.saml.common.IDSUser;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An answer of the IDS to the SP.
 */
public interface IResponse {

	String getResponseType();

	/**
	 * The simple-token responses treat "200" as success.
	 */
	String getResponseCode();

	void setResponseCode(String responseCode);

	String getResponseBody();

	void setResponseBody(String responseBody);

	/** whether the answer may be trusted for this request */
	boolean validate(HttpServletRequest request, HttpServletResponse response);

	/** the user the answer names, or null */
	IDSUser getIDSUser();
}
