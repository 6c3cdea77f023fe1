package com.calbedor.presentation.util;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.GroupMgr;
import com.calbedor.cms.auth.domain.UserMgr;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.idm.client.actor.ActorException;
import com.calbedor.idm.client.actor.SSOGroup;
import com.calbedor.idm.client.actor.SSOUser;
import com.calbedor.idm.client.actor.StdHttpSessionBasedActor;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.Base64Util;
import com.calbedor.infra.util.CMyString;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * The application's actor of the single-sign-on agent (coAppActor.className of trsids-agent.properties): the user
 * the identity server has logged in is logged in to the application's session through LoginHelper.loginByIDS, and
 * the identity server's user and group commands act on the application's users and groups through UserMgr and
 * GroupMgr, carried out as the administrator (user 1), as the media server's pushes are.
 */
public class WCMCoAppActor extends StdHttpSessionBasedActor {
	private static final Logger LOG = Logger.getLogger(WCMCoAppActor.class);

	public boolean checkLocalLogin(HttpSession _session) {
		// A session counts as locally logged in only while it holds LoginHelper's user attribute.
		return _session.getAttribute(LoginHelper.SESSION_NAME_USER) != null;
	}

	public void loadLoginUser(HttpServletRequest _request, SSOUser _ssoUser) throws ActorException {
		try {
			new LoginHelper(_request, _request.getSession().getServletContext()).loginByIDS(_ssoUser.getUserName());
		} catch (Exception e) {
			throw new ActorException(I18NMessage.get(WCMCoAppActor.class, "WCMCoAppActor.label1", "单点登录用户登录失败：") + _ssoUser.getUserName(), e);
		}
	}

	/**
	 * Only getSession answers on this proxy, with this session whatever its arguments. Every other
	 * call returns null, and one with a primitive return type throws NullPointerException. So
	 * logout works only while LoginHelper asks this request for nothing but its session.
	 */
	public void logout(final HttpSession _session) {
		// LoginHelper takes the session and its user from a request: one of this session
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(WCMCoAppActor.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, new InvocationHandler() {
					public Object invoke(Object _proxy, Method _method, Object[] _args) {
						return "getSession".equals(_method.getName()) ? _session : null;
					}
				});
		new LoginHelper(request, _session.getServletContext()).logout();
	}

	/** The user name of the application's login form (LoginServiceControler's UserName, Base64 or plain). */
	public String extractUserName(HttpServletRequest _request) {
		return Base64Util.decode(_request.getParameter("UserName"));
	}

	public String extractUserPwd(HttpServletRequest _request) {
		return Base64Util.decode(_request.getParameter("Password"));
	}

	public boolean addUser(SSOUser _ssoUser, HttpServletRequest _request) throws ActorException {
		try {
			// The administrator context is set before the user is created and saved, so the
			// managers act for user 1.
			operator();
			User user = User.createNewInstance();
			user.setName(_ssoUser.getUserName());
			setUserProperties(user, _ssoUser);
			getUserMgr().save(user);
			// The result is that of the status change; the save before it returns nothing to
			// check.
			return getUserMgr().changeUserRegStatus(user, User.STATUS_REG);
		} catch (Exception e) {
			throw new ActorException(I18NMessage.get(WCMCoAppActor.class, "WCMCoAppActor.label2", "添加用户失败：") + _ssoUser.getUserName(), e);
		}
	}

	public boolean updateUser(SSOUser _ssoUser, HttpServletRequest _request) throws ActorException {
		try {
			User user = User.findByName(_ssoUser.getUserName());
			// A user unknown to the application is not an error here. The result is false, and no
			// context is set.
			if (user == null)
				return false;
			user.canEdit(operator());
			setUserProperties(user, _ssoUser);
			getUserMgr().save(user);
			return true;
		} catch (Exception e) {
			throw new ActorException(I18NMessage.get(WCMCoAppActor.class, "WCMCoAppActor.label3", "修改用户失败：") + _ssoUser.getUserName(), e);
		}
	}

	public boolean removeUser(SSOUser _ssoUser, HttpServletRequest _request) throws ActorException {
		try {
			User user = User.findByName(_ssoUser.getUserName());
			operator();
			// A missing user gives false, not an ActorException, but only after the administrator
			// context has been set.
			return user != null && getUserMgr().delete(user, false);
		} catch (Exception e) {
			throw new ActorException(I18NMessage.get(WCMCoAppActor.class, "WCMCoAppActor.label4", "删除用户失败：") + _ssoUser.getUserName(), e);
		}
	}

	public boolean disableUser(SSOUser _ssoUser) throws ActorException {
		return changeStatus(_ssoUser, User.STATUS_FORBID);
	}

	public boolean enableUser(SSOUser _ssoUser) throws ActorException {
		return changeStatus(_ssoUser, User.STATUS_REG);
	}

