/*
 * Creates a mobile copy of an existing site, or of one channel subtree, and publishes it.
 * createMobilePortal checks licence, admin rights and the source id, then starts a thread that
 * runs these steps in order: clone the site and set its publish config, import the template zip,
 * assign site templates, recursively clone channels (each with its own publish path, templates and
 * document sync), add logos, add the optional push and microblog channels, and fully publish.
 * createMobileChannel does the subtree variant on the caller's thread. The static BPROCESSING flag
 * lets one job run at a time, and the static m_sMessage carries progress for getCurrMessage. The
 * template cache is static, while processor and serviceMap belong to the instance and are reset
 * before each service call.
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

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class MobilePortalServiceProvider implements IMobilePortalServiceProvider
{
    // The Log4j Logger
    private static Logger logger = Logger.getLogger(MobilePortalServiceProvider.class);

    // 标识程序当前是否正在处理创建移动门户操作
    private static boolean BPROCESSING   = false;

    /**
     * Start date (yyyy-MM-dd) for document sync. setDocSynTime sets it, setChannelSyn sends it as
     * DOCSDATE, and each job's finally block resets it to "".
     */
    private String m_sDocSDate = "";
    
    /**
     * True when the request's TemplateFlag equals m_sWJBTemplateFlag. It selects the formatted
     * detail template in getDetailTemplateId and the alternate LISTTYPE rules in
     * setChannelListType, so it must be set before either runs.
     */
    private boolean m_bWJBhd = false;

    /**
     * Copies the source channel's metadata view binding onto each cloned channel in
     * makeOneMobileChannel.
     */
    private IMetaViewEmployerMgr m_oMetaViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory.createObjectById("IMetaViewEmployerMgr");

    /**
     * Joined with commas (e.g. "1,2,10,...") for the site's STATUSESCANDOPUB and for the sync
     * rule's STATUSES and STATUSESASS.
     */
    private int[] m_nStatusOfCanPub = new int[] { 1, 2, 10, 16, 15, 18, 1027, 21, 22 };

    /**
     * Shared across instances and calls. It is filled lazily by getSiteAllTemplates and set to
     * null by importTemplate and createMobileChannel so the next lookup reloads.
     */
    private static Templates m_oTemplats   = null;

    /**
     * Element 0 is listed first in the site's outline id list and the remaining names follow; see
     * getSiteOutLineTemplatesIds.
     */
    public static String[] m_sSiteOutlineTemplateNames = { "浏览器-站点首页", "站点辅助模板" };

    /**
     * Outline names for cloned channels and the microblog channel. Element 0 comes first in the id
     * list.
     */
    public static String[] m_sChnlOutlineTemplateNames = { "浏览器-栏目通用概览", "栏目辅助模板" };

    /**
     * The same as the channel outline names plus one extra template, used only for the push
     * message channel.
     */
    public static String[] m_sPushMsgOutlineTemplateNames = { "浏览器-栏目通用概览", "栏目辅助模板", "消息推送最新时间" };
    
    /**
     * Split on the comma: index 0 is used normally, and index 1 when m_bWJBhd is set.
     */
    public static String m_sDetailTemplateNames = "文档详细信息不带格式,文档详细信息带格式";

    // 消息推送栏目
    public static String m_sPushMsgChnlName = "消息推送";

    /**
     * Fixed publish data path for the push channel. Unlike cloned channels, it is not passed
     * through the name generator.
     */
    public static String m_sPushMsgChnlPath = "notify";

    // 微博栏目
    public static String m_sWBChnlName = "官方微博";

    /**
     * Fixed publish data path for the microblog channel, also used as-is.
     */
    public static String m_sWBChnlPath = "WEIBO";

    // 移动门户一级栏目默认图标
    public static String[] m_sDefaultLogo = { "home.png", "service.png", "hot.png" };
    
    // 导入的模板文件名
    public static String m_sTemplateFile = "TEMPLATE--MOBILEPORTAL";
    /**
     * The suffix importTemplate inserts before ".zip" to find a variant package, and the value
     * TemplateFlag is compared with to set m_bWJBhd.
     */
    private static String m_sWJBTemplateFlag = "--iPad4wjb";
    
    /**
     * Assigns outline and detail templates to a publish folder (site or channel). It is created
     * once in the constructor.
     */
    private TemplateEmployMgr m_oEmployMgr = null;

    // 访问Service的代理接口
    private JSPRequestProcessor processor;

    /**
     * Parameter map for processor.excute. It is shared by every service call in this class, so
     * each call clears it and resets processor before filling it.
     */
    private HashMap serviceMap;

    // 当前执行的界面信息
    private static String m_sMessage = "";

    /**
     * Builds the per-instance helpers. Note that m_sDocSDate and m_bWJBhd live on the instance,
     * while the busy flag and message are static.
     */
    public MobilePortalServiceProvider()
    {
        m_oEmployMgr = (TemplateEmployMgr) DreamFactory.createObjectById("TemplateEmployMgr");
        
        // 设置访问Service的代理接口
        processor = new JSPRequestProcessor(null, null);
        serviceMap = new HashMap();
    }

    /**
     * Validates the request on the caller's thread and then returns at once; the build runs
     * asynchronously. Licence, admin and site-id failures throw here, but a build already in
     * progress makes this return with no error.
     */
    public void createMobilePortal(final MethodContext context) throws CMyException
    {

        if (!PluginConfig.isStartMobilePortal())
        {
            throw new WCMException("您没有购买移动门户！");
        }

        // Captured as final so the worker thread can install the same user into its own context,
        // because every later getLoginUser call reads ContextHelper on the running thread.
        final User loginUser = getLoginUser();
        if (!loginUser.isAdministrator())
        {
            throw new WCMException("您不是系统管理员，不能创建移动门户站点！");
        }

        // A missing SrcSiteId defaults to 0 and is rejected below, as is any negative id.
        int nSrcSiteId = context.getValue("SrcSiteId", 0);
        if (nSrcSiteId <= 0)
        {
            throw new WCMException("传入的站点ID必须大于0！");
        }
        
        WebSite oSite = WebSite.findById(nSrcSiteId);
        if (oSite == null)
        {
            throw new WCMException("传入的站点Id【" + nSrcSiteId + "】无效.");
        }

        // The busy flag is read and set under this lock before the worker thread starts, and the
        // finally block clears it. A second request that arrives while it is set
        // returns silently with no error.
        synchronized (MobilePortalServiceProvider.class)
        {
            if (BPROCESSING)
                return;
            BPROCESSING = true;

            // 移动门户创建操作采用异步模式处理
            new Thread()
            {
                public void run()
                {
                    // Without this, getLoginUser would return nothing on the new thread, and saves
                    // and child lookups that take the user would lack it.
                    ContextHelper.initContext(loginUser);
                    BPROCESSING = true;
                    try
                    {
                        // Must run before makeMobileChnls, because setChannelSyn reads m_sDocSDate
                        // for each cloned channel.
                        setDocSynTime(context.getValue("DocSDate"));
                        int newSiteId = createSite(nSrcSiteId);

                        String templateFlag = context.getValue("TemplateFlag");
                        // Set before importTemplate and the channel cloning, because both detail
                        // template choice and list type depend on it.
                        m_bWJBhd = m_sWJBTemplateFlag.equals(templateFlag);
                        // Import comes before configSiteTemplate because templates are then looked
                        // up by name in the new site, and importTemplate nulls the cache so stale
                        // templates are not reused.
                        importTemplate(newSiteId, templateFlag);
                        configSiteTemplate(newSiteId);

                        // Comma-separated source channel ids. These channels, and so their whole
                        // subtrees, are not cloned.
                        String delChnlIds = context.getValue("DelChnlIds");
                        makeMobileChnls(nSrcSiteId, newSiteId, delChnlIds);

                        // Both flags default to true when absent from the request.
                        boolean bCreateOfficialWB = context.getValue("CreateOfficialWB", true);
                        boolean bCreatePushMsg = context.getValue("CreatePushMsg", true);

                        // Runs before createSpecialChannel, so the push channel, which is added at
                        // top level afterwards, is not yet a child and gets no default logo.
                        createLogoForLevelOneChnl(newSiteId);
                        createSpecialChannel(newSiteId, bCreatePushMsg, bCreateOfficialWB);

                        // Publishing is last so the site, all channels and the synced documents
                        // exist first.
                        fullPublishSite(newSiteId);
                    }
                    catch (Exception e)
                    {
                        logger.error("创建移动门户出现异常!", e);
                    }
                    finally
                    {
                        BPROCESSING = false;
                        // "-1" tells getCurrMessage pollers that the job has ended, whether it
                        // succeeded or failed.
                        MobilePortalServiceProvider.m_sMessage = "-1";
                        m_sDocSDate = "";
                        ContextHelper.clear();
                    }
                }
            }.start();
        }
    }

    /**
     * 设置数据同步的起始日期
     * @param sDocSDate
     */
    private void setDocSynTime(String sDocSDate) throws CMyException
    {
        // An empty date defaults to the current time shifted by -10 in the field selected by code
        // 1, formatted as yyyy-MM-dd.
        if (CMyString.isEmpty(sDocSDate))
        {
            CMyDateTime cTempTime = CMyDateTime.now();
            m_sDocSDate = cTempTime.dateAdd(1, -10).toString("yyyy-MM-dd");
        }
        else
        {
            CMyDateTime cTempTime = new CMyDateTime();
            // A supplied date is parsed with the same pattern and re-formatted, so the stored
            // value is always in yyyy-MM-dd form.
            cTempTime.setDateTimeWithString(sDocSDate, "yyyy-MM-dd");
            m_sDocSDate = cTempTime.toString("yyyy-MM-dd");
        }
    }
    
    // 创建移动门户站点
    private int createSite(int nSrcSiteId) throws WCMException
    {
        // Re-reads the source site, so this step also fails cleanly if the site vanished after
        // createMobilePortal's check.
        m_sMessage = "正在创建移动站点";
        WebSite oSrcSite = WebSite.findById(nSrcSiteId);
        if (oSrcSite == null)
        {
            throw new WCMException("传入的站点Id【" + nSrcSiteId + "】无效.");
        }

        // 复制站点
        WebSite mobileSite = (WebSite) oSrcSite.cloneToNewObj();
        // The clone keeps the source's fields. "News" becomes "News-mobile", and the generator
        // below then makes that name unique among sites.
        mobileSite.setName(mobileSite.getName() + "-mobile");
        INameGenerator oNameGenerator = (INameGenerator) DreamFactory.createObjectById("INameGenerator");
        // 先组织名称唯一性
        String sMobileSiteName = oNameGenerator.generate(mobileSite, "SITENAME", mobileSite.getName());
        mobileSite.setName(sMobileSiteName);
        mobileSite.setDesc(mobileSite.getDesc() + "-移动门户");
        // The clone's order is one more than the source's.
        mobileSite.setOrder(mobileSite.getOrder() + 1);

        // Marks the site as mobile; isCanCreateMobile and isMobileObject both test this flag.
        mobileSite.setMobile(true);
        mobileSite.setCrUser(getLoginUser());
        mobileSite.save(getLoginUser());

        int nMobileSiteId = mobileSite.getId();

        // 设置站点的发布信息
        IPublishElement oPublishElement = PublishElementFactory.lookupElement(103,
                nSrcSiteId);
        WCMFolderPublishConfig oFolderPublishConfig = new WCMFolderPublishConfig((IPublishFolder) oPublishElement);

        String sSrcRootDomain = oFolderPublishConfig.getRootDomain();
        String sSrcDataPath = oFolderPublishConfig.getDataPath();
        // A trailing "/" is dropped first, so that the next line cuts off the last path segment
        // instead of an empty one.
        if (sSrcRootDomain.lastIndexOf("/") == (sSrcRootDomain.length() - 1))
        {
            sSrcRootDomain = sSrcRootDomain.substring(0, sSrcRootDomain.length() - 1);
        }
        // Keeps everything up to and including the last "/". For example, "a/b/www" gives "a/b/",
        // and the new data path is appended to it for ROOTDOMAIN.
        String sDomainPath = sSrcRootDomain.substring(0, sSrcRootDomain.lastIndexOf("/") + 1);

        // 生成唯一的发布数据路径
        FolderPublishConfig oPublishCfg = FolderPublishConfig.createNewInstance();
        // The filter limits the uniqueness check to site-level publish configs. Source path "www"
        // gives base "wwwmobile", adjusted by the generator if already taken.
        WCMFilter oFilter = new WCMFilter("", "FolderType=?", "");
        oFilter.addSearchValues(103);
        String sDataPath = oNameGenerator.generate(oPublishCfg, "DataPath", sSrcDataPath + "mobile", oFilter);

        // 保存站点发布配置信息URL
        String sServiceId = "wcm6_publish";
        String sMethodName = "saveSitePublishConfig";
        processor.reset();
        serviceMap.clear();
        // The publish service receives the new site's id. Its fixed language and encoding values
        // go into the new site's publish config.
        serviceMap.put("OBJECTID", nMobileSiteId);
        serviceMap.put("SITETYPE", mobileSite.getType());
        serviceMap.put("DATAPATH", sDataPath);
        serviceMap.put("SITELANGUAGE", "8");
        serviceMap.put("PAGEENCODING", "UTF-8");
        // 发布域名
        serviceMap.put("ROOTDOMAIN", sDomainPath + sDataPath);
        // 可发布的状态
        serviceMap.put("STATUSESCANDOPUB", CMyString.join(m_nStatusOfCanPub, ","));
        serviceMap.put("STATUSIDAFTERMODIFY", "1");
        try
        {
            // Service failures are rethrown wrapped, which ends the worker thread's steps.
            processor.excute(sServiceId, sMethodName, serviceMap);
        }
        catch (WCMException e)
        {
            throw new WCMException("创建站点发布信息出现异常！", e);
        }

        return nMobileSiteId;
    }

    /**
     * 导入移动门户模板到指定站点
     *
     * @throws CMyException
     */
    private void importTemplate(final int nSiteId, String sTemplateFlag) throws CMyException
    {
        // Looks for packages under getMobileDataPath(), copies the chosen zip into a scratch
        // folder, asks the template service to import the copy into the site, and then deletes the
        // scratch folder.
        m_sMessage = "正在导入站点模板";

        String sTempleDir = getMobileDataPath();
        String sTemplateFileName = m_sTemplateFile + ".zip";
        String sBakTemplateFile = m_sTemplateFile + "_bak.zip";
        // The flagged package (e.g. base name + "--iPad4wjb" + ".zip") is used only if that file
        // exists; otherwise the default package and backup name stay.
        if (!CMyString.isEmpty(sTemplateFlag))
        {
            if (CMyFile.fileExists(sTempleDir + m_sTemplateFile + sTemplateFlag + ".zip"))
            {
                sTemplateFileName = m_sTemplateFile + sTemplateFlag + ".zip";
                sBakTemplateFile = m_sTemplateFile + sTemplateFlag + "_bak.zip";
            }
        }
        String sTemplateFilePath = sTempleDir + sTemplateFileName;
        // The scratch directory sits next to the zip, named after it with "datatemp" appended, and
        // is created with parents if missing.
        String sTemplatePathTmp = sTemplateFilePath  + "datatemp";
        if (!CMyFile.fileExists(sTemplatePathTmp))
        {
            CMyFile.makeDir(sTemplatePathTmp, true);
        }
        String sSrcFileName = sTemplatePathTmp + File.separator + sBakTemplateFile;
        
        try
        {
            if (!CMyFile.fileExists(sTemplateFilePath))
            {
                throw new WCMException("移动门户的模板文件包不存在！【" + sTemplateFilePath + "】");
            }
            // 先将模板文件复制到临时目录
            CMyFile.copyFile(sTemplateFilePath, sSrcFileName);
            // 导入移动门户模板
            String sServiceId = "wcm6_template";
            String sMethodName = "importTemplates";
            processor.reset();
            serviceMap.clear();
            serviceMap.put("IMPORTFILE", sSrcFileName); // 将源文件拷贝到临时文件夹后的地址
            serviceMap.put("SRCFILENAME", "TEMPLATE--MOBILEPORTAL.zip"); // 源文件名称
            serviceMap.put("IMPORTMODE", 1);
            serviceMap.put("PICMODE", 1);
            // The import targets the new site (host type 103).
            serviceMap.put("HOSTID", nSiteId); // 站点id
            serviceMap.put("HOSTTYPE", 103); // 站点type
            serviceMap.put("FILEENCODE", "UTF-8"); // 模板文件编码格式
            
            processor.excute(sServiceId, sMethodName, serviceMap);
        }
        catch (WCMException e)
        {
            throw new WCMException("导入模板出现异常！", e);
        } finally
        {
            // In finally, so the scratch directory is removed whether the import succeeds or
            // throws.
            CMyFile.deleteDir(sTemplatePathTmp);
        }

        // 清除模板
        m_oTemplats = null;
    }
    
    // 配置站点外观模板
    private void configSiteTemplate(int siteId) throws WCMException
    {
        // Looks up the new site's outline template ids by name and assigns them to the site's
        // publish folder.
        m_sMessage = "正在配置站点模板";
        // 站点外观模板
        String sTemplateIds = getSiteOutLineTemplatesIds(siteId);
        IPublishElement oPublishElement = PublishElementFactory.lookupElement(103, siteId);
        m_oEmployMgr.setOutlineTemplates((IPublishFolder) oPublishElement, sTemplateIds, false);
    }

    // 获取站点下的所有模板
    private Templates getSiteAllTemplates(int nSiteId) throws WCMException
    {
        // The cache is static and is not keyed by site id. After the first load, calls for any
        // site id return the same list until importTemplate or createMobileChannel resets it.
        if (m_oTemplats != null)
            return m_oTemplats;

        // Reached only when the cache is empty. The site's templates are then read through the
        // template manager and stored for later calls.
        IPublishFolder oPublishFolder = (IPublishFolder) PublishElementFactory.lookupElement(103, nSiteId);
        TemplateMgr oTemplateMgr = (TemplateMgr) DreamFactory.createObjectById("TemplateMgr");
        m_oTemplats = oTemplateMgr.getManagedTemplates(oPublishFolder, -1, null, true);
        return m_oTemplats;
    }

    // 获取站点外观模板Ids
    private String getSiteOutLineTemplatesIds(int nSiteId) throws WCMException
    {
        Templates oTemplets = getSiteAllTemplates(nSiteId);
        StringBuffer oSiteTemplateIds = new StringBuffer();
        for (int i = 0; i < oTemplets.size(); i++)
        {
            Template oTemplate = (Template) oTemplets.getAt(i);
            String sTemplateName = oTemplate.getName();
            if (m_sSiteOutlineTemplateNames[0].equals(sTemplateName))
            {
                oSiteTemplateIds.append(oTemplate.getId());
            }
        }

        for (int i = 0; i < oTemplets.size(); i++)
        {
            Template oTemplate = (Template) oTemplets.getAt(i);
            String sTemplateName = oTemplate.getName();

            // Starts at 1 because element 0 was handled by the first loop.
            for (int j = 1; j < m_sSiteOutlineTemplateNames.length; j++)
            {

                if (m_sSiteOutlineTemplateNames[j].equals(sTemplateName))
                {
                    // The first id found gets no leading comma.
                    if (CMyString.isEmpty(oSiteTemplateIds.toString()))
                    {
                        oSiteTemplateIds.append(oTemplate.getId());
                    }
                    else
                    {
                        oSiteTemplateIds.append("," + oTemplate.getId());
                    }

                    // One template name matches at most one entry, so the inner loop can stop.
                    break;
                }
            }
        }
        return oSiteTemplateIds.toString();
    }

    // 获取栏目概览模板Ids
    private String getChannelOutLineTemplatesIds(int nSiteId, String[] outlineTemplateNames) throws WCMException
    {
        Templates oTemplets = getSiteAllTemplates(nSiteId);
        StringBuffer oSiteTemplateIds = new StringBuffer();
        for (int i = 0; i < oTemplets.size(); i++)
        {
            Template oTemplate = (Template) oTemplets.getAt(i);
            String sTemplateName = oTemplate.getName();
            if (outlineTemplateNames[0].equals(sTemplateName))
            {
                oSiteTemplateIds.append(oTemplate.getId());
            }
        }

        for (int i = 0; i < oTemplets.size(); i++)
        {
            Template oTemplate = (Template) oTemplets.getAt(i);
            String sTemplateName = oTemplate.getName();
            for (int j = 1; j < outlineTemplateNames.length; j++)
            {

                if (outlineTemplateNames[j].equals(sTemplateName))
                {
                    if (CMyString.isEmpty(oSiteTemplateIds.toString()))
                    {
                        oSiteTemplateIds.append(oTemplate.getId());
                    }
                    else
                    {
                        oSiteTemplateIds.append("," + oTemplate.getId());
                    }

                    break;
                }
            }
        }
        return oSiteTemplateIds.toString();
    }
    
    // 获得文档详情模板
    private int getDetailTemplateId(int nSiteId) throws WCMException
    {
        Templates oTemplets = getSiteAllTemplates(nSiteId);
        int nTemplateId = 0;
        String[] sDetailTemplateName = m_sDetailTemplateNames.split(",");

        for (int i = 0; i < oTemplets.size(); i++)
        {
            Template oTemplate = (Template) oTemplets.getAt(i);
            String sTemplateName = oTemplate.getName();
            if(m_bWJBhd)
            {
                if (sTemplateName.equals(sDetailTemplateName[1]))
                {
                    nTemplateId = oTemplate.getId();
                }
            }
            else
            {
                if (sTemplateName.equals(sDetailTemplateName[0]))
                {
                    nTemplateId = oTemplate.getId();
                }
            }

            // Stops at the first match, so with duplicate names the earliest template in the list
            // wins.
            if (nTemplateId > 0)
            {
                break;
            }
        }
        return nTemplateId;
    }

    // 创建移动栏目
    private void makeMobileChnls(int srcSiteId, int mobileSiteId, String excludeChnlIds) throws CMyException
    {
        User loginUser = getLoginUser();
        int[] excludeChnlIdArray = null;
        if (!CMyString.isEmpty(excludeChnlIds))
        {
            excludeChnlIdArray = CMyString.splitToInt(excludeChnlIds, ",");
        }
        // 站点栏目
        int nSite = srcSiteId;
        WebSite oSite = WebSite.findById(nSite);
        List oChannels = oSite.getChildren(loginUser);
        for (int j = 0; j < oChannels.size(); j++)
        {
            // A null parent makes each clone top-level in the mobile site (parent id 0).
            makeChnlSelfAndchildren(null, (Channel) oChannels.get(j), mobileSiteId, excludeChnlIdArray, true);
        }

    }

    // 复制栏目树
    private int makeChnlSelfAndchildren(BaseChannel channel, Channel oSrcChannel, int mobileSiteId, int[] excludeChnlIdArray, boolean containChildren) throws CMyException
    {
        if (oSrcChannel == null)
            return 0;

        if (isIgnore(oSrcChannel, excludeChnlIdArray))
        {
            return 0;
        }

        Channel newChnl = makeOneMobileChannel(channel, oSrcChannel, mobileSiteId, excludeChnlIdArray);

        if (containChildren)
        {
            // Children are read from the source tree, not the clone. The same exclusion array is
            // passed down at every level.
            List oChildren = oSrcChannel.getChildren(getLoginUser());
            // 对子栏目进行循环处理
            for (int j = 0; j < oChildren.size(); j++)
            {
                makeChnlSelfAndchildren(newChnl, (Channel) oChildren.get(j), mobileSiteId, excludeChnlIdArray, containChildren);
            }
        }

        return newChnl.getId();
    }

    /**
     * True when at least one child would be cloned, i.e. not ignored. setChannelListType uses it
     * to give top-level channels a different list type.
     */
    private boolean isContainChildren(Channel oChannel, int[] excludeChnlIdArray) throws WCMException
    {
        List childrenList = oChannel.getChildren(ContextHelper.getLoginUser(), 0);
        int iChannelsCount = childrenList.size();
        for (int i = 0; i < iChannelsCount; i++)
        {
            Channel oChildChannel = (Channel) childrenList.get(i);
            if (!isIgnore(oChildChannel, excludeChnlIdArray))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Skips channels whose type is not 0, search-only channels, and ids in the exclusion array.
     * With a null array, only the first two tests apply.
     */
    private boolean isIgnore(Channel oChannel, int[] excludeChnlIdArray)
    {
        if (0 != oChannel.getType())
        {
            return true;
        }
        if (oChannel.isOnlySearch())
        {
            return true;
        }

        int nId = oChannel.getId();

        if (excludeChnlIdArray == null)
        {
            return false;
        }
        
        for (int i = 0; i < excludeChnlIdArray.length; i++)
        {
            if (excludeChnlIdArray[i] == nId)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Clones one channel into the mobile site, in this order: unique name, parent, list type,
     * fixed pages, save, metadata view, unique publish path, templates, document sync. Every step
     * after save needs the new id.
     */
    private Channel makeOneMobileChannel(BaseChannel oParent, Channel oSrcChannel, int nMobileSiteId, int[] excludeChnlIdArray) throws CMyException
    {
        Channel newChannel = (Channel) oSrcChannel.cloneToNewObj();
        m_sMessage = "正在为栏目【" + newChannel.getName() + "】创建移动栏目";
        newChannel.setSite(nMobileSiteId);
        INameGenerator oNameGenerator = (INameGenerator) DreamFactory.createObjectById("INameGenerator");

        // 先处理栏目名称的唯一性
        WCMFilter oFilter = new WCMFilter("", "siteid=?", "");
        oFilter.addSearchValues(nMobileSiteId);
        // The generator checks the name against channels of the mobile site only (siteid filter).
        String sMobileChannelName = oNameGenerator.generate(newChannel, "CHNLNAME", newChannel.getName(), oFilter);
        newChannel.setName(sMobileChannelName);

        int nParentId = 0;
        // A WebSite parent, as passed from createMobileChannel for type 103, is not a Channel, so
        // the clone becomes top-level.
        if (oParent != null && oParent instanceof Channel)
            nParentId = oParent.getId();

        newChannel.setParent(nParentId);

        // Runs before save so the attribute is stored with the channel. In the non-default branch
        // it counts the site's existing channels, and this one is not yet among them.
        setChannelListType(oSrcChannel, newChannel, nParentId, excludeChnlIdArray);
        
        // 创建这个栏目
        newChannel.setCrUser(getLoginUser());

        // 设置一些属性
        newChannel.setPropertyWithString("ContentAddEditPage", "../document/document_addedit.jsp");
        newChannel.setPropertyWithString("ContentShowPage", "../document/document_detail.jsp");
        newChannel.setPropertyWithString("ContentListPage", "../document/document_list.html");
        newChannel.setQuery("");

        // The save assigns the id used below for the publish folder, templates and sync.
        newChannel.save();
        
        MetaView oView = m_oMetaViewEmployerMgr.getViewOfEmployer(oSrcChannel);
        if (oView != null)
        {
            m_oMetaViewEmployerMgr.setEmployer(getLoginUser(), newChannel, oView);
        }

        int nNewChannelId = newChannel.getId();

        // The source channel's data path is the base, and the generator makes it unique among
        // channel-level configs (FolderType 101).
        IPublishElement oPublishElement = PublishElementFactory.lookupElement(101, oSrcChannel.getId());
        WCMFolderPublishConfig oFolderPublishConfig = new WCMFolderPublishConfig((IPublishFolder) oPublishElement);
        String sSrcDataPath = oFolderPublishConfig.getDataPath();

        // 生成唯一的发布数据路径
        FolderPublishConfig oPublishCfg = FolderPublishConfig.createNewInstance();
        WCMFilter oFilter1 = new WCMFilter("", "FolderType=?", "");
        oFilter1.addSearchValues(101);
        String sDataPath = oNameGenerator.generate(oPublishCfg, "DataPath", sSrcDataPath, oFilter1);

        // 设置发布数据路径
        oPublishElement = PublishElementFactory.lookupElement(101, nNewChannelId);
        oFolderPublishConfig = new WCMFolderPublishConfig((IPublishFolder) oPublishElement);
        oFolderPublishConfig.setFolderType(101, nNewChannelId);
        oFolderPublishConfig.setDataPath(sDataPath);
        oFolderPublishConfig.canEdit(getLoginUser());
        oFolderPublishConfig.save(getLoginUser());

        // 设置模板为移动概览
        m_sMessage = "正在为栏目【" + newChannel.getName() + "】的移动栏目配置模板";
        // Uses the mobile site's template cache, which was loaded after the import, so it resolves
        // the imported templates.
        configChannelTemplate(nNewChannelId, nMobileSiteId, m_sChnlOutlineTemplateNames);

        // 同步数据
        m_sMessage = "正在为栏目【" + newChannel.getName() + "】同步数据";
        // Links the source channel to the clone so its published documents are copied over.
        setChannelSyn(oSrcChannel.getId(), nNewChannelId);

        return newChannel;
    }

    // 设置栏目列表类型
    private void setChannelListType(Channel oSrcChannel, Channel newChannel, int nParentId, int[] excludeChnlIdArray) throws WCMException
    {
        if(m_bWJBhd)
        {
            if(nParentId== 0)
            {
                WebSite oSite = newChannel.getSite();
                // This counts the first-level channels that already exist in the mobile site,
                // not including the one being created, since it is not saved yet.
                // Layout 6 is used when it is the only one, and 5 otherwise.
                int nLevel1ChnlCount = oSite.getChildren(getLoginUser()).size();
                if(nLevel1ChnlCount ==0)
                {
                    newChannel.setAttribute("LISTTYPE", "6");
                }
                else
                {
                    newChannel.setAttribute("LISTTYPE", "5");
                }
            }
            else
            {
                // The parent was saved earlier in the pre-order walk, so it can be found by id
                // here.
                Channel oParentChannel = (Channel)Channel.findById(nParentId);
                if(oParentChannel.getParentId() == 0 && oParentChannel.getChildren(getLoginUser()).size()==0)
                {
                    newChannel.setAttribute("LISTTYPE", "13");
                }
                else
                {
                    newChannel.setAttribute("LISTTYPE", "1");
                }
            }

        }
        else
        {
            boolean isContainChildren = isContainChildren(oSrcChannel, excludeChnlIdArray);
            // 一级栏目按是否存在子栏目设置列表类型
            if (nParentId == 0)
            {
                if (isContainChildren)
                {
                    newChannel.setAttribute("LISTTYPE", "0");
                }
                else
                {
                    newChannel.setAttribute("LISTTYPE", "1");
                }
            }
            else
            {
                newChannel.setAttribute("LISTTYPE", "1");
            }
        }
    }

    /**
     * Makes two service calls. The first creates a publish-type sync rule from the old channel to
     * the new one with the shared status list and returns its id; the second runs that rule over
     * existing content.
     */
    private void setChannelSyn(int oldChannelId, int newChannelId) throws CMyException
    {
        String sServiceId = "wcm6_documentSyn";
        String sMethodName = "save";
        processor.reset();
        serviceMap.clear();
        serviceMap.put("ObjectId", 0);
        serviceMap.put("CHANNELID", oldChannelId);
        serviceMap.put("DSTCHANNELIDS", newChannelId);
        serviceMap.put("CHANNELASTARGET", false);
        // SDATE is formatted from the current time before any shift. EDATE and DOCEDATE are
        // formatted from the object returned by dateAdd(1, -10), and DOCSDATE comes from
        // setDocSynTime.
        CMyDateTime cTempTime = CMyDateTime.now();
        String sDocDStartDate = cTempTime.toString("yyyy-MM-dd");
        CMyDateTime cEndTime = cTempTime.dateAdd(1, -10);
        String sDocDEndDate = cEndTime.toString("yyyy-MM-dd");
        cTempTime.dateAdd(1, 20);
        String sDocDEndDate1 = cEndTime.toString("yyyy-MM-dd");
        serviceMap.put("SDATE", sDocDStartDate);
        serviceMap.put("EDATE", sDocDEndDate1);
        serviceMap.put("DOCSDATE", m_sDocSDate);
        serviceMap.put("DOCEDATE", sDocDEndDate);
        serviceMap.put("SYNTYPES", "PUBLISH");
        serviceMap.put("ATTRIBUTE", "TransmitType=3");
        serviceMap.put("TRANSMITTYPEASS", "3");
        serviceMap.put("OPERAFTER", "1");
        serviceMap.put("STATUSES", CMyString.join(m_nStatusOfCanPub, ","));
        serviceMap.put("STATUSESASS", CMyString.join(m_nStatusOfCanPub, ","));

        int nSynId = 0;
        try
        {
            // The service result is cast to Integer, so the service must return one here.
            nSynId = ((Integer) processor.excute(sServiceId, sMethodName, serviceMap)).intValue();
        }
        catch (WCMException e)
        {
            throw new WCMException("创建文档同步出现异常！", e);
        }

        // An id of 0 or less means no rule was created, so there is nothing to run and the method
        // returns without error.
        if (nSynId <= 0)
        {
            return;
        }

        sServiceId = "wcm61_docsyn";
        sMethodName = "synUndoContent";
        processor.reset();
        serviceMap.clear();
        // The second call gets only the new rule's id.
        serviceMap.put("ObjectIds", nSynId);
        try
        {
            processor.excute(sServiceId, sMethodName, serviceMap);
        }
        catch (WCMException e)
        {
            throw new WCMException("同步文档数据出现异常！", e);
        }
    }

    /**
     * Assigns outline templates by name list, then the detail template. The detail id may be 0
     * when no detail template name matched.
     */
    private void configChannelTemplate(int nNewChannelId, int siteId, final String[] outlineTemplateNames) throws WCMException
    {
        // 移动概览模板
        String sTemplateIds = getChannelOutLineTemplatesIds(siteId, outlineTemplateNames);
        IPublishElement oPublishElement = PublishElementFactory.lookupElement(101, nNewChannelId);
        m_oEmployMgr.setOutlineTemplates((IPublishFolder) oPublishElement, sTemplateIds, false);
        
        // 文档详情模板
        int nTemplateId = getDetailTemplateId(siteId);
        m_oEmployMgr.setDetailTemplate((IPublishFolder) oPublishElement, nTemplateId, false);
    }
    
    /**
     * Fully publishes the whole new site (type 103) through the publish service.
     */
    private void fullPublishSite(int nNewSiteId) throws WCMException
    {
        // 生成所有信息
        m_sMessage = "正在完全发布移动站点！";
        String sServiceId = "wcm6_publish";
        String sMethodName = "fullyPublish";
        processor.reset();
        serviceMap.clear();
        serviceMap.put("OBJECTIDS", nNewSiteId);
        serviceMap.put("OBJECTTYPE", 103);
        try
        {
            processor.excute(sServiceId, sMethodName, serviceMap);
        }
        catch (WCMException e)
        {
            throw new WCMException("完全发布站点出现异常！");
        }
    }

    // 创建特殊的栏目，消息推送和官方微博，栏目不是必须创建的
    private void createSpecialChannel(int nMobileSiteId, boolean bCreatePushMsg, boolean bCreateOfficialWB) throws WCMException
    {
        if (bCreatePushMsg)
        {
            createOneSpecialChannel(m_sPushMsgChnlName, nMobileSiteId, 0, m_sPushMsgChnlPath, m_sPushMsgOutlineTemplateNames, 1);
        }
        if (bCreateOfficialWB)
        {
            WebSite mobileSite = WebSite.findById(nMobileSiteId);
            if (mobileSite == null)
                return;

            int nLevelOneChannelId = 0;
            List channelList = mobileSite.getChildren(getLoginUser());
            // "First" follows the order getChildren returns. With delChnlIds excluding everything,
            // the list may hold only the push channel.
            if (channelList.size() > 0)
            {
                nLevelOneChannelId = ((BaseChannel) channelList.get(0)).getId();
            }
            createOneSpecialChannel(m_sWBChnlName, nMobileSiteId, nLevelOneChannelId, m_sWBChnlPath, m_sChnlOutlineTemplateNames, 11);
        }
    }

    /**
     * Builds a channel from scratch rather than cloning. It keeps the caller's fixed publish path,
     * and only the name is made unique within the site.
     */
    private void createOneSpecialChannel(String oneSpecialChnlName, int nMobileSiteId, int nParentId, String sPublishPath, final String[] outlineTemplateNames, int style) throws WCMException
    {
        Channel channel = Channel.createNewInstance();
        channel.setName(oneSpecialChnlName);
        channel.setDesc(oneSpecialChnlName);
        channel.setSite(nMobileSiteId);
        channel.setParent(nParentId);
        channel.setCrUser(getLoginUser());
        channel.setCanPub(true);
        channel.setAttribute("LISTTYPE", style + "");

        INameGenerator oNameGenerator = (INameGenerator) DreamFactory.createObjectById("INameGenerator");

        WCMFilter oFilter = new WCMFilter("", "siteid=?", "");
        oFilter.addSearchValues(nMobileSiteId);
        // 处理栏目名称的唯一性
        channel.setName(oNameGenerator.generate(channel, "CHNLNAME", channel.getName(), oFilter));

        // The save comes before the publish config, which needs the new id.
        channel.save();

        int nNewChannelId = channel.getId();

        // 设置发布数据路径
        IPublishElement oPublishElement = PublishElementFactory.lookupElement(101, nNewChannelId);
        WCMFolderPublishConfig oFolderPublishConfig = new WCMFolderPublishConfig((IPublishFolder) oPublishElement);
        oFolderPublishConfig.setFolderType(101, nNewChannelId);
        oFolderPublishConfig.setDataPath(sPublishPath);
        oFolderPublishConfig.canEdit(getLoginUser());
        oFolderPublishConfig.save(getLoginUser());

        configChannelTemplate(nNewChannelId, nMobileSiteId, outlineTemplateNames);
    }

    // 为一级栏目创建图标
    private void createLogoForLevelOneChnl(int nMobileSiteId) throws WCMException
    {
        User loginUser = getLoginUser();
        String sResourceDir = getMobileDataPath();
        WebSite oSite = WebSite.findById(nMobileSiteId);
        List oSrcChnls = oSite.getChildren(loginUser);
        int nChnlsCount = oSrcChnls.size();
        for (int i = 0; i < nChnlsCount; i++)
        {
            Channel oChl = (Channel) oSrcChnls.get(i);
            // Index 2 is the last entry of m_sDefaultLogo, so this keeps the array index in range.
            if (i > 2)
                break;

            String sSrcLogFileName = sResourceDir + m_sDefaultLogo[i];
            createLogoForChnl(oChl, sSrcLogFileName);
        }
    }

    /**
     * A missing source image is skipped without error. Otherwise the image is copied into the file
     * manager's storage under a generated "U0" name, and a Logo record ties that name to the
     * channel (host type 101).
     */
    private void createLogoForChnl(Channel oChl, String sSrcLogFileName) throws WCMException
    {
        if (!CMyFile.fileExists(sSrcLogFileName))
        {
            return;
        }

        // 获取新的文件名
        FilesMan oFileMan = FilesMan.getFilesMan();
        String sNewFileName = oFileMan.getNextFileName("U0", CMyFile.extractFileExt(sSrcLogFileName));
        // mapFilePath gives the storage folder for the generated name, and the name is appended to
        // form the copy target.
        String sFullNewFileName = oFileMan.mapFilePath(sNewFileName, 0) + sNewFileName;

        try
        {
            CMyFile.copyFile(sSrcLogFileName, sFullNewFileName);
        }
        catch (Exception e)
        {
            throw new WCMException("保存文件[" + sSrcLogFileName + "]-->[" + sFullNewFileName + "]失败！", e);
        }
        Logo logo = Logo.createNewInstance();
        logo.setHostId(oChl.getId());
        logo.setHostType(101);
        logo.setFileName(sNewFileName);
        logo.save();
    }

    /**
     * Resolves the WCM_PATH setting to "<root>app/mobile/data/" with the platform separator.
     * Template packages and default icons are read from there.
     */
    private String getMobileDataPath() throws WCMException
    {
        String sAppRoot = "";

        sAppRoot = ConfigServer.getServer().getInitProperty("WCM_PATH");

        // On Windows the forward slashes in the configured root are converted first, so the whole
        // path uses one separator.
        if ("\\".equals(File.separator))
            sAppRoot = CMyString.replaceStr(sAppRoot, "/", File.separator);

        // 确认sAppRoot结尾
        sAppRoot = CMyString.setStrEndWith(sAppRoot, File.separatorChar);

        if (sAppRoot == null || sAppRoot.trim().equals(""))
        {
            throw new WCMException("没有获取到应用所在路径！");
        }
        return sAppRoot + "app" + File.separator + "mobile" + File.separator + "data" + File.separator;
    }

    /**
     * 创建移动栏目
     */
    public void createMobileChannel(MethodContext context) throws WCMException
    {
        if (!PluginConfig.isStartMobilePortal())
        {
            throw new WCMException("您没有购买移动门户！");
        }

        // Unlike createMobilePortal, this path runs synchronously, but it checks and sets the flag
        // under the same lock. It shares that flag, and the status message, with the portal build.
        synchronized (MobilePortalServiceProvider.class)
        {
            if (BPROCESSING)
                return;

            BPROCESSING = true;
        }

        // Read on the caller's thread, where the request context already holds the user.
        User loginUser = getLoginUser();

        int nSrcChnlId = context.getValue("SrcChnlId", 0);
        int nDestHostId = context.getValue("DestHostId", 0);
        int nDestHostType = context.getValue("DestHostType", 0);
        // Defaults to false, which copies only the channel itself and not its descendants.
        boolean containChildren = context.getValue("ContainChildren", false);

        try
        {
            Channel oChannel = Channel.findById(nSrcChnlId);
            if (oChannel == null)
            {
                throw new WCMException("无法找到id为【" + nSrcChnlId + "】的栏目.");
            }

            if (!AuthServer.hasRight(loginUser, oChannel, 13))
            {
                throw new WCMException("对不起，您[" + loginUser.getName() + "]没有权限从栏目[" + oChannel.getName() + "]创建移动栏目.");
            }

            WebSite oSite = null;
            BaseChannel oParent = null;
            // Any other DestHostType leaves oSite null, which is rejected below as a missing site.
            if (103 == nDestHostType)
            {
                oSite = WebSite.findById(nDestHostId);
                oParent = oSite;
            }
            else if (101 == nDestHostType)
            {
                oParent = Channel.findById(nDestHostId);
                if (oParent == null)
                {
                    throw new WCMException("无法找到id为【" + nDestHostId + "】的栏目.");
                }
                oSite = oParent.getSite();
            }

            if (oSite == null)
            {
                throw new WCMException("无法找到id为【" + nDestHostId + "】的站点.");
            }

            if (!AuthServer.hasRight(loginUser, oParent, 11))
            {
                throw new WCMException("对不起，您[" + loginUser.getName() + "]没有权限" + "在[" + oParent.getName() + "]上创建栏目.");
            }
            // The sync start date must be set before cloning, because setChannelSyn reads it.
            setDocSynTime(context.getValue("DocSDate"));
            // The static cache may still hold another site's templates from an earlier call, so it
            // is cleared before names are looked up in this site.
            m_oTemplats = null;
            // The exclusion list is null, so only channel type and the search-only flag can make
            // the source ignored. In that case 0 is returned.
            int newChannelId = makeChnlSelfAndchildren(oParent, oChannel, oSite.getId(), null, containChildren);

            Channel channel = Channel.findById(newChannelId);
            // Returns quietly, with the finally block still resetting the shared state, when no
            // channel was created or found.
            if (channel == null)
                return;

            // 生成所有信息
            m_sMessage = "正在完全发布移动栏目！";
            String sServiceId = "wcm6_publish";
            String sMethodName = "fullyPublish";
            processor.reset();
            serviceMap.clear();
            // Publishes only the new channel (type 101), not the whole site.
            serviceMap.put("OBJECTIDS", newChannelId);
            serviceMap.put("OBJECTTYPE", 101);
            try
            {
                processor.excute(sServiceId, sMethodName, serviceMap);
            }
            catch (WCMException e)
            {
                throw new WCMException("完全发布栏目出现异常！");
            }
        }
        catch (Exception e)
        {
            // Every failure in the try block, including the WCMExceptions thrown above, reaches
            // the caller wrapped in this message.
            throw new WCMException("创建移动门户栏目出现异常!", e);
        }
        finally
        {
            // Runs for normal returns too. The early return at the busy check is outside the try,
            // so it leaves the other job's flag alone.
            BPROCESSING = false;
            MobilePortalServiceProvider.m_sMessage = "-1";
            m_sDocSDate = "";
        }
    }

    /**
     * 创建移动门户的时候返回当前执行的界面信息
     */
    public String getCurrMessage(MethodContext context)
    {
        return MobilePortalServiceProvider.m_sMessage;
    }

    // 是否允许创建移动门户站点
    public boolean isCanCreateMobile(MethodContext context) throws WCMException
    {
        // A disabled plugin makes every answer false.
        if (!PluginConfig.isStartMobilePortal())
        {
            return false;
        }
        int nObjectId = context.getValue("ObjectId", 0);
        int nObjectType = context.getValue("ObjectType", 0);

        // A channel qualifies only if its type is 0, it is not search-only, and its site exists
        // and is not mobile. A site qualifies if it exists and is not mobile. Any other object
        // type falls through to true.
        if (nObjectType == 101)
        {
            Channel channel = Channel.findById(nObjectId);
            if (channel == null)
                return false;

            if (channel.getType() != 0 || channel.isOnlySearch())
            {
                return false;
            }
            
            WebSite oSite = channel.getSite();
            if (oSite == null || oSite.isMobile())
            {
                return false;
            }
        }
        else if (nObjectType == 103)
        {
            WebSite oSite = WebSite.findById(nObjectId);
            if (oSite == null || oSite.isMobile())
            {
                return false;
            }
        }

        return true;
    }

    // 获取当前登录用户
    private User getLoginUser()
    {
        return ContextHelper.getLoginUser();

    }

    /**
     * Resolves the object's site (605 via the document's channel, 101 via the channel, 103
     * directly) and reports whether that site is flagged mobile. Unknown types and missing objects
     * give false.
     */
    public boolean isMobileObject(MethodContext context) throws WCMException
    {
        int objectId  = context.getValue("ObjectId",0);
        int objectType = context.getValue("ObjectType", 0);
        BaseChannel oChannel = null;
        WebSite oSite = null;
        if (objectType == 605)
        {
            ChnlDoc oChnlDoc = ChnlDoc.findById(objectId);
            if (oChnlDoc == null)
                return false;
            Channel oChannel1 = oChnlDoc.getChannel();
            if (oChannel1 == null)
            {
                return false;
            }
            else
                oSite = oChannel1.getSite();
        }
        else if (objectType == 101)
        {
            oChannel = Channel.findById(objectId);
            if (oChannel == null)
                return false;
            oSite = oChannel.getSite();
        }
        else if (objectType == 103)
        {
            oSite = WebSite.findById(objectId);
        }
        else
        {
            return false;
        }
        
        // A missing site also yields false here.
        if(oSite != null && oSite.isMobile())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

}
