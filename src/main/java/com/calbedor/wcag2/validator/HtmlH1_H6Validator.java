/*
 * Passes a page that has at least one heading element from H1 to H6 anywhere in it. The result is
 * TRUE, or FALSE when there is none. Only a total count is kept, so no positions or failure list
 * are produced.
 */
package com.calbedor.wcag2.validator;

import com.calbedor.infra.I18NMessage;
import com.calbedor.wcag2.HTMLUtil;

import java.util.HashMap;
import java.util.List;

/**
 * <div class="new">W3C/WCAG2标准：不是使用H1-H6来定义页面的框架结构</div>
 */
public class HtmlH1_H6Validator extends AbstractValidator{

	protected String m_sType=I18NMessage.get(HtmlH1_H6Validator.class, "HtmlH1_H6Validator.label1", "标题/类目");
	protected Object m_oWarning=I18NMessage.get(HtmlH1_H6Validator.class, "HtmlH1_H6Validator.label2", "不是使用H1-H6来定义页面的框架结构");

	/**
	 * 方法说明:检测是否存在H1-H6节点
	 */
	@Override
	public Object doValid(String content,HashMap known){
		int cnt=0;
		// Each level from H1 to H6 is searched separately over the whole content, and the sizes
		// are added together.
		for (int i=1;i<=6;i++){
			String eleName="H"+i;
			List tags=HTMLUtil.findTagOuterHTML(content,eleName);
			cnt+=tags.size();
		}
		// A single heading of any level is enough to return TRUE.
		return (cnt==0)?Boolean.FALSE:Boolean.TRUE;
	}

	/**
	 * 方法说明:提示文字对象
	 */
	@Override
	public Object getWarnObj(){
		return m_oWarning;
	}

	/**
	 * 方法说明:类型描述
	 */
	@Override
	public String getType(){
		return m_sType;
	}

	protected String m_oExample=I18NMessage.get(HtmlH1_H6Validator.class, "HtmlH1_H6Validator.label3", "使用页面标签将页面划分为 标题, 段落, 列表, 引用等，例如：<br>")+
		I18NMessage.get(HtmlH1_H6Validator.class, "HtmlH1_H6Validator.label4", "<br>&nbsp;&nbsp;使用 &lt;h1&gt; 标签来区分顶层头信息而不是简单的加大加粗这些文字，再使用CSS格式化这些标签的内容。");
	/**
	 * 方法说明:取得修复例子对象
	 */
	@Override
	public Object getExampleObj(){
		return m_oExample;
	}
}
