/*
 * Loads collections of InfoViewField rows from the field table for the current login user. Each
 * finder checks its argument, builds a WCMFilter whose where clause is the second constructor
 * argument, creates a collection and opens it with that filter. An error from open is rethrown as
 * error 1100 with the original exception kept as its cause. The table name, id column and element
 * class all come from InfoViewField, so the collection and its records use the same table.
 */
package com.calbedor.components.infoview.persistent;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class InfoViewFields extends CMSBaseObjs
{
	public static final InfoViewFields findBy(InfoView oInfoView)
			throws WCMException
	{
		// A null form is rejected with error 10 before any query is built.
		if (oInfoView == null)
			throw new WCMException(10,
					I18NMessage.get(InfoViewFields.class, "InfoViewFields.label1", "指定的表单对象无效[null]！"));
		WCMFilter filter = null;
		// The form id is inlined as an integer, so a form with id 12 gives the clause
		// "INFOVIEWID=12".
		filter = new WCMFilter("", "INFOVIEWID" + "="
				+ oInfoView.getId(), "");
		try
		{
			// The collection is opened for whichever user ContextHelper reports as logged in.
			InfoViewFields oTables = new InfoViewFields(ContextHelper
					.getLoginUser());
			oTables.open(filter);
			return oTables;
		} catch (WCMException wcmex)
		{
			throw new WCMException(1100,
					I18NMessage.get(InfoViewFields.class, "InfoViewFields.label2", "获取自定义表单的数据项集合出错"), wcmex);
		}
	}
	
	public static final InfoViewFields findByName(String sTableName,int iViewId)
	throws WCMException
	{
		if(iViewId<=0)
			throw new WCMException(10,
					I18NMessage.get(InfoViewFields.class, "InfoViewFields.label3", "指定的表单对象ID无效[InfoViewId=") + iViewId +"]！");
		WCMFilter filter = null;
		// The view id is inlined but the name is bound as a parameter. An id of 7 and a name of
		// "title" give "INFOVIEWID=7 and FieldName=?", with "title" bound at index 0; the result
		// may hold zero or more rows.
		String sWhere="INFOVIEWID"+"="+iViewId+" and "+"FieldName"+"=?";
		
		filter = new WCMFilter("",sWhere,"");
		filter.addSearchValues(0,sTableName);
		try
		{
			InfoViewFields oTables = new InfoViewFields(ContextHelper
					.getLoginUser());
			oTables.open(filter);
			return oTables;
		} catch (WCMException wcmex)
		{
			throw new WCMException(1100,
					I18NMessage.get(InfoViewFields.class, "InfoViewFields.label2", "获取自定义表单的数据项集合出错"), wcmex);
		}
	}
	
	public static final InfoViewFields findByIds(User loginUser, String sFieldIds) throws WCMException
	{
		// An empty id list is rejected with error 10; any other string is passed on unchanged to
		// findWCMObjsByIds.
		if(sFieldIds.length()<=0)
			throw new WCMException(10,
					I18NMessage.get(InfoViewFields.class, "InfoViewFields.label4", "指定对象ID序列无效！"));
		return (InfoViewFields)findWCMObjsByIds(loginUser,InfoViewFields.class,sFieldIds);
	}

	/**
	 * 获得在大纲显示的字段
	*/ 
	public static final InfoViewFields getOutlineFields(InfoView oInfoView)
	throws WCMException{
		if (oInfoView == null)
			throw new WCMException(10,
					I18NMessage.get(InfoViewFields.class, "InfoViewFields.label1", "指定的表单对象无效[null]！"));
		WCMFilter filter = null;
		// Matches InOutline=1, the value setOutlineField writes for true, limited to the given
		// form.
		filter = new WCMFilter("", "InOutline" + "=1"+" and "+"INFOVIEWID" + "="
				+ oInfoView.getId(), "");
		try
		{
			InfoViewFields oTables = new InfoViewFields(ContextHelper
					.getLoginUser());
			oTables.open(filter);
			return oTables;
		} catch (WCMException wcmex)
		{
			throw new WCMException(1100,
					I18NMessage.get(InfoViewFields.class, "InfoViewFields.label5", "获取自定义表单的数据项扩展集合出错"), wcmex);
		}
		
	}
	
	/**
	 * 获得检索字段
	*/ 
	public static final InfoViewFields getSearchFields(InfoView oInfoView)
	throws WCMException{
		if (oInfoView == null)
			throw new WCMException(10,
					I18NMessage.get(InfoViewFields.class, "InfoViewFields.label1", "指定的表单对象无效[null]！"));
		WCMFilter filter = null;
		// Matches InSearch=1, the value setSearchField writes for true, limited to the given form.
		filter = new WCMFilter("", "InSearch" + "=1"+" and "+"INFOVIEWID" + "="
				+ oInfoView.getId(), "");
		try
		{
			InfoViewFields oTables = new InfoViewFields(ContextHelper
					.getLoginUser());
			oTables.open(filter);
			return oTables;
		} catch (WCMException wcmex)
		{
			throw new WCMException(1100,
					I18NMessage.get(InfoViewFields.class, "InfoViewFields.label5", "获取自定义表单的数据项扩展集合出错"), wcmex);
		}
		
	}
	
	public InfoViewFields(User loginUser)
	{
		super(loginUser);
	}

	/**
	 * Passes the page index and page size to the base collection for paged loading.
	 */
	public InfoViewFields(User loginUser, int ipageindex, int ipagesize)
	{
		super(loginUser, ipageindex, ipagesize);
	}

	protected String getDbTableName()
	{
		return InfoViewField.DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return InfoViewField.DB_ID_NAME;
	}

	public Class getElementClass()
	{
		return InfoViewField.class;
	}

	/**
	 * The new collection is empty and belongs to the same user, but it is created without paging
	 * settings.
	 */
	public BaseObjs newInstance() throws Exception
	{
		return new InfoViewFields(this.currUser);
	}

}
