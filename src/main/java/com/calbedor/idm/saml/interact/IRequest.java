package com.calbedor.idm.saml.interact;

import com.calbedor.idm.exception.ServiceProviderException;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A request of the SP to the IDS.
 */
public interface IRequest {

	String getRequestType();

	boolean validate();

	/**
	 * Named values the request carries, read back by getNameValue.
	 */
	void addNameValue(String name, Object value);

	Object getNameValue(String name);

	String getRequestBody();

	String getBase64RequestBody();

	Map getOriginalParamAsMap(HttpServletRequest request);

	/**
	 * Sends the request and returns the IDS's answer. Failures arrive as ServiceProviderException.
	 */
	IResponse doRequest(HttpServletRequest request, HttpServletResponse response) throws ServiceProviderException;
}
