/*
 * Formats and compares time values with a new SimpleDateFormat on each call, using the default
 * time zone. changeDateType turns a text like "Mar  5 14:02" plus a timestamp in seconds into a
 * year-month-day string, and compareDate checks a day, optionally moved one day later, against a
 * full timestamp.
 */
package com.calbedor.gov.operationcenter.systemMonitor.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * @description: 时间转换工具
 */
public class DateUtil {

    /**
     * The index of each English month abbreviation here is the zero-based month number used by
     * changeDateType.
     */
    private static final String[] monthWord = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    private static List<String> monthChar = new ArrayList<String>();
    static {
        monthChar = Arrays.asList(monthWord);
    }

    public static String getMonthAndDay(long millions){
        // Each call builds its own formatter because SimpleDateFormat is not thread-safe.
        SimpleDateFormat monthAndDay = new SimpleDateFormat("MM-dd HH:mm");
        return monthAndDay.format(new Date(millions));
    }

    public static String changeDateType(String dateText, long date) {
        //获取时间戳(秒)对应的年份
        SimpleDateFormat getTheYear = new SimpleDateFormat("yyyy");
        /**
         * 转化月日时格式
         */
        String[] dateChar = dateText.trim().split(" ");
        // Only non-empty tokens are kept, because split(" ") yields empty strings for repeated
        // spaces, as in "Mar  5 14:02".
        List<String> dataCharList = new ArrayList<String>();
        for (String string : dateChar) {
            if (string.length() != 0) {
                dataCharList.add(string);
            }
        }
        // The year comes from date seconds times 1000. Month and day are not zero-padded, so "Mar
        // 5 14:02" becomes year-3-5 14:02.
        return getTheYear.format(new Date(date * 1000)) + "-" + (monthChar.indexOf(dataCharList.get(0)) + 1) + "-" + dataCharList.get(1) + " " + dataCharList.get(2);
    }

    /**
     * @param time      传入的时间
     * @param operaDate 传入比较的时间
     * @param isAddOneDay 是否加一天
     * @return time(可加一天)晚于operaDate(true)/否则(false)
     * @throws Exception
     */
    public static boolean compareDate(String time, String operaDate, boolean isAddOneDay) throws Exception {
        // time is parsed as midnight of that day. With isAddOneDay it moves to the next midnight,
        // so any operaDate on that same day, even 23:59:59, counts as earlier.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        long timeSamp = df.parse(time).getTime();
        if(isAddOneDay){
            timeSamp += 86400000l;//86400000
        }
        SimpleDateFormat opDf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long operaDateTimeSamp = opDf.parse(operaDate).getTime();
        return timeSamp > operaDateTimeSamp;
    }

}
