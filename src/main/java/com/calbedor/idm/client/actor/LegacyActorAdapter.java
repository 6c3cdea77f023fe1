package com.calbedor.idm.client.actor;

import com.calbedor.idm.client.IWebCoAppActor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Runs an {@link IWebCoAppActor} as an {@link IServletAppActor}: the session-based base class
 * supplies the request forms, every call is passed to the wrapped actor.
 */
public final class LegacyActorAdapter extends StdHttpSessionBasedActor {

	/**
	 * Never null-checked; a null actor fails with NullPointerException on the first forwarded
	 * call.
	 */
	private IWebCoAppActor actor;

	/**
	 * unremoveUser, extractExtraInput, loadAnonymous and the group methods are not overridden
	 * here, so the base class behaviour applies to them.
	 */
	public LegacyActorAdapter(IWebCoAppActor actor) {
		this.actor = actor;
	}

	/**
	 * These HttpSession forms are not part of IServletAppActor; the base class reaches them from
	 * the request forms.
	 */
	public boolean checkLocalLogin(HttpSession session) throws ActorException {
		return actor.checkLocalLogin(session);
	}

	public void logout(HttpSession session) throws ActorException {
		actor.logout(session);
	}

	public void loadLoginUser(HttpServletRequest request, SSOUser ssoUser) throws ActorException {
		actor.loadLoginUser(request, ssoUser);
	}

	public String extractUserName(HttpServletRequest request) throws ActorException {
		return actor.extractUserName(request);
	}

	public String extractUserPwd(HttpServletRequest request) throws ActorException {
		return actor.extractUserPwd(request);
	}

	public boolean addUser(SSOUser ssoUser, HttpServletRequest request) throws ActorException {
		return actor.addUser(ssoUser, request);
	}

	public boolean updateUser(SSOUser ssoUser, HttpServletRequest request) throws ActorException {
		return actor.updateUser(ssoUser, request);
	}

	public boolean removeUser(SSOUser ssoUser, HttpServletRequest request) throws ActorException {
		return actor.removeUser(ssoUser, request);
	}

	public boolean disableUser(SSOUser ssoUser) throws ActorException {
		return actor.disableUser(ssoUser);
	}

	public boolean enableUser(SSOUser ssoUser) throws ActorException {
		return actor.enableUser(ssoUser);
	}

	public boolean userExist(SSOUser ssoUser) throws ActorException {
		return actor.userExist(ssoUser);
	}

	/**
	 * Includes the wrapped actor so log lines show which application class is running.
	 */
	public String toString() {
		return super.toString() + ", wrapped: " + actor;
	}
}
