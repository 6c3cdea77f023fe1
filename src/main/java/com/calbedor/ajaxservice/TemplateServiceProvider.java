/*
 * Exposes template management as service methods that each read request values from a
 * MethodContext, resolve the logged-in user and a publish folder or a set of templates, check
 * rights, and then hand the work to the template, employ, nest and argument managers created once
 * in the constructor. Folder lookup reads <prefix>Type and <prefix>Id, with the prefix defaulting
 * to Host, and caches the element in the context under "Host". Rights checks go through the
 * validateRight overloads. A template's creator passes at once; otherwise the right is sought on
 * the folder and then on each ancestor in turn. Several methods call others in this class: export
 * calls query, getOperators and checkTemplateText call findById, and cancelArgVal calls
 * saveArgument once per name, so the request must also carry the values the called method reads.
 * Results come back as domain objects, JSON/XML strings built by report objects, or a dom4j XML
 * tree of template arguments.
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
import com.calbedor.components.wcm.content.persistent.Document;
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
 * 模板管理Service服务提供者<br />
 * --------------------------------------------------<br />
 * queryEmployers: 获取模板的使用者<br />
 * queryTemplatesNested: 获取指定嵌套模板的所有被嵌套模板<br />
 * queryNestedTemplates: 获取指定模板的所有嵌套模板<br />
 * export: 导出模板<br />
 */
public class TemplateServiceProvider implements IGlueServiceProvider {
	// 日志组件
	private static Logger s_logger = Logger
			.getLogger(TemplateServiceProvider.class);

	/**
	 * Template manager used to list managed and optional templates, save, delete and redistribute
	 * appendixes; it is shared by every call on this instance.
	 */
	private TemplateMgr m_oTemplateMgr = null;

	/**
	 * Employ manager that reads and writes which outline, detail and default templates a folder
	 * uses, and lists the employers of a template.
	 */
	private TemplateEmployMgr m_oEmployMgr = null;

	/**
	 * Nest manager that answers both directions of nesting: which templates nest a given one, and
	 * which ones it nests.
	 */
	private TemplateNestMgr m_oNestMgr = null;

	/**
	 * Argument manager used only to read the argument values already stored for a folder in
	 * queryArgs.
	 */
	private TemplateArgumentMgr m_oArgumentMgr = null;

	// 模块模板组件服务代理
	private ITemplateService m_oTemplateService = null;

	/**
	 * Looks up each collaborator by id from DreamFactory; the casts throw ClassCastException if an
	 * id yields an object of another type.
	 */
	public TemplateServiceProvider() {
		m_oTemplateMgr = (TemplateMgr) DreamFactory
				.createObjectById("TemplateMgr");
		m_oEmployMgr = (TemplateEmployMgr) DreamFactory
				.createObjectById("TemplateEmployMgr");
		m_oNestMgr = (TemplateNestMgr) DreamFactory
				.createObjectById("TemplateNestMgr");
		m_oArgumentMgr = (TemplateArgumentMgr) DreamFactory
				.createObjectById("TemplateArgumentMgr");
		m_oTemplateService = (ITemplateService) DreamFactory
				.createObjectById("ITemplateService");
	}

	/**
	 * 判断是否存在相同的模板名称
	 * <p>
	 * <b>Input:</b><br />
	 * <li>SiteId: 站点的ID</li>
	 * <li>TempName: 模板名称</li>
	 * <li>ObjectId: 模板的ID</li>
	 * <b>Output:</b><br />
	 * <li>Retval=boolean: 是否有相同模板名称</li>
	 */
	public boolean existsSimilarName(MethodContext context) throws Throwable {
		// Counts rows in the same root (site) with the same name but a different id. For example,
		// editing template 7 named "home" in site 3 returns true only if another row, such as
		// template 9, is also named "home" in site 3; the TempId<>7 term keeps the template's own
		// row out of the count.
		WCMFilter queryFilter = new WCMFilter("WCMTEMPLATE",
				"RootId=? and TempName=? and TempId<>?", "", "TempId");
		// Search values are bound by index in the order of the ? marks: RootId, TempName, then
		// TempId. A missing SiteId binds 0.
		queryFilter.addSearchValues(0, context.getValue("SiteId", 0));
		queryFilter.addSearchValues(1, context.getValue("TempName"));
		queryFilter.addSearchValues(2, context.getObjectId());

		// Any count above zero means the name is already taken.
		return DBManager.getDBManager().sqlExecuteIntQuery(queryFilter) > 0;
	}

	/**
	 * 批量删除模板
	 * <p>
	 * Method(POST)=DELETE：删除指定ID的模板 <br />
	 * <b>Input:</b><br />
	 * <li>ObjectIds: 多个模板ID</li>
	 * <b>Output:</b><br />
	 * <li>N/A</li>
	 */
	public void delete(MethodContext context) throws Throwable {
		// Deletes the templates named by ObjectIds, but skips any template that another template
		// nests.
		User loginUser = getLoginUser();

		Templates templates = Templates.findByIds(loginUser, context
				.getObjectIds());
		// Every template is checked for right 22 before anything is deleted, so one refusal throws
		// and leaves the whole batch untouched.
		validateRight(loginUser, templates, 22, I18NMessage.get(
				TemplateServiceProvider.class, "TemplateServiceProvider.label1", "删除模板"));

		// 过滤嵌套模板
		int size = templates.size();
		// Null slots in the list are skipped, as are templates still nested elsewhere; no error is
		// raised for either, so callers that need a reason can ask existNestedTemplate first.
		for (int i = 0; i < size; i++) {
			Template template = (Template) templates.getAt(i);
			if (template == null) {
				continue;
			}

			// A non-empty result means some template still embeds this one, and removing it would
			// break that template.
			Templates templatesToIgnore = m_oNestMgr
					.getTemplatesNested(template);
			// 防止删除被嵌套的模板
			if (templatesToIgnore.size() > 0) {
				continue;
			}
			// Only templates that passed the rights check and are nested nowhere reach the
			// manager's delete.
			m_oTemplateMgr.delete(template);
		}
	}

	/**
	 * 返回Folder的管理模板
	 * <p>
	 * Method(GET)=QUERY：返回指定Host及所属子Hosts下的所有可管理模板 <br />
	 * <b>Input:</b><br />
	 * <li>HostType: WCMType</li>
	 * <li>HostId: ID</li>
	 * <li>ContainsChildren: BOOLEAN:true/accept,false/reject</li>
	 * <b>Output:</b><br />
	 * <li>Retval=Templates: 模板列表</li>
	 */
	public Object query(MethodContext context) throws Throwable {
		// Lists the templates managed by the Host folder, optionally including child folders,
		// narrowed by the table's query filter and an optional FilterType.
		User loginUser = getLoginUser();

		// 处理所有请求头中携带的参数
		IPublishFolder folder = findPublishFolder(context);
		// ContainsChildren defaults to false, so only the folder's own templates are listed unless
		// the caller asks for its children too.
		boolean isContainsChildren = context.getValue("ContainsChildren", false);

		// Right 24 is sought on the folder and then up its ancestors; the message is built from
		// the folder's info.
		validateRight(loginUser, folder, 24, I18NMessage.get(
				TemplateServiceProvider.class, "TemplateServiceProvider.label2", "查看")
				+ folder.getInfo() + I18NMessage.get(TemplateServiceProvider.class,
						"TemplateServiceProvider.label3", "模板列表"));
		// 处理DataTable过滤条件
		WCMFilter filter = new WCMFilter(context.getQueryFilter());
		// FilterType 0, the default, adds no condition. Any other value is turned into an extra
		// where clause.
		int filterType = context.getValue("FilterType", 0);
		if (filterType != 0) {
			// makeFilterByType leaves the where clause null for types it does not handle, so those
			// types are dropped here instead of being merged as an empty clause.
			WCMFilter filter1 = makeFilterByType(loginUser, filterType);
			if (filter1 != null && filter1.getWhere() != null
					&& filter1.getWhere().length() > 0) {
				filter.mergeWith(filter1);
			}
		}

		// Passes -1 as the template type, the same value the other methods use when no
		// TemplateType is given.
		return m_oTemplateMgr.getManagedTemplates(folder, // 发布对象
				-1, // outline/detail 模板/部件模板
				filter, // 查询过滤条件
				isContainsChildren); // true/accept，false/reject
	}

	/**
	 * 保存模板。支持新增和修改模式。
	 * <p>
	 * Method(POST)=CONSTRUCT/MODIFY：保存指定ID的模板 <br />
	 * <b>Input:</b><br />
	 * <li>HostType: WCMType</li>
	 * <li>HostId: ID</li>
	 * <li>ObjectId: ID. 如果为0表示新增模板。</li>
	 * <li>其他模板属性</li>
	 * <b>Output:</b><br />
	 * <li>Retval=int: template id</li>
	 */
	public int save(MethodContext context) throws Throwable {
		// Creates a template when ObjectId is 0 or less, otherwise updates the existing one, and
		// returns the saved template's id.
		User loginUser = getLoginUser();

		// 查找目标模板对象
		int templateId = context.getObjectId();
		Template template = null;
		IPublishFolder folder = null;
		// A positive ObjectId means edit: the template must exist, and its folder comes from the
		// template itself, not from the Host values.
		if (templateId > 0) { // 编辑模板
			template = Template.findById(templateId);
			if (template == null) {
				// Error 102100 is raised when the id names no template.
				throw new WCMException(102100, I18NMessage.get(
						TemplateServiceProvider.class,
						"TemplateServiceProvider.label4", "指定的模板不存在"));
			}
			// For an edit, the Host values in the request are ignored; the template keeps its
			// stored folder.
			folder = template.getFolder();

		} else { // 新建模板
			// For a new template, the folder comes from HostType/HostId and is attached before any
			// rights check or property copy.
			folder = findPublishFolder(context);
			template = new Template();
			template.setFolder(folder);
		}

		// findPublishFolder throws rather than returning null, so in practice this branch is
		// reached only for an existing template whose stored folder cannot be resolved. The
		// message then names the template id and its folder type and id.
		if (null == folder) {
			throw new WCMException(
					102101,
					template.isAddMode() ?

							I18NMessage.get(
									TemplateServiceProvider.class,
									"TemplateServiceProvider.label5", "指定的Host[")
									+ context.getValue("HostType")
									+ "."
									+ context.getValue("HostId")
									+ I18NMessage
											.get(
													TemplateServiceProvider.class,
													"TemplateServiceProvider.label6",
													"]不存在！")
							: I18NMessage.get(
									TemplateServiceProvider.class,
									"TemplateServiceProvider.label7", "模板[Id=")
									+ templateId
									+ I18NMessage
											.get(
													TemplateServiceProvider.class,
													"TemplateServiceProvider.label8",
													"]所属的Host[")
									+ template.getFolderType()
									+ "."
									+ template.getFolderId()
									+ I18NMessage.get(
											TemplateServiceProvider.class,
											"TemplateServiceProvider.label6",
											"]不存在！"));
		}

		// 权限验证
		if (templateId > 0) {
			// Editing needs right 23, checked through the template overload, so the template's
			// creator passes without a folder check.
			validateRight(loginUser, template, 23, I18NMessage.get(
					TemplateServiceProvider.class,
					"TemplateServiceProvider.label9", "修改模板"));

		} else {
			// Creating needs right 21 on the target folder or one of its ancestors.
			validateRight(loginUser, folder, 21, I18NMessage.get(
					TemplateServiceProvider.class,
					"TemplateServiceProvider.label10", "新增模板"));
		}

		// 设置模板的属性，并保存模板对象
		template = (Template) WCMAJAXServiceHelper
				.setWCMObjectProperties(loginUser, context, template,
						new String[] { "ObjectId", "HostType", "HostId" });

		// 如果template不是新模板，就判断是否具有权限并锁定
		if (!template.isAddMode()) {
			// The edit check and lock happen after the request properties have been copied onto
			// the object; ObjectId, HostType and HostId are excluded from that copy so they cannot
			// move the template.
			template.validCanEditAndLock(loginUser);
		}

		// Returns the id of the object that save hands back, which for a new template is how the
		// caller learns its id.
		return m_oTemplateMgr.save(template, null, true, 2).getId();
	}

