/*
 * Exports and imports the widget instances that belong to templates whose VISUAL property is true,
 * and ignores every other template. On export it adds an XWCMWIDGETINSTANCES element under the
 * template's XML element, holding each instance together with its parameters. On import it finds
 * the exported XML object that matches the current template and clones each instance under that
 * template's ID. It then saves the exported parameters against the new instance and records an
 * old-to-new ID mapping in m_oInstanceIdMapping. Finally it rewrites the id attributes of widget
 * tags in the template text using that mapping.
 */
package com.calbedor.components.common.publish.domain.template;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.widget.IWidgetInstParameterMgr;
import com.calbedor.components.common.publish.widget.IWidgetInstanceMgr;
import com.calbedor.components.common.publish.widget.WidgetInstParameter;
import com.calbedor.components.common.publish.widget.WidgetInstParameters;
import com.calbedor.components.common.publish.widget.WidgetInstance;
import com.calbedor.components.common.publish.widget.WidgetInstances;
import com.calbedor.components.wcm.content.service.portervisitors.IPorterVisitor;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjToXmlConverter;
import com.calbedor.infra.persistent.ObjToXmlConverter;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.XmlObject;
import com.calbedor.infra.util.CMyString;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * 可视化生成的模板才需要处理该porter访问者的逻辑.
 */
public class VisualTemplatePorterVistor implements IPorterVisitor {
	
	private static Logger logger = Logger
            .getLogger(VisualTemplatePorterVistor.class);
	
	private IWidgetInstanceMgr m_oWidgetInstanceMgr;
	private IWidgetInstParameterMgr m_oWidgetInstParameterMgr;
	/**
	 * 记录资源实例的ID映射，其中Key值为原资源实例ID，Value值为新增了资源实例ID
	 */
	private Map m_oInstanceIdMapping;
	
	/**
	 * Both managers are looked up by ID once per visitor; doExport and doImport call them without
	 * null checks.
	 */
	public VisualTemplatePorterVistor() {
		m_oWidgetInstanceMgr = (IWidgetInstanceMgr) DreamFactory.createObjectById("IWidgetInstanceMgr");
		m_oWidgetInstParameterMgr = (IWidgetInstParameterMgr) DreamFactory.createObjectById("IWidgetInstParameterMgr");
	}

    /**
     * 对于可视化的模板，需要导出相应的资源实例标签数据.
     */
	public void doExport(BaseObj obj, Object args) throws Exception {
	    logger.debug("开始处理模板的Porter");
		// Objects that are not templates, and templates that are not visual, return before any XML
		// is touched.
		if(!(obj instanceof Template)){
			return;
		}
		Template oTemplate = (Template)obj;
		boolean isVisualTemplate = oTemplate.getPropertyAsBoolean("VISUAL", false);
		if(!isVisualTemplate){
			return;
		}
		if(logger.isDebugEnabled()){
	        logger.debug("已经识别为可视化模板" + oTemplate);
		}
		ObjToXmlConverter objToXmlConverter = new ObjToXmlConverter();
		// args must be an array with the child converter at index 0 and the parent XML element at
		// index 1.
		Object[] objs = (Object[])args;
		//用于递归子实例参数.
		BaseObjToXmlConverter converter = (BaseObjToXmlConverter) objs[0];
		//传递过来需要修改的父对象XML元素引用.
		Element templateEl = (Element) objs[1];
		WidgetInstances instances = m_oWidgetInstanceMgr.getWidgetInstances(oTemplate);
		// templateEl now points at the new container, so instances sit under XWCMWIDGETINSTANCES,
		// which is the child name doImport reads back.
		templateEl =templateEl.addElement("XWCMWIDGETINSTANCES");
		for(int i=0, nSize=instances.size(); i<nSize; i++){
			WidgetInstance instance = (WidgetInstance) instances.getAt(i);
			if(instance != null) {
				//将实例及其参数添加进去
				Element el = objToXmlConverter.toXmlElement(instance);
				templateEl.add(el);
				// A null filter asks for all parameters of the instance; they are nested under the
				// instance element through the caller's converter.
				WidgetInstParameters parameters = m_oWidgetInstParameterMgr.getWidgetInstParameters(instance, null);
				converter.addChildElements(el, new Element[]{
						converter.toXmlElement(parameters, null)
				});
			}		
		}
	}

