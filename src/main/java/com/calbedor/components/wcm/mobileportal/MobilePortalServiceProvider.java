/*
 * Clones an existing web site into a mobile site, or copies a single channel into a mobile site,
 * and then publishes the result. createMobilePortal runs the site steps on a background thread in
 * a fixed order: create the site and its publish config, import a bundled template package, set
 * the site's outline templates, copy the channel tree, add logos and the push-message and
 * microblog channels, then fully publish. While copying the tree, each channel gets its own
 * templates and a document sync rule. createMobileChannel does the channel copy and the publish
 * synchronously for one source channel. Most steps go through one JSPRequestProcessor and one
 * parameter map that are reset before each module call. A static flag and a static progress
 * message coordinate runs and report status to getCurrMessage.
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
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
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

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Each instance owns its processor and parameter map, but the run flag, the progress message and
 * the template cache are static and shared by every instance.
 */
public class MobilePortalServiceProvider implements IMobilePortalServiceProvider {
	
	private static Logger   	logger 				     = Logger.getLogger(MobilePortalServiceProvider.class);
	
	/**
	 * True while a portal or channel creation is running; it is checked and set under the class
	 * lock and cleared in each run's finally block.
	 */
	private static boolean		BPROCESSING		         = false;
	/**
	 * Lower bound date in yyyy-MM-dd for document updates; setDocSynTime sets it before channels
	 * are copied, every sync rule sends it as DOCSDATE, and it is reset to empty when a run ends.
	 */
	private String				m_sDocSDate				 = "";
	/**
	 * Status ids joined as "1,2,10,..." and sent both as the new site's publishable statuses and
	 * as the status filters of every document sync rule.
	 */
	private int[]				m_nStatusOfCanPub		 = new int[] {1, 2, 10, 16, 15, 18, 1027, 21, 22};
	/**
	 * Per-site template cache holding the templates of the site id in m_nTemplatsSiteId;
	 * importTemplate sets it to null so that newly imported templates are found.
	 */
	private static Templates	m_oTemplats				 = null;
	private static int			m_nTemplatsSiteId		 = 0;
	
	/**
	 * In each outline name array, index 0 names the main outline template and later entries name
	 * auxiliary ones; the id lookups below rely on that order.
	 */
	public static String[] 		m_sSiteOutlineTemplateNames = new String[] {"浏览器-站点首页", "站点辅助模板"};
	public static String[] 		m_sChnlOutlineTemplateNames = new String[] {"浏览器-栏目通用概览", "栏目辅助模板"};
	public static String[] 		m_sPushMsgOutlineTemplateNames = new String[] {"浏览器-栏目通用概览", "栏目辅助模板", "消息推送最新时间"};
    /**
     * Name of the detail template given to every channel created here.
     */
    public static String   		m_sDetailTemplateNames  = "文档详细信息图片来自附件";
    public static String		m_sPushMsgChnlName		= "消息推送";
    /**
     * The push-message and microblog data paths are set exactly as written, without going through
     * the name generator.
     */
    public static String		m_sPushMsgChnlPath		= "notify";
    public static String		m_sWBChnlName			= "官方微博";
    public static String		m_sWBChnlPath			= "WEIBO";
    /**
     * Logo files matched by index to the first three top-level channels of the new site.
     */
    public static String[]		m_sDefaultLogo          = new String[] {"home.png", "service.png", "hot.png"};
	private TemplateEmployMgr 	m_oEmployMgr			= null;
	
	/**
	 * The processor and the map are reused for every module call; each caller resets the processor
	 * and clears the map first, so no parameters carry over between calls.
	 */
	private JSPRequestProcessor processor = null;
	
	private HashMap				serviceMap = null;
	
	/**
	 * Static progress text that is updated before each step and set to "-1" when a run ends;
	 * getCurrMessage returns it.
	 */
	private static String 		m_sMessage				= "";
	
