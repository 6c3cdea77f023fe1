package com.calbedor.idm.client.actor;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The application side of the agent (first servlet version): binds SSO users to the
 * application's own login and keeps its users and groups in step with the identity server.
 */
public interface IServletAppActor {

	void start(ServletContext application);

	void stop();

	/**
	 * create selects whether a session may be created when none exists.
	 */
	String getSessionId(HttpServletRequest request, HttpServletResponse response, boolean create) throws ActorException;

	boolean useStandardHttpSession();

	boolean checkLocalLogin(HttpServletRequest request) throws ActorException;

	void loadLoginUser(HttpServletRequest request, HttpServletResponse response, SSOUser ssoUser) throws ActorException;

	void loadAnonymous(HttpServletRequest request) throws ActorException;

	void logout(HttpServletRequest request, HttpServletResponse response) throws ActorException;

	String extractUserName(HttpServletRequest request) throws ActorException;

	String extractUserPwd(HttpServletRequest request) throws ActorException;

	FormValues extractExtraInput(HttpServletRequest request) throws ActorException;

	boolean addUser(SSOUser ssoUser, HttpServletRequest request) throws ActorException;

	boolean updateUser(SSOUser ssoUser, HttpServletRequest request) throws ActorException;

	boolean removeUser(SSOUser ssoUser, HttpServletRequest request) throws ActorException;

	/**
	 * Has no counterpart in IWebCoAppActor, so LegacyActorAdapter does not forward it.
	 */
	boolean unremoveUser(SSOUser ssoUser, HttpServletRequest request) throws ActorException;

	boolean disableUser(SSOUser ssoUser) throws ActorException;

	boolean enableUser(SSOUser ssoUser) throws ActorException;

	boolean userExist(SSOUser ssoUser) throws ActorException;

	/**
	 * The group methods declare no ActorException, but since it is unchecked they can still throw
	 * it.
	 */
	boolean addGroup(SSOGroup group, HttpServletRequest request);

	boolean updateGroup(SSOGroup group, HttpServletRequest request);

	boolean delGroup(SSOGroup group, HttpServletRequest request);

	/**
	 * The user and group arrive as the identity server's properties, wrapped in SSOUser and
	 * SSOGroup.
	 */
	boolean moveToGroup(SSOUser ssoUser, SSOGroup group) throws ActorException;

	boolean removeFromGroup(SSOUser ssoUser, SSOGroup group) throws ActorException;
}
