/*
 * Copies an existing site into a new mobile site on a background thread. It reads the source site,
 * its channel tree, up to DOCUMENT_CREATE_NUM documents per channel and their appendixes straight
 * from the database, saves copies under the new site and records old-to-new id mappings. It then
 * imports a zipped template package, attaches outline and detail templates, picks cover, headline
 * and subscribed channels, writes those ids into two templates and fully publishes the site. The
 * steps share static state (progress message, busy flag, cached template list, chosen channel ids,
 * message channel id), so they must run in the order createMobileSite gives. setRequest and
 * setDBMgr must be called before each run, because the worker reads the root domain and connection
 * manager and clears both when it ends.
 */
package com.calbedor.mobile;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.template.TemplateEmployMgr;
import com.calbedor.components.common.publish.domain.template.TemplateMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.publisher.FolderPublishConfig;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.components.wcm.content.domain.AppendixMgr;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.publish.WCMFolderPublishConfig;
import com.calbedor.components.wcm.util.INameGenerator;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.database.TableInfo;
import com.calbedor.presentation.plugin.PluginConfig;
import com.calbedor.webframework.controler.JSPRequestProcessor;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * One shared instance, reached through getInstance. Per-run state lives in static fields that
 * createMobileSite resets and its worker thread fills step by step.
 */
public class MobileCreator {
	private static Logger logger = Logger.getLogger(MobileCreator.class);
	/**
	 * Built by setRequest and read once, when the site publish config is saved. It is reset to
	 * empty after every run, so setRequest must be called again before the next createMobileSite.
	 */
	private static String m_sRootDomain = "";
	private static MobileCreator m_oInstance = null;

	/**
	 * Volatile so that request threads polling isProcessing see the worker's writes without
	 * locking. It stays true from the locked start in createMobileSite until the worker's finally
	 * block.
	 */
	private static volatile boolean BPROCESSING = false;

	/**
	 * Passed to setMaxRows in createDocuments, so at most this many documents are copied per
	 * source channel, taken in the query's priority and order sequence.
	 */
	public static int DOCUMENT_CREATE_NUM = 200;

	/**
	 * Supplies the connections for every direct read of source data. Each method takes its own
	 * connection and frees it in finally. The worker sets the field to null when a run ends.
	 */
	private MyDBManager m_oMyDBMgr = null;

	// 是否使用带格式的详细页模板
	private boolean m_bWJBhd = false;

	/**
	 * Each step overwrites this with its current progress text. The worker's finally block sets it
	 * to "-1", so after a run it holds "-1" instead of the last step's text, whether the run
	 * succeeded or failed.
	 */
	private static String m_sMessage = "";

	/**
	 * 取得执行过程中的消息
	 * 
	 * @return
	 */
	public String getCurrMessage() {
		return m_sMessage;
	}

	/**
	 * 是否正在处理
	 * 
	 * @return
	 */
	public boolean isProcessing() {
		return BPROCESSING;
	}

	/**
	 * 模板文件
	 */
	public static String m_sTemplateFile = "TEMPLATE--MOBILEPORTAL--READING";
	/**
	 * 所有模板
	 */
	private static Templates m_oTemplats = null;

	// 模板中需要跟踪的模板名称
	/**
	 * 站点大纲模板名称,需要单独配置一下<br>
	 * 0: 默认的大纲模板<br>
	 * 1：站点辅助模板<br>
	 */
	public static String[] m_sSiteOutlineTemplateNames = { "浏览器-站点首页",
			"站点辅助模板" };
	/**
	 * 栏目大纲模板名称,需要单独配置一下<br>
	 * 0: 默认的大纲模板<br>
	 * 1：栏目辅助模板<br>
	 */
	public static String[] m_sChnlOutlineTemplateNames = { "浏览器-栏目通用概览",
			"栏目辅助模板" };
	/**
	 * 消息推送栏目大纲模板名称,需要单独配置一下<br>
	 * 0: 默认的大纲模板<br>
	 * 1：栏目辅助模板<br>
	 * 2：消息推送最新时间<br>
	 */
	public static String[] m_sPushMsgOutlineTemplateNames = { "浏览器-栏目通用概览",
			"栏目辅助模板", "消息推送最新时间" };
	/** 详细页模板名称, 用逗号分隔: 不带格式,带格式 */
	public static String m_sDetailTemplateNames = "文档详细信息不带格式,文档详细信息带格式";
	/**
	 * 系统配置模板
	 */
	public static String m_sSystemConfigTemplateName = "客户端系统配置";
	/**
	 * 指定了栏目的模板
	 */
	public static String m_sChannel4SpecilTemplateName = "订阅的栏目列表";

	// 模版中设置的渠道
	/**
	 * 封面栏目
	 */
	private static String m_sCoverChnlId = "";
	/**
	 * 订阅的栏目
	 */
	private static String m_sSubscribechannels = "";
	/**
	 * 订阅的栏目最大个数
	 */
	private static int m_nMaxSubscribechannels = 6;
	/**
	 * 头条栏目
	 */
	private static String m_sRegularchannels = "";

	/**
	 * 消息推送栏目ID
	 */
	private static int m_nMsgChnlId = 0;

	/**
	 * Joined with commas into "1,2,10,16,15,18,1027,21,22" and sent as STATUSESCANDOPUB when the
	 * new site's publish config is saved.
	 */
	private int[] m_nStatusOfCanPub = new int[] { 1, 2, 10, 16, 15, 18, 1027,
			21, 22 };
	

	/**
	 * Created once in the private constructor through factory ids and reused by every run, since
	 * there is only one instance.
	 */
	private TemplateMgr m_oTemplateMgr = null;
	private TemplateEmployMgr m_oEmployMgr = null;
	private AppendixMgr m_oAppendixMgr = null;

	private MobileCreator() {
		m_oTemplateMgr = (TemplateMgr) DreamFactory
				.createObjectById("TemplateMgr");
		m_oEmployMgr = (TemplateEmployMgr) DreamFactory
			.createObjectById("TemplateEmployMgr");
		m_oAppendixMgr = (AppendixMgr) DreamFactory.createObjectById("AppendixMgr");
	}

	/**
	 * Synchronized lazy creation, so two threads making the first call at the same moment still
	 * get the same instance.
	 */
	public static synchronized MobileCreator getInstance() {
		if (null == m_oInstance) {
			m_oInstance = new MobileCreator();
		}
		return m_oInstance;
	}

	public void setRequest(HttpServletRequest _oRequest) {
		m_sRootDomain = makeRootDomain(_oRequest);
	}

	public void setDBMgr(MyDBManager _oMyDBMgr) {
		m_oMyDBMgr = _oMyDBMgr;
	}