	/**
	 * 获得模板的详细信息。
	 * <p>
	 * Method(GET)=GET/QUERY：查看指定ID的对象信息 <br />
	 * <b>Input:</b><br />
	 * <li>ObjectId: ID</li>
	 * <b>Output:</b><br />
	 * <li>Retval=Template: 模板对象</li>
	 */
	public Object findById(MethodContext context) throws Throwable {
		// Returns the template for ObjectId, or an unsaved new Template bound to the Host folder
		// when ObjectId is 0 or less, with output name and extension defaults filled in.
		User loginUser = getLoginUser();

		// 查找目标模板对象
		Object templateObj = null;
		int templateId = context.getObjectId();
		Template template = null;
		IPublishFolder folder = null;
		// A positive id must resolve; otherwise error 200006 carries the id and the template type
		// name.
		if (templateId > 0) {
			template = Template.findById(templateId);
			if (template == null) {
				throw new WCMException(200006,
						I18NMessage.makeObjectNotFound(new String[] {
								String.valueOf(templateId),
								WCMTypes
										.getLowerObjName(Template.OBJ_TYPE) }));
			}
			templateObj = template;
			folder = template.getFolder();

		} else { // 新建模板
			folder = findPublishFolder(context);
			// templateObj and template point to the same new object, so the defaults set below
			// also appear in the return value.
			templateObj = template = new Template();
			template.setFolder(folder);
		}

		// This is the same unresolved-folder guard as in save. With a new template it cannot fire,
		// because findPublishFolder throws first.
		if (null == folder) {
			throw new WCMException(
					102101,
					template.isAddMode() ? I18NMessage.get(
							TemplateServiceProvider.class,
							"TemplateServiceProvider.label5", "指定的Host[")
							+ context.getValue("HostType")
							+ "."
							+ context.getValue("HostId")
							+ I18NMessage
									.get(
											TemplateServiceProvider.class,
											"TemplateServiceProvider.label6",
											"]不存在！")
							: I18NMessage.get(
									TemplateServiceProvider.class,
									"TemplateServiceProvider.label7", "模板[Id=")
									+ templateId
									+ I18NMessage
											.get(
													TemplateServiceProvider.class,
													"TemplateServiceProvider.label8",
													"]所属的Host[")
									+ template.getFolderType()
									+ "."
									+ template.getFolderId()
									+ I18NMessage.get(
											TemplateServiceProvider.class,
											"TemplateServiceProvider.label6",
											"]不存在！"));
		}

		// 判断权限
		boolean isCreater = loginUser.getName().equalsIgnoreCase(
				(template.getCrUserName()));
		// The creator is matched on user name, ignoring case. A new template has no creator name,
		// and equalsIgnoreCase(null) is false, so new templates always go through the right-24
		// check.
		if (!isCreater) {
			validateRight(loginUser, folder, 24, I18NMessage.get(
					TemplateServiceProvider.class,
					"TemplateServiceProvider.label11", "获取单个模板信息"));
		}

		// 模板本身没有设置【输出文件名称】/【文件扩展名】时，设置默认值
		if (CMyString.isEmpty(template
				.getPropertyAsString("OUTPUTFILENAME"))) {
			// 默认模板输出文件名称：首页index
			template.getProperties().put("OUTPUTFILENAME",
					"index");
		}

		// Empty OUTPUTFILENAME and TEMPEXT become "index" and "html" on the in-memory properties
		// only; this method never saves them.
		if (CMyString.isEmpty(template
				.getPropertyAsString("TEMPEXT"))) {
			// 默认文件扩展名:HTML
			template.getProperties().put("TEMPEXT", "html");

		}
		// getOperators and checkTemplateText cast this result to Template and rely on its side
		// effects, namely the rights check and the filled-in defaults.
		return templateObj;
	}

	/**
	 * 获取指定ID的多个模板。
	 * 
	 * <p>
	 * Method(GET)=GET/QUERY：查看指定ID的对象信息 <br />
	 * <b>Input:</b><br />
	 * <li>ObjectIds: 多个模板ID</li>
	 * <b>Output:</b><br />
	 * <li>Retval=Templates: 模板列表</li>
	 */
	public Object findByIds(MethodContext context) throws Throwable {
		// Loads every template named in ObjectIds, then requires right 24 on each one, with
		// creator bypass, before returning the whole list.
		User loginUser = getLoginUser();

		// 查找目标模板对象
		Templates templates = Templates.findByIds(loginUser, context
				.getObjectIds());
		// One failing template makes the whole request throw, even if the others would pass.
		validateRight(loginUser, templates, 24, I18NMessage.get(
				TemplateServiceProvider.class,
				"TemplateServiceProvider.label11", "获取单个模板信息"));

		// An empty id list yields an empty Templates and passes the loop-based check with no
		// error.
		return templates;
	}

	/**
	 * 获取可选模板.
	 * <p>
	 * Method(GET)=GET：获取可选模版 <br />
	 * <b>Input:</b><br />
	 * <li>ObjectType: 对象类型</li>
	 * <li>ObjectId: 对象的ID</li>
	 * <li>QueryFilter: 过滤条件</li>
	 * <li>TemplateType: -1/null表示两种模版类型都查询</li>
	 * <li>objectType: 决定权限校验方式</li>
	 * <b>Output:</b><br />
	 * <li>Retval=Templates</li>
	 */
	public Templates getOptionalTemplates(MethodContext context)
			throws Throwable {
		// Lists the templates a folder may choose from, after a rights check whose right set
		// depends on the lower-case objectType value.
		User loginUser = getLoginUser();

		// ObjectId 0 returns an empty list at once, with no lookup and no rights check.
		if (context.getObjectId() == 0) {
			return new Templates(loginUser);
		}

		// TemplateType -1, the default, is passed through to the manager unchanged.
		int templateType = context.getValue("TemplateType", -1);

		// With the "Object" prefix the folder comes from ObjectType and ObjectId, not from Host
		// values.
		IPublishElement host = findPublishFolder(context, "Object");
		IPublishFolder folder = null;
		if (host.isFolder()) {
			folder = (IPublishFolder) host;
		} else {
			folder = host.getFolder();
		}

		// This reads the lower-case "objectType" key, which is separate from ObjectType, and
		// defaults to the channel type.
		int objectTyep = context.getValue("objectType", Channel.OBJ_TYPE);
		switch (objectTyep) {
		// For channels, holding any one of rights 13, 11, 32, 31 or 24 on the folder or an
		// ancestor is enough.
		case Channel.OBJ_TYPE:
			// 具有其中任一权限即可选择模板
			validateRight(loginUser, folder, new int[] {
					13, 11, 32, 31, 24 }, I18NMessage.get(
					TemplateServiceProvider.class,
					"TemplateServiceProvider.label12", "选择模板"));
			break;
		// For websites, any one of rights 1, 11 or 24 is enough.
		case WebSite.OBJ_TYPE:
			// 具有其中任一权限即可选择模板
			validateRight(loginUser, folder, new int[] { 1, 11, 24 }, I18NMessage.get(
					TemplateServiceProvider.class,
					"TemplateServiceProvider.label12", "选择模板"));
			break;
		// Documents need right 32 only.
		case Document.OBJ_TYPE:
			validateRight(loginUser, folder, 32, I18NMessage.get(
					TemplateServiceProvider.class,
					"TemplateServiceProvider.label12", "选择模板"));
			break;
		// Other types use the right that getSetTemplateRightIndex assigns to the folder's own
		// type, which is 0x40 for any type it does not list.
		default:
			validateRight(loginUser, folder,
					getSetTemplateRightIndex(folder.getType()), I18NMessage.get(
					TemplateServiceProvider.class,
					"TemplateServiceProvider.label12", "选择模板"));
			break;
		}

		WCMFilter filter = new WCMFilter(context.getQueryFilter());
		// The last argument, true, matches the default of IncludingThoseInParent in
		// queryForSpecial, where that flag controls whether templates from parent folders are
		// included.
		return m_oTemplateMgr.getOptionalTemplates(folder, templateType, filter,
				true);
	}

