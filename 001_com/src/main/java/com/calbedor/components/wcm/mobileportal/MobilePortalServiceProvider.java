/*
 * Builds a mobile copy of a web site or of one channel tree, then configures and publishes it.
 * createMobilePortal validates the request and starts a worker thread that creates the site,
 * imports a template package, sets the site templates, copies the channels with publish settings,
 * templates and document sync, adds logos and special channels, and finally publishes the site.
 * createMobileChannel runs the channel part of the same path on the calling thread. Both paths
 * share the static BPROCESSING flag, the static progress text that getCurrMessage returns, and
 * instance fields that carry the start date, the template mode, the request processor and its
 * parameter map from step to step. The template list is cached per site and is reset after each
 * import, so templates must be imported before any channel template is set.
 */
package com.calbedor.components.wcm.mobileportal;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.template.TemplateEmployMgr;
import com.calbedor.components.common.publish.domain.template.TemplateMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.publisher.FolderPublishConfig;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.publish.WCMFolderPublishConfig;
import com.calbedor.components.wcm.publish.logo.Logo;
import com.calbedor.components.wcm.util.INameGenerator;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.presentation.plugin.PluginConfig;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.controler.JSPRequestProcessor;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Each service call goes through the shared processor and serviceMap, so calls on one instance
 * must not overlap.
 */
public class MobilePortalServiceProvider implements IMobilePortalServiceProvider
{
	private static Logger logger = Logger.getLogger(MobilePortalServiceProvider.class);
	/**
	 * Static, so it is shared by every instance; while it is true, both creation methods return
	 * without doing any work.
	 */
	private static boolean BPROCESSING = false;
	/**
	 * Set by setDocSynTime and read by setChannelSyn as the document sync start; the finally
	 * blocks reset it to empty.
	 */
	private String m_sDocSDate = "";// 设置默认开始时间
	/**
	 * Set from the TemplateFlag request value before the templates are imported;
	 * getDetailTemplateId and setChannelListType read it to choose the variant behaviour.
	 */
	private boolean m_bWJBhd = false;// 是否使用特定的模板包
	
	private IMetaViewEmployerMgr m_oMetaViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory.createObjectById("IMetaViewEmployerMgr");
	/**
	 * Joined into the comma list "1,2,10,16,15,18,1027,21,22" for the site publish settings and
	 * for the sync rule statuses.
	 */
	private int[] m_nStatusOfCanPub = new int[] { 1, 2, 10, 16, 15, 18, 1027, 21, 22 };
	/**
	 * Static cache of one site's templates, paired with m_nTemplatsSiteId; importTemplate sets it
	 * to null so the next lookup reloads it.
	 */
	private static Templates m_oTemplats = null;
	private static int m_nTemplatsSiteId = 0;
	/**
	 * Matched by exact name; the template named by the first entry always goes first in the
	 * resulting id list.
	 */
	public static String[] m_sSiteOutlineTemplateNames = new String[] { "浏览器-站点首页", "站点辅助模板" };// 站点的概览模板
	public static String[] m_sChnlOutlineTemplateNames = new String[] { "浏览器-栏目通用概览", "栏目辅助模板" };// 栏目的概览模板
	/**
	 * Same as the channel list plus a third name, used only for the push-message channel.
	 */
	public static String[] m_sPushMsgOutlineTemplateNames = new String[] { "浏览器-栏目通用概览", "栏目辅助模板","消息推送最新时间" };// 栏目的概览模板
	/**
	 * Split on the comma: index 0 is used in the default mode and index 1 in the variant mode.
	 */
	public static String m_sDetailTemplateNames = "文档详细信息不带格式,文档详细信息带格式";// 文档的详细信息模板
	public static String m_sPushMsgChnlName = "消息推送";// 消息推送栏目名称
	public static String m_sPushMsgChnlPath = "notify";//消息推送栏目的发布路径
	
	public static String m_sWBChnlName = "官方微博";// 官方微博栏目名称
	public static String m_sWBChnlPath = "WEIBO";//官方微博栏目的发布路径

	/**
	 * Indexed by the position of a first-level channel, so only the first three channels of the
	 * new site can get a logo.
	 */
	public static String[] m_sDefaultLogo = new String[] {"home.png","service.png","hot.png"};//默认logo
	/**
	 * Base name of the template zip; a variant zip adds the TemplateFlag value after it.
	 */
	public static String m_sTemplateFile = "TEMPLATE--MOBILEPORTAL";//模板包文件名称
	
	/**
	 * Compared with the TemplateFlag value; equality switches on the variant detail template and
	 * list types.
	 */
	private static String m_sWJBTemplateFlag = "--iPad4wjb";//特定模板包的标识

	private TemplateEmployMgr m_oEmployMgr = null;
	/**
	 * The processor and the map are reused: each service call resets the processor and clears the
	 * map before it fills in its own parameters.
	 */
	private JSPRequestProcessor processor = null;
	private HashMap serviceMap = null;

	/**
	 * Static progress text updated at each stage; the finally blocks set it to "-1" once a run
	 * ends.
	 */
	private static String m_sMessage = "";

	/**
	 * Both helpers are created once per instance and then reused by every step.
	 */
	public MobilePortalServiceProvider()
	{
		m_oEmployMgr = (TemplateEmployMgr) DreamFactory.createObjectById("TemplateEmployMgr");
		processor = new JSPRequestProcessor(null, null);
		serviceMap = new HashMap();
	}

