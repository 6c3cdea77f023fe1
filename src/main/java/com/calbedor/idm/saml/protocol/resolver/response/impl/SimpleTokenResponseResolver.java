package com.calbedor.idm.saml.protocol.resolver.response.impl;

import com.calbedor.idm.saml.protocol.resolver.response.IResponseResolver;
import com.calbedor.idm.saml.sp.core.IServiceProvider;

/**
 * Response resolver of the simple-token protocol for one SP.
 */
public class SimpleTokenResponseResolver implements IResponseResolver {

	/**
	 * The SP this resolver works for; set only by the constructor.
	 */
	private IServiceProvider sp;

	public SimpleTokenResponseResolver(IServiceProvider sp) {
		this.sp = sp;
	}
}