	public MobilePortalServiceProvider(){
		// The employ manager later sets outline and detail templates on the new site and channels
		// in configSiteTemplate and configChannelTemplate.
		m_oEmployMgr = (TemplateEmployMgr) DreamFactory.createObjectById("TemplateEmployMgr");
		this.processor = new JSPRequestProcessor(null, null);
		this.serviceMap = new HashMap();
	}
    /*
     * 创建移动门户
     * @see com.calbedor.components.wcm.mobileportal.IMobilePortalServiceProvider#createMobilePortal(com.calbedor.webframework.context.MethodContext)
     */
	@Override
	public void createMobilePortal(final MethodContext context) throws CMyException {
		// The license, administrator and site checks all run on the calling thread, so their
		// failures reach the caller as exceptions instead of only the log.
		if(!PluginConfig.isStartMobilePortal()){
			throw new WCMException("您没有购买移动门户！");
		}
		final User loginUser = getLoginUser();
		if (!loginUser.isAdministrator()) {
			throw new WCMException("您不是系统管理员，不能创建移动门户站点！");
		}
		// A missing SrcSiteId defaults to 0 and is rejected just below.
		final int nSrcSiteId = context.getValue("SrcSiteId", 0);

		if (nSrcSiteId <= 0) {
			throw new WCMException("传入的站点ID必须大于0！");
		}

		if (WebSite.findById(nSrcSiteId) == null) {
			throw new WCMException("传入的站点Id【" + nSrcSiteId + "】无效.");
		}

		// The check, setting the flag and the thread start share one lock. A second call while a
		// run is active returns silently. The work runs on its own thread, so this method returns before the
		// site exists. Callers follow progress through getCurrMessage until it reads "-1".
		synchronized (MobilePortalServiceProvider.class) {
			if (BPROCESSING)
				return;
			// The run binds loginUser to the new thread's context so that getLoginUser works
			// inside every step, and it clears that context in finally.
			Thread t = new Thread() {
				public void run() {
					ContextHelper.initContext(loginUser);
					BPROCESSING = true;
					try {
                        // Step order matters: templates must be imported before the site and
                        // channels look them up by name, and channels must exist before logos,
                        // special channels and the full publish.
                        setDocSynTime(context.getValue("DocSDate"));
						//2.create mobile website
						int newSiteId = createSite(nSrcSiteId);

						//3.import template
						importTemplate(newSiteId);

						//4.config site's outline template
						configSiteTemplate(newSiteId);

						//6.create mobile channel
						String sDelChnlids = context.getValue("DelChnlIds");
						// DelChnlIds is an optional comma list of source channel ids to skip; when
						// a channel is skipped, its whole subtree is skipped too.
						makeMobileChnls(nSrcSiteId, newSiteId, sDelChnlids);

                        //是否创建微博
                        boolean bCreateWB = context.getValue("CreateOfficialWB", true);
                        //是否创建消息推送
                        boolean bCreatePushMsg = context.getValue("CreatePushMsg", true);

                        //默认创建官方微博和消息推送两个栏目

						//7.create logo for level one channel
	                    createLogoForLevelOneChnl(newSiteId);
                        //8.创建官方微博和消息推送
                        createSpecialChannel(newSiteId, bCreatePushMsg, bCreateWB);
                        
						//9.fully publish site
						fullPublishSite(newSiteId);
					} catch (Exception e) {
						// Any failure stops the run at that step; objects already saved are kept,
						// and the caller only sees the log entry and the final "-1".
						logger.error("创建移动门户出现异常!", e);
					} finally {
						BPROCESSING = false;
						// Set to "-1" whether the run succeeded or failed.
						m_sMessage  = "-1";//表示结束
						m_sDocSDate = ""; 
						ContextHelper.clear();
					}
				}
			};
			// Set before start so that a caller waiting on the lock sees the flag even if the
			// thread has not begun yet.
			BPROCESSING = true;
			t.start();
		}		
	}
	
    /**
     * A given DocSDate is parsed with the yyyy-MM-dd pattern and formatted again into m_sDocSDate;
     * an empty one is replaced by the current date shifted with dateAdd(1, -10).
     */
    private void setDocSynTime(String sDocSDate) throws CMyException {
    	// 如果没有传递近期更新文档同步时间, 则默认为当前日期前10天
        if(CMyString.isEmpty(sDocSDate)){
        	CMyDateTime datetime = CMyDateTime.now();
        	datetime = datetime.dateAdd(1, -10);
        	m_sDocSDate = datetime.toString("yyyy-MM-dd"); 	
        } else {
        	CMyDateTime datetime = new CMyDateTime();
        	datetime.setDateTimeWithString(sDocSDate, "yyyy-MM-dd");
        	m_sDocSDate = datetime.toString("yyyy-MM-dd");
        }
	}
    
	/**
	 * Clones the source site as a mobile site and saves it, then saves a publish config derived
	 * from the source site's config; returns the new site id.
	 */
	private int createSite(int nSrcSiteId)
			throws WCMException {
		m_sMessage = "正在创建移动站点";
		WebSite srcSite = WebSite.findById(nSrcSiteId);
		if(srcSite == null) {
			throw new WCMException("传入的站点Id【" + nSrcSiteId + "】无效.");
		}
		//插入站点
		WebSite site = (WebSite) srcSite.cloneToNewObj();
		// The "-mobile" suffix is only a starting point; the name generator may change it so that
		// the saved name is unique among site names.
		site.setName(site.getName() + "-mobile");
		INameGenerator nameGenerator = (INameGenerator) DreamFactory.createObjectById("INameGenerator");
		site.setName(nameGenerator.generate(site, "SITENAME", site.getName()));
		site.setDesc(site.getDesc() + "-移动门户");
		site.setOrder(site.getOrder() + 1);
		site.setMobile(true);
		site.setCrUser(getLoginUser());
		site.save(getLoginUser());
		int nNewSiteId =  site.getId();
		/**
		 * 保存站点发布配置信息
         */
		IPublishElement ele = PublishElementFactory.lookupElement(WebSite.OBJ_TYPE, nSrcSiteId);
		WCMFolderPublishConfig srcConfig = new WCMFolderPublishConfig((IPublishFolder)ele);
		String srcRootDomain = srcConfig.getRootDomain();
		String srcDataPath = srcConfig.getDataPath();
		// 去掉末尾的"/"后取上一级域名路径
		srcRootDomain = srcRootDomain.lastIndexOf("/") == srcRootDomain.length() - 1 ? srcRootDomain
				.substring(0, srcRootDomain.length() - 1)
				: srcRootDomain;
		// Keeps the root domain up to and including its last slash, after first dropping one
		// trailing slash; e.g. "a/site/" becomes "a/site", then "a/", and the new domain is "a/"
		// plus the mobile data path.
		String domainRoot = srcRootDomain.substring(0, srcRootDomain
				.lastIndexOf("/") + 1);
		FolderPublishConfig siteConfig = FolderPublishConfig
				.createNewInstance();
		WCMFilter conFilter = new WCMFilter("", "FolderType=?", "");
		conFilter.addSearchValues(103);
		// Proposes the source data path plus "mobile" and lets the generator adjust it against
		// existing configs of the filtered FolderType; e.g. "news" gives "newsmobile" when that
		// path is free.
		String mobileDataPath = nameGenerator.generate(siteConfig, "DataPath", srcDataPath+"mobile", conFilter);
		
		String newDomain = domainRoot + mobileDataPath;
		
		String module = "wcm6_publish";
		String action = "saveSitePublishConfig";

		processor.reset();
		
		this.serviceMap.clear();
		this.serviceMap.put("OBJECTID", nNewSiteId);
		this.serviceMap.put("SITETYPE", site.getType());
		this.serviceMap.put("DATAPATH", mobileDataPath);
		// The site language code and the page encoding are fixed values here, not copied from the
		// source site.
		this.serviceMap.put("SITELANGUAGE", "8");
		this.serviceMap.put("PAGEENCODING", "UTF-8");
		this.serviceMap.put("ROOTDOMAIN", newDomain);
		this.serviceMap.put("STATUSESCANDOPUB", CMyString.join(m_nStatusOfCanPub, ","));
		this.serviceMap.put("STATUSIDAFTERMODIFY", "1");
		
		try {
			// A failure is rethrown wrapped with its cause, which ends the whole portal run after
			// the site itself has already been saved.
			this.processor.excute(module, action, this.serviceMap);
		} catch (WCMException e) {
			throw new WCMException("创建站点发布信息出现异常！", e);
		}
		
		return nNewSiteId;
	}
	