	/**
	 * Checks the plugin, the administrator role and the source site on the calling thread, then
	 * returns as soon as the worker starts; errors in the build itself are only logged.
	 */
	public void createMobilePortal(MethodContext _context) throws CMyException
	{
		if(!PluginConfig.isStartMobilePortal()) 
			throw new WCMException("您没有购买移动门户！");
		final User loginUser = getLoginUser();
		if(!loginUser.isAdministrator()) throw new WCMException("您不是系统管理员，不能创建移动门户站点！");
		// 1. 得到参数
		final int nSrcSiteId = _context.getValue("SrcSiteId", 0);
		if(nSrcSiteId <= 0) throw new WCMException("传入的站点ID必须大于0！");

		// 校验
		WebSite srcWebSite = WebSite.findById(nSrcSiteId);
		if(srcWebSite == null) throw new WCMException("传入的站点Id【" + nSrcSiteId + "】无效.");

		// The lock is on this instance and covers the check, setting the flag and the thread
		// start, so a second call arriving before the worker runs sees the flag already set.
		synchronized (this) {
			if(BPROCESSING) return;
			// The worker reads the request values after this method has returned, through this
			// final copy.
			final MethodContext context = _context;
			Thread t = new Thread() {
				public void run() {
					// The worker has its own context holding the captured user, so the
					// getLoginUser calls in the helpers resolve to it; ContextHelper.clear in
					// finally removes it.
					ContextHelper.initContext(loginUser);
					BPROCESSING = true;
					try {
						setDocSynTime(context.getValue("DocSDate"));//开始时间
						// 创建移动站点并建立发布信息
						int nNewSiteId = createSite(nSrcSiteId);

						// 导入站点模板
						String sTemplateType = context.getValue("TemplateFlag");//模板格式选项的值
						// Must be set before importTemplate and makeMobileChnls, because the
						// template and list-type choices made there read it.
						m_bWJBhd = m_sWJBTemplateFlag.equals(sTemplateType);
						
						// Templates are imported into the new site before any template is
						// assigned, since the id lookups read the site's own templates.
						importTemplate(nNewSiteId, sTemplateType);

						// 配置站点模板
						configSiteTemplate(nNewSiteId);
						// 创建栏目
						String sDelChnlIds = context.getValue("DelChnlIds");
						makeMobileChnls(nSrcSiteId, nNewSiteId, sDelChnlIds);

						boolean bCreateOfficialWB = context.getValue("CreateOfficialWB", true);//是否创建官方微博
						boolean bCreatePushMsg = context.getValue("CreatePushMsg", true);//是否创建消息推送
						// 在一级栏目下创建 logo
						createLogoForLevelOneChnl(nNewSiteId);
						// 创建特殊栏目：消息推送、官方微博
						createSpecialChannel(nNewSiteId, bCreatePushMsg,bCreateOfficialWB);
						// 完全发布站点
						fullPublishSite(nNewSiteId);
					} catch (Exception e) {
						// Any exception stops the remaining steps; whatever has been saved before
						// that point remains.
						logger.error("创建移动门户出现异常!", e);
					} finally {
						BPROCESSING = false;
						// "-1" tells a caller polling getCurrMessage that the run has ended,
						// whether it succeeded or not.
						m_sMessage = "-1";
						m_sDocSDate = "";
						ContextHelper.clear();
					}
				}
			};
			BPROCESSING = true;
			t.start();
		}
	}	
	
	/**
	 *  设置文档同步 开始时间
	 * @param _sDocsDate
	 * @throws CMyException
	 */
	private void setDocSynTime(String _sDocsDate) throws CMyException 
	{
		// Empty input falls back to ten years before now; otherwise the value is parsed as
		// yyyy-MM-dd and formatted again in that pattern.
		if (CMyString.isEmpty(_sDocsDate)) {
			// 若默认为空，取当前日期前10年作为开始时间
			CMyDateTime currDateTime = CMyDateTime.now();
			CMyDateTime beforeTenYearDateTime = currDateTime.dateAdd(1, -10);
			String sBeforeTenYearDateTime = beforeTenYearDateTime.toString("yyyy-MM-dd");
			m_sDocSDate = sBeforeTenYearDateTime;
		}else{
			CMyDateTime dt = new CMyDateTime();
			dt.setDateTimeWithString(_sDocsDate,"yyyy-MM-dd");
			m_sDocSDate = dt.toString("yyyy-MM-dd");
		}
	}
	
	/**
	 * 创建一个移动的网站,返回其ID
	 */
	private int createSite(int _srcSiteId) throws WCMException
	{
		m_sMessage = "正在创建移动站点";
		// 根据原网站的信息创建
		WebSite srcWebSite = WebSite.findById(_srcSiteId);
		if(srcWebSite == null) throw new WCMException("传入的站点Id【" + _srcSiteId + "】无效.");
		// The clone starts with the source site's settings; the name gets "-mobile" and then
		// passes through the name generator under the SITENAME field before the site is saved.
		WebSite newWebSite = (WebSite) srcWebSite.cloneToNewObj();
		// 移动站点的名称在原先的基础上加-mobile
		newWebSite.setName(newWebSite.getName() + "-mobile");
		INameGenerator m_oNameGenerator = (INameGenerator) DreamFactory.createObjectById("INameGenerator");
		String sNewName = m_oNameGenerator.generate(newWebSite, "SITENAME", newWebSite.getName());
		newWebSite.setName(sNewName);
		newWebSite.setDesc(newWebSite.getDesc() + "-移动门户");
		// The order is one above the source site's, and the mobile flag set here is what
		// isCanCreateMobile and isMobileObject test.
		newWebSite.setOrder(newWebSite.getOrder() + 1);
		newWebSite.setMobile(true);
		newWebSite.setCrUser(getLoginUser());
		newWebSite.save(getLoginUser());
		int nNewSiteId = newWebSite.getId();

		// 配置发布信息
		IPublishElement srcPublishElement = PublishElementFactory.lookupElement(103, _srcSiteId);
		WCMFolderPublishConfig srcPublishConfig = new WCMFolderPublishConfig((IPublishFolder) srcPublishElement);
		String sRootDomain = srcPublishConfig.getRootDomain();
		String sDataPath = srcPublishConfig.getDataPath();
		// A trailing slash is dropped first, so the next line cuts at the slash before the last
		// path part: "a/b/" becomes "a/b" and then "a/".
		sRootDomain = (sRootDomain.lastIndexOf("/") == (sRootDomain.length() - 1)) ? sRootDomain.substring(0, sRootDomain.length() - 1) : sRootDomain;
		sRootDomain = sRootDomain.substring(0, sRootDomain.lastIndexOf("/") + 1);

		// 保证站点的数据路径唯一,数据路径在原先的基础上+mobile
		FolderPublishConfig pubConfig = FolderPublishConfig.createNewInstance();
		WCMFilter filter = new WCMFilter("", "FolderType=?", "");
		filter.addSearchValues(103);
		// The candidate is the source data path with "mobile" appended, for example "site" gives
		// "sitemobile", generated against the configs whose FolderType is 103.
		sDataPath = m_oNameGenerator.generate(pubConfig, "DataPath", sDataPath + "mobile", filter);

		String sServiceId = "wcm6_publish";
		String sMethodName = "saveSitePublishConfig";
		processor.reset();
		serviceMap.clear();
		serviceMap.put("OBJECTID", nNewSiteId);
		serviceMap.put("SITETYPE", newWebSite.getType());
		serviceMap.put("DATAPATH", sDataPath);
		serviceMap.put("SITELANGUAGE", "8");
		serviceMap.put("PAGEENCODING", "utf-8");
		// The parent part of the source root domain plus the new data path, for example "a/" and
		// "sitemobile" give "a/sitemobile".
		serviceMap.put("ROOTDOMAIN", sRootDomain + sDataPath);
		serviceMap.put("STATUSESCANDOPUB", CMyString.join(m_nStatusOfCanPub, ","));
		serviceMap.put("STATUSIDAFTERMODIFY", "1");
		try {
			// On failure the new site has already been saved; only the publish settings are
			// missing, and the error is rethrown with its cause.
			processor.excute(sServiceId, sMethodName, serviceMap);
		} catch (WCMException e) {
			throw new WCMException("创建站点发布信息出现异常！", e);
		}
		return nNewSiteId;
	}

