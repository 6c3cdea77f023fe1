/*
 * Adapts an actor written for the older IServletAppActor contract to IServletAppActorV2 by passing
 * each call to the wrapped actor. Most V2 methods take the request and response first. The adapter
 * reorders the arguments and drops any that the old method does not accept, so most calls lose the
 * response and some lose the request as well. Only getSessionId, loadLoginUser and logout pass the
 * response on. It holds no state beyond the wrapped actor, so its results and exceptions are those
 * of that actor.
 */
package com.calbedor.idm.client.actor.v2;

import com.calbedor.idm.client.actor.ActorException;
import com.calbedor.idm.client.actor.FormValues;
import com.calbedor.idm.client.actor.IServletAppActor;
import com.calbedor.idm.client.actor.SSOGroup;
import com.calbedor.idm.client.actor.SSOUser;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * it's a adapter to wrap a IServletAppActor.
 * 
 */
public final class LegacyActorAdapterV2 implements IServletAppActorV2 {

    /**
     * The only state; it is set once in the constructor and used by every method.
     */
    private IServletAppActor servletActor;

    /**
     * @param servletActor
     */
    public LegacyActorAdapterV2(final IServletAppActor servletActor) {
        // Stored without a null check, so a null actor is accepted here and each later call then
        // fails with NullPointerException.
        this.servletActor = servletActor;
    }

    public boolean addGroup(final HttpServletRequest request,
            final HttpServletResponse response, final SSOGroup group) {
        return servletActor.addGroup(group, request);
    }

    public boolean addUser(final HttpServletRequest request,
            final HttpServletResponse response, final SSOUser user)
            throws ActorException {
        // The old contract takes the user before the request, and the response is dropped.
        return servletActor.addUser(user, request);
    }

    public boolean checkLocalLogin(final HttpServletRequest request,
            final HttpServletResponse response) throws ActorException {
        // When the wrapped actor extends StdHttpSessionBasedActor, this returns false for a
        // request with no existing session; otherwise it hands the session to that actor's
        // session-based check.
        return servletActor.checkLocalLogin(request);
    }

    public boolean delGroup(final HttpServletRequest request,
            final HttpServletResponse response, final SSOGroup group) {
        return servletActor.delGroup(group, request);
    }

    public boolean disableUser(final HttpServletRequest request,
            final HttpServletResponse response, final SSOUser user)
            throws ActorException {
        // disableUser, enableUser and userExist in the old contract take only the user, so the
        // request is dropped as well as the response.
        return servletActor.disableUser(user);
    }

    public boolean enableUser(final HttpServletRequest request,
            final HttpServletResponse response, final SSOUser user)
            throws ActorException {
        return servletActor.enableUser(user);
    }

    public FormValues extractExtraInput(final HttpServletRequest request,
            final HttpServletResponse response) throws ActorException {
        return servletActor.extractExtraInput(request);
    }

    public String extractUserName(final HttpServletRequest request,
            final HttpServletResponse response) throws ActorException {
        return servletActor.extractUserName(request);
    }

    public String extractUserPwd(final HttpServletRequest request,
            final HttpServletResponse response) throws ActorException {
        return servletActor.extractUserPwd(request);
    }

    public String getSessionId(final HttpServletRequest request,
            final HttpServletResponse response, final boolean create)
            throws ActorException {
        // One of three calls that pass the response through. For a StdHttpSessionBasedActor the
        // create flag decides whether a missing session is created, and null comes back when no
        // session exists and create is false.
        return servletActor.getSessionId(request, response, create);
    }

    public void loadAnonymous(final HttpServletRequest request,
            final HttpServletResponse response) throws ActorException {
        servletActor.loadAnonymous(request);

    }

    public void loadLoginUser(final HttpServletRequest request,
            final HttpServletResponse response, final SSOUser ssoUser)
            throws ActorException {
        // For a StdHttpSessionBasedActor this does nothing when the request has no session yet, so
        // the user is only loaded into an existing session.
        servletActor.loadLoginUser(request, response, ssoUser);

    }

    public void logout(final HttpServletRequest request,
            final HttpServletResponse response) throws ActorException {
        servletActor.logout(request, response);
    }

    public boolean moveToGroup(final HttpServletRequest request,
            final HttpServletResponse response, final SSOUser user,
            final SSOGroup toGroup) throws ActorException {
        // Group moves in the old contract take only the user and the group, so neither the request
        // nor the response reaches the wrapped actor.
        return servletActor.moveToGroup(user, toGroup);
    }

    public boolean removeFromGroup(final HttpServletRequest request,
            final HttpServletResponse response, final SSOUser user,
            final SSOGroup group) throws ActorException {
        return servletActor.removeFromGroup(user, group);
    }

    public boolean removeUser(final HttpServletRequest request,
            final HttpServletResponse response, final SSOUser user)
            throws ActorException {
        return servletActor.removeUser(user, request);
    }

    public boolean unremoveUser(final HttpServletRequest request,
            final HttpServletResponse response, final SSOUser ssoUser)
            throws ActorException {
        // A StdHttpSessionBasedActor that does not override unremoveUser throws ActorException
        // here.
        return servletActor.unremoveUser(ssoUser, request);
    }

    public boolean updateGroup(final HttpServletRequest request,
            final HttpServletResponse response, final SSOGroup group) {
        return servletActor.updateGroup(group, request);
    }

    public boolean updateUser(final HttpServletRequest request,
            final HttpServletResponse response, final SSOUser user)
            throws ActorException {
        return servletActor.updateUser(user, request);
    }

    public boolean useStandardHttpSession() {
        // Passed through unchanged; StdHttpSessionBasedActor fixes this at true.
        return servletActor.useStandardHttpSession();
    }

    public boolean userExist(final HttpServletRequest request,
            final HttpServletResponse response, final SSOUser ssoUser)
            throws ActorException {
        return servletActor.userExist(ssoUser);
    }
    
    public void start(final ServletContext application) {
        // Lifecycle calls go straight through. StdHttpSessionBasedActor subclasses are expected to
        // call super.start and super.stop, which only log.
        servletActor.start(application);
    }

    public void stop() {
        servletActor.stop();
    }
}
