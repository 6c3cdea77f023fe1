/*
 * Template operations for the logged-in user go through this service. Each call checks its
 * arguments and the user's rights through AuthServer, then hands the work to TemplateMgr,
 * TemplateEmployMgr, TemplateArgumentMgr, the importer/exporter, TemplateNestMgr or
 * TemplateCacheMgr. Overloads funnel down to one core method: an id string becomes a Templates
 * collection, which loops over single templates, and a numeric id is resolved with findById. Save,
 * delete and the imports open a LogServer record before calling the manager and close it as
 * succeeded or failed; failures come back wrapped in a new WCMException. The three manager fields
 * are set once in the constructor and shared by every call, and addNestedParameters locks on the
 * service instance.
 */
package com.calbedor.service.impl;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.tagparser.TemplateParameterList;
import com.calbedor.components.common.publish.domain.template.TemplateArgumentMgr;
import com.calbedor.components.common.publish.domain.template.TemplateCacheMgr;
import com.calbedor.components.common.publish.domain.template.TemplateEmployMgr;
import com.calbedor.components.common.publish.domain.template.TemplateExporter;
import com.calbedor.components.common.publish.domain.template.TemplateImporter;
import com.calbedor.components.common.publish.domain.template.TemplateMgr;
import com.calbedor.components.common.publish.domain.template.TemplateNestMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.TemplateArgument;
import com.calbedor.components.common.publish.persistent.template.TemplateArguments;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMDatainvalidException;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.log.LogServer;
import com.calbedor.infra.util.Reports;
import com.calbedor.service.ITemplateService;

import java.util.Iterator;
import java.util.List;

/**
 * Stateless apart from the three manager fields; the acting user is read from ContextHelper on
 * each call rather than stored.
 */
public class TemplateService implements ITemplateService{

	/**
	 * Used by preview, redistributeAppendixes, getManagedTemplates and getOptionalTemplates; save
	 * and delete fetch their own TemplateMgr through getTemplateMgr instead.
	 */
	private TemplateMgr m_oTemplateMgr = null;

	/**
	 * Handles which templates channels, sites and documents use, both reading and setting them.
	 */
	private TemplateEmployMgr m_oEmployMgr = null;

	/**
	 * Target of the template argument methods, which call it with no checks of their own.
	 */
	private TemplateArgumentMgr m_oArgumentMgr = null;

	/**
	 * Each manager comes from DreamFactory by id string; the cast fails with ClassCastException if
	 * the factory returns another type.
	 */
	public TemplateService(){
		m_oArgumentMgr = (TemplateArgumentMgr)DreamFactory.createObjectById("TemplateArgumentMgr");
		m_oTemplateMgr = (TemplateMgr)DreamFactory.createObjectById("TemplateMgr");
		m_oEmployMgr = (TemplateEmployMgr)DreamFactory.createObjectById("TemplateEmployMgr");
	}

	/**
	 * Read on every call, so rights checks and log records use whoever is logged in when the
	 * method runs.
	 */
	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	/**
	 * Checks the save right, opens a log record, saves through a fresh TemplateMgr and closes the
	 * record; isPublish and nSource are passed through unchanged.
	 */
	public Template save(Template oTemplate,boolean isPublish,int nSource) throws WCMException {
		if (oTemplate == null) {
			throw new WCMException(10, 
					I18NMessage.get(TemplateService.class, "TemplateService.label1", "当前模板为空，无法保存！"));
		}
		// Stays 0 if the failure happens before startRecord, for example a failed rights check,
		// and that 0 is still handed to endRecordFailedOperation.
		long optId = 0;
		Template oOrigin = oTemplate;
		try {
			oTemplate = transformVO2PO(oTemplate);
			// New templates need right code 21, existing ones 23; add mode decides which.
			int nRight = (oTemplate.isAddMode()) ? 21 : 23;
			if (!AuthServer.hasRight(getLoginUser(), oTemplate, nRight)) {
				throw new WCMException(1002,
						I18NMessage.get(TemplateService.class, "TemplateService.label2", "对不起,您无权保存当前模板!"));
			}
			TemplateMgr oMgr = getTemplateMgr();
			String logOpc = (oTemplate.isAddMode()) ? "TEMPLATE_ADD" : "TEMPLATE_EDIT";
			String logTitle = I18NMessage.get(TemplateService.class, "TemplateService.label3", "保存[") + oTemplate + "]";
			optId = LogServer.startRecord(getLoginUser().getName(), logOpc, logTitle, oTemplate);
			Template oTemplPO = oMgr.save(oTemplate, "", isPublish, nSource);
			LogServer.endRecordSucceedOperation(optId);
			return oTemplPO;
		} catch (WCMException wcme) {
			LogServer.endRecordFailedOperation(optId, wcme);
			throw new WCMException(1100,
					I18NMessage.get(TemplateService.class, "TemplateService.label4", "保存当前模板发生异常!"), wcme);
		} catch (Exception e) {
			LogServer.endRecordFailedOperation(optId, e);
			throw new WCMException(0, 						
					I18NMessage.get(TemplateService.class, "TemplateService.label4", "保存当前模板发生异常!"), e);
		}
	}

