package com.calbedor.infra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.calbedor.infra.common.WCMException;

public class ReportsTest {

	@Test
	public void groupsReportsAndWritesThem() {
		Reports reports = new Reports("复制文档");
		reports.addSucessedReport("ok <1>");
		Reports other = new Reports("other");
		other.addFailedReport("bad", new WCMException(1100, "外层", new java.io.IOException("disk full")));
		Report warned = new Report("w");
		warned.setType(4);
		other.addReport(warned);
		// merge keeps each report's type, so the type 4 report counts as warned.
		reports.merge(other);
		reports.setResultIds(new int[] { 3, 5 });

		assertEquals(1, reports.getSucessedReporter().size());
		assertEquals(1, reports.getWarnedReporter().size());
		// The detail joins the exception's message and its cause's with a newline; an index past
		// the end gives null.
		assertEquals("外层\ndisk full", reports.getFailedReporterAt(0).getRportDetail());
		assertNull(reports.getFailedReporterAt(1));
		String sXML = reports.toXML();
		// One failure makes ISSUCCESS false; result ids are joined with commas and titles escaped
		// for XML.
		assertTrue(sXML, sXML.contains("<ISSUCCESS>false</ISSUCCESS><RESULTIDS>3,5</RESULTIDS>"));
		assertTrue(sXML, sXML.contains("<REPORT><TYPE>3</TYPE><TITLE>ok &lt;1&gt;</TITLE><DETAIL></DETAIL></REPORT>"));
		// The JSON form wraps titles in CDATA; failed reports carry type 5.
		assertTrue(reports.toJSONXML().contains("<TYPE>5</TYPE><TITLE><![CDATA[bad]]></TITLE>"));
	}

	@Test
	public void exceptionsKeepNumberMessageAndCause() {
		WCMException onlyMessage = new WCMException("x");
		// An exception built from a message only gets error number 1008.
		assertEquals(1008, onlyMessage.getErrNo());
		CMyException numbered = new CMyException(26);
		// A number-only exception takes its message from getErrNoMsg.
		assertEquals(numbered.getErrNoMsg(), numbered.getMessage());
		Exception cause = new IllegalStateException("root");
		CMyException wrapped = new CMyException(25, "写文件失败", cause);
		assertEquals(cause, wrapped.getRootCause());
		assertTrue(CMyException.getStackTraceText(wrapped).contains("root"));
	}
}
