package com.calbedor.components.common.calendar;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyDateTime;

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
		// Only checked when adding; saving an existing event does not require ESTART.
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

	/**
	 * 设置日程标题（TITLE）
	 */
	public boolean setTitle(String _sTitle) throws WCMException
	{
		return setProperty("TITLE", _sTitle);
	}

	/**
	 * 设置日程描述（EDESC）
	 */
	public boolean setDesc(String _sDesc) throws WCMException
	{
		return setProperty("EDESC", _sDesc);
	}

	/**
	 * 设置开始时间（ESTART）
	 */
	public boolean setStartTime(CMyDateTime _dtStart) throws WCMException
	{
		return setProperty("ESTART", _dtStart);
	}

	/**
	 * 设置结束时间（EEND）
	 */
	public boolean setEndTime(CMyDateTime _dtEnd) throws WCMException
	{
		return setProperty("EEND", _dtEnd);
	}

	/**
	 * 设置提前提醒的时间（分钟，AHEADREMINDTIME），0表示到时提醒
	 */
	public boolean setAheadRemindTime(int _nMinutes) throws WCMException
	{
		return setProperty("AHEADREMINDTIME", _nMinutes);
	}

	/**
	 * 打开或关闭一种提醒方式：REMINDBY中的第_nRemindType位
	 */
	public boolean setRemindBy(int _nRemindType, boolean _bOn) throws WCMException
	{
		// Types are limited to 0..30 so that 1 << n stays a positive int; bit 31 would be the sign
		// bit.
		if (_nRemindType < 0 || _nRemindType > 30)
		{
			throw new WCMException(10, I18NMessage.get(Event.class, "Event.label2", "无效的提醒方式(Event.setRemindBy)"));
		}
		int nFlags = getPropertyAsInt("REMINDBY", 0);
		// E.g. type 2 gives mask 4: turning it on over flags 1 yields 5, and turning it off again
		// yields 1.
		int nBit = 1 << _nRemindType;
		nFlags = _bOn ? (nFlags | nBit) : (nFlags & ~nBit);
		return setProperty("REMINDBY", nFlags);
	}

	/**
	 * 设置日程所有者（OWNER，用户名）
	 */
	public boolean setOwner(User _oOwner) throws WCMException
	{
		if (_oOwner == null)
		{
			throw new WCMException(10, I18NMessage.get(Event.class, "Event.label3", "无效的用户对象(Event.setOwner)"));
		}
		// The owner is stored by user name, not by id.
		return setProperty("OWNER", _oOwner.getName());
	}

	/**
	 * 设置日程类型（TYPEID，见EventType，如EventType.TYPE_FLOW_EVENT）
	 */
	public boolean setType(int _nTypeId) throws WCMException
	{
		return setProperty("TYPEID", _nTypeId);
	}

	public static final Event findById(int _nId) throws WCMException
	{
		// Non-positive ids return null without a lookup.
		if (_nId <= 0)
		{
			return null;
		}
		return (Event) BaseObj.findById(Event.class, _nId);
	}
}