	/**
	 * 导入移动站点必须的模板
	 */
	private void importTemplate(int _nSiteId, String _sTemlateType) throws CMyException
	{
		m_sMessage = "正在导入站点模板";
		String sMobileDataPath = getMobileDataPath();//模板文件路径
		String sTemplateFileName = this.m_sTemplateFile + ".zip";
		String sTemplateDataFileBak = this.m_sTemplateFile + "_bak.zip";
		
		// A variant package is used only when the flag is non-empty and its zip exists; for
		// example, the flag "--iPad4wjb" selects "TEMPLATE--MOBILEPORTAL--iPad4wjb.zip" and the
		// matching "_bak" name. Otherwise the default zip is used.
		if(!CMyString.isEmpty(_sTemlateType) && CMyFile.fileExists(sMobileDataPath + this.m_sTemplateFile + _sTemlateType + ".zip")){
			sTemplateFileName = this.m_sTemplateFile + _sTemlateType + ".zip";
			sTemplateDataFileBak = this.m_sTemplateFile + _sTemlateType + "_bak.zip";
		}
		String sTemplateDataPath = sMobileDataPath + sTemplateFileName;
		// 建立临时文件夹
		String sTempPath = sTemplateDataPath + "datatemp";
		if(!CMyFile.fileExists(sTempPath)) CMyFile.makeDir(sTempPath, true);
		sTemplateDataFileBak = sTempPath + java.io.File.separator + sTemplateDataFileBak;// 需要加上临时目录
		
		try {
			if(!CMyFile.fileExists(sTemplateDataPath)) throw new WCMException("移动门户的模板文件包不存在！【" + sTemplateDataPath + "】");
			// The import reads a copy inside the temp folder, and finally deletes that folder
			// whether the import succeeds or fails.
			CMyFile.copyFile(sTemplateDataPath, sTemplateDataFileBak);
			String sServiceId = "wcm6_template";
			String sMethodName = "importTemplates";
			processor.reset();
			serviceMap.clear();
			serviceMap.put("IMPORTFILE", sTemplateDataFileBak);
			// The source file name passed here is the default package name even when a variant zip
			// was chosen.
			serviceMap.put("SRCFILENAME", "TEMPLATE--MOBILEPORTAL.zip");
			serviceMap.put("IMPORTMODE", 1);
			serviceMap.put("PICMODE", 1);
			serviceMap.put("HOSTID", _nSiteId);
			serviceMap.put("HOSTTYPE", 103);
			serviceMap.put("FILEENCODE", "utf-8");
			processor.excute(sServiceId, sMethodName, serviceMap);
		} catch (WCMException e) {
			throw new WCMException("导入模板出现异常！", e);
		}finally{
			CMyFile.deleteDir(sTempPath);//删除临时文件夹
		}

		// 重置模板列表
		m_oTemplats = null;
	}
	
	/**
	 * 配置站点的概览模板
	 * 
	 * @param nSiteId
	 * @throws WCMException
	 */
	private void configSiteTemplate(int nSiteId) throws WCMException
	{
		m_sMessage = "正在配置站点模板";
		// Relies on the template cache having been reset by importTemplate, so the new site's
		// imported templates are read.
		String sOutlineTemplateIds = getSiteOutLineTemplatesIds(nSiteId);
		IPublishElement publishElement = PublishElementFactory.lookupElement(103, nSiteId);
		m_oEmployMgr.setOutlineTemplates((IPublishFolder) publishElement, sOutlineTemplateIds, false);
	}

	
	/**
	 * Returns the cached list only when it belongs to the same site id; otherwise it loads the
	 * site's templates and caches them under that id.
	 */
	private Templates getSiteAllTemplates(int _nSiteId) throws WCMException
	{
		// Once filled, this cache is returned for the same site id until importTemplate resets it.
		if(m_oTemplats != null && m_nTemplatsSiteId == _nSiteId) return m_oTemplats;

		// 得到站点所有的模板
		IPublishFolder publishFolder = (IPublishFolder) PublishElementFactory.lookupElement(103, _nSiteId);
		TemplateMgr m_oTemplateMgr = (TemplateMgr) DreamFactory.createObjectById("TemplateMgr");
		m_oTemplats = m_oTemplateMgr.getManagedTemplates(publishFolder, -1, null, true);
		m_nTemplatsSiteId = _nSiteId;
		return m_oTemplats;
	}
	
