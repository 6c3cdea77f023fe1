/*
 * Checks the first Title element. The result is FALSE when there is none, and a one-entry failure
 * list when its inner HTML is empty by CMyString.isEmpty. Otherwise the inner HTML is stored in
 * the known map under "document.title" and the result is TRUE. HtmlH1Validator reads that key, so
 * this validator has to run before it on the same map.
 */
package com.calbedor.wcag2.validator;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyString;
import com.calbedor.wcag2.HTMLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <div class="new">W3C/WCAG2标准：页面没有包含Title节点或者Title无内容</div>
 */
public class HtmlTitleValidator extends AbstractValidator{

	protected String m_sType=I18NMessage.get(HtmlTitleValidator.class, "HtmlTitleValidator.label1", "标题");
	protected Object m_oWarning=I18NMessage.get(HtmlTitleValidator.class, "HtmlTitleValidator.label2", "页面没有包含Title节点或者Title无内容");

	/**
	 * 方法说明:检验页面是否包含Title节点或者Title是否为空
	 */
	@Override
	public Object doValid(String content,HashMap known){
		List rst=new ArrayList();
		String eleName="Title";
		List tags=HTMLUtil.findTagOuterHTML(content,eleName);
		if (tags.size()>0){
			// Only the first Title element is examined.
			int[] pos=(int[]) tags.get(0);
			String innerHTML=HTMLUtil.getEleInnerHTML(content,pos);
			if (CMyString.isEmpty(innerHTML)){
				int[] lenPos=HTMLUtil.getPosition(content.substring(0,pos[0]));
				rst.add(new String[]{
					String.valueOf(lenPos[0]),String.valueOf(lenPos[1]),
					HTMLUtil.getEleOuterHTML(content,pos)
					}
				);
				return rst;
			}
			// The title is stored only on success; when the title is empty or missing, known is
			// left unchanged. known must be non-null and writable at this point.
			known.put("document.title",innerHTML);
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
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

	protected String m_oExample=I18NMessage.get(HtmlTitleValidator.class, "HtmlTitleValidator.label3", "在页面Head部分添加Title节点，例如：<br>")+
		I18NMessage.get(HtmlTitleValidator.class, "HtmlTitleValidator.label4", "<br>&nbsp;&nbsp;&lt;TITLE&gt;描述这个页面的说明&lt;/TITLE&gt;");
	/**
	 * 方法说明:获取修复例子内容
	 */
	@Override
	public Object getExampleObj(){
		return m_oExample;
	}
}
