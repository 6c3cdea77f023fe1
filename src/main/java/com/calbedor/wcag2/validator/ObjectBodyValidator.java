/*
 * Flags Object and Applet elements that are empty once PARAM and EMBED tags are stripped,
 * returning one entry per offending element; an empty list means the page passed. The type name is
 * fixed, while the warning and example text come from I18NMessage.
 */
package com.calbedor.wcag2.validator;

import com.calbedor.infra.I18NMessage;
import com.calbedor.wcag2.HTMLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ObjectBodyValidator extends AbstractValidator {

	protected String m_sType = "Objects";

	protected Object m_oWarning = I18NMessage.get(ObjectBodyValidator.class, "ObjectBodyValidator.label1", "Object/Applet节点中不包含内容");

	@Override
	public Object doValid(String content, HashMap cache) {
		// Object elements are collected before Applet ones, so results are grouped by element name
		// rather than by page order.
		List rst = new ArrayList();
		renderEle(content, rst, "Object");
		renderEle(content, rst, "Applet");
		return rst;
	}

	private void renderEle(String content, List rstFail, String eleName) {
		// Each entry is an int array of offsets into content; its first value is the element's
		// start, which addToList uses.
		List tags = HTMLUtil.findTagOuterHTML(content, eleName);
		for(int i=0;i<tags.size();i++) {
			int[] pos = (int[]) tags.get(i);
			String innerHTML = HTMLUtil.getEleInnerHTML(content, pos);
			innerHTML = innerHTML.trim();
			// PARAM and EMBED tags do not count as content, so an element holding only these is
			// reported.
			innerHTML = HTMLUtil.removeTags(innerHTML, "PARAM");
			innerHTML = HTMLUtil.removeTags(innerHTML, "EMBED");
			if(innerHTML.trim().length()==0) {
				addToList(content, rstFail, pos);
			}
		}
	}

	private void addToList(String content, List rstFail, int[] pos) {
		// Each failure is a String array holding the two values HTMLUtil.getPosition computes from
		// the text before the element, followed by the element's outer HTML.
		int[] lenPos = HTMLUtil.getPosition(content.substring(0, pos[0]));
		rstFail.add(new String[]{String.valueOf(lenPos[0]), String.valueOf(lenPos[1]), HTMLUtil.getEleOuterHTML(content, pos)});		
	}

	@Override
	public Object getWarnObj() {
		return m_oWarning;
	}

	@Override
	public String getType() {
		return m_sType;
	}

	protected String m_oExample = I18NMessage.get(ObjectBodyValidator.class, "ObjectBodyValidator.label2", "为页面中的Object/Applet节点添加内容，例如：<br>") + "" +
			"<br>&nbsp;&nbsp;&lt;OBJECT codeBase=\"http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=70190\" classid=clsid:D27CDB6E-AE6D-11cf-96B8-444553540000 width=\"400\" height=\"100\"&gt;"+
			"<br>&nbsp;&nbsp;&nbsp;&nbsp;&lt;PARAM NAME=\"movie\" VALUE=\"head.swf\"&gt;&lt;PARAM NAME=\"quality\" VALUE=\"high\"&gt;" +
			"<br>&nbsp;&nbsp;&nbsp;&nbsp;&lt;embed src=\"head.swf\" quality=\"high\" pluginspage=\"http://www.macromedia.com/go/getflashplayer\" type=\"application/x-shockwave-flash\" width=\"400\" height=\"100\" alt=\"head.swf\"&gt;&lt;/embed&gt;"+
			"<br>&nbsp;&nbsp;&nbsp;&nbsp;<span style=\"color:blue\">&lt;span class=\"nav_hide\"&gt;head.swf&lt;/span&gt;</span>"+
			"<br>&nbsp;&nbsp;&lt;/OBJECT&gt;";

	@Override
	public Object getExampleObj() {
		return m_oExample;
	}
}
