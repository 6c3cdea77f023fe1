package com.calbedor.infra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CMyDateTimeTest {

	/**
	 * Parses through setDateTimeWithString, so a bad string surfaces as CMyException instead of an
	 * empty value.
	 */
	private static CMyDateTime dt(String _s) throws CMyException {
		CMyDateTime dt = new CMyDateTime();
		dt.setDateTimeWithString(_s);
		return dt;
	}

	@Test
	public void parsesTheAcceptedForms() throws Exception {
		assertEquals("2011-02-28 12:30:00", dt("2011-02-28 12:30").toString());
		assertEquals("2011-02-28 00:00:00", dt("2011/2/28").toString());
		assertEquals("2011-02-28 00:00:00", dt("2011.02.28").toString());
		assertEquals("2011-02-28 00:00:00", dt("2011年02月28日").toString());
		// A string without a day is read as the first of that month.
		assertEquals("2011-03-01 00:00:00", dt("2011-03").toString());
		assertEquals("2011-02-28 13:14:15", dt("20110228131415").toString());
		assertEquals("2011年02月28日", dt("2011-02-28").toString("yyyy年MM月dd日"));
		CMyDateTime custom = new CMyDateTime();
		custom.setDateTimeWithString("28/02/2011", "dd/MM/yyyy");
		assertEquals("2011-02-28", custom.getDateTimeAsString("yyyy-MM-dd"));
		// An impossible day, month or hour and a non-date are refused both by testDateFormat and
		// by parsing, with error number 1.
		String[] bad = { "2011-02-29", "2011-13-01", "2011-02-28 24:00", "abc", "" };
		for (int i = 0; i < bad.length; i++) {
			assertFalse(bad[i], new CMyDateTime().testDateFormat(bad[i]));
			try {
				dt(bad[i]);
				fail(bad[i]);
			} catch (CMyException ex) {
				assertEquals(1, ex.getErrNo());
			}
		}
	}

	@Test
	public void setsDateOrTimePartOnly() throws Exception {
		CMyDateTime value = dt("2011-02-28 12:30:05");
		value.setTimeWithString("23:59:59", 0);
		assertEquals("2011-02-28 23:59:59", value.toString());
		value.setDateWithString("2012-01-02", 0);
		assertEquals("2012-01-02 23:59:59", value.toString());
		assertEquals(1, value.getMonth());
		// 2012-01-02 is a Monday and reads as 2, so the week starts with Sunday as 1; months start
		// at 1.
		assertEquals(2, value.getDayOfWeek());
	}

	@Test
	public void addsAndDiffsInCalendarUnits() throws Exception {
		// Adding 1 in unit 2 to 31 January lands on 28 February, so the day is clamped to the
		// month's end.
		assertEquals("2011-02-28 00:00:00", dt("2011-01-31").dateAdd(2, 1).toString());
		assertEquals("2012-02-29 00:00:00", dt("2011-02-28").dateAdd(3, 366).toString());
		assertEquals("2011-03-01 01:00:00", dt("2011-02-28 23:00").dateAdd(4, 2).toString());
		assertEquals("2011-02-21 00:00:00", dt("2011-02-28").dateAdd(12, -1).toString());
		CMyDateTime end = dt("2011-03-01 00:10");
		CMyDateTime start = dt("2011-02-28 23:50");
		// Twenty minutes across midnight give 1 in units 3 and 2, 0 in unit 4 and 20 in unit 5;
		// swapping the operands flips the sign.
		assertEquals(1, end.dateDiff(3, start));
		assertEquals(1, end.dateDiff(2, start));
		assertEquals(0, end.dateDiff(4, start));
		assertEquals(20, end.dateDiff(5, start));
		assertEquals(-1, start.dateDiff(3, end));
		assertEquals(1, dt("2012-01-01").dateDiff(1, dt("2011-12-31")));
		assertEquals(2, dt("2011-03-15").dateDiff(12, dt("2011-03-01")));
	}

	@Test
	public void comparesAndTreatsEmptyAsEarliest() throws Exception {
		CMyDateTime empty = new CMyDateTime();
		assertTrue(empty.isNull());
		assertEquals("", empty.toString());
		assertEquals("", CMyDateTime.getStr(null, "yyyy"));
		// An unset value sorts before any date, even 1900-01-01.
		assertTrue(empty.compareTo(dt("1900-01-01")) < 0);
		assertTrue(dt("2011-02-28").compareTo(dt("2011-02-27 23:59")) > 0);
		// dateAdd changes the object it is called on as well as returning it.
		CMyDateTime copy = (CMyDateTime) dt("2011-02-28").clone();
		copy.dateAdd(3, 1);
		assertEquals("2011-03-01", copy.toString("yyyy-MM-dd"));
		assertEquals(0, new CMyDateTime(copy.getTimeInMillis()).compareTo(copy));
	}
}
