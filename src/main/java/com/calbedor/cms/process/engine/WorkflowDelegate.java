package com.calbedor.cms.process.engine;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 工作流委托：用户（CURRUSERID）把流转给自己的工作委托给其他用户（DELEGATEUSERIDS），
 * 对应数据库表XWCMWORKFLOWDELEGATE
 */
public class WorkflowDelegate extends CMSObj
{
	public static final int OBJ_TYPE = 201723520;

	public static final String DB_TABLE_NAME = "XWCMWORKFLOWDELEGATE";

	public static final String DB_ID_NAME = "WORKFLOWDELEGATEID";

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

	/**
	 * 委托人的用户ID
	 */
	public int getCurrUserId()
	{
		return getPropertyAsInt("CURRUSERID", 0);
	}

	public boolean setCurrUserId(int nUserId) throws WCMException
	{
		return setProperty("CURRUSERID", nUserId);
	}

	/**
	 * 被委托人的用户ID序列，以逗号分隔
	 */
	public String getDelegateUserIds()
	{
		return getPropertyAsString("DELEGATEUSERIDS");
	}

	public boolean setDelegateUserIds(String sUserIds) throws WCMException
	{
		return setProperty("DELEGATEUSERIDS", sUserIds);
	}

	/**
	 * 委托是否生效
	 */
	public boolean isIsEnable()
	{
		// Reads false when no value is stored, so a delegation stays off until ISENABLE is set.
		return getPropertyAsBoolean("ISENABLE", false);
	}

	public boolean setIsEnable(boolean bEnable) throws WCMException
	{
		return setProperty("ISENABLE", bEnable);
	}

	public boolean isValid() throws WCMException
	{
		// A new delegation needs CurrUserId above 0 (error 1106). An existing one must have
		// changed properties (error 1107).
		if (isAddMode())
		{
			if (getCurrUserId() <= 0)
				throw new WCMException(1106, "属性CurrUserId没有设置(WorkflowDelegate.isValid)");
			return true;
		}
		if (!isModified())
			throw new WCMException(1107, "对象属性没有更改(WorkflowDelegate.isValid)");
		return true;
	}

	public static final WorkflowDelegate findById(int nId) throws WCMException
	{
		// An ID of zero or below returns null without a database lookup.
		if (nId <= 0)
			return null;
		return (WorkflowDelegate) BaseObj.findById(WorkflowDelegate.class, nId);
	}

	public static final WorkflowDelegate createNewInstance() throws WCMException
	{
		return (WorkflowDelegate) BaseObj.createNewInstance(WorkflowDelegate.class);
	}
}
