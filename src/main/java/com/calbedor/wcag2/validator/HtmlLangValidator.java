/*
 * Checks the first HTML start tag for a non-empty lang or xml:lang attribute. The result is a
 * one-entry failure list (two position values plus the tag text) when both are missing or empty.
 * Otherwise it is null, both when the tag passes and when the page has no HTML start tag.
 */
package com.calbedor.wcag2.validator;

import com.calbedor.infra.I18NMessage;
import com.calbedor.wcag2.HTMLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <div class="new">W3C/WCAG2标准：html节点上没有指定lang/xml:lang属性或属性值为空</div>
 */
public class HtmlLangValidator extends AbstractValidator{

	protected String m_sType=I18NMessage.get(HtmlLangValidator.class, "HtmlLangValidator.label1", "多语言");
	protected Object m_oWarning=I18NMessage.get(HtmlLangValidator.class, "HtmlLangValidator.label2", "html节点上没有指定lang/xml:lang属性或属性值为空");

	/**
	 * 方法说明:检测是否指定语言属性
	 */
	@Override
	public Object doValid(String content,HashMap known){
		List rst=new ArrayList();
		String eleName="HTML";
		List tags=HTMLUtil.findTagStartHTML(content,eleName);
		if (tags.size()>0){
			// Only the first HTML start tag is examined; any later ones are ignored.
			int[] pos=(int[]) tags.get(0);
			String sTagOuterHTML=content.substring(pos[0],pos[1]);
			String sAttrs=HTMLUtil.getEleAttrs(sTagOuterHTML,eleName);
			HashMap hs=HTMLUtil.makeHsAttrs(sAttrs);
			int[] lenPos=HTMLUtil.getPosition(content.substring(0,pos[0]));
			// Either attribute alone is enough to pass. Only null or "" counts as empty, so a
			// value made only of spaces passes.
			if ((hs.get("lang")==null||"".equals(hs.get("lang")))
				&&(hs.get("xml:lang")==null||"".equals(hs.get("xml:lang")))){
				rst.add(new String[]{
					String.valueOf(lenPos[0]),
					String.valueOf(lenPos[1]),
					sTagOuterHTML
				});
				return rst;
			}
		}
		// Reaching this line means pass or no HTML tag; the two cases cannot be told apart from
		// the return value.
		return null;
	}

	/**
	 * 方法说明:声明错误提示内容
	 */
	@Override
	public Object getWarnObj(){
		return m_oWarning;
	}

	/**
	 * 方法说明:获取类型
	 */
	@Override
	public String getType(){
		return m_sType;
	}

	protected String m_oExample=I18NMessage.get(HtmlLangValidator.class, "HtmlLangValidator.label3", "在HTML节点上添加lang属性和值，例如：<br>")+
		"<br>&nbsp;&nbsp;&lt;html <span style=\"color:blue\">lang=\"cn\"</span>&gt;";
	/**
	 * 方法说明:修复例子
	 */
	@Override
	public Object getExampleObj(){
		return m_oExample;
	}
}