	/**
	 * 创建移动门户站点
	 * 
	 * @throws Exception
	 */
	public void createMobileSite(final int _nSrcSiteId, final String _sTemplateType)
			throws Exception {
		// 检查是否启动了移动门户
		PluginConfig.isStartMobilePortal();

		// 只有系统管理员才可以点，做个简单的验证，防止后面的数据验证出异常，不太好看.
		final User loginUser = getLoginUser();
		// Runs on the caller's thread before any shared state changes, so a non-administrator gets
		// the exception directly and no worker is started.
		if (!loginUser.isAdministrator()) {
			throw new WCMException("您不是系统管理员，不能创建移动门户站点！");
		}

		// 发布状态标识
		if (BPROCESSING) {
			// Unlocked fast path: while a run is active a second call returns silently, and the
			// caller can tell only through isProcessing.
			return;
		}
		// 启动发布
		synchronized (this) {
			if (BPROCESSING) {
				return;
			}
			// The check-then-start runs under the instance lock so two requests cannot both pass
			// the BPROCESSING test; the flag is set here, before the new thread starts.
			BPROCESSING = true;
			// Resets per-run state before the worker starts. A null template cache makes
			// getSiteAllTemplates load the new site's templates instead of reusing a previous
			// site's list, and the cleared channel ids let verifyChnlListTypes choose them afresh.
			m_oTemplats = null;
			m_sCoverChnlId = "";
			m_sSubscribechannels = "";
			m_sRegularchannels = "";

			m_nMsgChnlId = 0;
			// The worker catches and logs every exception itself, so createMobileSite returns as
			// soon as the thread starts and never reports failures of the later steps. The login
			// user is captured here and installed into the worker's context first, because
			// getLoginUser reads it from ContextHelper.
			Thread t = new Thread() {
				public void run() {
					// 把登陆用户保存到上下文ContextHelper中
					ContextHelper.initContext(loginUser);

					// 设置发布状态标识
					BPROCESSING = true;
					// Order matters: channels must exist before templates are attached, and
					// templates must be imported before any lookup by name. verifyChnlListTypes
					// fills the cover, headline and subscription ids that the two verify steps
					// write, and createMsgChannel sets m_nMsgChnlId for configMsgChnlTemplate. Any
					// exception skips the remaining steps, but the site and channels already saved
					// stay in place.
					try {
						// 新建新站点、站点发布配置
						WebSite oNewSite = createMobileSiteOnly(_nSrcSiteId);

						createMobileSiteFolderPublishConfig(oNewSite,
								_nSrcSiteId);

						// 新建新栏目、栏目发布配置、文档、以及文档的附件
						createMobileChannels(_nSrcSiteId, 0, oNewSite.getId(),
								0);

						// 创建消息推送栏目
						createMsgChannel(oNewSite.getId());

						// 导入模板
						importTemplate(oNewSite.getId(), _sTemplateType);

						// 配置站点大纲模板
						configSiteTemplate(oNewSite.getId());

						// 配置栏目大纲模板，并为有图片文档的栏目使用轮转图设置
						verifyChnlListTypes(oNewSite);

						// 为消息推送栏目配置大纲模板
						configMsgChnlTemplate(oNewSite.getId());

						// 校验系统配置模板的内容是否与实际相符
						verifySystemConfigTemplate(oNewSite.getId());

						// 在订阅的栏目列表模板中设置选定的栏目
						verifyChannels4SpecialTemplate(oNewSite.getId());

						// 发布站点
						fullPublishSite(oNewSite.getId());
					} catch (Exception e) {
						// Failures are only logged; callers see just the flag dropping and the
						// message turning to "-1".
						logger.error("创建移动门户站点出现异常", e);
					} finally {
						// 关闭发布状态标识
						BPROCESSING = false;

						// 重置全局变量
						m_sMessage = "-1";
						// Clearing these means a new run fails in createMobileSiteOnly, wrapped as
						// a WCMException, unless setDBMgr and setRequest are called again.
						m_sRootDomain = "";
						m_oMyDBMgr = null;
					}
				}
			};

			t.start();
		}
	}

	/**
	 * 只创建新的站点
	 * 
	 * @param _nSrcSiteId
	 * @throws Exception
	 */
	private WebSite createMobileSiteOnly(int _nSrcSiteId) throws Exception {
		// 登陆用户
		User loginUser = ContextHelper.getLoginUser();

		// The new site stays unsaved until the source row is found, so a missing source id creates
		// nothing.
		WebSite oNewSite = WebSite.createNewInstance();

		final String SQL_QUERY_SITE = "select * from WCMWebSite where SiteId=?";
		// 数据库联接相关信息
		Connection oConn = null;
		PreparedStatement oPreStmt = null;
		ResultSet result = null;

		try {
			oConn = m_oMyDBMgr.getConnection();
			oPreStmt = oConn.prepareStatement(SQL_QUERY_SITE);
			oPreStmt.setInt(1, _nSrcSiteId);
			result = oPreStmt.executeQuery();

			// SiteId is matched exactly, so only one row is read. The copy gets the source
			// description plus a suffix, parent 0, the source site type and the mobile flag.
			if (result.next()) {
				// 获取来源站点id字段
				oNewSite.setDesc(result.getString("SiteDesc") + "_手机");
				oNewSite.setParent(0);
				oNewSite.setType(result.getInt("SiteType"));
				oNewSite.setMobile(true);

				// 设置新站点对象的name属性，必须保证唯一。我们这里采用自动生成的方式实现。
				INameGenerator m_oNameGenerator = (INameGenerator) DreamFactory
						.createObjectById("INameGenerator");
				// The generator derives a unique SiteName from the source name plus the suffix.
				// This must happen before save, which creates the site's directory from the name.
				String sSiteName = m_oNameGenerator.generate(oNewSite,
						"SiteName", result.getString("SiteName") + "_手机");
				oNewSite.setName(sSiteName);

				// 把站点保存起来。该方法会根据名称自动创建站点的样式目录
				oNewSite.save(loginUser);

				// 添加一个新旧站点的id映射关系
				int nNewSiteId = oNewSite.getId();
				final String SQL_INSERT_RELATION = "insert into XWCMWEBSITEMAPPING(SrcSiteId, NewSiteId) values("
						+ _nSrcSiteId + ", " + nNewSiteId + ")";
				// Records the mapping through the global DBManager rather than m_oMyDBMgr. Both
				// ids are ints, so the concatenated SQL holds digits only.
				DBManager.getDBManager().sqlExecuteUpdate(SQL_INSERT_RELATION);
			} else {
				throw new Exception("指定站点[SiteId=" + _nSrcSiteId + "]不存在!");
			}
		} catch (Exception ex) {
			// The not-found exception above and any SQL or save error all end here, wrapped with
			// code 1100 and the same message.
			throw new WCMException(1100, "Failed to query data!", ex);
		} finally {
			// Each close sits in its own try, so a failing close is logged without skipping the
			// rest. The connection goes back to m_oMyDBMgr instead of being closed.
			if (result != null) {
				try {
					result.close();
				} catch (Exception e) {
					logger.error("Failed to close result", e);
				}
			}
			if (oPreStmt != null) {
				try {
					oPreStmt.close();
				} catch (Exception ex) {
					logger.error("Failed to close prepared statement", ex);
				}
			}
			if (oConn != null) {
				m_oMyDBMgr.freeConnection(oConn);
			}
		}

		return oNewSite;
	}

	private String makeRootDomain(HttpServletRequest _oRequest) {
		if (_oRequest == null) {
			return "http://not.set/";
		}
		String sRootDomain = _oRequest.getScheme() + "://"
				+ _oRequest.getServerName();
		int nPort = _oRequest.getServerPort();
		// Only -1 omits the port, so default ports such as 80 still appear in the result.
		if (nPort != -1) {
			sRootDomain = sRootDomain + ":" + nPort;
		}

		sRootDomain = sRootDomain + "/pub/";

		return sRootDomain;
	}