	public boolean userExist(SSOUser _ssoUser) {
		return User.findByName(_ssoUser.getUserName()) != null;
	}

	/** A group of the identity server is the application's top group of its name. */
	public boolean addGroup(SSOGroup _group, HttpServletRequest _request) {
		try {
			String sName = groupName(_group);
			// An empty name or an existing top group of that name is refused, so a repeated
			// command creates no duplicate.
			if (CMyString.isEmpty(sName) || findGroup(_group) != null)
				return false;
			operator();
			Group group = Group.createNewInstance();
			group.setName(sName);
			group.setDesc(sName);
			// Parent 0 makes it a top group, the only kind findGroup looks up.
			group.setParent(0);
			getGroupMgr().save(group);
			return true;
		} catch (Exception e) {
			LOG.error(I18NMessage.get(WCMCoAppActor.class, "WCMCoAppActor.label5", "添加组织失败：") + _group, e);
			return false;
		}
	}

	public boolean delGroup(SSOGroup _group, HttpServletRequest _request) {
		try {
			Group group = findGroup(_group);
			operator();
			return group != null && getGroupMgr().delete(group);
		} catch (Exception e) {
			LOG.error(I18NMessage.get(WCMCoAppActor.class, "WCMCoAppActor.label6", "删除组织失败：") + _group, e);
			return false;
		}
	}

	public boolean moveToGroup(SSOUser _ssoUser, SSOGroup _group) throws ActorException {
		try {
			Group group = findGroup(_group);
			operator();
			return group != null && getGroupMgr().addUser(User.findByName(_ssoUser.getUserName()), group);
		} catch (Exception e) {
			throw new ActorException(I18NMessage.get(WCMCoAppActor.class, "WCMCoAppActor.label7", "用户加入组织失败：") + _ssoUser.getUserName(), e);
		}
	}

	public boolean removeFromGroup(SSOUser _ssoUser, SSOGroup _group) throws ActorException {
		try {
			Group group = findGroup(_group);
			operator();
			return group != null && getGroupMgr().removeUser(User.findByName(_ssoUser.getUserName()), group);
		} catch (Exception e) {
			throw new ActorException(I18NMessage.get(WCMCoAppActor.class, "WCMCoAppActor.label8", "用户移出组织失败：") + _ssoUser.getUserName(), e);
		}
	}

	private boolean changeStatus(SSOUser _ssoUser, int _nStatus) throws ActorException {
		try {
			User user = User.findByName(_ssoUser.getUserName());
			operator();
			return user != null && getUserMgr().changeUserRegStatus(user, _nStatus);
		} catch (Exception e) {
			// Enabling and disabling reuse the message of updateUser.
			throw new ActorException(I18NMessage.get(WCMCoAppActor.class, "WCMCoAppActor.label3", "修改用户失败：") + _ssoUser.getUserName(), e);
		}
	}

	/**
	 * Empty fields of the SSO user leave the application's value as it is, so a command never
	 * clears a nick name, true name or mail.
	 */
	private static void setUserProperties(User _user, SSOUser _ssoUser) throws Exception {
		if (!CMyString.isEmpty(_ssoUser.getNickName()))
			_user.setNickName(_ssoUser.getNickName());
		if (!CMyString.isEmpty(_ssoUser.getTrueName()))
			_user.setTrueName(_ssoUser.getTrueName());
		if (!CMyString.isEmpty(_ssoUser.getMail()))
			_user.setEmail(_ssoUser.getMail());
	}

	/**
	 * Only top groups (ParentId=0) are searched, with the name bound as a parameter. If several
	 * share the name, the first one returned is used.
	 */
	private static Group findGroup(SSOGroup _group) throws Exception {
		WCMFilter filter = new WCMFilter("", "ParentId=0 and GName=?", "");
		filter.addSearchValues(groupName(_group));
		Groups groups = Groups.openWCMObjs(null, filter);
		return groups.isEmpty() ? null : (Group) groups.getAt(0);
	}

	/** The IDS group's name: groupName of the agent's commands, groupId of a JMS message (all JMSConsumerServlet hands in). */
	private static String groupName(SSOGroup _group) {
		// groupName wins over groupId. With neither present the name is "", which addGroup
		// refuses.
		return _group.getGroupProperty().getProperty("groupName", _group.getGroupProperty().getProperty("groupId", ""));
	}

	/** The commands of the identity server are carried out as the administrator. */
	private static User operator() throws Exception {
		// User id 1 is taken as the administrator; the commands run in its context.
		User admin = User.findById(1);
		ContextHelper.initContext(admin);
		return admin;
	}

	private static UserMgr getUserMgr() {
		return (UserMgr) DreamFactory.createObjectById("UserMgr");
	}

	private static GroupMgr getGroupMgr() {
		return (GroupMgr) DreamFactory.createObjectById("GroupMgr");
	}
}
