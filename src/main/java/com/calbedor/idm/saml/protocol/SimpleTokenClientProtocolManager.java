/*
 * Bundles the protocol pieces a service provider needs for the simple token exchange. The
 * constructor builds one SimpleTokenRequestBuilder and one SimpleTokenResponseResolver, both tied
 * to the same IServiceProvider, plus a StdIDGenerator. The getters hand out these same instances
 * on every call, so all callers share them.
 */
package com.calbedor.idm.saml.protocol;

import com.calbedor.idm.saml.common.StdIDGenerator;
import com.calbedor.idm.saml.protocol.builder.request.IRequestBuilder;
import com.calbedor.idm.saml.protocol.builder.request.impl.SimpleTokenRequestBuilder;
import com.calbedor.idm.saml.protocol.resolver.response.IResponseResolver;
import com.calbedor.idm.saml.protocol.resolver.response.impl.SimpleTokenResponseResolver;
import com.calbedor.idm.saml.sp.core.IServiceProvider;

import org.apache.log4j.Logger;

public class SimpleTokenClientProtocolManager implements IClientProtocolManager {
	protected static final Logger LOG = Logger.getLogger(SimpleTokenClientProtocolManager.class);

	private IServiceProvider sp;

	private IRequestBuilder requestBuilder;

	private IResponseResolver responseResolver;

	private StdIDGenerator idGenerator;

	/**
	 * 
	 * Constructor SimpleTokenClientProtocolManager
	 * @param sp
	 */
	public SimpleTokenClientProtocolManager(IServiceProvider sp) {
		this.sp = sp;

		if (LOG.isDebugEnabled()) {
			LOG.debug("sp:" + this.sp);
		}

		// The builder and resolver receive the same sp reference that is stored and logged above,
		// so requests and responses are handled for one provider.
		requestBuilder = new SimpleTokenRequestBuilder(sp);

		responseResolver = new SimpleTokenResponseResolver(sp);

		idGenerator = new StdIDGenerator();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.calbedor.idm.saml.protocol.IClientProtocolManager#getRequestBuilder()
	 */
	@Override
	public IRequestBuilder getRequestBuilder() {
		return requestBuilder;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.calbedor.idm.saml.protocol.IClientProtocolManager#getResponseResolver
	 * ()
	 */
	@Override
	public IResponseResolver getResponseResolver() {
		return responseResolver;
	}

	/**
	 * @return the idGenerator
	 */
	@Override
	public StdIDGenerator getIdGenerator() {
		return idGenerator;
	}

}
