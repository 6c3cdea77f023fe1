package com.calbedor.wcag2.validator;

import com.calbedor.infra.I18NMessage;
import com.calbedor.wcag2.HTMLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * <div class="new">W3C/WCAG2标准：节点使用了依赖鼠标的事件(onclick、ondblclick、onmouseover等)</div>
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class EventsValidator extends AbstractValidator{

	/** 只能通过鼠标触发的事件 */
	private static final String[] MOUSE_EVENTS = { "onclick", "ondblclick", "onmousedown", "onmouseup",
			"onmouseover", "onmousemove", "onmouseout" };

	protected String m_sType=I18NMessage.get(EventsValidator.class, "EventsValidator.label1", "事件");
	protected Object m_oWarning=I18NMessage.get(EventsValidator.class, "EventsValidator.label2",
			"节点使用了onclick、ondblclick、onmouseover等依赖鼠标的事件");

	/**
	 * 方法说明:查找所有起始标签，属性中包含鼠标事件的加入错误列表
	 */
	@Override
	public Object doValid(String content,HashMap known){
		List rst=new ArrayList();
		int nLen=content.length();
		for (int i=0;i<nLen;i++){
			// A start tag must be '<' followed by a letter, so "</", "<!" and "< " are passed
			// over.
			if (content.charAt(i)!='<' || i+1>=nLen || !Character.isLetter(content.charAt(i+1))){
				continue;
			}
			int nEnd=i+1;
			// Name characters are letters, digits, '_' and ':', so "o:p" is read as one name.
			while (nEnd<nLen && (Character.isLetterOrDigit(content.charAt(nEnd)) || content.charAt(nEnd)=='_' || content.charAt(nEnd)==':')){
				nEnd++;
			}
			String sEleName=content.substring(i+1,nEnd);
			// Tags whose names start with TRS_ in any case are never checked.
			if (sEleName.toUpperCase().startsWith("TRS_")){
				continue;
			}
			List tags=HTMLUtil.findTagStartHTML(content.substring(i),sEleName);
			if (tags.isEmpty()){
				continue;
			}
			int[] pos=(int[]) tags.get(0);
			// The search runs from i onward, so a hit at a later offset belongs to another tag of
			// the same name. It is skipped here and handled when the scan reaches it.
			if (pos[0]!=0){
				continue;
			}
			// pos[1] is relative to the substring starting at i.
			String sStartTag=content.substring(i,i+pos[1]);
			HashMap hsAttrs=HTMLUtil.makeHsAttrs(HTMLUtil.getEleAttrs(sStartTag,sEleName));
			for (Iterator it=hsAttrs.keySet().iterator();it.hasNext();){
				String sAttr=(String) it.next();
				if (isMouseEvent(sAttr)){
					int[] lenPos=HTMLUtil.getPosition(content.substring(0,i));
					rst.add(new String[]{String.valueOf(lenPos[0]),String.valueOf(lenPos[1]),sStartTag});
					// One entry per tag, even when it carries several mouse events.
					break;
				}
			}
			// Jumps past the tag; the -1 offsets the loop's i++. Example: a 20-character tag at
			// i=10 resumes the scan at 30.
			i+=pos[1]-1;
		}
		return rst;
	}

	private boolean isMouseEvent(String _sAttr){
		for (int i=0;i<MOUSE_EVENTS.length;i++){
			// Attribute names match ignoring case and surrounding spaces, so "OnClick " counts.
			if (MOUSE_EVENTS[i].equalsIgnoreCase(_sAttr.trim())){
				return true;
			}
		}
		return false;
	}

	@Override
	public Object getWarnObj(){
		return m_oWarning;
	}

	@Override
	public String getType(){
		return m_sType;
	}

	protected String m_oExample=I18NMessage.get(EventsValidator.class, "EventsValidator.label3", "使用与设备无关的事件，或者同时提供键盘事件，例如：<br>")+
			"<br>&nbsp;&nbsp;&lt;A href=\"#\" onfocus=\"show()\" <span style=\"color:blue\">onkeypress=\"show()\"</span>&gt;&lt;/A&gt;";

	@Override
	public Object getExampleObj(){
		return m_oExample;
	}
}
