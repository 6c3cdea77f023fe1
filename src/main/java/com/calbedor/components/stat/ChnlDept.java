package com.calbedor.components.stat;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 栏目与部门（组）的关联关系，对应数据库表XWCMCHNLDEPT
 */
public class ChnlDept extends CMSObj {

	/** 与ChnlDeptMgrForCluster中监听的对象类型一致 */
	public static final int OBJ_TYPE = 349392592;

	public static final String DB_TABLE_NAME = "XWCMCHNLDEPT";

	public static final String DB_ID_NAME = "CHNLDEPTID";

	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	public int getWCMType() {
		return OBJ_TYPE;
	}

	public int getChannelId() {
		// An unset CHANNELID reads as 0, which findById treats as no object.
		return getPropertyAsInt("CHANNELID", 0);
	}

	public boolean setChannelId(int nChannelId) throws WCMException {
		return setProperty("CHANNELID", nChannelId);
	}

	public int getGroupId() {
		return getPropertyAsInt("GROUPID", 0);
	}

	public boolean setGroupId(int nGroupId) throws WCMException {
		return setProperty("GROUPID", nGroupId);
	}

	/**
	 * 新增或有修改时有效，否则抛出1107
	 */
	public boolean isValid() throws WCMException {
		// An existing object is valid only after some property changed; otherwise this throws
		// error 1107 instead of returning false.
		if (isAddMode() || isModified())
			return true;
		throw new WCMException(1107, "对象属性没有更改(ChnlDept.isValid)");
	}

	public static final ChnlDept findById(int nId) throws WCMException {
		// IDs of 0 or below return null without a database lookup.
		if (nId <= 0)
			return null;
		return (ChnlDept) BaseObj.findById(ChnlDept.class, nId);
	}

	public static final ChnlDept createNewInstance() throws WCMException {
		return (ChnlDept) BaseObj.createNewInstance(ChnlDept.class);
	}
}