	/**
	 * 获取指定模板的操作集合。
	 * <p>
	 * Method(GET)=GET：获取指定ID模板的操作列表 <br />
	 * <b>Input:</b><br />
	 * <li>Host*: WCMType, ID其中之一</li>
	 * <li>ObjectId: ID</li>
	 * <li>ObjectIds: 多个模板ID</li>
	 * <b>Output:</b><br />
	 * <li>Retval=PageOperators</li>
	 */
	public PageOperators getOperators(MethodContext context) throws Throwable {
		// Builds the operator set for one template, for several, or for the Host folder, in that
		// order of precedence.
		User loginUser = getLoginUser();

		// 确认发布元素
		IPublishFolder folder = ((Template) findById(context)).getFolder();

		// 构造操作集合。
		// 单个模板的操作集合
		int templateId = context.getObjectId();
		// findById has already run on the line above, so when ObjectId is 0 the Host values must
		// be present and right 24 on that folder must hold, even when only ObjectIds is meant.
		if (templateId > 0) {
			// The template is loaded again by id; the object findById returned is used only to
			// reach its folder.
			Template template = findTemplateById(templateId);
			return PageOperatorsForServiceHelper.makeCMSObjOpertators(
					loginUser, "template", template);
		}

		// 多个模板的操作集合
		String templateIds = context.getObjectIds();
		// ObjectIds applies only when ObjectId is not positive. An empty list falls through to the
		// folder's operators.
		if (templateIds != null && templateIds.length() > 0) {
			Templates templates = Templates.findByIds(loginUser, templateIds);
			// An id list that resolves to no templates is an error rather than an empty operator
			// set.
			if (templates.isEmpty()) {
				throw new WCMException(
						I18NMessage.get(TemplateServiceProvider.class,
								"TemplateServiceProvider.label13",
								"没有找到指定的模板[ObjectIds=")
								+ templateIds
								+ "]！");
			} else if (templates.size() == 1) {
				// A single resolved template gets the single-object operators, the same as when it
				// is addressed by ObjectId.
				return PageOperatorsForServiceHelper.makeCMSObjOpertators(
						loginUser, "template", (CMSObj) templates.getAt(0));
			}

			// Two or more templates get the multi-object operators under the "templates" key.
			return PageOperatorsForServiceHelper.makeCMSBaseObjsOpertators(
					loginUser, "templates", templates);
		}

		// 模板Folder的操作集合
		return PageOperatorsForServiceHelper.makeCMSObjOpertators(loginUser,
				"templateHost", folder.getSubstance());
	}

	/**
	 * 将模板管理配置分配给子对象。
	 * <p>
	 * Method(POST)：将模板管理配置分配给子对象。<br />
	 * <b>Input:</b><br />
	 * <li>ObjectType:</li>
	 * <li>ObjectId:</li>
	 * <b>Output:</b><br />
	 * <li>N/A</li>
	 */
	public void impartTemplateConfig(MethodContext context) throws Throwable {
		// Resets the template configuration of all children of the folder named by ObjectType and
		// ObjectId, using the employ manager.
		User loginUser = getLoginUser();

		// 确认发布元素
		IPublishElement element = findPublishFolder(context, "Object");

		// The substance is the underlying content object behind the publish element; its status is
		// checked below.
		CMSObj loadedObj = element.getSubstance();

		// A website or channel with a negative status is reported as not found (200006) instead of
		// being processed.
		if (loadedObj instanceof WebSite) {
			if (((WebSite) loadedObj).getStatus() < 0) {
				throw new WCMException(200006,
						I18NMessage.makeObjectNotFound(new String[] {
								String.valueOf(loadedObj.getId()),
								WCMTypes
										.getLowerObjName(WebSite.OBJ_TYPE) }));
			}
		} else if (loadedObj instanceof Channel) {
			if (((Channel) loadedObj).getStatus() < 0) {
				throw new WCMException(200006,
						I18NMessage.makeObjectNotFound(new String[] {
								String.valueOf(loadedObj.getId()),
								WCMTypes
										.getLowerObjName(Channel.OBJ_TYPE) }));
			}
		}

		// ObjectType is echoed in the message, because the element's own info may not read as a
		// folder.
		if (!element.isFolder()) {
			throw new WCMException(I18NMessage.get(
					TemplateServiceProvider.class,
					"TemplateServiceProvider.label14", "指定的对象[Type=")
					+ context.getValue("ObjectType")
					+ I18NMessage.get(TemplateServiceProvider.class,
							"TemplateServiceProvider.label15", "]不是Folder！"));
		}

		// The right comes from getSetTemplateRightIndex and is checked on this element only.
		// Unlike validateRight, no ancestor can grant it.
		if (!AuthServer.hasRight(loginUser, element.getSubstance(),
				getSetTemplateRightIndex(element.getType()))) {
			throw new WCMException(
					I18NMessage.get(TemplateServiceProvider.class,
							"TemplateServiceProvider.label16", "对不起，您[")
							+ loginUser.getName()
							+ I18NMessage.get(TemplateServiceProvider.class,
									"TemplateServiceProvider.label17",
									"]没有权限在[")
							+ element.getInfo()
							+ I18NMessage.get(TemplateServiceProvider.class,
									"TemplateServiceProvider.label18",
									"]重新设置子对象的模板！"));
		}

		// 保存设置
		m_oEmployMgr.resetChildern((IPublishFolder) element);
	}

	/**
	 * 将某个栏目的模板的设置同步到其他栏目
	 * <p>
	 * Method(POST)：将某个栏目的模板的设置同步到其他栏目<br />
	 * <b>Input:</b><br />
	 * <li>ObjectType:</li>
	 * <li>ObjectId:</li>
	 * <li>ObjectIds: 其它频道(栏目)</li>
	 * <b>Output:</b><br />
	 * <li>N/A</li>
	 */
	public void synTemplates(MethodContext context) throws Throwable {
		// 确认发布元素
		IPublishElement element = findPublishFolder(context, "Object");

		// Copies the source folder's outline list and detail template onto every channel listed in
		// ObjectIds.
		if (!element.isFolder()) {
			throw new WCMException(I18NMessage.get(
					TemplateServiceProvider.class,
					"TemplateServiceProvider.label14", "指定的对象[Type=")
					+ context.getValue("ObjectType")
					+ I18NMessage.get(TemplateServiceProvider.class,
							"TemplateServiceProvider.label15", "]不是Folder！"));
		}

		// The cast is guarded only by the isFolder test above; findPublishFolder has already
		// rejected anything that is not an IPublishFolder.
		IPublishFolder folder = (IPublishFolder) element;
		// Only right 24 on the source is needed, because the source's settings are read, not
		// changed.
		validateRight(getLoginUser(), folder, 24, I18NMessage.get(
				TemplateServiceProvider.class, "TemplateServiceProvider.label2", "查看")
				+ folder.getInfo() + I18NMessage.get(TemplateServiceProvider.class,
						"TemplateServiceProvider.label3", "模板列表"));

		// 获得目标元素列表
		String outlineTemplateIds = "0";// 设置为无模板
		// The list starts as "0", meaning no template, and is replaced by the comma-separated ids
		// when the source has outline templates.
		Templates templates = m_oEmployMgr
				.getOutlineTemplates((IPublishFolder) element);
		if (!templates.isEmpty()) {
			outlineTemplateIds = templates.getIdListAsString();
		}

		// With no default outline, "0" is put in front. For example, templates 5 and 8 give
		// "0,5,8", while a default outline leaves "5,8"; an empty list stays "0" and is not
		// doubled.
		if (m_oEmployMgr.getDefaultOutlineTemplate(folder) == null) {
			if (!outlineTemplateIds.equals("0")) {
				outlineTemplateIds = "0" + "," + outlineTemplateIds;
			}
		}

		// 获得细览模板ID
		int detailTemplateId = 0;
		// The detail id stays 0 when the source has no detail template, so targets are set to
		// none.
		Template template = m_oEmployMgr.getDetailTemplate(element);
		if (template != null) {
			detailTemplateId = template.getId();
		}

		// 获得目标频道(栏目)，ObjectIds 在此表示目标栏目ID
		String channelIds = context.getObjectIds();
		// ObjectIds here holds the target channel ids, not template ids.
		Channels channels = Channels.findByIds(getLoginUser(), channelIds);
		int size = channels.size();
		// This first pass checks the set-template right on every target before any target is
		// changed, so one refusal leaves every channel as it was.
		for (int i = 0; i < size; i++) {
			Channel channel = (Channel) channels.getAt(i);
			if (channel != null && !AuthServer.hasRight(getLoginUser(), channel,
					getSetTemplateRightIndex(Channel.OBJ_TYPE))) {
				throw new WCMException(
						I18NMessage.get(TemplateServiceProvider.class,
								"TemplateServiceProvider.label32", "您没有权限设置：")
								+ channel.getDesc()
								+ I18NMessage.get(TemplateServiceProvider.class,
										"TemplateServiceProvider.label33", "的模板！"));
			}
		}
		// This second pass applies the same outline list and detail id to each target; null
		// channels are skipped in both passes.
		for (int i = 0; i < size; i++) {
			Channel channel = (Channel) channels.getAt(i);
			if (channel == null) {
				continue;
			}

			// Each channel is wrapped as a publish folder, since the employ manager works on
			// folders.
			IPublishFolder folderToSet = (IPublishFolder) PublishElementFactory
					.makeElementFrom(channel);
			m_oEmployMgr.setOutlineTemplates(folderToSet, outlineTemplateIds,
					false);
			// The detail template is set after the outline list for each target, with the same
			// false flag on both calls.
			m_oEmployMgr.setDetailTemplate(folderToSet, detailTemplateId, false);
		}
	}

	/**
	 * 获取指定模板的所有使用者。
	 * <p>
	 * Method(GET)=QUERY：获取指定ID的模板的所有使用者 <br />
	 * <b>Input:</b><br />
	 * <li>ObjectId: 模板ID</li>
	 * <b>Output:</b><br />
	 * <li>Retval: TemplateEmploys，模板使用者列表</li>
	 */
	public TemplateEmploys queryEmployers(MethodContext context)
			throws Throwable {
		// Lists the folders and objects that use a template, after dropping entries whose employer
		// is missing or is a deleted folder.
		User loginUser = getLoginUser();

		// 确认模板
		Template template = findTemplateById(context.getObjectId());

		// This calls the folder overload directly, so the creator bypass does not apply: right 24
		// on the template's folder or an ancestor is required.
		validateRight(loginUser, template.getFolder(),
				24, I18NMessage.get(
						TemplateServiceProvider.class,
						"TemplateServiceProvider.label19", "查看模板使用情况！"));
		// 处理DataTable请求头中携带的参数
		WCMFilter filter = new WCMFilter(context.getQueryFilter());

		// 获取列表
		TemplateEmploys employArray = m_oEmployMgr.getTemplateEmployers(
				template, filter);

		// 过滤掉：不存在的对象
		for (int i = employArray.size() - 1; i >= 0; i--) {
			// The loop walks backwards so that removeAt does not shift the entries still to be
			// visited.
			TemplateEmploy employ = (TemplateEmploy) employArray.getAt(i);
			if (employ == null) {
				// removeAt is called with false throughout this loop.
				employArray.removeAt(i, false);
				continue;
			}

			IPublishElement element = employ.getEmployer();
			// An employ whose employer no longer resolves is dropped.
			if (element == null) {
				employArray.removeAt(i, false);
				continue;
			}

			// 过滤掉：已经被标记为删除的Folder对象
			if (element.isFolder()) {
				// Folders flagged as deleted still have employ rows, so they are filtered out
				// here.
				if (((IPublishFolder) element).isDeleted()) {
					employArray.removeAt(i, false);
					continue;
				}
			}
		}
		// The returned list is the manager's list, trimmed in place.
		return employArray;
	}

