package com.calbedor.infra.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.calbedor.infra.I18NMessage;

/**
 * 日期时间：可为空（isNull），由字符串、数据库结果集、毫秒数设置，按格式输出，增减与求差。
 * dateAdd 与 dateDiff 的单位：1 年、2 月、3 日、4 时、5 分、6 秒、12 周。
 */
public class CMyDateTime implements Cloneable, Comparable {

	public static final int ADJUST_YEARS = 1;

	public static final int ADJUST_MONTHS = 2;

	public static final int ADJUST_DAYS = 3;

	public static final int ADJUST_HOURS = 4;

	public static final int ADJUST_MINUTES = 5;

	public static final int ADJUST_SECONDS = 6;

	public static final int ADJUST_WEEKS = 12;

	/** 缺省的输出格式 */
	public static final String DEF_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * A fixed 24-hour day works because epochDay moves to local time before dividing.
	 */
	private static final long MILLIS_OF_DAY = 24L * 3600 * 1000;

	/**
	 * 可解析的日期时间：年[-月[-日]][ 时[:分[:秒[.毫秒]]]]，日期间隔可为 - / . 或 年月日
	 */
	private static final Pattern PATTERN_DATETIME = Pattern.compile(
			"^(\\d{4})(?:-(\\d{1,2})(?:-(\\d{1,2}))?)?(?:\\s+(\\d{1,2})(?::(\\d{1,2})(?::(\\d{1,2})(?:\\.(\\d{1,9}))?)?)?)?$");

	/**
	 * Digits only, in three lengths. "20110228" (8 digits) is a date, "201102281230" (12 digits)
	 * adds 12:30, and 14 digits add the seconds.
	 */
	private static final Pattern PATTERN_COMPACT = Pattern.compile("^(\\d{4})(\\d{2})(\\d{2})(?:(\\d{2})(\\d{2})(\\d{2})?)?$");

	/**
	 * H[:m[:s[.fraction]]], with one or two digits for each field.
	 */
	private static final Pattern PATTERN_TIME = Pattern.compile("^(\\d{1,2})(?::(\\d{1,2})(?::(\\d{1,2})(?:\\.(\\d{1,9}))?)?)?$");

	/** 值；为 null 时表示空日期 */
	private Calendar m_oCalendar = null;

	private String m_sDateTimeFormat = DEF_DATETIME_FORMAT;

	/**
	 * 构造一个空的日期对象
	 */
	public CMyDateTime() {
	}

	public CMyDateTime(long _lTimeInMillis) {
		setTimeInMillis(_lTimeInMillis);
	}

	public static CMyDateTime now() {
		return new CMyDateTime(System.currentTimeMillis());
	}

	public boolean isNull() {
		return m_oCalendar == null;
	}

	// ================= 设置 =================

	private void setTimeInMillis(long _lTimeInMillis) {
		if (m_oCalendar == null) {
			// Calendar.getInstance uses the default time zone and locale, so fields read later are
			// in local time.
			m_oCalendar = Calendar.getInstance();
		}
		m_oCalendar.setTimeInMillis(_lTimeInMillis);
	}

	public void setDateTime(Date _date) {
		if (_date == null) {
			m_oCalendar = null;
		} else {
			setTimeInMillis(_date.getTime());
		}
	}

	/**
	 * 以数据库的时间戳设置，null 时为空日期
	 */
	public void setDateTimeWithTimestamp(Timestamp _timestamp) {
		// Timestamp.getTime includes the milliseconds; finer nanoseconds are dropped.
		setDateTime(_timestamp);
	}

	public void setDateTimeWithCurrentTime() {
		setTimeInMillis(System.currentTimeMillis());
	}

	/**
	 * 读取结果集中指定列的日期时间，数据库中为 NULL 时设为空日期
	 */
	public void setDateTimeWithRs(ResultSet _rs, int _nColumn) throws CMyException {
		try {
			// getTimestamp returns null for SQL NULL, which makes this an empty date.
			setDateTime(_rs.getTimestamp(_nColumn));
		} catch (SQLException ex) {
			throw new CMyException(40, I18NMessage.get(CMyDateTime.class, "CMyDateTime.label2",
					"从结果集中读取日期时间失败：") + _nColumn, ex);
		}
	}

