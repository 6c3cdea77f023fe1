package com.calbedor.idm.client.actor;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * The user defined class(extend {@code StdHttpSessionBasedActor} implements
 * this method to confirm this servlet app is SSO Agent, and will be call for
 * certain event. <br>
 * Notes: the agent implements this class MUST assure the thread safe.
 *
 */
public abstract class StdHttpSessionBasedActor implements IServletAppActor {
    /**
     * log.
     */
    private static final Logger LOG = Logger
            .getLogger(StdHttpSessionBasedActor.class);

    /**
     * all concrete implementation of this actor MUST first call
     * super.start(application) in its start method.
     *
     * @see IServletAppActor#start(ServletContext)
     */
    @Override
    public void start(final ServletContext application) {
        // Subclasses are expected to call this first from their own start.
        LOG.info("actor start, application" + application);
    }

    /**
     * all concrete implementation of this actor MUST first call
     * super.stop() in its stop method.
     *
     * @see IServletAppActor#stop()
     */
    @Override
    public void stop() {
        LOG.info("actor stop ");
    }

    /**
     * the sub class have the responsibility to check whether this servlet app
     * is in login state.
     * 
     * @param session
     * @return {@code true} if user is login, {@code false} otherwise.
     * @throws ActorException
     */
    public abstract boolean checkLocalLogin(HttpSession session)
            throws ActorException;

    /**
     * do some cleanup stuffs.<br>
     * Performed while the user logout of the servlet app, any additional
     * clean-up of servlet application.
     * 
     * @param session
     * @throws ActorException
     */
    public abstract void logout(HttpSession session) throws ActorException;

    /**
     * prepare the user to login.
     * 
     * @param request
     * @param ssoUser
     * @throws ActorException
     */
    public abstract void loadLoginUser(HttpServletRequest request, SSOUser ssoUser)
            throws ActorException;

    /**
     * extract extra input for the login
     * 
     * @param request
     * @return a non-null FormValue that contains name-value pair
     * @see IServletAppActor#extractExtraInput(HttpServletRequest)
     */
    public FormValues extractExtraInput(final HttpServletRequest request)
            throws ActorException {
        // The "sourceName" value may be null and is stored as is. The returned FormValues is
        // always a new, non-null object.
        String sourceName = request.getParameter("sourceName");
        FormValues extraInput = new FormValues();
        extraInput.put("sourceName", sourceName);
        LOG.info("extract extra login info, request = "
                + extraInput.toString());
        return extraInput;
    }

    /**
     * Refer:{@link IServletAppActor IServletAppActor}, be likely to
     * extractExtraInput(javax.servlet.http.HttpServletRequest)
     * 
     * @see IServletAppActor#loadAnonymous(HttpServletRequest)
     */
    public void loadAnonymous(final HttpServletRequest request)
            throws ActorException {
    }
    
    /**
     * @see IServletAppActor#unremoveUser(SSOUser, HttpServletRequest)
     */
    public boolean unremoveUser(final SSOUser ssoUser, final HttpServletRequest req)
            throws ActorException {
        // Subclasses must override this if they support restoring users; the default always
        // throws.
        throw new ActorException("not implement unremoveUser()!");
    }

    /**
     * Refer:{@link IServletAppActor IServletAppActor}, be likely to
     * checkLocalLogin(javax.servlet.http.HttpSession)
     * 
     * @see IServletAppActor#checkLocalLogin(HttpServletRequest)
     */
    public final boolean checkLocalLogin(final HttpServletRequest request)
            throws ActorException {
        // getSession(false) never creates a session. With no session, the user counts as not
        // logged in, and the abstract check is never called.
        HttpSession session = request.getSession(false);
        if (session == null) {
            return false;
        }

        return checkLocalLogin(session);
    }
    
    /**
     * Refer:{@link IServletAppActor IServletAppActor}, be likely to
     * logout(javax.servlet.http.HttpSession)
     * 
     * @see IServletAppActor#logout(HttpServletRequest, HttpServletResponse)
     */
    public final void logout(final HttpServletRequest request,
            final HttpServletResponse response)
            throws ActorException {
        // With no session there is nothing local to clean up, so the subclass logout is skipped.
        HttpSession session = request.getSession(false);
        if (session == null) {
            return;
        }       
        logout(session);
    }

    /**
     * Refer:{@link IServletAppActor IServletAppActor}, be likely to
     * loadLoginUser(javax.servlet.http.HttpServletRequest, SSOUser)
     * 
     * @see IServletAppActor#loadLoginUser(HttpServletRequest, HttpServletResponse, SSOUser)
     */
    public final void loadLoginUser(final HttpServletRequest request,
            final HttpServletResponse response,
            final SSOUser ssoUser) throws ActorException {
        // With no existing session, the user is not loaded and nothing is reported to the caller.
        // The subclass hook runs only when a session already exists.
        HttpSession session = request.getSession(false);
        if (session == null) {
            return;
        }
        loadLoginUser(request, ssoUser);
    }

    /**
     * Refer:{@link IServletAppActor IServletAppActor}, be likely to
     * useStandardHttpSession()
     * 
     * @see IServletAppActor#useStandardHttpSession()
     */
    public final boolean useStandardHttpSession() {
        // This is final and always true, because every method here relies on HttpSession.
        return true;
    }

    /**
     * Refer:{@link IServletAppActor IServletAppActor}, be likely to
     * getSessionId(HttpServletRequest, boolean)
     * 
     * @see IServletAppActor#getSessionId(HttpServletRequest, HttpServletResponse, boolean)
     */
    public final String getSessionId(final HttpServletRequest request,
            final HttpServletResponse response,
            final boolean create) throws ActorException {
        // The create flag goes straight to the container. The result is null only when create is
        // false and no session exists.
        HttpSession session = request.getSession(create);
        if (session == null) {
            LOG.debug("can not get HttpSession, so reuturn null.");
            return null;
        }
        return session.getId();
    }

    /**
     * @param group
     * @param req
     * @return true successs, false: fail.
     */
    public boolean addGroup(final SSOGroup group, final HttpServletRequest req) {
        // The group hooks default to success without doing anything. Override them to act on group
        // changes.
        LOG.info("add group, group:" + group);

        return true;
    }

    /**
     * @param group
     * @param req
     * @return true success ,false fail.
     */
    public boolean delGroup(final SSOGroup group, final HttpServletRequest req) {
        LOG.info("delete group:" + group);

        return true;
    }

    /**
     * update group.
     * @param group
     * @param req
     * @return
     */
    public boolean updateGroup(final SSOGroup group, final HttpServletRequest req) {
        LOG.info("update group, group:" + group);
        return true;
    }

    /**
     * @param user
     * @param group
     * @return true: succesds; false : fail.
     */
    public boolean moveToGroup(final SSOUser user, final SSOGroup group)
            throws ActorException {
        // getGroupProperty is called on group, so a null group throws NullPointerException here
        // and in removeFromGroup.
        LOG.info("move user:" + user + " to  group:" + group.getGroupProperty());

        return true;
    }

    /**
     * @param ssoUser
     * @param toGroup
     * @return
     */
    public boolean removeFromGroup(final SSOUser ssoUser, final SSOGroup toGroup)
            throws ActorException {
        LOG.info("move user:" + ssoUser + " from group:"
                + toGroup.getGroupProperty());

        return true;
    }
}
