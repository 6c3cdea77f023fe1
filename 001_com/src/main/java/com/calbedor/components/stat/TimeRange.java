/*
 * Walks a time span in calendar steps of a day, month, year or quarter, with each call to next
 * moving to the following range. The current range end becomes the next range start, which is
 * truncated to the step boundary, and the end is moved on by one step and truncated the same way.
 * The first call starts from the given start date. Callers call next, then read getRangeStart,
 * getRangeEnd and getXlabel for that range.
 */
package com.calbedor.components.stat;

import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;

/**
 * <p>提供时间范围和步长的迭代器。</p>
 */
public class TimeRange {
	/**
	 * 以“天”为统计步长
	 */
	public static final int STEP_DAY = 1;
	/**
	 * 以“月”为统计步长
	 */
	public static final int STEP_MONTH = 2;
	/**
	 * 以“年”为统计步长
	 */
	public static final int STEP_YEAR = 3;
	/**
	 * 以“季度”为统计步长
	 */
	public static final int STEP_QUARTER = 4;

	private CMyDateTime mStartDate;

	private CMyDateTime mEndDate;

	private CMyDateTime mCurrRangeStartDate;

	private CMyDateTime mCurrRangeEndDate;

	private int mStepType;

	/**
	 * Both bounds are rebuilt from their millisecond values, so later changes to the caller's
	 * objects do not affect the walk; the current end starts at the overall start so that the
	 * first next() begins there.
	 */
	public TimeRange(CMyDateTime startDate, CMyDateTime endDate, int nStepType) {
		mStartDate = new CMyDateTime(startDate.getTimeInMillis());
		mEndDate = new CMyDateTime(endDate.getTimeInMillis());
		mStepType = nStepType;
		mCurrRangeStartDate = (CMyDateTime) mStartDate.clone();
		mCurrRangeEndDate = (CMyDateTime) mStartDate.clone();
	}

	public boolean next() throws CMyException {
		countRangeTime();
		// Continues while the new range starts before the overall end; the last range may end past
		// it.
		return (mCurrRangeStartDate.compareTo(mEndDate) < 0);
	}

	private void countRangeTime() throws CMyException {
		// The previous end becomes this start; on the first call that is the original start date.
		mCurrRangeStartDate = (CMyDateTime) mCurrRangeEndDate.clone();
		String sCurrStart = "";
		String sCurrEnd = "";
		switch (mStepType) {
		case STEP_DAY:
			sCurrStart = mCurrRangeStartDate.getDateTimeAsString("yyyy-MM-dd");
			// Truncates to midnight, so a start at 10:00 on some day gives a range from 00:00 that
			// day to 00:00 the next.
			mCurrRangeStartDate.setDateTimeWithString(sCurrStart);
			mCurrRangeEndDate.dateAdd(3, 1);
			sCurrEnd = mCurrRangeEndDate.getDateTimeAsString("yyyy-MM-dd");
			mCurrRangeEndDate.setDateTimeWithString(sCurrEnd);
			break;

		case STEP_MONTH:
			sCurrStart = mCurrRangeStartDate.getDateTimeAsString("yyyy-MM");
			mCurrRangeStartDate.setDateTimeWithString(sCurrStart);
			mCurrRangeEndDate.dateAdd(2, 1);
			sCurrEnd = mCurrRangeEndDate.getDateTimeAsString("yyyy-MM");
			mCurrRangeEndDate.setDateTimeWithString(sCurrEnd);
			break;

		case STEP_YEAR:
			sCurrStart = mCurrRangeStartDate.getDateTimeAsString("yyyy");
			mCurrRangeStartDate.setDateTimeWithString(sCurrStart);
			mCurrRangeEndDate.dateAdd(1, 1);
			sCurrEnd = mCurrRangeEndDate.getDateTimeAsString("yyyy");
			mCurrRangeEndDate.setDateTimeWithString(sCurrEnd);
			break;
		case STEP_QUARTER:
			mCurrRangeStartDate.setDateTimeFormat("yyyy-MM-01");
			int nMonth = mCurrRangeStartDate.getMonth();
			int nYear = mCurrRangeStartDate.getYear();
			String sStartMonth = "";
			String sEndMonth = "";
			// The quarter comes from the start month alone: month 8 gives a range from month 7,
			// day 1, to month 10, day 1 of the same year, while months 10 to 12 end on month 1,
			// day 1 of the next year.
			if (nMonth >= 10) {
				sStartMonth = "10";
				sEndMonth = "01";
				nYear++;
			} else if (nMonth >= 7) {
				sStartMonth = "07";
				sEndMonth = "10";
			} else if (nMonth >= 4) {
				sStartMonth = "04";
				sEndMonth = "07";
			} else if (nMonth >= 1) {
				sStartMonth = "01";
				sEndMonth = "04";
			}
			mCurrRangeStartDate.setDateTimeWithString(mCurrRangeStartDate
					.getYear()
					+ "-" + sStartMonth + "-01");
			mCurrRangeEndDate.setDateTimeWithString(nYear + "-" + sEndMonth
					+ "-01");
			break;
		default:

		}
	}

	public String getXlabel() throws CMyException {
		return getLabelByStep(mCurrRangeStartDate);
	}

	/**
	 * Labels are kept short: a month step shows yyyy-MM only for month 1 and the bare month number
	 * otherwise. A day step shows the full date on the 1st of month 1, MM-dd on other 1sts, and
	 * otherwise the day number. The result is wrapped in double quotes, so month 3 gives "3" with
	 * the quotes.
	 */
	private String getLabelByStep(CMyDateTime dateTime) throws CMyException {
		String sLabel = "";
		switch (mStepType) {
		case STEP_YEAR:
			sLabel = String.valueOf(dateTime.getYear());
			break;

		case STEP_MONTH:
			int nMonth = dateTime.getMonth();
			if (nMonth == 1) {
				sLabel = dateTime.getDateTimeAsString("yyyy-MM");
			} else {
				sLabel = String.valueOf(nMonth);
			}
			break;

		case STEP_DAY:
			int nDay = dateTime.getDay();
			int m_Month = dateTime.getMonth();
			if (nDay == 1) {
				if (m_Month == 1) {
					sLabel = dateTime.getDateTimeAsString("yyyy-MM-dd");
				} else {
					sLabel = dateTime.getDateTimeAsString("MM-dd");
				}
			} else {
				sLabel = String.valueOf(nDay);
			}
			break;
		case STEP_QUARTER:
			int nTempMonth = dateTime.getMonth();
			int nTempYear = dateTime.getYear();
			// Only the first quarter carries the year, as in "<year> Q1"; a month that does not
			// start a quarter gives an empty label.
			if (nTempMonth == 1) {
				sLabel = nTempYear + " Q1";
			} else if (nTempMonth == 4) {
				sLabel = "Q2";
			} else if (nTempMonth == 7) {
				sLabel = "Q3";
			} else if (nTempMonth == 10) {
				sLabel = "Q4";
			}
			break;
		default:
		}
		return "\"" + sLabel + "\"";
	}

	/**
	 * Both getters return the live field objects, not copies.
	 */
	public CMyDateTime getRangeStart() {
		return mCurrRangeStartDate;
	}

	public CMyDateTime getRangeEnd() {
		return mCurrRangeEndDate;
	}
}
