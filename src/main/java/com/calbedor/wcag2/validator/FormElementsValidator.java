package com.calbedor.wcag2.validator;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyString;
import com.calbedor.wcag2.HTMLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <div class="new">W3C/WCAG2标准：表单元素(INPUT/SELECT/TEXTAREA)没有对应的LABEL元素或title属性</div>
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class FormElementsValidator extends AbstractValidator{

	protected String m_sType=I18NMessage.get(FormElementsValidator.class, "FormElementsValidator.label1", "表单");
	protected Object m_oWarning=I18NMessage.get(FormElementsValidator.class, "FormElementsValidator.label2",
			"表单元素没有对应的LABEL元素，也没有指定title属性");

	/**
	 * 方法说明:收集所有LABEL的for属性，检查每个表单元素是否被LABEL引用或有title属性
	 */
	@Override
	public Object doValid(String content,HashMap known){
		// LABEL for values are gathered from the whole page first, so a LABEL placed after its
		// field still counts.
		Set labelFors=new HashSet();
		List labels=HTMLUtil.findTagOuterHTML(content,"LABEL");
		for (int i=0;i<labels.size();i++){
			int[] pos=(int[]) labels.get(i);
			HashMap hsAttrs=HTMLUtil.makeHsAttrs(HTMLUtil.getEleAttrs(content,pos,"LABEL"));
			String sFor=(String) hsAttrs.get("for");
			if (!CMyString.isEmpty(sFor)){
				// The for value is trimmed here and the id is trimmed at the lookup below, so "
				// name " and "name" match.
				labelFors.add(sFor.trim());
			}
		}
		List rst=new ArrayList();
		// Results are grouped by element kind (all INPUT, then SELECT, then TEXTAREA), not in
		// document order.
		renderEle(content,rst,"INPUT",labelFors);
		renderEle(content,rst,"SELECT",labelFors);
		renderEle(content,rst,"TEXTAREA",labelFors);
		return rst;
	}

	private void renderEle(String content,List rstFail,String eleName,Set labelFors){
		List tags=HTMLUtil.findTagOuterHTML(content,eleName);
		for (int i=0;i<tags.size();i++){
			int[] pos=(int[]) tags.get(i);
			HashMap hsAttrs=HTMLUtil.makeHsAttrs(HTMLUtil.getEleAttrs(content,pos,eleName));
			// The type exemption applies only to INPUT; SELECT and TEXTAREA always need a title or
			// a LABEL.
			if ("INPUT".equals(eleName) && !needsLabel((String) hsAttrs.get("type"))){
				continue;
			}
			// A non-empty title is enough on its own, whatever the LABELs say.
			if (!CMyString.isEmpty((String) hsAttrs.get("title"))){
				continue;
			}
			String sId=(String) hsAttrs.get("id");
			if (!CMyString.isEmpty(sId) && labelFors.contains(sId.trim())){
				continue;
			}
			int[] lenPos=HTMLUtil.getPosition(content.substring(0,pos[0]));
			// Four-element results report pos[0]..pos[2]; other shapes go through getEleOuterHTML.
			String sOuter=(pos.length==4)?content.substring(pos[0],pos[2]):HTMLUtil.getEleOuterHTML(content,pos);
			rstFail.add(new String[]{String.valueOf(lenPos[0]),String.valueOf(lenPos[1]),sOuter});
		}
	}

	/**
	 * 隐藏域和按钮不需要LABEL
	 */
	private boolean needsLabel(String _sType){
		// A missing or empty type is treated as needing a label.
		if (CMyString.isEmpty(_sType)){
			return true;
		}
		String sType=_sType.trim();
		// hidden, submit, button, reset and image are exempt, compared ignoring case and
		// surrounding spaces.
		return !("hidden".equalsIgnoreCase(sType) || "submit".equalsIgnoreCase(sType) || "button".equalsIgnoreCase(sType)
				|| "reset".equalsIgnoreCase(sType) || "image".equalsIgnoreCase(sType));
	}

	@Override
	public Object getWarnObj(){
		return m_oWarning;
	}

	@Override
	public String getType(){
		return m_sType;
	}

	protected String m_oExample=I18NMessage.get(FormElementsValidator.class, "FormElementsValidator.label3", "为表单元素添加对应的LABEL元素，例如：<br>")+
			"<br>&nbsp;&nbsp;<span style=\"color:blue\">&lt;LABEL for=\"username\"&gt;"+
			I18NMessage.get(FormElementsValidator.class, "FormElementsValidator.label4", "用户名")+"&lt;/LABEL&gt;</span>&lt;INPUT id=\"username\" type=\"text\"&gt;";

	@Override
	public Object getExampleObj(){
		return m_oExample;
	}
}