	/**
	 * Imports the bundled template package from the mobile data directory into the given site.
	 */
	private void importTemplate(int siteId) throws CMyException{
		m_sMessage = "正在导入站点模板";
		String sTempPath = getMobileDataPath();
		String sTempZip = sTempPath + "TEMPLATE--MOBILEPORTAL.zip";
		String sTempDataZip = sTempZip + "datatemp";
		// The import works on a copy inside a temporary directory next to the package, so the
		// bundled zip itself is not handed to the import; finally removes that directory whether
		// the import succeeds or fails.
		if (!CMyFile.fileExists(sTempDataZip)) {
			CMyFile.makeDir(sTempDataZip, true);
		}
		String sTempBakZip = sTempDataZip + File.separator + "TEMPLATE--MOBILEPORTAL_bak.zip"; 
		try {
			// A missing package throws inside the try, so the temporary directory is still
			// deleted.
			if (!CMyFile.fileExists(sTempZip)) {
				throw new WCMException("移动门户的模板文件包不存在！【" + sTempZip +  "】");
			}
			CMyFile.copyFile(sTempZip, sTempBakZip);
			String module = "wcm6_template";
			String action = "importTemplates";
			processor.reset();
			this.serviceMap.clear();
			this.serviceMap.put("IMPORTFILE", sTempBakZip);
			this.serviceMap.put("SRCFILENAME", "TEMPLATE--MOBILEPORTAL.zip");
			this.serviceMap.put("IMPORTMODE", 1);
			this.serviceMap.put("PICMODE", 1);
			this.serviceMap.put("HOSTID", siteId);
			this.serviceMap.put("HOSTTYPE", WebSite.OBJ_TYPE);
			this.serviceMap.put("FILEENCODE", "UTF-8");
			processor.excute(module, action, this.serviceMap);
		} catch (WCMException e) {
			throw new WCMException("导入模板出现异常！", e);
		} finally {
            //delete temp dir
            CMyFile.deleteDir(sTempDataZip);
		}
		
		// Clears the static template cache so the next lookup reloads this site's templates,
		// including the ones just imported.
		m_oTemplats = null;
	}	
	
	/**
	 * Sets the new site's outline templates to the ids found by name among the site's imported
	 * templates.
	 */
	private void configSiteTemplate(int nSiteId) throws WCMException{
		m_sMessage = "正在配置站点模板";
		String sOutlineTemplates = getSiteOutLineTemplatesIds(nSiteId);
		IPublishElement structCreator = PublishElementFactory.lookupElement(WebSite.OBJ_TYPE, nSiteId);
		m_oEmployMgr.setOutlineTemplates((IPublishFolder)structCreator, sOutlineTemplates, false);
	}
	
	/**
	 * The result is cached in a static field and returned for the same site id until
	 * importTemplate clears it.
	 */
	private Templates getSiteAllTemplates(int nSiteId) throws WCMException {
		if (m_oTemplats != null && m_nTemplatsSiteId == nSiteId) {
			return m_oTemplats;
		}
		IPublishElement structCreator = PublishElementFactory.lookupElement(WebSite.OBJ_TYPE, nSiteId);
		m_oTemplats = ((TemplateMgr) DreamFactory.createObjectById("TemplateMgr")).getManagedTemplates((IPublishFolder)structCreator, -1, null, true);
		m_nTemplatsSiteId = nSiteId;
		return m_oTemplats;
	}
	