	/**
	 * Shortcut that saves with isPublish true and source 2.
	 */
	public Template save(Template oTemplate) throws WCMException {		
		return this.save(oTemplate,true,2);
	}

	/**
	 * An empty or null id string fails with code 10; otherwise the ids are resolved for the login
	 * user and deleted as a collection.
	 */
	public boolean delete(String strTemplateIds) throws WCMException {
		if (strTemplateIds == null || strTemplateIds.length() == 0) {
			throw new WCMException(10,
					I18NMessage.get(TemplateService.class, "TemplateService.label5", "无效的TemplateId序列,无法继续操作!"));
		}
		Templates templs = Templates.findByIds(this.getLoginUser(),strTemplateIds);
		return this.delete(templs);
	}

	/**
	 * Deletes the templates in index order and stops at the first one whose delete returns false,
	 * throwing 1100 with that template's name.
	 */
	public boolean delete(Templates oTemplates) throws WCMException {
		if(oTemplates == null){
			throw new WCMException(10,
					I18NMessage.get(TemplateService.class, "TemplateService.label6", "无效的当前模板集合,无法删除!"));
		}
		for(int i = 0; i < oTemplates.size(); i++){
			Template oTemplate = (Template)oTemplates.getAt(i);
			if(!this.delete(oTemplate)){
				throw new WCMException(1100, 
						I18NMessage.get(TemplateService.class, "TemplateService.label7", "删除Template[") 
						+ oTemplate.getName() + I18NMessage.get(TemplateService.class, "TemplateService.label8", "]失败,中止操作"));
			}
		}
		// Reached only when every delete returned true; an empty collection also returns true.
		return true;
	}

	/**
	 * Ids of zero or below fail with code 10, for example -3 gives a message containing -3.
	 */
	public boolean delete(int nTemplateId) throws WCMException {
		if (nTemplateId <= 0) {
			throw new WCMException(10,
					I18NMessage.get(TemplateService.class, "TemplateService.label9", "无效的TemplateId[") 
					+ nTemplateId + I18NMessage.get(TemplateService.class, "TemplateService.label10", "],Id应该大于0"));
		}
		Template oTemplate = Template.findById(nTemplateId);
		// A template that no longer exists counts as deleted and returns true without a rights
		// check or log record.
		if(oTemplate == null) return true;
		return this.delete(oTemplate);
	}

	/**
	 * Needs right code 22 on the template itself; the manager's boolean result is returned as is.
	 */
	public boolean delete(Template oTemplate) throws WCMException {
		if (oTemplate == null) {
			throw new WCMException(10, 
					I18NMessage.get(TemplateService.class, "TemplateService.label11", "无效的当前模板,无法删除!"));
		}	
		if (!AuthServer.hasRight(this.getLoginUser(), oTemplate, 22)) {
			throw new WCMException(1002,
					I18NMessage.get(TemplateService.class, "TemplateService.label12", "对不起,您没有删除模板的权限!"));
		}
		String logTitle = I18NMessage.get(TemplateService.class, "TemplateService.label13", "删除[") + oTemplate + "]";
		long optId = 0, nErrCode = 0;
		try {
			TemplateMgr oMgr = this.getTemplateMgr();
			optId = LogServer.startRecord(getLoginUser().getName(), "TEMPLATE_DEL", logTitle, oTemplate);
			boolean ret = oMgr.delete(oTemplate);
			LogServer.endRecordSucceedOperation(optId);

			return ret;
		} catch (WCMException wcme) {
			LogServer.endRecordFailedOperation(optId, wcme);
			throw new WCMException(1100, 
					I18NMessage.get(TemplateService.class, "TemplateService.label14", "删除当前模板出错!"), wcme);
		} catch (Exception e) {
			LogServer.endRecordFailedOperation(optId, e);
			throw new WCMException(0, 
					I18NMessage.get(TemplateService.class, "TemplateService.label14", "删除当前模板出错!"), e);
		}
	}