	/**
	 * 得到站点的概览模板ID列表,请注意，传入的模板名称有先后顺序
	 * 
	 * @param _siteId
	 * @return
	 * @throws WCMException
	 */
	private String getSiteOutLineTemplatesIds(int _siteId) throws WCMException
	{
		// First pass: ids of templates named like entry 0, added with no separator.
		Templates templates = getSiteAllTemplates(_siteId);
		StringBuffer outlineTemplateIds = new StringBuffer();
		for (int i = 0; i < templates.size(); i++) {
			Template template = (Template) templates.getAt(i);
			String sTemplateName = template.getName();
			if(m_sSiteOutlineTemplateNames[0].equals(sTemplateName)) {
				outlineTemplateIds.append(template.getId());
			}
		}

		// Second pass: every other listed name, in template-list order, each id added with a
		// comma. For example, templates [aux(7), home(3)] with names [home, aux] give "3,7".
		for (int i = 0; i < templates.size(); i++) {
			Template template = (Template) templates.getAt(i);
			String sTemplateName = template.getName();
			for (int k = 1; k < m_sSiteOutlineTemplateNames.length; k++) {
				if(m_sSiteOutlineTemplateNames[k].equals(sTemplateName)) {
					if(CMyString.isEmpty(outlineTemplateIds.toString()))
						outlineTemplateIds.append(template.getId());
					else
						outlineTemplateIds.append("," + template.getId());
					// Stops comparing names once this template has matched one.
					break;
				}
			}
		}
		return outlineTemplateIds.toString();
	}

	/**
	 * 得到栏目的概览模板ID列表,请注意，传入的模板名称有先后顺序
	 * 
	 * @param _siteId
	 * @return
	 * @throws WCMException
	 */
	private String getChannelOutLineTemplatesIds(int _siteId, String[] sOutLineTempNames) throws WCMException
	{
		// Same two-pass ordering as the site version, but with the caller's names; the
		// push-message list adds a third name.
		Templates templates = getSiteAllTemplates(_siteId);
		StringBuffer outlineTemplateIds = new StringBuffer();
		for (int i = 0; i < templates.size(); i++) {
			Template template = (Template) templates.getAt(i);
			String sTemplateName = template.getName();
			if(sOutLineTempNames[0].equals(sTemplateName)) {
				outlineTemplateIds.append(template.getId());
			}
		}

		for (int i = 0; i < templates.size(); i++) {
			Template template = (Template) templates.getAt(i);
			String sTemplateName = template.getName();
			for (int k = 1; k < sOutLineTempNames.length; k++) {
				if(sOutLineTempNames[k].equals(sTemplateName)) {
					if(CMyString.isEmpty(outlineTemplateIds.toString()))
						outlineTemplateIds.append(template.getId());
					else
						outlineTemplateIds.append("," + template.getId());
					break;
				}
			}
		}
		return outlineTemplateIds.toString();
	}

	/**
	 * 得到栏目的详细信息模板ID
	 * 
	 * @param _siteId
	 * @return
	 * @throws WCMException
	 */
	private int getDetailTemplateId(int _siteId) throws WCMException
	{
		Templates templates = getSiteAllTemplates(_siteId);

		int nTemplateId = 0;
		// Returns the id of the first template whose name equals the mode's detail name, or 0 when
		// none matches.
		String[] detailTemplateNames = m_sDetailTemplateNames.split(",");
		for (int i = 0; i < templates.size(); i++) {
			Template template = (Template) templates.getAt(i);
			String sTemplateName = template.getName();
			if(m_bWJBhd){
				if(sTemplateName.equals(detailTemplateNames[1]))//带格式模板需要指定
					nTemplateId = template.getId();
			}else
				if(sTemplateName.equals(detailTemplateNames[0]))
					nTemplateId = template.getId();
			if(nTemplateId > 0) break;
		}
		return nTemplateId;
	}

	/**
	 * 创建对应的移动栏目
	 * 
	 * @param _nSrcSiteId
	 * @param _nMobileSiteId
	 * @param _sDelChnlIds
	 * @throws CMyException
	 */
	private void makeMobileChnls(int _nSrcSiteId, int _nMobileSiteId, String _sDelChnlIds) throws CMyException
	{
		User loginUser = getLoginUser();
		int[] nDelIds = null;
		// null means no channel is excluded by id; for example "5,9" excludes the channels with
		// ids 5 and 9.
		if(!CMyString.isEmpty(_sDelChnlIds)) nDelIds = CMyString.splitToInt(_sDelChnlIds, ",");
		// 创建一级栏目
		WebSite srcSite = WebSite.findById(_nSrcSiteId);
		// Only the source site's first-level channels are walked here; their subtrees are copied
		// by the recursion with children included.
		List childChnls = srcSite.getChildren(loginUser);
		for (int i = 0; i < childChnls.size(); i++) {
			Channel currChannel = (Channel) childChnls.get(i);
			makeChnlSelfAndchildren(null, currChannel, _nMobileSiteId, nDelIds, true);
		}
	}

	/**
	 * 递归创建移动栏目
	 * 
	 * @param _currchannel
	 * @param _siteId
	 * @param nDelChnlIds
	 * @param bContainChildren
	 * @return
	 * @throws CMyException
	 */
	private int makeChnlSelfAndchildren(BaseChannel _parentChannel, Channel _currchannel, int _siteId, int[] nDelChnlIds, boolean bContainChildren) throws CMyException
	{
		// 如果当前栏目为空,直接返回0,表示创建失败
		if(_currchannel == null) return 0;
		// 如果当前栏目为外部栏目，忽略之，否则创建栏目
		if(isIgnore(_currchannel, nDelChnlIds)) return 0;

		// 创建当前的栏目
		Channel mobileChannel = makeOneMobileChannel(_parentChannel, _currchannel, _siteId, nDelChnlIds);
		// Children are created under the new mobile channel, so the copy keeps the source
		// hierarchy; when a channel is ignored, its whole subtree is skipped.
		if(bContainChildren) {// 包含下级栏目
			List children = _currchannel.getChildren(getLoginUser());
			for (int i = 0; i < children.size(); i++) {
				Channel channel = (Channel) children.get(i);
				makeChnlSelfAndchildren(mobileChannel, channel, _siteId, nDelChnlIds, bContainChildren);
			}
		}
		// Returns the new channel's id; the ignored and null cases above return 0.
		return mobileChannel.getId();
	}

	/**
	 * 判断一个栏目如果它的下级栏目是否含有栏目
	 * 
	 * @param _currChnl
	 * @param nDelChnlIds
	 * @return
	 * @throws WCMException
	 */
	private boolean isContainChildren(Channel _currChnl, int[] nDelChnlIds) throws WCMException
	{
		// True as soon as one child passes isIgnore, so a channel whose children are all ignored
		// counts as childless.
		List children = _currChnl.getChildren(ContextHelper.getLoginUser(), 0);
		int length = children.size();
		for (int i = 0; i < length; i++) {
			Channel child = (Channel) children.get(i);
			if(!isIgnore(child, nDelChnlIds)) return true;
		}
		return false;
	}