	/**
	 * 创建站点发布信息
	 * 
	 * @param oNewSite
	 * @param _nSrcSiteId
	 * @throws WCMException
	 */
	private void createMobileSiteFolderPublishConfig(WebSite oNewSite,
			int _nSrcSiteId) throws WCMException {
		// The default data path is "m" plus the new site id, for example "m57" for site 57.
		int nNewSiteId = oNewSite.getId();
		String sDataPath = "m" + nNewSiteId;
		String sRootDomain = m_sRootDomain;

        INameGenerator m_oNameGenerator = (INameGenerator) DreamFactory.createObjectById("INameGenerator");
        FolderPublishConfig pubConfig = FolderPublishConfig.createNewInstance();
        WCMFilter filter = new WCMFilter("", "FolderType=?", "");
        filter.addSearchValues(103);
        // The generator turns the default into a DataPath not yet used by publish configs with
        // FolderType 103, so a reused id does not collide with an existing path.
        sDataPath = m_oNameGenerator.generate(pubConfig, "DataPath", sDataPath, filter) ;
        

		// The config is saved through the "wcm6_publish" service's saveSitePublishConfig method,
		// with values passed in a parameter map rather than by building the config object here.
		JSPRequestProcessor processor = new JSPRequestProcessor(null, null);
		HashMap serviceMap = new HashMap();
		String sServiceId = "wcm6_publish";
		String sMethodName = "saveSitePublishConfig";
		serviceMap.put("OBJECTID", nNewSiteId);
		serviceMap.put("SITETYPE", oNewSite.getType());
		serviceMap.put("DATAPATH", sDataPath);
		serviceMap.put("SITELANGUAGE", "8");
		serviceMap.put("PAGEENCODING", "UTF-8");
		// The root domain and data path are concatenated, so a root of ".../pub/" and path "m57"
		// give ".../pub/m57".
		serviceMap.put("ROOTDOMAIN", sRootDomain + sDataPath);
		serviceMap.put("STATUSESCANDOPUB", CMyString.join(m_nStatusOfCanPub,
				","));
		serviceMap.put("STATUSIDAFTERMODIFY", "1");

		try {
			processor.excute(sServiceId, sMethodName, serviceMap);
		} catch (WCMException e) {
			throw new WCMException("创建站点发布信息出现异常！", e);
		}
	}

	/**
	 * 通过模板导入处理器导入模板
	 * 
	 * @param _nSiteId
	 *            导入到哪个站点下
	 * @param _sTemplateType
	 * 
	 * @throws CMyException
	 */
	private void importTemplate(int _nSiteId, String _sTemplateType)
			throws CMyException {
		// 显示消息
		m_sMessage = "正在导入站点模板";

		// 取得应用的实际目录
		String sMobileDataPath = getMobileDataPath();
		// Default package and backup names built from m_sTemplateFile, used unless a type-specific
		// package exists.
		String sTemplateFileName = m_sTemplateFile + ".zip";
		String sTemplateDataFileBak = m_sTemplateFile + "_bak.zip";

		// The type is appended to the base name only when it is non-empty and that file exists.
		// For example, type "2" selects "TEMPLATE--MOBILEPORTAL--READING2.zip" if present;
		// otherwise the default package is used.
		if (!CMyString.isEmpty(_sTemplateType) &&
			CMyFile.fileExists(sMobileDataPath + m_sTemplateFile + _sTemplateType + ".zip")) {
			sTemplateFileName = m_sTemplateFile + _sTemplateType + ".zip";
			sTemplateDataFileBak = m_sTemplateFile + _sTemplateType + "_bak.zip";
		}
		
		// 模板导入文件
		String sTemplateDataPath = sMobileDataPath + sTemplateFileName;
		
		// The temporary directory is the zip path plus "datatemp". The import runs on a copy
		// inside it, and the directory is created before the existence check but deleted in
		// finally on every outcome.
		String sTempPath = sTemplateDataPath + "datatemp";
		if (!CMyFile.fileExists(sTempPath)) {
			CMyFile.makeDir(sTempPath, true);
		}
		
		sTemplateDataFileBak = sTempPath + File.separator
				+ sTemplateDataFileBak;
		try {
			// 检测目标目录中是否存在站点模板相关文件，如果存在才继续
			if (!CMyFile.fileExists(sTemplateDataPath)) {
				throw new WCMException("移动门户的模板文件包不存在！【" + sTemplateDataPath
						+ "】");
			}

			CMyFile.copyFile(sTemplateDataPath, sTemplateDataFileBak);

			// 开始导入模板到新站点
			JSPRequestProcessor processor = new JSPRequestProcessor(null, null);
			HashMap serviceMap = new HashMap();
			String sServiceId = "wcm6_template";
			String sMethodName = "importTemplates";
			serviceMap.put("IMPORTFILE", sTemplateDataFileBak);
			// The same SRCFILENAME is sent whichever package was chosen above.
			serviceMap.put("SRCFILENAME", "TEMPLATE--MOBILEPORTAL.zip");
			serviceMap.put("IMPORTMODE", 1);
			serviceMap.put("PICMODE", 1);
			serviceMap.put("HOSTID", _nSiteId);
			serviceMap.put("HOSTTYPE", WebSite.OBJ_TYPE);
			serviceMap.put("FILEENCODE", "UTF-8");

			processor.excute(sServiceId, sMethodName, serviceMap);
		} catch (WCMException e) {
			throw new WCMException("导入模板出现异常！", e);
		} finally {
			// Runs on success and failure alike, so no temporary copy is left behind.
			CMyFile.deleteDir(sTempPath);
			// createMobileSite nulls the cache and no earlier step loads it, so within that flow
			// this branch is not taken.
			if (m_oTemplats != null) {
				m_oTemplats.clear();
			}
		}
	}

	/**
	 * 配置站点大纲模板
	 * 
	 * @param nSiteId
	 * @throws WCMException
	 */
	private void configSiteTemplate(int nSiteId) throws WCMException {
		m_sMessage = "正在配置站点模板";

		// 大纲模板
		String sOutlineTemplateIds = getSiteOutLineTemplatesIds(nSiteId);

		// 获取发布元素信息
		IPublishElement publishElement = PublishElementFactory.lookupElement(
				WebSite.OBJ_TYPE, nSiteId);

		// Attaches the comma-separated outline template ids to the site's publish folder; the
		// lookup result is cast because only folders can hold outline templates.
		m_oEmployMgr.setOutlineTemplates((IPublishFolder) publishElement,
				sOutlineTemplateIds, false);		
	}

	/**
	 * 获取站点大纲模板id
	 * 
	 * @param _siteId
	 *            移动站点id
	 * @throws WCMException
	 */
	private String getSiteOutLineTemplatesIds(int _siteId) throws WCMException {
		// 获取模板
		Templates templates = getSiteAllTemplates(_siteId);

		// 所有的大纲模板id
		StringBuffer outlineTemplateIds = new StringBuffer();

		// 找到对应的模板ID
		int nSize = templates.size();
		
		Template template = null;
		String sTemplateName = null;

		// ....................................第一步，找到默认的大纲模板
		
		// 首先遍历整个模板列表，找到默认的大纲模板
		for (int i = 0; i < nSize; i++) {
			// First pass: appends every template named like the default outline entry, so its id
			// comes first in the list.
			template = (Template) templates.getAt(i);
			sTemplateName = template.getName();

			// 默认给加上模板
			if (m_sSiteOutlineTemplateNames[0].equals(sTemplateName)) {
				outlineTemplateIds.append(template.getId());
			}
		}

		// ....................................第二步，在模板列表中找到辅助模板
		for (int i = 0; i < nSize; i++) {
			// Second pass: appends templates matching any name from index 1 onward, giving for
			// example "12,15" when the default has id 12 and the helper has id 15.
			template = (Template) templates.getAt(i);
			sTemplateName = template.getName();

			// 将辅助模板追加到列表中
			for (int k = 1; k < m_sSiteOutlineTemplateNames.length; k++) {
				if (m_sSiteOutlineTemplateNames[k].equals(sTemplateName)) {
					// The separator is added only when the list already has an id, so a missing
					// default still yields no leading comma, for example "15".
					if (CMyString.isEmpty(outlineTemplateIds.toString())) {
						outlineTemplateIds.append(template.getId());
					} else {
						outlineTemplateIds.append("," + template.getId());
					}

					// Stops checking further names once one matches, so each template is added at
					// most once in this pass.
					break;
				}
			}
		}

		return outlineTemplateIds.toString();
	}

