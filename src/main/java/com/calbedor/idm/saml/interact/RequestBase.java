/*
 * Shared base for request objects: holds the request's type, code, body, owning service provider
 * and a map of name/value pairs, while subclasses supply doRequest. The issuer and redirect URL
 * helpers read settings through serviceProvider.getConfig(), so serviceProvider must be set before
 * they are called. validate returns false and getOriginalParamAsMap returns a new empty map unless
 * a subclass overrides them.
 */
package com.calbedor.idm.saml.interact;

import com.calbedor.idm.exception.ServiceProviderException;
import com.calbedor.idm.saml.common.SPConfig;
import com.calbedor.idm.saml.sp.core.IServiceProvider;
import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.StringHelper;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 所有请求Request的基类
 *
 */
public abstract class RequestBase implements IRequest {
	private static final Logger LOG = Logger.getLogger(RequestBase.class);
	
	protected String requestType;

	protected String requestCode;

	protected String requestBody;

	protected String base64RequestBody;

	protected IServiceProvider serviceProvider;

	/**
	 * Untyped map created in the constructor; adding a name twice replaces the earlier value.
	 */
	protected Map nameValuePairs;
	
	protected boolean isDebug;

	public RequestBase() {
		nameValuePairs = new HashMap();
	}

	@Override
	public String getRequestType() {
		return requestType;
	}

	@Override
	public boolean validate() {
		return false;
	}

	@Override
	public void addNameValue(String name, Object value) {
		nameValuePairs.put(name, value);
	}

	@Override
	public String getRequestBody() {
		return requestBody;
	}

	@Override
	public Object getNameValue(String name) {
		return nameValuePairs.get(name);
	}

	@Override
	public abstract IResponse doRequest(HttpServletRequest request, HttpServletResponse httpresponse)
			throws ServiceProviderException;
	
	@Override
	public String getBase64RequestBody() {
		// Computed from requestBody on each call.
		return Base64Util.encode(requestBody);
	}

	public String getIssuser() {
		return serviceProvider.getConfig().getConfig(SPConfig.SSO_SAML2_CONFIG_ISSUER, "Issuer is not configured!");
	}

	@Override
	public Map getOriginalParamAsMap(HttpServletRequest request) {
		return new HashMap();
	}
	
	protected String getAferLoginOkUrl(HttpServletRequest request) {
		 String afterLoginOKUrl = serviceProvider.getConfig().getConfig("afterLoginOK.gotoUrl");
		 LOG.debug("afterLoginOKUrl in config: " + afterLoginOKUrl);
	       // A missing or empty setting falls back to "index.jsp".
	       if (StringHelper.isEmpty(afterLoginOKUrl)) {
	           LOG.info("has not config afterLoginOk.goToUrl, return index.jsp");
	           return "index.jsp";
	       }
	       return afterLoginOKUrl;
	}	
	
	protected String getAferLoginFailUrl(HttpServletRequest request){
        String afterLoginFailUrl = serviceProvider.getConfig().getConfig("afterLoginFail.gotoUrl");
        LOG.debug("afterLoginFailUrl in config: " + afterLoginFailUrl);
        // Falls back to "index.jsp" just like the success URL.
        if (StringHelper.isEmpty(afterLoginFailUrl)) {
            LOG.info("has not config afterLoginOk.goToUrl, return null");
            return "index.jsp";
        }
        return afterLoginFailUrl;
	}
}
