package com.calbedor.service;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.tagparser.TemplateParameterList;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.TemplateArgument;
import com.calbedor.components.common.publish.persistent.template.TemplateArguments;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.Reports;
import java.util.List;

/**
 * 模板相关的服务接口（实现类TemplateService）
 */
public interface ITemplateService {
	/**
	 * isPublish and nSource are given explicitly here; the one-argument overload takes only the
	 * template.
	 */
	public Template save(Template oTemplate,boolean isPublish,int nSource) throws WCMException;

	public Template save(Template oTemplate) throws WCMException;

	public boolean delete(String strTemplateIds) throws WCMException;

	public boolean delete(Templates oTemplates) throws WCMException;

	public boolean delete(int nTemplateId) throws WCMException;

	public boolean delete(Template oTemplate) throws WCMException;

	/**
	 * Export overloads accept an ids String, a Templates set, an int id or a Template, and each
	 * returns a String.
	 */
	public String export(String strTemplateIds) throws WCMException;

	public String export(Templates templs) throws WCMException;

	public String export(int nTemplateId) throws WCMException;

	public String export(Template oTemplate) throws WCMException;

	public String preview(int nTemplateId) throws WCMException;

	public String preview(Template template) throws WCMException;

	/**
	 * strBakPaths is an array passed beside the target object, zip file name, import type and
	 * replace flag.
	 */
	public Reports importFromZip(CMSObj oTargetObj, String strFileName, int nImportType, int nImportReplace, String[] strBakPaths) throws WCMException;

	public Reports importFromHTML(CMSObj oTargetObj, String strFileName, int nImpReplace, String strTemplateName) throws WCMException;

	/**
	 * Reads template names from the zip named by sZipFileName and returns them as a String array.
	 */
	public String[] extractTemplateNamesFromZip(String sZipFileName) throws WCMException;

	public Reports redistributeAppendixes(CMSObj oObj,boolean bRefreshZip) throws WCMException;

	public Template getDetailTemplate(IPublishElement channel) throws WCMException;

	public Templates getOutlineTemplates(IPublishFolder channel) throws WCMException;

	/**
	 * Folder overloads take bAppendChildren; content overloads take nSource instead.
	 */
	public void setDetailTemplate(IPublishFolder channel, int nTemplateId,boolean bAppendChildren) throws WCMException;

	public void setOutlineTemplates(IPublishFolder channel, String sTemplateIds, boolean bAppendChildren) throws WCMException;

	public void setDetailTemplate(IPublishContent oContent, int nTemplateId, int nSource) throws WCMException;

	public void setDetailTemplate(IPublishContent oContent, int nTemplateId) throws WCMException;

	public Templates getManagedTemplates(CMSObj oObj, int nTmplType,WCMFilter oFilter, boolean bExcludeOutline) throws WCMException;

	public Templates getOptionalTemplates(IPublishFolder ofolder, int nTmplType,WCMFilter oFilter, boolean bExcludeOutline) throws WCMException;

	/**
	 * getNestedTemplates and getTemplatesNested share parameter and return types. The names differ
	 * only in word order, so check which one is meant.
	 */
	public Templates getNestedTemplates(Template oTemplate) throws WCMException;

	public Templates getTemplatesNested(Template oTemplate) throws WCMException;

	public List getTemplateEmployers(Template template, int nType) throws WCMException;

	public List getTemplateEmployers(Template oTemplate) throws WCMException;

	/**
	 * cid is an int; the name is passed as a String.
	 */
	public Template findByName(int cid, String sName) throws WCMException;

	public TemplateArguments getTemplateArguments(IPublishElement element) throws WCMException;

	public TemplateArgument saveTemplateArgument(TemplateArgument tplArg) throws WCMException;

	public TemplateParameterList getTemplateParameters(IPublishElement element) throws WCMException;

	/**
	 * bForPage is the only difference from the one-argument overload.
	 */
	public TemplateParameterList getTemplateParameters(IPublishElement element,boolean bForPage) throws WCMException;
}
