/*
 * Serves the AJAX template operations for the publishing system: creating, editing, listing and
 * deleting templates, picking the templates a site or channel uses, tracing which hosts employ or
 * nest a template, import and export, syntax and accessibility checks, and per-folder template
 * variables. Each public method takes a MethodContext, gets the login user from ContextHelper, and
 * resolves a publish folder from HostType/HostId (or ObjectType/ObjectId). It then calls a
 * validateRight overload before delegating to the managers built in the constructor. Folder rights
 * are searched from the folder up through its parents. The template overloads let the template's
 * creator through without a rights lookup. findPublishFolder also caches the element it finds in
 * the context under the key "Host".
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.domain.tagparser.TemplateParameter;
import com.calbedor.components.common.publish.domain.tagparser.TemplateParameterList;
import com.calbedor.components.common.publish.domain.template.TemplateArgumentMgr;
import com.calbedor.components.common.publish.domain.template.TemplateEmployMgr;
import com.calbedor.components.common.publish.domain.template.TemplateExporter;
import com.calbedor.components.common.publish.domain.template.TemplateImporter;
import com.calbedor.components.common.publish.domain.template.TemplateMgr;
import com.calbedor.components.common.publish.domain.template.TemplateNestMgr;
import com.calbedor.components.common.publish.domain.template.TemplateParseMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.TemplateArgument;
import com.calbedor.components.common.publish.persistent.template.TemplateArguments;
import com.calbedor.components.common.publish.persistent.template.TemplateEmploy;
import com.calbedor.components.common.publish.persistent.template.TemplateEmploys;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.publish.WCMFolderPublishConfig;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.ContextParameters;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMRightTypes;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Reports;
import com.calbedor.service.ITemplateService;
import com.calbedor.wcag2.WCAG2Helper;
import com.calbedor.wcm.config.PageOperators;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Instance fields are assigned only in the constructor. Every public method reads its inputs from
 * the MethodContext it is given and the current user from ContextHelper, so nothing carries over
 * from one call to the next.
 */
public class TemplateServiceProvider implements IGlueServiceProvider {

	/**
	 * Used by publishEmployer and publishHost to record templates or hosts that were skipped
	 * because the user lacked the publish right, instead of failing the whole call.
	 */
	private static Logger s_logger = Logger.getLogger(TemplateServiceProvider.class);

	private TemplateMgr m_oTemplateMgr = null;

	private TemplateEmployMgr m_oEmployMgr = null;

	private TemplateNestMgr m_oNestMgr = null;

	private TemplateArgumentMgr m_oArgumentMgr = null;

	/**
	 * Used only by changeChannelArgValue, to read a folder's arguments and parameters and to save
	 * each changed argument.
	 */
	private ITemplateService m_oTemplateService = null;

	public TemplateServiceProvider() {
		// Each manager is looked up by string id and cast. If the factory returns an object of
		// another type, the cast throws here, when the provider is built, rather than on first
		// use.
		m_oTemplateMgr = (TemplateMgr) DreamFactory.createObjectById("TemplateMgr");
		m_oEmployMgr = (TemplateEmployMgr) DreamFactory.createObjectById("TemplateEmployMgr");
		m_oNestMgr = (TemplateNestMgr) DreamFactory.createObjectById("TemplateNestMgr");
		m_oArgumentMgr = (TemplateArgumentMgr) DreamFactory.createObjectById("TemplateArgumentMgr");
		m_oTemplateService = (ITemplateService) DreamFactory.createObjectById("ITemplateService");
	}

	/**
	 * 检查站点下是否存在同名模板。
	 */
	public boolean existsSimilarName(MethodContext _methodContext)
			throws Throwable {
		// Counts templates under the root given by SiteId (default 0) that have the same TempName
		// but a different TempId than the context's object id, so the template being edited never
		// matches itself. Example: while editing template 12 named "news", the result is true only
		// if another template under that root is also named "news".
		WCMFilter oFilter = new WCMFilter("WCMTEMPLATE", "RootId=? and TempName=? and TempId<>?", "", "TempId");
		oFilter.addSearchValues(0, _methodContext.getValue("SiteId", 0));
		oFilter.addSearchValues(1, _methodContext.getValue("TempName"));
		oFilter.addSearchValues(2, _methodContext.getObjectId());
		int nCount = DBManager.getDBManager().sqlExecuteIntQuery(oFilter);
		return nCount > 0;
	}

	/**
	 * 删除模板。
	 */
	@Override
	public void delete(MethodContext _methContext) throws Throwable {
		// Templates come from the comma-separated ObjectIds. The list overload of validateRight
		// throws on the first template that fails right 22, before anything is deleted, so one
		// forbidden template aborts the whole batch.
		User loginUser = getLoginUser();
		Templates templates = Templates.findByIds(loginUser, _methContext.getObjectIds());

		// 检查当前用户是否有删除权限。
		validateRight(loginUser, templates, 22, I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label1", "删除模板"));

		// 执行删除操作，被其它模板嵌套的模板不删除。
		int nSize = templates.size();
		for (int i = 0; i < nSize; i++) {
			Template template = (Template) templates.getAt(i);
			if (template == null) {
				continue;
			}

			// A template that at least one other template nests is skipped without an error or
			// report. existNestedTemplate builds the warning text for this same condition.
			Templates currTemplates = m_oNestMgr.getTemplatesNested(template);
			if (currTemplates.size() > 0) {
				continue;
			}
			m_oTemplateMgr.delete(template);
		}
	}

	/**
	 * 查询栏目的模板列表。<br>
	 * 返回模板列表。
	 */
	@Override
	public Object query(MethodContext _methContext) throws Throwable {
		User loginUser = getLoginUser();
		IPublishFolder folder = findPublishFolder(_methContext);
		// ContainsChildren (default false) is handed to getManagedTemplates to decide whether
		// templates of sub-folders are listed as well.
		boolean bContainsChildren = _methContext.getValue("ContainsChildren", false);

		// 查找当前用户是否有读权限。
		validateRight(loginUser, folder, 24, I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label2", "查看") + folder.getInfo() + I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label3", "模板列表"));

		// 返回模板列表。
		WCMFilter filter = new WCMFilter(_methContext.getQueryFilter());
		// FilterType 0 means no extra filter. Other values go through makeFilterByType, and its
		// where text is merged only when non-empty, so a value that matches no case there leaves
		// the request's own query filter unchanged.
		int nFilterType = _methContext.getValue("FilterType", 0);
		if (nFilterType != 0) {
			WCMFilter tempFilter = makeFilterByType(loginUser, nFilterType);
			if (tempFilter != null
					&& tempFilter.getWhere() != null
					&& tempFilter.getWhere().length() > 0) {
				filter.mergeWith(tempFilter);
			}
		}
		return m_oTemplateMgr.getManagedTemplates(folder, -1, filter, bContainsChildren);
	}

