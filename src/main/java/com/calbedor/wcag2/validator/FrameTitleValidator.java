/*
 * Reports every IFRAME and FRAME element whose title attribute is missing or empty. doValid runs
 * renderEle once per tag name into one shared list. Each failure is a String[3] holding two
 * position values, taken from the text before the tag, and the tag's outer HTML.
 */
package com.calbedor.wcag2.validator;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyString;
import com.calbedor.wcag2.HTMLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <div class="new">W3C/WCAG2标准：Iframe/Frame节点没有指定title属性</div>
 */
public class FrameTitleValidator extends AbstractValidator{

	protected String m_sType="Frames";
	protected Object m_oWarning=I18NMessage.get(FrameTitleValidator.class, "FrameTitleValidator.label1",
			"Frame/Iframe节点没有指定title属性");

	/**
	 * 方法说明:具体验证方法
	 */
	@Override
	public Object doValid(String content,HashMap known){
		List rst=new ArrayList();
		// The order of these two calls fixes the order of the result: all IFRAME failures come
		// before FRAME failures, and an empty list means both passed.
		renderEle(content,rst,"IFRAME");
		renderEle(content,rst,"FRAME");
		return rst;
	}

	/**
	 * 方法说明:查找指定元素中没有title属性的节点，加入错误列表
	 */
	private void renderEle(String content,List rstFail,String eleName){
		List tags=HTMLUtil.findTagOuterHTML(content,eleName);
		for (int i=0;i<tags.size();i++){
			int[] pos=(int[]) tags.get(i);
			String attrs=HTMLUtil.getEleAttrs(content,pos,eleName);
			HashMap hsAttrs=HTMLUtil.makeHsAttrs(attrs);
			String attName=(String) hsAttrs.get("title");
			// A title missing from the map (null) or one that CMyString.isEmpty rejects both count
			// as a failure.
			if (CMyString.isEmpty(attName)){
				addToList(content,rstFail,pos);
			}
		}
	}

	private void addToList(String content,List rstFail,int[] pos){
		// Same record shape as the other validators: two position strings, then the outer HTML
		// from the element's full span.
		int[] lenPos=HTMLUtil.getPosition(content.substring(0,pos[0]));
		rstFail.add(new String[]{
				String.valueOf(lenPos[0]),String.valueOf(lenPos[1]),
				HTMLUtil.getEleOuterHTML(content,pos)
				}
		);
	}
	/**
	 * 方法说明:取得警告
	 */
	@Override
	public Object getWarnObj(){
		return m_oWarning;
	}

	/**
	 * 方法说明:类型
	 */
	@Override
	public String getType(){
		return m_sType;
	}

	protected String m_oExample=I18NMessage.get(FrameTitleValidator.class, "FrameTitleValidator.label2", "为页面中的Iframe/Frame节点指定title属性，例如：<br>")+
			"<br>&nbsp;&nbsp;&lt;IFRAME height=100 src=\"\" width=500 <span style=\"color:blue\">title=\""+
			I18NMessage.get(FrameTitleValidator.class, "FrameTitleValidator.label3", "页面说明\"</span>&gt;&lt;/IFRAME&gt;");
	/**
	 * 方法说明:取得修复示例对象
	 */
	@Override
	public Object getExampleObj(){
		return m_oExample;
	}

}
