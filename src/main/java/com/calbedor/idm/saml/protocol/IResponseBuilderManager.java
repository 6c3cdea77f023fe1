package com.calbedor.idm.saml.protocol;

import com.calbedor.idm.saml.protocol.builder.response.IResponseBuilder;

/**
 * The protocol pieces the IDS side uses to answer.
 */
public interface IResponseBuilderManager {

	/**
	 * Builder of the answers the IDS side sends back.
	 */
	IResponseBuilder getResponseBuilder();
}
