package com.calbedor.cms.process.definition;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 工作流的操作日志：每次流转（FlowDoc）的操作描述、分支、上一节点操作人及流转的内容对象，
 * 对应数据库表XWCMFLOWDOCLOG
 */
public class FlowdocLog extends CMSObj
{
	public static final int OBJ_TYPE = 201723521;

	public static final String DB_TABLE_NAME = "XWCMFLOWDOCLOG";

	public static final String DB_ID_NAME = "FLOWDOCLOGID";

	public String getDbTableName()
	{
		return DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return DB_ID_NAME;
	}

	public int getWCMType()
	{
		return OBJ_TYPE;
	}

	public String getActionDesc()
	{
		return getPropertyAsString("ACTIONDESC");
	}

	public boolean setActionDesc(String sActionDesc) throws WCMException
	{
		return setProperty("ACTIONDESC", sActionDesc);
	}

	/**
	 * 0：正常流转；1：预处理
	 */
	public int getActionFlag()
	{
		// Reads 0 (normal flow) when the column holds no value.
		return getPropertyAsInt("ACTIONFLAG", 0);
	}

	public boolean setActionFlag(int nActionFlag) throws WCMException
	{
		return setProperty("ACTIONFLAG", nActionFlag);
	}

	public int getBranchId()
	{
		// Reads 0 when no branch is recorded.
		return getPropertyAsInt("BRANCHID", 0);
	}

	public boolean setBranchId(int nBranchId) throws WCMException
	{
		return setProperty("BRANCHID", nBranchId);
	}

	public int getFlowdocId()
	{
		return getPropertyAsInt("FLOWDOCID", 0);
	}

	public boolean setFlowdocId(int nFlowdocId) throws WCMException
	{
		return setProperty("FLOWDOCID", nFlowdocId);
	}

	/**
	 * 是否是启动流转
	 */
	public boolean isStarting()
	{
		// Reads false when no value is stored.
		return getPropertyAsBoolean("ISSTARTING", false);
	}

	public boolean setStarting(boolean bStarting) throws WCMException
	{
		return setProperty("ISSTARTING", bStarting);
	}

	/**
	 * 上一节点操作用户的用户名
	 */
	public String getPostUser()
	{
		// Holds a user name, not a user ID.
		return getPropertyAsString("POSTUSER");
	}

	public boolean setPostUser(String sPostUser) throws WCMException
	{
		return setProperty("POSTUSER", sPostUser);
	}

	public int getObjId()
	{
		return getPropertyAsInt("OBJID", 0);
	}

	public boolean setObjId(int nObjId) throws WCMException
	{
		return setProperty("OBJID", nObjId);
	}

	public int getObjType()
	{
		return getPropertyAsInt("OBJTYPE", 0);
	}

	public boolean setObjType(int nObjType) throws WCMException
	{
		return setProperty("OBJTYPE", nObjType);
	}

	public int getChannelId()
	{
		return getPropertyAsInt("CHANNELID", 0);
	}

	public boolean setChannelId(int nChannelId) throws WCMException
	{
		return setProperty("CHANNELID", nChannelId);
	}

	/**
	 * 操作人所在的组
	 */
	public int getUserGroupId()
	{
		// Reads 0 when no group is recorded.
		return getPropertyAsInt("USERGROUPID", 0);
	}

	public boolean setUserGroupId(int nUserGroupId) throws WCMException
	{
		return setProperty("USERGROUPID", nUserGroupId);
	}

	/**
	 * A new record always passes. A loaded record must have at least one changed property;
	 * otherwise error 1107 is thrown instead of returning false.
	 */
	public boolean isValid() throws WCMException
	{
		if (isAddMode() || isModified())
			return true;
		throw new WCMException(1107, "对象属性没有更改(FlowdocLog.isValid)");
	}

	public static final FlowdocLog findById(int nId) throws WCMException
	{
		// An ID of zero or below returns null without a database lookup.
		if (nId <= 0)
			return null;
		return (FlowdocLog) BaseObj.findById(FlowdocLog.class, nId);
	}
}
