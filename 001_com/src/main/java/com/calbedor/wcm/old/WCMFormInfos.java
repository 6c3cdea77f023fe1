/*
 * Lists form definitions. The table, key and element class direct CMSBaseObjs to load WCMFORMINFO
 * rows as WCMFormInfo objects, and openWCMObjs runs a filtered query for a user and casts the
 * result.
 */
package com.calbedor.wcm.old;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/* -------------- 表单信息列表 ----------------- */
public class WCMFormInfos extends CMSBaseObjs
{
	/**
	 * Creates a new instance of WCMFormInfos
	 */
	public WCMFormInfos(User _currUser)
	{
		super(_currUser);
	}

	public WCMFormInfos(User _currUser, int _initCapacity, int _incCapacity)
	{
		super(_currUser, _initCapacity, _incCapacity);
	}
	
	protected String getDbTableName()
	{
		return WCMFormInfo.DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return WCMFormInfo.DB_ID_NAME;
	}

	public Class getElementClass()
	{
		return WCMFormInfo.class;
	}

	public BaseObjs newInstance() throws Exception
	{
		// Creates an empty list for the same user.
		return new WCMFormInfos(currUser);
	}

	public static WCMFormInfos openWCMObjs(User _currUser,WCMFilter _filter)
			throws WCMException
	{
		return(WCMFormInfos) CMSBaseObjs.openWCMObjs(_currUser,WCMFormInfos.class,_filter);
	}
}