	/**
	 * Returns the same object it is given, so save works on the caller's template instance.
	 */
	private Template transformVO2PO(Template oNewTemplate) {
		return oNewTemplate;
	}

	/**
	 * Fails with 200006 when none of the ids resolve to a template the user can see, before any
	 * rights check runs.
	 */
	public String export(String strTemplateIds) throws WCMException {
		if (strTemplateIds == null || strTemplateIds.length() == 0) {
			throw new WCMException(10,
					I18NMessage.get(TemplateService.class, "TemplateService.label15", "无效的模板Id序列!"));
		}
		Templates templs = Templates.findByIds(this.getLoginUser(), strTemplateIds);
		if(templs.isEmpty()){
			throw new WCMException(200006,I18NMessage.get(TemplateService.class, "TemplateService.label16", "没有找到模板!"));
		}
		return this.export(templs);
	}
	
	/**
	 * Every non-null template must grant right 24; one refusal stops the export before
	 * TemplateExporter runs. Null entries are skipped in the check but stay in the collection
	 * passed on.
	 */
	public String export(Templates templs) throws WCMException {
		if (templs == null || templs.isEmpty()) {
			throw new WCMException(10,
					"Templates collection could not be empty!");
		}
		for(int i = 0; i < templs.size(); i++){
			Template template = (Template)templs.getAt(i);
			if(template == null) continue;
			if(!AuthServer.hasRight(this.getLoginUser(), template, 24)) {
				throw new WCMException(1002, 
						I18NMessage.get(TemplateService.class, "TemplateService.label17", "对不起,您无权导出指定的模板!"));
			}
		}
		TemplateExporter oTemplateExporter = new TemplateExporter();
		return oTemplateExporter.export(templs);
	}

	/**
	 * The id is turned into a string such as "7" so the lookup and the empty check of the string
	 * overload apply.
	 */
	public String export(int nTemplateId) throws WCMException {
		if (nTemplateId <= 0) {
			throw new WCMException(10,
					I18NMessage.get(TemplateService.class, "TemplateService.label18", "无效的模板Id[") + nTemplateId +
					I18NMessage.get(TemplateService.class, "TemplateService.label19", "],不能完成导出!"));
		}
		return this.export(new Integer(nTemplateId).toString());
	}

	/**
	 * Wraps a single template in a new collection so it goes through the same rights loop as a
	 * batch.
	 */
	public String export(Template oTemplate) throws WCMException {
		if (oTemplate == null) {
			throw new WCMException(10,
					I18NMessage.get(TemplateService.class, "TemplateService.label20", "无效的模板,无法导出!"));
		}
		Templates templs = Templates.createNewInstance(this.getLoginUser());
		templs.addElement(oTemplate);
		return this.export(templs);
	}

	/**
	 * Unknown ids fail with 200006; valid ones go on to the template overload.
	 */
	public String preview(int nTemplateId) throws WCMException {
		if (nTemplateId <= 0) {
			throw new WCMException(10, 
					I18NMessage.get(TemplateService.class, "TemplateService.label21", "无效的频道id[") + nTemplateId + "]!");
		}
		
		Template template = Template.findById(nTemplateId);
		if (template == null) {
		     throw new WCMException(200006, 
		    		 I18NMessage.get(TemplateService.class, "TemplateService.label22", "没有找到指定的模板!"));
		}
		
		return preview(template);
	}
	
	/**
	 * Unlike export, the right is checked on the template's folder chain, not on the template.
	 */
	public String preview(Template template) throws WCMException {
		if (template == null) {
			throw new WCMException(10, "Valid template required!");
		}
		validateRight(template, 24, 
				I18NMessage.get(TemplateService.class, "TemplateService.label23", "预览模板"));
		
		return m_oTemplateMgr.preview(template);
	}

