package com.calbedor.components.special;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * <p>Title: 专题对象</p>
 * <p>Description: 表XWCMSPECIAL中的一个专题：专题名称、描述、缩略图、所用母板（MASTERIDS，
 * 首页、列表页、细览页的母板ID，以逗号分隔）、风格名称，以及主持它的栏目（HOSTTYPE/HOSTID）</p>
 */
public class Special extends CMSObj
{
	public static final int OBJ_TYPE = 1032;

	public static final String DB_TABLE_NAME = "XWCMSPECIAL";

	public static final String DB_ID_NAME = "SPECIALID";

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
	 * 专题名称
	 */
	public String getSpecialName()
	{
		return getPropertyAsString("SPECIALNAME");
	}

	public boolean setSpecialName(String _sSpecialName) throws WCMException
	{
		return setProperty("SPECIALNAME", _sSpecialName);
	}

	/**
	 * 专题缩略图（W0类型的文件名）
	 */
	public String getViewThumb()
	{
		return getPropertyAsString("VIEWTHUMB");
	}

	public boolean setViewThumb(String _sViewThumb) throws WCMException
	{
		return setProperty("VIEWTHUMB", _sViewThumb);
	}

	/**
	 * 专题使用的母板ID序列，以逗号分隔
	 */
	public String getMasterIds()
	{
		return getPropertyAsString("MASTERIDS");
	}

	public boolean setMasterIds(String _sMasterIds) throws WCMException
	{
		return setProperty("MASTERIDS", _sMasterIds);
	}

	/**
	 * 专题使用的风格名称
	 */
	public String getStyleName()
	{
		return getPropertyAsString("STYLENAME");
	}

	public boolean setStyleName(String _sStyleName) throws WCMException
	{
		return setProperty("STYLENAME", _sStyleName);
	}

	/**
	 * 主持专题的对象（栏目）的ID
	 */
	public int getHostId()
	{
		// Returns 0 when HOSTID is not set.
		return getPropertyAsInt("HOSTID", 0);
	}

	public boolean setHostId(int _nHostId) throws WCMException
	{
		return setProperty("HOSTID", _nHostId);
	}

	/**
	 * 主持专题的对象的类型（栏目为101）
	 */
	public boolean setHostType(int _nHostType) throws WCMException
	{
		return setProperty("HOSTTYPE", _nHostType);
	}

	/**
	 * 专题状态：0为正常，小于0为在回收站中
	 */
	public boolean setStatus(int _nStatus) throws WCMException
	{
		return setProperty("STATUS", _nStatus);
	}

	public boolean isValid() throws WCMException
	{
		// A new special must have SPECIALNAME, otherwise error 1106 is raised. An existing special
		// must have at least one changed property, otherwise error 1107 is raised.
		if (isAddMode())
		{
			if (getProperty("SPECIALNAME") == null)
			{
				throw new WCMException(1106, I18NMessage.get(Special.class, "Special.label1", "属性SpecialName没有设置(Special.isValid)"));
			}
		}
		else if (!isModified())
		{
			throw new WCMException(1107, I18NMessage.get(Special.class, "Special.label2", "对象属性没有更改(Special.isValid)"));
		}
		return true;
	}

	public static final Special findById(int _nId) throws WCMException
	{
		// Ids of zero or below return null without a lookup, so callers test the result for null.
		if (_nId <= 0)
		{
			return null;
		}
		return (Special) BaseObj.findById(Special.class, _nId);
	}
}
