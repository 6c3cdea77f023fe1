/*
 * Maps one row of the XWCMPAGESTYLE table, keyed by PAGESTYLEID, to a style object whose fields
 * are read and written as named properties through the inherited property store. Setters return
 * the result of setProperty and may throw WCMException. isValid and insert guard what is written.
 * The static finders load an instance by id, by key, or by style name, the last through a query on
 * the PageStyles collection.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.database.CDBText;

public class PageStyle extends BaseStyle 
{	
	
	public static final int  OBJ_TYPE = 368170809;
	public static final String DB_TABLE_NAME = "XWCMPAGESTYLE";
	public static final String DB_ID_NAME = "PAGESTYLEID";

	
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
	 * 自定义样式，存放自定义样式的代码
	 */
	public String getCustomStyle()
	{
		return getPropertyAsString("CUSTOMSTYLE");
	}

	public boolean setCustomStyle(String customStyle) throws WCMException
	{
		// The custom style text is not stored as a plain string but wrapped in a CDBText built
		// with the database type that DBManager reports.
		return setProperty("CUSTOMSTYLE", new CDBText(DBManager.getDBManager().getDBType() , customStyle));
	}
    
    /**
     * 页面样式的发布标记
     * 
     * @return 未设置时为0
     */
    public int getIsPublish()
    {
        return getPropertyAsInt("ISPUBLISH", 0);
    }
    
    public boolean setIsPublish(int intIsPublish) throws WCMException
    {
    	return setProperty("ISPUBLISH", intIsPublish);
    }
    
    /**
     * 页面样式的导入方式
     * 
     * @return 未设置时为-1
     */
    public int getIsImport()
    {
        return getPropertyAsInt("ISIMPORT", -1);
    }
    
    public boolean setIsImport(int intIsImport) throws WCMException
    {
    	return setProperty("ISIMPORT", intIsImport);
    }
    
    /**
     * 获得当前样式源头的样式ID
     * 
     * @return 未设置时为0
     */
    public int getSrcPageStyleId()
    {
        return getPropertyAsInt("SRCPAGESTYLEID", 0);
    }
    
    public boolean setSrcPageStyleId(int intSrcPageStyleId) throws WCMException
    {
    	return setProperty("SRCPAGESTYLEID", intSrcPageStyleId);
    }
	
	/**
	 * A new object must have both STYLENAME and STYLEDESC set, or error 1106 is thrown. An
	 * existing object with no changed properties fails with 1107. The method never returns false:
	 * it either returns true or throws.
	 */
	public boolean isValid() throws WCMException
	{
		if(isAddMode())
		{
			if(getProperty("STYLENAME")==null)
			{
				throw new WCMException(1106,"属性StyleName没有设置(PageStyle.isValid)");
			}
			
			if(getProperty("STYLEDESC")==null)
			{
				throw new WCMException(1106,"属性StyleDesc没有设置(PageStyle.isValid)");
			}
		}
		else if(!this.isModified())
		{
			throw new WCMException(1107,"对象属性没有更改(PageStyle.isValid)");
		}
		return true;
	}

	/**
	 * Calls the base insert only for a new object that has changes; in any other state it returns
	 * without writing and without an error.
	 */
	public void insert(com.calbedor.cms.auth.persistent.User user) throws WCMException
	{
		if(isAddMode() && isModified())
		{
			super.insert(user);
		}
	}
	public static final PageStyle findById(int id)
					throws WCMException
	{
		// Ids of zero or below return null without a database lookup.
		if(id<=0)
		{
			return null;
		}
		
		return (PageStyle)BaseObj.findById(PageStyle.class, id);
	}
	
	public static final PageStyle createNewInstance()
					throws WCMException
	{		
		return (PageStyle)BaseObj.createNewInstance(PageStyle.class);
	}

	public static final PageStyle findByKey(Object uuid)
			throws WCMException
	{		
		return (PageStyle)BaseObj.findByKey(PageStyle.class, uuid);
	}

	public static final PageStyle findByName(String name)
	throws WCMException
{		
		// Names must match exactly and results sort by ascending id, so when several styles share
		// a name the one with the lowest PAGESTYLEID is returned. No match gives null. The
		// collection is opened with a null user.
		WCMFilter filter = new WCMFilter("","stylename=?" ,"PAGESTYLEID asc" );
		filter.addSearchValues(name);
		PageStyles rows = PageStyles.openWCMObjs(null,filter);
		
		if(rows.isEmpty())
		{
			return null;
		}
		return (PageStyle) rows.getAt(0);
}
}
