/*
 * Supplies a single SimpleTokenResponseBuilder, created when the manager is constructed and
 * returned by every getResponseBuilder call.
 */
package com.calbedor.idm.saml.protocol;

import com.calbedor.idm.saml.protocol.builder.response.IResponseBuilder;
import com.calbedor.idm.saml.protocol.builder.response.impl.SimpleTokenResponseBuilder;

public class TokenResponseBuilderManager implements IResponseBuilderManager {

	/**
	 * Created once per manager instance, so every caller of the getter shares this builder.
	 */
	private IResponseBuilder responseBuilder = new SimpleTokenResponseBuilder();

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.calbedor.idm.saml.protocol.IResponseBuilderManager#getResponseBuilder()
	 */
	@Override
	public IResponseBuilder getResponseBuilder() {
		return this.responseBuilder;
	}
}
