/*
 * Turns a past Date into a short relative label: just now, seconds or minutes ago, today's time,
 * month and day, or a full date. The label is picked by comparing the date's year, month and day
 * and the elapsed time with the current moment. It also reads the Date header of a web server's
 * reply, and main prints one sample.
 */
package com.calbedor.scm.sdk.util;

import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间格式转换工具
 */
public class CMyTimeTranslate {
	/** 时间格式转换字符串 */
	public static String getTimeString(Date _dt) throws CMyException,
			java.io.IOException {
		if (_dt == null) {
			return "刚刚";
		}
		CMyDateTime this_dtDateNow = CMyDateTime.now();
		CMyDateTime this_dtDateOld = new CMyDateTime();
		this_dtDateOld.setDateTime(_dt);

		String showDate = null;
		SimpleDateFormat oFormat = null;

		long this_lYears = this_dtDateNow.getYear()
				- this_dtDateOld.getYear();
		boolean this_bIsToday = (this_dtDateNow.getDay() == this_dtDateOld
				.getDay() && this_dtDateNow.getYear() == this_dtDateOld
				.getYear()) && this_dtDateNow.getMonth() == this_dtDateOld.getMonth();
		// The branches below treat this value as elapsed seconds.
		long this_lSeconds = this_dtDateNow.dateDiff(6, this_dtDateOld);

		// A date at or after the current moment shows as 刚刚.
		if (this_lSeconds <= 0) {
			return "刚刚";
		}

		if (this_lYears == 0) {
			if (this_bIsToday) {
				// Under an hour on the same day, 45 gives 45秒钟前, and 150 gives 150/60 = 2, so
				// 2分钟前.
				if (this_lSeconds / 3600 == 0) {
					if (this_lSeconds / 60 == 0) {
						showDate = this_lSeconds + "秒钟前";
					} else {
						showDate = (this_lSeconds / 60) + "分钟前";
					}
				} else {
					// An hour or more that is still within today shows only the clock time.
					oFormat = new SimpleDateFormat("今天 HH:mm");
					showDate = oFormat.format(_dt);
				}
			} else {
				oFormat = new SimpleDateFormat("MM月dd日 HH:mm");
				showDate = oFormat.format(_dt);
			}
		} else if (this_lYears > 0) {
			oFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
			showDate = oFormat.format(_dt);
		}
		return showDate;
	}
	
	/**
	 *  从网络上获取北京时间
	 */
	public static Date getBeiJingTime() throws IOException{
		URL url = new URL("http://www.bjtime.cn");
		URLConnection uc = url.openConnection();
		uc.connect();
		// getDate gives the reply's Date header in milliseconds, or 0 when the reply has none.
		long ld = uc.getDate();
		Date date = new Date(ld);
		return date;
	}
	
	/**
	 * 测试方法
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String args[]) throws Exception {
		Date this_dtTest = new Date();
		// These setters take the year as an offset from 1900 and the month as zero-based.
		this_dtTest.setYear(112);
		this_dtTest.setMonth(8);
		this_dtTest.setDate(28);
		this_dtTest.setHours(11);
		this_dtTest.setMinutes(12);
		this_dtTest.setSeconds(00);

		CMyDateTime this_dtDateOld = new CMyDateTime();
		this_dtDateOld.setDateTime(this_dtTest);

		System.out.println("年:" + this_dtDateOld.getYear());
		System.out.println("月:" + this_dtDateOld.getMonth());
		System.out.println("日:" + this_dtDateOld.getDay());

		System.out.println("时:" + this_dtDateOld.getHour());
		System.out.println("分:" + this_dtDateOld.getMinute());
		System.out.println("秒:" + this_dtDateOld.getSecond());

		String sTime = CMyTimeTranslate.getTimeString(this_dtTest);
		System.out.println("sTime：" + sTime);

	}
}
