package com.calbedor.wcag2.validator;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyString;
import com.calbedor.wcag2.HTMLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <div class="new">W3C/WCAG2标准：IMG节点或INPUT type=image节点没有指定alt或title属性</div>
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class ImgAltValidator extends AbstractValidator{

	protected String m_sType=I18NMessage.get(ImgAltValidator.class, "ImgAltValidator.label1", "图片");
	protected Object m_oWarning=I18NMessage.get(ImgAltValidator.class, "ImgAltValidator.label2",
			"IMG/INPUT(type=image)节点没有指定alt或title属性");

	/**
	 * 方法说明:检测所有图片节点是否有替代文字
	 */
	@Override
	public Object doValid(String content,HashMap known){
		// IMG entries come first, then INPUT entries, so the list is grouped by element rather
		// than in document order.
		List rst=new ArrayList();
		List tags=HTMLUtil.findTagOuterHTML(content,"IMG");
		for (int i=0;i<tags.size();i++){
			int[] pos=(int[]) tags.get(i);
			HashMap hsAttrs=HTMLUtil.makeHsAttrs(HTMLUtil.getEleAttrs(content,pos,"IMG"));
			if (!hasAlt(hsAttrs)){
				addToList(content,rst,pos);
			}
		}
		tags=HTMLUtil.findTagOuterHTML(content,"INPUT");
		for (int i=0;i<tags.size();i++){
			int[] pos=(int[]) tags.get(i);
			HashMap hsAttrs=HTMLUtil.makeHsAttrs(HTMLUtil.getEleAttrs(content,pos,"INPUT"));
			// type is compared ignoring case; INPUTs of other types, or without a type, are never
			// checked.
			if ("image".equalsIgnoreCase((String) hsAttrs.get("type")) && !hasAlt(hsAttrs)){
				addToList(content,rst,pos);
			}
		}
		return rst;
	}

	private boolean hasAlt(HashMap _hsAttrs){
		// Either alt or title being non-empty by CMyString.isEmpty is enough.
		return !CMyString.isEmpty((String) _hsAttrs.get("alt")) || !CMyString.isEmpty((String) _hsAttrs.get("title"));
	}

	// Appends the two numbers getPosition gives for the text before the tag, plus the tag's outer
	// HTML.
	private void addToList(String content,List rstFail,int[] pos){
		int[] lenPos=HTMLUtil.getPosition(content.substring(0,pos[0]));
		rstFail.add(new String[]{
				String.valueOf(lenPos[0]),String.valueOf(lenPos[1]),
				HTMLUtil.getEleOuterHTML(content,pos)
				}
		);
	}

	@Override
	public Object getWarnObj(){
		return m_oWarning;
	}

	@Override
	public String getType(){
		return m_sType;
	}

	protected String m_oExample=I18NMessage.get(ImgAltValidator.class, "ImgAltValidator.label3", "为页面中的图片指定alt或title属性，例如：<br>")+
			"<br>&nbsp;&nbsp;&lt;IMG src=\"logo.gif\" <span style=\"color:blue\">alt=\""+
			I18NMessage.get(ImgAltValidator.class, "ImgAltValidator.label4", "图片说明\"</span>&gt;");

	@Override
	public Object getExampleObj(){
		return m_oExample;
	}
}
