/*
 * Turns a TRS_PreWidget tag, in edit parse mode only, into a newly saved widget instance and a
 * TRS_Widget tag that points to it. parse finds the widget through findWidget and copies the tag's
 * attributes with upper-cased keys. It then saves an instance for the logged-in user with template
 * id 0, stores the attributes as that instance's parameters, and wraps the widget server's
 * replacement text in a TRS_Widget element. Every parse call saves another instance.
 */
package com.calbedor.components.common.publish.widget.tagparser;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.widget.IWidgetInstParameterMgr;
import com.calbedor.components.common.publish.widget.IWidgetInstanceMgr;
import com.calbedor.components.common.publish.widget.IWidgetMgr;
import com.calbedor.components.common.publish.widget.IWidgetServer;
import com.calbedor.components.common.publish.widget.Widget;
import com.calbedor.components.common.publish.widget.WidgetInstance;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class WCMTagParserPreWidget extends BaseTagParser{
	
	/**
	 * Four collaborators, each created by the object factory for every parser instance.
	 */
	IWidgetServer m_oWidgetServer = (IWidgetServer)DreamFactory.createObjectById("IWidgetServer");
	IWidgetMgr m_oWidgetMgr = (IWidgetMgr)DreamFactory.createObjectById("IWidgetMgr");
	IWidgetInstanceMgr m_oWidgetInstanceMgr = (IWidgetInstanceMgr) DreamFactory.createObjectById("IWidgetInstanceMgr");
	IWidgetInstParameterMgr m_oWidgetInstParameterMgr = (IWidgetInstParameterMgr)DreamFactory.createObjectById("IWidgetInstParameterMgr");
	
	/**
	 * Returns null unless the page context extra attribute _ParseMode_ equals EDIT. Because keys
	 * are upper-cased, attributes such as id and Id land under the same key ID, and the one met
	 * last in iteration wins.
	 */
	public String[] parse(PublishTagContext oPublishTagContext) throws WCMException {
    	// 仅在编辑模式下解析
    	Object mode = oPublishTagContext.getPageContext().getExtraAttribute("_ParseMode_");
    	if (!"EDIT".equals(mode)) {
    		return null;
    	}
		Widget oWidget = findWidget(oPublishTagContext);
		Map oOriginParameters = oPublishTagContext.getTagItem().getAttributes();
		
		// 统一为大写
		Map oNewParameters = new HashMap(oOriginParameters.size());
		for (Map.Entry oEntry : (Set<Map.Entry>) oOriginParameters.entrySet()){
			oNewParameters.put(oEntry.getKey().toString().toUpperCase(), oEntry.getValue());
		}
		
		// The instance gets template id 0, and the code below uses the id of the saved instance
		// returned by save.
		WidgetInstance oWidgetInstance = new WidgetInstance();
		oWidgetInstance.setWidgetId(oWidget.getId());
		oWidgetInstance.setTemplateId(0);
		
		WidgetInstance oSavedWidgetInstance = m_oWidgetInstanceMgr.save(ContextHelper.getLoginUser(), oWidgetInstance);
		m_oWidgetInstParameterMgr.addParameters(oSavedWidgetInstance, oNewParameters);
		
		StringBuffer sbWidgetInstance = new StringBuffer();
		// For a saved id 12, the result starts with <TRS_Widget ID="12" > and a newline, then the
		// replaced parameters, then </TRS_Widget>.
		sbWidgetInstance.append("<TRS_Widget ID=\"" + oSavedWidgetInstance.getId() + "\" >\n");
		sbWidgetInstance.append(m_oWidgetServer.replaceWidgetInstParameters(oSavedWidgetInstance));
		sbWidgetInstance.append("</TRS_Widget>");
		
		return new String[]{sbWidgetInstance.toString()};
	}
	
	/**
	 * Any ID other than zero, including a negative one, is tried with findById. On a miss, the
	 * name is looked up for the login user. If both fail, a WCMException quoting the id and name
	 * is thrown, so parse never receives null.
	 */
	private Widget findWidget(PublishTagContext oPublishTagContext) throws WCMException{
		Widget oWidget = null;
		
		// 先按ID查找
		int nWidgetId = oPublishTagContext.getAttribute("ID", 0);
		if (nWidgetId != 0){
			oWidget = Widget.findById(nWidgetId);
			if (oWidget != null){
				return oWidget;
			}
		}
		
		// 按名称查找
		String sWidgetName = oPublishTagContext.getAttribute("name");
		if (!CMyString.isEmpty(sWidgetName)){
			oWidget = m_oWidgetMgr.findWidgetByName(ContextHelper.getLoginUser(), sWidgetName);
			if (oWidget != null){
				return oWidget;
			}
		}
		
		throw new WCMException("没有传入有效的资源块id[" + nWidgetId + "]或name[" + CMyString.showNull(sWidgetName) + "]属性");
	}

	/**
	 * Built by the first getBeanInfo call and then shared by all instances.
	 */
	private static TagBeanInfo s_TagBeanInfo = null;

	private class TBI extends TagBeanInfo {

		public void checkSemantic(IPublishFolder oFolder, TagItem oTagItem, StringBuffer oMessage) {

		}
		
	}
	
	/**
	 * Declares string attributes ID and NAME; the tag body is ignored.
	 */
	@Override
	public TagBeanInfo getBeanInfo() {

		if (s_TagBeanInfo == null) {
			TagBeanInfo beanInfo = null;
			beanInfo = new TBI();
			beanInfo.setName("TRS_PreWidget");
			beanInfo.setDesc("TRS_PreWidget");
			beanInfo.setType(TagBeanInfo.BodyType.IGNORE);

			TagBeanAttrInfo attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("ID");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);

			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("NAME");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);

			beanInfo.addAttrInfo(attrInfo);

			s_TagBeanInfo = beanInfo;
		}

		return s_TagBeanInfo;
	}
}