	/**
	 * 获取站点所有模板
	 * 
	 * @param _nSiteId
	 * @return
	 * @throws WCMException
	 */
	private Templates getSiteAllTemplates(int _nSiteId) throws WCMException{
		// The cache ignores _nSiteId once it is filled. Every call in a run passes the new site
		// id, and createMobileSite clears the cache before each run.
		if (m_oTemplats != null) {
			return m_oTemplats;
		}
		
		IPublishFolder publishFolder = (IPublishFolder) PublishElementFactory
				.lookupElement(WebSite.OBJ_TYPE, _nSiteId);
		
		TemplateMgr m_oTemplateMgr = (TemplateMgr) DreamFactory
			.createObjectById("TemplateMgr");
		
		
		// Loads the new site's templates once; all name-based lookups in later steps search this
		// list.
		m_oTemplats = m_oTemplateMgr
					.getManagedTemplates(publishFolder, -1, null , true);
		
		return m_oTemplats;
	}

	/**
	 * 取得应用所在目录
	 * 
	 * @return
	 * @throws WCMException
	 */
	private String getMobileDataPath() throws WCMException {
		// Reads the WCM_PATH init property, switches "/" to the platform separator on Windows and
		// makes sure it ends with one separator.
		String sAppDir = ConfigServer.getServer().getInitProperty(
				"WCM_PATH");
		if ("\\".equals(File.separator)) {
			sAppDir = CMyString.replaceStr(sAppDir, "/", File.separator);
		}
		sAppDir = CMyString.setStrEndWith(sAppDir, File.separatorChar);
		if (sAppDir == null || sAppDir.trim().equals("")) {
			throw new WCMException("没有获取到应用所在路径！");
		}
		// For example, a WCM_PATH of "/opt/wcm" gives "/opt/wcm/app/smobile/data/".
		sAppDir = sAppDir + "app" + File.separator;

		// 设置移动应用模板文件的目录路径
		String sMobileDataPath = sAppDir + "smobile" + File.separator + "data"
				+ File.separator;

		return sMobileDataPath;
	}

	/**
	 * 创建栏目以及栏目下的所有文档及文档附件
	 * 
	 * @param _nSrcSiteId
	 *            源站点id
	 * @param _nSrcParentId
	 *            源父栏目id
	 * @param _nNewSiteId
	 *            新站点id
	 * @param _NewParentId
	 *            新父栏目id
	 * 
	 * @throws Exception
	 */
	private void createMobileChannels(final int _nSrcSiteId,
			final int _nSrcParentId, final int _nNewSiteId,
			final int _NewParentId) throws Exception {
		// 登陆用户
		User loginUser = getLoginUser();

		// 用于存放新旧栏目的id的映射关系
		Map channelIdsMapping = new HashMap(60);

		// Reads one level of the source tree; the first call passes parent 0 for the top-level
		// channels.
		String SQL_QUERY_CHANNELS = "select * from WCMChannel where SiteId=? and ParentId=?";
		// 数据库联接相关信息
		Connection oConn = null;
		PreparedStatement oPreStmt = null;
		ResultSet result = null;

		try {
			oConn = m_oMyDBMgr.getConnection();
			oPreStmt = oConn.prepareStatement(SQL_QUERY_CHANNELS);
			oPreStmt.setInt(1, _nSrcSiteId);
			oPreStmt.setInt(2, _nSrcParentId);
			result = oPreStmt.executeQuery();

			while (result.next()) {
				// 原栏目的id
				int nSrcChannelId = result.getInt("ChannelId");

				// The source row is read into a temporary channel, and cloneToNewObj gives a new
				// object carrying its attributes, saved later as a separate channel.
				Channel oTempChannel = Channel.createNewInstance();
				oTempChannel.readFromRs(result, result.getMetaData());
				Channel oNewChannel = (Channel) oTempChannel.cloneToNewObj();

				// Site and parent are overridden so the copy lands under the new site and its
				// mapped parent.
				oNewChannel.setSite(_nNewSiteId);
				oNewChannel.setParent(_NewParentId);
				// Every copied channel starts with list type "1". verifyChnlListTypes later
				// changes channels with mostly image documents to "7".
				oNewChannel.setAttribute("listtype", "1");

				// 保存栏目
				oNewChannel.save(loginUser);

				// 基于id的oldId->newId映射关系

				channelIdsMapping.put(nSrcChannelId, oNewChannel.getId());
				
				// 显示消息
				m_sMessage = "正在创建移动栏目[" + oNewChannel + "]";

				// 添加一个新旧栏目的id映射关系
				int nNewChannelId = oNewChannel.getId();
				// Mapping from source channel id to new channel id; both are ints, so the SQL
				// contains digits only.
				final String SQL_INSERT_RELATION = "insert into XWCMCHANNELMAPPING(SrcChannelId, NewChannelId) values("
						+ nSrcChannelId + ", " + nNewChannelId + ")";
				DBManager.getDBManager().sqlExecuteUpdate(SQL_INSERT_RELATION);

				// 创建栏目的发布信息。
				createMobileChannelFolderPublishConfig(oNewChannel,
						nSrcChannelId);

				// 创建所有文档和文档附件
				createDocuments(nSrcChannelId, nNewChannelId);
			}
		} catch (Exception ex) {
			// Any failure for one channel, including its documents or appendixes, aborts the whole
			// level with a wrapped exception.
			throw new WCMException(1100, "Failed to query data!", ex);
		} finally {
			if (result != null) {
				try {
					result.close();
				} catch (Exception e) {
					logger.error("Failed to close result", e);
				}
			}
			if (oPreStmt != null) {
				try {
					oPreStmt.close();
				} catch (Exception ex) {
					logger.error("Failed to close prepared statement", ex);
				}
			}
			if (oConn != null) {
				m_oMyDBMgr.freeConnection(oConn);
			}
		}

		// 遍历映射列表,然后将栏目的子栏目递归创建
		for (Iterator iterator = channelIdsMapping.entrySet().iterator(); iterator
				.hasNext();) {
			// Recursion starts only after this level's connection is freed, so open connections do
			// not pile up with tree depth. Because the map is a HashMap, children are created in
			// hash order, not source order.
			Map.Entry entry = (Map.Entry) iterator.next();
			Integer oSrcChannelId = (Integer) entry.getKey();
			Integer oNewChannelId = (Integer) entry.getValue();

			createMobileChannels(_nSrcSiteId, oSrcChannelId.intValue(),
					_nNewSiteId, oNewChannelId.intValue());
		}
	}

	/**
	 * 为移动栏目创建发布信息
	 * 
	 * @param oNewChannel
	 * @param _nSrcChannelId
	 * @throws WCMException
	 */
	private void createMobileChannelFolderPublishConfig(Channel oNewChannel,
			int _nSrcChannelId) throws WCMException {
		// 提示
		m_sMessage = "正在创建栏目[" + oNewChannel + "]的发布信息";

		// 存储路径
		String sDataPath = "";

		// 先从原栏目中获取发布信息存放目录中
		String SQL_QUERY__PUBLISH_CONFIG = "select * from WCMFolderPublishConfig where FolderType=? and FolderId=?";
		// 数据库联接相关信息
		Connection oConn = null;
		PreparedStatement oPreStmt = null;
		ResultSet result = null;

		try {
			oConn = m_oMyDBMgr.getConnection();
			oPreStmt = oConn.prepareStatement(SQL_QUERY__PUBLISH_CONFIG);
			// Looks up the source channel's publish config with FolderType 101, keyed by the
			// source channel id.
			oPreStmt.setInt(1, 101);
			oPreStmt.setInt(2, _nSrcChannelId);
			result = oPreStmt.executeQuery();

			if (result.next()) {
				sDataPath = result.getString("DataPath");
			} else {
				// With no source config the new channel gets none either. Returning inside try
				// still runs the finally cleanup.
				return;
			}
		} catch (Exception ex) {
			throw new WCMException(1100, "Failed to query data!", ex);
		} finally {
			if (result != null) {
				try {
					result.close();
				} catch (Exception e) {
					logger.error("Failed to close result", e);
				}
			}
			if (oPreStmt != null) {
				try {
					oPreStmt.close();
				} catch (Exception ex) {
					logger.error("Failed to close prepared statement", ex);
				}
			}
			if (oConn != null) {
				m_oMyDBMgr.freeConnection(oConn);
			}
		}

		// 获取发布元素信息
		int mobileChannelId = oNewChannel.getId();
		// The new config reuses the source's DataPath unchanged, so the mobile channel publishes
		// under the same relative directory as its source.
		IPublishElement publishElement = PublishElementFactory.lookupElement(
				Channel.OBJ_TYPE, mobileChannelId);

		// 创建一个发布配置对象
		WCMFolderPublishConfig currPublishConfig = new WCMFolderPublishConfig(
				(IPublishFolder) publishElement);
		// 设置类型和Id
		currPublishConfig.setFolderType(Channel.OBJ_TYPE, mobileChannelId);

		// 设置发布路径
		currPublishConfig.setDataPath(sDataPath);

		currPublishConfig.canEdit(getLoginUser());

		// 保存、持久化当前发布信息
		currPublishConfig.save(getLoginUser());
	}

