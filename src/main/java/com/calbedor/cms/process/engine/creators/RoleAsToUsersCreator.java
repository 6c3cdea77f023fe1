/*
 * Chooses as receivers the users who hold any role listed under RoleIds in the next node's
 * ToUsersCreatorParams, read as semicolon-separated attributes. No department or deleted-flag
 * condition is added. The only filter is an EXISTS subquery on WCMROLEUSER, correlated to
 * WCMUSER.USERID, that carries a placeholder IN list.
 */
package com.calbedor.cms.process.engine.creators;

import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.process.config.ToUsersCreatorConfig;
import com.calbedor.cms.process.engine.AbstractToUsersCreator;
import com.calbedor.cms.process.engine.FlowContext;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.AttributesString;

/**
 * 通过属性配置的角色ID查找对应角色的用户为流程接收用户。
 */

public class RoleAsToUsersCreator extends AbstractToUsersCreator {

	@Override
	public Users createToUsers(FlowContext context, ToUsersCreatorConfig config) throws WCMException {

		String roleIds = "";
		String nextToUserParam = context.getNextNode().getPropertyAsString("ToUsersCreatorParams");
        if (nextToUserParam != null) {
       	 	//格式化配置属性
       	 	AttributesString params = new AttributesString();
       	 	params.setDelim(";");
       	 	params.setAttributes(nextToUserParam);
       	 	//获取角色id节点参数
       	 	roleIds = params.getAttributeValue("RoleIds");
        }
        //未配置角色id
        if(roleIds==null || (roleIds=roleIds.trim()).length() == 0)
        	return new Users(null, 1, 1);

		WCMFilter f = new WCMFilter("", "", "");
		String[] roles = roleIds.split(",");

		StringBuffer sqlBuffer = new StringBuffer(roleIds.length() * 2 + 300 );
		sqlBuffer.append("EXISTS(SELECT RU.USERID ")
				.append(" FROM WCMROLEUSER RU")
				.append(" WHERE RU.USERID=WCMUSER.USERID AND ROLEID IN(");

		for (String roleId : roles) {
			// Entries are trimmed before parsing, so spaces around commas such as "3, 5" are
			// accepted.
			int rid = Integer.parseInt(roleId.trim());
			// Zero IDs add neither a placeholder nor a value, so RoleIds 3,0,5 yields ROLEID
			// IN(?,?)) bound to 3 and 5.
			if (rid == 0)
				continue;
			sqlBuffer.append("?,");
			f.addSearchValues( rid );
		}
		// 以右括号替换末尾的逗号，再闭合EXISTS
		sqlBuffer.setCharAt( sqlBuffer.length() - 1, ')' );
		sqlBuffer.append(")");
		f.setWhere(sqlBuffer.toString());

		return Users.openWCMObjs(null, f);
	}

}
