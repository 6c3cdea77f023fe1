/*
 * Creates a channel's own copies of its default website, channel and document templates. Each
 * create method reads the template id stored in a channel property and, when that finds nothing,
 * falls back to system templates from queryDefaultTemplates. The chosen template is cloned into
 * the channel's folder through createTemplate, renamed with the channel name as a prefix, and
 * saved as the logged-in user. When neither route finds a template, the create methods save
 * nothing and return null.
 */
package com.calbedor.gov.sysmgmt.templatemgmt;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

import org.apache.log4j.Logger;

public class GovTemplateMgr {
	private static Logger logger = Logger.getLogger(GovTemplateMgr.class);
	/**
	 * 创建默认站点模板
	 * @param baseChannel
	 * @return
	 * @throws WCMException
	 */
	public Template createDefaultWebSiteTemplate(BaseChannel baseChannel) throws WCMException {
		Template defaultTemplate = getDefaultWebSiteTemplate(baseChannel);
		if(defaultTemplate == null){	//默认模版不存在，则在系统默认概览模版中查找名称含“站点”的模版
			Templates defaultTemplates = queryDefaultTemplates(1);
			// The scan follows query order and keeps the first match. If no name contains the
			// word, the template stays null and the method returns null.
			for (int i = 0; i < defaultTemplates.size(); i++) {
				Template template = (Template) defaultTemplates.getAt(i);
				if(template.getName().contains("站点")){
					defaultTemplate = template;
					break;
				}
			}
		}
		Template currentWebSiteTemplate = createTemplate(defaultTemplate, baseChannel);
		if(currentWebSiteTemplate != null){
			// The clone keeps the source name, so a channel named News and a source named 首页 give
			// "[News]首页". Saving happens only here, not in createTemplate.
			currentWebSiteTemplate.setName("["+baseChannel.getName()+"]" + currentWebSiteTemplate.getName());
			currentWebSiteTemplate.save(getLoginUser());
		}
		return currentWebSiteTemplate;
	}
	
	/**
	 * 创建默认栏目模板
	 * @param baseChannel
	 * @return
	 * @throws WCMException
	 */
	public Template createDefaultChannelTemplate(BaseChannel baseChannel) throws WCMException {
		Template defaultTemplate = getDefaultChannelTemplate(baseChannel);
		if(defaultTemplate == null){	//默认模版不存在，则在系统默认概览模版中查找名称含“栏目”的模版
			Templates defaultTemplates = queryDefaultTemplates(1);
			for (int i = 0; i < defaultTemplates.size(); i++) {
				Template template = (Template) defaultTemplates.getAt(i);
				if(template.getName().contains("栏目")){
					defaultTemplate = template;
					break;
				}
			}
		}
		Template currentChannelTemplate = createTemplate(defaultTemplate, baseChannel);
		if(currentChannelTemplate != null){
			currentChannelTemplate.setName("["+baseChannel.getName()+"]" + currentChannelTemplate.getName());
			currentChannelTemplate.save(getLoginUser());
		}
		return currentChannelTemplate;

	}
	
	/**
	 * 创建默认文章模板
	 * @param baseChannel
	 * @return
	 * @throws WCMException
	 */
	public Template createDefaultDocTemplate(BaseChannel baseChannel) throws WCMException {
		Template defaultTemplate = getDefaultDocTemplate(baseChannel);
		if(defaultTemplate==null){	//默认模板不存在，则采用系统默认细览模版中的第一个
			Templates defaultTemplates = queryDefaultTemplates(2);
			// An empty list leaves the template null, so nothing is cloned or saved.
			defaultTemplate = defaultTemplates.isEmpty() ? null:(Template)defaultTemplates.getAt(0);
		}
		Template currentDocTemplate = createTemplate(defaultTemplate, baseChannel);
		if(currentDocTemplate != null){
			currentDocTemplate.setName("["+baseChannel.getName()+"]" + currentDocTemplate.getName());
			currentDocTemplate.save(getLoginUser());
		}
		return currentDocTemplate;
	}
	
	/**
	 * Returns an unsaved clone whose folder and root both point at the channel's id, while keeping
	 * the source's folder and root types. A null source gives null.
	 */
	private Template createTemplate(Template defaultTemplate,BaseChannel baseChannel) throws WCMException {
		if(defaultTemplate == null)return null;
		Template currentTemplate = (Template)defaultTemplate.cloneToNewObj();
		currentTemplate.setFolder(defaultTemplate.getFolderType(), baseChannel.getId(),
				defaultTemplate.getRootType(), baseChannel.getId());
		return currentTemplate;
	}
	
	/**
	 * 获取站点属性【默认模板】
	 * @param baseChannel
	 * @return
	 * @throws WCMException
	 */
	public Template getDefaultWebSiteTemplate(BaseChannel baseChannel) throws WCMException{
		// A missing property reads as id 0. Callers treat a null result as meaning no template is
		// configured.
		return Template.findById(baseChannel.getPropertyAsInt("OUTLINETEMPLATE", 0));
	}
	
	/**
	 * 获取栏目属性【默认模板】
	 * @param baseChannel
	 * @return
	 * @throws WCMException
	 */
	public Template getDefaultChannelTemplate(BaseChannel baseChannel) throws WCMException{
		return Template.findById(baseChannel.getPropertyAsInt("CHNLOUTLINETEMP", 0));
	}
	
	/**
	 * 获取文档属性【默认模板】
	 * @param baseChannel
	 * @return
	 * @throws WCMException
	 */
	public Template getDefaultDocTemplate(BaseChannel baseChannel) throws WCMException{
		return Template.findById(baseChannel.getPropertyAsInt("DETAILTEMPLATE", 0));
	}
	
	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}
	
	/**
	 * Lists the system default templates of one type. Types 1 and 2 match the outline and detail
	 * values in TempTypeEnum. Only templates stored with folder type 103 and folder id 0 are
	 * returned.
	 */
	public Templates queryDefaultTemplates(int templateType) throws WCMException{
		WCMFilter filter = new WCMFilter("", " TEMPTYPE = ? AND FOLDERTYPE = ? AND FOLDERID = ? ", "");
		filter.addSearchValues(templateType);
		filter.addSearchValues(103);
		//默认模板工作目录为0
		filter.addSearchValues(0);
		return Templates.openWCMObjs(null, filter);
	}
}
