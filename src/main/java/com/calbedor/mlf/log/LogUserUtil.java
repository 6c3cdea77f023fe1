/*
 * Builds LogUser records for the log server from the current login user or from a given user,
 * reading name, true name, group names and the LOGINIP extension property. A failure to read group
 * names is logged and an empty group string is used, so the record is still built. String.valueOf
 * turns a missing login IP into the text "null".
 */
package com.calbedor.mlf.log;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.idm.client.actor.SSOUser;
import com.calbedor.infra.common.WCMException;
import com.calbedor.mlf.simplelog.LogUser;

import org.apache.log4j.Logger;

public class LogUserUtil {
	private static Logger logger = Logger.getLogger(LogUserUtil.class);
	
	public static LogUser createLogUser() {
		User localUser = ContextHelper.getLoginUser();
		LogUser user = new LogUser();
		String groupNames = "";
		try {
			groupNames = localUser.getGroupNames();
		} catch (WCMException e) {
			logger.error("获取组织信息异常！");
		}
		return user.buildGroupNames(groupNames)
				.buildLoginIP(String.valueOf(localUser.getExtProperty("LOGINIP")))
				.buildName(localUser.getName())
				.buildTrueName(localUser.getTrueName());
	}
	
	public static LogUser getLogUser() {
		User localUser = ContextHelper.getLoginUser();
		String groupNames = "";
		try {
			groupNames = localUser.getGroupNames();
		} catch (WCMException e) {
			logger.error("获取组织信息异常！");
		}
		// When group names come back null the three-argument constructor is used, leaving the
		// group field out.
		if (groupNames!=null) {
			return new LogUser(localUser.getName(),localUser.getTrueName(), String.valueOf(localUser.getExtProperty("LOGINIP")), groupNames);
		}
		return new LogUser(localUser.getName(),localUser.getTrueName(), String.valueOf(localUser.getExtProperty("LOGINIP")));
	}
	
	public static LogUser getLogUserByUser(User user, SSOUser logUser) {
		// Without a local user only the SSO user name is known, so true name and IP are empty.
		if(null == user) {
			return new LogUser(logUser.getUserName(), "", "");
		}else {
			String groupNames = "";
			try {
				groupNames = user.getGroupNames();
			} catch (WCMException e) {
				logger.error("获取组织信息异常！");
			}
			// The true name, when present, also fills the first field in place of the login name.
			if (null != user.getTrueName()) {
				return new LogUser(user.getTrueName(), user.getTrueName(), 
						String.valueOf(user.getExtProperty("LOGINIP")), groupNames);
			} else {
				return new LogUser(user.getName(), user.getTrueName(), 
						String.valueOf(user.getExtProperty("LOGINIP")), groupNames);
			}
		}
	}
	
}