	/**
	 * 判断一个栏目是否为忽略创建栏目
	 * 
	 * @param _currChnl
	 * @param nDelChnlIds
	 * @return
	 */
	private boolean isIgnore(Channel _currChnl, int[] _nDelChnlIds)
	{
		// 忽略外部栏目的创建
		if(_currChnl.getType() != 0) return true;
		// The type and search-only checks apply even when no id list is given; the id list is
		// checked only after them.
		if(_currChnl.isOnlySearch()) return true;// 忽略仅用于搜索的栏目创建

		int currChnlId = _currChnl.getId();
		if(_nDelChnlIds == null) return false;
		for (int i = 0; i < _nDelChnlIds.length; i++) {
			int delChnlId = _nDelChnlIds[i];
			if(delChnlId == currChnlId) return true;
		}
		return false;
	}

	/**
	 * 创建移动栏目
	 * 
	 * @param _parentChannel
	 * @param _srcchannel
	 * @param _siteId
	 * @param nDelChnlIds
	 * @return
	 * @throws CMyException
	 */
	private Channel makeOneMobileChannel(BaseChannel _parentChannel, Channel _srcchannel, int _siteId, int[] nDelChnlIds) throws CMyException
	{
		// The clone is moved to the target site and renamed there, so names stay unique per site
		// through the siteid filter.
		Channel mobileChannel = (Channel) _srcchannel.cloneToNewObj();
		m_sMessage = "正在为栏目【" + mobileChannel.getName() + "】创建移动栏目";
		mobileChannel.setSite(_siteId);// 修改栏目的所属网站
		// 保证栏目的名称在当前网站下唯一
		INameGenerator m_oNameGenerator = (INameGenerator) DreamFactory.createObjectById("INameGenerator");
		WCMFilter filter = new WCMFilter("", "siteid=?", "");
		filter.addSearchValues(_siteId);
		String sNewName = m_oNameGenerator.generate(mobileChannel, "CHNLNAME", mobileChannel.getName(), filter);
		mobileChannel.setName(sNewName);

		// 设置栏目的父栏目
		int nParentId = 0;
		// A WebSite parent is not a Channel, so a channel placed directly under a site gets parent
		// id 0 and counts as first-level.
		if(_parentChannel != null && _parentChannel instanceof Channel) nParentId = _parentChannel.getId();
		mobileChannel.setParent(nParentId);
		// 设置列表显示模式
		setChannelListType(_srcchannel, mobileChannel, nParentId, nDelChnlIds);
		// 设置作者
		mobileChannel.setCrUser(getLoginUser());
		// 设置内容的编辑、显示和列表页面
		mobileChannel.setPropertyWithString("ContentAddEditPage", "../document/document_addedit.jsp");
		mobileChannel.setPropertyWithString("ContentShowPage", "../document/document_detail.jsp");
		mobileChannel.setPropertyWithString("ContentListPage", "../document/document_list.html");
		mobileChannel.setQuery("");
		// Saved after the parent, list type, creator and page settings have been set, so one save
		// stores them all; the new id used below exists only after this save.
		mobileChannel.save();

		// The source channel's metadata view, if it has one, is given to the copy as well.
		MetaView view = m_oMetaViewEmployerMgr.getViewOfEmployer(_srcchannel);
		if(view != null) m_oMetaViewEmployerMgr.setEmployer(this.getLoginUser(), mobileChannel, view);

		// 为栏目配置发布信息
		int mobileChannelId = mobileChannel.getId();
		// The data path is read from the source channel's publish settings and then generated
		// against the channel configs whose FolderType is 101.
		IPublishElement srcPublishElement = PublishElementFactory.lookupElement(101, _srcchannel.getId());
		WCMFolderPublishConfig srcPublishConfig = new WCMFolderPublishConfig((IPublishFolder) srcPublishElement);

		String sDataPath = srcPublishConfig.getDataPath();
		// 保证栏目的数据路径的唯一
		FolderPublishConfig pubConfig = FolderPublishConfig.createNewInstance();
		WCMFilter dataPathfilter = new WCMFilter("", "FolderType=?", "");
		dataPathfilter.addSearchValues(101);
		sDataPath = m_oNameGenerator.generate(pubConfig, "DataPath", sDataPath, dataPathfilter);

		IPublishElement publishElement = PublishElementFactory.lookupElement(101, mobileChannelId);
		WCMFolderPublishConfig currPublishConfig = new WCMFolderPublishConfig((IPublishFolder) publishElement);
		// The publish settings of the new channel are bound to its own id before the data path is
		// set and saved.
		currPublishConfig.setFolderType(101, mobileChannelId);
		currPublishConfig.setDataPath(sDataPath);
		currPublishConfig.canEdit(getLoginUser());
		currPublishConfig.save(getLoginUser());

		// 配置栏目的概览模板
		m_sMessage = "正在为栏目【" + mobileChannel.getName() + "】的移动栏目配置模板";
		// Uses the site template cache, so this site's templates must already be imported.
		configChannelTemplate(mobileChannelId, _siteId, this.m_sChnlOutlineTemplateNames);
		// 设置栏目同步
		m_sMessage = "正在为栏目【" + mobileChannel.getName() + "】同步数据";
		// The new channel is linked to its source by a sync rule, whose document start date comes
		// from m_sDocSDate.
		setChannelSyn(_srcchannel.getId(), mobileChannelId);
		return mobileChannel;
	}

