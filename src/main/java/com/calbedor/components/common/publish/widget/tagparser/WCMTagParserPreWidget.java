/*
 * Works only in visual edit mode. It turns a tag that names a widget by ID or name into a newly
 * saved widget instance whose parameters are the tag's attributes. It then outputs a TRS_Widget
 * element that wraps the instance's rendered content. The constructor obtains the widget server
 * and three managers from DreamFactory by id. parse resolves the widget through findWidget, saves
 * the instance through the instance manager, copies the attributes through the parameter manager
 * and renders through the widget server. Outside edit mode it returns null.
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

public class WCMTagParserPreWidget extends BaseTagParser{
	
	IWidgetServer m_oWidgetServer = null;
	
	//Widget管理器
	IWidgetMgr m_oWidgetMgr = null; 
	
	//Widget实例管理器
	IWidgetInstanceMgr m_oWidgetInstanceMgr = null;
	
	//Widget参数管理器
	IWidgetInstParameterMgr m_oWidgetInstParameterMgr = null;  

	/**
	 * Each parser instance fetches its four collaborators once by id, and parse uses all of them.
	 */
	public WCMTagParserPreWidget (){
		m_oWidgetServer = (IWidgetServer) DreamFactory.createObjectById("IWidgetServer");
		m_oWidgetMgr = (IWidgetMgr) DreamFactory.createObjectById("IWidgetMgr");
		m_oWidgetInstanceMgr = (IWidgetInstanceMgr) DreamFactory.createObjectById("IWidgetInstanceMgr");
		m_oWidgetInstParameterMgr = (IWidgetInstParameterMgr) DreamFactory.createObjectById("IWidgetInstParameterMgr");  		
	}

	/**
	 * 标签信息，首次使用时创建并缓存
	 */
	private static TagBeanInfo s_TagBeanInfo  = null;
	
	@Override
	public TagBeanInfo getBeanInfo() {
		// Built once and reused; it declares ID and NAME, both as strings.
		if (s_TagBeanInfo == null) {
			TBI tagBeanInfo = new TBI();
			tagBeanInfo.setName("TRS_PreWidget");
			tagBeanInfo.setDesc("TRS_PreWidget");
			tagBeanInfo.setType(TagBeanInfo.BodyType.IGNORE);

			TagBeanAttrInfo idAttr = new TagBeanAttrInfo();
			idAttr.setName("ID");
			idAttr.setType(TagBeanAttrInfo.Type.STRING);
			tagBeanInfo.addAttrInfo(idAttr);

			TagBeanAttrInfo nameAttr = new TagBeanAttrInfo();
			nameAttr.setName("NAME");
			nameAttr.setType(TagBeanAttrInfo.Type.STRING);
			tagBeanInfo.addAttrInfo(nameAttr);

			s_TagBeanInfo = tagBeanInfo;
		}
		return s_TagBeanInfo;
	}
	
	@Override
	public String[] parse(PublishTagContext context) throws WCMException {
		// 仅在可视化编辑模式时进行解析.
		// 在正常的预览和静态页面中,不进行任何操作.
		if (!"EDIT".equals(context.getPageContext().getExtraAttribute("_ParseMode_"))) {
			return null;
		}
		
		// 计算出当前对象的Widget对象 
		Widget oWidget = findWidget(context);

		//从发布上下文中获取TagItem这个元素对象
		TagItem oTagItem = context.getTagItem();

		// The tag's full attribute map, as held by the TagItem, becomes the new instance's
		// parameters.
		HashMap hmTagAttrs = oTagItem.getAttributes();
		
		//需要将该标签中的参数拷贝到Widget实例中
		
		WidgetInstance oWidgetInstance = new WidgetInstance();
		// Each call creates and saves a new instance bound to the found widget with template id 0,
		// under the logged-in user. The object returned by save is used from here on, and its id
		// goes into the output.
		oWidgetInstance.setWidgetId(oWidget.getId());
		oWidgetInstance.setTemplateId(0);
		
		oWidgetInstance = m_oWidgetInstanceMgr.save(ContextHelper.getLoginUser(), oWidgetInstance); 
		
		//将参数拷贝到该Widget实例中
		m_oWidgetInstParameterMgr.addParameters(oWidgetInstance, hmTagAttrs);

		//获取该widget实例对应的输出内容
		StringBuffer sResult = new StringBuffer();
		// The rendered content is wrapped in a TRS_Widget element carrying the new instance's id.
		sResult.append("<TRS_Widget ID=\"" + oWidgetInstance.getId() + "\" >\n");
		sResult.append(m_oWidgetServer.replaceWidgetInstParameters(oWidgetInstance));
		sResult.append("</TRS_Widget>");
		
		return new String[] { sResult.toString() };		
	}
	
	/**
	 * 
	 * <p>Description:根据标签中的ID或name，找到对应的Widget. </p>	 
	 * @param context
	 * @return
	 * @throws WCMException 
	 */
	private Widget findWidget(PublishTagContext context) throws WCMException{
		// Lookup order is a non-zero numeric ID via Widget.findById, then the name attribute via
		// the widget manager for the logged-in user. If neither finds a widget it throws, so parse
		// never gets null; e.g. no ID and no name throws with id [0].
		Widget oWidget = null;
		
		//首先，检查标签中是否有ID值
		int nWidgetId = context.getAttribute("ID",0);
		if (nWidgetId != 0) {
			oWidget = Widget.findById(nWidgetId);
			if (oWidget != null) {
				return oWidget; 	//直接返回这个widget
			}
		}
		
		//如果按id未找到，检查标签中是否有name属性
		String sWidgetName = context.getAttribute("name");
		if (!CMyString.isEmpty(sWidgetName)) {
			oWidget = m_oWidgetMgr.findWidgetByName(ContextHelper.getLoginUser(), sWidgetName);
			if (oWidget != null) {
				return oWidget;
			}
		}
		
		//根据ID和name都未找到对应的资源 
		throw new WCMException("没有传入有效的资源块id[" + nWidgetId + "]或name[" 
								+ CMyString.showNull(sWidgetName) + "]属性");
	}
	
	/**
	 * Adds no warnings for this tag.
	 */
	private class TBI extends TagBeanInfo{
		@Override
		public void checkSemantic(IPublishFolder oFolder, TagItem oTag,
				StringBuffer sbWarning) {
		}
	}
}