	/**
	 * Builds a comma list with the main outline template id first and the auxiliary ids after it,
	 * in template list order; e.g. templates [aux id 7, main id 3] give "3,7". If no main template
	 * matches, the list starts with a comma.
	 */
	private String getSiteOutLineTemplatesIds(int nSiteId) throws WCMException {
		Templates templats = getSiteAllTemplates(nSiteId);
		//模板
		StringBuffer sTempaltesIds = new StringBuffer();
		for (int i = 0; i < templats.size(); i ++) {
			Template templ = (Template) templats.getAt(i);
			String sTempName = templ.getName();
			//先找主模板
			if (m_sSiteOutlineTemplateNames[0].equals(sTempName)) {
				sTempaltesIds.append(templ.getId());
			}
		}
		for (int i = 0; i < templats.size(); i ++) {
			Template templ = (Template) templats.getAt(i);
			String sTempName = templ.getName();
			//再找辅助模板，用逗号分隔
			for (int index = 1; index < m_sSiteOutlineTemplateNames.length; index ++) {
				if (m_sSiteOutlineTemplateNames[index].equals(sTempName)) {
					sTempaltesIds.append("," + templ.getId());
					break;
				}
			}
		}
		return sTempaltesIds.toString();
	}
	
	/**
	 * Same search as getSiteOutLineTemplatesIds but with a name array from the caller, so the
	 * push-message channel can add a third template name.
	 */
	private String getChannelOutLineTemplatesIds(int nSiteId, String[] sSiteOutlineTemplateNames) throws WCMException {
		Templates templats = getSiteAllTemplates(nSiteId);
		//模板
		StringBuffer sTempaltesIds = new StringBuffer();
		for (int i = 0; i < templats.size(); i ++) {
			Template templ = (Template) templats.getAt(i);
			String sTempName = templ.getName();
			//先找主模板
			if (sSiteOutlineTemplateNames[0].equals(sTempName)) {
				sTempaltesIds.append(templ.getId());
			}
		}
		for (int i = 0; i < templats.size(); i ++) {
			Template templ = (Template) templats.getAt(i);
			String sTempName = templ.getName();
			//再找辅助模板，用逗号分隔
			for (int index = 1; index < sSiteOutlineTemplateNames.length; index ++) {
				if (sSiteOutlineTemplateNames[index].equals(sTempName)) {
					sTempaltesIds.append("," + templ.getId());
					break;
				}
			}
		}
		return sTempaltesIds.toString();
	}
	
	/**
	 * Returns the id of the first template whose name equals m_sDetailTemplateNames, or 0 when
	 * none matches.
	 */
	private int getDetailTemplateId(int nSiteId) throws WCMException {
		Templates templats = getSiteAllTemplates(nSiteId);
		int nTemplId = 0;
		for (int i = 0; i < templats.size(); i ++) {
			Template templ = (Template) templats.getAt(i);
			String sTempName = templ.getName();
			//找到细览模板
			if (m_sDetailTemplateNames.equals(sTempName)) {
				nTemplId = templ.getId();
				break;
			}
		}
		return nTemplId;
	}
	
	/**
	 * Copies each top-level channel of the source site, with its subtree, into the destination
	 * site.
	 */
	private void makeMobileChnls(int nSrcSiteId, int nDestSiteId, String sDelChnlIds) throws CMyException {
		User loginUser = getLoginUser();
		int[] nDelChnlIds = null;
		if (!CMyString.isEmpty(sDelChnlIds)) {
			// Parsed once here and passed down the recursion as the skip list; null means only the
			// type and search-only checks apply.
			nDelChnlIds = CMyString.splitToInt(sDelChnlIds, ",");
		}
		WebSite srcSite = WebSite.findById(nSrcSiteId);
		List channels = srcSite.getChildren(loginUser);
		for (int i = 0; i < channels.size(); i ++) {
			// A null parent makes makeOneMobileChannel use parent id 0, which places the copy at
			// the top of the new site.
			BaseChannel oParentChnl = null;
			Channel srcChnl = (Channel) channels.get(i);
			makeChnlSelfAndchildren(oParentChnl, srcChnl, nDestSiteId, nDelChnlIds, true);
		}
	}

	/**
	 * 复制栏目自己，并且根据需要复制子栏目
	 * @param oParentChnl
	 * @param oSrcChnl
	 * @param nNewSiteId
	 * @param nDelChnlIds 要略过的栏目ID
	 * @param bIncChildren
	 * @return 新栏目ID，略过时为0
	 * @throws CMyException 
	 */
	private int makeChnlSelfAndchildren(BaseChannel oParentChnl, Channel oSrcChnl, int nNewSiteId, int[] nDelChnlIds, boolean bIncChildren) throws CMyException{
		// Returns 0 for a null or ignored channel without visiting its children, so skipping a
		// channel leaves its whole subtree out of the copy.
		if (oSrcChnl == null) {
			return 0;
		}
		int srcChnlId = oSrcChnl.getId();
		if (isIgnore(oSrcChnl, nDelChnlIds)) {
			return 0;
		}
		// The copy is created before the recursion so each child copy can be attached to the new
		// parent's id.
		Channel oDstChnl = makeOneMobileChannel(oParentChnl, oSrcChnl, nNewSiteId, nDelChnlIds);
		if (bIncChildren) {
			List oChildChnls = oSrcChnl.getChildren(getLoginUser());
			for (int i = 0; i < oChildChnls.size(); i ++) {
				Channel oSrcChildChnl = (Channel) oChildChnls.get(i);
				makeChnlSelfAndchildren(oDstChnl, oSrcChildChnl, nNewSiteId, nDelChnlIds, bIncChildren);
			}		
		}
		return oDstChnl.getId();
	}
	 /**
     * 是否含有不被略过的子栏目
     * @param channel
     * @return
     * @throws WCMException
     */
    private boolean isContainChildren(Channel channel, int[] nDelChnlIds) throws WCMException {
        // Looks only at direct children, passing 0 as given, and stops at the first child that
        // will be copied.
        List children = channel.getChildren(ContextHelper.getLoginUser(), 0);
        int size = children.size();
        boolean result = false;
        for (int i = 0; i < size; i++) {
        	Channel childchannel = (Channel) children.get(i);
            if (!isIgnore(childchannel, nDelChnlIds)) {//将要略过的栏目去掉
            	result = true;
            	break;
            }
        }
        return result;
    }
	