	/**
	 * Right 21 is checked on the target object, and a refusal uses code 10 rather than 1002.
	 */
	public Reports importFromZip(CMSObj oTargetObj, String strFileName,
			int nImportType, int nImportReplace, String[] strBakPaths)
			throws WCMException {
		if (!AuthServer.hasRight(this.getLoginUser(), oTargetObj,
				21)) {
			throw new WCMException(10,I18NMessage.get(TemplateService.class, "TemplateService.label24", "您暂时无权导入模板！"));
		}

		long optId = 0;
		try {
			TemplateImporter oImporter = new TemplateImporter();
			// The target must convert to an IPublishFolder; otherwise the ClassCastException is
			// caught below and wrapped.
			IPublishFolder oFolder = (IPublishFolder) PublishElementFactory
					.makeElementFrom(oTargetObj);
			
			// The log text joins the user object's string form with the target's, while the record
			// itself is keyed by the user name.
			String sLog = getLoginUser()+ I18NMessage.get(TemplateService.class, "TemplateService.label25", "批量导入模板到[")
					+ oTargetObj + "]";
			optId = LogServer.startRecord(getLoginUser().getName(),"TEMPLATE_IMPORT",sLog, oTargetObj);
			Reports oReports = oImporter.importFromZip(oFolder, strFileName,
					nImportType, nImportReplace, strBakPaths);
			LogServer.endRecordSucceedOperation(optId);
			return oReports;
		} catch (Exception e) {
			LogServer.endRecordFailedOperation(optId, e);
			throw new WCMException(1100,
					"Failed to import templates from zip file " + strFileName,
					e);
		}
	}

	/**
	 * Same rights and log pattern as importFromZip, for one HTML file whose template name is
	 * supplied by the caller.
	 */
	public Reports importFromHTML(CMSObj oTargetObj, String strFileName,
			int nImpReplace, String strTemplateName) throws WCMException {
		if (!AuthServer.hasRight(this.getLoginUser(), oTargetObj,
				21)) {
			throw new WCMException(10,I18NMessage.get(TemplateService.class, "TemplateService.label24", "您暂时无权导入模板！"));
		}

		long optId = 0;
		try {
			TemplateImporter oImporter = new TemplateImporter();
			IPublishFolder oFolder = (IPublishFolder) PublishElementFactory
					.makeElementFrom(oTargetObj);
			
			String sLog = getLoginUser()+ I18NMessage.get(TemplateService.class, "TemplateService.label26", "导入单个HTML模板到[")
					+ oTargetObj + "]";
			optId = LogServer.startRecord(getLoginUser().getName(),"TEMPLATE_IMPORT",sLog, oTargetObj);

			Reports oReports = oImporter.importFromHTML(oFolder, strFileName,
					nImpReplace, strTemplateName);
			LogServer.endRecordSucceedOperation(optId);
			return oReports;
		} catch (Exception e) {
			LogServer.endRecordFailedOperation(optId, e);
			throw new WCMException(
					1100,
					"Failed to import template from HTML file " + strFileName, e);
		}
	}

	/**
	 * Only a null name is refused; there is no rights check or log record here.
	 */
	public String[] extractTemplateNamesFromZip(String sZipFileName)
			throws WCMException {
		if (sZipFileName == null) {
			throw new WCMException(10,I18NMessage.get(TemplateService.class, "TemplateService.label27", "文件名为空，无法得到模板名称！"));
		}
		
		TemplateImporter oImporter = new TemplateImporter();
		return oImporter.extractTemplateNamesFromZip(sZipFileName);
	}

	/**
	 * The object must convert to a publish folder; every failure, including WCMException, is
	 * rewrapped as 1100.
	 */
	public Reports redistributeAppendixes(CMSObj oObj,boolean bRefreshZip) throws WCMException {
		if(oObj == null) throw new WCMException(10,I18NMessage.get(TemplateService.class, "TemplateService.label28", "指定的站点/频道无效！"));
		
		try{
			Templates templs = null;
			IPublishFolder folder = (IPublishFolder)PublishElementFactory.makeElementFrom(oObj);
			return m_oTemplateMgr.redistributeAppendixes(folder, bRefreshZip);
		}catch(Exception wcme){
			throw new WCMException(1100, 
					"Failed to fetch the managed templates in the channel/site!", wcme);
		}		
	}