	/**
	 * 设置栏目列表显示类型
	 * 
	 * @param _srcchannel
	 * @param _mobielChannel
	 * @param nParentId
	 * @throws WCMException
	 */
	private void setChannelListType(Channel _srcchannel, Channel _mobielChannel, int nParentId, int[] nDelChnlIds) throws WCMException
	{
		
		// Variant mode decides from the channel's position alone; the default mode below looks at
		// the channel's children.
		if(m_bWJBhd){
			if(nParentId == 0){
				//若只有一个一级栏目，显示为焦点图列表
				// The mobile site's channels are still being made, so the first level channels of
				// the source site that are copied are counted.
				List srcChildren = _srcchannel.getSite().getChildren(getLoginUser());
				int nCopied = 0;
				for (int i = 0; i < srcChildren.size(); i++) {
					if(!isIgnore((Channel) srcChildren.get(i), nDelChnlIds)) nCopied++;
				}
				if(nCopied == 1){
					_mobielChannel.setAttribute("LISTTYPE", "6");
					return;
				}
				//若有多个一级栏目，显示为正式导航（标题+正文列表）
				_mobielChannel.setAttribute("LISTTYPE", "5");
				return;
			}else{
				// Under a first-level parent that has no children at the time of the check, the
				// list type is "13"; deeper channels get "1".
				Channel parentChannel = Channel.findById(nParentId);
				//若为二级且无子栏目，显示为图片列表
				if(parentChannel.getParentId() == 0 && parentChannel.getChildren(getLoginUser()).size() == 0){
					_mobielChannel.setAttribute("LISTTYPE", "13");
					return ;
				}
			}
			_mobielChannel.setAttribute("LISTTYPE", "1");
			return ;
		}
		
		// Default mode: a first-level channel with at least one non-ignored child gets "0", and
		// every other channel gets "1".
		boolean bHasNormalChild = isContainChildren(_srcchannel, nDelChnlIds);
		if(nParentId == 0) {// 一级栏目
			if(bHasNormalChild)
				_mobielChannel.setAttribute("LISTTYPE", "0");
			else
				_mobielChannel.setAttribute("LISTTYPE", "1");
		} else {// 非一级栏目
			_mobielChannel.setAttribute("LISTTYPE", "1");
		}
	}

	/**
	 * 设置栏目同步
	 * 
	 * @param _channelId
	 * @param _targetChnlId
	 * @throws CMyException
	 */
	private void setChannelSyn(int _channelId, int _targetChnlId) throws CMyException
	{
		// Two service calls: the first saves a sync rule and returns its id, and the second runs
		// that rule on existing content.
		String sServiceId = "wcm6_documentSyn";
		String sMethodName = "save";
		processor.reset();
		serviceMap.clear();
		// 构造创建栏目同步参数
		serviceMap.put("ObjectId", 0);
		serviceMap.put("CHANNELID", _channelId);
		serviceMap.put("DSTCHANNELIDS", _targetChnlId);
		serviceMap.put("CHANNELASTARGET", false);
		CMyDateTime currDateTime = CMyDateTime.now();
		String sCurrDate = currDateTime.toString("yyyy-MM-dd");
		// 根据当前日期前后偏移若干年计算同步的起止时间
		CMyDateTime beforeTenYearDateTime = currDateTime.dateAdd(1, -10);
		String sBeforeTenYearDateTime = beforeTenYearDateTime.toString("yyyy-MM-dd");
		currDateTime.dateAdd(1, 20);
		String sAfterTenYearDateTime = beforeTenYearDateTime.toString("yyyy-MM-dd");
		serviceMap.put("SDATE", sCurrDate);
		serviceMap.put("EDATE", sAfterTenYearDateTime);
		serviceMap.put("DOCSDATE", m_sDocSDate);//设置为功能开始时间
		serviceMap.put("DOCEDATE", sBeforeTenYearDateTime);
		serviceMap.put("SYNTYPES", "PUBLISH");
		serviceMap.put("ATTRIBUTE", "TransmitType=3");
		serviceMap.put("TRANSMITTYPEASS", "3");
		serviceMap.put("OPERAFTER", "1");
		// 可发布的文档状态
		serviceMap.put("STATUSES", CMyString.join(m_nStatusOfCanPub, ","));
		// 所有需要联动审批的状态：和STATUSES值一样
		serviceMap.put("STATUSESASS", CMyString.join(m_nStatusOfCanPub, ","));
		int nSynId = 0;
		try {
			// The service's result is cast to Integer; a result of 0 or below means no sync run
			// follows.
			Integer result = (Integer) processor.excute(sServiceId, sMethodName, serviceMap);
			nSynId = result.intValue();
		} catch (WCMException e) {
			throw new WCMException("创建文档同步出现异常！", e);
		}

		if(nSynId <= 0) return;
		sServiceId = "wcm61_docsyn";
		sMethodName = "synUndoContent";
		processor.reset();
		serviceMap.clear();
		serviceMap.put("ObjectIds", nSynId);
		try {
			processor.excute(sServiceId, sMethodName, serviceMap);
		} catch (WCMException e) {
			throw new WCMException("同步文档数据出现异常！", e);
		}
	}

	/**
	 * 配置栏目的概览模板和详细信息模板
	 * 
	 * @param _chnlId
	 * @param _siteId
	 * @throws WCMException
	 */
	private void configChannelTemplate(int _chnlId, int _siteId, String[] sOutLineTempNames) throws WCMException
	{
		// 配置栏目的概览模板
		String sOutlineTemplateIds = getChannelOutLineTemplatesIds(_siteId, sOutLineTempNames);
		// The outline ids are set first and then the detail template; the detail id is 0 when no
		// template name matched.
		IPublishElement publishElement = PublishElementFactory.lookupElement(101, _chnlId);
		m_oEmployMgr.setOutlineTemplates((IPublishFolder) publishElement, sOutlineTemplateIds, false);
		int nDetailTemplateId = getDetailTemplateId(_siteId);
		m_oEmployMgr.setDetailTemplate((IPublishFolder) publishElement, nDetailTemplateId, false);
	}

	/**
	 * 完全发布站点
	 * 
	 * @param _siteId
	 * @throws WCMException
	 */
	private void fullPublishSite(int _siteId) throws WCMException
	{
		m_sMessage = "正在完全发布移动站点！";
		String sServiceId = "wcm6_publish";
		String sMethodName = "fullyPublish";
		processor.reset();
		serviceMap.clear();
		// The site is published under object type 103, the type used for its publish element
		// above.
		serviceMap.put("OBJECTIDS", _siteId);
		serviceMap.put("OBJECTTYPE", 103);
		try {
			processor.excute(sServiceId, sMethodName, serviceMap);
		} catch (WCMException e) {
			throw new WCMException("完全发布站点出现异常！");
		}
	}