	/**
	 * 发布模板的使用者。
	 * <p>
	 * 只发布和本模板相关的对象。
	 * <p>
	 * <b>Input:</b><br />
	 * <li>ObjectIds: 模板ID列表</li>
	 * <b>Output:</b><br />
	 */
	public void publishEmployer(MethodContext context) throws WCMException {
		// Republishes the employers of each template in ObjectIds; templates the user may not
		// publish are skipped with a log entry instead of an error.
		User loginUser = getLoginUser();
		// A separate employ manager instance is created for this call instead of using the shared
		// field.
		TemplateEmployMgr employMgr = (TemplateEmployMgr) DreamFactory
				.createObjectById("TemplateEmployMgr");

		// 获得模板
		Templates templates = Templates.findByIds(getLoginUser(), context
				.getObjectIds());

		Template template = null;
		// 逐模板处理
		for (int i = 0; i < templates.size(); i++) {
			// Templates.size() is evaluated on every pass; the list is not changed inside the
			// loop.
			template = (Template) templates.getAt(i);

			if (template != null) {
				try {
					// A rights failure is caught and logged, so the caller gets no error and the
					// remaining templates are still processed.
					validateRight(loginUser, template,
							WCMRightTypes.TEMPLATE_PUBLISH, "发布模板");
				} catch (WCMException e) {
					s_logger.error("用户" + loginUser + "没有权限发布模板"
							+ template.getName(), e);

					continue;
				}
				// 根据模板获取所有的使用者
				List list = employMgr.getEmployers(template, null);

				// The template type picks the publish mode in publishHost.
				publishHost(list, template.getType());
			}
		}
	}

	// 对指定的元素进行发布
	private void publishHost(List list, int type) throws WCMException {
		// 获得发布服务接口
		PublishServer pubServer = PublishServer.getInstance();

		// Null employers are skipped, and so are employers the user may not publish; neither stops
		// the loop.
		for (int j = 0; j < list.size(); j++) {
			IPublishElement element = (IPublishElement) list.get(j);

			if (element == null) {
				continue;
			}

			// Websites need right 5 and every other element type needs right 17, checked on the
			// element itself without walking up to ancestors.
			int catalogType = (element.getType() == WebSite.OBJ_TYPE) ? 5 : 17;
			if (!AuthServer.hasRight(ContextHelper.getLoginUser(), element
					.getSubstance(), catalogType)) { // 指定用户是否有权限执行当前操作
				s_logger.error("用户" + ContextHelper.getLoginUser()
						+ "没有权限发布：" + element.getSubstance());
				continue;
			}

			// Publishing happens only when the element's folder can run outline page tasks.
			// Template type 1 publishes with mode 8 and type 2 with mode 13; any other type
			// publishes nothing.
			if (element.getFolder().canDoOutlinePageTask()) {
				if (type == 1) {
					pubServer.publishFolder((IPublishFolder) element, 8);
				} else if (type == 2) {
					pubServer.publishFolder((IPublishFolder) element, 13);
				}
			}
		}
	}

	/**
	 * 获取指定模板的父模板。
	 * <p>
	 * Method(GET)=QUERY：获取嵌套了指定ID模板的所有模板 <br />
	 * <b>Input:</b><br />
	 * <li>ObjectId: 模板ID</li>
	 * <b>Output:</b><br />
	 * <li>Retval: Templates，模板列表</li>
	 */
	public Templates queryTemplatesNested(MethodContext context)
			throws Throwable {
		// Returns the templates that nest the given template, that is, its parents in the nesting
		// graph.
		User loginUser = getLoginUser();

		// 确认模板
		int templateId = context.getObjectId();
		// findTemplateById throws when the id is unknown, so the rights check below always has a
		// template.
		Template template = findTemplateById(templateId);

		// The template overload lets the creator through; anyone else needs right 24 on the folder
		// chain.
		validateRight(loginUser, template, 24, I18NMessage.get(
				TemplateServiceProvider.class,
				"TemplateServiceProvider.label19", "查看模板使用情况！"));
		// 获取列表
		Templates nestedArray = m_oNestMgr.getTemplatesNested(template);

		// This is the same lookup delete uses to refuse removing a nested template.
		return nestedArray;
	}

	/**
	 * 获取指定模板的所有子模板。
	 * <p>
	 * Method(GET)=QUERY：获取指定ID模板嵌套的所有模板 <br />
	 * <b>Input:</b><br />
	 * <li>ObjectId: 模板ID</li>
	 * <b>Output:</b><br />
	 * <li>Retval: Templates，模板列表</li>
	 */
	public Templates queryNestedTemplates(MethodContext context)
			throws Throwable {
		// This is the reverse of queryTemplatesNested: it returns the templates that this template
		// itself embeds.
		User loginUser = getLoginUser();

		// 确认模板
		int templateId = context.getObjectId();
		Template template = findTemplateById(templateId);

		// The check is the same as for parents: creator bypass, otherwise right 24.
		validateRight(loginUser, template, 24, I18NMessage.get(
				TemplateServiceProvider.class,
				"TemplateServiceProvider.label19", "查看模板使用情况！"));

		// 获取列表
		Templates nestedArray = m_oNestMgr.getNestedTemplates(template);

		// The nest manager's list is returned unchanged.
		return nestedArray;
	}

	/**
	 * 导出Template.
	 * <p>
	 * 将指定的、或指定Folder下所有的Template对象导出。
	 * 
	 */
	public String export(MethodContext context) throws Throwable {
		// Returns an export of either every template query would list or the templates in
		// ObjectIds, after a right-24 check on the Host folder.
		User loginUser = getLoginUser();

		// 获得发布元素
		IPublishFolder folder = findPublishFolder(context);

		// 获得模板列表
		boolean isExportAll = context.getValue("ExportAll", false);

		Templates templates = null;
		// ExportAll runs query on the same context, so ContainsChildren, FilterType and the table
		// filter narrow the export too, and query performs its own folder check.
		if (isExportAll) {
			templates = (Templates) query(context);

		} else {
			// Listed templates can come from any folder; the check that follows is made on the
			// Host folder only, not on each template's own folder.
			templates = Templates.findByIds(loginUser, context.getObjectIds());
		}
		// 权限验证
		validateRight(loginUser, folder, 24, I18NMessage.get(
				TemplateServiceProvider.class,
				"TemplateServiceProvider.label20", "导出模板"));

		// The exporter works on whatever list was chosen above.
		TemplateExporter expoter = new TemplateExporter();

		// The response type is set to HTML before the exporter output is returned as the body.
		context.setContentTypeIsHTML();
		return expoter.export(templates);

	}

	/**
	 * 导入Template.
	 * <p>
	 * 根据输入模板文件导入模板，支持zip及单个模板文件。
	 * 
	 */
	public String importTemplates(MethodContext context) throws Throwable {
		// Imports a zip or a single file into the Host folder and returns the importer's result as
		// JSON XML.
		User loginUser = getLoginUser();

		// 获得发布元素
		IPublishFolder folder = findPublishFolder(context);
		// ImportFile is a path or URL; its extension decides which importer method runs.
		String fileUrl = context.getValue("ImportFile");
		// ImportMode and PicMode both default to 1.
		int importMode = context.getValue("ImportMode", 1);
		int picMode = context.getValue("PicMode", 1);

		// 权限验证
		if (!AuthServer.hasRight(loginUser, folder.getSubstance(), 21)) {
			// Right 21 is checked on the target folder itself only; no ancestor can grant it.
			throw new WCMException(I18NMessage.get(
					TemplateServiceProvider.class,
					"TemplateServiceProvider.label16", "对不起，您[")
					+ loginUser.getName()
					+ CMyString.format(I18NMessage.get(
							TemplateServiceProvider.class,
							"TemplateServiceProvider.label42",
							"]没有权限执行 {0} !"), new String[] { I18NMessage
							.get(TemplateServiceProvider.class,
									"TemplateServiceProvider.label21", "导入模板") }));
		}

		Templates templatesUserHasNoRight = null;
		// Only mode 1 works out beforehand which same-named templates the user may not touch.
		// Other modes pass null for that list.
		if (importMode == 1) {// 在导入前就检查是否有操作模板的权限
			// 获得没有权限的模板
			templatesUserHasNoRight = getTemplatesWithNoRight(folder, fileUrl);

		}
		String encode = context.getValue("FileEncode");
		if (!CMyString.isEmpty(encode)) {

			// A non-empty FileEncode is stored in context parameter slot 9 before the importer
			// runs.
			ContextParameters.set(9, encode);
		}
		try {
			TemplateImporter importer = new TemplateImporter();
			String fileExt = CMyFile.extractFileExt(fileUrl);
			// The extension is compared without regard to case, so "ZIP" also goes the archive
			// route.
			if (fileExt.equalsIgnoreCase("zip")) { // zip格式按压缩包导入
				return importer.importFromZip(folder, fileUrl, importMode,
						picMode, null, templatesUserHasNoRight).toJSONXML();
			} else { // 其他格式按单个HTML模板导入
				// Anything else is imported as one HTML template, using SrcFileName from the
				// request.
				return importer
						.importFromHTML(folder, fileUrl, importMode,
								context.getValue("SrcFileName"))
						.toJSONXML();
			}
		} finally {
			if (!CMyString.isEmpty(encode)) {

				ContextParameters.get(9);
			}
		}
	}

