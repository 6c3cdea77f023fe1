/*
 * Runs an ordered list of accessibility validators over an HTML string, collects their results as
 * Alertion entries, and renders those entries as an XML report whose error section holds an HTML
 * list. The static block fills the shared validator list, and registerValidator can add more at
 * any time. doValid passes the content to getAlertions, which calls every validator in list order.
 * arrAlertions and getWarnHTML turn a list of hits into one entry. toHTML is called separately
 * with the returned list.
 */
package com.calbedor.wcag2;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.wcag2.validator.BiTagValidator;
import com.calbedor.wcag2.validator.DocTypeValidator;
import com.calbedor.wcag2.validator.EmbedAltValidator;
import com.calbedor.wcag2.validator.EventsValidator;
import com.calbedor.wcag2.validator.FormElementsValidator;
import com.calbedor.wcag2.validator.FormSubmitValidator;
import com.calbedor.wcag2.validator.FrameTitleValidator;
import com.calbedor.wcag2.validator.HtmlCharsetValidator;
import com.calbedor.wcag2.validator.HtmlH1Validator;
import com.calbedor.wcag2.validator.HtmlH1_H6Validator;
import com.calbedor.wcag2.validator.HtmlLangValidator;
import com.calbedor.wcag2.validator.HtmlTitleValidator;
import com.calbedor.wcag2.validator.IValidator;
import com.calbedor.wcag2.validator.ImgAltValidator;
import com.calbedor.wcag2.validator.ObjectBodyValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class WCAG2Helper {
	/**
	 * Static and shared by every caller; list order is both the order the checks run in and the
	 * order of entries in the report, and duplicates are not rejected.
	 */
	private static List m_lstValidators = new ArrayList();
	static {
		// Registration order here fixes the run order of the built-in checks.
		registerValidator(new DocTypeValidator());
		registerValidator(new HtmlLangValidator());
		registerValidator(new HtmlCharsetValidator());
		registerValidator(new HtmlTitleValidator());
		registerValidator(new HtmlH1Validator());
		registerValidator(new HtmlH1_H6Validator());
		registerValidator(new ImgAltValidator());
		registerValidator(new BiTagValidator());
		registerValidator(new FrameTitleValidator());
		registerValidator(new ObjectBodyValidator());
		registerValidator(new EmbedAltValidator());
		registerValidator(new FormSubmitValidator());
		registerValidator(new FormElementsValidator());
		registerValidator(new EventsValidator());
	}
	private static List getAlertions(String content) {
		List lstAlertions = new ArrayList();
		// A fresh map per call is handed to every validator in turn, so whatever one validator
		// stores is visible to those after it in the same run but never reaches another call.
		HashMap known = new HashMap();
		for (Iterator iterator = m_lstValidators.iterator(); iterator.hasNext();) {
			IValidator vtor = (IValidator) iterator.next();
			Object o = vtor.doValid(content, (HashMap) known);
			// Identity comparison: only the Boolean.TRUE constant counts as a pass, and a pass or
			// a null result adds no entry.
			if (o == Boolean.TRUE || o == null)
				continue;
			HashMap mp;
			// A map result groups hits by key, and each non-empty list becomes its own entry whose
			// level and texts are chosen by that key.
			if (o instanceof HashMap) {
				mp = (HashMap) o;
				for (Iterator iterator2 = mp.keySet().iterator(); iterator2
						.hasNext();) {
					String key = (String) iterator2.next();
					arrAlertions((List) mp.get(key), lstAlertions, vtor, key);
				}
				continue;
			}
			// A plain list is treated as one group with a null key, so it always ends up at FAIL
			// level.
			if (o instanceof List) {
				arrAlertions((List) o, lstAlertions, vtor, null);
				continue;
			}
			// Any other result is one failure without a hit list; rst stays unset, so toHTML shows
			// no count or details table for it.
			Alertion alertion = new Alertion();
			alertion.setHTML("");
			alertion.setKlass(vtor.getType());
			alertion.setWarning(vtor.getWarning(o));
			alertion.setLevel(Alertion.FAIL);
			alertion.setNum(1);
			alertion.setExample(vtor.getExample(o));
			lstAlertions.add(alertion);
		}
		return lstAlertions;
	}

	private static void arrAlertions(List rst, List lstAlertions,
			IValidator vtor, String key) {
		// Empty groups add nothing, so a validator may return keys with empty lists.
		if (rst.size() == 0)
			return;
		Alertion alertion = new Alertion();
		alertion.setRst(rst);
		alertion.setHTML(getWarnHTML(rst));
		alertion.setKlass(vtor.getType());
		alertion.setWarning(vtor.getWarning(key));
		alertion.setExample(vtor.getExample(key));
		// Only the key "warn", in any letter case, gives WARN; every other key, including null,
		// gives FAIL.
		alertion.setLevel("warn".equalsIgnoreCase(key) ? Alertion.WARN
				: Alertion.FAIL);
		alertion.setNum(rst.size());
		lstAlertions.add(alertion);
	}

	/**
	 * Joins hits with newlines; a String goes in unchanged and a String[] is read as row, column
	 * and text, so {"3","5","<img>"} with the default labels gives "第3行,第5列:<img>". Entries of
	 * other types add only a separator.
	 */
	private static String getWarnHTML(List rst) {
		StringBuffer sbRst = new StringBuffer();
		boolean isFirst = true;
		String sep = "\n";
		for (Iterator iterator = rst.iterator(); iterator.hasNext();) {
			if (isFirst)
				isFirst = false;
			else {
				sbRst.append(sep);
			}
			Object str = iterator.next();
			if (str instanceof String) {
				sbRst.append((String) str);
			} else if (str instanceof String[]) {
				// row, column and matched text
				String[] arr = (String[]) (String[]) str;
				// Needs at least three elements; the text is not escaped here, unlike in toHTML.
				sbRst.append(I18NMessage.get(WCAG2Helper.class, "WCAG2Helper.label1", "第") + arr[0] + I18NMessage.get(WCAG2Helper.class, "WCAG2Helper.label2", "行,第") + arr[1] + I18NMessage.get(WCAG2Helper.class, "WCAG2Helper.label3", "列:")+ arr[2]);
			}
		}
		return sbRst.toString();
	}

	/**
	 * New validators run after the built-in ones and take part in every later doValid call.
	 */
	public static void registerValidator(IValidator o) {
		m_lstValidators.add(o);
	}

	/**
	 * Returns the List of Alertion as an Object; callers must cast it before passing it to toHTML.
	 */
	public static Object doValid(String content) {
		List alertions = getAlertions(content);
		return alertions;
	}

	public static void main(String[] args) {

		String html = "fas\nasdfasdf\nasdfsdf\n"
				+ "<html>as\nd\n"
				+ "<meta http-equiv='content' content='text/html'>\n"
				+ " fasd<title>abc</title>fasdf\n" + "asdf<H1>ab</H1>asd\n"
				+ "asdf<A></A><IMG alt=\"asf\"><B onmouseover=aa>iiasdfs</b>sadf<I>asdfsfda</I>asdf<b>dfasd</b><A class=a-gray title='<TRS_DOCUMENT FIELD=\"DocTitle\"/>' href=\"http://www.site.example/news/article_224.htm\" target=_blank>国际图联中文语言中心在我馆成立</A>\n"
				+"dasfasdf\n"
				+ I18NMessage.get(WCAG2Helper.class, "WCAG2Helper.label4", "<IMG class=a-gray title=\"<TRS_DOCUMENT FIELD=\"DocTitle\"/>\" src=\"<TRS_DOCUMENT FIELD=\"_RECURL\"/>\" target=_blank/>国际图联中文语言中心在我馆成立asdfasd\n")
				+  I18NMessage.get(WCAG2Helper.class, "WCAG2Helper.label5", "<A class=a-gray title=国际图联中文语言中心在我馆成立 href=\"http://www.site.example/news/article_224.htm\" target=_blank>国际图联中文语言中心在我馆成立</A>\n")
				+ I18NMessage.get(WCAG2Helper.class, "WCAG2Helper.label6", "af<INPUT id=aa><label for=aa></label><INPUT title=bb><BUTTON>fads</BUTTON>sadfsad\n<A class=a-gray title=国际图联中文语言中心在我馆成立  asdf='<\\'>' href=\"http://www.site.example/news/article_224.htm\" target=_blank>国际图联中文语言中心在我馆成立</A>\n")
				+"<object classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" codebase=\"http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=7,0,19,0\" width=\"404\" height=\"111\">\n" + 
				 "<param name=\"movie\" value=\"service/swf/head.swf\" />\n" + 
				 "<param name=\"quality\" value=\"high\" />\n" + 
				 "<embed src=\"service/swf/head.swf\" quality=\"high\" pluginspage=\"http://www.macromedia.com/go/getflashplayer\" type=\"application/x-shockwave-flash\" width=\"404\" height=\"111\"></embed>\n" + 
				 "</object></html>";
		try {
			// When the read succeeds, the file replaces the inline markup; when it throws, the
			// trace is printed and the inline markup is checked instead.
			html = CMyFile.readFile("C:\\1.txt","utf-8");
		} catch (CMyException e) {
			e.printStackTrace();
		}
		// The result is discarded, so this run only exercises the validators.
		WCAG2Helper.doValid(html);

	}

	/**
	 * An empty list gives the success report with TYPE 3; otherwise each entry becomes an li item
	 * inside a failure report with TYPE 5.
	 */
	public static String toHTML(List alertions) {
		if (alertions.size() == 0)
			return I18NMessage.get(WCAG2Helper.class, "WCAG2Helper.label7", "<REPORT><IS_SUCCESS>true</IS_SUCCESS><TITLE><![CDATA[无障碍检查结果:符合WCAG2规范!]]></TITLE><TYPE>3</TYPE></REPORT>");
		StringBuffer sbRst = new StringBuffer();
		sbRst.append("<ul>");
		String sIdPre = "sys_alertion_";
		String sId = null;
		for (int i = 0; i < alertions.size(); i++) {
			Alertion alertion = (Alertion) alertions.get(i);
			// Ids are built from the list index, so they are unique within one report and tie each
			// link to the hidden element it reveals.
			sId = sIdPre + i;
			sbRst.append("<li>");
			sbRst.append("<span class=\"accessibility_level\">");
			sbRst.append(alertion.getLevel());
			sbRst.append("</span>");

			sbRst.append("<span class=\"accessibility_class\">");
			sbRst.append(alertion.getKlass());
			sbRst.append("</span>");

			sbRst.append("<span class=\"accessibility_warning\">");
			// Warning and example are inserted as markup, while hit text below passes through
			// filterForHTMLValue.
			sbRst.append(alertion.getWarning());
			sbRst.append("</span>");
			sbRst.append("<a class=\"accessibility_detail\" href=\"#\" onclick=\"renderAccessibility('");
			sbRst.append(sId);
			sbRst.append("_example')\""+I18NMessage.get(WCAG2Helper.class, "WCAG2Helper.label8", ">建议</a>"));
			sbRst.append("<span style=\"display:none;\" id=\"");
			sbRst.append(sId);
			sbRst.append("_example\">");
			sbRst.append(alertion.getExample());
			sbRst.append("</span>");

			List lstRst = alertion.getRst();
			// Only entries built by arrAlertions carry a hit list, so only they get a count, a
			// details link and a table.
			if (lstRst != null) {
				sbRst.append("<span class=\"accessibility_num\">(");
				sbRst.append(alertion.getNum());
				sbRst.append(")</span>");

				sbRst
						.append("<a class=\"accessibility_detail\" href=\"#\" onclick=\"Element.toggle('");
				sbRst.append(sId);
				sbRst.append("')\""+I18NMessage.get(WCAG2Helper.class, "WCAG2Helper.label9", ">详细</a>"));

				sbRst
						.append("<table border=\"1\" bordercolor=\"gray\" style=\"display:none;\" id=\"");
				sbRst.append(sId);
				sbRst.append("\">");

				for (Iterator iterator = lstRst.iterator(); iterator.hasNext();) {
					sbRst.append("<tr>");
					Object str = iterator.next();
					if (str instanceof String[]) {
						String[] arr = (String[]) (String[]) str;
						// Only the matched text is escaped; row and column go in as given, inside
						// the row-position span.
						str = "<span class=\"accessibility_rowpos\""
								+ I18NMessage.get(WCAG2Helper.class, "WCAG2Helper.label10", ">第") + arr[0] + I18NMessage.get(WCAG2Helper.class, "WCAG2Helper.label2", "行,第") + arr[1] + I18NMessage.get(WCAG2Helper.class, "WCAG2Helper.label11", "列</span>:")
								+ CMyString.filterForHTMLValue(arr[2]);
					} else {
						str = CMyString.filterForHTMLValue((String) str);
					}

					sbRst.append("<td>");
					sbRst.append(str.toString());
					sbRst.append("</td></tr>");
				}
				sbRst.append("</table>");
			}
		}
		sbRst.append("</ul>");
		String rst = I18NMessage.get(WCAG2Helper.class, "WCAG2Helper.label12", "<REPORT><IS_SUCCESS>false</IS_SUCCESS><TITLE><![CDATA[无障碍检查结果:]]></TITLE><ERROR_INFO><![CDATA[ ")
				+ sbRst.toString() + "]]></ERROR_INFO><TYPE>5</TYPE></REPORT>";
		return rst;
	}

}