	/**
	 * 以字符串设置日期时间，可识别 yyyy-MM-dd HH:mm:ss 及其前缀（如 yyyy-MM-dd、yyyy-MM、yyyy），
	 * 日期间隔也可为 / . 或 年月日，以及 yyyyMMdd、yyyyMMddHHmmss
	 * @return 成功时为 true
	 * @throws CMyException 字符串不是有效的日期时间
	 */
	public boolean setDateTimeWithString(String _sValue) throws CMyException {
		int[] fields = parseDateTime(_sValue);
		Calendar calendar = Calendar.getInstance();
		// clear() removes the current time that getInstance sets, so no field is carried over from
		// it.
		calendar.clear();
		// Calendar months start at 0, so month 2 is stored as 1.
		calendar.set(fields[0], fields[1] - 1, fields[2], fields[3], fields[4], fields[5]);
		calendar.set(Calendar.MILLISECOND, fields[6]);
		// Assigned only after parsing succeeds, so an invalid string leaves the old value
		// unchanged.
		m_oCalendar = calendar;
		return true;
	}

	/**
	 * 按指定格式（SimpleDateFormat 格式）解析字符串
	 */
	public boolean setDateTimeWithString(String _sValue, String _sFormat) throws CMyException {
		if (CMyString.isEmpty(_sFormat)) {
			return setDateTimeWithString(_sValue);
		}
		if (_sValue == null) {
			throw new CMyException(1, invalidMessage(_sValue));
		}
		SimpleDateFormat format = new SimpleDateFormat(_sFormat);
		// Non-lenient, so "2011-02-30" fails instead of rolling over to March 2.
		format.setLenient(false);
		try {
			setDateTime(format.parse(_sValue.trim()));
		} catch (ParseException ex) {
			throw new CMyException(1, invalidMessage(_sValue), ex);
		}
		return true;
	}

	/**
	 * 只设置日期部分，时间部分保持不变（空日期时为 00:00:00）
	 * @param _nOption 调用者传入的选项，不影响解析
	 */
	public boolean setDateWithString(String _sDate, int _nOption) throws CMyException {
		int[] fields = parseDateTime(_sDate);
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		// The time of day is copied from the current value. For an empty date, clear() leaves it
		// at 00:00:00.
		if (m_oCalendar != null) {
			calendar.setTimeInMillis(m_oCalendar.getTimeInMillis());
		}
		// Only year, month and day are taken from the string. Any time in it is parsed and
		// range-checked, but then ignored.
		calendar.set(fields[0], fields[1] - 1, fields[2]);
		m_oCalendar = calendar;
		return true;
	}

	/**
	 * 只设置时间部分（HH[:mm[:ss]]），日期部分保持不变（空日期时为当天）
	 * @param _nOption 调用者传入的选项，不影响解析
	 */
	public boolean setTimeWithString(String _sTime, int _nOption) throws CMyException {
		Matcher matcher = _sTime == null ? null : PATTERN_TIME.matcher(_sTime.trim());
		if (matcher == null || !matcher.matches()) {
			throw new CMyException(1, invalidMessage(_sTime));
		}
		int nHour = Integer.parseInt(matcher.group(1));
		int nMinute = toInt(matcher.group(2), 0);
		int nSecond = toInt(matcher.group(3), 0);
		// The pattern admits no negatives, so only the upper bounds need checking.
		if (nHour > 23 || nMinute > 59 || nSecond > 59) {
			throw new CMyException(1, invalidMessage(_sTime));
		}
		if (m_oCalendar == null) {
			// An empty date takes today's date. Its milliseconds are overwritten below.
			setDateTimeWithCurrentTime();
		}
		m_oCalendar.set(Calendar.HOUR_OF_DAY, nHour);
		m_oCalendar.set(Calendar.MINUTE, nMinute);
		m_oCalendar.set(Calendar.SECOND, nSecond);
		m_oCalendar.set(Calendar.MILLISECOND, millis(matcher.group(4)));
		return true;
	}

	/**
	 * 字符串是否为可识别的日期时间（见 setDateTimeWithString），不改变本对象的值
	 */
	public boolean testDateFormat(String _sValue) {
		try {
			// Applies the same checks as setDateTimeWithString, including the number of days in
			// the month.
			parseDateTime(_sValue);
			return true;
		} catch (CMyException ex) {
			return false;
		}
	}