    /**
     * A channel is skipped when its type is not 0, when it is search-only, or when its id is in
     * the skip list; e.g. with the list [5, 9], a normal channel 9 is skipped and a normal channel
     * 6 is kept.
     */
    private boolean isIgnore(Channel oSrcChnl, int[] nDelChnlIds) {
    	if(oSrcChnl.getType() != 0){
    		return true;
    	} else if(oSrcChnl.isOnlySearch()){
    		return true;
    	}
    	int nChnlId = oSrcChnl.getId();
    	if (nDelChnlIds == null) {
    		return false;
    	}
    	for (int i = 0; i < nDelChnlIds.length; i++) {
        	if (nDelChnlIds[i] == nChnlId) {
        		return true;
        	}
        }
    	return false;
    }
    
	/**
	 * Saves a clone of the source channel in the target site, gives it a data path and templates,
	 * then creates and runs a document sync rule from the source channel to the copy.
	 */
	private Channel makeOneMobileChannel(BaseChannel oParentChnl, Channel oSrcChnl, int nSiteId, int[] nDelChnlIds) throws CMyException {
		Channel dstChannel = (Channel) oSrcChnl.cloneToNewObj();
		m_sMessage = "正在为栏目【" + dstChannel.getName() + "】创建移动栏目";
		dstChannel.setSite(nSiteId);
		/**
		 * 修改栏目名称
		 */
    	INameGenerator nameGenerator = (INameGenerator) DreamFactory.createObjectById("INameGenerator");
		WCMFilter conFilter = new WCMFilter("","siteid=?","");
		conFilter.addSearchValues(nSiteId);
		// The generator checks names only within the target site, so the copy keeps its original
		// name when that name is free there.
		String sNewName = nameGenerator.generate(dstChannel, "CHNLNAME", dstChannel.getName(), conFilter);
		dstChannel.setName(sNewName);

		int nNewParentId = 0;
		// Only a Channel parent is used; a WebSite host, as passed from createMobileChannel,
		// leaves the parent id at 0 and the copy becomes top-level.
		if (oParentChnl != null && oParentChnl instanceof Channel){
			nNewParentId = oParentChnl.getId(); 
		}
		dstChannel.setParent(nNewParentId);
		boolean bIsContainChildren = isContainChildren(oSrcChnl, nDelChnlIds);
		// LISTTYPE is "0" only for a top-level copy whose source has at least one child that will
		// be copied; every other copy gets "1".
		if (nNewParentId == 0) {
			if (bIsContainChildren) {
				dstChannel.setAttribute("LISTTYPE", "0");
			} else {
				dstChannel.setAttribute("LISTTYPE", "1");
			}
		} else {
			dstChannel.setAttribute("LISTTYPE", "1");
		}
		dstChannel.setCrUser(getLoginUser());
		
		//设置新增文档等的模板
		dstChannel.setPropertyWithString("ContentAddEditPage", "../document/document_addedit.jsp");
		dstChannel.setPropertyWithString("ContentShowPage", "../document/document_detail.jsp");
		dstChannel.setPropertyWithString("ContentListPage", "../document/document_list.html");
		
		dstChannel.setQuery("");
		dstChannel.save();
		int nNewChnlId = dstChannel.getId();
		IPublishElement ele = PublishElementFactory.lookupElement(Channel.OBJ_TYPE, oSrcChnl.getId());
		WCMFolderPublishConfig srcConfig = new WCMFolderPublishConfig((IPublishFolder)ele);
		String srcDataPath = srcConfig.getDataPath();
		FolderPublishConfig folderConfig = FolderPublishConfig.createNewInstance();
		WCMFilter configFilter = new WCMFilter("", "FolderType=?", "");
		configFilter.addSearchValues(101);
		// The proposal here is the source data path unchanged, adjusted by the generator against
		// configs of the filtered FolderType.
		String mobileDataPath = nameGenerator.generate(folderConfig, "DataPath", srcDataPath, configFilter);
		
		IPublishElement ele1 = PublishElementFactory.lookupElement(Channel.OBJ_TYPE, nNewChnlId);
		WCMFolderPublishConfig destConfig = new WCMFolderPublishConfig((IPublishFolder)ele1);
		destConfig.setFolderType(Channel.OBJ_TYPE, nNewChnlId);
		destConfig.setDataPath(mobileDataPath);
		destConfig.canEdit(getLoginUser());
		destConfig.save(getLoginUser());
		
		m_sMessage = "正在为栏目【" + dstChannel.getName() + "】的移动栏目配置模板";
		// Templates are looked up by name in the target site, so the portal templates must already
		// exist there.
		configChannelTemplate(nNewChnlId, nSiteId, m_sChnlOutlineTemplateNames);
		m_sMessage = "正在为栏目【" + dstChannel.getName() + "】同步数据";
		// Runs after the save because the sync rule needs the new channel id as its destination.
		setChannelSyn(oSrcChnl.getId(), nNewChnlId);
				
		return dstChannel;	
	}
	
