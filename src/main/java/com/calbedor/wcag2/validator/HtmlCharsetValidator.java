/*
 * Checks the page's META start tags for a charset declaration. The result is Boolean.FALSE when
 * there is no META tag, a failure list when a tag is flagged, and Boolean.TRUE otherwise. A
 * running counter, compared with the number of tags, decides whether a tag with http-equiv but no
 * charset is reported or skipped.
 */
package com.calbedor.wcag2.validator;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyString;
import com.calbedor.wcag2.HTMLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * <div class="new">W3C/WCAG2标准：页面的Charset属性没有指定</div>
 */
public class HtmlCharsetValidator extends AbstractValidator{

	protected String m_sType=I18NMessage.get(HtmlCharsetValidator.class, "HtmlCharsetValidator.label1", "W3C规范");
	protected Object m_oWarning=I18NMessage.get(HtmlCharsetValidator.class, "HtmlCharsetValidator.label2", "页面的Charset属性没有指定");

	/**
	 * 方法说明:检测是否指定Charset属性
	 */
	@Override
	public Object doValid(String content,HashMap known){
		List rst=new ArrayList();
		String eleName="META";
		// count is a 1-based counter. It goes up on each skipped tag, so it equals tags.size()
		// only once the loop is on a late tag; tags that contain charset do not advance it.
		int count=1;
		List tags=HTMLUtil.findTagStartHTML(content,eleName);
		if (tags.size()==0){
			// A page without any META start tag returns FALSE, not a list.
			return Boolean.FALSE;
		}
		for (Iterator iterator=tags.iterator();iterator.hasNext();){
			int[] pos=(int[]) iterator.next();
			// findTagStartHTML spans only the start tag, so this substring is the tag text itself.
			String sTagOuterHTML=content.substring(pos[0],pos[1]);
			String sAttrs=HTMLUtil.getEleAttrs(sTagOuterHTML,eleName);
			HashMap hs=HTMLUtil.makeHsAttrs(sAttrs);
			if(!hs.containsKey("http-equiv")){
				count++;
				continue;
			}
			String sContentType=CMyString.showNull((String) hs.get("content"));
			// The search for "charset" ignores case. Example with three META tags, each with
			// http-equiv and none with charset: tag 1 (count 1≠3) and tag 2 (count 2≠3) are
			// skipped, and tag 3 (count 3) falls through and is reported.
			if(sContentType.toLowerCase().indexOf("charset")==-1 && count!=tags.size())
			{
				count++;
				continue;
			}
			//找到http-equiv类型但不含charset的META标签
			if(sContentType.toLowerCase().indexOf("charset")==-1)
			{
				int[] lenPos=HTMLUtil.getPosition(content.substring(0,pos[0]));
				rst.add(new String[]
				{
					String.valueOf(lenPos[0]),
					String.valueOf(lenPos[1]),
					sTagOuterHTML
				});
			}
		}
		if(rst.size()>0){
			return rst;
		}
		// TRUE also covers pages whose META tags carry no http-equiv, because every such tag is
		// skipped.
		return Boolean.TRUE;
	}

	/**
	 * 方法说明:错误提示
	 */
	@Override
	public Object getWarnObj(){
		return m_oWarning;
	}

	/**
	 * 方法说明:标准所属类型
	 */
	@Override
	public String getType(){
		return m_sType;
	}

	protected String m_oExample=I18NMessage.get(HtmlCharsetValidator.class, "HtmlCharsetValidator.label3", "在Head节点中添加描述charset的meta节点，例如：<br>")+
			"<br>&nbsp;&nbsp;&lt;META content=\"text/html; charset=utf-8\" http-equiv=Content-Type&gt;";
	/**
	 * 方法说明:提供修改示例
	 */
	@Override
	public Object getExampleObj(){
		return m_oExample;
	}
}
