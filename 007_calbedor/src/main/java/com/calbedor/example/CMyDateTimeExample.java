/*
 * Shows CMyDateTime use: an empty value is filled from a date-time string and printed with a
 * date-only pattern, then the current time is fetched.
 */
package com.calbedor.example;

import com.calbedor.infra.util.CMyDateTime;

import junit.framework.TestCase;

/**
 * CMyDateTime 使用方法演示
 */
public class CMyDateTimeExample extends TestCase{
	
	public void createNewDate() throws Exception {
		//构造一个空的日期对象
		CMyDateTime dtValue = new CMyDateTime();
		//根据字符串给时间赋値
		dtValue.setDateTimeWithString("2011-02-28 12:30");
		
		//输出时间
		System.out.println(dtValue.toString("yyyy年MM月dd日"));
		
		//直接得到当前日期的对象
		CMyDateTime.now();
	}
}
