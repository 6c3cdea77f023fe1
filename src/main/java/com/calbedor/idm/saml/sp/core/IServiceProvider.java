package com.calbedor.idm.saml.sp.core;

import com.calbedor.idm.common.IConfig;
import com.calbedor.idm.saml.protocol.IClientProtocolManager;
import com.calbedor.idm.saml.sp.transporter.ITransporterManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A service provider (SP) of the IDS: an application that logs its users in through SAML or
 * simple tokens.
 */
public interface IServiceProvider {

	void start();

	void stop();

	IConfig getConfig();

	/**
	 * Replaces the settings that getConfig returns.
	 */
	void setConfig(IConfig config);

	ITransporterManager getTransporterManager();

	IClientProtocolManager getClientProtocolManager();

	String getIDPUrl();

	String getIDSUrl();

	String getAutoSubmitPage();

	String getCoAppName();

	String getIssuer();

	/**
	 * Takes the response as well as the request, so an implementation may write to it while
	 * checking.
	 */
	boolean isFirstTimeCheckSSOLogin(HttpServletRequest request, HttpServletResponse response);
}
