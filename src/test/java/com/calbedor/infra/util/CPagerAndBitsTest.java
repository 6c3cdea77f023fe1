package com.calbedor.infra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CPagerAndBitsTest {

	@Test
	public void pagesItemsAndClampsThePage() {
		// Page size 10 with 25 items gives 3 pages; item indexes start at 1, so page 3 holds 21 to
		// 25.
		CPager pager = new CPager(10);
		pager.setItemCount(25);
		pager.setCurrentPageIndex(3);
		assertEquals(3, pager.getPageCount());
		assertEquals(21, pager.getFirstItemIndex());
		assertEquals(25, pager.getLastItemIndex());
		// On the last page the next index stays 3, and an index past the end is clamped to the
		// last page.
		assertEquals(3, pager.getNextPageIndex());
		pager.setCurrentPageIndex(9);
		assertEquals(3, pager.getCurrentPageIndex());
		pager.setItemCount(0);
		assertEquals(0, pager.getPageCount());
		// With no items the range is empty: the last index is one below the first.
		assertEquals(0, pager.getLastItemIndex() - pager.getFirstItemIndex() + 1);
		CPager all = new CPager();
		all.setItemCount(7);
		assertEquals(1, all.getFirstItemIndex());
		assertEquals(7, all.getLastItemIndex());
	}

	@Test
	public void setsReadsAndCombinesBits() {
		// The string is read highest bit first, so "101" is 5.
		CMyBitsValue bits = new CMyBitsValue("101");
		assertEquals(5, bits.getValue());
		assertTrue(bits.getBit(2));
		bits.setBit(62, true);
		bits.setBit(0, false);
		assertTrue(bits.getBit(62));
		assertEquals("0010", bits.toString().substring(0, 4));
		assertEquals(bits.getValue(), new CMyBitsValue(bits.toString()).getValue());
		bits.or(new CMyBitsValue(1));
		assertTrue(bits.getBit(0));
		// The static forms return the new value: clearing bit 0 of 7 gives 6.
		assertEquals(6, CMyBitsValue.setBit(7, 0, false));
		assertEquals(1L << 40, CMyBitsValue.setBit(0L, 40, true));
		assertFalse(CMyBitsValue.getBitOfInt(4, 1));
		// Bit 40 of -1 reads false, so a position past an int's 32 bits never wraps around.
		assertFalse(CMyBitsValue.getBit(-1, 40));
	}
}