	/**
	 * 创建文档同步规则并执行同步.
	 * @param nSrcChnlId
	 * @param nDstChannelId
	 * @throws CMyException
	 */
	private void setChannelSyn(int nSrcChnlId, int nDstChannelId) throws CMyException {
		// Makes two module calls: the first saves a new sync rule (ObjectId 0) from the source
		// channel to the copy, and the second runs that rule on existing content.
		String module = "wcm6_documentSyn";
	    String action = "save";

	    processor.reset();
	    this.serviceMap.clear();
	    this.serviceMap.put("ObjectId", 0);
	    this.serviceMap.put("CHANNELID", nSrcChnlId);
	    this.serviceMap.put("DSTCHANNELIDS", nDstChannelId);
	    this.serviceMap.put("CHANNELASTARGET", false);
	    CMyDateTime	currDate = CMyDateTime.now();
	    String sSDate =  currDate.toString("yyyy-MM-dd");
	    CMyDateTime docEndDate = currDate.dateAdd(1, -10);
	    String sDocEDate =  docEndDate.toString("yyyy-MM-dd");
	    currDate.dateAdd(1, 20);
	    String sEDate =  docEndDate.toString("yyyy-MM-dd");
	    this.serviceMap.put("SDATE", sSDate);//同步开始时间
	    this.serviceMap.put("EDATE", sEDate);//同步结束时间
	    // The document update window opens at the date that setDocSynTime stored for this run.
	    this.serviceMap.put("DOCSDATE", m_sDocSDate);//文档更新开始时间
	    this.serviceMap.put("DOCEDATE", sDocEDate);//文档更新结束时间
	    this.serviceMap.put("SYNTYPES", "PUBLISH");
	    this.serviceMap.put("ATTRIBUTE", "TransmitType=3");
	    this.serviceMap.put("TRANSMITTYPEASS", "3");
	    this.serviceMap.put("OPERAFTER", "1");
	    this.serviceMap.put("STATUSES", CMyString.join(m_nStatusOfCanPub, ","));
	    this.serviceMap.put("STATUSESASS", CMyString.join(m_nStatusOfCanPub, ","));
	    int nSynRuleId = 0;
	    try {
			 // The result of the save call is cast to Integer and read as the new rule id.
			 nSynRuleId = (Integer)this.processor.excute(module, action, this.serviceMap);
		} catch (WCMException e) {
			throw new WCMException("创建文档同步出现异常！", e);
		}
		// A non-positive id returns quietly, without running any sync.
		if (nSynRuleId <= 0) {
			return;//跳出
		}
	    //回调处理模块
	    String sActionModule = "wcm61_docsyn";
	    String sActionMethod = "synUndoContent";
		processor.reset();
		this.serviceMap.clear();
		this.serviceMap.put("ObjectIds", nSynRuleId);
		try {
			 this.processor.excute(sActionModule, sActionMethod, this.serviceMap);
		 } catch (WCMException e) {
			 throw new WCMException("同步文档数据出现异常！", e);
		 }
	}
	
	/**
	 * Sets the outline templates from the given names and the detail template by its fixed name;
	 * when no detail template matches, id 0 is passed.
	 */
	private void configChannelTemplate(int nChannelId, int nSiteId, String[] sChnlOutlineTemplateNames) throws WCMException {
		//配置栏目模板
		String sOutlineTemplates = getChannelOutLineTemplatesIds(nSiteId, sChnlOutlineTemplateNames);
		IPublishElement structCreator = PublishElementFactory.lookupElement(Channel.OBJ_TYPE, nChannelId);
		m_oEmployMgr.setOutlineTemplates((IPublishFolder)structCreator, sOutlineTemplates, false);
		
		//配置文档模板
		int nDetailTemplateId = getDetailTemplateId(nSiteId);
		m_oEmployMgr.setDetailTemplate((IPublishFolder)structCreator, nDetailTemplateId, false);
	}
	
	/**
     * 完全发布站点
     * @param nSiteId
     */
	private void fullPublishSite(int nSiteId) throws WCMException {
		m_sMessage = "正在完全发布移动站点！";
		String module = "wcm6_publish";
		String action = "fullyPublish";
		processor.reset();
		this.serviceMap.clear();
		this.serviceMap.put("OBJECTIDS", nSiteId);
		this.serviceMap.put("OBJECTTYPE", WebSite.OBJ_TYPE);
		try {
			this.processor.excute(module, action, this.serviceMap);
		} catch (WCMException e) {
			throw new WCMException("完全发布站点出现异常！");
		}
	}
	
    /**
     * 创建微博、消息推送两个特殊频道、用于发布消息
     * @param nSiteId
     */
    private void createSpecialChannel(int nSiteId, boolean isPushMsgChnl, boolean isWBChnl) throws WCMException {
        // 用于发布消息推送的频道
        if (isPushMsgChnl) {
            // The push-message channel is top-level (parent 0) with LISTTYPE 1, and its outline
            // name list adds the third push-message template name.
            createOneSpecialChannel(m_sPushMsgChnlName, nSiteId, 0, m_sPushMsgChnlPath, m_sPushMsgOutlineTemplateNames, 1);
        }

        // 用于发布微博
        if (isWBChnl) {
            WebSite site = WebSite.findById(nSiteId);
            if (site == null)
                return;
            // 默认创建在网站第一个栏目下
            int nParentId = 0;
            List children = site.getChildren(getLoginUser());
            // The microblog channel goes under the first top-level channel of the new site, or at
            // the top level when the site has no channels.
            if (children.size() > 0) {
                nParentId = ((BaseChannel)children.get(0)).getId();
            }
            //栏目类型（11代表微博）
            createOneSpecialChannel(m_sWBChnlName, nSiteId, nParentId, m_sWBChnlPath, m_sChnlOutlineTemplateNames, 11);
        }
    }

