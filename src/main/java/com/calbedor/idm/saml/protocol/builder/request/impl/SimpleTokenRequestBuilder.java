package com.calbedor.idm.saml.protocol.builder.request.impl;

import com.calbedor.idm.saml.protocol.builder.request.IRequestBuilder;
import com.calbedor.idm.saml.sp.core.IServiceProvider;

/**
 * Request builder of the simple-token protocol for one SP.
 */
public class SimpleTokenRequestBuilder implements IRequestBuilder {

	private IServiceProvider sp;

	public SimpleTokenRequestBuilder(IServiceProvider sp) {
		// Bound to one SP, since the field is set only here.
		this.sp = sp;
	}
}
