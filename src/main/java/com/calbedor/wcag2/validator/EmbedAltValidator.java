package com.calbedor.wcag2.validator;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyString;
import com.calbedor.wcag2.HTMLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <div class="new">W3C/WCAG2标准：EMBED节点没有指定alt或title属性</div>
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class EmbedAltValidator extends AbstractValidator{

	// Unlike the warning, the type label is a fixed string and is not looked up through
	// I18NMessage.
	protected String m_sType="Embeds";
	protected Object m_oWarning=I18NMessage.get(EmbedAltValidator.class, "EmbedAltValidator.label1",
			"Embed节点没有指定alt或title属性");

	/**
	 * 方法说明:检测所有EMBED节点是否有替代文字
	 */
	@Override
	public Object doValid(String content,HashMap known){
		// Returns an empty list when every EMBED passes. Each failure is the two numbers from
		// getPosition for the preceding text, plus the tag's outer HTML.
		List rst=new ArrayList();
		List tags=HTMLUtil.findTagOuterHTML(content,"EMBED");
		for (int i=0;i<tags.size();i++){
			int[] pos=(int[]) tags.get(i);
			HashMap hsAttrs=HTMLUtil.makeHsAttrs(HTMLUtil.getEleAttrs(content,pos,"EMBED"));
			// Only alt and title count, looked up under lower-case keys. Either one being
			// non-empty is enough.
			if (CMyString.isEmpty((String) hsAttrs.get("alt")) && CMyString.isEmpty((String) hsAttrs.get("title"))){
				int[] lenPos=HTMLUtil.getPosition(content.substring(0,pos[0]));
				rst.add(new String[]{
						String.valueOf(lenPos[0]),String.valueOf(lenPos[1]),
						HTMLUtil.getEleOuterHTML(content,pos)
						}
				);
			}
		}
		return rst;
	}

	@Override
	public Object getWarnObj(){
		return m_oWarning;
	}

	@Override
	public String getType(){
		return m_sType;
	}

	protected String m_oExample=I18NMessage.get(EmbedAltValidator.class, "EmbedAltValidator.label2", "为页面中的Embed节点指定alt属性，例如：<br>")+
			"<br>&nbsp;&nbsp;&lt;embed src=\"head.swf\" type=\"application/x-shockwave-flash\" <span style=\"color:blue\">alt=\"head.swf\"</span>&gt;&lt;/embed&gt;";

	@Override
	public Object getExampleObj(){
		return m_oExample;
	}
}