	/**
	 * 设置 toString()、getDateTimeAsString() 使用的缺省格式
	 */
	public void setDateTimeFormat(String _sFormat) {
		m_sDateTimeFormat = CMyString.isEmpty(_sFormat) ? DEF_DATETIME_FORMAT : _sFormat;
	}

	/**
	 * 解析为 {年, 月, 日, 时, 分, 秒, 毫秒}，各项都经过范围检查
	 */
	private static int[] parseDateTime(String _sValue) throws CMyException {
		if (CMyString.isEmpty(_sValue)) {
			throw new CMyException(1, invalidMessage(_sValue));
		}
		String sValue = _sValue.trim();
		int[] fields = null;
		// All-digit input is tried in the compact form first. Compact values carry no
		// milliseconds.
		Matcher matcher = PATTERN_COMPACT.matcher(sValue);
		if (matcher.matches()) {
			fields = new int[] { toInt(matcher.group(1), 0), toInt(matcher.group(2), 1),
					toInt(matcher.group(3), 1), toInt(matcher.group(4), 0), toInt(matcher.group(5), 0),
					toInt(matcher.group(6), 0), 0 };
		} else {
			// 统一日期部分的间隔符：2011/02/28、2011.02.28、2011年02月28日、2011-02-28T12:30
			String sDate = sValue;
			String sTime = "";
			// Splits at the first space, or at 'T' when there is no space. A separator at position
			// 0 does not split.
			int nSep = sValue.indexOf(' ');
			if (nSep < 0) {
				nSep = sValue.indexOf('T');
			}
			if (nSep > 0) {
				sDate = sValue.substring(0, nSep);
				// The time is trimmed and prefixed with one space, matching the \s+ the pattern
				// expects before it.
				sTime = " " + sValue.substring(nSep + 1).trim();
			}
			// "2011年2月28日" becomes "2011-2-28". "2011年2月" becomes "2011-2" once the trailing '-'
			// is cut.
			sDate = sDate.replace('/', '-').replace('.', '-').replace('年', '-').replace('月', '-');
			sDate = CMyString.replaceStr(sDate, "日", "");
			if (sDate.endsWith("-")) {
				sDate = sDate.substring(0, sDate.length() - 1);
			}
			matcher = PATTERN_DATETIME.matcher(sDate + sTime);
			if (!matcher.matches()) {
				throw new CMyException(1, invalidMessage(_sValue));
			}
			// A missing month or day defaults to 1, and missing time fields to 0, so "2011" is
			// 2011-01-01 00:00:00.
			fields = new int[] { toInt(matcher.group(1), 0), toInt(matcher.group(2), 1),
					toInt(matcher.group(3), 1), toInt(matcher.group(4), 0), toInt(matcher.group(5), 0),
					toInt(matcher.group(6), 0), millis(matcher.group(7)) };
		}
		// check is used only to find the number of days in the month; its year matters for
		// February 29.
		Calendar check = Calendar.getInstance();
		check.clear();
		check.set(fields[0], 0, 1);
		// Month 0 or 13 and day 0 fail here. Regex digits cannot be negative, so hours, minutes
		// and seconds need only upper bounds.
		if (fields[1] < 1 || fields[1] > 12 || fields[2] < 1 || fields[3] > 23 || fields[4] > 59
				|| fields[5] > 59) {
			throw new CMyException(1, invalidMessage(_sValue));
		}
		// The month is set only after the range check, so an invalid month cannot roll into
		// another year.
		check.set(Calendar.MONTH, fields[1] - 1);
		// "2011-02-29" fails because February has 28 days that year, while "2012-02-29" passes.
		if (fields[2] > check.getActualMaximum(Calendar.DAY_OF_MONTH)) {
			throw new CMyException(1, invalidMessage(_sValue));
		}
		return fields;
	}

	private static int toInt(String _sValue, int _nDefault) {
		// The groups hold at most four digits, so parseInt cannot overflow here.
		return _sValue == null ? _nDefault : Integer.parseInt(_sValue);
	}

	private static int millis(String _sFraction) {
		if (_sFraction == null) {
			return 0;
		}
		// Pads or cuts the fraction to three digits: ".5" is 500 ms, ".05" is 50, ".123456" is
		// 123.
		String sFraction = (_sFraction + "00").substring(0, 3);
		return Integer.parseInt(sFraction);
	}

	private static String invalidMessage(String _sValue) {
		return I18NMessage.get(CMyDateTime.class, "CMyDateTime.label1", "无效的日期时间：") + _sValue;
	}