	public void doImport(BaseObj obj, XmlObject xmlObject, Object args)
			throws Exception {
		logger.debug("into template doimport...");
		// obj is cast without a type check, so callers must pass a Template here.
		Template currTemplate = (Template)obj;
		boolean isVisualTemplate = currTemplate.getPropertyAsBoolean("VISUAL", false);
		if(!isVisualTemplate){
			return;
		}
		boolean isFound = false;
        XmlObject xmlObj = null;
        // args holds all imported XML objects; the loop stops at the first one whose template
        // isEquals the current one.
        XmlObject[] xmlObjects = (XmlObject[])args;
        for(int i=0; i<xmlObjects.length; i++){
        	xmlObj = xmlObjects[i];
        	Template template = (Template)xmlObj.getCurrentObj();
        	if(isEquals(currTemplate, template)){
        		isFound = true;
        		break;
        	}		
        }
        if(!isFound || xmlObj==null){
        	return;
        }
        //对于可视化的模板, 应当存在对应的资源实例.
    	XmlObject[] instances = xmlObj.getChild("XWCMWIDGETINSTANCES");
    	// Without exported instances the template keeps its text and gets no new ID.
    	if(instances.length<=0){
    		return;
    	}
    	// A new template needs a real ID first, because each cloned instance is saved under
    	// template.getId().
    	if(currTemplate.getId() == 0) {
    		currTemplate.setNextId();
    	}
    	logger.debug("开始可视化模板的导入处理...");
    	//资源实例相关的处理.
    	m_oInstanceIdMapping = new HashMap();
    	for(int i=0; i<instances.length; i++){
    		WidgetInstance instance = (WidgetInstance)instances[i].getCurrentObj();
    		// The old ID is read before saving, because the clone gets a new ID; exported instance
    		// 12 saved as 57 maps "12" to "57". String keys match the digits captured by the
    		// regex.
    		String sOldInstanceId = String.valueOf(instance.getId());
    		instance = saveNewWidgetInstance(currTemplate, instance);
    		//创建后, 收集新的实例ID, 其实就是一个ID的映射关系.
    		m_oInstanceIdMapping.put( sOldInstanceId, String.valueOf(instance.getId()));
    		//保存该实例导出的参数, 挂在新的实例ID下.
    		XmlObject[] parameters = instances[i].getChild("XWCMWIDGETINSTPARAMETERS");
    		for(int j=0; parameters != null && j<parameters.length; j++){
    			saveWidgetInstParameters(instance, (WidgetInstParameter)parameters[j].getCurrentObj());
    		}
    	}
    	if(logger.isDebugEnabled()){
	        logger.debug("记录的资源实例id映射关系为:");
	        logger.debug(m_oInstanceIdMapping);
    	}
        //资源实例id发生了变化, 那么模板文件的资源实例标签也应该做相应的调整.
    	String sText = replaceWidgetInstId(currTemplate.getText(), m_oInstanceIdMapping);
    	currTemplate.setText(sText);
	}

	/**
	 * Two templates match when they are the same object, share an ID, or share a name within the
	 * same folder ID and folder type.
	 */
	private boolean isEquals(Template one, Template another){
		if(one == another){
			return true;
		}
		if(one.getId()==another.getId()){
			return true;
		}
		if(one.getName().equals(another.getName()) && one.getFolderId() ==another.getFolderId() 
				&& one.getFolderType() == another.getFolderType()){
			return true;
		}
		return false;
	}
	
	/**
	 * 为模板复制并保存一个新的资源实例, 新实例挂在该模板的ID下.
	 * @param template 所属模板
	 * @param instance 导入的原资源实例
	 * @return 新保存的资源实例
	 * @throws WCMException
	 */
	private WidgetInstance saveNewWidgetInstance(Template template, WidgetInstance instance) 
			throws WCMException{
		// The clone is re-homed to the target template and saved as the login user, which gives it
		// its new ID.
		WidgetInstance widgetInstance = m_oWidgetInstanceMgr
				.clone(instance );
		widgetInstance.setTemplateId(template.getId());
		widgetInstance.save(ContextHelper.getLoginUser());
		return widgetInstance;
	}
	
	
	/**
	 * Looks up a parameter with the same name already on the new instance; the first match only
	 * gets its value updated, otherwise the imported parameter is attached to the new instance ID
	 * and saved.
	 */
	private WidgetInstParameter saveWidgetInstParameters(WidgetInstance instance, 
				WidgetInstParameter parameter ) throws WCMException{
		//克隆实例时已经保存了同名参数的, 只修改其值, 以免同名参数重复.
		WCMFilter filter = new WCMFilter(null, "ParamName=?", null);
		filter.addSearchValues(parameter.getParamName());
		WidgetInstParameters savedParameters = m_oWidgetInstParameterMgr.getWidgetInstParameters(instance, filter);
		WidgetInstParameter savedParameter = savedParameters.isEmpty() ? null : (WidgetInstParameter)savedParameters.getAt(0);
		if(savedParameter != null){
			savedParameter.setParamValue(parameter.getParamValue());
			savedParameter.save(ContextHelper.getLoginUser());
			return savedParameter;
		}
		parameter.setWidgetInstId(instance.getId());
		parameter.save(ContextHelper.getLoginUser());
		return parameter;
	}
    /**
     * Case-insensitive; group 1 is the tag text before id=, group 2 the numeric ID, group 3 the
     * rest up to the closing >.
     */
    private static Pattern m_oInstancePattern = Pattern.compile("(?im)(<trs_widget[^>]+)id=[\"\'](\\d+)[\"\']([^>]*>)");
	/**
	 * Copies the text between matches and re-emits each match with its ID mapped and
	 * double-quoted: with 12→57, <trs_widget type='x' id='12'> becomes <trs_widget type='x'
	 * id="57">. Empty input returns "".
	 */
	private String replaceWidgetInstId(String sVisualHtml, 
			Map widgetInstIdMapping){
		if(CMyString.isEmpty(sVisualHtml)){
			return "";
		}
		StringBuffer sbVisualHtml = new StringBuffer(sVisualHtml.length());
        Matcher matcher = m_oInstancePattern.matcher(sVisualHtml);
        int nStartIndex = 0, nEndIndex = 0;
    	while(matcher.find()){
    		nStartIndex = matcher.start();
    		sbVisualHtml.append(sVisualHtml.substring(nEndIndex, nStartIndex));
    		nEndIndex = matcher.end();
    		sbVisualHtml.append( matcher.group(1) );
    		String sInstanceId = matcher.group(2);
    		sbVisualHtml.append("id=\"").append((String)widgetInstIdMapping.get(sInstanceId)).append("\"");
    		sbVisualHtml.append( matcher.group(3));
        }
        // Appends the tail after the last match; with no match nEndIndex is 0, so the whole text
        // is copied.
        if(nEndIndex < sVisualHtml.length()){
        	sbVisualHtml.append(sVisualHtml.substring(nEndIndex));
        }		
        return sbVisualHtml.toString();
	}
	
	public String[] registerTargetClassName() {
		return new String[] { Template.class.getName() };
	}

	

}
