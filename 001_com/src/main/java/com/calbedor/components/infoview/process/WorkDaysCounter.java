/*
 * Computes a deadline by counting a number of working days forward from a yyyy-MM-dd start date,
 * skipping Saturdays, Sundays and configured rest days. Days in the cancel list still count even
 * when they would otherwise be skipped. Both lists hold 'month,day' strings and are set through
 * the setters before getWorkDayAsDate is called.
 */
package com.calbedor.components.infoview.process;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * <p>
 * 功能：根据传入的工作日获取相应工作日的最后期限,除去星期六，星期天，及超级用户设置的休息日
 * </p>
 */
public class WorkDaysCounter {
	/**
	 * 日期转换格式
	 */
	private static final String format = "yyyy-MM-dd";

	private List lstVacation = new ArrayList();

	private List lstCannelVacation = new ArrayList();

	/**
	 * 此方法用于获取工作日后的期限日期
	 * 
	 * @param strBeginDate
	 * @param workDays
	 * @return
	 * @throws ParseException
	 */
	private String getWorkDayAsString(String strBeginDate, int workDays) throws ParseException {
		SimpleDateFormat beginDateFormat = new SimpleDateFormat(format);
		SimpleDateFormat endDateFormat = new SimpleDateFormat(format);
		Date beginDate = beginDateFormat.parse(strBeginDate);

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(beginDate);

		// Each pass examines the current day and then moves one day on; a skipped day raises i so
		// it is not counted. With no lists, starting Friday with 2 days: Friday counts, Saturday
		// and Sunday are skipped, Monday counts, and the result is Tuesday, one day past the last
		// counted day.
		for (int i = workDays; i > 0; i--) {
			int day_of_month = calendar.get(Calendar.DAY_OF_MONTH);
			int month_of_year = calendar.get(Calendar.MONTH) + 1;// 月份从0开始

			// The key has no year and no leading zeros, with a 1-based month, e.g. '3,5', so a
			// listed day matches in every year.
			String dateOfMonthDay = month_of_year + "," + day_of_month;

			int copyOfi = i;
			if (lstVacation.contains(dateOfMonthDay)) {// 是否为超级用户设置的休息日
				++i;
			} else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
					|| calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {// 是否为星期六或者星期天

				++i;
			}
			if (lstCannelVacation.contains(dateOfMonthDay)) {
				i = copyOfi;
			}
			// 将日期往后推一天
			calendar.add(Calendar.DATE, 1);
		}// end for

		Date endDate = calendar.getTime();

		return endDateFormat.format(endDate);
	}

	/**
	 * 此方法用于获取工作日后的期限日期
	 * 
	 * @param strBeginDate
	 * @param workDays
	 * @return
	 * @throws ParseException
	 */
	public Date getWorkDayAsDate(String strBeginDate, int workDays) throws ParseException {
		SimpleDateFormat endDateFormat = new SimpleDateFormat(format);

		// Goes through the formatted string, so the returned Date is midnight of the deadline day;
		// zero or negative workDays returns the start date itself.
		String endDateString = getWorkDayAsString(strBeginDate, workDays);

		return endDateFormat.parse(endDateString);

	}

	/**
	 * 此方法用于设置超级用户设定的休假时间，由于无法设置两个日期之间，所以需要手工指定每一天，以"月份,日期"的形式指定
	 * 
	 * @param _lstVacation
	 */
	public void setVacationList(List _lstVacation) {
		this.lstVacation = _lstVacation;
	}

	public void setCannelVactionList(List _lstCannelVaction) {
		this.lstCannelVacation = _lstCannelVaction;
	}

	public static void main(String[] args) {
		try {
			List lstList = new ArrayList();
			lstList.add("11,1");
			lstList.add("11,3");

			WorkDaysCounter worktime = new WorkDaysCounter();
			worktime.setVacationList(lstList);
			System.out.println(worktime.getWorkDayAsString("2011-11-01", 10));
		} catch (ParseException pex) {
			pex.printStackTrace();
		}
	}
}
