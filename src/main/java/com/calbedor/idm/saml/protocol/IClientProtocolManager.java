package com.calbedor.idm.saml.protocol;

import com.calbedor.idm.saml.common.StdIDGenerator;
import com.calbedor.idm.saml.protocol.builder.request.IRequestBuilder;
import com.calbedor.idm.saml.protocol.resolver.response.IResponseResolver;

/**
 * The protocol pieces an SP uses to talk to the IDS.
 */
public interface IClientProtocolManager {

	/**
	 * Builds the SP's requests, while getResponseResolver reads the IDS's answers.
	 */
	IRequestBuilder getRequestBuilder();

	IResponseResolver getResponseResolver();

	StdIDGenerator getIdGenerator();
}
