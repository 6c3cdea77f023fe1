/*
 * Handles AJAX requests for web sites: creating, editing, deleting and restoring them, listing and
 * ordering them, exporting and importing them, and building operator lists. Each public method
 * reads its parameters from a MethodContext and takes the logged-in user from ContextHelper. It
 * then checks administrator status or per-site rights through AuthServer before handing the work
 * to the shared ChannelMgr or to exporter, importer and parser objects that DreamFactory creates
 * by id. Site types 1, 2 and 4 are bound to plugin checks in validatePluginRight, which runs
 * before querying, saving and creating from a file. Failures surface as WCMException carrying
 * localized messages from I18NMessage.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.RightValue;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.WCMSystemObject;
import com.calbedor.components.wcm.MyPlugin;
import com.calbedor.components.wcm.channel.IVChannelParser;
import com.calbedor.components.wcm.channel.VChannel;
import com.calbedor.components.wcm.channel.VChannelManager;
import com.calbedor.components.wcm.content.domain.ChannelExporter;
import com.calbedor.components.wcm.content.domain.ChannelImporter;
import com.calbedor.components.wcm.content.domain.ChannelMgr;
import com.calbedor.components.wcm.content.domain.intelligence.IIntellMgr;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.ContextParameters;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyBitsValue;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Report;
import com.calbedor.infra.util.Reports;
import com.calbedor.presentation.plugin.PluginConfig;
import com.calbedor.wcm.config.PageOperators;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class WebSiteServiceProvider implements IGlueServiceProvider {
	/**
	 * Only instance state: made once in the constructor and reused by delete, save, changeOrder
	 * and every recycle-bin method.
	 */
	private ChannelMgr m_oChannelMgr = null;

	public WebSiteServiceProvider() {
		// The object is whatever DreamFactory returns for the id "ChannelMgr", cast to ChannelMgr;
		// a different registration would fail here with a ClassCastException.
		m_oChannelMgr = (ChannelMgr) DreamFactory
				.createObjectById("ChannelMgr");
	}

	// 删除站点
	@Override
	public void delete(MethodContext _methContext) throws Throwable {
		User loginUser = getLoginUser();
		WebSites sites = WebSites.findByIds(loginUser, _methContext
				.getObjectIds());
		// Drop defaults to false and is passed to every delete in the loop; clearRecycle passes
		// true instead.
		boolean bDrop = _methContext.getValue("Drop", false);

		// 判断权限
		int nRightIndex = 2;
		// Right index 2 is checked over the whole set before the loop, so a refusal deletes
		// nothing, and the message lists every requested id.
		if (!AuthServer.hasRightInObjects(loginUser, sites, nRightIndex)) {
			throw new WCMException(I18NMessage.get(
					WebSiteServiceProvider.class,
					"WebSiteServiceProvider.label1",
					"您没有权限删除这些栏目[ID=")
					+ sites.getIdListAsString() + "].");
		}

		// 删除站点
		int nSize = sites.size();
		for (int i = 0; i < nSize; i++) {
			WebSite channel = (WebSite) sites.getAt(i);
			// Null entries in the collection are skipped rather than passed to the manager.
			if (channel == null)
				continue;
			m_oChannelMgr.delete(channel, bDrop);
		}
	}

	// 查询某一类型站点
	@Override
	public Object query(MethodContext _methContext) throws Throwable {
		User loginUser = getLoginUser();
		int nSiteType = _methContext.getValue("SiteType", 0);
		int nSiblingSiteId = _methContext.getValue("SiblingSiteId", 0);
		// A positive SiblingSiteId overrides SiteType with that site's own type; a sibling that
		// does not exist throws the not-found error from findSiteById.
		if (nSiblingSiteId > 0) {
			WebSite site = findSiteById(nSiblingSiteId);
			nSiteType = site.getPropertyAsInt("SiteType", 0);
		}

		// 检查是否有使用该站点的插件权限。
		validatePluginRight(nSiteType);
		WCMFilter queryFilter = _methContext.getExtraWCMFilter();
		// forIndividual defaults to true here, while getSitesForCurrUser defaults it to false.
		boolean forIndividual = _methContext.getValue("forIndividual", true);
		HttpServletRequest request = _methContext.getServiceContext()
				.getRequest();
		Hashtable customSiteIdHt;
		// Without an HTTP request an empty table is used; with one, the session's "customSite"
		// attribute is passed on as stored and is null if it was never set.
		if (request != null) {
			customSiteIdHt = (Hashtable) request.getSession().getAttribute(
					"customSite");
		} else {
			customSiteIdHt = new Hashtable<>();
		}
		return WebSiteHelper.getWebSitesByTypeWithIndividual(loginUser,
				nSiteType, queryFilter, customSiteIdHt, forIndividual);
	}

	/**
	 * Types 1 and 2 require the matching PluginConfig switch, and type 4 requires bit 2 of the
	 * plugin code; every other type, including 0, passes without a check. A failure raises a plain
	 * Exception, not a WCMException.
	 */
	private void validatePluginRight(int _nSiteType) throws Exception {
		switch (_nSiteType) {
		case 1:
			if (!PluginConfig.isStartPhoto()) {
				throw new Exception(I18NMessage.get(
						WebSiteServiceProvider.class,
						"WebSiteServiceProvider.label2", "您没有购买图片选件！"));
			}
			break;
		case 2:
			if (!PluginConfig.isStartVideo()) {
				throw new Exception(I18NMessage.get(
						WebSiteServiceProvider.class,
						"WebSiteServiceProvider.label2", "您没有购买图片选件！"));
			}
			break;
		case 4:
			CMyBitsValue bitsValue = new CMyBitsValue(MyPlugin.getPluginCode());
			if (!bitsValue.getBit(2)) {
				throw new Exception(I18NMessage.get(
						WebSiteServiceProvider.class,
						"WebSiteServiceProvider.label3", "您没有购买元数据管理选件！"));
			}
			break;
		default:
			break;
		}
	}

	// 新建/编辑站点
	@Override
	public int save(MethodContext _methodContext) throws Throwable {
		User loginUser = getLoginUser();

		WebSite site = null;
		int nObjectId = _methodContext.getObjectId();
		// ObjectId 0 means a new site, and only administrators may create one; any other id must
		// name an existing site.
		if (nObjectId == 0) // 新建
		{
			site = new WebSite();
			if (!loginUser.isAdministrator())
				throw new WCMException(I18NMessage.get(
						WebSiteServiceProvider.class,
						"WebSiteServiceProvider.label4",
						"您不是系统管理员，不能创建站点！"));
		} else // 编辑
		{
			site = WebSite.findById(nObjectId);
			if (site == null) {
				throw new WCMException(I18NMessage.get(
						WebSiteServiceProvider.class,
						"WebSiteServiceProvider.label5",
						"指定的站点不存在![ObjectId=")
						+ _methodContext.getObjectId() + "]");
			}
			// 检查权限
			int nRightIndex = 1;
			// Editing needs right index 1 and then validCanEditAndLock, so both a missing right
			// and a lock held by someone else stop the save before any property is copied.
			if (!AuthServer.hasRight(loginUser, site, nRightIndex)) {
				throw new WCMException(I18NMessage.get(
						WebSiteServiceProvider.class,
						"WebSiteServiceProvider.label6",
						"您没有修改站点![") + site + "]");
			}

			// 检查编辑权限和是否锁定
			site.validCanEditAndLock(loginUser);
		}

		// 保存站点
		String[] pLogicFields = { "ObjectId" };
		// Request values are copied onto the site, with "ObjectId" passed as the only logic field;
		// the returned object replaces the local reference.
		site = (WebSite) WCMAJAXServiceHelper.setWCMObjectProperties(loginUser,
				_methodContext, site, pLogicFields);

		// 验证插件权限
		validatePluginRight(site.getType());
		// The plugin check just above runs on the type after the request values are applied, so a
		// request that switches a site to an unlicensed type is refused before saving.
		m_oChannelMgr.save(site);

		// For a new site this is the id obtained during the save.
		return site.getId();
	}

	// 根据ID获取站点对象
	@Override
	public Object findById(MethodContext _context) throws Throwable {
		User loginUser = getLoginUser();
		// Id 0 returns a blank, unsaved WebSite with no right check at all.
		if (_context.getObjectId() == 0) {
			WebSite site = new WebSite();
			return site;
		} else {
			WebSite webSite = WebSite.findById(_context.getObjectId());
			if (webSite == null) {
				throw new WCMException(
						200006, I18NMessage
								.makeObjectNotFound(new String[] {
										String.valueOf(_context.getObjectId()),
										WCMTypes.getLowerObjName(103) }));
			}

			// 检查读取权限
			int nRightIndex = 64;
			// Reading an existing site requires right index 64; a missing site throws error code
			// 200006 first.
			if (!AuthServer.hasRight(loginUser, webSite, nRightIndex)) {
				throw new WCMException(I18NMessage
						.get(
								WebSiteServiceProvider.class,
								"WebSiteServiceProvider.label21", "您[")
						+ loginUser.getName()
						+ I18NMessage
								.get(
										WebSiteServiceProvider.class,
										"WebSiteServiceProvider.label32",
										"]没有权限访问站点[Id=")
						+ webSite.getId() + "]!");
			}
			return webSite;
		}
	}

	@Override
	public Object findByIds(MethodContext _context) throws Throwable {
		// No right check is made here beyond what WebSites.findByIds does with the user.
		return WebSites.findByIds(getLoginUser(), _context.getObjectIds());
	}

	// 获取站点操作列表
	public PageOperators getOperators(MethodContext _methContext)
			throws Throwable {
		User loginUser = getLoginUser();
		int nObjectId = _methContext.getObjectId();

		// 单个站点
		if (nObjectId > 0) {
			// A positive ObjectId takes precedence over ObjectIds and yields single-site operators
			// under the "website" key.
			WebSite website = findSiteById(nObjectId);

			return PageOperatorsForServiceHelper.makeCMSObjOpertators(
					loginUser, "website", website);
		}

		// 批量
		String sObjectIds = _methContext.getObjectIds();
		// With neither a positive ObjectId nor an ObjectIds string there is no way to choose
		// operators, so the request is refused.
		if (sObjectIds == null || sObjectIds.length() <= 0) {
			throw new WCMException(I18NMessage.get(
					WebSiteServiceProvider.class,
					"WebSiteServiceProvider.label8",
					"不支持的操作获取方式！"));
		}
		WebSites websites = WebSites.findByIds(loginUser, sObjectIds);
		if (websites.isEmpty()) {
			throw new WCMException(I18NMessage.get(
					WebSiteServiceProvider.class,
					"WebSiteServiceProvider.label7",
					"没有找到指定的站点[ObjectIds=")
					+ sObjectIds + "].");
		}

		// A batch that resolves to one site gets single-site operators; for example ObjectIds
		// "5,9" where only 5 exists yields the "website" list, not "websites".
		if (websites.size() == 1) // 单个站点
		{
			return PageOperatorsForServiceHelper.makeCMSObjOpertators(
					loginUser, "website", (CMSObj) websites.getAt(0));
		} else // 批量站点
		{
			return PageOperatorsForServiceHelper.makeCMSBaseObjsOpertators(
					loginUser, "websites", websites);
		}
	}

	public PageOperators getDocumentOperators(MethodContext _methContext)
			throws Throwable {
		User loginUser = getLoginUser();
		int nObjectId = _methContext.getObjectId();

		// 单个站点
		if (nObjectId > 0) {
			// Only a single positive id is supported; otherwise the same unsupported-operation
			// error as getOperators is thrown.
			WebSite website = findSiteById(nObjectId);
			return PageOperatorsForServiceHelper.makeCMSObjOpertators(
					loginUser, "documentInWebsite", website);
		}
		throw new WCMException(I18NMessage.get(
				WebSiteServiceProvider.class, "WebSiteServiceProvider.label8",
				"不支持的操作获取方式！"));
	}

	public PageOperators getOperatorsInSite(MethodContext _methContext)
			throws Throwable {
		User loginUser = getLoginUser();
		int nObjectId = _methContext.getObjectId();

		if (nObjectId > 0) {
			WebSite site = findSiteById(nObjectId);
			return PageOperatorsForServiceHelper.makeCMSObjOpertators(
					loginUser, "WebSiteHost", site);
		}
		throw new WCMException(I18NMessage.get(
				WebSiteServiceProvider.class, "WebSiteServiceProvider.label8",
				"不支持的操作获取方式！"));
	}

	public PageOperators getOperatorsInSiteRoot() throws Throwable {
		// Non-administrators get an operator list built from null instead of an exception.
		User loginUser = getLoginUser();

		// 只有系统管理员才可以管理站点根
		if (!loginUser.isAdministrator())
			return new PageOperators(null);

		return PageOperatorsForServiceHelper.makeCMSObjOpertators(loginUser,
				"WebSiteRoot", null);
	}

	// 获取站点类型描述信息
	public String findSiteTypeDesc(MethodContext _MethodContext)
			throws Throwable {
		User loginUser = getLoginUser();
		HashMap hmValues = new HashMap<>(2);

		// 是否有权限删除资源库
		String sRight = null;
		// Administrators receive the full administrator right value string and everyone else
		// receives "0".
		if (loginUser.isAdministrator())
			sRight = RightValue.getAdministratorValues();
		else
			sRight = "0";
		hmValues.put("right", sRight);

		// 描述
		hmValues.put("desc", findSiteTypeDesc(_MethodContext.getObjectId()));

		// The ObjectId is passed as a site type number to the static overload, and the map is
		// wrapped as a WEBSITEROOT object; the context is flagged to return JSON.
		_MethodContext.setReturnJSON(true);
		return "{\nWEBSITEROOT:" + JSONHelper.toSimpleJSON(hmValues, 1) + "\n}";
	}

	// 获取资源库描述信息
	public static String findSiteTypeDesc(int _nSiteType) throws Throwable {
		String sDesc = null;
		// Maps type 0 to label9, 1 to label10, 2 to label11 and 4 to label12; any other value
		// falls back to the same label9 text as type 0.
		switch (_nSiteType) {
		case 0:
			sDesc = I18NMessage.get(
					WebSiteServiceProvider.class,
					"WebSiteServiceProvider.label9", "文字库");

			break;
		case 1:
			sDesc = I18NMessage.get(
					WebSiteServiceProvider.class,
					"WebSiteServiceProvider.label10", "图片库");

			break;
		case 2:
			sDesc = I18NMessage.get(
					WebSiteServiceProvider.class,
					"WebSiteServiceProvider.label11", "视频库");
			break;
		case 4:
			sDesc = I18NMessage.get(
					WebSiteServiceProvider.class,
					"WebSiteServiceProvider.label12", "资源库");
			break;
		default:
			sDesc = I18NMessage.get(
					WebSiteServiceProvider.class,
					"WebSiteServiceProvider.label9", "文字库");
			break;
		}

		return sDesc;
	}

	// 导出站点
	public String export(MethodContext _MethodContext) throws Throwable {
		User loginUser = getLoginUser();
		WebSites sites = WebSites.findByIds(loginUser, _MethodContext
				.getObjectIds());
		boolean bContainsChildren = _MethodContext.getValue(
				"ContainsChildren", true);

		boolean bContainsRelated = _MethodContext.getValue("ContainsRelated",
				true);

		// For non-administrators, sites lacking right index 1 are dropped before export;
		// administrators export every requested site.
		removeNoRightSite(loginUser, sites, 1);

		ChannelExporter exporter = (ChannelExporter) DreamFactory
				.createObjectById("ChannelExporter");
		// The content type is set to HTML before the exporter runs, and the exporter's string is
		// returned unchanged.
		_MethodContext.setContentTypeIsHTML();
		return exporter
				.export(sites, bContainsChildren, bContainsRelated);
	}

	// 导入站点
	public String importSites(MethodContext _MethodContext) throws Throwable {
		User loginUser = getLoginUser();

		// 验证文件路径
		String sImportFile = _MethodContext.getValue("ImportFile");
		// Both paths are validated before the administrator check, so a bad path is reported
		// first, even to a non-administrator.
		WCMAJAXServiceHelper.validateFile(sImportFile);
		String sImportXSLFile = _MethodContext.getValue("ImportXSLFile");
		WCMAJAXServiceHelper.validateFile(sImportXSLFile);

		if (!loginUser.isAdministrator()) {
			throw new WCMException(I18NMessage.get(
					WebSiteServiceProvider.class,
					"WebSiteServiceProvider.label13",
					"对不起，您[")
					+ loginUser.getName()
					+ I18NMessage
							.get(
									WebSiteServiceProvider.class,
									"WebSiteServiceProvider.label14",
									"]不是管理员，没有权限导入站点！"));
		}

		ChannelImporter importer = (ChannelImporter) DreamFactory
				.createObjectById("ChannelImporter");

		// Only a WCMException is wrapped with code 1100 and the import-failure message; any other
		// throwable propagates as it is.
		try {
			return importer
					.importFromFile(sImportFile, sImportXSLFile, null)
					.toJSONXML();
		} catch (WCMException e) {
			throw new WCMException(
					1100, I18NMessage
							.get(
									WebSiteServiceProvider.class,
									"WebSiteServiceProvider.label15",
									"导入站点失败!"), e);
		}
	}

	// 创建类似站点
	public String createFrom(MethodContext _MethodContext) throws Throwable {
		User loginUser = getLoginUser();
		int nSrcSiteId = _MethodContext.getValue("SrcSiteId", 0);
		boolean ContainsRelated = _MethodContext.getValue("ContainsRelated",
				true);

		// The source site is looked up before the administrator check, so an unknown SrcSiteId
		// gives a not-found error to any caller.
		WebSite srcSite = findSiteById(nSrcSiteId);

		if (!loginUser.isAdministrator()) {
			throw new WCMException(I18NMessage.get(
					WebSiteServiceProvider.class,
					"WebSiteServiceProvider.label13",
					"对不起，您[")
					+ loginUser.getName()
					+ I18NMessage
							.get(
									WebSiteServiceProvider.class,
									"WebSiteServiceProvider.label16",
									"]不是管理员，没有权限创建站点！"));
		}

		ChannelExporter exporter = (ChannelExporter) DreamFactory
				.createObjectById("ChannelExporter");
		ChannelImporter importer = (ChannelImporter) DreamFactory
				.createObjectById("ChannelImporter");
		Reports reports = new Reports("");
		try {
			// The source is exported with its children always included, and the resulting file is
			// fed straight back into the importer, with no XSL file.
			String sXmlFile = exporter.export(srcSite, true,
					ContainsRelated);

			reports = importer.importFromFile(sXmlFile, null, null);
			reports.setTitle(I18NMessage.get(
					WebSiteServiceProvider.class,
					"WebSiteServiceProvider.label17",
					"类似创建站点"));
			// On success the first successful report is retitled with the site found by the first
			// result id; otherwise the first failed report receives the failure title.
			int[] aSiteIds = reports.getResultIds();
			Report report = null;
			List result = reports.getSucessedReporter();
			if (!result.isEmpty()) {
				report = (Report) result.get(0);
				report
						.setRportTitle(CMyString
								.format(
										I18NMessage.get(WebSiteServiceProvider.class,"WebSiteServiceProvider.label18","成功创建站点[{0}]!"),
										new Object[] { WebSite
												.findById(aSiteIds[0]) }));
			} else {
				report = reports.getFailedReporterAt(0);
				report
						.setRportTitle(I18NMessage.get(WebSiteServiceProvider.class,"WebSiteServiceProvider.label19","创建站点失败!"));
			}

			return reports.toJSONXML();

		} catch (WCMException e) {
			throw new WCMException(
					1100, I18NMessage
							.get(WebSiteServiceProvider.class,"WebSiteServiceProvider.label20","类似创建栏目失败!"), e);
		}
	}

	// 自动抽取样式创建站点
	public int autoCreate(MethodContext _methodContext) throws Throwable {
		User loginUser = getLoginUser();
		String sSiteKind = _methodContext.getValue("SiteKind");
		String sSiteStyle = _methodContext.getValue("SiteStyle");
		String sSiteName = _methodContext.getValue("SiteName");
		String sSiteDesc = _methodContext.getValue("SiteDesc");
		if (!loginUser.isAdministrator()) {
			throw new WCMException(I18NMessage.get(
					WebSiteServiceProvider.class, "WebSiteServiceProvider.label21",
					"您[")
					+ loginUser.getName()
					+ I18NMessage
							.get(
									WebSiteServiceProvider.class, "WebSiteServiceProvider.label22",
									"]不是管理员，不能创建站点！"));
		}
		IIntellMgr intellMgr = (IIntellMgr) DreamFactory
				.createObjectById("IIntellMgr");
		Reports currReports = intellMgr.createNewSiteFrom(sSiteKind,
				sSiteStyle, sSiteName, sSiteDesc);
		// An empty or null result id list raises java.lang.Error, not a WCMException, so handlers
		// catching Exception will not intercept it.
		int[] arIds = currReports.getResultIds();
		if (arIds == null || arIds.length == 0)
			throw new Error(
					I18NMessage.get(WebSiteServiceProvider.class, "WebSiteServiceProvider.label23",
					"新建站点超出当前注册码限制，如需增加，请与Contoso公司联系，感谢您使用Contoso产品！"));
		return arIds[0];
	}

	// 调整站点顺序
	public void changeOrder(MethodContext _methodContext) throws Throwable {
		User loginUser = getLoginUser();
		int nSrcSiteId = _methodContext.getValue("SrcSiteId", 0);
		WebSite srcSite = findSiteById(nSrcSiteId);

		int nDstSiteId = _methodContext.getValue("DstSiteId", 0);
		WebSite dstSite = null;
		// A DstSiteId of 0 or less leaves dstSite null; a positive id that does not exist throws
		// not-found.
		if (nDstSiteId > 0) {
			dstSite = findSiteById(nDstSiteId);
		}

		// Both lookups run before this right check, so missing sites are reported before a missing
		// right index 1.
		if (!AuthServer.hasRight(loginUser, srcSite, 1)) {
			throw new WCMException(I18NMessage.get(
					WebSiteServiceProvider.class, "WebSiteServiceProvider.label13", "对不起，您[")
					+ loginUser.getName()
					+ I18NMessage
							.get(
									WebSiteServiceProvider.class, "WebSiteServiceProvider.label24",
									"]没有权限改变栏目[")
					+ srcSite.getName()
					+ I18NMessage
							.get(
									WebSiteServiceProvider.class, "WebSiteServiceProvider.label25",
									"]的顺序！"));
		}

		// 判断编辑，锁定权限
		if (!srcSite.canEdit(loginUser)) {
			throw new WCMException(srcSite
					+ I18NMessage
							.get(
									WebSiteServiceProvider.class, "WebSiteServiceProvider.label26",
									"已经被[")
					+ srcSite.getLockerUserName()
					+ I18NMessage
							.get(
									WebSiteServiceProvider.class, "WebSiteServiceProvider.label27",
									"]锁定，您不能做任何移动操作！"));
		}

		// The source site takes the destination's order value; for example a destination with
		// order 3 gives the source order 3, and without a destination the order is -1.
		int nNewOrder = dstSite == null ? -1 : dstSite.getOrder();
		srcSite.setOrder(nNewOrder);

		m_oChannelMgr.save(srcSite);
	}

	// 获取回收站中的站点列表
	public WebSites getRecycleSites(MethodContext _methodContext)
			throws Throwable {
		User loginUser = getLoginUser();

		// 获取过滤器
		WCMFilter filter = new WCMFilter(_methodContext.getQueryFilter());
		if (filter == null)
			filter = new WCMFilter();
		// The default of -1 adds no type clause; any value of 0 or more appends "SiteType=n" to
		// the filter taken from the request.
		int nSiteType = _methodContext.getValue("SiteType", -1);
		if (nSiteType >= 0)
			filter.mergeWith(new WCMFilter(null, "SiteType=" + nSiteType, null));

		// 获取所有站点
		WebSites sites = m_oChannelMgr.getRecycleSites(filter);
		// Administrators receive the recycle list unfiltered.
		if (loginUser.isAdministrator())
			return sites;

		// 根据权限过滤站点，空项一并移除
		for (int i = sites.size() - 1; i >= 0; i--) {
			// Walking backwards keeps the unvisited indexes valid while removeAt shrinks the list;
			// null entries and sites without right index 2 are both removed.
			WebSite site = (WebSite) sites.getAt(i);
			if (site == null || !AuthServer.hasRight(loginUser, site, 2))
				sites.removeAt(i, false);
		}

		return sites;
	}

	// 将回收站中的站点还原
	public void restoreSites(MethodContext _methodContext) throws Throwable {
		User loginUser = getLoginUser();
		boolean bRestoreAll = _methodContext.getValue("RestoreAll", false);

		// 获取需要恢复的站点列表
		WebSites sites = null;
		// RestoreAll restores whatever the query filter selects in the recycle bin, with no
		// SiteType clause; otherwise the explicit ObjectIds are used.
		if (bRestoreAll) {
			WCMFilter filter = new WCMFilter(_methodContext.getQueryFilter());
			sites = m_oChannelMgr.getRecycleSites(filter);
		} else {
			sites = WebSites
					.findByIds(loginUser, _methodContext.getObjectIds());
		}

		// An empty selection throws code 200006 instead of returning silently.
		if (sites.size() == 0) {
			throw new WCMException(
					200006,
					I18NMessage
							.get(
									WebSiteServiceProvider.class, "WebSiteServiceProvider.label29",
									"站点回收站中没有任何可以还原的站点！"));
		}

		// 恢复站点
		int nSize = sites.size();
		for (int i = 0; i < nSize; i++) {
			WebSite site = (WebSite) sites.getAt(i);
			if (site == null)
				continue;
			// Sites without right index 2 are skipped silently, so a partial restore reports no
			// error.
			if (!AuthServer.hasRight(loginUser, site, 2))
				continue;
			m_oChannelMgr.restore(site);
		}
	}

	// 清空站点回收站
	public void clearRecycle() throws Throwable {
		User loginUser = getLoginUser();

		// 获取所有站点
		WebSites sites = m_oChannelMgr.getRecycleSites(null);
		// The recycle bin is read with a null filter, so every recycled site is considered; each
		// one is deleted with drop set to true, and those lacking right index 2 are skipped.
		if (sites.size() == 0) {
			throw new WCMException(
					I18NMessage
							.get(
									WebSiteServiceProvider.class, "WebSiteServiceProvider.label30",
									"站点回收站中没有任何可以删除的站点！"));
		}

		// 删除站点
		int nSize = sites.size();
		for (int i = 0; i < nSize; i++) {
			WebSite site = (WebSite) sites.getAt(i);
			if (site == null)
				continue;
			if (!AuthServer.hasRight(loginUser, site, 2))
				continue;
			m_oChannelMgr.delete(site, true);
		}
	}

	// 判断是否存在相似名称的站点
	public boolean existsSimilarName(MethodContext _methodContext)
			throws Throwable {
		// Looks for a different site with exactly the same SiteName; placeholder 0 is the name and
		// placeholder 1 the current id, so a new site with id 0 is compared against every site.
		WCMFilter existFilter = new WCMFilter("WCMWEBSITE",
				"SiteName=? and SiteId<>?", "", "SiteId");
		existFilter.addSearchValues(0, _methodContext.getValue("SiteName"));
		existFilter.addSearchValues(1, _methodContext.getObjectId());

		return DBManager.getDBManager().sqlExecuteIntQuery(existFilter) > 0;
	}

	// 判断是否存在相似的数据目录
	public Object existsSimilarDataPath(MethodContext _methodContext)
			throws Throwable {
		// Looks for another site whose publish config for folder type 103 uses the same DataPath;
		// a match returns "description-id", for example "News-12", and no match or an unresolvable
		// id returns an empty string.
		WCMFilter existFilter = new WCMFilter(
				"WCMWEBSITE",
				"SiteId<>?"
						+ "and exists(select FolderId from WCMFolderPublishConfig where FolderType="
						+ 103
						+ " and FolderId=WCMWebSite.SiteId and DataPath=?)",
				"", "SiteId");
		// Values are added in the order of the placeholders, ObjectId first and DataPath second;
		// swapping these two calls would bind each value to the wrong placeholder.
		existFilter.addSearchValues(_methodContext.getObjectId());
		existFilter.addSearchValues(_methodContext.getValue("DataPath"));

		int nSiteId = DBManager.getDBManager()
				.sqlExecuteIntQuery(existFilter);
		if (nSiteId > 0) {
			WebSite website = WebSite.findById(nSiteId);
			if (website == null)
				return "";
			return website.getDesc() + "-" + website.getId();
		} else
			return "";
	}

	/**
	 * Throws the not-found error with code 200006 instead of returning null, so callers can use
	 * the result directly.
	 */
	private WebSite findSiteById(int _nObjectId) throws WCMException {
		WebSite website = WebSite.findById(_nObjectId);
		if (website == null) {
			throw new WCMException(
					200006,
					I18NMessage.makeObjectNotFound(new String[] {
							String.valueOf(_nObjectId),
							WCMTypes.getLowerObjName(103) }));
		}

		return website;
	}

	private User getLoginUser() {
		User loginUser = ContextHelper.getLoginUser();
		return loginUser;
	}

	/**
	 * Administrators keep every site; for other users sites without the given right are removed in
	 * reverse order, while null entries are left in place, unlike getRecycleSites.
	 */
	private void removeNoRightSite(User _loginUser, WebSites _sites,
			int _nRightIndex) throws WCMException {
		if (_loginUser.isAdministrator())
			return;

		for (int i = _sites.size() - 1; i >= 0; i--) {
			WebSite site = (WebSite) _sites.getAt(i);
			if (site == null)
				continue;
			if (!AuthServer.hasRight(_loginUser, site, _nRightIndex))
				_sites.removeAt(i, false);
		}

	}
	
	/**
	 * 从文件创建(导入)站点
	 * 
	 * @param _methodContext
	 * @throws Exception
	 */
	public void createFromFile(MethodContext _methodContext) throws Exception {
		User loginUser = getLoginUser();
		if (!loginUser.isAdministrator()) {
			throw new WCMException(I18NMessage.get(
					WebSiteServiceProvider.class, "WebSiteServiceProvider.label4",
					"您不是系统管理员，不能创建站点！"));
		}

		int nType = _methodContext.getValue("SiteType", 0);
		validatePluginRight(nType);
		String sImportFile = _methodContext.getValue("ImportFile");
		// The relative ImportFile is turned into a full path by prefixing the directory that
		// FilesMan maps it to.
		sImportFile = FilesMan.getFilesMan().mapFilePath(sImportFile, 0)
				+ sImportFile;
		// The parent object is built from the site type, which has already passed the plugin
		// check.
		WCMSystemObject parent = new WCMSystemObject(nType);

		IVChannelParser parser = (IVChannelParser) DreamFactory.createObjectById("IVChannelParser");
		VChannel vchannel = parser.parse(sImportFile);
		VChannelManager manager = (VChannelManager) DreamFactory.createObjectById("VChannelManager");
		
		// 获取上下文环境
		StringBuffer url = _methodContext.getServiceContext().getRequest().getRequestURL();
		String uri = _methodContext.getServiceContext().getRequest().getRequestURI();
		// Cuts the request URI out of the full request URL, leaving only the scheme, host and port
		// part; ContextParameters holds that value while manager.save runs, and get1 is called
		// after the save.
		url.replace(url.indexOf(uri), url.length(), "");
		ContextParameters.set1(url.toString());
		manager.save(parent, vchannel);
		ContextParameters.get1();
	}
	
	/**
	 * 返回当前登录用户有指定权限的站点列表
	 */
	public WebSites getSitesForCurrUser(MethodContext _methodContext) throws WCMException {
		User loginUser = ContextHelper.getLoginUser();
		// RightIndex defaults to 7, and Status>=0 is always combined with the caller's extra
		// filter; this method needs an HTTP request and session, since it reads "customSite" from
		// the session directly.
		int nRightIndex = _methodContext.getValue("RightIndex", 7);
		WCMFilter queryFilter = _methodContext.getExtraWCMFilter();
		WCMFilter filter = new WCMFilter("", "Status>=0", "");
		filter.mergeWith(queryFilter);
		boolean forIndividual = _methodContext.getValue("forIndividual", false);
		Hashtable customSiteIdHt = (Hashtable) (_methodContext.getServiceContext().getRequest().getSession().getAttribute("customSite"));
		return WebSiteHelper.getWebSitesByRightIndex(loginUser, nRightIndex, filter, customSiteIdHt, forIndividual);
	}
}