	// ================= 读取 =================

	public long getTimeInMillis() {
		// An empty date reads as 0, the same as a date set to time 0; isNull tells the two apart.
		return m_oCalendar == null ? 0 : m_oCalendar.getTimeInMillis();
	}

	public Date getDateTime() {
		return toDate();
	}

	public Date toDate() {
		return m_oCalendar == null ? null : new Date(m_oCalendar.getTimeInMillis());
	}

	public Timestamp toTimestamp() {
		return m_oCalendar == null ? null : new Timestamp(m_oCalendar.getTimeInMillis());
	}

	private int get(int _nField) {
		return m_oCalendar == null ? 0 : m_oCalendar.get(_nField);
	}

	public int getYear() {
		return get(Calendar.YEAR);
	}

	/**
	 * 月份，1 到 12
	 */
	public int getMonth() {
		// Calendar months start at 0, hence the +1. An empty date gives 0, which is outside 1-12.
		return m_oCalendar == null ? 0 : m_oCalendar.get(Calendar.MONTH) + 1;
	}

	public int getDay() {
		return get(Calendar.DAY_OF_MONTH);
	}

	public int getHour() {
		return get(Calendar.HOUR_OF_DAY);
	}

	public int getMinute() {
		return get(Calendar.MINUTE);
	}

	public int getSecond() {
		return get(Calendar.SECOND);
	}

	/**
	 * 星期：1 为星期日，2 为星期一 ... 7 为星期六
	 */
	public int getDayOfWeek() {
		return get(Calendar.DAY_OF_WEEK);
	}

	// ================= 输出 =================

	/**
	 * 按指定格式（SimpleDateFormat 格式）输出，空日期为空串
	 */
	public String toString(String _sFormat) {
		if (m_oCalendar == null) {
			return "";
		}
		String sFormat = CMyString.isEmpty(_sFormat) ? m_sDateTimeFormat : _sFormat;
		// A new SimpleDateFormat is created for each call, because instances are not thread safe.
		return new SimpleDateFormat(sFormat).format(m_oCalendar.getTime());
	}

	/**
	 * 按指定格式输出，并可指定语言环境（如 en、zh_CN）与时区（如 GMT+8、Asia/Shanghai）；
	 * 语言环境或时区为空时用系统默认值
	 */
	public String toString(String _sFormat, String _sLocaleId, String _sTimeZoneId) {
		if (m_oCalendar == null) {
			return "";
		}
		String sFormat = CMyString.isEmpty(_sFormat) ? m_sDateTimeFormat : _sFormat;
		SimpleDateFormat oFormat;
		if (CMyString.isEmpty(_sLocaleId)) {
			oFormat = new SimpleDateFormat(sFormat);
		} else {
			// "zh_CN" and "zh-CN" both give language zh and country CN. Any parts after the second
			// are ignored.
			String[] arParts = _sLocaleId.trim().split("[_-]");
			Locale oLocale = arParts.length > 1 ? new Locale(arParts[0], arParts[1]) : new Locale(arParts[0]);
			oFormat = new SimpleDateFormat(sFormat, oLocale);
		}
		if (!CMyString.isEmpty(_sTimeZoneId)) {
			// TimeZone.getTimeZone returns GMT for an unknown id instead of failing.
			oFormat.setTimeZone(TimeZone.getTimeZone(_sTimeZoneId.trim()));
		}
		return oFormat.format(m_oCalendar.getTime());
	}

	public String toString() {
		return toString(m_sDateTimeFormat);
	}

	public String getDateTimeAsString() {
		return toString(m_sDateTimeFormat);
	}

	public String getDateTimeAsString(String _sFormat) {
		return toString(_sFormat);
	}

	/**
	 * 按格式输出，日期为 null 或空日期时为空串
	 */
	public static String getStr(CMyDateTime _dateTime, String _sFormat) {
		return _dateTime == null ? "" : _dateTime.toString(_sFormat);
	}

	// ================= 计算 =================

	/**
	 * 按单位增减本对象的值，返回本对象
	 * @param _nUnit 1 年、2 月、3 日、4 时、5 分、6 秒、12 周
	 */
	public CMyDateTime dateAdd(int _nUnit, int _nAmount) throws CMyException {
		if (m_oCalendar == null) {
			// An empty date is left unchanged, with no error even for an unknown unit.
			return this;
		}
		int nField = toCalendarField(_nUnit);
		if (nField < 0) {
			throw new CMyException(1, I18NMessage.get(CMyDateTime.class, "CMyDateTime.label3", "无效的日期单位：")
					+ _nUnit);
		}
		// Calendar.add clamps the day, so adding one month to January 31 gives the last day of
		// February.
		m_oCalendar.add(nField, _nAmount);
		return this;
	}