	/**
	 * 创建一些编辑发布需要的特定栏目
	 * 
	 * @param _nSiteId
	 * @throws WCMException
	 */
	private void createSpecialChannel(int _nSiteId, boolean _bCreateMsgPush, boolean _bCreateWB) throws WCMException
	{
		// The push-message channel sits directly under the site with list type 1 and the
		// three-name outline list.
		if(_bCreateMsgPush){//创建消息推送
			createOneSpecialChannel(m_sPushMsgChnlName, _nSiteId, 0, m_sPushMsgChnlPath, m_sPushMsgOutlineTemplateNames,1);
		}
		//需要创建微博时，将微博设置到第一个栏目下
		if(_bCreateWB){
			WebSite website = WebSite.findById(_nSiteId);
			if(website == null) return ;
			//得到第一个栏目
			int nParentId = 0;
			// The official-weibo channel goes under the new site's first child channel, or
			// directly under the site when it has none, with list type 11.
			List children = website.getChildren(this.getLoginUser());
			if(children.size() > 0){
				BaseChannel parentChannel = (BaseChannel)children.get(0);
				nParentId = parentChannel.getId();
			}
			createOneSpecialChannel(m_sWBChnlName, _nSiteId, nParentId, m_sWBChnlPath, m_sChnlOutlineTemplateNames,11);
		}
		
	}

	/**
	 * 创建一个指定特定的栏目
	 * 
	 * @param _sName
	 * @throws WCMException
	 */
	private void createOneSpecialChannel(String _sName, int _nSiteId,int _nParent, String _sDataPath,String[] outlineTempNames,int _listType) throws WCMException
	{
		Channel channel = Channel.createNewInstance();
		channel.setName(_sName);
		channel.setDesc(_sName);
		channel.setSite(_nSiteId);
		channel.setParent(_nParent);
		channel.setCrUser(getLoginUser());
		// 设置可发布
		channel.setCanPub(true);
		// For example, 11 is stored as the string "11".
		channel.setAttribute("LISTTYPE", _listType+"");//设置列表显示类型
		// 保证栏目的名称在当前网站下唯一
		INameGenerator m_oNameGenerator = (INameGenerator) DreamFactory.createObjectById("INameGenerator");
		WCMFilter filter = new WCMFilter("", "siteid=?", "");
		filter.addSearchValues(_nSiteId);
		// The name is made unique within the site; the data path below is the fixed one passed in
		// and is not generated.
		String sNewName = m_oNameGenerator.generate(channel, "CHNLNAME", channel.getName(), filter);
		channel.setName(sNewName);
		channel.save();

		// 处理发布信息
		int nChannelId = channel.getId();

		IPublishElement publishElement = PublishElementFactory.lookupElement(101, nChannelId);
		WCMFolderPublishConfig currPublishConfig = new WCMFolderPublishConfig((IPublishFolder) publishElement);
		currPublishConfig.setFolderType(101, nChannelId);
		currPublishConfig.setDataPath(_sDataPath);
		currPublishConfig.canEdit(getLoginUser());
		currPublishConfig.save(getLoginUser());
		// 配置栏目的概览模板
		configChannelTemplate(nChannelId, _nSiteId,outlineTempNames);
	}

	/**
	 * 在一级栏目下创建 logo
	 * 
	 * @param _nSiteId
	 * @throws WCMException
	 */
	private void createLogoForLevelOneChnl(int _nSiteId) throws WCMException
	{
		User loginUser = getLoginUser();
		String sDataPath = getMobileDataPath();
		WebSite website = WebSite.findById(_nSiteId);
		List children = website.getChildren(loginUser);
		int nSize = children.size();
		for(int i=0;i<nSize;i++){
			Channel channel = (Channel) children.get(i);
			// The break at index 3 limits logos to the first three channels: index 0 gets
			// home.png, 1 service.png and 2 hot.png.
			if(i > 2) break;
			String sLogoFilePath = sDataPath + this.m_sDefaultLogo[i];
			createLogoForChnl(channel, sLogoFilePath);
		}
	}

	/**
	 * 为栏目添加和设置logo
	 * 
	 * @param channel
	 * @param sLocalLogoPath
	 * @throws WCMException
	 */
	private void createLogoForChnl(Channel channel, String sLocalLogoPath) throws WCMException
	{
		// A missing logo file is skipped without an error.
		if(!CMyFile.fileExists(sLocalLogoPath)) return;
		FilesMan filesMan = FilesMan.getFilesMan();
		// 得到一个合适的LOGO名称
		String sNewFileName = filesMan.getNextFileName("U0", CMyFile.extractFileExt(sLocalLogoPath));
		String sNewFilePath = filesMan.mapFilePath(sNewFileName, 0) + sNewFileName;
		try {
			CMyFile.copyFile(sLocalLogoPath, sNewFilePath);
		} catch (Exception e) {
			throw new WCMException("保存文件[" + sLocalLogoPath + "]-->[" + sNewFilePath + "]失败！",e);
		}
		// The logo record links the copied file to the channel through host type 101.
		Logo currLogo = Logo.createNewInstance();
		currLogo.setHostId(channel.getId());//栏目ID
		currLogo.setHostType(101);
		currLogo.setFileName(sNewFileName);
		currLogo.save();
	}

	/**
	 * 得到移动门户的资源文件的路径
	 * 
	 * @return
	 */
	private String getMobileDataPath() throws WCMException
	{
		// On a backslash-separator system, forward slashes in WCM_PATH become backslashes; the
		// path then gets a trailing separator.
		String sAppDir = ConfigServer.getServer().getInitProperty("WCM_PATH");
		if("\\".equals(java.io.File.separator)) {
			sAppDir = CMyString.replaceStr(sAppDir, "/", java.io.File.separator);
		}
		sAppDir = CMyString.setStrEndWith(sAppDir, java.io.File.separatorChar);

		if(sAppDir == null || sAppDir.trim().equals("")) throw new WCMException("没有获取到应用所在路径！");

		// For example, a WCM_PATH of "/wcm" gives "/wcm/app/mobile/data/", where the template zips
		// and logo images are looked up.
		String sMobileDataPath = sAppDir + "app" + java.io.File.separator + "mobile" + java.io.File.separator + "data" + java.io.File.separator;
		return sMobileDataPath;
	}