	/**
	 * Returns the existing templates under the whole site root whose names collide with templates
	 * being imported and which sit in some other folder where the user lacks right 21.
	 */
	private Templates getTemplatesWithNoRight(IPublishFolder folder,
			String fileUrl) throws Throwable {
		User loginUser = getLoginUser();
		// 获得发布元素id，type
		int folderId = folder.getId();
		int folderType = folder.getType();

		// 获得模板名称
		TemplateImporter importer = new TemplateImporter();
		String[] templateNames = null;
		String fileExt = CMyFile.extractFileExt(fileUrl);
		// A non-zip file contributes one name, taken from its main file name; a zip contributes
		// every name the importer finds in it.
		if (!fileExt.equalsIgnoreCase("zip")) {
			templateNames = new String[] { CMyFile.extractMainFileName(fileUrl) };
		} else {
			templateNames = importer.extractTemplateNamesFromZip(fileUrl);
		}

		// 从根目录列出所有的template
		IPublishFolder rootFolder = folder.getRoot();
		// The search covers the root and all its children with no filter, because a same-named
		// template can live in any folder of the site.
		Templates allTemplates = m_oTemplateMgr.getManagedTemplates(rootFolder,
				-1, null, true);

		// 根据用户权限和所要导入的模板的名称验证用户是否有操作模板的权限
		Templates templatesUserhasNoRight = new Templates(loginUser);

		Template tmpTemplate = null;
		int len = templateNames.length;
		for (int i = 0; i < len; i++) {
			// Names with no existing template are new imports and cannot conflict.
			tmpTemplate = allTemplates.findByName(templateNames[i]);
			if (tmpTemplate == null) {
				continue;// 没有找到对应的模板
			}
			int tmpFolderId = tmpTemplate.getFolderId();
			int tmpFolderType = tmpTemplate.getFolderType();
			// A template with a negative folder id is left out of the check.
			if (tmpFolderId < 0) {
				continue;
			}
			// A template in the import target folder needs no further test, because
			// importTemplates has already checked right 21 there.
			if (tmpFolderId != folderId || tmpFolderType != folderType) {// 如果模板的父栏目与模板导入的父栏目不同
				// 判断模板的父栏目用户是否有操作权限
				BaseChannel channel = (BaseChannel) BaseChannel.findById(
						tmpFolderType, tmpFolderId);
				// Missing right 21 on the other folder puts the template on the no-right list
				// handed to the zip importer.
				if (!AuthServer.hasRight(loginUser, channel, 21)) {
					templatesUserhasNoRight.addElement(tmpTemplate);// 没有操作该模板的权限
					continue;
				}
			}
		}
		// An empty list means every colliding template may be overwritten.
		return templatesUserhasNoRight;
	}

	/**
	 * 检查指定的或者指定目录下所有的Template对象。
	 * 
	 */
	public String check(MethodContext context) throws Throwable {
		// Checks each selected template with the parse manager and returns a combined report whose
		// title counts passes and failures.
		User loginUser = getLoginUser();

		// 获得发布元素
		IPublishFolder folder = findPublishFolder(context);

		// 获得模板列表
		boolean isCheckAll = context.getValue("CheckAll", false);
		Templates templates = null;
		// CheckAll false uses ObjectIds; otherwise every template managed by the Host folder is
		// checked, with ContainsChildren deciding whether child folders are included.
		if (!isCheckAll) {
			templates = Templates.findByIds(loginUser, context.getObjectIds());
		} else {
			templates = m_oTemplateMgr.getManagedTemplates(folder, -1, null,
					context.getValue("ContainsChildren", false));
		}
		// Right 25 is required on every template, with creator bypass, before any checking starts.
		validateRight(loginUser, templates, 25, I18NMessage
				.get(TemplateServiceProvider.class,
						"TemplateServiceProvider.label22", "校验模板"));

		// 校验
		TemplateParseMgr parser = (TemplateParseMgr) DreamFactory
				.createObjectById("TemplateParseMgr");
		// Each template's report is added to this collection, which later supplies the success and
		// failure counts for the title.
		Reports objReports = new Reports(I18NMessage.get(
				TemplateServiceProvider.class,
				"TemplateServiceProvider.label23", "模板校验"));

		boolean canEdit = false;
		int validatedCount = 0;
		int len = templates.size();
		// Null templates are skipped and not counted, so they affect neither the warning nor the
		// title.
		for (int i = 0; i < len; i++) {
			Template template = (Template) templates.getAt(i);

			if (template == null) {
				continue;
			}

			// canEdit is reset on every pass, so one template's right cannot carry over to the
			// next.
			canEdit = false;
			// Right 23 is checked on the template's own folder only, with no creator bypass and no
			// ancestor walk; the result is only passed to checkTemplate.
			if (AuthServer.hasRight(loginUser, template.getFolder()
					.getSubstance(), 23)) {
				canEdit = true;
			}

			// The count covers templates that were actually checked. For example, 3 checked with 1
			// failure gives a title with 3, then 2 correct, then 1 wrong.
			validatedCount++;
			objReports.addReport(parser.checkTemplate(template, canEdit));
		}

		// When nothing was checked, a not-found warning is added with ObjectIds shown with a space
		// after each comma, so "3,4" appears as "3, 4".
		if (validatedCount == 0) {
			objReports
					.addWarnedReport(
							I18NMessage
									.makeObjectNotFound(new String[] {
											CMyString.showNull(context.getObjectIds()).replaceAll(
													",", ", "),
											WCMTypes
													.getLowerObjName(Template.OBJ_TYPE) }),
							null);

		} else {
			// 设置标题
			objReports
					.setTitle(I18NMessage
							.get(
									TemplateServiceProvider.class,
									"TemplateServiceProvider.label25", "共检查了[")
							+ validatedCount
							+ I18NMessage
									.get(
											TemplateServiceProvider.class,
											"TemplateServiceProvider.label26",
											"]个模板！正确：[")
							+ objReports.getSucessedReporter().size()
							+ I18NMessage
									.get(
											TemplateServiceProvider.class,
											"TemplateServiceProvider.label27",
											"]个！错误：[")
							+ objReports.getFailedReporter().size()
							+ I18NMessage
									.get(
											TemplateServiceProvider.class,
											"TemplateServiceProvider.label28",
											"]个！"));
		}
		// The report is returned as JSON XML, whether it holds the warning or the titled results.
		return objReports.toJSONXML();
	}

	/**
	 * 检查模板的文本内容是否有语法逻辑错误.
	 * 
	 */
	public String checkTemplateText(MethodContext context) throws Throwable {
		// 获取所有的参数
		String text = context.getValue("TemplateText");
		// TempName is required; TempId is read as text and used only inside the identity marker.
		String tempName = context.getValue("TempName");
		String tempId = context.getValue("TempId");

		// A missing or empty name fails before any lookup or rights check.
		if (CMyString.isEmpty(tempName)) {
			throw new WCMException("The template name can not be null.");
		}

		// findById performs the template lookup or creation and the rights check. The request text
		// and name then overwrite the object in memory only; nothing is saved.
		Template template = (Template) this.findById(context);
		template.setText(text);
		template.setName(tempName);

		// 设置模板标识
		template.setAttribute("tempId", " [template-" + tempId + "]");

		// 校验
		TemplateParseMgr parser = (TemplateParseMgr) DreamFactory
				.createObjectById("TemplateParseMgr");

		// This uses the single-template checkTemplate and returns one Report, not a Reports
		// collection.
		com.calbedor.infra.util.Report objReports = parser.checkTemplate(template);

		return objReports.toJSONXML();
	}

	/**
	 * 检查模板的文本内容是否符合无障碍要求
	 * 
	 * <p>
	 * 检查模板的文本内容是否符合无障碍WCAG2标准
	 * </p>
	 */
	public String checkWCAG2TemplateText(MethodContext context)
			throws Throwable {
		// Runs a WCAG2 check on the posted TemplateText or, if none is posted, on a stored
		// template's text, and returns the result as HTML.
		User user = this.getLoginUser();

		String templateText = context.getValue("TemplateText");
		// Only a missing TemplateText triggers a load; an empty string is checked as it is, with
		// no rights check.
		if (templateText == null) {
			Template template = Template.findById(context.getValue(
					"TemplateId", 0));
			// An unknown TemplateId is not an error. The check simply runs on empty text.
			if (template != null) {
				// Reading a stored template needs right 25, with creator bypass.
				validateRight(user, template, 25, I18NMessage
						.get(TemplateServiceProvider.class,
								"TemplateServiceProvider.label41", "无障碍校验"));
				templateText = template.getText();
			} else {
				templateText = "";
			}
		}

		// doValid's result is cast to List before being rendered.
		return WCAG2Helper.toHTML((List) WCAG2Helper.doValid(templateText));
	}

	/**
	 * 同步指定的或者指定目录下所有Template对象的附件。
	 * 
	 */
	public String redistributeAppendixes(MethodContext context)
			throws Throwable {
		// Redistributes the appendixes of the selected templates and returns the manager's report
		// right away.
		User loginUser = getLoginUser();

		// 获得发布元素
		IPublishFolder folder = findPublishFolder(context);

		// 获得模板列表
		boolean isRedistributeAll = context.getValue("RedistributeAll", false);
		Templates templates = null;
		// The selection rules match check: ObjectIds by default, or all managed templates of the
		// Host folder when RedistributeAll is set.
		if (!isRedistributeAll) {
			templates = Templates.findByIds(loginUser, context.getObjectIds());
		} else {
			templates = m_oTemplateMgr.getManagedTemplates(folder, -1, null,
					context.getValue("ContainsChildren", false));
		}

		// Right 28 is required on every selected template before the manager is called.
		validateRight(loginUser, templates, 28, I18NMessage
				.get(TemplateServiceProvider.class,
						"TemplateServiceProvider.label29", "同步模板附件"));

		// 立刻处理并将处理结果直接返回！
		Reports objReports = m_oTemplateMgr.redistributeAppendixes(templates);
		// The manager's report is returned as JSON XML with no further processing.
		return objReports.toJSONXML();
	}

