/*
 * Gives service provider classes shared state and default behaviour: subclasses assign the
 * protected managers, page path and config, and supply their own client protocol manager. URLs,
 * the auto-submit page, the agent name and the issuer are read from the injected config on each
 * call, so setConfig must run before any of those getters. Starting the provider also loads an
 * optional agent log4j file.
 */
package com.calbedor.idm.saml.sp.core;

import com.calbedor.idm.common.IConfig;
import com.calbedor.idm.saml.common.SPConfig;
import com.calbedor.idm.saml.protocol.IClientProtocolManager;
import com.calbedor.idm.saml.protocol.builder.request.IRequestBuilder;
import com.calbedor.idm.saml.sp.resource.IResourceManager;
import com.calbedor.idm.saml.sp.transporter.ITransporterManager;
import com.calbedor.idm.util.ResourceUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public abstract class ServiceProviderBase implements IServiceProvider{
    protected static final Logger LOG = Logger.getLogger(ServiceProviderBase.class);
	public static final String LOG4J_CFG_FILE = "/log4j_idsagent.properties";
	protected IResourceManager resourceManager;
	protected ITransporterManager transporterManager;
	protected String forbidPage;
	protected IClientProtocolManager clientProtocolManager;
	protected IConfig config;
	protected IRequestBuilder requestBuilder;
	
	protected boolean isStarted;

	@Override
	public void start(){
        LOG.info("ServiceProviderBase start successfully");
		// Runs after the start message is logged, so that message uses whichever log4j setup was
		// active before; later output follows the agent file once it is found.
		appendAgentLog4JConfig(LOG4J_CFG_FILE);
	}
	
	@Override
	public void stop(){
        LOG.info("ServiceProviderBase stop successfully");
	}

	@Override
	public ITransporterManager getTransporterManager(){
		return transporterManager;
	}

	@Override
	public abstract IClientProtocolManager getClientProtocolManager();

	@Override
	public IConfig getConfig(){
		return config;
	}

	@Override
	public void setConfig(IConfig config){
		this.config = config;
	}

	@Override
	public String getIDPUrl(){
		return config.getConfig(SPConfig.BASIC_SSO_IDS_URL, "You did not config IDP SSO Service URL");
	}

	@Override
	public String getIDSUrl(){
		String IDSUrl = config.getConfig(SPConfig.BASIC_SSO_IDS_URL, "You did not config IDS URL");
		// Trimmed so surrounding whitespace in the configured value never reaches callers, while
		// getIDPUrl returns the same key untrimmed.
		return IDSUrl.trim();
	}
	
	@Override
	public String getAutoSubmitPage(){
		return config.getConfig(SPConfig.BASIC_PAGE_AUTOSUBMIT, "/idsSPPages/sp.jsp");
	}

	@Override
	public String getCoAppName(){
		return config.getConfig("agent.name");
	}

	@Override
	public String getIssuer(){
		return config.getConfig(SPConfig.SSO_SAML2_CONFIG_ISSUER, "Issuer is not configured!");
	}
	
	// Applies the agent's log4j configuration from the classpath, if present, and watches it for changes
	void appendAgentLog4JConfig(String cfgFileInClassPath){
		String agentLog4JFile = ResourceUtil.getFullPath(ServiceProviderBase.class, cfgFileInClassPath);
		// A null path means the file was not found on the classpath, so the existing logging setup
		// is left as it is.
		if (agentLog4JFile != null)
			PropertyConfigurator.configureAndWatch(agentLog4JFile);
	}
	
	@Override
	public boolean isFirstTimeCheckSSOLogin(HttpServletRequest request, HttpServletResponse response){
		// Gives false for every request, so by default no first-time SSO check happens unless a
		// subclass overrides this.
		return false;
	}

}