	/**
	 * Creates a new empty channel rather than a clone, marks it publishable, sets LISTTYPE to
	 * nChnlType, gives it a name unique in the site, uses the given data path as is, and sets its
	 * templates by name.
	 */
	private void createOneSpecialChannel(String sChnlName, int nSiteId, int nParentId, String sPagePath, String[] sOutlineTemplateNames, int nChnlType) throws WCMException {
		Channel oChannel = Channel.createNewInstance();
		oChannel.setName(sChnlName);
		oChannel.setDesc(sChnlName);
		oChannel.setSite(nSiteId);
		oChannel.setParent(nParentId);
		oChannel.setCrUser(getLoginUser());
		oChannel.setCanPub(true);
		//栏目类型（11代表微博）
		oChannel.setAttribute("LISTTYPE", nChnlType + "");
		/**
		 * 修改栏目名称
		 */
    	INameGenerator nameGenerator = (INameGenerator) DreamFactory.createObjectById("INameGenerator");
		WCMFilter conFilter = new WCMFilter("","siteid=?","");
		conFilter.addSearchValues(nSiteId);
		String sNewName = nameGenerator.generate(oChannel, "CHNLNAME", oChannel.getName(), conFilter);
		oChannel.setName(sNewName);
		oChannel.save();
		int nNewChnlId = oChannel.getId();
		IPublishElement ele1 = PublishElementFactory.lookupElement(Channel.OBJ_TYPE, nNewChnlId);
		WCMFolderPublishConfig destConfig = new WCMFolderPublishConfig((IPublishFolder)ele1);
		destConfig.setFolderType(Channel.OBJ_TYPE, nNewChnlId);
		destConfig.setDataPath(sPagePath);
		destConfig.canEdit(getLoginUser());
		destConfig.save(getLoginUser());
		//配置栏目模板
		configChannelTemplate(nNewChnlId, nSiteId, sOutlineTemplateNames);
	}
	
	/**
	 * Adds logos to at most the first three top-level channels, matching indexes 0, 1 and 2 to
	 * m_sDefaultLogo; it runs before createSpecialChannel, so the top-level push-message channel
	 * gets none.
	 */
	private void createLogoForLevelOneChnl(int nSiteId) throws WCMException{
		User loginUser = getLoginUser();
		String sTempPath = getMobileDataPath();
		WebSite firstChnl = WebSite.findById(nSiteId);
		List srcChannels = firstChnl.getChildren(loginUser);
		for (int i = 0; i < srcChannels.size(); i ++) {
			Channel newChannel = (Channel)srcChannels.get(i);
			// Stops before index 3, so m_sDefaultLogo, which has three entries, is never read out
			// of range.
			if(i > 2) {
				break;
			}
			createLogoForChnl(newChannel, sTempPath + m_sDefaultLogo[i]);
		}
	}
	
	/**
	 * Copies a bundled image into file storage under a generated name and records a Logo for the
	 * channel; a missing source file is skipped without error.
	 */
	private void createLogoForChnl(Channel channel, String sInputFilePath)  throws WCMException{
		if (!CMyFile.fileExists(sInputFilePath)) {
			return;
		}
		FilesMan mgr = FilesMan.getFilesMan();
		// FilesMan supplies the next file name with prefix U0 and the source file's extension, and
		// mapFilePath supplies its directory; the file is copied there before the Logo row is
		// saved.
		String fileName = mgr.getNextFileName("U0", CMyFile.extractFileExt(sInputFilePath));
		String filePath = mgr.mapFilePath(fileName, 0);
		String sNewFilePath = filePath + fileName;
		try {
			CMyFile.copyFile(sInputFilePath, sNewFilePath);
		} catch (Exception e) {
			throw new WCMException("保存文件[" + sInputFilePath + "]-->[" + sNewFilePath + "]失败！", e);
		}
		Logo oLogo = Logo.createNewInstance();
		oLogo.setHostId(channel.getId());
		oLogo.setHostType(Channel.OBJ_TYPE);
		oLogo.setFileName(fileName);
		oLogo.save();
	}
	
