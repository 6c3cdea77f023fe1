package com.calbedor.infra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AttributesStringTest {

	@Test
	public void parsesAndRewritesNameValuePairs() {
		// Only the first '=' splits a pair, so the value keeps later ones; a bare name reads back
		// as an empty value.
		AttributesString attrs = new AttributesString("docTitle=a=b&docContent=&flag");
		assertEquals("a=b", attrs.getAttributeValue("DOCTITLE"));
		assertEquals("", attrs.getAttributeValue("docContent"));
		assertEquals(3, attrs.size());
		attrs.putAttributeValue("ContentLinkType", "5");
		attrs.putAttributeValue("doctitle", "c");
		// Names match regardless of case, so "doctitle" replaces docTitle in place, keeping its
		// spelling and position, while new names go last.
		assertEquals("docTitle=c&docContent=&flag=&ContentLinkType=5", attrs.toString());
		assertEquals("ContentLinkType", attrs.getNameAt(3));

		AttributesString params = new AttributesString();
		params.setDelim(";");
		params.setAttributes("GroupIds=111,222;RoleIds=3");
		assertEquals("111,222", params.getAttributeValue("GroupIds"));
		assertNull(params.getAttributeValue("none"));
	}
}