	/**
	 * 配置栏目大纲模板和详细页模板
	 * 
	 * @param channel
	 * @throws WCMException
	 */
	private void configChannelTemplate(Channel channel) throws WCMException {
		// Called for every channel of the new site from verifyChnlListTypes. Both template lookups
		// search the cached list of the channel's site.
		m_sMessage = "正在为移动栏目【" + channel.getName() + "】配置模板";
		// 站点的id
		int nSiteId = channel.getSiteId();

		// 获取发布元素信息
		IPublishElement publishElement = PublishElementFactory
				.makeElementFrom(channel);

		// 大纲模板
		String sOutlineTemplateIds = getChannelOutLineTemplatesIds(nSiteId);

		// The outline ids are a comma-separated list built by getChannelOutLineTemplatesIds, using
		// the same two-pass order as the site version.
		m_oEmployMgr.setOutlineTemplates((IPublishFolder) publishElement,
				sOutlineTemplateIds, false);

		// 详细页模板
		int nDetailTemplateId = getDetailTemplateId(nSiteId);

		// The detail id is 0 when no template with the chosen name exists.
		m_oEmployMgr.setDetailTemplate((IPublishFolder) publishElement,
				nDetailTemplateId, false);
	}

	/**
	 * 获取栏目大纲模板id
	 * 
	 * @param _siteId
	 * @return
	 * @throws WCMException
	 */
	private String getChannelOutLineTemplatesIds(int _siteId)
			throws WCMException {
		// 获取模板
		Templates templates = getSiteAllTemplates(_siteId);

		// 所有的大纲模板id
		StringBuffer outlineTemplateIds = new StringBuffer();

		// 找到对应的模板ID
		int nSize = templates.size();

		// ....................................第一步，找到默认的大纲模板
		Template template = null;
		String sTemplateName = null;

		// 首先遍历整个模板列表，找到默认的大纲模板
		for (int i = 0; i < nSize; i++) {
			// Same two passes as the site outline lookup, but matched against
			// m_sChnlOutlineTemplateNames.
			template = (Template) templates.getAt(i);
			sTemplateName = template.getName();

			// 默认给加上模板
			if (m_sChnlOutlineTemplateNames[0].equals(sTemplateName)) {
				outlineTemplateIds.append(template.getId());
			}
		}

		// ....................................第二步，在模板列表中找到辅助模板
		for (int i = 0; i < nSize; i++) {
			template = (Template) templates.getAt(i);
			sTemplateName = template.getName();

			// 将辅助模板追加到列表中
			for (int k = 1; k < m_sChnlOutlineTemplateNames.length; k++) {
				if (m_sChnlOutlineTemplateNames[k].equals(sTemplateName)) {
					if (CMyString.isEmpty(outlineTemplateIds.toString())) {
						outlineTemplateIds.append(template.getId());
					} else {
						outlineTemplateIds.append(","
								+ template.getId());
					}

					break;
				}
			}
		}

		return outlineTemplateIds.toString();
	}

	/**
	 * 获取站点详细页模板id
	 * 
	 * @param _siteId
	 * @return
	 * @throws WCMException
	 */
	private int getDetailTemplateId(int _siteId) throws WCMException {
		// 获取模板
		Templates templates = getSiteAllTemplates( _siteId);

		int nTemplateId = 0;
		// Splitting the names gives two entries: index 0 for plain detail pages, index 1 for
		// formatted ones.
		String[] detailTemplateNames = m_sDetailTemplateNames.split(",");

		// 找到对应的模板ID
		int nSize = templates.size();
		Template template = null;
		String sTemplateName = null;

		for (int i = 0; i < nSize; i++) {
			template = (Template) templates.getAt(i);
			sTemplateName = template.getName();

			// m_bWJBhd is only read in this class and stays false, so index 0 is the name used.
			if (m_bWJBhd) {
				if (sTemplateName.equals(detailTemplateNames[1])) {
					nTemplateId = template.getId();
				}
			} else {
				if (sTemplateName.equals(detailTemplateNames[0])) {
					nTemplateId = template.getId();
				}
			}

			// Returns the first match; the result stays 0 when no template has the chosen name.
			if (nTemplateId > 0) {
				break;
			}
		}

		return nTemplateId;
	}

	/**
	 * 创建正文数据
	 * 
	 * @param srcChannel
	 *            源栏目
	 * @param newChannel
	 *            移动栏目
	 * @throws WCMException
	 */
	private void createDocuments(int srcChannel, int newChannel)
			throws WCMException {
		// Joins the channel's links with the documents, ordered by DOCORDERPRI and then DocOrder
		// ascending, so the capped copy keeps the first documents in that order.
		String SQL_QUERY_CHANNELS = "select WCMDOCUMENT.*, WCMCHNLDOC.CHNLID "
				+ "from WCMCHNLDOC, WCMDOCUMENT "
				+ "where CHNLID=? and WCMCHNLDOC.DOCID=WCMDOCUMENT.DOCID Order By WCMChnlDoc.DOCORDERPRI asc, WCMChnlDoc.DocOrder asc";
		// 数据库联接相关信息
		Connection oConn = null;
		PreparedStatement oPreStmt = null;
		ResultSet result = null;

		try {
			oConn = m_oMyDBMgr.getConnection();
			oPreStmt = oConn.prepareStatement(SQL_QUERY_CHANNELS);
			oPreStmt.setInt(1, srcChannel);
			// Caps the rows read at DOCUMENT_CREATE_NUM; documents beyond that are not copied.
			oPreStmt.setMaxRows(DOCUMENT_CREATE_NUM);
			result = oPreStmt.executeQuery();

			// 判断是否是虚拟栏目
			Channel channel = Channel.findById(newChannel);
			// The target is checked after the query runs. A virtual or missing target channel gets
			// no documents, and the return still frees the connection in finally.
			if (channel != null) {
				if (channel.isVirtual()) {// 如果是虚拟栏目返回;
					return;
				}
			} else{
				return;
			}

			while (result.next()) {
				// 目标栏目新建时的一个扩展部分
				JSPRequestProcessor processor = new JSPRequestProcessor(null,
						null);

				// A new processor and map per row, so no field from one document carries into the
				// next save.
				HashMap serviceMap = new HashMap();
				String sServiceId = "wcm6_document";
				String sMethodName = "save";

				// 从数据库表表结构上事先定义好的
				TableInfo oTableInfo = DBManager.getDBManager().getTableInfo(
						"WCMDOCUMENT");

				Document oTempDocument = Document.createNewInstance();
				// Must precede readFromRs so the text fields are loaded and included in the copy.
				oTempDocument.setLoadText(true);
				oTempDocument.readFromRs(result, result.getMetaData());
				// 获取原正文的Id
				int nOldDocId = oTempDocument.getPropertyAsInt("DOCID", 0);

				// 复制新的Document
				oTempDocument = (Document) oTempDocument.cloneToNewWCMObj();
				// 只把文档表中存在的字段添加至service invoke的参数中去
				Hashtable properties = oTempDocument.getProperties();
	            // Only properties that are columns of WCMDOCUMENT go into the map, under
	            // upper-case keys. Extra join columns are dropped unless WCMDOCUMENT has a field
	            // of that name.
	            for (Iterator iterator = properties.entrySet().iterator(); iterator.hasNext(); ) {
	                Map.Entry entry = (Map.Entry) iterator.next();
					String sFieldName = (String)entry.getKey();
					Object objectValue = entry.getValue();
	                if(oTableInfo.getFieldInfo(sFieldName)!=null){
	                   serviceMap.put(sFieldName.toUpperCase(),objectValue);
	               }
				}
				// 去掉原文档的标识字段，按新建处理
				serviceMap.remove("DOCID");
				serviceMap.remove("SITEID");
				serviceMap.remove("DOCCHANNEL");
				// OBJECTID设为0表示新建
				serviceMap.put("OBJECTID", "0");
				// OBJECTID "0" and the new channel id make the service create the document in the
				// mobile channel; the returned new id drives the appendix copy.
				serviceMap.put("CHANNELID", String.valueOf(newChannel));
				
				// 显示提示信息
				m_sMessage = "正在创建栏目【" + channel + "】下的<br />文档【"
						+ result.getString("DOCTITLE") + "】";

				// 调用处理器
				Integer oNewDocId = (Integer) processor.excute(sServiceId,
						sMethodName, serviceMap);

				// 创建文档的所有附件
				createAppendixes(nOldDocId, oNewDocId);
			}
		} catch (Exception ex) {
			// One failing document aborts the rest of this channel and, through the caller, the
			// channel tree.
			throw new WCMException(1100, "Failed to query data!", ex);
		} finally {
			if (result != null) {
				try {
					result.close();
				} catch (Exception e) {
					logger.error("Failed to close result", e);
				}
			}
			if (oPreStmt != null) {
				try {
					oPreStmt.close();
				} catch (Exception ex) {
					logger.error("Failed to close prepared statement", ex);
				}
			}
			if (oConn != null) {
				m_oMyDBMgr.freeConnection(oConn);
			}
		}
	}