	/**
	 * Thin wrapper: null gives code 10, any manager failure gives 1100.
	 */
	public Template getDetailTemplate(IPublishElement channel) throws WCMException {
		if(channel == null) throw new WCMException(10,I18NMessage.get(TemplateService.class, "TemplateService.label29", "频道为空，无法得到其细览模板！"));
		
		try{
			return m_oEmployMgr.getDetailTemplate(channel);
		}catch(Exception wcme){
			throw new WCMException(1100,
					"Failed to get the detail template of the specified channel.",wcme);
		}				
	}

	/**
	 * Returns whatever the employ manager gives, which getTemplateParameters then checks for null.
	 */
	public Templates getOutlineTemplates(IPublishFolder channel)
			throws WCMException {
		if(channel == null) throw new WCMException(10,I18NMessage.get(TemplateService.class, "TemplateService.label30", "频道/站点为空，无法得到其概览模板！"));
		
		try{
			return m_oEmployMgr.getOutlineTemplates(channel);
		}catch(Exception wcme){
			throw new WCMException(1100, 
					"Failed to get the outline template of the specified folder.", wcme);
		}
	}

	/**
	 * A new lookup on every call, so save and delete do not use the m_oTemplateMgr field.
	 */
	private TemplateMgr getTemplateMgr() {
		return (TemplateMgr)DreamFactory.createObjectById("TemplateMgr");
	}

	/**
	 * bAppendChildren is passed straight to the employ manager.
	 */
	public void setDetailTemplate(IPublishFolder channel, int nTemplateId,boolean bAppendChildren) throws WCMException {
		if(channel == null) throw new WCMException(10,I18NMessage.get(TemplateService.class, "TemplateService.label31", "频道为空，无法设定概览模板！"));
		
		try{
			m_oEmployMgr.setDetailTemplate(channel, nTemplateId, bAppendChildren);
		}catch(Exception wcme){
			throw new WCMException(1100, 
					"Failed to set the detail template of the channel", wcme);
		}		
	}

	public void setOutlineTemplates(IPublishFolder channel, String sTemplateIds, boolean bAppendChildren) throws WCMException {
		if(channel == null) throw new WCMException(10,I18NMessage.get(TemplateService.class, "TemplateService.label30", "频道/站点为空，无法得到其概览模板！"));
		
		try{
			m_oEmployMgr.setOutlineTemplates(channel, sTemplateIds, bAppendChildren);
		}catch(Exception wcme){
			throw new WCMException(1100, 
				"Failed to set the outline template of the channel/site", wcme);
		}
	}

	/**
	 * Sets the document's template with the append-children flag fixed to false.
	 */
	public void setDetailTemplate(IPublishContent oContent, int nTemplateId, int nSource)throws WCMException {
		if(oContent == null){
			throw new WCMException(10,I18NMessage.get(TemplateService.class, "TemplateService.label32", "传入无效的参数，文档为空，无法为其设定模板！"));
		}
		try {
			m_oEmployMgr.setDetailTemplate(oContent, nTemplateId, false, nSource);
		} catch (Exception wcme) {
			throw new WCMException(1100, 
				"Failed to set the detail template of the document.", wcme);
		}
	}

	/**
	 * Uses source 2, the same default as the one-argument save.
	 */
	public void setDetailTemplate(IPublishContent oContent, int nTemplateId)throws WCMException {
		this.setDetailTemplate(oContent,nTemplateId,2);
	}

	/**
	 * Converts the site or channel to a publish folder before asking TemplateMgr, so a non-folder
	 * object fails as 1100.
	 */
	public Templates getManagedTemplates(CMSObj oObj, int nTmplType,WCMFilter oFilter, boolean bExcludeOutline) throws WCMException {
		if(oObj == null) throw new WCMException(10,I18NMessage.get(TemplateService.class, "TemplateService.label28", "指定的站点/频道无效！"));
		
		try{
			IPublishFolder folder = (IPublishFolder)PublishElementFactory.makeElementFrom(oObj);
			return m_oTemplateMgr.getManagedTemplates(folder, nTmplType, oFilter, bExcludeOutline);
		}catch(Exception wcme){
			throw new WCMException(1100, 
				"Failed to fetch the managed templates in the channel/site!",wcme);
		}
		
	}

