package com.calbedor.infra.util.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

public class HtmlElementFinderTest {

	@Test
	public void rewritesTakenOutTagsAndKeepsTheRest() {
		// The '>' inside a quoted value must not end the tag, and the img in a comment is not
		// found.
		String sHtml = "<p>a<IMG src='x.gif' OLDSRC=\"o\" alt=\"a>b\">b<!-- <img src=c> --><img src=y.png/></p>";
		HtmlElementFinder finder = new HtmlElementFinder(sHtml);
		HtmlElement img = finder.findNextElement("img", true);
		// Attribute names match regardless of case.
		assertEquals("x.gif", img.getAttributeValue("SRC"));
		assertEquals("a>b", img.getAttributeValue("alt"));
		img.removeAttribute("oldsrc");
		img.setAttribute("src", "/pub/x.gif");
		// The changed tag is written back in place, keeping the tag name's case and each value's
		// quotes.
		finder.putElement(img);
		// With true each found tag is taken out of the content, so the untouched second img
		// disappears.
		HtmlElement second = finder.findNextElement("img", true);
		// An unquoted value runs to the '>', taking the trailing '/'.
		assertEquals("y.png/", second.getAttributeValue("src"));
		assertNull(finder.findNextElement("img", true));
		assertEquals("<p>a<IMG src='/pub/x.gif' alt=\"a>b\">b<!-- <img src=c> --></p>", finder.getContent());

		// Going back to position 0 restores the original content; the one-argument find leaves it
		// unchanged.
		finder.setPosition(0);
		assertEquals("x.gif", finder.findNextElement("IMG").getAttributeValue("src"));
		assertEquals(sHtml, finder.getContent());
	}

	@Test
	public void parsesATreeAndWritesItBack() {
		String sHtml = "<div __fckvideo=\"true\" vid=\"3\"><script>if(a<b){}</script><br><script src=\"s.js\"></script><p>t</div><img src=a.gif>";
		HtmlElement root = new HtmlElement();
		root.fromString(sHtml);
		// Parsing and writing back keep the text exactly, including '<' in a script and unclosed
		// tags.
		assertEquals(sHtml, root.toString());
		List divs = root.getElementsByName("DIV");
		assertEquals(1, divs.size());
		HtmlElement div = (HtmlElement) divs.get(0);
		assertEquals("3", div.getAttribute("vid"));
		List scripts = div.getChildren("script");
		// The unclosed br does not swallow the script after it.
		assertEquals(2, scripts.size());
		div.removeContent((HtmlElement) scripts.get(1));
		div.addContent("<i>new</i>");
		// The quote character is chosen per attribute.
		div.setAttribute("width", "10", '\'');
		assertEquals("<div __fckvideo=\"true\" vid=\"3\" width='10'><script>if(a<b){}</script><br><p>t<i>new</i></div><img src=a.gif>",
				root.toString());
		assertEquals(1, root.getElementsByName("img").size());

		HtmlElement body = new HtmlElement();
		body.ONLY_SEARCH_SELF = true;
		// With ONLY_SEARCH_SELF the call returns 16, the length of "<BODY class=\"x\">".
		assertEquals(16, body.fromString("<BODY class=\"x\">text</BODY>"));
		assertEquals("x", body.getAttributeValue("class"));
	}
}