	/**
	 * 获取指定Folder所用模板（含嵌套模板）的变量定义及取值
	 * <p>
	 * <b>Input:</b><br>
	 * <li>HostType/HostId
	 * <b>Output</b><br>
	 * <li>XML: 模板变量列表
	 */
	public String queryArgs(MethodContext context) throws Throwable {
		// Builds a Templates/Template/Args/Arg XML tree describing the parameters of the folder's
		// outline and detail templates and of every template they nest, each with its current
		// value.
		User loginUser = getLoginUser();

		IPublishFolder folder = findPublishFolder(context);
		// Right 53 is required on the folder or an ancestor.
		validateRight(loginUser, folder, 53, I18NMessage
				.get(TemplateServiceProvider.class,
						"TemplateServiceProvider.label30", "管理模板变量"));

		// These are the values already stored for this folder; each Arg's Value is looked up here
		// by parameter name and nesting identity.
		TemplateArguments oldArgs = m_oArgumentMgr.getArguments(folder);
		Templates templates = new Templates(this.getLoginUser());

		// Outline templates are added first and the detail template last, which fixes the order of
		// Template elements in the output.
		Templates templateOutline = m_oEmployMgr.getOutlineTemplates(folder);
		if (templateOutline != null && !templateOutline.isEmpty()) {
			templates.addElements(templateOutline);
		}

		// With no detail template, only outline templates are described.
		Template templateDetail = m_oEmployMgr.getDetailTemplate(folder);
		if (templateDetail != null) {
			templates.addElement(templateDetail);
		}

		// The root is a standalone element, and asXML serialises just this tree.
		Element root = DocumentHelper.createElement("Templates");
		// The size is read once; the list is not changed inside the loop.
		for (int i = 0, size = templates.size(); i < size; i++) {
			Template template = (Template) templates.getAt(i);

			if (template == null) {
				continue;
			}

			// 生成一个模板的所有参数
			makeTemplateArgments(template, root, oldArgs, null, null);

			// 生成被嵌套模板的所有参数
			for (Iterator it = template.iterateNestedIdentity(); it != null
					&& it.hasNext();) {
				// Each identity names one nesting slot in the template.
				String identity = (String) it.next();

				// The nested template is resolved for this folder, so the same identity can map to
				// different templates in different folders.
				Template nestedTemplate = template.getNestedTemplate(folder,
						identity);
				// Passing the outer template and identity tags the output with Identity,
				// NesterName and NesterId, and scopes the value lookup by identity.
				makeTemplateArgments(nestedTemplate, root, oldArgs, template,
						identity);
			}
		}
		// Only templates with at least one parameter appear under the root.
		return root.asXML();
	}

	/**
	 * Appends one Template element with an Arg per declared parameter; it does nothing for a null
	 * template or one without parameters.
	 */
	private void makeTemplateArgments(Template template, Element root,
			TemplateArguments oldArgs, Template nestedTemplater,
			String nestedIdentity) {
		if (template == null) {
			return;
		}

		TemplateParameterList tps = template.getTemplateParameters();
		if (tps == null || tps.size() == 0) {
			return;
		}

		Element eleTemplate = root.addElement("Template");
		eleTemplate.addAttribute("ID", String.valueOf(template.getId()));
		eleTemplate.addAttribute("Name", template.getName());

		// The nesting attributes appear only for nested templates, so top-level entries carry ID
		// and Name alone.
		if (nestedTemplater != null) {
			eleTemplate.addAttribute("Identity", nestedIdentity);
			eleTemplate.addAttribute("NesterName", nestedTemplater.getName());
			eleTemplate.addAttribute("NesterId",
					String.valueOf(nestedTemplater.getId()));
		}

		// Name, Type, DefaultValue, PrexName and Value are written as CDATA, while CanCustom and
		// EnumSplit are plain text.
		Element eleArgs = eleTemplate.addElement("Args");
		for (Iterator it = tps.parameters(); it.hasNext();) {
			TemplateParameter parameter = (TemplateParameter) it.next();

			Element eleArg = eleArgs.addElement("Arg");

			Element tmpNode = eleArg.addElement("Name");
			tmpNode.addCDATA(parameter.getParameterName());

			tmpNode = eleArg.addElement("Type");
			tmpNode.addCDATA(parameter.getParameterType().getName());

			tmpNode = eleArg.addElement("DefaultValue");
			tmpNode.addCDATA(parameter.getParameterDefault());

			tmpNode = eleArg.addElement("CanCustom");
			tmpNode.addText(String.valueOf(parameter.getCanCustom()));

			tmpNode = eleArg.addElement("EnumSplit");
			tmpNode.addText(String.valueOf(parameter.getEnumSplit()));

			parameter.getEnumValue();
			tmpNode = eleArg.addElement("EnumValues");
			TemplateParameter.Token[] tokens = parameter.getEnumValue();
			// A null enum array yields an empty EnumValues element instead of an error.
			int tokenLen = tokens == null ? 0 : tokens.length;
			for (int i = 0; i < tokenLen; i++) {
				Element eleToken = tmpNode.addElement("EnumValue");
				eleToken.addAttribute("Value", tokens[i].getValue());
				eleToken.addAttribute("Display", tokens[i].getDisplay());
			}

			// showNull makes PrexName safe to write when the template is top-level and
			// nestedIdentity is null.
			String nesterIdentity = CMyString.showNull(nestedIdentity);
			tmpNode = eleArg.addElement("PrexName");
			tmpNode.addCDATA(nesterIdentity);

			// The stored value is found by parameter name plus nesting identity, so the same
			// parameter name under two identities can hold two different values.
			String value = CMyString.showNull(oldArgs.getArgumentValue(
					parameter.getParameterName(), nestedIdentity));
			tmpNode = eleArg.addElement("Value");
			tmpNode.addCDATA(value);
		}
	}

	/**
	 * 新增/编辑模板变量
	 */
	public int saveArgument(MethodContext context) throws Throwable {
		// Creates or updates one argument value for the Host folder, then, if SyncSameName is set,
		// pushes the same value to every descendant channel.
		User loginUser = getLoginUser();

		// 获得参数设置的范围
		IPublishFolder folder = findPublishFolder(context);

		// 获得被参数引用的模板
		int templateId = context.getValue("TemplateId", 0);
		// TemplateId must name an existing template, even though it is only attached when a new
		// argument is created.
		Template template = findTemplateById(templateId);

		// 获得参数名和前缀
		String argName = context.getValue("ParameterName");
		// PrexName is the nesting identity; empty means the argument belongs to a top-level
		// template.
		String prexName = context.getValue("PrexName");

		// 验证权限
		validateRight(loginUser, folder, 53, I18NMessage
				.get(TemplateServiceProvider.class,
						"TemplateServiceProvider.label31", "设置模板变量"));

		// 获取或者新建
		TemplateArgument arg = findChannelTempArg(argName, prexName, folder);

		// 保存
		if (arg == null) {
			// A new argument gets its name, employer folder and template, and a prefix only when
			// one was given.
			arg = new TemplateArgument();

			arg.setArgumentName(argName);
			arg.setEmployer(folder);
			arg.setTemplate(template);
			// An empty prefix is left unset, so later lookups match it through the "PREFIXOFNAME
			// is null" branch of findChannelTempArg.
			if (prexName != null && prexName.length() > 0) {
				arg.setPrefixOfName(prexName);
			}
		} else {
			// An existing argument keeps its stored template and prefix; only its value changes
			// after the edit check and lock.
			arg.validCanEditAndLock(loginUser);
		}

		// A missing ArgValue is passed to setArgumentValue as is; cancelArgVal sets it to "".
		String argValue = context.getValue("ArgValue");
		arg.setArgumentValue(argValue);
		// The folder's own value is saved here, before any sync, with the login user.
		arg.save(loginUser);

		// 查看是否需要同步同名的变量
		if (context.getValue("SyncSameName", false)) {
			// Sync applies only when the folder's substance is a BaseChannel.
			CMSObj element = folder.getSubstance();
			// canSet false skips the folder itself, which was saved above, and gives every
			// descendant the value through changeChannelArgValue.
			if (element instanceof BaseChannel) {
				// 更新子栏目现有的值
				renderChildren(loginUser, (BaseChannel) element, argName,
						argValue, false);
			}
		}

		// 返回变量id
		return arg.getId();
	}

	// 查找模板变量
	private TemplateArgument findChannelTempArg(String argName,
			String prexName, IPublishFolder folder) throws WCMException {
		// Finds at most one argument by name and prefix, restricted to the folder when one is
		// given; returns null when none matches.
		WCMFilter filter = null;

		String where = null;
		// An empty prefix must match NULL in the table, since "=?" with an empty value would not
		// match rows stored without a prefix.
		if (CMyString.isEmpty(prexName)) {
			where = "ARGUMENTNAME=? and PREFIXOFNAME is null";
		} else {
			where = "ARGUMENTNAME=? and PREFIXOFNAME=?";
		}

		// The folder restriction is added only when a folder is passed.
		if (folder != null) {
			where += " AND EMPLOYERID=? AND EMPLOYERTYPE=?";
		}

		filter = new WCMFilter("", where, "");

		// idx follows the ? marks. With no prefix and a folder, the values are name, folder id and
		// folder type at 0, 1 and 2; with a prefix, the prefix takes slot 1 and the folder values
		// shift to 2 and 3.
		int idx = 0;
		filter.addSearchValues(idx++, argName);
		if (!CMyString.isEmpty(prexName)) {
			filter.addSearchValues(idx++, prexName);
		}

		if (folder != null) {
			filter.addSearchValues(idx++, folder.getId());
			filter.addSearchValues(idx++, folder.getType());
		}

		// Only the first matching row is read.
		filter.setMaxRowNumber(1);

		// The query is run with a null user.
		TemplateArguments args = TemplateArguments.openWCMObjs(null, filter);
		// An empty result tells saveArgument to create a new argument.
		if (args.isEmpty()) {
			return null;
		}
		return (TemplateArgument) args.getAt(0);
	}

	/**
	 * 清空变量值 cancelArgVal。
	 * <p>
	 * 将指定的模板变量值设置为空字符串 <br />
	 * <b>Input:</b><br />
	 * <li>Host*: WCMType, ID其中之一</li>
	 * <li>TemplateId: 模板ID</li>
	 * <li>ParameterNames: String 逗号分隔的变量名称</li>
	 * <li>SyncSameName: 是否同步所有同名节点</li>
	 * <b>Output:</b><br />
	 */
	public void cancelArgVal(MethodContext context) throws Throwable {
		// 额外的数据：将变量值设置为空字符串
		context.setValue("ArgValue", "");

		// ParameterNames is a comma-separated list; each non-empty name is cleared through a full
		// saveArgument call.
		String parameterNames = context.getValue("ParameterNames");
		// For example, "a,,b" splits into "a", "", "b", and the empty middle name is skipped.
		String[] names = parameterNames.split(",");

		String parameterName = null;
		for (int i = 0; i < names.length; i++) {
			parameterName = names[i];
			// Blank names are skipped instead of saving an argument with no name.
			if (CMyString.isEmpty(parameterName)) {
				continue;
			}

			// 逐个保存变量
			context.setValue("ParameterName", parameterName);
			// Each call repeats the folder lookup, the template check, the right-53 check and, if
			// SyncSameName is set, the sync to descendants.
			saveArgument(context);
		}
	}