	/**
	 * A null folder is refused with WCMDatainvalidException; other failures carry the folder's
	 * info text in the message.
	 */
	public Templates getOptionalTemplates(IPublishFolder ofolder, int nTmplType,WCMFilter oFilter, boolean bExcludeOutline) throws WCMException {
		if (ofolder == null) {
			throw new WCMDatainvalidException(I18NMessage.get(TemplateService.class, "TemplateService.label33", "没有指定Folder!"));
		}
		
		try{
			return m_oTemplateMgr.getOptionalTemplates(ofolder, nTmplType, oFilter, bExcludeOutline);
		}catch(Exception wcme){
			throw new WCMException(1100, I18NMessage.get(TemplateService.class, "TemplateService.label34", "获取指定")
				+ ofolder.getInfo() + I18NMessage.get(TemplateService.class, "TemplateService.label35", "下可选的模板集合失败！!"), wcme);
		}
	}

	/**
	 * Gets a new TemplateNestMgr from the factory on every call; this and getTemplatesNested
	 * differ only in the manager method they call.
	 */
	public Templates getNestedTemplates(Template oTemplate) throws WCMException {
		if (oTemplate == null) {
			throw new WCMException(10, "Valid template required!");
		}
		return ((TemplateNestMgr)DreamFactory.createObjectById("TemplateNestMgr")).getNestedTemplates(oTemplate);
	}

	public Templates getTemplatesNested(Template oTemplate) throws WCMException {
		if (oTemplate == null) {
			throw new WCMException(10, "Valid template required!");
		}
		return ((TemplateNestMgr)DreamFactory.createObjectById("TemplateNestMgr")).getTemplatesNested(oTemplate);
	}

	/**
	 * Right 24 on the template is needed to list its employers of the given type.
	 */
	public List getTemplateEmployers(Template template, int nType) throws WCMException{
		if (template == null) {
			throw new WCMException(10, "Valid template required!");
		}
		
		if(!AuthServer.hasRight(this.getLoginUser(),template,24)){
		    throw new WCMException(1002, I18NMessage.get(TemplateService.class, "TemplateService.label36", "对不起,您无权查看模板的使用者列表!"));
		}

		return m_oEmployMgr.getEmployers(template,nType);
	}
		
	/**
	 * Same rights check, but passes null instead of a type to the employ manager.
	 */
	public List getTemplateEmployers(Template oTemplate) throws WCMException {
		if (oTemplate == null) {
			throw new WCMException(10, "Valid template required!");
		}
		
		if(!AuthServer.hasRight(this.getLoginUser(),oTemplate,24)){
			   throw new WCMException(1002, I18NMessage.get(TemplateService.class, "TemplateService.label36", "对不起,您无权查看模板的使用者列表!"));
			}

		return m_oEmployMgr.getEmployers(oTemplate,null);
	}

	/**
	 * cid is used as a WebSite id when looking up the folder, and the name is then resolved
	 * through the template cache.
	 */
	public Template findByName(int cid, String sName) throws WCMException {
		TemplateCacheMgr oCacheMgr = (TemplateCacheMgr)DreamFactory.createObjectById("TemplateCacheMgr");
		return oCacheMgr.lookupByName((IPublishFolder)PublishElementFactory.lookupElement(WebSite.OBJ_TYPE,cid),sName);
	}

	public TemplateArguments getTemplateArguments(IPublishElement element) throws WCMException{
		return m_oArgumentMgr.getArguments(element);
	}

	public boolean deleteTemplateArgument(TemplateArgument tplArg) throws WCMException{
		return m_oArgumentMgr.delete(tplArg);
	}

	/**
	 * Null entries are skipped; the first argument whose delete returns false stops the loop with
	 * 1100 and that argument's name.
	 */
	public void deleteTemplateArguments(TemplateArguments tplArgs) throws WCMException{
		if(tplArgs == null){
			throw new WCMException(10,
					I18NMessage.get(TemplateService.class, "TemplateService.label37", "无效的模板参数集合,无法删除!"));
		}
		for(int i = 0; i < tplArgs.size(); i++){
			TemplateArgument oTmplArg = (TemplateArgument)tplArgs.getAt(i);
			if(oTmplArg!=null && !this.deleteTemplateArgument(oTmplArg)){
				throw new WCMException(1100, 
						I18NMessage.get(TemplateService.class, "TemplateService.label7", "删除Template[") 
						+ oTmplArg.getArgumentName() + I18NMessage.get(TemplateService.class, "TemplateService.label8", "]失败,中止操作"));
			}
		}
	}

