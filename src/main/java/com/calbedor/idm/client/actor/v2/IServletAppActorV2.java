package com.calbedor.idm.client.actor.v2;

import com.calbedor.idm.client.actor.ActorException;
import com.calbedor.idm.client.actor.FormValues;
import com.calbedor.idm.client.actor.SSOGroup;
import com.calbedor.idm.client.actor.SSOUser;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The application side of the agent: every call gets the request and the response. The request
 * and response are null for calls that do not come from an HTTP request (JMS sync).
 */
public interface IServletAppActorV2 {

	/**
	 * GeneralSSOFilter calls this once, when it first takes the actor. An AbstractMethodError from
	 * an actor without start is logged, not rethrown.
	 */
	void start(ServletContext application);

	void stop();

	/**
	 * The filter calls this with create=true on every request, before any SSO handling. The value
	 * is the coSessionId sent to the identity server.
	 */
	String getSessionId(HttpServletRequest request, HttpServletResponse response, boolean create) throws ActorException;

	boolean useStandardHttpSession();

	/**
	 * A true result lets the filter pass the request without asking the identity server, and it
	 * drops the SSO binding cookie.
	 */
	boolean checkLocalLogin(HttpServletRequest request, HttpServletResponse response) throws ActorException;

	/**
	 * May commit the response; the filter checks isCommitted after this call and stops if so.
	 */
	void loadLoginUser(HttpServletRequest request, HttpServletResponse response, SSOUser ssoUser) throws ActorException;

	/**
	 * If this commits the response, for example with a redirect, the filter does not continue the
	 * chain.
	 */
	void loadAnonymous(HttpServletRequest request, HttpServletResponse response) throws ActorException;

	/**
	 * Called in the same-domain flow when the token is missing, expired or unknown; the filter
	 * then still passes the request on.
	 */
	void logout(HttpServletRequest request, HttpServletResponse response) throws ActorException;

	String extractUserName(HttpServletRequest request, HttpServletResponse response) throws ActorException;

	String extractUserPwd(HttpServletRequest request, HttpServletResponse response) throws ActorException;

	FormValues extractExtraInput(HttpServletRequest request, HttpServletResponse response) throws ActorException;

	boolean addUser(HttpServletRequest request, HttpServletResponse response, SSOUser user) throws ActorException;

	boolean updateUser(HttpServletRequest request, HttpServletResponse response, SSOUser user) throws ActorException;

	boolean removeUser(HttpServletRequest request, HttpServletResponse response, SSOUser user) throws ActorException;

	boolean unremoveUser(HttpServletRequest request, HttpServletResponse response, SSOUser user) throws ActorException;

	boolean disableUser(HttpServletRequest request, HttpServletResponse response, SSOUser user) throws ActorException;

	boolean enableUser(HttpServletRequest request, HttpServletResponse response, SSOUser user) throws ActorException;

	boolean userExist(HttpServletRequest request, HttpServletResponse response, SSOUser user) throws ActorException;

	/**
	 * Returns the actor's own result; these three declare no ActorException, but it is unchecked.
	 */
	boolean addGroup(HttpServletRequest request, HttpServletResponse response, SSOGroup group);

	boolean updateGroup(HttpServletRequest request, HttpServletResponse response, SSOGroup group);

	boolean delGroup(HttpServletRequest request, HttpServletResponse response, SSOGroup group);

	boolean moveToGroup(HttpServletRequest request, HttpServletResponse response, SSOUser user, SSOGroup toGroup) throws ActorException;

	boolean removeFromGroup(HttpServletRequest request, HttpServletResponse response, SSOUser user, SSOGroup group) throws ActorException;
}