	/**
	 * 设置默认模板
	 */
	public void setDefaultTemplate(MethodContext context) throws Throwable {
		// Sets the default outline, the detail template or the print template of a folder, or the
		// detail template of a non-folder element, as TemplateType selects.
		User loginUser = getLoginUser();

		// 查找目标对象
		IPublishElement element = findPublishElement(context);
		// The user passes if either the element can be saved by them or they hold right 9 on its
		// substance; only failing both throws.
		if (!element.isCanDoSave(loginUser)
				&& !AuthServer.hasRight(loginUser, element.getSubstance(),
						9)) {
			throw new WCMException(
					I18NMessage.get(TemplateServiceProvider.class,
							"TemplateServiceProvider.label32", "您没有权限设置：")
							+ element.getInfo()
							+ I18NMessage
									.get(TemplateServiceProvider.class,
											"TemplateServiceProvider.label33",
											"的模板！"));
		}

		// 配置默认模板
		int templateId = context.getValue("TemplateId", 0);
		// TemplateType defaults to 2, the detail template.
		int defaultType = context.getValue("TemplateType", 2);
		// For folders, TemplateType 1 sets the default outline, 2 the detail template, and 3 the
		// print template in the folder's publish config; any other value changes nothing.
		if (element.isFolder()) {
			switch (defaultType) {
			case 1:
				m_oEmployMgr.setDefaultOutline((IPublishFolder) element,
						templateId);
				break;
			case 2:
				m_oEmployMgr.setDetailTemplate(element, templateId, false);
				break;
			case 3: // 设置信息视点打印模板
				WCMFolderPublishConfig config = new WCMFolderPublishConfig(
						(IPublishFolder) element);
				// The print template lives in the folder's publish config, so it is saved through
				// that config, not through the employ manager.
				config.setInfoviewPrintTemplateId(templateId);
				config.canEdit(loginUser);
				config.save(loginUser);
				break;
			}
		} else {
			// A non-folder element always gets the detail template, whatever TemplateType says.
			m_oEmployMgr.setDetailTemplate(element, templateId, false);
		}
	}

	/**
	 * 设置其他栏目首页模板
	 */
	public void setOtherOutlineTemplates(MethodContext context)
			throws Throwable {
		// Replaces the additional outline templates of the folder named by ObjectType and ObjectId
		// with the ids in TemplateIds.
		User loginUser = getLoginUser();

		// 查找目标对象
		IPublishFolder folder = findPublishFolder(context, "Object");
		// Only isCanDoSave is checked here; no right index and no ancestor walk are involved.
		if (!folder.isCanDoSave(loginUser)) {
			throw new WCMException(
					I18NMessage.get(TemplateServiceProvider.class,
							"TemplateServiceProvider.label32", "您没有权限设置：")
							+ folder.getInfo()
							+ I18NMessage
									.get(TemplateServiceProvider.class,
											"TemplateServiceProvider.label33",
											"的模板！"));
		}

		// 配置其他首页模板
		String templateIds = context.getValue("TemplateIds");
		// TemplateIds is passed to the manager as the raw string.
		m_oEmployMgr.setOtherOutlines(loginUser, folder, templateIds);
	}

	// 获得当前用户
	private User getLoginUser() {
		// Every method reads the user from the request context; no user is stored on this
		// instance.
		return ContextHelper.getLoginUser();
	}

	// 根据id，查找模板
	private Template findTemplateById(int templateId) throws WCMException {
		// Unlike Template.findById, this never returns null: an unknown id throws with the id in
		// the message.
		Template template = Template.findById(templateId);
		if (template == null) {
			throw new WCMException(
					I18NMessage.get(TemplateServiceProvider.class,
							"TemplateServiceProvider.label34",
							"没有找到指定的模板[ID=")
							+ templateId + "]！");
		}

		return template;
	}

	// 获得设置模板的权限定义
	private int getSetTemplateRightIndex(int objectType) {
		// Maps a folder type to the right index for setting templates: 13 for channels, 1 for
		// websites, 32 for documents, and 0x40 for any other type.
		int rightIndex = 0x40;

		switch (objectType) {
		case Channel.OBJ_TYPE:
			rightIndex = 13;

			break;

		case WebSite.OBJ_TYPE:
			rightIndex = 1;
			break;

		case Document.OBJ_TYPE:
			rightIndex = 32;
			break;
		}
		return rightIndex;
	}

	// 判断是否具有权限，从当前节点递归向上查找权限
	private boolean hasRight(User loginUser, IPublishFolder currFolder,
			int nRight, String msg) throws WCMException {
		// Tries the folder itself first, then recurses to its parent.
		if (AuthServer.hasRight(loginUser, currFolder.getSubstance(), nRight)) {
			return true;
		}

		// The recursion stops when there is no parent or when the parent is the same object, which
		// prevents an endless loop at a root that returns itself.
		IPublishFolder parent = currFolder.getParent();
		if (parent != null && parent != currFolder) {
			return hasRight(loginUser, parent, nRight, msg);
		} else {
			return false;
		}
	}

	// 判断是否具有权限，从当前节点递归向上查找权限
	// 判断指定的参数在权限数组中存在，一旦存在，就没有问题
	private boolean hasRight(User loginUser, IPublishFolder currFolder,
			int[] nRights, String msg) throws WCMException {
		// Each right in the array is tried against the whole ancestor chain before the next right
		// is tried; the first success returns true.
		for (int i = 0; i < nRights.length; i++) {
			if (hasRight(loginUser, currFolder, nRights[i], msg)) {
				return true;
			}
		}

		return false;
	}

	// 验证权限，从当前节点递归向上查找权限
	private void validateRight(User loginUser, IPublishFolder folder,
			int nRight, String strMsg) throws WCMException {
		// Throws a message built from the user name and strMsg unless the single right is found
		// somewhere on the folder chain.
		if (hasRight(loginUser, folder, nRight, strMsg)) {
			return;
		}

		throw new WCMException(I18NMessage.get(TemplateServiceProvider.class,
				"TemplateServiceProvider.label16", "对不起，您[")
				+ loginUser.getName()
				+ CMyString.format(I18NMessage.get(
						TemplateServiceProvider.class,
						"TemplateServiceProvider.label42",
						"]没有权限执行 {0} !"), new String[] { strMsg }));
	}

	// 验证是否具有权限，从当前节点递归向上查找权限
	// 判断指定的参数在权限数组中存在，一旦存在，就没有问题
	private void validateRight(User loginUser, IPublishFolder folder,
			int[] nRights, String msg) throws WCMException {
		// This is the any-of-several-rights variant, with its own message wording.
		if (hasRight(loginUser, folder, nRights, msg)) {
			return;
		}

		throw new WCMException(I18NMessage.get(TemplateServiceProvider.class,
				"TemplateServiceProvider.label16", "对不起，您[")
				+ loginUser.getName()
				+ I18NMessage.get(TemplateServiceProvider.class,
						"TemplateServiceProvider.label35", "]没有权限执行")
				+ msg
				+ I18NMessage.get(TemplateServiceProvider.class,
						"TemplateServiceProvider.label40", "！"));
	}

	/**
	 * The template's creator, matched on name without regard to case, always passes; anyone else
	 * needs the right on the template's folder chain.
	 */
	private void validateRight(User loginUser, Template template, int nRight,
			String msg) throws WCMException {

		boolean isCreater = loginUser.getName().equalsIgnoreCase(
				(template.getCrUserName()));
		if (isCreater) {
			return;
		}

		validateRight(loginUser, template.getFolder(), nRight, msg);
	}

	// 验证权限
	private void validateRight(User loginUser, Templates templates, int nRight,
			String msg) throws WCMException {
		// Each non-null template is checked in list order, and the first failure throws. An empty
		// list passes.
		for (int i = 0, size = templates.size(); i < size; i++) {
			Template template = (Template) templates.getAt(i);
			if (template == null) {
				continue;
			}

			validateRight(loginUser, template, nRight, msg);
		}
	}

	private WCMFilter makeFilterByType(User loginUser, int filterType)
			throws Exception {

		// Builds a where clause for the DataTable filter types; unhandled types leave the clause
		// null, and callers skip the merge.
		WCMFilter filter = new WCMFilter();
		String strWhere = null;

		// 根据查询类型，设置查询的正文条件
		switch (filterType) {
		// Type 4 limits results to templates created by the current user.
		case 4:
			strWhere = "CrUser=?";
			filter.addSearchValues(0, loginUser.getName());

			break;
		// Types 5, 6 and 7 all filter on creation time, with the cutoff computed by
		// ServiceConstants.makeDateTime from the type.
		case 5:
		case 6:
		case 7:
			strWhere = "CrTime>=?";
			filter.addSearchValues(0,
					ServiceConstants.makeDateTime(filterType));

			break;
		// Types 10 to 12 filter on template type, using the last digit; for example 11 gives
		// TempType 1.
		case 10:
		case 11:
		case 12:
			strWhere = "TempType=?";
			filter.addSearchValues(0, filterType % 10);

			break;
		case 18:// 获取所有被栏目或其他模板引用的模板
			// A template counts as used when it is employed and its type is not 0, or when it is
			// nested and its type is 0.
			strWhere = "(exists( select WCMTemplateEmploy.TemplateId from wcmtemplateemploy where WCMTemplate.TempId=WCMTemplateEmploy.TemplateId and WCMTemplate.TempType<>0) or exists(select WCMTEMPLATENEST.nestedtemplateid from WCMTEMPLATENEST where WCMTemplate.TempId=WCMTEMPLATENEST.nestedtemplateid and WCMTemplate.TempType=0)) ";
			break;
		case 19:// 获取所有未被栏目或其他模板引用的模板
			// This is the exact negation of type 18, so with the same base filter the two sets
			// never overlap.
			strWhere = "(not exists( select WCMTemplateEmploy.TemplateId from wcmtemplateemploy where WCMTemplate.TempId=WCMTemplateEmploy.TemplateId and WCMTemplate.TempType<>0) and not exists(select WCMTEMPLATENEST.nestedtemplateid from WCMTEMPLATENEST where WCMTemplate.TempId=WCMTEMPLATENEST.nestedtemplateid and WCMTemplate.TempType=0))";
			break;
		}
		filter.setWhere(strWhere);
		return filter;
	}

	// 根据服务参数，集中查找一个IPublishFolder对象。供之后操作，例如，查看、编辑等。
	private IPublishFolder findPublishFolder(MethodContext context)
			throws WCMException {
		// Uses the Host prefix, so HostType and HostId are read.
		return findPublishFolder(context, null);
	}

