package com.calbedor.components.wcm.content.domain;

import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

import org.apache.log4j.Logger;

/**
 * 按栏目的时间限制设置（Channel的TimeLimitedMode、DAYS_IN_TIME_RANGE、起始时间）和
 * 系统配置（LIST_BY_TIME_RANGE、DAYS_IN_TIME_RANGE）给出文档列表的起始时间。
 */
public class DocumentsTimeRangeMgr implements IDocumentsTimeRangeMgr {
	private static Logger s_logger = Logger.getLogger(DocumentsTimeRangeMgr.class);

	/** 栏目 */
	private static final int TYPE_CHANNEL = 101;

	/** 站点 */
	private static final int TYPE_SITE = 103;

	public CMyDateTime getStartDateTime(int _nChannelId) {
		return getStartDateTime(_nChannelId, TYPE_CHANNEL);
	}

	public CMyDateTime getStartDateTime(int _nObjId, int _nObjType) {
		try {
			if (_nObjType == TYPE_CHANNEL)
				return getChannelStartDateTime(_nObjId);
			if (_nObjType == TYPE_SITE)
				return getConfigStartDateTime();
		} catch (Exception e) {
			s_logger.error("Failed to get the start time of documents of object["
					+ _nObjType + ":" + _nObjId + "]", e);
		}
		// Null means "no start limit". It is also returned for an unknown object type and after
		// any failure, which is logged rather than thrown.
		return null;
	}

	private CMyDateTime getChannelStartDateTime(int _nChannelId)
			throws Exception {
		// A non-positive id gives no limit, and the channel is never looked up.
		if (_nChannelId <= 0)
			return null;
		Channel channel = Channel.findById(_nChannelId);
		if (channel == null || !channel.isListByTimeRange())
			return null;
		switch (channel.getTimeLimitedMode()) {
		case Channel.TIME_LIMITED_DEFAULT:
			return daysBefore(channel.getTimeRange(true));
		case Channel.TIME_LIMITED_SPECIAL_RANGE:
			return daysBefore(channel.getTimeRange(false));
		case Channel.TIME_LIMITED_SPECIAL_POINT:
			String sStart = channel.getStartTime();
			if (CMyString.isEmpty(sStart))
				return null;
			CMyDateTime dtStart = new CMyDateTime();
			// The stored start time holds only a date; midnight is appended so the list starts at
			// the beginning of that day.
			dtStart.setDateTimeWithString(sStart.trim() + " 00:00:00");
			return dtStart;
		default:
			return null;
		}
	}

	/**
	 * 站点：按系统配置LIST_BY_TIME_RANGE、DAYS_IN_TIME_RANGE
	 */
	private CMyDateTime getConfigStartDateTime() throws Exception {
		String sListByTime = ConfigServer.getServer().getInitProperty(
				"LIST_BY_TIME_RANGE");
		// Only "TRUE", in any letter case and with surrounding spaces allowed, turns on the
		// site-wide limit.
		if (sListByTime == null || !"TRUE".equals(sListByTime.trim().toUpperCase()))
			return null;
		String sDays = ConfigServer.getServer().getInitProperty("DAYS_IN_TIME_RANGE");
		if (CMyString.isEmpty(sDays))
			return null;
		int nDays;
		try {
			// A non-numeric value falls back to 7. Zero or negative values still give no limit
			// through daysBefore.
			nDays = Integer.parseInt(sDays.trim());
		} catch (NumberFormatException e) {
			// 与Channel.getTimeRange一致：不是数字时按7天
			nDays = 7;
		}
		return daysBefore(nDays);
	}

	/**
	 * 若干天前的零点；天数不大于0时不限制
	 */
	private CMyDateTime daysBefore(int _nDays) throws Exception {
		if (_nDays <= 0)
			return null;
		CMyDateTime dtStart = new CMyDateTime();
		// Formatting to yyyy-MM-dd drops the time of day, so 7 days gives midnight seven days
		// before today.
		dtStart.setDateTimeWithString(CMyDateTime.now().dateAdd(3, -_nDays)
				.toString("yyyy-MM-dd")
				+ " 00:00:00");
		return dtStart;
	}
}
