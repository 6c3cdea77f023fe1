/*
 * Loads collections of InfoViewGroup rows for the current login user, either every group of one
 * form or those matching a name within a form. Each finder builds a where clause, opens a new
 * collection with it, and rethrows any error from open as error 1100 with the cause kept. The
 * table, id column and element class come from InfoViewGroup.
 */
package com.calbedor.components.infoview.persistent;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class InfoViewGroups extends CMSBaseObjs
{
	public static final InfoViewGroups findBy(InfoView oInfoView)
			throws WCMException
	{
		// A null form is rejected with error 10 before any query is built.
		if (oInfoView == null)
			throw new WCMException(10,
					I18NMessage.get(InfoViewGroups.class, "InfoViewGroups.label1", "指定的表单对象无效[null]！"));
		WCMFilter filter = null;
		filter = new WCMFilter("", "INFOVIEWID" + "="
				+ oInfoView.getId(), "");
		try
		{
			InfoViewGroups oGroups = new InfoViewGroups(ContextHelper
					.getLoginUser());
			oGroups.open(filter);
			return oGroups;
		} catch (WCMException wcmex)
		{
			throw new WCMException(1100,
					I18NMessage.get(InfoViewGroups.class, "InfoViewGroups.label2", "获取自定义表单的数据项集合出错"), wcmex);
		}
	}
	
	public static final InfoViewGroups findByName(String sName,int iViewId) throws WCMException
	{
		// A view id of zero or below is rejected with error 10, and the bad id is put in the
		// message.
		if(iViewId<=0)
			throw new WCMException(10,
					I18NMessage.get(InfoViewGroups.class, "InfoViewGroups.label3", "指定的表单对象ID无效[InfoViewId=") + iViewId +"]！");
		WCMFilter filter = null;
		// The id is inlined and the name is bound to the ? placeholder at index 0, so id 3 gives
		// "INFOVIEWID=3 and GroupName=?".
		String sWhere="INFOVIEWID"+"="+iViewId+" and "+"GroupName"+"=?";
		
		filter = new WCMFilter("",sWhere,"");
		filter.addSearchValues(0,sName);
		try
		{
			InfoViewGroups oTables = new InfoViewGroups(ContextHelper
					.getLoginUser());
			oTables.open(filter);
			return oTables;
		} catch (WCMException wcmex)
		{
			throw new WCMException(1100,
					I18NMessage.get(InfoViewGroups.class, "InfoViewGroups.label2", "获取自定义表单的数据项集合出错"), wcmex);
		}
	}
	
	public InfoViewGroups(User loginUser)
	{
		super(loginUser);
	}

	public InfoViewGroups(User loginUser, int ipageindex, int ipagesize)
	{
		super(loginUser, ipageindex, ipagesize);
	}

	protected String getDbTableName()
	{
		return InfoViewGroup.DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return InfoViewGroup.DB_ID_NAME;
	}

	public Class getElementClass()
	{
		return InfoViewGroup.class;
	}

	/**
	 * Returns an empty unpaged collection for the same user.
	 */
	public BaseObjs newInstance() throws Exception
	{
		return new InfoViewGroups(this.currUser);
	}

}
