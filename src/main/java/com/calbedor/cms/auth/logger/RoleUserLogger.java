/*
 * Writes log entries for RoleUser links between a user and a role. makeLogOnAdd and makeLogOnDel
 * each build a sentence naming the user and the role, each fetched by id with an id placeholder if
 * the lookup throws. That sentence is wrapped in a LogInfo together with the object's own
 * toString. Deletion and modification first ask LoggerSwitchMgr whether logging for this class is
 * on and return null if not; modification returns null either way, so changes are never logged.
 * Adding is logged without the switch check.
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
 * 角色记录日志类<br/>
 * 对应权限对象：RoleUser
 * 
 * <!--WCMLogger-->
 */
public class RoleUserLogger implements IObjLogger {
    public RoleUserLogger() {
    }

    public int getLogObjType() {
        return -1643208931;
    }

	public LogInfo makeLogOnAdd(BaseObj obj) {
		RoleUser roleUser = (RoleUser)obj;
		StringBuffer buffer = new StringBuffer(256);
		//添加用户[name]担任的角色[name]
		buffer.append("添加");
		int userId = roleUser.getUserId();
		try {
			buffer.append(User.findById(userId));
		} catch (Exception e) {
			buffer.append("用户[Id=").append(userId).append("]");
		}
		buffer.append("担任的角色"); 
		int roleId = roleUser.getRoleId();
		try {
			buffer.append(Role.findById(roleId));
		} catch (Exception e) {
			buffer.append("[Id=").append(roleId).append("]");
		}
		
		// Add and delete are built the same way and differ only in the first LogInfo argument, 33
		// here and 22 for deletion.
		return new LogInfo(33, obj.toString(), buffer.toString());
	}

	public LogInfo makeLogOnDel(BaseObj obj) {
		if(!LoggerSwitchMgr.getInstance().checkLoggerState(getClass().getName())) {
			return null;
		}
		RoleUser roleUser = (RoleUser)obj;
		StringBuffer buffer = new StringBuffer(256);
		//取消用户[name]担任的角色[name]
		buffer.append("取消");
		int userId = roleUser.getUserId();
		try {
			buffer.append(User.findById(userId));
		} catch (Exception e) {
			buffer.append("用户[Id=").append(userId).append("]");
		}
		buffer.append("担任的角色"); 
		int roleId = roleUser.getRoleId();
		try {
			buffer.append(Role.findById(roleId));
		} catch (Exception e) {
			buffer.append("[Id=").append(roleId).append("]");
		}

		return new LogInfo(22, obj.toString(), buffer.toString());
	}

	public LogInfo makeLogOnModify(BaseObj obj) {
		if(!LoggerSwitchMgr.getInstance().checkLoggerState(getClass().getName())) {
			return null;
		}
		return null;
	}

	/**
	 * 描述：角色对象日志类
	 * @return 角色对象日志类
	 */
	public String getClassDesc() {
		return "角色对象日志类";
	}
}