	/**
	 * Copies one channel, and its subtree when ContainChildren is true, under a channel or site
	 * parent on the calling thread, then publishes the new channel.
	 */
	public void createMobileChannel(MethodContext _context) throws WCMException
	{
		if(!PluginConfig.isStartMobilePortal()) 
			throw new WCMException("您没有购买移动门户！");
		// Returns without work while another build holds the flag; otherwise it takes the flag,
		// which the finally block releases.
		if(BPROCESSING) return;
		BPROCESSING = true;
		final User loginUser = getLoginUser();

		// 1. 得到参数
		int nSrcChnlId = _context.getValue("SrcChnlId", 0);//原始栏目id
		int nDestHostId = _context.getValue("DestHostId", 0);//目标父栏目或站点id
		int nDestHostType = _context.getValue("DestHostType", 0);//父类型，栏目或站点
		boolean bContainChildren = _context.getValue("ContainChildren", false);//包含子栏目

		try {
			// 校验
			//获得原始栏目
			Channel srcChannel = Channel.findById(nSrcChnlId);
			if(srcChannel == null) throw new WCMException("无法找到id为【" + nSrcChnlId + "】的栏目.");
			//检查权限
			if (!AuthServer.hasRight(loginUser, srcChannel, 13))
				throw new WCMException("对不起，您[" + loginUser.getName()
						+ "]没有权限从栏目[" + srcChannel.getName()
						+ "]创建移动栏目.");
			//判断目标父类型
			WebSite destSite = null;
			BaseChannel parentChannel = null;
			// DestHostType 103 means a site parent and 101 a channel parent whose site is used;
			// any other type leaves destSite null and throws.
			if (103 == nDestHostType) { //父类型是站点
				destSite = WebSite.findById(nDestHostId);
				parentChannel = destSite;
			} else if (101 == nDestHostType) {
				//父类型是栏目
				parentChannel = Channel.findById(nDestHostId);
				if (parentChannel == null)
					throw new WCMException("无法找到id为【" + nDestHostId
							+ "】的栏目.");
				destSite = parentChannel.getSite();
			}
			if (destSite == null)
				throw new WCMException("无法找到id为【" + nDestHostId
						+ "】的站点.");

			if (!AuthServer.hasRight(loginUser, parentChannel, 11))
				throw new WCMException("对不起，您[" + loginUser.getName()
						+ "]没有权限在[" + parentChannel.getName()
						+ "]上创建栏目.");
			
			// The start date is set before the copy, because setChannelSyn reads it for each new
			// channel.
			setDocSynTime(_context.getValue("DocSDate"));//开始时间
			// 创建移动栏目并建立发布信息
			int nNewChannelId = makeChnlSelfAndchildren(parentChannel, srcChannel, destSite.getId(), null, bContainChildren);
			Channel mobileChannel = Channel.findById(nNewChannelId);
			if(mobileChannel == null) return;
			// 完全发布栏目
			m_sMessage = "正在完全发布移动栏目！";
			String sServiceId = "wcm6_publish";
			String sMethodName = "fullyPublish";
			processor.reset();
			serviceMap.clear();
			// Only the new top channel id is published, with object type 101.
			serviceMap.put("OBJECTIDS", nNewChannelId);
			serviceMap.put("OBJECTTYPE", 101);
			try {
				processor.excute(sServiceId, sMethodName, serviceMap);
			} catch (WCMException e) {
				throw new WCMException("完全发布栏目出现异常！");
			}
		}catch (Exception e) {
			// Every exception, including the validation errors above, is wrapped in this message
			// with the original as its cause.
			throw new WCMException("创建移动门户栏目出现异常!", e);
		} finally {
			// Resets the shared flag, the progress text and the start date, as the worker's
			// finally block does.
			BPROCESSING = false;
			m_sMessage = "-1";
			m_sDocSDate = "";
		}
		
	}

	/**
	 * The text is static, so any instance returns the latest progress of whichever run last
	 * updated it.
	 */
	public String getCurrMessage(MethodContext _context)
	{
		return m_sMessage;
	}

	/**
	 * 判断是否能够创建移动栏目
	 */
	public boolean isCanCreateMobile(MethodContext _context) throws WCMException
	{
		//判断是否购买移动门户
		if(!PluginConfig.isStartMobilePortal()) 
			return false;
		
		// Only the 101 and 103 object types are checked; any other type, including the default 0,
		// gives true once the plugin is enabled.
		int nObjId = _context.getValue("ObjectId", 0);
		int nObjType = _context.getValue("ObjectType", 0);
		if(nObjType == 101) {
			// 栏目不存在;是除内部管理栏目之外的其它类型栏目；是只用来搜索的栏目；所属的网站不存在;所属网站本身为移动站点，这些情况是不能创建的
			Channel channel = Channel.findById(nObjId);
			if(channel == null) return false;
			if(channel.getType() != 0 || channel.isOnlySearch()) return false;
			WebSite site = channel.getSite();
			if(site == null || site.isMobile()) return false;
		} else if(nObjType == 103) {
			WebSite webSite = WebSite.findById(nObjId);
			if(webSite == null || webSite.isMobile()) return false;
		}
		return true;
	}

	private User getLoginUser()
	{		
		return ContextHelper.getLoginUser();
	}

	/**
	 * Resolves the object's site and reports its mobile flag; a document of type 605 goes through
	 * its channel to the site.
	 */
	public boolean isMobileObject(MethodContext _context) throws WCMException
	{
		int nObjId = _context.getValue("ObjectId", 0);
		int nObjType = _context.getValue("ObjectType", 0);

		WebSite webSite = null;
		if(nObjType == 605) {
			ChnlDoc chnlDoc = ChnlDoc.findById(nObjId);
			if(chnlDoc == null)
				return false;
			else {
				Channel channel = chnlDoc.getChannel();
				if(channel == null) return false;
				webSite = channel.getSite();
			}
		} else if(nObjType == 101) {
			Channel channel = Channel.findById(nObjId);
			if(channel == null)
				return false;
			else
				webSite = channel.getSite();
		} else if(nObjType == 103) {
			webSite = WebSite.findById(nObjId);
		} else
			return false;
		// false when the site cannot be resolved, including unknown object types, which return
		// earlier.
		if(webSite != null && webSite.isMobile())
			return true;
		else
			return false;
	}
}
