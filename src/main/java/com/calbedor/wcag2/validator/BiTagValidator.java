package com.calbedor.wcag2.validator;

import com.calbedor.infra.I18NMessage;
import com.calbedor.wcag2.HTMLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <div class="new">W3C/WCAG2标准：成对的标签没有正确闭合，例如&lt;B&gt;abc&lt;b&gt;</div>
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class BiTagValidator extends AbstractValidator{

	/** 必须成对出现的标签 */
	private static final String[] PAIRED_TAGS = { "A", "B", "I", "U", "EM", "STRONG", "SPAN", "FONT", "DIV",
			"TABLE", "UL", "OL", "TEXTAREA", "SELECT", "BUTTON", "LABEL" };

	protected String m_sType=I18NMessage.get(BiTagValidator.class, "BiTagValidator.label1", "标签");
	protected Object m_oWarning=I18NMessage.get(BiTagValidator.class, "BiTagValidator.label2", "成对的标签没有正确闭合");

	/**
	 * 方法说明:找出没有结束标签的成对标签
	 */
	@Override
	public Object doValid(String content,HashMap known){
		// Each entry is the two numbers getPosition gives for the text before the tag, followed by
		// the start tag text. An empty list means every listed tag is closed.
		List rst=new ArrayList();
		for (int i=0;i<PAIRED_TAGS.length;i++){
			String eleName=PAIRED_TAGS[i];
			List tags=HTMLUtil.findTagOuterHTML(content,eleName);
			for (int j=0;j<tags.size();j++){
				int[] pos=(int[]) tags.get(j);
				// HTMLUtil gives an unclosed start tag the end of the text as its end
				if (pos.length==4 && pos[1]==content.length() && !endsWithCloseTag(content,pos,eleName)){
					int[] lenPos=HTMLUtil.getPosition(content.substring(0,pos[0]));
					rst.add(new String[]{
							String.valueOf(lenPos[0]),String.valueOf(lenPos[1]),
							content.substring(pos[0],pos[2])
							}
					);
				}
			}
		}
		return rst;
	}

	// Matches "</NAME>" case-insensitively at the end of the trimmed span, so "<B>x</b>" counts as
	// closed. Trailing whitespace after the close tag is ignored.
	private boolean endsWithCloseTag(String _sContent,int[] _pos,String _sEleName){
		String sOuter=_sContent.substring(_pos[0],_pos[1]).trim();
		String sClose="</"+_sEleName+">";
		return sOuter.length()>=sClose.length()
			&& sOuter.regionMatches(true,sOuter.length()-sClose.length(),sClose,0,sClose.length());
	}

	@Override
	public Object getWarnObj(){
		return m_oWarning;
	}

	@Override
	public String getType(){
		return m_sType;
	}

	protected String m_oExample=I18NMessage.get(BiTagValidator.class, "BiTagValidator.label3", "为成对的标签添加结束标签，例如：<br>")+
			"<br>&nbsp;&nbsp;&lt;B&gt;abc<span style=\"color:blue\">&lt;/B&gt;</span>";

	@Override
	public Object getExampleObj(){
		return m_oExample;
	}
}
