package com.calbedor.infra.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CMyStringTest {

	@Test
	public void escapesForEachTarget() {
		assertEquals("O''Brien", CMyString.filterForSQL("O'Brien"));
		assertEquals("id, name  x ", CMyString.filterForSQL2("id, name; /* x */"));
		assertEquals("&lt;a href=&quot;x&quot;&gt;A&amp;B&#39;s&lt;/a&gt;", CMyString.filterForHTMLValue("<a href=\"x\">A&B's</a>"));
		assertEquals("<a href=\"x\">A&B's</a>", CMyString.unfilterForHTMLValue(CMyString.filterForHTMLValue("<a href=\"x\">A&B's</a>")));
		assertEquals("a&lt;b&gt;&amp;&quot;&apos;c", CMyString.filterForXML("a<b>&\"'\u0001c"));
		assertEquals("it\\'s \\\"x\\\"\\n<\\/script>", CMyString.filterForJs("it's \"x\"\n</script>"));
		assertEquals("\\\"a\\\\b\\/c\\n\\u0001", CMyString.filterForJson("\"a\\b/c\n\u0001"));
		assertEquals("a\\.b\\*c", CMyString.encodeForRegExp("a.b*c"));
		assertEquals("a&lt;b&gt;<br>x&nbsp;y", CMyString.transDisplay("a<b>\r\nx y"));
		String sCData = "x]]>y";
		assertTrue(CMyString.containsCDATAStr(sCData));
		assertFalse(CMyString.containsCDATAStr(CMyString.encodeForCDATA(sCData).replace("]]]]><![CDATA[>", "")));
		assertEquals(sCData, CMyString.decodeForCDATA(CMyString.encodeForCDATA(sCData)));
	}

	@Test
	public void splitsJoinsAndFormats() {
		assertArrayEquals(new String[] { "a", "", "b" }, CMyString.split("a,,b", ","));
		assertArrayEquals(new String[] { "a", "b" }, CMyString.split("a||b", "||"));
		assertEquals(0, CMyString.split(null, ",").length);
		assertArrayEquals(new int[] { 1, 2, 30 }, CMyString.splitToInt(" 1, 2,,30 ", ","));
		assertEquals("1;2;3", CMyString.join(new int[] { 1, 2, 3 }, ";"));
		assertEquals("a,b", CMyString.join(new String[] { "a", "b" }, null));
		assertEquals("从[甲]到[2] {2}", CMyString.format("从[{0}]到[{1}] {2}", new Object[] { "甲", Integer.valueOf(2) }));
		assertEquals("ab/", CMyString.setStrEndWith("ab", '/'));
		assertEquals("ab/", CMyString.setStrEndWith("ab/", '/'));
		assertTrue(CMyString.isEmpty("  "));
		assertEquals("def", CMyString.showNull(null, "def"));
		assertEquals("", CMyString.showNull(""));
	}

	@Test
	public void replacesPageVariables() {
		Map vars = new HashMap();
		vars.put("NAME", "a");
		vars.put("ext", "doc");
		assertEquals("a_${CRTIME}.doc", CMyString.parsePageVariables("${NAME}_${CRTIME}.${EXT}", vars));
		assertEquals("a-[X]", CMyString.parsePageVariables("[name]-[X]", vars, new char[] { '[', ']' }));
	}

	@Test
	public void truncatesByByteLength() {
		assertEquals(6, CMyString.getBytesLength("中文ab"));
		assertEquals("中..", CMyString.truncateStr("中文中文", 5));
		assertEquals("中文中文", CMyString.truncateStr("中文中文", 8));
		assertEquals("ab", CMyString.innerText("<p>a<script>x()</script><b>b</b></p>"));
		assertEquals("<p>x</p>", CMyString.includeTags("<p><span>x</span></p>", "p"));
		assertEquals("<p>x</p>", CMyString.excludeTag("style", "<p><style>p{}</style>x</p>"));
		assertEquals("<p>x</p><br/>", CMyString.cleanAttributes4Tags("<p class=\"c\">x</p><br style=\"s\"/>", "p,br"));
	}

	@Test
	public void matchesAllowedIPs() {
		String[] allow = { "10.0.0.1", "192.168.*.*", "172.16.*" };
		assertTrue(CMyString.isAllowIP(allow, "10.0.0.1"));
		assertTrue(CMyString.isAllowIP(allow, "192.168.3.4"));
		assertTrue(CMyString.isAllowIP(allow, "172.16.9.9"));
		assertFalse(CMyString.isAllowIP(allow, "10.0.0.2"));
		assertFalse(CMyString.isAllowIP(allow, "192.169.3.4"));
	}

	@Test
	public void redecodesGetParametersOnlyWhenRaw() {
		String sRaw = new String("中文".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
		assertEquals("中文", CMyString.getStr(sRaw));
		assertEquals("中文", CMyString.getStr("中文"));
		assertEquals("caf\u00e9", CMyString.getStr("caf\u00e9"));
		assertEquals(sRaw, CMyString.getStr(sRaw, true));
	}
}