	/**
	 * 创建该文档的附件
	 * 
	 * @param nSrcDocId
	 *            原文档id
	 * @param oNewDocId
	 *            新创建的文档id
	 * @throws WCMException
	 */
	private void createAppendixes(int nSrcDocId, int oNewDocId)
			throws WCMException {
		String SQL_QUERY_CHANNELS = "select * from WCMAPPENDIX where APPDOCID=?";
		// 数据库联接相关信息
		Connection oConn = null;
		PreparedStatement oPreStmt = null;
		ResultSet result = null;

		try {
			oConn = m_oMyDBMgr.getConnection();
			oPreStmt = oConn.prepareStatement(SQL_QUERY_CHANNELS);
			oPreStmt.setInt(1, nSrcDocId);
			result = oPreStmt.executeQuery();

			// The new document is loaded once and every source appendix row is attached to it;
			// with no rows nothing happens.
			Document document = Document.findById(oNewDocId);

			while (result.next()) {
				m_sMessage = "正在创建文档【" + document + "】的附件";
				Appendix oTempAppendix = Appendix.createNewInstance();
				oTempAppendix.readFromRs(result, result.getMetaData());
				Appendix oAppendix = (Appendix) oTempAppendix
						.cloneToNewWCMObj();
				// Each appendix is cloned from the source row and added through AppendixMgr, so
				// the source appendix is left untouched.
				m_oAppendixMgr.addAppendix(document, oAppendix);
			}
		} catch (Exception ex) {
			throw new WCMException(1100, "Failed to query data!", ex);
		} finally {
			if (result != null) {
				try {
					result.close();
				} catch (Exception e) {
					logger.error("Failed to close result", e);
				}
			}
			if (oPreStmt != null) {
				try {
					oPreStmt.close();
				} catch (Exception ex) {
					logger.error("Failed to close prepared statement", ex);
				}
			}
			if (oConn != null) {
				m_oMyDBMgr.freeConnection(oConn);
			}
		}
	}

	/**
	 * 为新站点下的栏目配置模板，并确定封面、头条及订阅的栏目
	 * 
	 * @param oNewSite
	 *            新站点
	 */
	private void verifyChnlListTypes(WebSite oNewSite) throws WCMException {
		// 登陆用户
		User loginUser = getLoginUser();

		// 检索出新站点下所有的栏目
		WCMFilter filter = new WCMFilter();
		// Reads every channel of the new site, ordered by ParentId ascending and ChnlOrder
		// descending. This order decides which channel becomes cover or headline and which fill
		// subscription slots first.
		filter.setWhere("SiteId=?");
		filter.addSearchValues(oNewSite.getId());
		filter.setOrder("ParentId asc, ChnlOrder desc");
		// Candidates with some image documents, added to subscriptions after the image-heavy
		// channels; the list holds at most m_nMaxSubscribechannels ids.
		List imageChnlList = new ArrayList();

		Channels channels = Channels.openWCMObjs(getLoginUser(), filter);

		// 检索出带图片的滚动图栏目
		Channel channel = null;
		int nSize = channels.size();
		// 百分比
		double rate = 0;
		Channel imageChannel = null;

		// Every channel gets its templates first, whatever its image rate.
		for (int i = 0; i < nSize; i++) {
			channel = (Channel) channels.getAt(i);

			if (channel == null) {
				continue;
			}

			// 先进行所有栏目的模板配置
			configChannelTemplate(channel);

			// 计算栏目中带图片文档的比例
			rate = imageRateInChannel(channel.getId());
			// Rates under 80 with more than 2.0 percent images become candidates. Rates of 80 or
			// more are marked as image channels and switched to list type "7".
			if (rate < 80) {
				// 有图片的栏目，将该栏目id转换成字符串添加至列表中等待后面的填充
				if (rate > 2.0) {// 有内容的栏目
					if (imageChnlList.size() < m_nMaxSubscribechannels) {
						imageChnlList.add(String.valueOf(channel.getId()));
					}
				}
			} else {
				// 进行栏目标识的设置
				boolean isContain = false;

				// 图片比例不小于80, 先设置封面栏目
				if (CMyString.isEmpty(m_sCoverChnlId)) {
					// Trace: the first channel at 80 or more, say A, becomes cover and headline.
					// The next, B, replaces the headline because the headline equals the cover. A
					// third channel, C, matches neither rule and goes to subscriptions.
					m_sCoverChnlId = String.valueOf(channel.getId());

					logger.info("封面栏目：" + channel);
					isContain = true;
				}

				if (CMyString.isEmpty(m_sRegularchannels)) {
					m_sRegularchannels = String.valueOf(channel.getId());
					isContain = true;

					logger.info("头条栏目：" + channel);
				}

				// While the headline equals the cover, the current channel becomes headline, so
				// the cover and headline separate once a second image-heavy channel appears.
				if (!CMyString.isEmpty(m_sRegularchannels)
						&& m_sRegularchannels.equals(m_sCoverChnlId)) {
					m_sRegularchannels = String.valueOf(channel.getId());

					isContain = true;
					logger.info("头条栏目：" + channel);
				}

				// 将栏目加入订阅的栏目中
				if (!isContain) {
					// "".split(",") has length 1, so the check passes on an empty list. It passes
					// while the list holds up to 6 ids, so this check allows up to 7 ids in all.
					if (m_nMaxSubscribechannels >= m_sSubscribechannels
							.split(",").length) {
						if (!CMyString.isEmpty(m_sSubscribechannels)) {
							m_sSubscribechannels += ",";
						}

						m_sSubscribechannels += String.valueOf(channel.getId());

						logger.info("订阅的栏目：" + m_sSubscribechannels
								+ ";append pic chnl[>80]:" + channel);
					}
				}

				// 配置栏目类型为：轮换图片方式
				channel.setAttribute("listtype", "7");

				// 保存
				channel.save(loginUser);
			}
		}

		// 存放在列表中的栏目id
		String sChnlId;
		// 将有图片的栏目加入订阅的栏目中
		for (int i = 0, length = imageChnlList.size(); i < length; i++) {
			// Second pass: adds the candidates in the order they were found and stops at the first
			// one the size check rejects.
			sChnlId = (String) imageChnlList.get(i);
			if (sChnlId == null) {
				continue;
			}

			int nChnlId = Integer.parseInt(sChnlId);
			imageChannel = Channel.findById(nChnlId);

			// Same size rule as above, counting comma-separated ids in the current list.
			if (m_nMaxSubscribechannels >= m_sSubscribechannels.split(",").length) {
				if (!CMyString.isEmpty(m_sSubscribechannels)) {
					m_sSubscribechannels += ",";
				}

				m_sSubscribechannels += String.valueOf(imageChannel.getId());

				logger.info("订阅的栏目：" + m_sSubscribechannels
						+ ";append pic chnl[<80]:" + imageChannel);
			} else {
				break;
			}
		}

		// 将剩余的栏目加入订阅的栏目中
		int nSize2 = channels.size();
		// Third pass: tops up the list with any remaining channel in the query order until the
		// size check fails. It checks only m_sSubscribechannels, so the cover or headline channel
		// can be added here too.
		for (int i = 0; i < nSize2; i++) {
			channel = (Channel) channels.getAt(i);
			if (channel == null) {
				continue;
			}

			if (m_nMaxSubscribechannels >= m_sSubscribechannels.split(",").length) {
				// Wrapping both sides in commas matches whole ids only, so id 12 is not found
				// inside "112,5".
				if (!(","
						+ m_sSubscribechannels + ",").contains(
						"," + channel.getId() + ",")) {
					if (!CMyString.isEmpty(m_sSubscribechannels)) {
						m_sSubscribechannels += ",";
					}

					m_sSubscribechannels += String.valueOf(channel.getId());

					logger.info("订阅的栏目：" + m_sSubscribechannels
							+ ";append text chnl:" + channel);
				}
			} else {
				break;
			}
		}
	}

