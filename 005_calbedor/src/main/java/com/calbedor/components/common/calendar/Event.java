package com.calbedor.components.common.calendar;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 日程对象<br>
 * 表WCMEVENT中的一条日程：所有者（OWNER）、开始与结束时间（ESTART/EEND），
 * 是否共享给其他用户或组（ISSHARED，共享关系见EventShare），以及提醒消息（REMINDMSGID）。<br>
 */
public class Event extends CMSObj
{
	public static final int OBJ_TYPE = 1373899235;

	/**
	 * 数据库表名
	 */
	public static final String DB_TABLE_NAME = "WCMEVENT";

	/**
	 * 主键名称
	 */
	public static final String DB_ID_NAME = "EVENTID";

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
	 * 新建的日程须有开始时间（ESTART）
	 */
	public boolean isValid() throws WCMException
	{
		if (isAddMode() && getProperty("ESTART") == null)
		{
			throw new WCMException(1106, I18NMessage.get(Event.class, "Event.label1", "属性EStart没有设置(Event.isValid)"));
		}
		return true;
	}

	/**
	 * 日程是否已共享给其他用户或组
	 */
	public boolean isShared()
	{
		return getPropertyAsBoolean("ISSHARED", false);
	}

	/**
	 * 设置日程是否共享
	 */
	public boolean setShare(boolean _bShared) throws WCMException
	{
		return setProperty("ISSHARED", _bShared);
	}

	/**
	 * 日程提醒消息（Message）的ID，未设置时为0
	 */
	public int getRemindMsgId()
	{
		return getPropertyAsInt("REMINDMSGID", 0);
	}

	public static final Event findById(int _nId) throws WCMException
	{
		if (_nId <= 0)
		{
			return null;
		}
		return (Event) BaseObj.findById(Event.class, _nId);
	}
}
