/*
 * Holds group status codes, return-type codes and a mutable static root group id. getRootGroupId
 * rereads the TOP_GROUP_ID system setting, defaulting to "0", on every call and overwrites the
 * static field. A value stored through setRootGroupId therefore lasts only until the next read.
 * getRootGroup resolves that id to a Group or throws.
 */
package com.calbedor.gov.editorcenter.constant;

import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;

public class ExtGroupConstants {

	public static final int GROUP_STATUS_REG = 0;

	public static final int GROUP_STATUS_FORBID = 1;

	public static final int GROUP_STATUS_YC = 2;

	public static final int GROUPS_RETURN_TYPE_DEPT = 0;

	public static final int GROUPS_RETURN_TYPE_UNIT = 1;

	/**
	 * <pre>
	 * 根节点ID （默认是0，若传统单位存在多个顶级单位，则用户可根据实际情况进行修改）
	 * </pre>
	 */
	public static int ROOT_GROUP_ID = 0;

	public static int getRootGroupId() throws WCMException {
		// 系统变量中得到TOP_GROUP_ID的值
		ROOT_GROUP_ID = Integer.parseInt(ConfigServer.getServer().getSysConfigValue("TOP_GROUP_ID", "0"));
		return ROOT_GROUP_ID;
	}

	public static void setRootGroupId(int root_group_id) {
		ROOT_GROUP_ID = root_group_id;
	}

	public static Group getRootGroup() throws WCMException {
		int nRootGroupId = getRootGroupId();
		Group oRootGroup = Group.findById(nRootGroupId);

		if (null == oRootGroup) {
			// The message shows the id that was just loaded from configuration.
			throw new WCMException("请在系统变量中正确配置【" + ROOT_GROUP_ID + "】");
		}
		return oRootGroup;
	}

}