	/**
	 * 根据栏目id获得栏目下的文档的数目
	 * 
	 * @param nChnlId
	 * @return栏目下的文档数
	 * @throws WCMException
	 */

	private int getDocsCount(int nChnlId) throws WCMException {

		// Counts the channel's links with positive DocStatus and DocChannel; it forms the
		// denominator of the image rate.
		String sSQL = "select count(*) from WCMCHNLDOC where CHNLID=? and DocStatus>0 and DocChannel>0 ";

		int nDocsCount = DBManager.getDBManager().sqlExecuteIntQuery(sSQL,
				new int[] { nChnlId });

		return nDocsCount;

	}

	/**
	 * 根据栏目id获得栏目下的带图片的文档的数目
	 * 
	 * @param nChnlId
	 * @return栏目下的带图片的文档数
	 * @throws WCMException
	 */

	private int getImageDocsCount(int nChnlId) throws WCMException {

		// Same filter plus ATTACHPIC>0, giving the numerator of the image rate.
		String sSQL = "select count(*) from WCMCHNLDOC where CHNLID=? and ATTACHPIC>0 and DocStatus>0 and DocChannel>0 ";

		int nImageDocsCount = DBManager.getDBManager().sqlExecuteIntQuery(sSQL,
				new int[] { nChnlId });

		return nImageDocsCount;

	}

	/**
	 * 判断是否是轮转图栏目
	 * 
	 * @param nChnlId
	 * @return
	 * @throws WCMException
	 */