	/**
	 * 本对象减去指定时间的差，以单位计（截去不足一个单位的部分）。
	 * 年、月、日、周按日历计算（如 1 月 31 日到 2 月 1 日相差 1 个月、1 天），时分秒按经过的时间计算。
	 */
	public long dateDiff(int _nUnit, CMyDateTime _other) {
		// An empty date on either side gives 0, the same result as two equal dates.
		if (m_oCalendar == null || _other == null || _other.isNull()) {
			return 0;
		}
		switch (_nUnit) {
		case ADJUST_YEARS:
			// Years and months compare only those fields, so December 31 to January 1 of the next
			// year counts as 1 year.
			return getYear() - _other.getYear();
		case ADJUST_MONTHS:
			return (getYear() - _other.getYear()) * 12L + getMonth() - _other.getMonth();
		case ADJUST_DAYS:
			return epochDay() - _other.epochDay();
		case ADJUST_WEEKS:
			// Whole days divided by 7, truncated toward zero: 13 days is 1 week and -13 days is
			// -1.
			return (epochDay() - _other.epochDay()) / 7;
		case ADJUST_HOURS:
			// Hours, minutes and seconds use elapsed milliseconds, so a DST change shows up here
			// but not in the day count.
			return (getTimeInMillis() - _other.getTimeInMillis()) / 3600000L;
		case ADJUST_MINUTES:
			return (getTimeInMillis() - _other.getTimeInMillis()) / 60000L;
		case ADJUST_SECONDS:
			return (getTimeInMillis() - _other.getTimeInMillis()) / 1000L;
		default:
			throw new IllegalArgumentException("unknown date unit: " + _nUnit);
		}
	}

	private long epochDay() {
		// Moves to local wall-clock time with the zone and DST offsets, so a day starts at local
		// midnight.
		long lLocal = m_oCalendar.getTimeInMillis() + m_oCalendar.get(Calendar.ZONE_OFFSET)
				+ m_oCalendar.get(Calendar.DST_OFFSET);
		// floorDiv keeps times before 1970 on the right day, where plain division would round them
		// toward zero.
		return Math.floorDiv(lLocal, MILLIS_OF_DAY);
	}

	private static int toCalendarField(int _nUnit) {
		switch (_nUnit) {
		case ADJUST_YEARS:
			return Calendar.YEAR;
		case ADJUST_MONTHS:
			return Calendar.MONTH;
		case ADJUST_DAYS:
			return Calendar.DAY_OF_MONTH;
		case ADJUST_HOURS:
			return Calendar.HOUR_OF_DAY;
		case ADJUST_MINUTES:
			return Calendar.MINUTE;
		case ADJUST_SECONDS:
			return Calendar.SECOND;
		case ADJUST_WEEKS:
			// Adding to WEEK_OF_YEAR moves the date by 7 days per week.
			return Calendar.WEEK_OF_YEAR;
		default:
			return -1;
		}
	}

	/**
	 * 比较先后：早于为负、相同为 0、晚于为正；空日期早于任何日期
	 */
	public int compareTo(Object _other) {
		// Any argument that is not a CMyDateTime throws ClassCastException.
		CMyDateTime other = (CMyDateTime) _other;
		boolean bThisNull = isNull();
		boolean bOtherNull = other == null || other.isNull();
		if (bThisNull || bOtherNull) {
			// A null argument counts as an empty date, and two empty dates compare equal.
			return bThisNull == bOtherNull ? 0 : (bThisNull ? -1 : 1);
		}
		return Long.compare(getTimeInMillis(), other.getTimeInMillis());
	}

	public Object clone() {
		CMyDateTime copy = new CMyDateTime();
		// Copies the time rather than sharing the Calendar, so changing the clone leaves this
		// object unchanged.
		if (m_oCalendar != null) {
			copy.setTimeInMillis(m_oCalendar.getTimeInMillis());
		}
		copy.m_sDateTimeFormat = m_sDateTimeFormat;
		return copy;
	}
}
