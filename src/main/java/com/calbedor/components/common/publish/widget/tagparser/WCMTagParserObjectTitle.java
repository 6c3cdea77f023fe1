/*
 * Produces the title text for the page element being published. If the tag has a Field attribute
 * whose value on the element's object is non-empty, that value is used. Otherwise the parser uses
 * a Document's title or a Channel's or WebSite's display name. The chosen text is passed through
 * CMyString.innerText, and any other object type yields null.
 */
package com.calbedor.components.common.publish.widget.tagparser;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

/**
 * 对象标题标签（文档、频道、站点标题）
 */
public class WCMTagParserObjectTitle extends BaseTagParser{

	@Override
	public String[] parse(PublishTagContext context) throws WCMException {
		// 获取元素对象以及标签属性
		CMSObj oPublishedObject = context.getPageElement().getSubstance();
		String sProperty = context.getAttribute("Field");
		// The Field attribute is tried first, but only a non-empty value ends the method here.
		if(sProperty!=null){
			String sPropValue = oPublishedObject.getPropertyAsString(sProperty);
			// 字段值为空时，继续按对象类型取标题
			if (!CMyString.isEmpty(sPropValue)) 
				return new String[]{CMyString.innerText(sPropValue)};
		}
		if (oPublishedObject instanceof Document) {
			// 只截取标题
			String sTitle = CMyString.showEmpty(((Document)oPublishedObject).getTitle());
			return new String[]{CMyString.innerText(sTitle)};
		} else if (oPublishedObject instanceof Channel) {
			// 只截取显示名称
			String sTitle = CMyString.showEmpty(((Channel)oPublishedObject).getDispDesc());
			return new String[]{CMyString.innerText(sTitle)};
		} else if (oPublishedObject instanceof WebSite) {
			// 只截取显示名称
			String sTitle = CMyString.showEmpty(((WebSite)oPublishedObject).getDispDesc());
			return new String[]{CMyString.innerText(sTitle)};
		}
		
		// Reached only when the object is none of the three types and the Field value was absent
		// or empty.
		return null;
	}
}
