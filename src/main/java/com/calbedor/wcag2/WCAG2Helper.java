/*
 * Runs an ordered chain of HTML accessibility validators over one page source and gathers their
 * findings as Alertion records, which toHTML can then wrap into an XML report holding an HTML
 * list. The static block fills the shared validator list when the class loads, and
 * registerValidator appends to its end, so later registrations run after the built-in ones.
 * doValid calls getAlertions, which hands every validator the same source and one HashMap created
 * for that call. It turns each result shape into Alertion objects through arrAlertions and
 * getWarnHTML.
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

/**
 * 这个工具类用于进行网页的无障碍检测.<br>
 * 检测规则主要根据W3C的《Web Content Accessibility Guidelines (WCAG) 2.0》(<a
 * href="http://www.w3.org/TR/WCAG20/">http://www.w3.org/TR/WCAG20/</a>)
 * 形成.主要有以下几点:<br/>
 *<ol>
 *<li>所有HTML文件必须要有DocType</li>
 *<li>所有HTML文件必须要有lang属性</li>
 *<li>所有HTML文件必须要有charset属性</li>
 *<li>所有HTML文件必须要有title元素</li>
 *<li>所有HTML文件必须要有H1元素</li>
 *<li>正确使用H1~H6元素</li>
 *<li>所有&lt;IMG&gt;、&lt;INPUT type="image"&gt;必须有title属性或alt属性</li>
 *<li>所有成对的标签必须正确闭合:&lt;B&gt;abc&lt;b&gt;</li>
 *<li>正确使用FRAME:&lt;FRAME&gt;、&lt;IFRAME&gt;</li>
 *<li>正确使用OBJECT标签</li>
 *<li>正确使用EMBED标签</li>
 *<li>所有&lt;INPUT type="submit"&gt;、&lt;INPUT type="button"&gt;必须有value属性或title属性</li>
 *<li>所有FORM元素必须要有对应的LABEL元素</li>
 *<li>不能使用onclick、ondblclick、onmouseover等事件</li>
 *</ol>
 *<br/>
 *本工具类依次完成这些检测规则<br/>
 * 
 * @see com.calbedor.wcag2.validator.BiTagValidator
 * @see com.calbedor.wcag2.validator.DocTypeValidator
 * @see com.calbedor.wcag2.validator.EmbedAltValidator
 * @see com.calbedor.wcag2.validator.EventsValidator
 * @see com.calbedor.wcag2.validator.FormElementsValidator
 * @see com.calbedor.wcag2.validator.FormSubmitValidator
 * @see com.calbedor.wcag2.validator.FrameTitleValidator
 * @see com.calbedor.wcag2.validator.HtmlCharsetValidator
 * @see com.calbedor.wcag2.validator.HtmlH1Validator
 * @see com.calbedor.wcag2.validator.HtmlH1_H6Validator
 * @see com.calbedor.wcag2.validator.HtmlLangValidator
 * @see com.calbedor.wcag2.validator.HtmlTitleValidator
 * @see com.calbedor.wcag2.validator.IValidator
 * @see com.calbedor.wcag2.validator.ImgAltValidator
 * @see com.calbedor.wcag2.validator.ObjectBodyValidator
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class WCAG2Helper {
	// Static list of validators in run order, shared by every caller; anything added lasts as long
	// as the class is loaded.
	private static List m_lstValidators = new ArrayList();
	static{
		// getAlertions walks this list front to back, so this order is also the order of findings
		// in the returned list.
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
	/**
	 * 对传入的源文件进行验证,返回验证结果.
	 * @param sHTML 原始HTML文本
	 * @return 一个列表,列表中的所有元素都是<code>Alertion</code>。
	 * <br/>这个列表是根据注册的Validator的执行顺序排列的。
	 */
	private static List getAlertions(String sHTML){
		List lstAlertions = new ArrayList();
		// Created fresh for each call and passed to every validator in turn, so whatever one
		// validator stores here is visible to the later ones for this page only.
		HashMap known = new HashMap();
		for(Iterator iterator = m_lstValidators.iterator();iterator.hasNext();){
			IValidator vtor = (IValidator)iterator.next();
			Object o = vtor.doValid(sHTML,known);
			// Compared by identity, so only the Boolean.TRUE constant or null counts as a pass and
			// adds nothing; any other object becomes at least one finding.
			if(o != Boolean.TRUE && o != null){
				// A map from level key to list gives one Alertion per non-empty list. A key of
				// "warn" in any case is level WARN, and any other key is FAIL.
				if(o instanceof HashMap){//包含两个list:error/warn
					HashMap mp = (HashMap)o;
							for(Iterator iterator2 = mp.keySet().iterator();iterator2.hasNext();){
								String key = (String)iterator2.next();
								arrAlertions((List)mp.get(key),lstAlertions,vtor,key);
							}
				}else if(o instanceof List){
					// A bare list passes a null key, so its Alertion is FAIL, and getWarning and
					// getExample receive null.
					arrAlertions((List)o,lstAlertions,vtor,null);
				}else{
					// Any other object is one page-level failure with an empty HTML snippet and
					// count 1; the object itself is given to getWarning and getExample to pick the
					// text.
					Alertion alertion = new Alertion();
					alertion.setHTML("");
					alertion.setKlass(vtor.getType());
					alertion.setWarning(vtor.getWarning(o));
					alertion.setLevel(Alertion.FAIL);
					alertion.setNum(1);
					alertion.setExample(vtor.getExample(o));
					lstAlertions.add(alertion);
				}
			}
		}
		return lstAlertions;
	}
	/**
	 * 生成&lt;alertion&gt;
	 * @param rst 错误信息
	 * @param lstAlertions 错误集合。
	 * @param vtor 执行检测的验证器
	 * @param key 错误等级:error或warn
	 */
	private static void arrAlertions(List rst,List lstAlertions,IValidator vtor,String key){
		// An empty list produces no Alertion, so a validator that returns an empty list or an
		// empty map counts as passed.
		if(rst.size() == 0) return;
		Alertion alertion = new Alertion();
		alertion.setRst(rst);//设置错误信息
		alertion.setHTML(getWarnHTML(rst));
		alertion.setKlass(vtor.getType());//设置类型
		alertion.setWarning(vtor.getWarning(key));//设置警告内容
		alertion.setExample(vtor.getExample(key));//设置例子
		// For example, key "WARN" gives WARN, while "error" or null gives FAIL.
		alertion.setLevel("warn".equalsIgnoreCase(key)?Alertion.WARN:Alertion.FAIL);//设置错误等级
		alertion.setNum(rst.size());//设置错误发生的次数
		lstAlertions.add(alertion);
	}
	
	// Joins findings with newlines. A String is appended as is, and a String[] is read as {row,
	// column, text} and rendered with localized labels. For example ["a", {"3","5","x"}] gives
	// "a", a newline, then label1+"3"+label2+"5"+label3+"x". The separator comes before every
	// entry but the first, even one of another type, which adds only a blank line. Nothing is
	// HTML-escaped here.
	private static String getWarnHTML(List rst){
		StringBuffer sbRst = new StringBuffer();
		boolean isFirst = true;
		String sep = "\n";
		for(Iterator iterator = rst.iterator();iterator.hasNext();){
			if(isFirst){
				isFirst = false;
			}else{
				sbRst.append(sep);
			}
			Object str = iterator.next();
			if(str instanceof String){
				sbRst.append(str);
			}else if(str instanceof String[]){
				String[] arr = (String[])str;
				sbRst.append(I18NMessage.get(WCAG2Helper.class,"WCAG2Helper.label1","第")+arr[0]+I18NMessage.get(WCAG2Helper.class,"WCAG2Helper.label2","行,第")+arr[1]+I18NMessage.get(WCAG2Helper.class,"WCAG2Helper.label3","列:")+arr[2]);
			}
		}
		return sbRst.toString();
	}
	
	// Appends without a duplicate check, so a validator registered twice runs twice and reports
	// its findings twice.
	public static void registerValidator(IValidator o){
		m_lstValidators.add(o);
	}
	/**
	 * 对传入的HTML源代码进行无障碍检测.
	 * @param sHTML 原始HTML文本
	 * @return 一个列表,列表中的所有元素都是<code>Alertion</code>。
	 * @see #toHTML(List)
	 */
	public static Object doValid(String sHTML){
		// The list comes back typed as Object, so a caller must cast it to List before handing it
		// to toHTML.
		List alertions = getAlertions(sHTML);
		return alertions;
	}
	public static void main(String[] args){
		String aa = I18NMessage.get(WCAG2Helper.class,"WCAG2Helper.label4","<IMG class=a-gray title=\"<TRS_DOCUMENT FIELD=\"DocTitle\"/>\" src=\"<TRS_DOCUMENT FIELD=\"_RECURL\"/>\" target=_blank/>国际图联中文语言中心在我馆成立asdfasd\n");
		aa += I18NMessage.get(WCAG2Helper.class,"WCAG2Helper.label5","<A class=a-gray title=国际图联中文语言中心在我馆成立 href=\"http://www.nlc.gov.cn/syzt/2009/0304/article_224.htm\" target=_blank>国际图联中文语言中心在我馆成立</A>\n");
		aa += I18NMessage.get(WCAG2Helper.class,"WCAG2Helper.label6","af<INPUT id=aa><label for=aa></label><INPUT title=bb><BUTTON>fads</BUTTON>sadfsad\n<A class=a-gray title=国际图联中文语言中心在我馆成立  asdf='<\\'>' href=\"http://www.nlc.gov.cn/syzt/2009/0304/article_224.htm\" target=_blank>国际图联中文语言中心在我馆成立</A>\n");
		aa += "<object classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" codebase=\"http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=7,0,19,0\" width=\"404\" height=\"111\">\n<param name=\"movie\" value=\"service/swf/head.swf\" />\n<param name=\"quality\" value=\"high\" />\n<embed src=\"service/swf/head.swf\" quality=\"high\" pluginspage=\"http://www.macromedia.com/go/getflashplayer\" type=\"application/x-shockwave-flash\" width=\"404\" height=\"111\"></embed>\n</object></html>";
	     
		String html = "fas\nasdfasdf\nasdfsdf\n<html>as\nd\n<meta http-equiv='content' content='text/html'>\n fasd<title>abc</title>fasdf\nasdf<H1>ab</H1>asd\nasdf<A></A><IMG alt=\"asf\"><B onmouseover=aa>iiasdfs</b>sadf<I>asdfsfda</I>asdf<b>dfasd</b><A class=a-gray title='<TRS_DOCUMENT FIELD=\"DocTitle\"/>' href=\"http://www.nlc.gov.cn/syzt/2009/0304/article_224.htm\" target=_blank>国际图联中文语言中心在我馆成立</A>\ndasfasdf\n";
		html += aa;
		try{
			// When the read succeeds, the file content replaces the sample built above; if
			// CMyException is thrown, the stack trace is printed and the sample string is
			// validated instead.
			html = com.calbedor.infra.util.CMyFile.readFile("C:\\1.txt","utf-8");
		}catch(CMyException e){
			e.printStackTrace();
		}
		doValid(html);
	}
	
	/**
	 * 把验证结果转换成HTML
	 * @param lstAlertions 验证结果
	 * @return 检测结果:<br>
	 * &lt;REPORT&gt;&lt;IS_SUCCESS&gt;true&lt;/IS_SUCCESS&gt;&lt;TITLE&gt;无障碍检查结果:符合WCAG2规范!&lt;/TITLE&gt;&lt;TYPE&gt;3&lt;/TYPE&gt;&lt;/REPORT&gt;
	 * <br>或者:<br>
	 * ul<br>
	 * <li>span级别</li>
	 * <li>span类型</li>
	 * <li>span警告内容</li>
	 * <li>a链接建议</li>
	 * <li>span例子</li>
	 * 错误集
	 */
	public static String toHTML(List lstAlertions){
		// An empty list yields the success report of type 3. The list must not be null, because
		// size() is called first.
		if(lstAlertions.size() == 0){
			return I18NMessage.get(WCAG2Helper.class,"WCAG2Helper.label7","<REPORT><IS_SUCCESS>true</IS_SUCCESS><TITLE><![CDATA[无障碍检查结果:符合WCAG2规范!]]></TITLE><TYPE>3</TYPE></REPORT>");
		}
		StringBuffer sbRst = new StringBuffer();
		sbRst.append("<ul>");
		// Each Alertion's index i gives the id "sys_alertion_"+i. The hidden example span gets the
		// suffix "_example", and the detail table gets the bare id.
		String sIdPre = "sys_alertion_";
		String sId = null;
		for(int i=0;i < lstAlertions.size();i++){
			Alertion alertion = (Alertion)lstAlertions.get(i);
			sId = sIdPre + i;
			sbRst.append("<li>");
			sbRst.append("<span class=\"accessibility_level\">");
			sbRst.append(alertion.getLevel());
			sbRst.append("</span>");
			sbRst.append("<span class=\"accessibility_class\">");
			sbRst.append(alertion.getKlass());
			sbRst.append("</span>");
			sbRst.append("<span class=\"accessibility_warning\">");
			sbRst.append(alertion.getWarning());
			sbRst.append("</span>");
			// The onclick calls renderAccessibility with the example span's id. Like
			// Element.toggle below, it is expected to be defined by the page that shows the
			// report.
			sbRst.append("<a class=\"accessibility_detail\" href=\"#\" onclick=\"renderAccessibility('");
			sbRst.append(sId);
			sbRst.append("_example')\""+I18NMessage.get(WCAG2Helper.class,"WCAG2Helper.label8",">建议</a>"));
			sbRst.append("<span style=\"display:none;\" id=\"");
			sbRst.append(sId);
			sbRst.append("_example\">");
			sbRst.append(alertion.getExample());
			sbRst.append("</span>");
			// The count, the detail link and the table appear only when the Alertion has a finding
			// list. The findings come from map and list results, not from single-object failures.
			List lstRst = alertion.getRst();
			if(lstRst != null){
				sbRst.append("<span class=\"accessibility_num\">(");
				sbRst.append(alertion.getNum());
				sbRst.append(")</span>");
				sbRst.append("<a class=\"accessibility_detail\" href=\"#\" onclick=\"Element.toggle('");
				sbRst.append(sId);
				sbRst.append("')\""+I18NMessage.get(WCAG2Helper.class,"WCAG2Helper.label9",">详细</a>"));
				sbRst.append("<table border=\"1\" bordercolor=\"gray\" style=\"display:none;\" id=\"");
				sbRst.append(sId);
				sbRst.append("\">");
				for(Iterator iterator = lstRst.iterator();iterator.hasNext();){
					sbRst.append("<tr>");
					Object str = iterator.next();
					// For {row, column, text} entries, only the text is passed through
					// CMyString.filterForHTMLValue; row and column go in as they are.
					if(str instanceof String[]){
						String[] arr = (String[])str;
						str = "<span class=\"accessibility_rowpos\"" +I18NMessage.get(WCAG2Helper.class,"WCAG2Helper.label10",">第")+arr[0]+I18NMessage.get(WCAG2Helper.class,"WCAG2Helper.label2","行,第")+arr[1]+I18NMessage.get(WCAG2Helper.class,"WCAG2Helper.label11","列</span>:")+CMyString.filterForHTMLValue(arr[2]);
					}else{
						// Any entry that is not a String[] is cast to String, so another type
						// would throw ClassCastException.
						str = CMyString.filterForHTMLValue((String)str);
					}
					sbRst.append("<td>");
					sbRst.append(str.toString());
					sbRst.append("</td></tr>");
				}
				sbRst.append("</table>");
			}
		}
		sbRst.append("</ul>");
		// A report with findings is marked failed with type 5, and the whole list goes inside
		// ERROR_INFO's CDATA section after the localized title.
		String rst = I18NMessage.get(WCAG2Helper.class,"WCAG2Helper.label12","<REPORT><IS_SUCCESS>false</IS_SUCCESS><TITLE><![CDATA[无障碍检查结果:]]></TITLE><ERROR_INFO><![CDATA[ ")+sbRst.toString()+"]]></ERROR_INFO><TYPE>5</TYPE></REPORT>";
		return rst;
	}
}
