package com.calbedor.idm.client;

import com.calbedor.idm.client.actor.ActorException;
import com.calbedor.idm.client.actor.SSOUser;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The oldest form of the application actor, based on the HTTP session only; the agent runs it
 * through {@link com.calbedor.idm.client.actor.LegacyActorAdapter}.
 */
public interface IWebCoAppActor {

	/**
	 * Gets the HttpSession rather than the request; LegacyActorAdapter passes it through
	 * unchanged.
	 */
	boolean checkLocalLogin(HttpSession session) throws ActorException;

	void loadLoginUser(HttpServletRequest request, SSOUser ssoUser) throws ActorException;

	void logout(HttpSession session) throws ActorException;

	String extractUserName(HttpServletRequest request) throws ActorException;

	String extractUserPwd(HttpServletRequest request) throws ActorException;

	/**
	 * Unchecked ActorException is the failure path; the boolean reports the actor's own result.
	 */
	boolean addUser(SSOUser ssoUser, HttpServletRequest request) throws ActorException;

	boolean updateUser(SSOUser ssoUser, HttpServletRequest request) throws ActorException;

	boolean removeUser(SSOUser ssoUser, HttpServletRequest request) throws ActorException;

	/**
	 * Disable, enable and userExist get no request, so implementations cannot rely on one here.
	 */
	boolean disableUser(SSOUser ssoUser) throws ActorException;

	boolean enableUser(SSOUser ssoUser) throws ActorException;

	boolean userExist(SSOUser ssoUser) throws ActorException;
}
