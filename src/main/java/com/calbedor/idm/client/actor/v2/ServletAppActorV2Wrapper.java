/*
 * Wraps another IServletAppActorV2 and forwards each actor call to it, adding log lines before and
 * after the call. If the wrapped actor is null, each method logs an error with a stack trace and
 * returns a default (false, null or nothing) without forwarding. Most methods catch any Exception
 * from the wrapped actor, log it and return the same default, so callers get a value instead of an
 * exception. start and stop catch only AbstractMethodError, so other exceptions from them reach
 * the caller. loadLoginUser calls this wrapper's own checkLocalLogin before and after the real
 * login load so it can log whether the local login state changed.
 */
package com.calbedor.idm.client.actor.v2;

import com.calbedor.idm.client.actor.ActorException;
import com.calbedor.idm.client.actor.FormValues;
import com.calbedor.idm.client.actor.SSOGroup;
import com.calbedor.idm.client.actor.SSOUser;
import com.calbedor.idm.interact.agent.AgentBase;
import com.calbedor.idm.interact.agent.IAgent;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ServletAppActorV2Wrapper implements IServletAppActorV2 {
	/**
	 * The logger is named after AgentBase, not this class, so the wrapper's output is filed under
	 * that logger's category and level settings.
	 */
	private static final Logger logger = Logger.getLogger(AgentBase.class);
	/**
	 * Set only in the constructor and never replaced. A null value is kept rather than rejected,
	 * which is why every method repeats the null guard.
	 */
	private IServletAppActorV2 servletAppActorv2;

	/**
	 * The agent argument is used only in the creation log line; it is not stored.
	 */
	public ServletAppActorV2Wrapper(IServletAppActorV2 servletAppActorv2,
			IAgent agent) {
		this.servletAppActorv2 = servletAppActorv2;
		if (this.servletAppActorv2 == null) {
			// The new Throwable is never thrown; it only puts the stack of the code that built the
			// wrapper with a null actor into the log.
			logger.error("ServletAppActorv2 in wrapper is null!",
					new Throwable());
		}
		logger.info("Create ServletAppActorV2Wrapper by Actor[" + servletAppActorv2
				+ "] and Agent[" + agent + "]");
	}

	/**
	 * Returns false both when the actor reports failure and when it throws, so a false result
	 * alone does not tell the caller which happened.
	 */
	@Override
	public boolean addGroup(HttpServletRequest request,
			HttpServletResponse response, SSOGroup group) {
		if (servletAppActorv2 == null) {
			logger.error("ServletAppActorv2 in wrapper is null!",
					new Throwable());
			return false;
		}

		logger.info("Excute addGroup method in Actor[" + servletAppActorv2
				+ "] Ready");
		logger.info("SSOGroup: " + group);
		boolean result = false;
		// Catching Exception also swallows runtime exceptions from the actor; Errors are not
		// caught and still propagate.
		try {
			result = servletAppActorv2.addGroup(request, response, group);
		} catch (Exception e) {
			logger.error("Excute addGroup method in Actor["
					+ servletAppActorv2 + "] error", e);
		}
		logger.info("Excute addGroup method in Actor[" + servletAppActorv2
				+ "] Finished, Result: " + (result ? "Success" : "Fail"));
		return result;
	}

	/**
	 * Adds timing around the forwarded call. For example, a begin time of 1000 and an end time of
	 * 1250 logs a cost of 250 milliseconds.
	 */
	@Override
	public boolean addUser(HttpServletRequest request,
			HttpServletResponse response, SSOUser user) throws ActorException {
		if (servletAppActorv2 == null) {
			logger.error("ServletAppActorv2 in wrapper is null!",
					new Throwable());
			return false;
		}

		long beginTime = System.currentTimeMillis();
		logger.info("Excute addUser method in Actor[" + servletAppActorv2
				+ "] Ready, begin time[" + beginTime + "]");
		logger.info("SSOUser: " + user);
		boolean result = false;
		try {
			result = servletAppActorv2.addUser(request, response, user);
		} catch (Exception e) {
			logger.error("Excute addUser method in Actor["
					+ servletAppActorv2 + "] error", e);
		}
		// The end time is taken after the catch block, so the logged cost includes calls that
		// ended in an exception.
		long endTime = System.currentTimeMillis();
		logger.info("Excute addUser method in Actor[" + servletAppActorv2
				+ "] Finished, Result: " + (result ? "Success" : "Fail")
				+ ", synchronize to add user cost time[" + (endTime - beginTime) + "] millisecond!");
		return result;
	}

	/**
	 * Logs at debug rather than info. Besides outside callers, loadLoginUser calls it twice per
	 * login, so those checks appear in the log too.
	 */
	@Override
	public boolean checkLocalLogin(HttpServletRequest request,
			HttpServletResponse response) throws ActorException {
		if (servletAppActorv2 == null) {
			logger.error("ServletAppActorv2 in wrapper is null!",
					new Throwable());
			return false;
		}
		
		logger.debug("Excute checkLocalLogin method in Actor["
				+ servletAppActorv2 + "] Ready");
		boolean result = false;
		// An exception here reads as "not logged in locally", because result keeps its initial
		// false.
		try {
			result = servletAppActorv2.checkLocalLogin(request, response);
		} catch (Exception e) {
			logger.error("Excute checkLocalLogin method in Actor["
					+ servletAppActorv2 + "] error", e);
		}
		logger.debug("Excute checkLocalLogin method in Actor["
				+ servletAppActorv2 + "] Finished, Result: "
				+ (result ? "Success" : "Fail"));
		
		return result;
	}

	/**
	 * Same pattern as addGroup: false covers a null actor, a reported failure and a thrown
	 * exception.
	 */
	@Override
	public boolean delGroup(HttpServletRequest request,
			HttpServletResponse response, SSOGroup group) {
		if (servletAppActorv2 == null) {
			logger.error("ServletAppActorv2 in wrapper is null!",
					new Throwable());
			return false;
		}
		
		logger.info("Excute delGroup method in Actor[" + servletAppActorv2
				+ "] Ready");
		logger.info("SSOGroup: " + group);
		boolean result = false;
		try {
			result = servletAppActorv2.delGroup(request, response, group);
		} catch (Exception e) {
			logger.error("Excute delGroup method in Actor["
					+ servletAppActorv2 + "] error", e);
		}
		logger.info("Excute delGroup method in Actor[" + servletAppActorv2
				+ "] Finished, Result: " + (result ? "Success" : "Fail"));
		return result;
	}

	@Override
	public boolean disableUser(HttpServletRequest request,
			HttpServletResponse response, SSOUser user) throws ActorException {
		if (servletAppActorv2 == null) {
			logger.error("ServletAppActorv2 in wrapper is null!",
					new Throwable());
			return false;
		}
		
		logger.info("Excute disableUser method in Actor[" + servletAppActorv2
				+ "] Ready");
		logger.info("SSOUser: " + user);
		boolean result = false;
		try {
			result = servletAppActorv2.disableUser(request, response, user);
		} catch (Exception e) {
			logger.error("Excute disableUser method in Actor["
					+ servletAppActorv2 + "] error", e);
		}
		logger.info("Excute disableUser method in Actor[" + servletAppActorv2
				+ "] Finished, Result: " + (result ? "Success" : "Fail"));
		return result;
	}

	@Override
	public boolean enableUser(HttpServletRequest request,
			HttpServletResponse response, SSOUser user) throws ActorException {
		if (servletAppActorv2 == null) {
			logger.error("ServletAppActorv2 in wrapper is null!",
					new Throwable());
			return false;
		}
		
		logger.info("Excute enableUser method in Actor[" + servletAppActorv2
				+ "] Ready");
		logger.info("SSOUser: " + user);
		boolean result = false;
		try {
			result = servletAppActorv2.enableUser(request, response, user);
		} catch (Exception e) {
			logger.error("Excute enableUser method in Actor["
					+ servletAppActorv2 + "] error", e);
		}
		logger.info("Excute enableUser method in Actor[" + servletAppActorv2
				+ "] Finished, Result: " + (result ? "Success" : "Fail"));
		return result;
	}

	/**
	 * Callers must handle null, which is returned for a null actor, for an exception, and whenever
	 * the actor itself returns null.
	 */
	@Override
	public FormValues extractExtraInput(HttpServletRequest request,
			HttpServletResponse response) throws ActorException {
		if (servletAppActorv2 == null) {
			logger.error("ServletAppActorv2 in wrapper is null!",
					new Throwable());
			return null;
		}
		
		logger.info("Excute extractExtraInput method in Actor["
				+ servletAppActorv2 + "] Ready");
		FormValues formValues = null;
		try {
			formValues = servletAppActorv2.extractExtraInput(request, response);
		} catch (Exception e) {
			logger.error("Excute extractExtraInput method in Actor["
					+ servletAppActorv2 + "] error", e);
		}
		// The FormValues are written to the info log through their toString.
		logger.info("Excute extractExtraInput method in Actor["
				+ servletAppActorv2 + "] Finished, FormValues: "
				+ formValues);
		return formValues;
	}

	/**
	 * Unlike extractUserPwd, the extracted name is included in the finish log line.
	 */
	@Override
	public String extractUserName(HttpServletRequest request,
			HttpServletResponse response) throws ActorException {
		if (servletAppActorv2 == null) {
			logger.error("ServletAppActorv2 in wrapper is null!",
					new Throwable());
			return null;
		}
		
		logger.info("Excute extractUserName method in Actor["
				+ servletAppActorv2 + "] Ready");
		String userName = null;
		try {
			userName = servletAppActorv2.extractUserName(request, response);
		} catch (Exception e) {
			logger.error("Excute extractUserName method in Actor["
					+ servletAppActorv2 + "] error", e);
		}
		logger.info("Excute extractUserName method in Actor["
				+ servletAppActorv2 + "] Finished, userName: "
				+ userName);
		return userName;
	}

	/**
	 * The finish log line leaves out the extracted value, while extractUserName logs its result.
	 */
	@Override
	public String extractUserPwd(HttpServletRequest request,
			HttpServletResponse response) throws ActorException {
		if (servletAppActorv2 == null) {
			logger.error("ServletAppActorv2 in wrapper is null!",
					new Throwable());
			return null;
		}
		
		logger.info("Excute extractUserPwd method in Actor["
				+ servletAppActorv2 + "] Ready");
		String userPwd = null;
		try {
			userPwd = servletAppActorv2.extractUserPwd(request, response);
		} catch (Exception e) {
			logger.error("Excute extractUserPwd method in Actor["
					+ servletAppActorv2 + "] error", e);
		}
		logger.info("Excute extractUserPwd method in Actor["
				+ servletAppActorv2 + "] Finished");
		return userPwd;
	}

	/**
	 * The create flag is passed to the actor unchanged. Both log lines are at debug level.
	 */
	@Override
	public String getSessionId(HttpServletRequest request,
			HttpServletResponse response, boolean create) throws ActorException {
		if (servletAppActorv2 == null) {
			logger.error("ServletAppActorv2 in wrapper is null!",
					new Throwable());
			return null;
		}
		
		logger.debug("Excute getSessionId method in Actor["
				+ servletAppActorv2 + "] Ready");
		String getSessionId = null;
		try {
			getSessionId = servletAppActorv2.getSessionId(request, response, create);
		} catch (Exception e) {
			logger.error("Excute getSessionId method in Actor["
					+ servletAppActorv2 + "] error", e);
		}
		logger.debug("Excute getSessionId method in Actor["
				+ servletAppActorv2 + "] Finished, coSessionId: "
				+ getSessionId);
		return getSessionId;
	}

	/**
	 * The method returns nothing, so a failure inside the actor shows up only in the log.
	 */
	@Override
	public void loadAnonymous(HttpServletRequest request,
			HttpServletResponse response) throws ActorException {
		if (servletAppActorv2 == null) {
			logger.error("ServletAppActorv2 in wrapper is null!",
					new Throwable());
			return;
		}
		
		logger.info("Excute loadAnonymous method in Actor["
				+ servletAppActorv2 + "] Ready");
		try {
			servletAppActorv2.loadAnonymous(request, response);
		} catch (Exception e) {
			logger.error("Excute loadAnonymous method in Actor["
					+ servletAppActorv2 + "] error", e);
		}
		logger.info("Excute loadAnonymous method in Actor["
				+ servletAppActorv2 + "] Finished");

	}

	/**
	 * Checks the local login state before and after delegating. A mismatch is only logged; it
	 * never changes control flow or throws.
	 */
	@Override
	public void loadLoginUser(HttpServletRequest request,
			HttpServletResponse response, SSOUser user) throws ActorException {
		if (servletAppActorv2 == null) {
			logger.error("ServletAppActorv2 in wrapper is null!",
					new Throwable());
			return;
		}

		// Goes through this wrapper rather than the wrapped actor, so the check gets the same
		// exception handling and debug logging. An exception here yields false instead of aborting
		// the load.
		boolean beforeLocalLogin = this.checkLocalLogin(request, response);
		boolean afterLocalLogin = false;
		
		logger.info("Excute loadLoginUser method in Actor["
				+ servletAppActorv2 + "] Ready");
		logger.info("SSOUser: " + user);
		logger.info("Before loadLoginUser , local login status is: " + beforeLocalLogin);
		// Being logged in already does not skip the load; the actor's loadLoginUser still runs.
		if(beforeLocalLogin){
			logger.warn("Before excute loadLoginUser method by  Actor[" + servletAppActorv2
					+ "] ,is already localLogin");
		}
		
		try {
			servletAppActorv2.loadLoginUser(request, response, user);
			// Runs only if loadLoginUser returned normally. If it threw, afterLocalLogin stays
			// false and the "still not local login" error below is logged as well.
			afterLocalLogin = this.checkLocalLogin(request, response);
		} catch (Exception e) {
			logger.error("Excute loadLoginUser method in Actor["
					+ servletAppActorv2 + "] error", e);
		}
		
		logger.info("After loadLoginUser , local login status is: " + afterLocalLogin);
		// False can also come from checkLocalLogin having swallowed an exception, so this error
		// does not by itself prove that the login load failed.
		if(!afterLocalLogin){
			logger.error("After excute loadLoginUser method by  Actor[" + servletAppActorv2
					+ "] , still not local login");
		}
		
		logger.info("Excute loadLoginUser method in Actor["
				+ servletAppActorv2 + "] Finished");

	}

	/**
	 * Exceptions from the actor's logout are logged and not passed on, so the caller continues as
	 * if logout completed.
	 */
	@Override
	public void logout(HttpServletRequest request, HttpServletResponse response)
			throws ActorException {
		if (servletAppActorv2 == null) {
			logger.error("ServletAppActorv2 in wrapper is null!",
					new Throwable());
			return;
		}
		
		logger.info("Excute logout method in Actor["
				+ servletAppActorv2 + "] Ready");
		try {
			servletAppActorv2.logout(request, response);
		} catch (Exception e) {
			logger.error("Excute logout method in Actor["
					+ servletAppActorv2 + "] error", e);
		}
		logger.info("Excute logout method in Actor["
				+ servletAppActorv2 + "] Finished");

	}

	/**
	 * Both the user and the target group are logged at info before the call.
	 */
	@Override
	public boolean moveToGroup(HttpServletRequest request,
			HttpServletResponse response, SSOUser user, SSOGroup to)
			throws ActorException {
		if (servletAppActorv2 == null) {
			logger.error("ServletAppActorv2 in wrapper is null!",
					new Throwable());
			return false;
		}
		
		logger.info("Excute moveToGroup method in Actor[" + servletAppActorv2
				+ "] Ready");
		logger.info("SSOUser: " + user);
		// The group parameter is named "to", but it is logged with the same "SSOGroup:" label as
		// elsewhere.
		logger.info("SSOGroup: " + to);
		boolean result = false;
		try {
			result = servletAppActorv2.moveToGroup(request, response, user, to);
		} catch (Exception e) {
			logger.error("Excute moveToGroup method in Actor["
					+ servletAppActorv2 + "] error", e);
		}
		logger.info("Excute moveToGroup method in Actor[" + servletAppActorv2
				+ "] Finished, Result: " + (result ? "Success" : "Fail"));
		return result;
	}

	/**
	 * Same handling as moveToGroup: false for a null actor, a reported failure or a thrown
	 * exception.
	 */
	@Override
	public boolean removeFromGroup(HttpServletRequest request,
			HttpServletResponse response, SSOUser user, SSOGroup group)
			throws ActorException {
		if (servletAppActorv2 == null) {
			logger.error("ServletAppActorv2 in wrapper is null!",
					new Throwable());
			return false;
		}
		
		logger.info("Excute removeFromGroup method in Actor["
				+ servletAppActorv2 + "] Ready");
		logger.info("SSOUser: " + user);
		logger.info("SSOGroup: " + group);
		boolean result = false;
		try {
			result = servletAppActorv2.removeFromGroup(request, response, user, group);
		} catch (Exception e) {
			logger.error("Excute removeFromGroup method in Actor["
					+ servletAppActorv2 + "] error", e);
		}
		logger.info("Excute removeFromGroup method in Actor["
				+ servletAppActorv2 + "] Finished, Result: "
				+ (result ? "Success" : "Fail"));
		return result;
	}

	/**
	 * The user is logged before the call; the result is logged as Success or Fail.
	 */
	@Override
	public boolean removeUser(HttpServletRequest request,
			HttpServletResponse response, SSOUser user) throws ActorException {
		if (servletAppActorv2 == null) {
			logger.error("ServletAppActorv2 in wrapper is null!",
					new Throwable());
			return false;
		}
		
		logger.info("Excute removeUser method in Actor["
				+ servletAppActorv2 + "] Ready");
		logger.info("SSOUser: " + user);
		boolean result = false;
		try {
			result = servletAppActorv2.removeUser(request, response, user);
		} catch (Exception e) {
			logger.error("Excute removeUser method in Actor["
					+ servletAppActorv2 + "] error", e);
		}
		logger.info("Excute removeUser method in Actor["
				+ servletAppActorv2 + "] Finished, Result: "
				+ (result ? "Success" : "Fail"));
		return result;
	}

	/**
	 * Only AbstractMethodError is caught. The JVM raises it when the wrapped actor's class has no
	 * body for this method, so a missing implementation is logged and skipped. Any other exception
	 * from start propagates to the caller.
	 */
	@Override
	public void start(ServletContext application) {
		if (servletAppActorv2 == null) {
			logger.error("ServletAppActorv2 in wrapper is null!",
					new Throwable());
			return;
		}
		
		logger.info("Excute start method in Actor["
				+ servletAppActorv2 + "] Ready");
		try {
			servletAppActorv2.start(application);
		} catch (AbstractMethodError e) {
			// Logged at error level, while the matching catch in stop logs at warn.
			logger.error("Excute start method in Actor["
					+ servletAppActorv2 + "] warn", e);
		}
		logger.info("Excute start method in Actor["
				+ servletAppActorv2 + "] Finished");

	}

	/**
	 * Like start, only AbstractMethodError is handled; other exceptions propagate.
	 */
	@Override
	public void stop() {
		if (servletAppActorv2 == null) {
			logger.error("ServletAppActorv2 in wrapper is null!",
					new Throwable());
			return;
		}
		
		logger.info("Excute stop method in Actor["
				+ servletAppActorv2 + "] Ready");
		try {
			servletAppActorv2.stop();
		} catch (AbstractMethodError e) {
			logger.warn("Excute stop method in Actor["
					+ servletAppActorv2 + "] warn", e);
		}
		logger.info("Excute stop method in Actor["
				+ servletAppActorv2 + "] Finished");

	}

	/**
	 * Follows the same pattern as removeUser, with false returned for a null actor, a reported
	 * failure or an exception.
	 */
	@Override
	public boolean unremoveUser(HttpServletRequest request,
			HttpServletResponse response, SSOUser user) throws ActorException {
		if (servletAppActorv2 == null) {
			logger.error("ServletAppActorv2 in wrapper is null!",
					new Throwable());
			return false;
		}
		
		logger.info("Excute unremoveUser method in Actor["
				+ servletAppActorv2 + "] Ready");
		logger.info("SSOUser: " + user);
		boolean result = false;
		try {
			result = servletAppActorv2.unremoveUser(request, response, user);
		} catch (Exception e) {
			logger.error("Excute unremoveUser method in Actor["
					+ servletAppActorv2 + "] error", e);
		}
		logger.info("Excute unremoveUser method in Actor["
				+ servletAppActorv2 + "] Finished, Result: "
				+ (result ? "Success" : "Fail"));
		return result;
	}

	/**
	 * The signature declares no checked exception, like addGroup and delGroup; exceptions from the
	 * actor are still caught and logged.
	 */
	@Override
	public boolean updateGroup(HttpServletRequest request,
			HttpServletResponse response, SSOGroup group) {
		if (servletAppActorv2 == null) {
			logger.error("ServletAppActorv2 in wrapper is null!",
					new Throwable());
			return false;
		}
		
		logger.info("Excute updateGroup method in Actor["
				+ servletAppActorv2 + "] Ready");
		logger.info("SSOGroup: " + group);
		boolean result = false;
		try {
			result = servletAppActorv2.updateGroup(request, response, group);
		} catch (Exception e) {
			logger.error("Excute updateGroup method in Actor["
					+ servletAppActorv2 + "] error", e);
		}
		logger.info("Excute updateGroup method in Actor["
				+ servletAppActorv2 + "] Finished, Result: "
				+ (result ? "Success" : "Fail"));
		return result;
	}

	@Override
	public boolean updateUser(HttpServletRequest request,
			HttpServletResponse response, SSOUser user) throws ActorException {
		if (servletAppActorv2 == null) {
			logger.error("ServletAppActorv2 in wrapper is null!",
					new Throwable());
			return false;
		}
		
		logger.info("Excute updateUser method in Actor["
				+ servletAppActorv2 + "] Ready");
		logger.info("SSOUser: " + user);
		boolean result = false;
		try {
			result = servletAppActorv2.updateUser(request, response, user);
		} catch (Exception e) {
			logger.error("Excute updateUser method in Actor["
					+ servletAppActorv2 + "] error", e);
		}
		logger.info("Excute updateUser method in Actor[" + servletAppActorv2
				+ "] Finished, Result: " + (result ? "Success" : "Fail"));
		return result;
	}

	/**
	 * Takes no request, so it can be called outside request handling. False is returned for a null
	 * actor, for an exception, or when the actor says not to use the standard session.
	 */
	@Override
	public boolean useStandardHttpSession() {
		if (servletAppActorv2 == null) {
			logger.error("ServletAppActorv2 in wrapper is null!",
					new Throwable());
			return false;
		}

		logger.debug("Excute useStandardHttpSession method in Actor["
				+ servletAppActorv2 + "] Ready");
		boolean result = false;
		try {
			result = servletAppActorv2.useStandardHttpSession();
		} catch (Exception e) {
			logger.error("Excute useStandardHttpSession method in Actor["
					+ servletAppActorv2 + "] error", e);
		}
		// The finish log omits the result, unlike the other boolean methods.
		logger.debug("Excute useStandardHttpSession method in Actor["
				+ servletAppActorv2 + "] Finished");
		return result;
	}

	/**
	 * False can mean "user does not exist", a null actor or an exception. The log prints it as
	 * Success or Fail rather than exists or missing.
	 */
	@Override
	public boolean userExist(HttpServletRequest request,
			HttpServletResponse response, SSOUser user) throws ActorException {
		if (servletAppActorv2 == null) {
			logger.error("ServletAppActorv2 in wrapper is null!",
					new Throwable());
			return false;
		}
		
		logger.info("Excute userExist method in Actor["
				+ servletAppActorv2 + "] Ready");
		logger.info("SSOUser: " + user);
		boolean result = false;
		try {
			result = servletAppActorv2.userExist(request, response, user);
		} catch (Exception e) {
			logger.error("Excute userExist method in Actor["
					+ servletAppActorv2 + "] error", e);
		}
		logger.info("Excute userExist method in Actor["
				+ servletAppActorv2 + "] Finished, Result: "
				+ (result ? "Success" : "Fail"));
		return result;
	}

	/**
	 * Used when the wrapper itself is printed. The log lines above concatenate the wrapped actor
	 * directly, so they show its toString, not this one.
	 */
	@Override
	public String toString() {
		return super.toString() + ", wrapped class:  " + servletAppActorv2;
	}
}
