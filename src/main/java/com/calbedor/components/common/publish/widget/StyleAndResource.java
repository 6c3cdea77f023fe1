/*
 * Persistent link between a style object, identified by STYLEOBJTYPE and STYLEOBJID, and a
 * resource identified by RESOURCEID, tagged with a CSS flag and stored in XWCMSTYLEANDRESOURCE.
 * Getters read properties and return 0 when unset, and setters write through setProperty. isValid
 * and insert guard saving, while the static helpers create, load by id and load by key through
 * BaseObj.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 风格与系统资源的关系对象
 */
public class StyleAndResource extends CMSObj
{
	/**
	 * 对象类型：风格与系统资源的关系对象
	 */
	public static final int OBJ_TYPE = 1547914097;

	/**
	 * 风格与系统资源关系表
	 */
	public static final String DB_TABLE_NAME = "XWCMSTYLEANDRESOURCE";

	/**
	 * 风格与系统资源关系ID字段
	 */
	public static final String DB_ID_NAME = "STYLEANDRESOURCEID";

	
	public String getDbTableName()
	{
		return DB_TABLE_NAME;
	}
	
	@Override
	public String getIdFieldName() {
		return DB_ID_NAME;
	}
	
	@Override
	public int getWCMType()
	{
		return OBJ_TYPE;
	}

	
	public int getStyleObjType()
	{
		// An unset property reads as 0, so a stored 0 cannot be told apart from a missing value.
		return this.getPropertyAsInt("STYLEOBJTYPE", 0);
	}

	public boolean setStyleObjType(int iStyleObjType) throws WCMException
	{
		return setProperty("STYLEOBJTYPE", iStyleObjType);
	}

	
	public int getStyleObjId()
	{
		return this.getPropertyAsInt("STYLEOBJID", 0);
	}

	public boolean setStyleObjId(int iStyleObjId) throws WCMException
	{
		return setProperty("STYLEOBJID", iStyleObjId);
	}

	
	public int getResourceId()
	{
		return this.getPropertyAsInt("RESOURCEID", 0);
	}

	public boolean setResourceId(int iResourceId) throws WCMException
	{
		return setProperty("RESOURCEID", iResourceId);
	}

	public String getCssFlag()
	{
		return this.getPropertyAsString("CSSFLAG");
	}

	public boolean setCssFlag(String strCssFlag) throws WCMException
	{
		return setProperty("CSSFLAG", strCssFlag);
	}

	/**
	 * In add mode, STYLEOBJTYPE is checked before STYLEOBJID, so only the first missing one is
	 * reported; an existing object must carry changes. RESOURCEID and CSSFLAG are not checked.
	 */
	public boolean isValid() throws WCMException
	{
		if (isAddMode())
		{
			if (getProperty("STYLEOBJTYPE") == null)
			{
				throw new WCMException(1106,
						"属性StyleObjType没有设置(StyleAndResource.isValid)");
			}
			else if (getProperty("STYLEOBJID") == null)
			{
				throw new WCMException(1106,
						"属性StyleObjId没有设置(StyleAndResource.isValid)");
			}
		}
		else if (!isModified())
		{
			throw new WCMException(1107,
					"对象属性没有更改(StyleAndResource.isValid)");
		}

		return true;
	}

	public void insert(User login) throws WCMException
	{
		// Calling insert on an existing or unchanged object does nothing and raises no error.
		if (isAddMode() && isModified())
		{
			super.insert(login);
		}
	}

	/**
	 * 取得风格与系统资源数据。
	 * @param iXmlObjId
	 * @return 如果没有找到，返回null
	 */
	public static final StyleAndResource findById(int iXmlObjId)
			throws WCMException
	{
		// Ids of zero or below return null without touching the database.
		if (iXmlObjId <= 0)
		{
			return null;
		}

		return (StyleAndResource)BaseObj.findById(
				StyleAndResource.class, iXmlObjId);
	}

	/**
	 * 创建一个新的风格与系统资源关系对象。
	 */
	public static final StyleAndResource createNewInstance()
			throws WCMException
	{
		return (StyleAndResource)BaseObj.createNewInstance(
				StyleAndResource.class);
	}
	public static final StyleAndResource findByKey(Object key)
	throws WCMException
	{
		return (StyleAndResource) BaseObj.findByKey(StyleAndResource.class,key);
	}


}
