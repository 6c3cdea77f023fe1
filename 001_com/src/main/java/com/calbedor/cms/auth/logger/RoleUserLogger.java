/*
 * Produces log records for adding and removing a user's role membership. The user and the role are
 * named by lookup, with an id-only fallback when a lookup throws. Delete and modify first ask
 * LoggerSwitchMgr whether logging is on for this class and return null when it is off;
 * makeLogOnModify yields no record in either case.
 */
package com.calbedor.cms.auth.logger;

import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.RoleUser;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.logger.IObjLogger;
import com.calbedor.cms.logger.LogInfo;
import com.calbedor.components.wcm.content.domain.LoggerSwitchMgr;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 角色对象的日志类
 */
public class RoleUserLogger implements IObjLogger {

	public int getLogObjType() {
		return -1643208931;
	}

	public LogInfo makeLogOnAdd(BaseObj newobj) {
		RoleUser roleUser = (RoleUser)newobj;
		StringBuffer buff = new StringBuffer(256);
		buff.append("添加");
		int nUserId = roleUser.getUserId();
		// If the user lookup throws, "用户[Id=n]" is written instead, so the record is still
		// produced.
		try {
			buff.append(User.findById(nUserId));
		} catch (Exception ex) {
			buff.append("用户[Id=").append(nUserId).append("]");
		}
		buff.append("担任的角色");
		int nRoleId = roleUser.getRoleId();
		try {
			buff.append(Role.findById(nRoleId));
		} catch (Exception ex) {
			buff.append("[Id=").append(nRoleId).append("]");
		}
		
		// The record pairs the role-user's own string form with the composed description.
		return new LogInfo(33, newobj.toString(), buff.toString());
	}

	public LogInfo makeLogOnDel(BaseObj objdeleted) {
		// The switch is keyed by the runtime class name, so a subclass would be checked under its
		// own name.
		if (!LoggerSwitchMgr.getInstance().checkLoggerState(this.getClass().getName()))
			return null;
		RoleUser roleUser = (RoleUser)objdeleted;
		StringBuffer buff = new StringBuffer(256);
		buff.append("取消");
		int nUserId = roleUser.getUserId();
		try {
			buff.append(User.findById(nUserId));
		} catch (Exception ex) {
			buff.append("用户[Id=").append(nUserId).append("]");
		}
		buff.append("担任的角色");
		int nRoleId = roleUser.getRoleId();
		try {
			buff.append(Role.findById(nRoleId));
		} catch (Exception ex) {
			buff.append("[Id=").append(nRoleId).append("]");
		}
		return new LogInfo(22, objdeleted.toString(), buff.toString());
	}

	public LogInfo makeLogOnModify(BaseObj objmodified) {
		if (!LoggerSwitchMgr.getInstance().checkLoggerState(this.getClass().getName()))
			return null;
		return null;
	}

	public String getClassDesc() {
		return "角色对象日志类";
	}
}