	/**
	 * Returns WCM_PATH followed by app, mobile and data joined with the system separator, ending
	 * in a separator; on Windows, forward slashes are converted first.
	 */
	private String getMobileDataPath() throws WCMException{
		ConfigServer config = ConfigServer.getServer();
		String wcm_path = config.getSysConfigValue("WCM_PATH", "");
		//Windows下将路径中的"/"转换为系统分隔符
		if ("\\".equals(File.separator)) {
			wcm_path = CMyString.replaceStr(wcm_path, "/", File.separator);
		}
		wcm_path = CMyString.setStrEndWith(wcm_path,File.separatorChar);
		if (wcm_path == null || wcm_path.trim().equals("")) {
			throw new WCMException("没有获取到应用所在路径！");
		}
		wcm_path += "app";
		wcm_path += File.separator + "mobile";
		wcm_path += File.separator + "data" + File.separator;
		return wcm_path;
	}
    /*
     * 将指定的栏目创建为移动门户中的栏目
     * @see com.calbedor.components.wcm.mobileportal.IMobilePortalServiceProvider#createMobileChannel(com.calbedor.webframework.context.MethodContext)
     */
	@Override
	public void createMobileChannel(MethodContext context) throws WCMException {
        if (!PluginConfig.isStartMobilePortal()) {
            throw new WCMException("您没有购买移动门户！");
        }
		// This synchronous variant shares the static flag and its lock with createMobilePortal and returns
		// silently while either one is running.
		synchronized (MobilePortalServiceProvider.class) {
			if (BPROCESSING == true)
				return;
			// The flag is set inside the lock, but the work runs outside it on the calling thread;
			// an early return above happens before the try, so the finally below does not run for
			// it.
			BPROCESSING = true;
		}
		User loginUser = getLoginUser();
		int nSrcChannelId = context.getValue("SrcChnlId", 0);
		int nDestHostId = context.getValue("DestHostId", 0);
        int nDestHostType = context.getValue("DestHostType", 0);     
        // ContainChildren defaults to false, so only the channel itself is copied unless children
        // are asked for.
        boolean isContainChildren = context.getValue("ContainChildren", false);
        try {
	        Channel srcChannel = Channel.findById(nSrcChannelId);
			if (srcChannel == null){
				throw new WCMException("无法找到id为【" + nSrcChannelId + "】的栏目.");
			}
			//检查权限
			if (!AuthServer.hasRight(loginUser, srcChannel, 13)) {
				throw new WCMException("对不起，您[" + loginUser.getName() + "]没有权限从栏目[" + srcChannel.getName() + "]创建移动栏目.");
			}
			BaseChannel destHost = null;
			WebSite destSite = null;
			// DestHostType chooses a site or a channel host; any other type leaves destSite null
			// and fails below.
			if (WebSite.OBJ_TYPE == nDestHostType) {
			    destSite = WebSite.findById(nDestHostId);
			    destHost = destSite;
			} else if (Channel.OBJ_TYPE == nDestHostType) {
	            destHost = Channel.findById(nDestHostId);
	            if (destHost == null){
					throw new WCMException("无法找到id为【" + nDestHostId + "】的栏目.");
				}
	            destSite = destHost.getSite();
			}
			
			if (destSite == null) {
				throw new WCMException("无法找到id为【" + nDestHostId + "】的站点.");
			}
			//检查权限
			if (!AuthServer.hasRight(loginUser, destHost, 11)) {
				throw new WCMException("对不起，您[" + loginUser.getName() + "]没有权限在[" + destHost.getName() + "]上创建栏目.");
			}
			
			setDocSynTime(context.getValue("DocSDate"));
			//6.create mobile channel
	        int nNewChnlId = makeChnlSelfAndchildren(destHost, srcChannel, destSite.getId(), null, isContainChildren);
	        Channel oNewChnl = Channel.findById(nNewChnlId);
	        // An ignored source gives id 0; when no channel is found, the method returns without
	        // publishing, and the finally still resets the shared state.
	        if (oNewChnl == null) {
	        	return;
	        }
	        //fully publish channel
		        m_sMessage = "正在完全发布移动栏目！";
				String module = "wcm6_publish";
				String action = "fullyPublish";
				processor.reset();
				this.serviceMap.clear();
				this.serviceMap.put("OBJECTIDS", nNewChnlId);
				this.serviceMap.put("OBJECTTYPE", Channel.OBJ_TYPE);
				try {
					this.processor.excute(module, action, this.serviceMap);
				} catch (WCMException e) {
					throw new WCMException("完全发布栏目出现异常！");
				}
		} catch (Exception e) {
			// Every failure, including the checks above, is rethrown wrapped in one general
			// message with the cause kept.
			throw new WCMException("创建移动门户栏目出现异常!", e);
		} finally {
			BPROCESSING = false;
			m_sMessage  = "-1";
			m_sDocSDate = ""; 
		}
		
	}
	/*
     * 获取当前处理消息
     * @see com.calbedor.components.wcm.mobileportal.IMobilePortalServiceProvider#getCurrMessage(com.calbedor.webframework.context.MethodContext)
     */
    @Override
	public String getCurrMessage(final MethodContext context) {
		// Returns the shared static text, so any caller sees the progress of whichever run is
		// active; "-1" means the last run has ended.
		return m_sMessage;
	}
	
    /*
     * 是否可以创建移动门户
     * @see com.calbedor.components.wcm.mobileportal.IMobilePortalServiceProvider#isCanCreateMobile(com.calbedor.webframework.context.MethodContext)
     */
    @SuppressWarnings("deprecation")
	@Override
	public boolean isCanCreateMobile(final MethodContext context) throws WCMException {
		if(!PluginConfig.isStartMobilePortal()){
			return false;
		}
		// Channels qualify only when normal, not search-only and in a non-mobile site, and sites
		// only when they are not mobile; any other object type, including 0, returns true.
		int nObjectid = context.getValue("ObjectId", 0);
		int nObjectType = context.getValue("ObjectType", 0);
		if (nObjectType == Channel.OBJ_TYPE) {
			Channel channel = Channel.findById(nObjectid);
			if (channel == null) {
				return false;
			}
			//排除非普通栏目、仅本级搜索栏目
			if (channel.getType() != 0 || channel.isOnlySearch()) {
				return false;
			}
			WebSite site = channel.getSite();
			if (site == null || site.isMobile()) {
				return false;
			}
		} else if (nObjectType == WebSite.OBJ_TYPE) {
			WebSite site = WebSite.findById(nObjectid);
			if (site == null || site.isMobile()) {
				return false;
			}
		}
		return true;
	}
	
    /**
     * Reads the user bound to the current thread's context; inside the background run this is the
     * user set by initContext.
     */
    private User getLoginUser() {
        return ContextHelper.getLoginUser();
    }
}