	private boolean isImageChannel(int nChnlId) throws WCMException {
		// True only for rates strictly above 80, so exactly 80 gives false.
		float fRate = 80.0f;

		if (imageRateInChannel(nChnlId) > fRate) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 获得栏目中带图片文档所占的百分比
	 * 
	 * @param nChnlId
	 * @return
	 * @throws WCMException
	 */

	private double imageRateInChannel(int nChnlId) throws WCMException {
		// 栏目下的文档数
		int nDocsCount = getDocsCount(nChnlId);

		// 栏目下的带图片的文档数
		int nImageDocsCount = getImageDocsCount(nChnlId);

		// 频道
		Channel channel = Channel.findById(nChnlId);

		double rate = 0.0;

		// Starting with 100.0 keeps the arithmetic in double: 3 image documents of 4 give 75.0,
		// not 0. Zero documents or zero images give 0.0 without dividing.
		if (nDocsCount > 0 && nImageDocsCount > 0) {
			// 比率 要求是 double 类型的
			rate = 100.0 * nImageDocsCount / nDocsCount;
		} else {
			rate = 0.0;
		}

		// The channel is loaded only for this debug line.
		logger.debug("imageRateInChannel:" + channel + ",rate:" + rate);

		return rate;
	}

	/**
	 * 发布移动站点
	 * 
	 * @param _siteId
	 * @throws WCMException
	 */
	private void fullPublishSite(int _siteId) throws WCMException {
		// Last step of a run; it publishes the whole new site through the "wcm6_publish" service's
		// fullyPublish method.
		m_sMessage = "正在完全发布移动站点！";

		// 调用处理器
		JSPRequestProcessor processor = new JSPRequestProcessor(null, null);
		HashMap serviceMap = new HashMap();
		String sServiceId = "wcm6_publish";
		String sMethodName = "fullyPublish";
		// Passes a single site id under OBJECTIDS, with the site object type.
		serviceMap.put("OBJECTIDS", _siteId);
		serviceMap.put("OBJECTTYPE", WebSite.OBJ_TYPE);

		try {
			// 调用处理器
			processor.excute(sServiceId, sMethodName, serviceMap);
		} catch (WCMException e) {
			throw new WCMException("完全发布站点出现异常！");
		}
	}

	private int getSystemTemplateId(int _siteId) throws WCMException {
		return getTemplateId(_siteId, m_sSystemConfigTemplateName);
	}

	private int getTemplateId(int _siteId, String sTempName)
			throws WCMException {
		// 获取模板
		Templates templates = getSiteAllTemplates( _siteId);

		int nTemplateId = 0;

		// 找到对应的模板ID
		int nSize = templates.size();
		Template template = null;
		String sTemplateName = null;


		// Scans the cached list in order and returns the first template whose name matches
		// exactly, or 0 when none does.
		for (int i = 0; i < nSize; i++) {
			template = (Template) templates.getAt(i);
			sTemplateName = template.getName();

			// Both callers and the message-channel setup pass fixed names from the static name
			// fields.
			if (sTemplateName.equals(sTempName)) {
				nTemplateId = template.getId();
			}

			if (nTemplateId > 0) {
				break;
			}
		}

		return nTemplateId;
	}

	/**
	 * 校验系统配置模板的内容
	 * 
	 * @param _siteId
	 *            移动站点id
	 * @throws WCMException
	 */
	private void verifySystemConfigTemplate(int _siteId) throws WCMException {
		// 获取模板
		int nTemplateId = getSystemTemplateId(_siteId);
		// Without the system config template the chosen cover, headline and subscription ids are
		// not written anywhere here, and the run continues.
		if (nTemplateId <= 0) {
			logger.info("不存在[客户端系统配置]模板，忽略封面栏目等一些的设置");
			return;
		}

		Template template = Template.findById(nTemplateId);
		String sTempText = template.getText();
		if (logger.isDebugEnabled()) {
			logger.debug("[===============客户端系统配置]模板==============");
			logger.debug(sTempText);
		}

		// Case-insensitive and dot-all matching. It replaces only the first element whose body
		// holds no "<", for example turning "<regularchannels>5</regularchannels>" into one
		// holding the headline id; if the tag is absent the text is unchanged.
		sTempText = sTempText
				.replaceFirst("(?si)<regularchannels>[^<]*</regularchannels>",
						"<regularchannels>" + m_sRegularchannels
								+ "</regularchannels>");
		if (logger.isDebugEnabled()) {
			logger.debug("[=============================");
			logger.debug("<regularchannels>" + m_sRegularchannels
					+ "</regularchannels>");
		}

		sTempText = sTempText
				.replaceFirst(
						"(?si)<subscribechannels>[^<]*</subscribechannels>",
						"<subscribechannels>" + m_sSubscribechannels
								+ "</subscribechannels>");
		if (logger.isDebugEnabled()) {
			logger.debug("[=============================");
			logger.debug("<subscribechannels>" + m_sSubscribechannels
					+ "</subscribechannels>");
		}

		sTempText = sTempText.replaceFirst(
				"(?si)<coverChnlId>[^<]*</coverChnlId>", "<coverChnlId>"
						+ m_sCoverChnlId + "</coverChnlId>");
		if (logger.isDebugEnabled()) {
			logger.debug("[=============================");
			logger.debug("<coverChnlId>" + m_sCoverChnlId + "</coverChnlId>");
		}

		if (logger.isDebugEnabled()) {
			logger.debug("[=============修改后================");
			logger.debug(sTempText);
		}

		template.setText(sTempText);
		// Saves the edited text back through the template manager so the publish step uses the new
		// ids.
		m_oTemplateMgr.save(template, null, true, 2);
	}

	/**
	 * 将封面、头条及订阅的栏目写入订阅的栏目列表模板中
	 * 
	 * @param _siteId
	 *            移动站点id
	 * @throws WCMException
	 */
	private void verifyChannels4SpecialTemplate(int _siteId)
			throws WCMException {
		// 获取模板
		int nTemplateId = getTemplateId(_siteId, m_sChannel4SpecilTemplateName);
		// Without this template the run just logs and continues with publishing.
		if (nTemplateId <= 0) {
			logger.info("不存在[订阅的栏目列表]模板");
			return;
		}

		Template template = Template.findById(nTemplateId);
		String sTempText = template.getText();
		if (logger.isDebugEnabled()) {
			logger.debug("[===============订阅的栏目列表]模板==============");
			logger.debug(sTempText);
		}

		// Cover, then headline, then subscriptions, skipping empty parts. For example, cover "10",
		// headline "11" and subscriptions "12,13" give "10,11,12,13"; when cover and headline are
		// the same id it appears twice.
		String sAllChnlIds = m_sCoverChnlId;
		if (!CMyString.isEmpty(m_sRegularchannels)) {
			if (!CMyString.isEmpty(sAllChnlIds)) {
				sAllChnlIds += ",";
			}

			sAllChnlIds += m_sRegularchannels;
		}
		if (!CMyString.isEmpty(m_sSubscribechannels)) {
			if (!CMyString.isEmpty(sAllChnlIds)) {
				sAllChnlIds += ",";
			}

			sAllChnlIds += m_sSubscribechannels;
		}

		// Inside the first TRS_CHANNELS tag, swaps a non-empty quoted CHNLIDS value for the
		// combined list in single quotes; $1 and $2 keep the rest of the tag. An empty or missing
		// attribute leaves the text unchanged.
		sTempText = sTempText
				.replaceFirst(
						"(?is)(<TRS_CHANNELS[^>]*)CHNLIDS=['\"][^'\"]+['\"]([^>]*>)",
						"$1CHNLIDS='" + sAllChnlIds + "'$2");
		if (logger.isDebugEnabled()) {
			logger.debug("[=============================");
			logger.debug(sTempText);
		}

		template.setText(sTempText);
		m_oTemplateMgr.save(template, null, true, 2);
	}

	/**
	 * 创建特殊的专题栏目
	 * 
	 * @param _nSiteId
	 * @param _bCreateMsgPush
	 * @param _bCreateWB
	 */
	private void createSpecialChannel(int _nSiteId, boolean _bCreateMsgPush,
			boolean _bCreateWB) throws WCMException {
	}

	/**
	 * 创建消息推送栏目
	 * 
	 * @param _siteId
	 * @throws WCMException
	 */
	private void createMsgChannel(int _siteId) throws WCMException {
		// The push channel is found or created by this name; the lookup matches any channel name
		// containing it.
		String sChnlName = "消息推送";

		// 先检索是否有这个栏目存在
		int nChnlId = DBManager.getDBManager().sqlExecuteIntQuery(
				"select CHANNELID from WCMChannel where SiteId=? and ChnlName like '%消息推送%'",
				new int[] { _siteId });
		// An id above zero means a channel with this name was already copied from the source tree,
		// and that channel is reused instead of creating another.
		if (nChnlId > 0) {
			logger.info("消息推送栏目已经存在,不再创建");
		} else {
			logger.info("消息推送栏目创建成功");
			Channel channel = null;

			// The new channel sits at the top level, can be published, and gets list type "1" and
			// a publish config with data path "notify".
			channel = Channel.createNewInstance();

			channel.setName(sChnlName);
			channel.setDesc(sChnlName);
			channel.setSite(_siteId);
			channel.setParent(0);
			channel.setCrUser(getLoginUser());
			// 默认发布
			channel.setCanPub(true);
			channel.setAttribute("LISTTYPE", "1");

			// 保存栏目
			channel.save();

			// 获取新栏目id
			nChnlId = channel.getId();

			// 获取发布元素信息
			IPublishElement publishElement = PublishElementFactory
					.lookupElement(Channel.OBJ_TYPE, nChnlId);

			// 创建一个发布配置对象
			WCMFolderPublishConfig currPublishConfig = new WCMFolderPublishConfig(
					(IPublishFolder) publishElement);
			// 设置类型和Id
			currPublishConfig.setFolderType(Channel.OBJ_TYPE, nChnlId);

			// 设置发布路径
			currPublishConfig.setDataPath("notify");

			currPublishConfig.canEdit(getLoginUser());
			
			// 保存、持久化当前发布信息
			currPublishConfig.save(getLoginUser());
		}

		// Stores the found or new id for configMsgChnlTemplate; it stays 0 only if the lookup
		// returns no positive id and no channel is saved.
		m_nMsgChnlId = nChnlId;
	}

	/**
	 * 为消息推送栏目设置模板
	 * 
	 * @param _siteId
	 * @throws WCMException
	 */
	private void configMsgChnlTemplate(int _siteId) throws WCMException {
		// Zero means createMsgChannel has not set a channel in this run, so nothing is configured.
		if (m_nMsgChnlId <= 0) {
			return;
		}

		int nChnlId = m_nMsgChnlId;

		// 获取发布元素信息
		IPublishElement publishElement = PublishElementFactory
				.lookupElement(Channel.OBJ_TYPE, nChnlId);

		// 大纲模板
		int nOutlineTempId = getTemplateId(_siteId,
				m_sPushMsgOutlineTemplateNames[0]);
		// The outline list always has three entries, with 0 for any missing name, for example
		// "12,15,0" when the third template is absent.
		String sOtherTempIds = getTemplateId(_siteId,
				m_sPushMsgOutlineTemplateNames[1])
				+ ","
				+ getTemplateId(_siteId, m_sPushMsgOutlineTemplateNames[2]);

		m_oEmployMgr.setOutlineTemplates((IPublishFolder) publishElement,
				nOutlineTempId + "," + sOtherTempIds, false);

		// 详细页模板
		int nDetailTemplateId = getDetailTemplateId(_siteId);

		// Uses the same detail template as the ordinary channels.
		m_oEmployMgr.setDetailTemplate((IPublishFolder) publishElement,
				nDetailTemplateId, false);
	}

	/**
	 * 获取当前用户信息对象
	 * 
	 * @return
	 */
	private User getLoginUser() {
		// Reads the user that the worker thread put into ContextHelper at its start, so it relies
		// on that context being set on the thread running these steps.
		return ContextHelper.getLoginUser();
	}
}