	public TemplateArgument saveTemplateArgument(TemplateArgument tplArg) throws WCMException {
		return m_oArgumentMgr.save(tplArg);
	}
	
	/**
	 * Merges parameters into a list created with true: outline templates last to first, then the
	 * detail template. A non-folder skips the outline step, and a null element fails in
	 * getDetailTemplate with code 10.
	 */
	public TemplateParameterList getTemplateParameters(IPublishElement element) throws WCMException{
		TemplateParameterList ret = new TemplateParameterList(true);
		if(element instanceof IPublishFolder){
			Templates templs = getOutlineTemplates((IPublishFolder)element);
			if(templs!=null){
				Template template = null;
				TemplateParameterList paramList = null;
				// Walking backwards means a list of outline templates A, B, C is merged as C, B,
				// A.
				for(int i=templs.size()-1; i>=0; i--){
					template = (Template)templs.getAt(i);
					if(template!=null){
						paramList = (template).getTemplateParameters();
						ret.addParameterList(paramList);
					}
				}
			}
		}
		Template template = getDetailTemplate(element);
		if(template!=null){
			TemplateParameterList paramList = (template).getTemplateParameters();
			ret.addParameterList(paramList);
		}
		return ret;
	}

	/**
	 * Same merge order as the overload above, but null parameter lists are skipped and each
	 * template's nested templates are resolved before its list is merged.
	 */
	public TemplateParameterList getTemplateParameters(IPublishElement element,boolean bForPage) throws WCMException{
		TemplateParameterList ret = new TemplateParameterList(true);
		TemplateParameterList paramList = null;
		Template template = null;
		if(element instanceof IPublishFolder){
			Templates templs = getOutlineTemplates((IPublishFolder)element);
			if(templs!=null){
				for(int i=templs.size()-1; i>=0; i--){
					template = (Template)templs.getAt(i);
					if(template!=null){
						paramList = (template).getTemplateParameters();
						if(paramList!=null){
							addNestedParameters(element,template,paramList);
							ret.addParameterList(paramList);
						}
					}
				}
			}
		}
		template = getDetailTemplate(element);
		if(template!=null){
			paramList = (template).getTemplateParameters();
			if(paramList!=null){
				addNestedParameters(element,template,paramList);
				ret.addParameterList(paramList);
			}
		}
		return ret;
	}
	
	/**
	 * Resolves each nested template of the given template for the element and loads its
	 * parameters; paramList is only read for its parsed flag, never changed here.
	 */
	public void addNestedParameters(IPublishElement element, Template template, TemplateParameterList paramList){
		if(paramList.getNestParsed()) return; //已经是解析过的
		
		// The parsed flag is tested before the lock, so two threads can both reach this block for
		// the same list.
		synchronized(this){
			Iterator it = template.iterateNestedIdentity();
			if(it==null) return; //没有嵌套内置
			String identity = null;
			Template nestedTplt = null;
			while(it.hasNext()){
				identity = (String)it.next();
				nestedTplt = template.getNestedTemplate(element,identity);
				// The returned list is not merged into paramList; only the call on the nested
				// template matters.
				nestedTplt.getTemplateParameters(); //强行获取模板参数
			}
		}
	}
	
	/**
	 * Grants access if the user holds the right on the template's folder or any ancestor. For a
	 * channel under a root site, the channel is checked first, then the site, and the walk then
	 * stops.
	 */
	private void validateRight(Template template, int rightId, String op) throws WCMException{
		IPublishFolder folder = template.getFolder();
		// A template without a folder fails with 200006 before any right is checked.
		if(folder==null) throw new WCMException(200006, I18NMessage.get(TemplateService.class, "TemplateService.label38", "模板所属栏目没有找到！"));
		if(AuthServer.hasRight(this.getLoginUser(),folder.getSubstance(),rightId)) return;
		folder = folder.getParent();
		while(folder!=null){	      
			if(AuthServer.hasRight(this.getLoginUser(),folder.getSubstance(),rightId)) return;
			// Stops after checking a root folder even if it still reports a parent.
			if(folder.isRoot()) break;
			folder = folder.getParent();

		}
		// Reached only when no folder in the chain granted the right; op names the refused action
		// in the message.
		throw new WCMException(1002,   
				I18NMessage.get(TemplateService.class, "TemplateService.label39", "对不起,您无权") + op + "!");
	}

}