	/**
	 * 保存模板。<br>
	 * 操作步骤：<br>
	 * 1、查找模板所属的栏目。<br>
	 * 2、检查当前用户是否有权限执行相应的操作。<br>
	 * 3、设置属性、保存操作。<br>
	 * 
	 * @throws WCMException
	 */
	@Override
	public int save(MethodContext _methodContext) throws Throwable {
		User loginUser = getLoginUser();

		// 查找模板所属的栏目。
		IPublishFolder folder = null;
		// A positive object id edits a stored template and takes its folder from the template.
		// Zero or less creates a new Template attached to the folder named by HostType and HostId.
		int nTemplateId = _methodContext.getObjectId();
		Template currTemplate = null;
		if (nTemplateId > 0) {
			currTemplate = Template.findById(nTemplateId);
			if (currTemplate == null) {
				throw new WCMException(
						102100, 
						I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label4", "指定的模板不存在"));
			}
			folder = currTemplate.getFolder();
		}
		else {
			folder = findPublishFolder(_methodContext);
			currTemplate = new Template();
			currTemplate.setFolder(folder);
		}

		// 检查栏目是否存在。
		if (folder == null) {
			// In the add path findPublishFolder throws rather than return null, so this is reached
			// when a stored template's getFolder yields null. The message is built either from the
			// Host parameters or from the template's own folder type and id, depending on
			// isAddMode.
			throw new WCMException(
					102101, 
					(currTemplate.isAddMode() ? I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label5", "指定的Host[") + _methodContext.getValue("HostType") : I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label7", "模板[Id=") + nTemplateId + I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label8", "]所属的Host[")+ currTemplate.getFolderType()) + "." + (currTemplate.isAddMode() ? _methodContext.getValue("HostId") : currTemplate.getFolderId()) + I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label6", "]不存在！"));
		}

		// 检查当前用户是否有保存权限。
		if (nTemplateId > 0) {
			// Editing checks right 23 through the template overload, so the creator passes without
			// a lookup. Adding checks right 21 on the target folder and its ancestors.
			validateRight(loginUser, currTemplate, 23, I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label9", "修改模板"));
		}
		else {
			validateRight(loginUser, folder, 21, I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label10", "新增模板"));
		}

		// 设置属性，并保存模板对象。
		String[] pLogicFields = new String[] { "ObjectId", "HostType", "HostId" };
		// The helper applies the request values to the template. The three names listed are the
		// parameters already used above to locate the template and its folder.
		currTemplate = (Template) WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, _methodContext, currTemplate, pLogicFields);
		// Only a template that is not in add mode goes through validCanEditAndLock. This runs
		// before the manager's save, so an exception here stops the save.
		if (!currTemplate.isAddMode()) {
			currTemplate.validCanEditAndLock(loginUser);
		}
		currTemplate  = m_oTemplateMgr.save(currTemplate, null, true, 2);

		// Returns the id of the object that the manager's save returned, which for a new template
		// is the id it was given on saving.
		return currTemplate.getId();
	}

	/**
	 * 根据ID获取模板信息。<br>
	 * 操作步骤：<br>
	 * 1、查找模板所属的栏目。<br>
	 * 2、检查当前用户是否有权限执行相应的操作。<br>
	 * 3、使用API查找并返回模板对象。<br>
	 * 
	 * @throws WCMException
	 */
	@Override
	public Object findById(MethodContext _methodContext) throws Throwable {
		User loginUser = getLoginUser();

		// 查找模板所属的栏目。
		IPublishFolder folder = null;
		int nTemplateId = _methodContext.getObjectId();
		Template currTemplate = null;
		if (nTemplateId > 0) {
			// Lookup and folder resolution mirror save, but a missing id reports error 200006 with
			// the standard not-found text. The later view check uses right 24 on the folder and
			// its ancestors. It is skipped when the login name equals the creator name ignoring
			// case.
			currTemplate = Template.findById(nTemplateId);
			if (currTemplate == null) {
				throw new WCMException(
						200006, 
						I18NMessage.makeObjectNotFound(new String[]{String.valueOf(nTemplateId), WCMTypes.getLowerObjName(102)}));
			}
			folder = currTemplate.getFolder();
		}
		else {
			folder = findPublishFolder(_methodContext);
			currTemplate = new Template();
			currTemplate.setFolder(folder);
		}

		// 检查栏目是否存在。
		if (folder == null) {
			throw new WCMException(
					102101, 
					(currTemplate.isAddMode() ? I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label5", "指定的Host[") + _methodContext.getValue("HostType") : I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label7", "模板[Id=") + nTemplateId + I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label8", "]所属的Host[")+ currTemplate.getFolderType()) + "." + (currTemplate.isAddMode() ? _methodContext.getValue("HostId") : currTemplate.getFolderId()) + I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label6", "]不存在！"));
		}

		// 检查当前用户是否有查看权限。
		// 模板的创建者可直接查看自己的模板。
		if(!loginUser.getName().equalsIgnoreCase(currTemplate.getCrUserName()))
			validateRight(loginUser, folder, 24, I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label11", "获取单个模板信息"));

		// 如果输出文件名或扩展名为空，则使用默认值。
		if (CMyString.isEmpty(currTemplate.getPropertyAsString("OUTPUTFILENAME"))) {
			// The defaults are written only into the returned object's property map, and nothing
			// here saves them. Example: a template stored with empty OUTPUTFILENAME and TEMPEXT
			// comes back reading index and html.
			currTemplate.getProperties().put("OUTPUTFILENAME", "index");
		}
		if (CMyString.isEmpty(currTemplate.getPropertyAsString("TEMPEXT"))) {
			currTemplate.getProperties().put("TEMPEXT", "html");
		}

		// With object id 0 this returns a new, unsaved Template attached to the Host folder.
		// getOperators and checkTemplateText both rely on getting an object back in that case.
		return currTemplate;
	}

	/**
	 * 查看多个模板信息。
	 */
	@Override
	public Object findByIds(MethodContext _methContext) throws Throwable {
		// Every template in the list must pass right 24. Each is checked on its own, so the
		// creator bypass applies per template.
		User loginUser = getLoginUser();
		Templates templates = Templates.findByIds(loginUser, _methContext.getObjectIds());

		// 查找当前用户是否有读权限。
		validateRight(loginUser, templates, 24, I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label11", "获取单个模板信息"));
		return templates;
	}

	/**
	 * 获取栏目下可选择的模板。
	 * @param _MethodContext
	 * @return 可选择的模板列表。
	 */
	public Templates getOptionalTemplates(
			MethodContext _MethodContext)
			throws Throwable {
		User loginUser = getLoginUser();
		// An object id of 0 returns an empty list at once, before any folder lookup or rights
		// check.
		if (_MethodContext.getObjectId() == 0) {
			return new Templates(loginUser);
		}

		int nTemplateType = _MethodContext.getValue("TemplateType", -1);

		// The source element is read from ObjectType and ObjectId instead of the Host parameters.
		// A non-folder element is replaced by its containing folder.
		IPublishElement publishElement = findPublishFolder(_MethodContext, "Object");
		IPublishFolder folder = null;
		if (publishElement.isFolder()) {
			folder = (IPublishFolder) publishElement;
		}
		else {
			folder = publishElement.getFolder();
		}

		// 检查当前用户是否有查看权限。
		int objType = _MethodContext.getValue("objectType", 101);
		// The branch is chosen by the request's objectType value (default 101), not by the type of
		// the folder found. For 103 and 101, any one of the listed rights on the folder or an
		// ancestor is enough. The default branch derives a single right from the folder's real
		// type.
		switch (objType) {
			case 103:
				int[] rightIndexsWebsite = {1,
				11,
				24};
				validateRight(loginUser, folder, rightIndexsWebsite, I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label12", "选择模板"));
				break;
			case 101:
					int[] rightIndexsChannel = {13,
					11,
					32,
					31,
					24};
					validateRight(loginUser, folder, rightIndexsChannel, I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label12", "选择模板"));
				break;
			case 605 :
				validateRight(loginUser, folder, 32, I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label12", "选择模板"));
				break;
			default :
				validateRight(loginUser, folder, getSetTemplateRightIndex(folder.getType()), I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label12", "选择模板"));
				break;
		}

		WCMFilter filter = new WCMFilter(_MethodContext.getQueryFilter());
		return m_oTemplateMgr.getOptionalTemplates(folder, nTemplateType, filter, true);
	}

	/**
	 * 获取指定ID的模板和签出的子模板的操作列表。<br>
	 * 
	 * @param _methContext
	 *            [IN/OUT]方法执行的上下文。<br>
	 * @return PageOperators 返回操作列表。 <br>
	 * @throws WCMException
	 *             *
	 */
	public PageOperators getOperators(MethodContext _methContext)
			throws Throwable {
		User loginUser = getLoginUser();
		// findById runs first, with its own lookup and view-right check. With object id 0 it
		// therefore needs HostType and HostId. Its folder is used only by the final fallback
		// below.
		IPublishFolder host = ((Template) findById(_methContext)).getFolder();
		int nObjectId = _methContext.getObjectId();
		// The order of precedence is: a positive object id gives the operators of that one
		// template; otherwise a non-empty ObjectIds gives one or many; otherwise the host folder's
		// operators are returned.
		if (nObjectId > 0) {
			Template template = findTemplateById(nObjectId);
			return PageOperatorsForServiceHelper.makeCMSObjOpertators(loginUser, "template", template);
		}

		String sObjectIds = _methContext.getObjectIds();
		if (sObjectIds != null && sObjectIds.length() > 0) {
			Templates templates = Templates.findByIds(loginUser, sObjectIds);
			// When ObjectIds were given but none resolve, the method throws instead of falling
			// back to the host's operators.
			if (templates.isEmpty()) {
				throw new WCMException(I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label13", "没有找到指定的模板[ObjectIds=") + sObjectIds + "]！");
			}

			// A one-element result uses the same single-object builder and "template" key as the
			// object-id path, so selecting one id behaves like opening that template.
			if (templates.size() == 1) {
				return PageOperatorsForServiceHelper.makeCMSObjOpertators(loginUser, "template", (CMSObj) templates.getAt(0));
			}
			return PageOperatorsForServiceHelper.makeCMSBaseObjsOpertators(loginUser, "templates", templates);
		}

		return PageOperatorsForServiceHelper.makeCMSObjOpertators(loginUser, "templateHost", host.getSubstance());
	}

	/**
	 * 配置子对象的模板指向。<br>
	 * <p>
	 * 操作步骤：<br>
	 * 1、检查当前用户是否有权限设置子对象的模板。<br>
	 * 2、如果没有权限则抛出异常。<br>
	 * 3、如果有权限，则执行配置操作。<br>
	 * <p>
	 * 
	 * @param _methodContext
	 *            [IN/OUT]方法执行的上下文。 <br>
	 * @return 无。 <br>
	 * @throws WCMException
	 *             *
	 */
	public void impartTemplateConfig(MethodContext _methodContext)
			throws Throwable {
		User loginUser = getLoginUser();

		// 检查对象是否存在。
		IPublishElement publishElement = findPublishFolder(_methodContext,
				"Object");
		CMSObj currObject = publishElement.getSubstance();
		// A site or channel whose status is below zero is reported as not found (200006).
		// Substances of any other class skip this status check.
		if (currObject instanceof WebSite) {
			if (((WebSite) currObject).getStatus() < 0) {
				throw new WCMException(200006, 
					I18NMessage.makeObjectNotFound(new String[]{String.valueOf(currObject.getId()), WCMTypes.getLowerObjName(103)}));
			}
		}
		else if (currObject instanceof Channel) {
			if (((Channel) currObject).getStatus() < 0) {
				throw new WCMException(200006, 
					I18NMessage.makeObjectNotFound(new String[]{String.valueOf(currObject.getId()), WCMTypes.getLowerObjName(101)}));
			}
		}

		// 检查是否是栏目。
		if (!publishElement.isFolder()) {
			throw new WCMException(I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label14", "指定的对象[Type=")
					 + _methodContext.getValue("ObjectType") + I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label15", "]不是Folder！"));
		}

		// 检查当前用户是否有保存权限。
		if (!AuthServer.hasRight(loginUser, publishElement.getSubstance(),
				getSetTemplateRightIndex(publishElement.getType()))) {
			// The right is checked directly on the substance through AuthServer, without the
			// parent walk used by validateRight. The right index comes from
			// getSetTemplateRightIndex for the element's type.
			throw new WCMException(I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label16", "对不起，您[") + loginUser.getName()
					 + I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label17", "]没有权限在[") + publishElement.getInfo()
					 + I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label18", "]重新设置子对象的模板！"));
		}

		// 重新设置子对象的模板。
		m_oEmployMgr.resetChildern((IPublishFolder) publishElement);
	}

	/**
	 * 将指定对象的列表模板和细览模板同步到指定的栏目。<br>
	 * 
	 * @param _methodContext
	 *            [IN/OUT]方法执行的上下文。 <br>
	 * @return 无。 <br>
	 * @throws WCMException
	 *             *
	 */
	public void synTemplates(MethodContext _methodContext)
			throws Throwable {
		// 检查对象是否存在。
		IPublishElement publishElement = findPublishFolder(_methodContext, "Object");

		// 检查是否是栏目。
		if (!publishElement.isFolder()) {
			throw new WCMException(I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label14", "指定的对象[Type=") + _methodContext.getValue("ObjectType") + I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label15", "]不是Folder！"));
		}

		// The source folder needs only right 24 (view its template list). The targets are checked
		// separately below.
		IPublishFolder folder = (IPublishFolder) publishElement;
		User loginUser = getLoginUser();

		// 检查当前用户是否有查看源栏目模板的权限。
		validateRight(loginUser, folder, 24, I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label2", "查看") + folder.getInfo() + I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label3", "模板列表"));

		// "0" is the value sent to every target when the source has no outline templates.
		String outlineTempIds = "0";
		Templates outlineTempes = m_oEmployMgr.getOutlineTemplates((IPublishFolder) publishElement);
		if (!outlineTempes.isEmpty()) {
			outlineTempIds = outlineTempes.getIdListAsString();
		}
		if (m_oEmployMgr.getDefaultOutlineTemplate(folder) == null) {
			// When the source has no default outline template, "0," is put in front of the id
			// list. Example: outline ids "5,7" become "0,5,7". A list that is still "0" stays "0"
			// rather than becoming "0,0".
			if (!outlineTempIds.equals("0")) {
				outlineTempIds = "0," + outlineTempIds;
			}
		}

		// The detail id stays 0 when the source has no detail template, and that 0 is passed
		// unchanged to every target.
		int nDetailTempId = 0;
		Template detailTemplate = m_oEmployMgr.getDetailTemplate(publishElement);
		if (detailTemplate != null) {
			nDetailTempId = detailTemplate.getId();
		}

		String sObjectIds = _methodContext.getObjectIds();
		// Targets come from ObjectIds and are loaded as Channels. Each target's right is checked
		// just before it is updated. A target without the right throws after earlier targets in
		// the list have already been changed.
		Channels channels = Channels.findByIds(loginUser, sObjectIds);
		int nSize = channels.size();
		for (int i = 0; i < nSize; i++) {
			Channel channel = (Channel) channels.getAt(i);
			if (channel != null) {
				// Each channel is wrapped as a publish element, so its type can pick the right
				// index and its info can name it in the error.
				folder = (IPublishFolder) PublishElementFactory.makeElementFrom(channel);
				if (!AuthServer.hasRight(loginUser, channel, getSetTemplateRightIndex(folder.getType()))) {
					throw new WCMException(I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label32", "您没有权限设置：") + folder.getInfo() + I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label33", "的模板！"));
				}
				m_oEmployMgr.setOutlineTemplates(folder, outlineTempIds, false);
				m_oEmployMgr.setDetailTemplate(folder, nDetailTempId, false);
			}
		}
	}

	/**
	 * 查询模板被使用的情况。
	 * @param _methodContext
	 *            [IN/OUT]方法执行的上下文。 <br>
	 * @return 返回使用该模板的对象列表。 <br>
	 * @throws WCMException
	 *             *
	 */
	public TemplateEmploys queryEmployers(MethodContext _methodContext)
			throws Throwable {
		User loginUser = getLoginUser();
		// findTemplateById throws for an unknown id. The view right is checked through the folder
		// overload on the template's folder, so the creator gets no bypass here.
		Template template = findTemplateById(_methodContext.getObjectId());
		validateRight(loginUser, template.getFolder(), 24, I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label19", "查看模板使用情况！"));
		WCMFilter filter = new WCMFilter(_methodContext.getQueryFilter());
		TemplateEmploys employs = m_oEmployMgr.getTemplateEmployers(template, filter);
		// 过滤掉被删除栏目的模板
		for (int i = employs.size() - 1; i >= 0; i--) {
			// The loop runs backwards so that removeAt never shifts an entry not yet visited.
			// Example: with three entries, removing index 1 after index 2 was seen leaves index 0
			// in place. Null entries, entries without an employer and employers that are deleted
			// folders are dropped; non-folder employers are kept.
			TemplateEmploy employ = (TemplateEmploy) employs.getAt(i);
			if (employ == null) {
				employs.removeAt(i, false);
				continue;
			}
			IPublishElement employer = employ.getEmployer();
			if (employer == null) {
				employs.removeAt(i, false);
				continue;
			}
			if (employer.isFolder()) {
				boolean isDeleted = ((IPublishFolder) employer).isDeleted();
				if (isDeleted) {
					employs.removeAt(i, false);
				}
			}
		}
		return employs;
	}

	/**
	 * 发布模板。<br>
	 *  
	 * @param _methodContext
	 * @throws WCMException
	 */
	public void publishEmployer(MethodContext _methodContext)
			throws WCMException {
		User loginUser = getLoginUser();

		TemplateEmployMgr templateEmployMgr = (TemplateEmployMgr) DreamFactory
				.createObjectById("TemplateEmployMgr");

		Templates templates = Templates.findByIds(getLoginUser(),
				_methodContext.getObjectIds());
		// Each template is checked for the publish right through the template overload. A failure
		// is logged and that template skipped, so the remaining templates are still published.
		for (int i = 0; i < templates.size(); i++) {
			Template template = (Template) templates.getAt(i);
			if (template == null)
				continue;

			// 只同步有发布权限的模板
			try {
				validateRight(loginUser, template,
						WCMRightTypes.TEMPLATE_PUBLISH, "发布模板");
			} catch (WCMException e) {
				s_logger.error("用户" + loginUser + "没有权限发布模板"
						+ template.getName(), e);
				continue;
			}

			// All employers are fetched with a null filter and published by publishHost according
			// to the template's type.
			List employers = templateEmployMgr.getEmployers(template, null);
			publishHost(employers, template.getType());
		}
	}

	private void publishHost(List _employer, int nTemplateType)
			throws WCMException {
		PublishServer oPublishServer = PublishServer.getInstance();
		for (int k = 0; k < _employer.size(); k++) {
			IPublishElement content = (IPublishElement) _employer.get(k);
			if (content == null) {
				continue;
			}
			int type = content.getType();
			// Hosts of type 103 are checked against right 5 and all others against 17, directly on
			// the substance with no ancestor walk. A missing right is logged, not thrown.
			int nRightIndex = type == 103 ? 5
					: 17;
			if (!AuthServer.hasRight(ContextHelper.getLoginUser(), content
					.getSubstance(), nRightIndex))
				s_logger.error("用户" + ContextHelper.getLoginUser() + "没有权限发布："
						+ content.getSubstance());
			else {
				IPublishFolder folder = content.getFolder();
				// Publishing happens only when the element's folder allows an outline page task.
				// Template type 1 publishes with mode 8 and type 2 with mode 13; any other type
				// publishes nothing. The element is cast to IPublishFolder, so it must be a folder
				// on these paths.
				if (folder.canDoOutlinePageTask()) {
					if (nTemplateType == 1) {
						oPublishServer.publishFolder((IPublishFolder)content, 8);
					} else if (nTemplateType == 2) {
						oPublishServer.publishFolder((IPublishFolder)content, 13);
					}
				}

			}
		}
	}

	/**
	 * 查询被嵌套的模板。
	 * @param _methodContext
	 *            [IN/OUT]方法执行的上下文。 <br>
	 * @return 返回模板列表。 <br>
	 * @throws WCMException
	 *             *
	 */
	public Templates queryTemplatesNested(MethodContext _methodContext)
			throws Throwable {
		User loginUser = getLoginUser();
		// getTemplatesNested returns the templates that nest this one, which is the same call
		// delete uses to refuse deletion. The check goes through the template overload, so the
		// creator passes.
		Template template = findTemplateById(_methodContext.getObjectId());
		validateRight(loginUser, template, 24, I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label19", "查看模板使用情况！"));
		return m_oNestMgr.getTemplatesNested(template);
	}

	/**
	 * 查询当前模板（包含的）嵌套的模板。
	 * @param _methodContext
	 *            [IN/OUT]方法执行的上下文。 <br>
	 * @return 返回模板列表。 <br>
	 * @throws WCMException
	 *             *
	 */
	public Templates queryNestedTemplates(MethodContext _methodContext)
			throws Throwable {
		User loginUser = getLoginUser();
		// This is the opposite direction: getNestedTemplates returns the templates that this
		// template includes. The rights check is the same as in queryTemplatesNested.
		Template template = findTemplateById(_methodContext.getObjectId());
		validateRight(loginUser, template, 24, I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label19", "查看模板使用情况！"));
		return m_oNestMgr.getNestedTemplates(template);
	}


	/**
	 * 模板导出。
	 * @param _methodContext
	 *            [IN/OUT]方法执行的上下文。<br>
	 * @return String 返回导出的模板操作信息。 <br>
	 * @throws WCMException
	 *             *
	 */
	public String export(MethodContext _methodContext) throws Throwable {
		User loginUser = getLoginUser();
		IPublishFolder publishElement = findPublishFolder(_methodContext);
		boolean bExportAll = _methodContext.getValue("ExportAll", false);

		Templates templates = null;
		if (bExportAll) {
			// With ExportAll the list is built by query, which runs its own read check and applies
			// FilterType and ContainsChildren. Otherwise the list comes from ObjectIds.
			templates = (Templates) query(_methodContext);
		}
		else {
			templates = Templates.findByIds(loginUser, _methodContext.getObjectIds());
		}
		// Right 24 is checked once on the Host folder after the list is built, not per template.
		// The content type is set to HTML before the exporter's text is returned.
		validateRight(loginUser, publishElement, 24, I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label20", "导出模板"));

		TemplateExporter exporter = new TemplateExporter();
		_methodContext.setContentTypeIsHTML();
		return exporter.export(templates);
	}

	/**
	 * 模板导入。
	 * @param _methodContext
	 *            [IN/OUT]方法执行的上下文。<br>
	 * @return String 返回导入报告信息。 <br>
	 * @throws Throwable
	 *             *
	 */
	public String importTemplates(MethodContext _methodContext) throws Throwable {
		User loginUser = getLoginUser();
		IPublishFolder publishFolder = findPublishFolder(_methodContext);
		String sImportFile = _methodContext.getValue("ImportFile");
		// Both modes default to 1. The right to add templates (21) is then checked directly on the
		// folder's substance, without walking up to its parents.
		int nImportMode = _methodContext.getValue("ImportMode", 1);
		int nPicMode = _methodContext.getValue("PicMode", 1);

		if (!AuthServer.hasRight(loginUser, publishFolder.getSubstance(), 21)) {
			throw new WCMException(I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label16", "对不起，您[") + loginUser.getName() 
					+ CMyString.format(I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label42", "]没有权限执行 {0} !"), 
													new String[] { I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label21", "导入模板") }));
		}

		// 如果需要，则获取已有模板中当前用户没有权限的同名模板。
		Templates oTemplatesWithNoRight = null;
		// Only import mode 1 gathers the existing same-name templates the user may not touch.
		// Other modes pass null to the zip importer.
		if (nImportMode == 1) {
			oTemplatesWithNoRight = getTemplatesWithNoRight(publishFolder, sImportFile);
		}

		// 前台可传入导入文件的编码，放入上下文参数中供导入时使用
		String sFileEncode =  _methodContext.getValue("FileEncode");
		if (!CMyString.isEmpty(sFileEncode)) {
			// A non-empty FileEncode is placed in context parameter slot 9 for the importer to
			// read during this call.
			ContextParameters.set(9, sFileEncode);
		}
		try {
			TemplateImporter importer = new TemplateImporter();
			String sFileExt = CMyFile.extractFileExt(sImportFile);
			// The extension is compared ignoring case, so "pack.ZIP" also takes the zip path. The
			// zip import receives the picture mode and the no-right list; the HTML import receives
			// SrcFileName instead.
			if (sFileExt.equalsIgnoreCase("zip")) {
				return importer.importFromZip(publishFolder, sImportFile, nImportMode, nPicMode, null, oTemplatesWithNoRight).toJSONXML();
			}
			else {
				String sSrcHtmlFileName = _methodContext.getValue("SrcFileName");
				return importer.importFromHTML(publishFolder, sImportFile, nImportMode, sSrcHtmlFileName).toJSONXML();
			}
		} finally {// 导入结束后取出上下文中的编码参数
			if(!CMyString.isEmpty(sFileEncode)) {			
				ContextParameters.get(9);
			}
		}
	}

	/**
	 * 获取与导入的模板同名、且当前登录用户没有操作权限的已有模板。<br>
	 * 
	 * @param publishFolder
	 *            [IN]栏目。<br>
	 * @param sImportFile
	 *            [IN]导入的模板文件名。<br>
	 * @return Templates 返回当前登录用户没有操作权限的同名模板。 <br>
	 * @throws Throwable
	 *             *
	 */
	private Templates getTemplatesWithNoRight(IPublishFolder publishFolder, String sImportFile) throws Throwable {
		User loginUser = getLoginUser();
		int nFolderId = publishFolder.getId();
		int nFolderType = publishFolder.getType();

		TemplateImporter importer = new TemplateImporter();
		String[] pTempNames = null;

		// A single file contributes one name, its main file name. A zip contributes every template
		// name the importer finds in it.
		if (!CMyFile.extractFileExt(sImportFile).equalsIgnoreCase("zip")) {
			pTempNames = new String[]{CMyFile.extractMainFileName(sImportFile)};
		}
		else {
			pTempNames = importer.extractTemplateNamesFromZip(sImportFile);
		}

		IPublishFolder siteFolder = (IPublishFolder)publishFolder.getRoot();
		// The search covers every template managed under the root folder including children, not
		// only the target folder, because a same-name template elsewhere in the site also matters.
		Templates oManagerdTemplates = m_oTemplateMgr.getManagedTemplates(siteFolder, -1, null, true);
		Templates oTemplatesWithNoRight = new Templates(loginUser);
		for (int i = 0; i < pTempNames.length; i++) {
			String sTempName = pTempNames[i];
			Template oCurrTemplate = oManagerdTemplates.findByName(sTempName);
			if (oCurrTemplate != null) {
				int nCurrFolderId = oCurrTemplate.getFolderId();
				int nCurrFolderType = oCurrTemplate.getFolderType();
				// A match already in the target folder (same id and type) is not checked. A match
				// in another folder with id 0 or more is added when the user lacks right 21 there.
				// Example: importing "news" into channel 8 when "news" belongs to channel 3, where
				// the user lacks that right, returns that template.
				if (nCurrFolderId >= 0 && (nCurrFolderId != nFolderId || nCurrFolderType != nFolderType)) {
					if (!AuthServer.hasRight(loginUser, (BaseChannel)BaseChannel.findById(nCurrFolderType, nCurrFolderId), 21))
					{
						oTemplatesWithNoRight.addElement(oCurrTemplate);
					}
				}
			}
		}
		return oTemplatesWithNoRight;
	}

	/**
	 * 校验模板。<br>
	 * 操作步骤：<br>
	 * 1、根据ID查找相应的模板。（就是说点击一个模板，该模板就需要被校验）<br>
	 * 2、调用校验方面的方法。<br>
	 * 
	 * @param _methodContext
	 *            [IN/OUT]方法执行的上下文。 <br>
	 * @return 返回对象格式的报告信息。 <br>
	 * @throws Throwable
	 *             *
	 */
	public String check(MethodContext _methodContext) throws Throwable {
		User loginUser = getLoginUser();
		IPublishFolder folder = findPublishFolder(_methodContext);

		// 查询支持校验的模板。
		Templates templates = null;
		// CheckAll false checks the ObjectIds list. True checks every template managed under the
		// Host folder, with ContainsChildren choosing whether sub-folders are included.
		if (!_methodContext.getValue("CheckAll", false)) {
			templates = Templates.findByIds(loginUser, _methodContext.getObjectIds());
		}
		else {
			templates = m_oTemplateMgr.getManagedTemplates(folder, -1, null, _methodContext.getValue("ContainsChildren", false));
		}

		// 检查当前用户是否有校验权限。
		validateRight(loginUser, templates, 25, I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label22", "校验模板"));

		// 开始对模板进行校验。
		TemplateParseMgr oTemplateParseMgr = (TemplateParseMgr) DreamFactory.createObjectById("TemplateParseMgr");
		Reports aReports = new Reports(I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label23", "模板校验"));
		int nTemplateCount = 0;
		int nSize = templates.size();
		for (int i = 0; i < nSize; i++) {
			Template template = (Template) templates.getAt(i);
			if (template == null) {
				continue;
			}

			// bCanEdit is computed from right 23 directly on the template's folder, with no
			// creator bypass or parent walk. It is handed to the parser's check.
			boolean bCanEdit = false;
			if (AuthServer.hasRight(loginUser, template.getFolder().getSubstance(), 23)) {
				bCanEdit = true;
			}
			nTemplateCount++;
			aReports.addReport(oTemplateParseMgr.checkTemplate(template, bCanEdit));
		}

		// 设置报告信息。
		if (nTemplateCount == 0) {
			// When nothing was checked, a single warned report names the requested ids, with the
			// commas spaced out. Example: "4,9" becomes "4, 9".
			aReports.addWarnedReport(
					I18NMessage.makeObjectNotFound(new String[]{_methodContext.getObjectIds().replaceAll(",", ", "), WCMTypes.getLowerObjName(102)}), 
					null);
		}
		else {
			// The title gives the count checked and the sizes of the succeeded and failed
			// reporters. Example: three templates with one failure read 3, 2 and 1.
			String sTitle = I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label25", "共检查了[") + nTemplateCount + I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label26", "]个模板！正确：[")+ aReports.getSucessedReporter().size() + I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label27", "]个！错误：[") + aReports.getFailedReporter().size() + I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label28", "]个！");
			aReports.setTitle(sTitle);
		}

		// 组织信息并返回。
		return aReports.toJSONXML();
	}

	/**
	 * 模板保存前的校验。
	 * @param _methodContext
	 *            [IN/OUT]方法执行的上下文。 <br>
	 * @return 返回对象格式的报告信息。 <br>
	 * @throws Throwable
	 *             *
	 */
	public String checkTemplateText(MethodContext _methodContext) throws Throwable {
		String sTemplateText = _methodContext.getValue("TemplateText");
		String sTempName = _methodContext.getValue("TempName");
		String sId = _methodContext.getValue("TempId");
		// TempName is required. TemplateText and TempId may be absent.
		if (CMyString.isEmpty(sTempName)) {
			throw new WCMException("The template name can not be null.");
		}

		// findById supplies a stored template or a new one under the Host folder, with the same
		// view check. The text and name are replaced only in memory and nothing is saved.
		Template template = (Template)findById(_methodContext);
		template.setText(sTemplateText);
		template.setName(sTempName);
		// The attribute carries the request's TempId. Example: TempId 15 gives " [template-15]".
		template.setAttribute("tempId", " [template-" + sId + "]");

		TemplateParseMgr oTemplateParseMgr = (TemplateParseMgr) DreamFactory.createObjectById("TemplateParseMgr");
		return oTemplateParseMgr.checkTemplate(template).toJSONXML();
	}

	/**
	 * 模板的无障碍校验。
	 * @param _methodContext
	 *            [IN/OUT]方法执行的上下文。 <br>
	 * @return 返回无障碍校验结果的展示内容。 <br>
	 * @throws Throwable
	 *             *
	 */
	public String checkWCAG2TemplateText(MethodContext _methodContext)
			throws Throwable {
		//步骤1，权限检查
		User loginUser = getLoginUser();
		
		//步骤2，调用无障碍校验类
		String sTemplateText = _methodContext.getValue("TemplateText"); //获取模板新内容
		// When TemplateText is absent, TemplateId (default 0) selects a stored template. Its text
		// is checked after right 25 passes. When no template is found, an empty string is
		// validated.
		if(sTemplateText == null)
		{
			int nTemplateId = _methodContext.getValue("TemplateId", 0);
			Template template = Template.findById(nTemplateId);
			if(template != null)
				validateRight(loginUser, template, 25, I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label41", "无障碍校验"));
			if(template != null)		
				sTemplateText = template.getText();
			else
				sTemplateText = "";
		}
		// The accessibility check returns a list of alerts, which toHTML renders as the text the
		// caller displays.
		List alertions = (List) WCAG2Helper.doValid(sTemplateText);//校验模板
		String outputText = WCAG2Helper.toHTML(alertions);//生成展示用文本
		
		return outputText;
	}
	
	/**
	 * 站点、栏目、信息页附件同步。
	 * @param _methodContext
	 *            [IN/OUT]方法执行的上下文。 <br>
	 * @return 返回对象格式的报告信息。 <br>
	 * @throws Throwable
	 *             *
	 */
	public String redistributeAppendixes(MethodContext _methodContext) throws Throwable {
		// 查询需要同步附件的模板。
		User loginUser = getLoginUser();
		IPublishFolder folder = findPublishFolder(_methodContext);
		Templates templates = null;
		// RedistributeAll selects all managed templates of the Host folder, optionally with
		// children, instead of the ObjectIds list. Every template must then pass right 28.
		if (!_methodContext.getValue("RedistributeAll", false)) {
			templates = Templates.findByIds(loginUser, _methodContext.getObjectIds());
		}
		else {
			templates = m_oTemplateMgr.getManagedTemplates(folder, -1, null, _methodContext.getValue("ContainsChildren", false));
		}

		// 检查当前用户是否有同步附件的权限。
		validateRight(loginUser, templates, 28, I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label29", "同步模板附件"));

		// 组织信息并返回。
		return m_oTemplateMgr.redistributeAppendixes(templates).toJSONXML();
	}

	/**
	 * 查询模板变量。<br>
	 * 操作步骤：<br>
	 * 1、查找相应的栏目。<br>
	 * 2、检查当前用户是否有权限执行相应的操作。<br>
	 * 3、查询模板变量。<br>
	 * 4、组织并返回信息。<br>
	 * 
	 * @throws WCMException
	 */
	public String queryArgs(MethodContext _methodContext) throws Throwable {
		User loginUser = getLoginUser();

		// 查找相应的栏目。
		IPublishFolder folder = findPublishFolder(_methodContext);

		// 检查当前用户是否有权限执行相应的操作。
		int nRightIndex = 53;
		// Right 53 is searched on the folder and then up through its parents.
		validateRight(loginUser, folder, nRightIndex, I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label30", "管理模板变量"));

		// 查询模板变量。
		TemplateArguments args = m_oArgumentMgr.getArguments(folder);

		// The outline templates come first and the detail template last, so the XML lists them in
		// that order.
		Templates templates = new Templates(getLoginUser());

		Templates outlines = m_oEmployMgr.getOutlineTemplates(folder);
		if (outlines != null && !outlines.isEmpty()) {
			templates.addElements(outlines);
		}
		Template detail = m_oEmployMgr.getDetailTemplate(folder);
		if (detail != null) {
			templates.addElement(detail);
		}

		// 组织模板变量。
		Element elRoot = DocumentHelper.createElement("Templates");
		int nSize = templates.size();
		for (int i = 0; i < nSize; i++) {
			Template template = (Template) templates.getAt(i);
			if (template == null) {
				continue;
			}

			// Each template is written once at top level. Then each nested identity adds the
			// nested template resolved for this folder, tagged with its nesting parent.
			makeTemplateArgments(template, elRoot, args, null, null);

			Iterator itIdentity = template.iterateNestedIdentity();
			while (itIdentity != null && itIdentity.hasNext()) {
				String sIdentity = (String) itIdentity.next();
				makeTemplateArgments(template.getNestedTemplate(folder, sIdentity), elRoot, args, template, sIdentity);
			}
		}

		// The returned XML has a Templates root. Only templates that declare parameters appear in
		// it.
		return elRoot.asXML();
	}

	/**
	 * 将模板的参数及其在栏目上的取值添加到XML中。
	 * @param template
	 * @param elRoot
	 * @param args
	 * @param _parent
	 * @param sIdentity
	 */
	private void makeTemplateArgments(Template template, Element elRoot, TemplateArguments args, Template _parent, String sIdentity) {
		// A nested identity that resolves to no template for this folder is skipped here.
		if (template == null) {
			return;
		}

		// 获取模板的模板参数。
		TemplateParameterList templateParameterList = template.getTemplateParameters();
		// 若没有模板参数直接返回，避免在<templates />下大量增加没有模板参数的template
		if (templateParameterList == null || templateParameterList.size() == 0) {
			return;
		}

		// 添加到xml中。
		Element elTemplate = elRoot.addElement("Template");
		elTemplate.addAttribute("ID", String.valueOf(template.getId()));
		elTemplate.addAttribute("Name", template.getName());

		// Identity, NesterName and NesterId are written only for nested entries, which lets the
		// client tell them apart from top-level ones.
		if (_parent != null) {
			elTemplate.addAttribute("Identity", sIdentity);
			elTemplate.addAttribute("NesterName", _parent.getName());
			elTemplate.addAttribute("NesterId", String.valueOf(_parent.getId()));
		}

		Element elArgs = elTemplate.addElement("Args");
		Iterator itParameters = templateParameterList.parameters();
		while (itParameters.hasNext()) {
			TemplateParameter parameter = (TemplateParameter) itParameters.next();
			Element elArg = elArgs.addElement("Arg");
			elArg.addElement("Name").addCDATA(parameter.getParameterName());
			elArg.addElement("Type").addCDATA(parameter.getParameterType().getName());
			elArg.addElement("DefaultValue").addCDATA(parameter.getParameterDefault());
			//是否可以自定义。
			elArg.addElement("CanCustom").addText(String.valueOf(parameter.getCanCustom()));
			//枚举值分隔符。
			elArg.addElement("EnumSplit").addText(String.valueOf(parameter.getEnumSplit()));
			parameter.getEnumValue();
			Element elEnumValues = elArg.addElement("EnumValues");
			TemplateParameter.Token token[] = parameter.getEnumValue();
			// A null enum array yields an empty EnumValues element, so the element is present for
			// every Arg.
			int nEnValueCount = token == null ? 0 : token.length;
			for(int j=0; j<nEnValueCount; j++)
			{
				Element elEnumValue = elEnumValues.addElement("EnumValue");
				elEnumValue.addAttribute("Value",token[j].getValue());
				elEnumValue.addAttribute("Display",token[j].getDisplay());
			}
					
			elArg.addElement("PrexName").addCDATA(CMyString.showNull(sIdentity));
			// The stored value is looked up by parameter name together with the nesting identity.
			// The same name can therefore hold a different value at top level and inside each
			// nesting.
			String sValue = CMyString.showNull(args.getArgumentValue(parameter.getParameterName(), sIdentity));
			elArg.addElement("Value").addCDATA(sValue);
		}
	}

	/**
	 * 保存模板变量。<br>
	 * 操作步骤：<br>
	 * 1、查找模板所属的栏目。<br>
	 * 2、检查当前用户是否有权限执行相应的操作。<br>
	 * 3、查找模板变量。<br>
	 * 4、保存模板变量。<br>
	 * 
	 * @throws WCMException
	 */
	public int saveArgument(MethodContext _methodContext) throws Throwable {
		User loginUser = getLoginUser();

		// 查找模板所属的栏目。
		IPublishFolder folder = findPublishFolder(_methodContext);

		// 查找模板变量。
		Template template = findTemplateById(_methodContext.getValue("TemplateId", 0));
		// PrexName is the nesting identity that queryArgs sent as PrexName. It is empty for
		// top-level parameters.
		String sParamName = _methodContext.getValue("ParameterName");
		String sPrexName = _methodContext.getValue("PrexName");

		// 检查当前用户是否有权限执行相应的操作。
		int nRightIndex = 53;
		// Right 53 is searched on the folder and its ancestors. The template id must name an
		// existing template, or findTemplateById throws.
		validateRight(loginUser, folder, nRightIndex, I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label31", "设置模板变量"));

		// 查找模板变量信息。
		TemplateArgument argument = findChannelTempArg(sParamName, sPrexName, folder);
		// A new argument is made when none exists for this name, prefix and folder. The prefix is
		// set only when non-empty, which matches the IS NULL branch of findChannelTempArg on the
		// next lookup.
		if (argument == null) {
			argument = new TemplateArgument();
			argument.setArgumentName(sParamName);
			argument.setEmployer(folder);
			argument.setTemplate(template);
			if (sPrexName != null && sPrexName.length() > 0) {
				argument.setPrefixOfName(sPrexName);
			}
		}
		else {
			// An existing argument goes through validCanEditAndLock before its value is
			// overwritten.
			argument.validCanEditAndLock(loginUser);
		}

		// 保存模板变量信息。
		String sArgValue = _methodContext.getValue("ArgValue");
		argument.setArgumentValue(sArgValue);
		argument.save(loginUser);
		
		// With SyncSameName, the value is also written to every descendant of the folder, but only
		// when the folder's substance is a BaseChannel. Passing false skips the folder itself,
		// which was saved just above.
		boolean bSyncSameName = _methodContext.getValue("SyncSameName", false);
		if(bSyncSameName){
			// 将同名变量的值同步到所有子栏目
			IPublishElement publishElement = (IPublishElement)folder;
			CMSObj tempObj = publishElement.getSubstance();
			if(tempObj instanceof BaseChannel){
				BaseChannel tempBaseChannel = (BaseChannel)tempObj;
				renderChildren(loginUser,tempBaseChannel,sParamName, sArgValue, false);
			}
		}

		return argument.getId();
	}

	/**
	 * 查找栏目上指定名称的模板变量。
	 * @param _sArgName
	 * @param _sPrexName
	 * @param _employer
	 * @return 找到的模板变量，没有则返回null。
	 */
	private TemplateArgument findChannelTempArg(String _sArgName,
			String _sPrexName, IPublishFolder _employer) throws WCMException {
		String sWhere = null;
		// An empty prefix is matched with IS NULL because "= ?" with a null value never matches in
		// SQL.
		if (CMyString.isEmpty(_sPrexName)) {
			sWhere = "ARGUMENTNAME=? and PREFIXOFNAME is null";
		}
		else {
			sWhere = "ARGUMENTNAME=? and PREFIXOFNAME=?";
		}

		if (_employer != null) {
			sWhere += " AND EMPLOYERID=? AND EMPLOYERTYPE=?";
		}

		WCMFilter filter = new WCMFilter("", sWhere, "");
		// The parameter indexes follow the placeholders. With a prefix: name 0, prefix 1, employer
		// id 2, type 3. Without one: name 0, id 1, type 2.
		int nSearchValueIndex = 0;
		filter.addSearchValues(nSearchValueIndex, _sArgName);
		if (!CMyString.isEmpty(_sPrexName)) {
			filter.addSearchValues(nSearchValueIndex + 1, _sPrexName);
			nSearchValueIndex++;
		}

		if (_employer != null) {
			nSearchValueIndex++;
			filter.addSearchValues(nSearchValueIndex, _employer.getId());

			nSearchValueIndex++;
			filter.addSearchValues(nSearchValueIndex, _employer.getType());
		}

		// At most one row is read, and the first one is returned.
		filter.setMaxRowNumber(1);
		TemplateArguments templateArguments = TemplateArguments.openWCMObjs(
				null, filter);
		if (templateArguments.isEmpty()) {
			return null;
		}
		return (TemplateArgument) templateArguments.getAt(0);
	}

	/**
	 * 解除变量值配置。
	 * 
	 * @param _context
	 * @throws Throwable
	 */
	public void cancelArgVal(MethodContext _context) throws Throwable {
		// Each listed name is saved with an empty value by reusing saveArgument on the same
		// context. ParameterNames must be present, because split is called on it directly. Empty
		// items such as the middle of "a,,b" are skipped. The context keeps the last ParameterName
		// afterwards.
		_context.setValue("ArgValue", "");
		String sParamNames = _context.getValue("ParameterNames");
		String[] arParamNames = sParamNames.split(",");
		for (int i = 0; i < arParamNames.length; i++) {
			String sParamName = arParamNames[i];
			if (CMyString.isEmpty(sParamName)) {
				continue;
			}
			_context.setValue("ParameterName", sParamName);
			saveArgument(_context);
		}
	}

	/**
	 * 设置指定对象使用的模板。<br>
	 * 操作步骤：<br>
	 * 1、检查当前用户是否有权限设置模板。<br>
	 * 2、如果没有权限，则抛出异常。<br>
	 * 3、如果有权限，则执行设置。<br>
	 * 
	 * @param _methodContext
	 *            [IN/OUT]方法执行的上下文。<br>
	 * @return void <br>
	 * @throws WCMException
	 *             *
	 */
	public void setDefaultTemplate(MethodContext _methodContext) throws Throwable {
		User loginUser = getLoginUser();
		// The element comes from ObjectType and the object id and need not be a folder.
		IPublishElement publishElement = findPublishElement(_methodContext);
		// Either the element's own save check or right 9 on its substance is enough to continue.
		if (!publishElement.isCanDoSave(loginUser) && !AuthServer.hasRight(loginUser, publishElement.getSubstance(), 9)) {
			throw new WCMException(I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label32", "您没有权限设置：") + publishElement.getInfo() + I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label33", "的模板！"));
		}

		int nTemplateId = _methodContext.getValue("TemplateId", 0);
		// TemplateType defaults to 2. For a folder, 1 sets the default outline, 2 the detail
		// template and 3 the print template; any other value changes nothing.
		int nTemplateType = _methodContext.getValue("TemplateType", 2);
		if (publishElement.isFolder()) {
			switch (nTemplateType) {
				case 1 :
					m_oEmployMgr.setDefaultOutline((IPublishFolder) publishElement, nTemplateId);
					break;
				case 2 :
					m_oEmployMgr.setDetailTemplate(publishElement, nTemplateId, false);
					break;
				case 3 :
					// The print template is stored in the folder's publish configuration rather
					// than through the employ manager.
					WCMFolderPublishConfig config = new WCMFolderPublishConfig((IPublishFolder) publishElement);
					config.setInfoviewPrintTemplateId(nTemplateId);
					config.canEdit(loginUser);
					config.save(loginUser);
					break;
			}
		}
		else {
			// A non-folder element always gets its detail template set, whatever TemplateType
			// says.
			m_oEmployMgr.setDetailTemplate(publishElement, nTemplateId, false);
		}
	}

	/**
	 * 设置其它列表模板。
	 * 
	 * @param _methodContext
	 * @throws Throwable
	 */
	public void setOtherOutlineTemplates(MethodContext _methodContext) throws Throwable {
		User loginUser = getLoginUser();
		IPublishFolder publishFolder = findPublishFolder(_methodContext, "Object");

		// Only the folder's own save check is applied here, with no right-index alternative like
		// the one in setDefaultTemplate. TemplateIds is passed to the manager as received.
		if (!publishFolder.isCanDoSave(loginUser)) {
			throw new WCMException(I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label32", "您没有权限设置：") + publishFolder.getInfo() + I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label33", "的模板！"));
		}
		String sTemplateIds = _methodContext.getValue("TemplateIds");
		m_oEmployMgr.setOtherOutlines(loginUser, publishFolder, sTemplateIds);
	}

	/**
	 * 获取登录用户。<br>
	 * 
	 * @return User。 <br>
	 */
	private User getLoginUser() {
		// All methods obtain the user through this one point, which reads it from ContextHelper.
		return ContextHelper.getLoginUser();
	}

	/**
	 * 根据ID查找模板。<br>
	 * 
	 * @param _nObjectId
	 *            [IN]模板ID。
	 * @return Template。 <br>
	 */
	private Template findTemplateById(int _nObjectId) throws WCMException {
		// Throws instead of returning null, so callers can use the result without a null check.
		Template template = Template.findById(_nObjectId);
		if (template == null) {
			throw new WCMException(I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label34", "没有找到指定的模板[ID=") + _nObjectId + "]！");
		}
		return template;
	}

	/**
	 * 获取栏目设置模板时，所需要的权限编号。<br>
	 * 
	 * @param _nElementType栏目类型。<br>
	 * @return 权限编号。<br>
	 */
	private int getSetTemplateRightIndex(int _nElementType) {
		// Maps an element type to the right needed to set its templates. Types not listed need
		// right 64.
		switch (_nElementType) {
			case 101 :
				return 13;
			case 103 :
				return 1;
			case 605 :
				return 32;
			default :
				return 64;
		}
	}

	/**
	 * 检查用户是否有权限在指定的对象上执行相应的操作。<br>
	 * 
	 * @param _loginUser
	 *            [IN]用户。<br>
	 * @param _folder
	 *            [IN]指定的栏目。<br>
	 * @param _nRightIndex
	 *            [IN]权限索引。<br>
	 * @param _sOperDesc
	 *            [IN]操作的描述信息。
	 * @return bool 是否具有权限。 <br>
	 */
	private boolean hasRight(User _loginUser, IPublishFolder _folder,
			int _nRightIndex, String _sOperDesc) throws WCMException {
		// Returns true at the first folder where the right holds. Example: for channel C inside
		// channel B inside site S, the check tries C, then B, then S, and returns false after S.
		if (AuthServer.hasRight(_loginUser, _folder.getSubstance(),
				_nRightIndex)) {
			return true;
		}

		// 如果在所属的栏目上也没有权限，则逐级向整个站点的栏目去寻找。
		IPublishFolder parent = _folder.getParent();
		// Stopping when a folder is its own parent prevents endless recursion at the top of the
		// tree.
		if (parent == null || parent == _folder) {
			return false;
		}

		return hasRight(_loginUser, parent, _nRightIndex, _sOperDesc);
	}

	/**
	 * 检查用户是否有权限在指定的对象上执行如指定的操作之一。<br>
	 * 
	 * @param _loginUser
	 *            [IN]用户。<br>
	 * @param _folder
	 *            [IN]指定的栏目。<br>
	 * @param _nRightIndexs
	 *            [IN]权限索引列表。<br>
	 * @param _sOperDesc
	 *            [IN]操作的描述信息。
	 * @return bool 是否具有权限。 <br>
	 */
	private boolean hasRight(User _loginUser, IPublishFolder _folder,
			int[] _nRightIndexs, String _sOperDesc) throws WCMException {
		// Any one index is enough. Each index walks the full ancestor chain before the next index
		// is tried.
		for (int i = 0; i < _nRightIndexs.length; i++) {
			if (hasRight(_loginUser, _folder, _nRightIndexs[i], _sOperDesc)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 验证用户是否有权限在指定的对象上执行如指定的操作之一。<br>
	 * 如果没有则抛出异常。<br>
	 * 
	 * @param _loginUser
	 *            [IN]用户。<br>
	 * @param _folder
	 *            [IN]指定的栏目。<br>
	 * @param _nRightIndexs
	 *            [IN]权限索引列表。<br>
	 * @param _sOperDesc
	 *            [IN]操作的描述信息。
	 */
	private void validateRight(User _loginUser, IPublishFolder _folder,
			int[] _nRightIndexs, String _sOperDesc) throws WCMException {
		if (hasRight(_loginUser, _folder, _nRightIndexs, _sOperDesc)) {
			return;
		}

		// Thrown only after every index has failed on the folder and all its ancestors.
		throw new WCMException(I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label16", "对不起，您[")
				 + _loginUser.getName() + I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label35", "]没有权限执行")
				 + _sOperDesc + I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label40", "！"));
	}

	/**
	 * 检查当前用户是否有权限在指定的栏目上执行相应的操作。<br>
	 * 
	 * @param _loginUser
	 *            [IN]用户。<br>
	 * @param _folder
	 *            [IN]指定的栏目。<br>
	 * @param _nRightIndex
	 *            [IN]权限索引。<br>
	 * @param _sOperDesc
	 *            [IN]操作的描述信息。
	 */
	private void validateRight(User _loginUser, IPublishFolder _folder,
			int _nRightIndex, String _sOperDesc) throws WCMException {
		// Uses the same ancestor walk as hasRight, but throws at the top of the chain instead of
		// returning false.
		if (AuthServer.hasRight(_loginUser, _folder.getSubstance(),
				_nRightIndex)) {
			return;
		}

		// 如果在所属的栏目上也没有权限，则逐级向整个站点的栏目去寻找。
		IPublishFolder parent = _folder.getParent();
		if (parent == null || parent == _folder) {
			throw new WCMException(I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label16", "对不起，您[")
					+ _loginUser.getName() + CMyString.format(I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label42", "]没有权限执行 {0} !"), new String[]{_sOperDesc}));
		}

		validateRight(_loginUser, parent, _nRightIndex, _sOperDesc);
	}

	/**
	 * 检查当前用户是否有权限维护指定的模板。<br>
	 * 这里检查起来要麻烦些：<br>
	 * 1、如果当前用户是模板的创建者，则直接返回。<br>
	 * 2、如果当前用户不是模板的创建者。<br>
	 * 2.1、先检查栏目上是否有权限（栏目上次有相应的权限，则说明当前用户具有权限）。<br>
	 * 2.2、如果栏目上没有，则逐级向父栏目上寻找（直接到站点）。<br>
	 * 
	 * @param _loginUser
	 *            [IN]用户。<br>
	 * @param _template
	 *            [IN]模板。<br>
	 * @param _nRightIndex
	 *            [IN]权限索引。<br>
	 * @param _sOperDesc
	 *            [IN]操作的描述信息。 <br>
	 */
	private void validateRight(User _loginUser, Template _template,
			int _nRightIndex, String _sOperDesc) throws WCMException {
		// The creator comparison ignores case, so a login "Editor" passes for a template created
		// by "editor". Anyone else needs the right on the template's folder or an ancestor.
		if (_loginUser.getName().equalsIgnoreCase(_template.getCrUserName())) {
			return;
		}

		validateRight(_loginUser, _template.getFolder(), _nRightIndex,
				_sOperDesc);
	}

	/**
	 * 检查当前用户是否有权限维护指定的模板列表。<br>
	 * 
	 * @param _loginUser
	 *            [IN]用户。<br>
	 * @param _templates
	 *            [IN]模板列表。<br>
	 * @param _nRightIndex
	 *            [IN]权限索引。<br>
	 * @param _sOperDesc
	 *            [IN]操作的描述信息。 <br>
	 */
	private void validateRight(User _loginUser, Templates _templates,
			int _nRightIndex, String _sOperDesc) throws WCMException {
		// An empty list passes, and null entries are skipped. The first template that fails
		// throws, so later ones are not checked.
		int nSize = _templates.size();
		for (int i = 0; i < nSize; i++) {
			Template template = (Template) _templates.getAt(i);
			if (template == null) {
				continue;
			}

			// 检查是否有权限。
			validateRight(_loginUser, template, _nRightIndex, _sOperDesc);
		}
	}

	/**
	 * 获取相应的过滤器
	 * @param _loginUser
	 * @param nFilter
	 * @return 过滤器
	 * @throws Exception
	 */
	private WCMFilter makeFilterByType(User _loginUser, int nFilter)
			throws Exception {
		WCMFilter filter = new WCMFilter();
		String sWhere = null;
		switch (nFilter) { // start case
		// 按用户过滤
			case 4 :
				// Restricts the list to templates created by the current login name.
				sWhere = "CrUser=?";
				filter.addSearchValues(0, _loginUser.getName());
				break;
			// 按时间。
			case 5 :
			case 6 :
			case 7 :
				// Types 5, 6 and 7 all filter on the creation time. makeDateTime receives the
				// filter type to build the lower bound.
				sWhere = "CrTime>=?";
				filter.addSearchValues(0, ServiceConstants.makeDateTime(nFilter));
				break;
			// 按模板类型过滤。
			case 10 :
			case 11 :
			case 12 :
				sWhere = "TempType=?";
				// The remainder gives the template type. Example: 10, 11 and 12 filter on TempType
				// 0, 1 and 2.
				filter.addSearchValues(0, nFilter % 10);
				break;
			// 获取已使用的模板。
			case 18 :
				// A template counts as used when its type is not 0 and it has an employ row, or
				// when its type is 0 and another template nests it.
				sWhere = "(exists( select WCMTemplateEmploy.TemplateId from wcmtemplateemploy where WCMTemplate.TempId=WCMTemplateEmploy.TemplateId and WCMTemplate.TempType<>0) or exists(select WCMTEMPLATENEST.nestedtemplateid from WCMTEMPLATENEST where WCMTemplate.TempId=WCMTEMPLATENEST.nestedtemplateid and WCMTemplate.TempType=0)) ";
				break;
			// 获取未使用的模板。
			case 19 :
				// This is the exact negation of the case 18 condition, so types 18 and 19 split
				// the templates between them.
				sWhere = "(not exists( select WCMTemplateEmploy.TemplateId from wcmtemplateemploy where WCMTemplate.TempId=WCMTemplateEmploy.TemplateId and WCMTemplate.TempType<>0) and not exists(select WCMTEMPLATENEST.nestedtemplateid from WCMTEMPLATENEST where WCMTemplate.TempId=WCMTEMPLATENEST.nestedtemplateid and WCMTemplate.TempType=0))";
				break;
		}// end case
		// For any value without a case, sWhere stays null. The callers merge a filter only when
		// its where text is non-empty.
		filter.setWhere(sWhere);
		return filter;
	}

	/**
	 * 根据参数查找对应的栏目。<br>
	 * 
	 * @param _methodContext
	 *            [IN/OUT]方法执行的上下文。 <br>
	 * @return 栏目对象。 <br>
	 * @throws WCMException
	 *             *
	 */
	private IPublishFolder findPublishFolder(MethodContext _methodContext)
			throws WCMException {
		return findPublishFolder(_methodContext, null);
	}

	/**
	 * 根据参数查找对应的栏目。<br>
	 * 
	 * @param _methodContext
	 *            [IN/OUT]方法执行的上下文。<br>
	 * @param _sClassPre
	 *            [IN]类名称的前缀。 <br>
	 * @return 栏目对象。 <br>
	 * @throws WCMException
	 *             *
	 */
	private IPublishFolder findPublishFolder(MethodContext _methodContext,
			String _sClassPre) throws WCMException {
		// Without a prefix the lookup reads HostType and HostId. With "Object" it reads ObjectType
		// and ObjectId.
		String sClassPre = _sClassPre == null ? "Host" : _sClassPre;
		int nObjectType = _methodContext.getValue(sClassPre + "Type", 0);
		// A missing or zero type or id raises error 1101, naming the exact parameter that was
		// expected.
		if(nObjectType == 0)
		{
			throw new WCMException( 1101
					, I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label36", "没有指定[") + sClassPre + "Type]!");
		}
		int nObjectId = _methodContext.getValue(sClassPre + "Id", 0);
		if(nObjectId == 0)
		{
			throw new WCMException( 1101
					, I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label36", "没有指定[") + sClassPre + "Id]!");
		}
		IPublishElement publishElement = PublishElementFactory.lookupElement(
				nObjectType, nObjectId);
		if (publishElement == null) {
			throw new WCMException(200006,
			 I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label37", "指定的对象不存在！(Type=")+ nObjectType + ", Id=" + nObjectId + ")");
		}

		// An element that exists but is not a folder raises error 10.
		if (!(publishElement instanceof IPublishFolder)) {
			throw new WCMException( 10
					, I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label38", "指定的对象(") + publishElement.getInfo() + I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label39", ")不是Folder!"));
		}
		// The element is cached under "Host" whatever prefix was used, so an "Object" lookup also
		// fills that entry.
		_methodContext.putContextCacheData("Host", publishElement);
		return (IPublishFolder) publishElement;
	}

	/**
	 * 根据参数查找对应的发布对象。<br>
	 * 
	 * @param _methodContext
	 *            [IN/OUT]方法执行的上下文。<br>
	 * @return 发布对象。 <br>
	 * @throws WCMException
	 *             *
	 */
	private IPublishElement findPublishElement(MethodContext _methodContext)
			throws WCMException {
		// Unlike findPublishFolder, zero values are not rejected up front, and non-folder elements
		// are accepted. Only a failed lookup throws.
		int nObjectType = _methodContext.getValue("ObjectType", 0);
		int nObjectId = _methodContext.getObjectId();
		IPublishElement publishElement = PublishElementFactory.lookupElement(
				nObjectType, nObjectId);
		if (publishElement == null) {
			throw new WCMException(I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label14", "指定的对象[Type=") + nObjectType + ", Id="
					+ nObjectId + I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label6", "]不存在！"));
		}

		return publishElement;
	}

	
	/**
	 * 循环处理当前栏目下所有子栏目的模板变量值。
	 * @param loginUser
	 * @param _oBaseChannel
	 * @param _renderMe 是否处理自身，true时处理自身
	 * @throws WCMException
	 */
	private void renderChildren(User loginUser, BaseChannel _oBaseChannel,String sArgumentName,
			String sArgumentValue,boolean _renderMe) throws WCMException {
		// The first call passes false and each recursive call passes true, so every descendant is
		// processed but the starting folder is not.
		if (_renderMe) {
			// 检查栏目的模板下是否存在该模板变量
			changeChannelArgValue(loginUser, _oBaseChannel, sArgumentName,sArgumentValue);
			
		}
		// Children are visited depth-first. Example: starting at A with child B and grandchild C,
		// B is changed and then C.
		List lstChildren = _oBaseChannel.getChildren(loginUser);
		int n = lstChildren.size();
		for (int i = 0; i < n; i++) {
			BaseChannel currObj = (BaseChannel) lstChildren.get(i);
			if (currObj == null)
				continue;
			renderChildren(loginUser, currObj, sArgumentName,sArgumentValue,true);
		}
	}
	/**
	 * 检查栏目模板变量，若有该变量则被覆盖。
	 * @param loginUser
	 * @param _oBaseChannel
	 * @param sArgumentName
	 * @param sArgumentValue
	 * @throws WCMException
	 */
	@SuppressWarnings("unchecked")
	private void changeChannelArgValue(User loginUser,BaseChannel _oBaseChannel,String sArgumentName,
			String sArgumentValue) throws WCMException {
		int nFolderId = _oBaseChannel.getId();
		int nFolderType = 101;//栏目类型
		// The folder is always looked up with type 101 using the channel's id.
		IPublishFolder folder = (IPublishFolder) PublishElementFactory.lookupElement(nFolderType, nFolderId);
		// 查询模板变量。
		TemplateArguments allArguments = m_oTemplateService.getTemplateArguments(folder);
		// 获取模板参数
		TemplateParameterList allParameters = m_oTemplateService.getTemplateParameters(folder);
		Iterator iterator = allParameters.parameters();
		
		//将模板相关的模板变量值 放入  MAP集合
		HashMap mapArgus = allArguments.toHashMapForCheck();
		while (iterator.hasNext()) {
			TemplateParameter aParameter = (TemplateParameter) iterator.next();
			// Only parameters whose name equals the synced name, ignoring case, are written.
			if(aParameter == null || !sArgumentName.equalsIgnoreCase(aParameter.getParameterName()))
				continue;
			// 检查模板变量存在则更新，反之则放入新增内容中
			TemplateArgument aArgument = (TemplateArgument) mapArgus.get(TemplateArgument.makeCacheKey(null, aParameter.getParameterName()));//获取栏目模板变量
			if(aArgument != null)
			{
				aArgument.setArgumentValue(sArgumentValue);
			}
			else
			{
				// When the folder has no argument for this parameter, a new record is filled with
				// the folder type and id, the parameter's template id, the name and the value.
				aArgument = (TemplateArgument)TemplateArgument.createNewInstance();
				aArgument.setProperty("EMPLOYERTYPE", nFolderType);
				aArgument.setProperty("EMPLOYERID", nFolderId);
				aArgument.setProperty("TEMPLATEID", aParameter.getTemplateId());
				aArgument.setProperty("ARGUMENTNAME", aParameter.getParameterName());
				aArgument.setProperty("ARGUMENTVALUE", sArgumentValue);
			}
			// Each matching parameter is saved on its own, so a name declared by several templates
			// is written once per declaration.
			m_oTemplateService.saveTemplateArgument(aArgument);
		}
	}

	public Reports existNestedTemplate(MethodContext _methodContext) throws WCMException {
		String sObjectIds = _methodContext.getObjectIds();
		Reports aReports = new Reports("您要删除的模板中含有已被嵌套的嵌套模板");
		// 获取删除模板对象
		Templates templates = Templates.findByIds(null, sObjectIds);
		int sSize1 = templates.size();
		// 逐个检查要删除的模板
		for (int t = 0; t < sSize1; t++) {
			Template currTemplate = (Template) templates.getAt(t);
			if (currTemplate == null)
				continue;
			// 获取嵌套了当前模板的模板
			Templates currTemplates = m_oNestMgr.getTemplatesNested(currTemplate);
			if(currTemplates.size()==0)
				continue;
			else{
				StringBuffer buff = new StringBuffer(256);
				for (int j = 0, sSize = currTemplates.size(); j < sSize; j++) {
					Template oTemplate = (Template)currTemplates.getAt(j);
					if (oTemplate == null) {
						continue;
					}
					// Every name is prefixed with the full-width comma, and substring(1) later
					// drops the first one. Example: A and B give "，A，B", which becomes "A，B".
					buff.append("，").append(oTemplate.getName());
				}
				// A warning is added only when at least one non-null nesting template was named.
				if(buff.length()!=0){
					aReports.addWarnedReport("模板 ["
							+ currTemplate.getName() + "] 已经被模板 ["
							+ buff.substring(1) + "] 嵌套使用，不能删除；",null);
					buff.setLength(0);
				}
			}
		}
		return aReports;
	}
	
	/**
	 * 查询特殊模板(默认模板+可选的，可用模板列表中不重复的部分)。
	 */
	public Templates queryForSpecial(MethodContext _methodContext)
			throws Throwable {
		User loginUser = getLoginUser();
		IPublishFolder folder = findPublishFolder(_methodContext);
		// Listing, filtering and the read check match query. Here TemplateType is also passed on
		// to narrow both lists.
		boolean bContainsChildren = _methodContext.getValue("ContainsChildren", false);

		// 查找当前用户是否有读权限。
		validateRight(loginUser, folder, 24, I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label2", "查看") + folder.getInfo() + I18NMessage.get(TemplateServiceProvider.class, "TemplateServiceProvider.label3", "模板列表"));

		// 返回模板列表。
		WCMFilter filter = new WCMFilter(_methodContext.getQueryFilter());
		int nFilterType = _methodContext.getValue("FilterType", 0);
		int nTemplateType = _methodContext.getValue("TemplateType", -1);
		if (nFilterType != 0) {
			WCMFilter tempFilter = makeFilterByType(loginUser, nFilterType);
			if (tempFilter != null
					&& tempFilter.getWhere() != null
					&& tempFilter.getWhere().length() > 0) {
				filter.mergeWith(tempFilter);
			}
		}
		//默认模板+可选的模板列表
		Templates oManagedTemplates = m_oTemplateMgr.getManagedTemplates(folder, nTemplateType, filter, bContainsChildren);
		// IncludingThoseInParent defaults to true and is passed to getOptionalTemplates.
		boolean bIncludingThoseInParent = _methodContext.getValue("IncludingThoseInParent", true);
		Templates oOptionalTemplates = m_oTemplateMgr.getOptionalTemplates(folder, nTemplateType, filter, bIncludingThoseInParent);
		// The optional templates are appended after the managed ones, and the merged list is
		// returned.
		oManagedTemplates.addElements(oOptionalTemplates);
		return oManagedTemplates;
	}

}
