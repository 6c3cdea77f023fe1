package com.calbedor.infra.persistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Id-list conditions: only numbers pass, long lists are split into IN lists of 1000, an empty list
 * selects nothing.
 */
public class IdFilterSqlUtilTest {
	@Test
	public void idListsBecomeSafeInLists() {
		assertEquals("(ID in (1,2))", IdFilterSqlUtil.makeAsString("ID", "1, 2) or 1=1 --,x,2"));
		assertEquals("1=0", IdFilterSqlUtil.makeAsString("ID", ""));
		StringBuffer ids = new StringBuffer();
		for (int i = 1; i <= 1001; i++)
			ids.append(i).append(',');
		IdFilterSqlUtil.RangeSQL sql = IdFilterSqlUtil.make("ID", ids.toString());
		assertEquals(1001, sql.getValues().length);
		assertTrue(sql.getSql().startsWith("(ID in (?,?"));
		assertTrue(sql.getSql().endsWith(") or ID in (?))"));
	}
}