	// 根据服务参数，集中查找一个IPublishFolder对象。供之后操作，例如，查看、编辑等。
	private IPublishFolder findPublishFolder(MethodContext context,
			String prefix) throws WCMException {

		IPublishFolder folder = null;
		// The prefix picks the request keys, for example "Object" reads ObjectType and ObjectId.
		String strPrefix = (prefix == null) ? "Host" : prefix;
		int hostType = context.getValue(strPrefix + "Type", 0);
		// A missing or zero type or id throws 1101, naming the missing key.
		if (hostType == 0) {
			throw new WCMException(1101, I18NMessage
					.get(TemplateServiceProvider.class,
							"TemplateServiceProvider.label36", "没有指定[")
					+ strPrefix + "Type]!");
		}

		int hostId = context.getValue(strPrefix + "Id", 0);
		if (hostId == 0) {
			throw new WCMException(1101, I18NMessage
					.get(TemplateServiceProvider.class,
							"TemplateServiceProvider.label36", "没有指定[")
					+ strPrefix + "Id]!");
		}

		// A lookup that finds nothing throws 200006; an element that is not an IPublishFolder
		// throws 10.
		IPublishElement element = PublishElementFactory.lookupElement(hostType,
				hostId);
		if (element == null) {
			throw new WCMException(
					200006,
					I18NMessage.get(TemplateServiceProvider.class,
							"TemplateServiceProvider.label37", "指定的对象不存在！(Type=")
							+ hostType + ", Id=" + hostId + ")");
		} else if (!(element instanceof IPublishFolder)) {
			throw new WCMException(10, I18NMessage.get(
					TemplateServiceProvider.class,
					"TemplateServiceProvider.label38", "指定的对象(")
					+ element.getInfo()
					+ I18NMessage.get(TemplateServiceProvider.class,
							"TemplateServiceProvider.label39", ")不是Folder!"));
		}

		folder = (IPublishFolder) element;
		// The element is cached under "Host" even when another prefix was used, so the cache holds
		// whichever folder was resolved last.
		context.putContextCacheData("Host", element);
		return folder;
	}

	// 根据服务参数，集中查找一个IPublishElement对象。供之后操作，例如，查看、编辑等。
	private IPublishElement findPublishElement(MethodContext context)
			throws WCMException {

		// ObjectType and ObjectId are both read; unlike findPublishFolder, zero values are not
		// rejected up front, and the element need not be a folder.
		int objectType = context.getValue("ObjectType", 0);
		int objectId = context.getObjectId();

		IPublishElement element = PublishElementFactory.lookupElement(
				objectType, objectId);
		// A failed lookup throws with the type and id in the message.
		if (element == null) {
			throw new WCMException(
					I18NMessage.get(TemplateServiceProvider.class,
							"TemplateServiceProvider.label14", "指定的对象[Type=")
							+ objectType
							+ ", Id="
							+ objectId
							+ I18NMessage.get(TemplateServiceProvider.class,
									"TemplateServiceProvider.label6",
									"]不存在！"));
		}

		return element;
	}

	/**
	 * Walks the channel tree depth-first and writes the argument into every channel reached while
	 * canSet is true, which in practice means every descendant of the starting channel.
	 */
	private void renderChildren(User loginUser, BaseChannel channel,
			String argName, String value, boolean canSet) throws WCMException {
		if (canSet) {
			changeChannelArgValue(loginUser, channel, argName, value);
		}

		// Children are listed as seen by the login user.
		List children = channel.getChildren(loginUser);
		int size = children.size();
		for (int i = 0; i < size; i++) {
			BaseChannel child = (BaseChannel) children.get(i);
			if (child == null) {
				continue;
			}

			// Descendants are always written, so the true flag passes down every level of the
			// tree.
			renderChildren(loginUser, child, argName, value, true);
		}
	}

	private void changeChannelArgValue(User loginUser, BaseChannel channel,
			String argName, String value) throws WCMException {
		// The folder is always looked up under the channel object type, whatever subtype the
		// BaseChannel is.
		int chnlId = channel.getId();
		int chnlType = Channel.OBJ_TYPE;
		IPublishFolder chnlFolder = (IPublishFolder) PublishElementFactory
				.lookupElement(chnlType, chnlId);

		// 获得该栏目变量的配置
		TemplateArguments channelArgs = m_oTemplateService
				.getTemplateArguments(chnlFolder);

		// 获得栏目下模板变量的定义
		TemplateParameterList parameters = m_oTemplateService
				.getTemplateParameters(chnlFolder);
		// Every parameter of the channel's templates is scanned, and those whose name matches
		// argName ignoring case are written.
		Iterator it = parameters.parameters();

		// 获得原有的argValue
		HashMap chnlArgMap = channelArgs.toHashMapForCheck();

		// 保存变量
		while (it.hasNext()) {
			TemplateParameter tp = (TemplateParameter) it.next();
			if (tp == null) {
				continue;
			}

			if (!argName.equalsIgnoreCase(tp.getParameterName())) {
				continue;
			}

			// The cache key is built with a null prefix, so only top-level arguments are matched.
			// When none exists, a new argument is created with employer, template, name and value
			// set.
			TemplateArgument oldArg = (TemplateArgument) chnlArgMap
					.get(TemplateArgument.makeCacheKey(null, tp
							.getParameterName()));
			// 已经设置过了
			if (oldArg != null) {
				oldArg.setArgumentValue(value);
			} else {
				oldArg = TemplateArgument.createNewInstance();
				oldArg.setProperty("EMPLOYERTYPE",
						chnlType);

				oldArg.setProperty("EMPLOYERID",
						chnlId);
				oldArg.setProperty("TEMPLATEID",
						tp.getTemplateId());

				oldArg.setProperty("ARGUMENTNAME", tp
						.getParameterName());
				oldArg.setProperty("ARGUMENTVALUE",
						value);
			}

			// Each matching parameter is saved separately, so the same name declared by two
			// templates produces two saves.
			m_oTemplateService.saveTemplateArgument(oldArg);
		}
	}

	/**
	 * Builds a warning report listing, for each template in ObjectIds, the templates that nest it,
	 * which delete would refuse to remove.
	 */
	public Reports existNestedTemplate(MethodContext context)
			throws WCMException {
		String ids = context.getObjectIds();
		Reports report = new Reports("您要删除的模板中含有已被嵌套的嵌套模板");
		// The templates are loaded with a null user.
		Templates objTemplates = Templates.findByIds(null, ids);
		Template objTemplate = null;
		Templates objParentTemplates = null;
		Template objParentTemplate = null;
		for (int i = 0, iSize = objTemplates.size(); i < iSize; i++) {
			objTemplate = (Template) objTemplates.getAt(i);
			if (null == objTemplate) {
				continue;
			}
			// Templates that nothing nests add no entry to the report.
			objParentTemplates = m_oNestMgr.getTemplatesNested(objTemplate);

			if (objParentTemplates.size() == 0) {
				continue;
			}
			StringBuffer sb = new StringBuffer(256);
			for (int j = 0, jSize = objParentTemplates.size(); j < jSize; j++) {

				objParentTemplate = (Template) objParentTemplates.getAt(j);
				if (null == objParentTemplate) {
					continue;
				}
				// Each name is preceded by a full-width comma, and substring(1) drops the first
				// one. For example, parents A and B give "，A，B", which becomes "A，B".
				sb.append("，").append(objParentTemplate.getName());
			}
			// When every parent slot is null, the buffer stays empty and no warning is added.
			if (sb.length() == 0) {
				continue;
			}

			report.addWarnedReport("模板 [" + objTemplate.getName()
					+ "] 已经被模板 [" + sb.substring(1) + "] 嵌套使用，不能删除；", null);
			sb.setLength(0);
		}

		return report;

	}

	/**
	 * 实现对模版进行特殊属性查询
	 * 
	 * <p>
	 * Method(GET)=QUERY：返回指定Host及所属子Hosts下的所有可管理模板及可选模板 <br />
	 * <b>Input:</b><br />
	 * <li>HostType: WCMType</li>
	 * <li>HostId: ID</li>
	 * <li>ContainsChildren: BOOLEAN:true/accept,false/reject</li>
	 * <li>FilterType: 查询的模板类型</li>
	 * <li>TemplateType: 模板具体类型</li>
	 * <li>IncludingThoseInParent: 可选模板是否包含上级的模板</li>
	 * <b>Output:</b><br />
	 * <li>Retval=Templates: 模板列表</li>
	 */
	public Templates queryForSpecial(MethodContext context) throws Throwable {
		// Combines the templates managed by the Host folder with the ones it may choose from, both
		// narrowed by the same filter and TemplateType.
		User loginUser = getLoginUser();

		// 处理所有请求头中携带的参数
		IPublishFolder folder = findPublishFolder(context);
		boolean isContainsChildren = context.getValue("ContainsChildren", false);

		validateRight(loginUser, folder, 24, I18NMessage.get(
				TemplateServiceProvider.class, "TemplateServiceProvider.label2", "查看")
				+ folder.getInfo() + I18NMessage.get(TemplateServiceProvider.class,
						"TemplateServiceProvider.label3", "模板列表"));
		// 处理DataTable过滤条件
		WCMFilter filter = new WCMFilter(context.getQueryFilter());
		// 模板查询类型（使用过的模板、未使用的模板等）
		int filterType = context.getValue("FilterType", 0);
		// 过滤出特定类型的模板
		int templateType = context.getValue("TemplateType", -1);
		// FilterType is handled as in query; unhandled types add nothing.
		if (filterType != 0) {
			WCMFilter filter1 = makeFilterByType(loginUser, filterType);
			if (filter1 != null && filter1.getWhere() != null
					&& filter1.getWhere().length() > 0) {
				filter.mergeWith(filter1);
			}
		}
		// TemplateType, defaulting to -1, is passed here, where query always passes -1.
		Templates templates = m_oTemplateMgr.getManagedTemplates(folder, // 发布对象
				templateType, // outline/detail 模板/部件模板
				filter, // 查询过滤条件
				isContainsChildren); // true/accept，false/reject
		// 追加可选模板
		templates.addElements(m_oTemplateMgr.getOptionalTemplates(folder,
				templateType, filter, context.getValue("IncludingThoseInParent",
						true)));
		// Managed templates come first and optional ones follow; IncludingThoseInParent defaults
		// to true when building the optional part.
		return templates;
	}
}
