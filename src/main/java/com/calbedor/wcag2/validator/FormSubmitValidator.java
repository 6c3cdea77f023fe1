/*
 * Flags each Form element that has no submit control: an INPUT whose type is submit or image, or a
 * BUTTON whose type is submit. doValid starts an empty list, and renderEle walks the position pair
 * HTMLUtil gives for every form. A form is dropped from the check as soon as one submit control is
 * found inside it. Each remaining form goes to addToList, which records it as a String[3]: two
 * position values and the form's outer HTML.
 */
package com.calbedor.wcag2.validator;

import com.calbedor.infra.I18NMessage;
import com.calbedor.wcag2.HTMLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <div class="new">W3C/WCAG2标准：表单中没有表示提交的按钮(input type=submit/image 或button type=submit)</div>
 */
public class FormSubmitValidator extends AbstractValidator{

	protected String m_sType=I18NMessage.get(FormSubmitValidator.class, "FormSubmitValidator.label1", "表单");
	protected Object m_oWarning=I18NMessage.get(FormSubmitValidator.class, "FormSubmitValidator.label2",
			"Form表单中没有表示提交的按钮(input type=submit/image 或button type=submit)");

	/**
	 * 方法说明:具体验证方法
	 */
	@Override
	public Object doValid(String content,HashMap known){
		List rst=new ArrayList();
		// The result is always a list, and it is empty when the page has no forms or every form
		// passes.
		renderEle(content,rst,"Form");
		return rst;
	}

	/**
	 * 方法说明:检查每个表单中是否有表示提交的按钮，没有则加入错误列表
	 */
	private void renderEle(String content,List rstFail,String eleName){
		List tags=HTMLUtil.findTagOuterHTML(content,eleName);
		forms:
		for (int i=0;i<tags.size();i++){
			int[] pos=(int[]) tags.get(i);
			// Later positions (pos2) are offsets into this trimmed inner HTML, not into content,
			// so they are only used with innerHTML.
			String innerHTML=HTMLUtil.getEleInnerHTML(content,pos).trim();
			List inputs=HTMLUtil.findTagOuterHTML(innerHTML,"INPUT");
			for (int j=0;j<inputs.size();j++){
				int[] pos2=(int[]) inputs.get(j);
				String attrs=HTMLUtil.getEleAttrs(innerHTML,pos2,"INPUT");
				HashMap hsAttrs=HTMLUtil.makeHsAttrs(attrs);
				String attType=(String) hsAttrs.get("type");
				// The type is compared ignoring case. An INPUT with no type attribute gives null,
				// which matches neither value, so it does not count as a submit control.
				if (("submit".equalsIgnoreCase(attType))||("image".equalsIgnoreCase(attType))){
					// The labelled continue jumps to the next form, so a form is added to the list
					// at most once.
					continue forms;
				}
			}
			List btns=HTMLUtil.findTagOuterHTML(innerHTML,"BUTTON");
			for (int j=0;j<btns.size();j++){
				int[] pos2=(int[]) btns.get(j);
				String attrs=HTMLUtil.getEleAttrs(innerHTML,pos2,"BUTTON");
				HashMap hsAttrs=HTMLUtil.makeHsAttrs(attrs);
				String attType=(String) hsAttrs.get("type");
				// Only an explicit type="submit" counts here; a BUTTON with no type attribute is
				// not treated as submitting.
				if ("submit".equalsIgnoreCase(attType)){
					continue forms;
				}
			}
			//表单中也没有表示提交的按钮，加入到错误列表
			addToList(content,rstFail,pos);
		}
	}

	private void addToList(String content,List rstFail,int[] pos){
		// pos[0] is the form's start offset in the whole page, so the position comes from all the
		// text before the form.
		int[] lenPos=HTMLUtil.getPosition(content.substring(0,pos[0]));
		rstFail.add(new String[]{
				String.valueOf(lenPos[0]),String.valueOf(lenPos[1]),
				HTMLUtil.getEleOuterHTML(content,pos)
				}
		);
	}
	/**
	 * 方法说明:取得警告对象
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

	protected String m_oExample=I18NMessage.get(FormSubmitValidator.class, "FormSubmitValidator.label3", "Form表单中增加表示提交的按钮，例如：<br>")+
			"<br>&nbsp;&nbsp;&lt;input type=\"submit\" value=\"Ok\"&gt;";
	/**
	 * 方法说明:取得修正例子对象
	 */
	@Override
	public Object getExampleObj(){
		return m_oExample;
	}
}
