/*
 * Persistent page style record stored in table XWCMPAGESTYLE with key PAGESTYLEID. It wraps named
 * properties in typed getters and setters and adds static lookups by id, key and name. isValid and
 * insert decide whether a save proceeds. In add mode a name and description must be set; in edit
 * mode something must have changed.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.database.CDBText;

/**
 * 页面风格对象
 */
public class PageStyle extends BaseStyle
{
	/**
	 * 系统内部对象类型
	 */
	public static final int OBJ_TYPE = 368170809;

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
     * 自定义页面风格取值
     * @return 返回页面风格的取值字符串
	 */
    public String getCustomStyle()
	{
        return getPropertyAsString("CUSTOMSTYLE");
	}

	/**
     * 自定义页面风格取值
     * @throws WCMException
	 */
    public boolean setCustomStyle( String customStyle ) throws WCMException
	{
        // The text is wrapped in a CDBText for the database type currently reported by DBManager.
        return setProperty("CUSTOMSTYLE", new CDBText(DBManager.getDBManager().getDBType(), customStyle));
	}

    /**
     * 是否发布了此页面风格
     * 1：表示已经发布，0：表示没有发布
     * @return 已发布返回1, 否则返回0.
     */
    public int getIsPublish()
    {
        return getPropertyAsInt("ISPUBLISH", 0);
    }

    /**
     * 是否发布了此页面风格(保存到数据中)
     * 1：表示已经发布，0：表示没有发布
     */
    public boolean setIsPublish( int iPublish ) throws WCMException
    {
        return setProperty("ISPUBLISH", iPublish);
    }

    /**
     * 是否导入
     * @return -1表示尚未导入
     */
    public int getIsImport()
    {
        // Defaults to -1 when the property is absent, so an unset value is distinguishable from 0.
        return getPropertyAsInt("ISIMPORT", -1);
    }

    public boolean setIsImport( int iImport) throws WCMException
    {
        return setProperty("ISIMPORT", iImport);
    }

    /**
     * 获取源页面风格的PageStyleId
     * @return 源页面风格Id
     */

	public int getSrcPageStyleId()
	{
		// Returns 0 when no source id was stored.
		return getPropertyAsInt( "SRCPAGESTYLEID" , 0 );
	}

    public boolean setSrcPageStyleId(int iSrcPageStyleId ) throws WCMException
	{
        return setProperty("SRCPAGESTYLEID", iSrcPageStyleId);
	}

	/**
	 * 验证对象数据是否可保存到数据库中 没有问题则返回true,否则抛出异常
	 */
	public boolean isValid() throws WCMException
	{
		//新增模式
		if ( isAddMode() )
		{
			Object objValue  = getProperty("STYLENAME");
			if (objValue == null)
			{
				// Code 1106 marks a missing required property when adding.
				throw new WCMException(1106,
					"属性StyleName没有设置(PageStyle.isValid)");
			}
			objValue  = getProperty("STYLEDESC");
			if (objValue == null)
			{
				throw new WCMException(1106,
					"属性StyleDesc没有设置(PageStyle.isValid)");
			}
		}
		else
		{
			if ( !isModified() )
			{
				// Code 1107 rejects an update in which no property was changed.
				throw new WCMException(1107 ,
					"对象属性没有更改(PageStyle.isValid)");
			}
		}

		return true ;
	}

    /**
     * 获取PageStyle的版本号
     */
    public long getCssVersion()
    {
        return getPropertyAsLong("CSSVERSION", 0);
    }

    /**
     * 设置PageStyle的版本号
     */
    public boolean setCssVersion(long cssVersion) throws WCMException
    {
        return setProperty("CSSVERSION", cssVersion);
    }

    
    /**
     * 将对象插入到数据库保存中去
     */
    public void insert( User user ) throws WCMException
    {
        // Inserts only a new object that has changes; any other call does nothing.
        if (isAddMode() && isModified())
        {
            //保存页面风格
            super.insert( user ) ;
        }
    }



	/**
	 * 根据PageStyleId来获取PageStyle类型对象
     * @param iPageStyleId 页面风格id
     * @return 对应的页面风格对象
	 */
	public final static PageStyle findById( int iPageStyleId )
		throws WCMException
	{
		//PageStyleId无效
		if ( iPageStyleId <= 0 )
		{
			// Ids of zero or below return null without querying.
			return null ;
		}

		return (PageStyle)findById(PageStyle.class , iPageStyleId);
	}

    /**
     * 创建一个新的页面风格对象
     * @return 返回创建的页面风格对象
     */
	public final static PageStyle createNewInstance()
        throws WCMException
    {
        return (PageStyle)createNewInstance(PageStyle.class);
    }

    /**
     * 根据PageStyle的Key值来进行查询对象
     * @param oKey Key值
     * @return 根据key值查询到的页面风格对象
     */
	public final static PageStyle findByKey( Object oKey )
        throws WCMException
    {
        return (PageStyle)findByKey(PageStyle.class , oKey);
    }

    /**
     * 根据页面风格名称来查询页面风格
     * @param sStyleName 风格名称
     * @return 查询到匹配的页面风格(查询到多个匹配风格则返回第一个)。没有符合条件的页面风格，则返回null
     * @throws WCMException
     */
    public final static PageStyle findByName(String sStyleName)
	throws WCMException
    {
    	// Ordered by ascending PAGESTYLEID, so when names repeat the style with the lowest id is
    	// returned.
    	WCMFilter filter = new WCMFilter("", "stylename=?","PAGESTYLEID asc");
    	filter.addSearchValues(sStyleName);
    	PageStyles pageStyles = PageStyles.openWCMObjs(null,filter);
    	if (pageStyles.isEmpty())
    	{
    		return null;
    	}
    	return (PageStyle)pageStyles.getAt(0);
    }
}
