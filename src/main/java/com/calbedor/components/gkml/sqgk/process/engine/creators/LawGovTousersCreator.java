/*
 * Chooses the receiver for a legal-affairs step by user name alone and reads no creator
 * configuration. A global user named 法制办 wins. Otherwise the posting user's department tree from
 * IDepartmentMgr supplies its last group, and that name followed by "_法制办", then by "法制办", is
 * tried. Returns a Users set holding at most one user, empty when nothing matches.
 */
package com.calbedor.components.gkml.sqgk.process.engine.creators;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.domain.IDepartmentMgr;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.process.config.ToUsersCreatorConfig;
import com.calbedor.cms.process.engine.AbstractToUsersCreator;
import com.calbedor.cms.process.engine.FlowContext;
import com.calbedor.infra.common.WCMException;

/**
 * 法制办处理人的创建器
 *
 */
public class LawGovTousersCreator extends AbstractToUsersCreator {

	/**
	 * @see com.calbedor.cms.process.engine.AbstractToUsersCreator#createToUsers(com.calbedor.cms.process.engine.FlowContext,
	 *      com.calbedor.cms.process.config.ToUsersCreatorConfig)
	 */
	public Users createToUsers(FlowContext flowContext, ToUsersCreatorConfig toUsersCreatorConfig) throws WCMException {
		Users oUsers = new Users(null, 1, 1);
		User oU = User.findByName("法制办");
		if (oU != null) {
			oUsers.addElement(oU);
			return oUsers;
		}
		User oDealUser = flowContext.getPostUser();
		IDepartmentMgr oDeptMgr = (IDepartmentMgr) DreamFactory.createObjectById("IDepartmentMgr");
		Groups oGroups = oDeptMgr.getDeptGroupTree(oDealUser);
		if (oGroups.isEmpty()) {
			return oUsers;
		}
		// The last entry of the tree is taken as the department, so which level is used depends on
		// the order IDepartmentMgr returns.
		Group oDept = (Group) oGroups.getAt(oGroups.size() - 1);
		oU = User.findByName(oDept.getName() + "_法制办");
		if (oU == null) {
			// Example: for department "D", user "D_法制办" is tried first and "D法制办" only if it is
			// absent.
			oU = User.findByName(oDept.getName() + "法制办");
		}
		if (oU == null) {
			return oUsers;
		}
		oUsers.addElement(oU);
		return oUsers;
	}

}
