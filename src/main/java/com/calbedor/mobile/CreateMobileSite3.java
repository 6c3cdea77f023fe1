/*
 * Copies a website into a new mobile site. createMobileSite reads the source site, its publish
 * settings, channel tree and documents through the MyDBManager pool. It creates the new site,
 * publish configs, channels and documents through the platform's persistent objects and
 * JSPRequestProcessor services. The steps depend on the order createMobileSite uses: each needs
 * the new site id, and templates must be imported before any template is configured. Imported
 * templates are cached in the static m_oTemplats, which importTemplate clears, and m_oChannelIdMap
 * links each new channel id back to its source id so the recursion can walk the source tree while
 * building the new one.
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
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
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
import com.calbedor.webframework.controler.JSPRequestProcessor;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class CreateMobileSite3 {
    private static Logger logger = Logger.getLogger(CreateMobileSite3.class);

    /**
     * 默认生成200条文档
     */
    public static int DOCUMENT_CREATE_NUM = 200;

    /**
     * Pool for the source database; getConnection throws unless it was connected beforehand, and
     * this class only borrows and frees connections from it.
     */
    private MyDBManager m_oMyDBMgr = null;

    /**
     * Chooses between the two names in m_sDetailTemplateNames inside getDetailTemplateId; it
     * starts false and this class does not change it, so the first name is the one matched.
     */
    private boolean m_bWJBhd = false;
    /**
     * 生成进度的信息显示
     */
    private static String m_sMessage = "";
    /**
     * 模板字段
     */
    public static String m_sTemplateFile = "TEMPLATE--MOBILEPORTAL";
    /**
     * 站点和栏目文档算所需要的模板
     */
    private static Templates m_oTemplats = null;
    /**
     * 站点需要的模板名称
     */
    public static String[] m_sSiteOutlineTemplateNames = { "浏览器-站点首页", "站点辅助模板" };
    /**
     * 栏目需要的模板名称
     */
    public static String[] m_sChnlOutlineTemplateNames = { "浏览器-栏目通用概览", "栏目辅助模板" };

    public static String[] m_sPushMsgOutlineTemplateNames = { "浏览器-栏目通用概览", "栏目辅助模板", "消息推送最新时间" };

    /**
     * Two names separated by a comma; getDetailTemplateId splits it and reads index 0 or 1, so it
     * must keep at least two entries.
     */
    public static String m_sDetailTemplateNames = "文档详细信息不带格式,文档详细信息带格式";
    /**
     * 模板设置操作员
     */
    private TemplateEmployMgr m_oEmployMgr = null;

    // 新栏目id到原始栏目id的对应关系
    private HashMap<Integer, Integer> m_oChannelIdMap = new HashMap<Integer, Integer>();

    /**
     * 构造函数
     *
     * @param dbmgr
     */
    public CreateMobileSite3(MyDBManager dbmgr) {
        // The pool is kept as given; this class never connects or closes it.
        this.m_oMyDBMgr = dbmgr;
        // Taken from the platform's object factory by id; it attaches outline and detail templates
        // to the new site and to each new channel.
        this.m_oEmployMgr = (TemplateEmployMgr) DreamFactory.createObjectById("TemplateEmployMgr");
    }

    /**
     * 创建手机站点
     *
     * @param iSourceSiteId
     * @return
     * @throws Exception
     */
    public WebSite createMobileSite(int iSourceSiteId, String detailTemplateName) throws Exception {
        int oldSiteID = iSourceSiteId;
        // 1、创建站点
        WebSite oNewSite = this.createMobileSiteOnly(oldSiteID);
        // 2、创建站点发布信息
        this.createMobileSiteFolderPublishConfig(oNewSite, oldSiteID);
        // 3、导入模板
        this.importTemplate(oNewSite.getId(), detailTemplateName);// 在手机站点模板导入目标库
        // 4、配置站点模板
        this.configSiteTemplate(oNewSite.getId());
        // 5、创建栏目（递归）
        this.createMobileChannels(oldSiteID, 0, oNewSite.getId());

        // Reached only after the whole channel tree and its documents are copied; a failure at any
        // step propagates with the objects saved by earlier steps left in place, since nothing
        // here rolls them back.
        return oNewSite;
    }

    /**
     * 创建手机站点
     *
     * @param iSourceSiteId
     * @return
     * @throws Exception
     */
    private WebSite createMobileSiteOnly(int iSourceSiteId) throws Exception {
        // The logged-in user from the request context is the one the new site is saved as.
        User loginUser = ContextHelper.getLoginUser();

        WebSite oNewSite = WebSite.createNewInstance();
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            // The source row is read through the MyDBManager pool, while the new site and its
            // mapping row are written through the platform's own persistence and DBManager.
            conn = m_oMyDBMgr.getConnection();

            // 从源站点取出。
            String SQL1 = "select * from WCMWebSite where SiteId=?";
            pstmt = conn.prepareStatement(SQL1);
            pstmt.setInt(1, iSourceSiteId);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                // 1、创建站点
                oNewSite.setName(rs.getString("SiteName") + "_手机"); // 某某站点_手机
                oNewSite.setDesc(oNewSite.getName());
                // Parent 0 puts the new site at the top level; only name, description and type are
                // derived from the source row, e.g. source name "News" gives "News_手机".
                oNewSite.setParent(0);
                oNewSite.setType(rs.getInt("SiteType"));
                oNewSite.save(loginUser);
            } else {
                // Caught just below and rethrown as WCMException 1100 "Failed to query data!", so
                // callers see this message only as the cause.
                throw new Exception("指定站点[SiteId=" + iSourceSiteId + "]不存在!");
            }
            int iNewSiteId = oNewSite.getId();
            // Both ids are ints, so the concatenated SQL is a plain numeric insert recording which
            // source site the new one was made from.
            String sql2 = "insert into XWCMWEBSITEMAPPING(SrcSiteId, NewSiteId)"
                    + " values(" + iSourceSiteId + ", " + iNewSiteId + ")";
            DBManager.getDBManager().sqlExecuteUpdate(sql2);
        } catch (Exception ex) {
            throw new WCMException(1100,
                    "Failed to query data!", ex);
        } finally {
            // Each resource is closed on its own and close failures are only logged, so they
            // neither hide the original exception nor stop the connection from going back to the
            // pool.
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                    logger.error("Failed to close result", ex);
                }
                rs = null;
            }
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (Exception ex) {
                    logger.error("Failed to close prepared statement", ex);
                }
                pstmt = null;
            }
            if (conn != null) {
                // Hands the connection back to the pool instead of closing it.
                m_oMyDBMgr.freeConnection(conn);
            }
        }

        return oNewSite;
    }

    /**
     * 创建手机站点发布信息
     *
     * @param oNewSite
     * @param iOldSiteId
     * @throws WCMException
     */
    private void createMobileSiteFolderPublishConfig(WebSite oNewSite,
                                                     int iOldSiteId) throws WCMException {
        // These empty defaults are overwritten from the source row; if no row matches, the method
        // fails before any of them is used.
        String sSiteFolderPath = "";
        String sRootDomain = "";
        String sPageSuffix = "";
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = m_oMyDBMgr.getConnection();
            String strSQL = "select * from WCMFolerPublishConfig where FolderType=? and FolderId=?";
            pstmt = conn.prepareStatement(strSQL);
            // FolderType 103 together with the source site id as FolderId selects the source
            // site's publish config row.
            pstmt.setInt(1, 103);
            pstmt.setInt(2, iOldSiteId);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                sSiteFolderPath = rs.getString("DataPath");
                sRootDomain = rs.getString("RootDomain");
                // The StatusesCanDoPub column value is passed on unchanged as STATUSESCANDOPUB
                // below.
                sPageSuffix = rs.getString("StatusesCanDoPub");
            } else {
                throw new Exception("指定站点[SiteId=" + iOldSiteId + "]不存在!");
            }
        } catch (Exception ex) {
            throw new WCMException(1100,
                    "Failed to query data!", ex);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                    logger.error("Failed to close result", ex);
                }
                rs = null;
            }
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (Exception ex) {
                    logger.error("Failed to close prepared statement", ex);
                }
                pstmt = null;
            }
            if (conn != null) {
                m_oMyDBMgr.freeConnection(conn);
            }
        }

        INameGenerator oNameGenerator = (INameGenerator) DreamFactory.createObjectById("INameGenerator");
        int iNewSiteId = oNewSite.getId();

        IPublishElement ele = PublishElementFactory.lookupElement(
                WebSite.OBJ_TYPE, iNewSiteId);
        IPublishFolder folder = (IPublishFolder) ele;
        WCMFolderPublishConfig pbConfig = new WCMFolderPublishConfig(folder);

        if (sRootDomain.lastIndexOf("/") == sRootDomain.length() - 1) {
            sRootDomain = sRootDomain.substring(0, sRootDomain.length() - 1);
        }
        String sub_rootDomain = sRootDomain.substring(0, sRootDomain.lastIndexOf("/") + 1);
        FolderPublishConfig config = FolderPublishConfig.createNewInstance();
        WCMFilter filter = new WCMFilter("", "FolderType=?", "");
        filter.addSearchValues(103);
        // Asks the name generator for a DataPath value built on the source path plus "mobile",
        // e.g. "site" gives base "sitemobile", with the filter limiting the lookup to FolderType
        // 103 rows.
        String sTempPath = oNameGenerator.generate(config, "DataPath",
                sSiteFolderPath + "mobile", filter);

        // The site publish config is stored by calling the wcm6_publish service's
        // saveSitePublishConfig with an upper-case property map.
        JSPRequestProcessor request = new JSPRequestProcessor(null, null);
        HashMap<String, Object> properties = new HashMap<String, Object>();
        String serviceName = "wcm6_publish";
        String methodName = "saveSitePublishConfig";
        properties.put("OBJECTID", iNewSiteId);
        // 站点类型
        properties.put("SITETYPE", oNewSite.getType());
        // 站点文件存放子路径
        properties.put("DATAPATH", sTempPath);
        // 站点页面语言
        properties.put("SITELANGUAGE", "8");
        // 站点页面编码
        properties.put("PAGEENCODING", "UTF-8");
        // 站点根目录
        properties.put("ROOTDOMAIN", sub_rootDomain + sTempPath);
        // 允许的发布页面格式
        properties.put("STATUSESCANDOPUB", sPageSuffix);
        // 页面修改动作后的状态
        properties.put("STATUSIDAFTERMODIFY", "1");
        // Service failures are rewrapped with a message about creating the site publish info,
        // keeping the original as cause.
        try {
            request.excute(serviceName, methodName, properties);
        } catch (WCMException e) {
            throw new WCMException("创建站点发布信息出现异常！", e);
        }
    }

    /**
     * 导入模板
     *
     * @param iOldSiteId
     * @throws CMyException
     */
    private void importTemplate(int iOldSiteId, String detailTemplateName)
            throws CMyException {
        m_sMessage = "正在导入站点模板";
        // Template packages are read from app/mobile/data under WCM_PATH, as built by
        // getMobileDataPath.
        String strPath = this.getMobileDataPath();
        String temp = m_sTemplateFile + ".zip";
        String temp2 = m_sTemplateFile + "_bak.zip";
        // A non-empty detailTemplateName selects a variant package named by appending it, e.g. "X"
        // gives "TEMPLATE--MOBILEPORTALX.zip"; if that file is absent the default package is used
        // without notice.
        if (!CMyString.isEmpty(detailTemplateName)) {
            if (CMyFile.fileExists(strPath + m_sTemplateFile + detailTemplateName + ".zip")) {
                temp = m_sTemplateFile + detailTemplateName + ".zip";
                temp2 = m_sTemplateFile + detailTemplateName + "_bak.zip";
            }
        }
        // 页面视图路径
        String sFilePath = strPath + temp;
        // 导入数据生成的临时文件存放路径，生成导入结束后程序会自动删除
        String sTempTempletImportFolder = sFilePath + "datatemp";
        // The temp folder is the package path plus "datatemp", e.g.
        // ".../TEMPLATE--MOBILEPORTAL.zipdatatemp"; it is created before the package is checked,
        // and the finally block removes it on both paths.
        if (!CMyFile.fileExists(sTempTempletImportFolder)) {
            CMyFile.makeDir(sTempTempletImportFolder, true);
        }
        String sTempleteFile = sTempTempletImportFolder + File.separator + temp2;
        try {
            if (!CMyFile.fileExists(sFilePath)) {
                throw new WCMException("移动门户的模板文件包不存在！【" + sFilePath + "】");
            }
            // The service imports a copy placed in the temp folder, so removing that folder
            // afterwards leaves the package itself in place.
            CMyFile.copyFile(sFilePath, sTempleteFile);

            JSPRequestProcessor request = new JSPRequestProcessor(null, null);
            HashMap<String, Object> properties = new HashMap<String, Object>();
            String serviceName = "wcm6_template";
            String methodName = "importTemplates";
            // 文件路径
            properties.put("IMPORTFILE", sTempleteFile);
            properties.put("SRCFILENAME", "TEMPLATE--MOBILEPORTAL" + ".zip");
            // 导入模式
            properties.put("IMPORTMODE", 1);
            properties.put("PICMODE", 1);
            // HOSTID is the id passed in, which createMobileSite sets to the new site's id, so
            // templates land in the new site.
            properties.put("HOSTID", iOldSiteId);
            properties.put("HOSTTYPE", WebSite.OBJ_TYPE);
            properties.put("FILEENCODE", "UTF-8");
            request.excute(serviceName, methodName, properties);
        } catch (WCMException e) {
            throw new WCMException("导入模板出现异常！", e);
        } finally {
            // Runs on success and failure; clearing the static m_oTemplats makes
            // getSiteAllTemplates reload from the database and see the templates just imported.
            CMyFile.deleteDir(sTempTempletImportFolder);
            // 清空缓存，下次重新读取导入后的模板
            m_oTemplats = null;
        }
    }

    /**
     * 给站点设置模板，设置站点的概览及栏目，栏目下面的文档的详细模板
     *
     * @param iOldSiteId
     * @throws WCMException
     */
    private void configSiteTemplate(int iOldSiteId) throws WCMException {
        m_sMessage = "正在配置站点模板";
        // 1.给站点配置概览模板
        String sSiteTemplateIds = this.getSiteOutLineTemplatesIds(iOldSiteId);
        // iOldSiteId holds the new site's id here, as passed from createMobileSite; the template
        // ids it needs exist only after importTemplate has run.
        IPublishElement site = PublishElementFactory.lookupElement(
                WebSite.OBJ_TYPE, iOldSiteId);
        // 设置站点概览
        m_oEmployMgr.setOutlineTemplates((IPublishFolder) site, sSiteTemplateIds, false);
    }

    /**
     * 获取站点需要的概览模板ID 以逗号进行分割，
     */
    private String getSiteOutLineTemplatesIds(int iOldSiteId)
            throws WCMException {
        // Builds a comma-separated id list: the template named by the first entry of
        // m_sSiteOutlineTemplateNames goes first, then those matching the other names in their
        // order within tmps.
        Templates tmps = this.getSiteAllTemplates(iOldSiteId);
        StringBuffer sbIDs = new StringBuffer();
        Template tmp = null;
        // 先放主模板
        for (int i = 0; i < tmps.size(); i++) {
            tmp = (Template) tmps.getAt(i);
            String sTemplateName = tmp.getName();
            if (m_sSiteOutlineTemplateNames[0].equals(sTemplateName)) {
                sbIDs.append(tmp.getId());
            }
        }
        // 再放其他模板
        for (int i = 0; i < tmps.size(); i++) {
            tmp = (Template) tmps.getAt(i);
            String sTemplateName = tmp.getName();
            for (int j = 1; j < m_sSiteOutlineTemplateNames.length; j++) {
                if (m_sSiteOutlineTemplateNames[j].equals(sTemplateName)) {
                    // A comma is added only when something precedes it, e.g. main id 3 with helper
                    // id 7 gives "3,7", and helper 7 alone gives "7".
                    if (CMyString.isEmpty(sbIDs.toString())) {
                        sbIDs.append(tmp.getId());
                    } else {
                        sbIDs.append("," + tmp.getId());
                    }
                    // Stops comparing names after a match, so a template adds at most one id in
                    // this pass.
                    break;
                }
            }
        }
        // Empty when no template name matches.
        return sbIDs.toString();
    }

    /**
     * 获取导入模板的模板
     *
     * @param iSiteId
     * @return
     * @throws WCMException
     */
    private Templates getSiteAllTemplates(int iSiteId) throws WCMException {
        // The cache is static and not keyed by site: once filled it is returned for any iSiteId
        // until importTemplate resets it, so callers between imports get whichever site's
        // templates were loaded first.
        if (m_oTemplats != null) {
            return m_oTemplats;
        }
        IPublishFolder siteFolder = (IPublishFolder) PublishElementFactory.lookupElement(WebSite.OBJ_TYPE, iSiteId);
        // 从数据库中获取所有模板对象
        TemplateMgr oTemplateMgr = (TemplateMgr) DreamFactory.createObjectById("TemplateMgr");
        // The arguments -1, null and true go to TemplateMgr as given; the result becomes the
        // shared cache.
        m_oTemplats = oTemplateMgr.getManagedTemplates(siteFolder, -1, null, true);
        return m_oTemplats;
    }

    /**
     * 获取当前应用的路径
     */
    private String getMobileDataPath() throws WCMException {
        // Example: WCM_PATH "/opt/wcm" yields "/opt/wcm/app/mobile/data/"; on Windows forward
        // slashes are first turned into backslashes.
        String tempPath = ConfigServer.getServer().getInitProperty("WCM_PATH");
        if ("\\".equals(File.separator)) {
            tempPath = CMyString.replaceStr(tempPath, "/", File.separator);
        }
        // Makes the path end with the platform separator before the subfolders are appended.
        tempPath = CMyString.setStrEndWith(tempPath, File.separatorChar);
        if (tempPath != null && !tempPath.trim().equals("")) {
            return tempPath + "app" + File.separator + "mobile" + File.separator + "data" + File.separator;
        } else {
            throw new WCMException("没有获取到应用所在路径！");
        }
    }

    /**
     * 创建手机栏目
     *
     * @param iOldSiteId
     * @param iOldParentId
     * @param iNewSiteId
     * @throws Exception
     */
    private void createMobileChannels(int iOldSiteId, int iOldParentId,
                                      int iNewSiteId) throws Exception {
        // Collects this level's new channels so recursion into them can start after the connection
        // is released.
        User loginUser = getLoginUser();
        Channels oChls = Channels.createNewInstance(loginUser);

        String strSQL = "select * from WCMChannel where SiteId=? and ParentId=?";
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = m_oMyDBMgr.getConnection();
            pstmt = conn.prepareStatement(strSQL);
            pstmt.setInt(1, iOldSiteId);
            // At the top level the parent is 0; in recursive calls iOldParentId is a new channel's
            // id, which the map turns back into its source id for the query, e.g. source 10 copied
            // as new 55 stores 55→10, so the call for 55 selects rows with ParentId 10.
            pstmt.setInt(2, iOldParentId == 0 ? 0 : m_oChannelIdMap.get(iOldParentId));
            rs = pstmt.executeQuery();
            while (rs.next()) {
                int srcChannelId = rs.getInt("ChannelId");
                Channel srcChannel = Channel.createNewInstance();
                // The row is read into a source Channel and cloned, so the copy keeps the source
                // fields apart from site and parent, which are reset below.
                srcChannel.readFromRs(rs, rs.getMetaData());
                Channel channel = (Channel) srcChannel.cloneToNewObj();
                // 3.4 创建站点栏目(需要重新指定父栏目和站点,其他不变)
                channel.setSite(iNewSiteId);
                // iOldParentId is the new parent's id or 0, so the copy sits under the copied
                // parent or at the top.
                channel.setParent(iOldParentId);
                channel.save(loginUser);
                oChls.addElement(channel);
                m_sMessage = "正在创建移动栏目["+channel + "]";
                int newChannelId = channel.getId();
                // Keyed by new id because recursion passes new ids; the same pair also goes to
                // XWCMCHANNELMAPPING.
                m_oChannelIdMap.put(newChannelId, srcChannelId);

                String sql2 = "insert into XWCMCHANNELMAPPING(SrcChannelId, NewChannelId)"
                        + " values("+ srcChannelId + ", " + newChannelId + ")";
                // After this insert the channel gets its publish config, templates and documents;
                // each of those calls borrows its own pooled connection while this one is still
                // held, so a level uses two at a time.
                DBManager.getDBManager().sqlExecuteUpdate(sql2);

                // ---------------配置栏目 begin------------------------//
                // 3.5 文件输出设置(为新建的站点栏目设置发布信息，包括数据路径)
                this.createMobileChannelFolderPublishConfig(channel, srcChannelId);
                // 3.6 设置模板 (栏目直接配置，不需要通过源栏目ID获取)
                this.configChannelTemplate(channel);
                // 3.7 组织需要生成的数据
                this.createDocuments(srcChannelId, newChannelId);
                //-------------- 配置栏目 end--------------------------//
            }
        } catch (Exception ex) {
            // Any failure in the loop, including from the per-channel steps, is rewrapped as code
            // 1100; channels saved before it stay saved.
            throw new WCMException(1100,
                    "Failed to query data!", ex);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex1) {
                    logger.error("Failed to close result", ex1);
                }
                rs = null;
            }
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (Exception ex1) {
                    logger.error("Failed to close prepared statement", ex1);
                }
                pstmt = null;
            }
            if (conn != null) {
                m_oMyDBMgr.freeConnection(conn);
            }
        }

        // 递归创建栏目
        int iCount = oChls.size();
        // Runs after the connection is freed, so nested levels do not stack open connections; it
        // walks the new tree depth-first by new channel id.
        for (int i = 0; i < iCount; i++) {
            Channel channel = (Channel) oChls.getAt(i);
            if (channel != null) {
                createMobileChannels(iOldSiteId, channel.getId(), iNewSiteId);
            }
        }
    }

    /**
     * 创建手机栏目发布信息
     *
     * @param channel
     * @param iOldChannelId
     * @throws WCMException
     */
    private void createMobileChannelFolderPublishConfig(Channel channel,
                                                        int iOldChannelId) throws WCMException {
        m_sMessage = "正在创建栏目["+channel+"]的发布信息";
        String sFolderPath = "";
        String strSQL = "select * from WCMFolerPublishConfig where FolderType=? and FolderId=?";
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = m_oMyDBMgr.getConnection();
            pstmt = conn.prepareStatement(strSQL);
            // FolderType 101 with the source channel id selects the source channel's publish
            // config; a missing row ends as a WCMException 1100.
            pstmt.setInt(1, 101);
            pstmt.setInt(2, iOldChannelId);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                sFolderPath = rs.getString("DataPath");
            } else {
                throw new Exception("指定栏目[ChannelId=" + iOldChannelId + "]不存在!");
            }
        } catch (Exception ex) {
            throw new WCMException(1100,
                    "Failed to query data!", ex);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex1) {
                    logger.error("Failed to close result", ex1);
                }
                rs = null;
            }
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (Exception ex1) {
                    logger.error("Failed to close prepared statement", ex1);
                }
                pstmt = null;
            }
            if (conn != null) {
                m_oMyDBMgr.freeConnection(conn);
            }
        }

        // 生成真实的栏目路径
        int iNewChannelId = channel.getId();
        // The config is bound to the new channel's folder, reuses the source DataPath as it is,
        // and is saved as the logged-in user.
        IPublishElement ele = PublishElementFactory.lookupElement(Channel.OBJ_TYPE, iNewChannelId);
        IPublishFolder folder = (IPublishFolder) ele;
        WCMFolderPublishConfig pbConfig = new WCMFolderPublishConfig(folder);
        // 为每一个栏目配置自己的发布配置信息，路径可以继承，但栏目类型和栏目ID需要重新指定。
        int iFolderType = Channel.OBJ_TYPE;

        // Type and id must point at the new channel, since only the data path is carried over.
        pbConfig.setFolderType(iFolderType, iNewChannelId);
        pbConfig.setDataPath(sFolderPath);
        pbConfig.canEdit(getLoginUser());
        pbConfig.save(getLoginUser());
    }

    /**
     * 给栏目设置模板，设置栏目的概览及栏目，栏目下面的文档的详细模板
     *
     * @param channel
     * @throws WCMException
     */
    private void configChannelTemplate(Channel channel) throws WCMException {
        m_sMessage = "正在为移动栏目【"+ channel.getName() + "】配置模板";
        //1,获取当前栏目的站点
        int iSiteId = channel.getSiteId();
        // 获取栏目对应的发布对象
        IPublishFolder channelFolder = (IPublishFolder) PublishElementFactory.makeElementFrom(channel);

        // getSiteId is the new site's id; outline and detail ids both come from the cached
        // template list that importTemplate refreshed.
        String sTemplateIds = this.getChannelOutLineTemplatesIds(iSiteId);
        m_oEmployMgr.setOutlineTemplates(channelFolder, sTemplateIds, false);

        // Yields 0 when no detail template name matches, and that 0 is passed on unchanged.
        int iTemplateIds = this.getDetailTemplateId(iSiteId);

        m_oEmployMgr.setDetailTemplate(channelFolder, iTemplateIds, false);
    }

    /**
     * 获取栏目概览需要的模板的IDS以逗号进行分割
     *
     * @param iSiteId
     * @return
     * @throws WCMException
     */
    private String getChannelOutLineTemplatesIds(int iSiteId)
            throws WCMException {
        // Same ordering rule as getSiteOutLineTemplatesIds but with m_sChnlOutlineTemplateNames,
        // e.g. overview id 5 and helper id 9 give "5,9".
        Templates tmps = this.getSiteAllTemplates(iSiteId);
        StringBuffer sbIDs = new StringBuffer();
        Template tmp = null;
        // 先放主模板
        for (int i = 0; i < tmps.size(); i++) {
            tmp = (Template) tmps.getAt(i);
            String sTemplateName = tmp.getName();
            if (m_sChnlOutlineTemplateNames[0].equals(sTemplateName)) {
                sbIDs.append(tmp.getId());
            }
        }
        // 再放其他的模板
        for (int i = 0; i < tmps.size(); i++) {
            tmp = (Template) tmps.getAt(i);
            String sTemplateName = tmp.getName();
            for (int j = 1; j < m_sChnlOutlineTemplateNames.length; j++) {
                if (m_sChnlOutlineTemplateNames[j].equals(sTemplateName)) {
                    if (CMyString.isEmpty(sbIDs.toString())) {
                        sbIDs.append(tmp.getId());
                    } else {
                        sbIDs.append("," + tmp.getId());
                    }
                    break;
                }
            }
        }
        return sbIDs.toString();
    }

    /**
     * 得到文档详细信息使用的模板
     *
     * @param iSiteId
     * @return
     * @throws WCMException
     */
    private int getDetailTemplateId(int iSiteId) throws WCMException {
        int detailTemp = 0;
        Templates tmps = this.getSiteAllTemplates(iSiteId);
        Template tmp = null;
        // Index 0 is the detail template without formatting, index 1 the one with formatting;
        // m_bWJBhd chooses which.
        String[] tempNames = m_sDetailTemplateNames.split(",");
        for (int i = 0; i < tmps.size(); i++) {
            tmp = (Template) tmps.getAt(i);
            String sTemplateName = tmp.getName();
            if (m_bWJBhd) {
                if (sTemplateName.equals(tempNames[1])) {
                    detailTemp = tmp.getId();
                }
            } else {
                if (sTemplateName.equals(tempNames[0])) {
                    detailTemp = tmp.getId();
                }
            }
            // Stops at the first match; with no match the loop ends and 0 is returned.
            if (detailTemp > 0)
                break;
        }
        return detailTemp;
    }

    /**
     * 生成文档
     *
     * @param iSrcChannelId
     * @param iNewChannelId
     * @throws WCMException
     */
    private void createDocuments(int iSrcChannelId, int iNewChannelId)
            throws WCMException {
        // Joins the source channel's link rows to their documents, oldest CrTime first.
        String strSQL = "select WCMDocument.*, CHNLID from WCMChnlDoc, WCMDocument where WCMChnlDoc.DocId=WCMDocument.DocId and ChnlId=? Order By CrTime ASC";
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = m_oMyDBMgr.getConnection();
            pstmt = conn.prepareStatement(strSQL);
            pstmt.setInt(1, iSrcChannelId);
            // DOCUMENT_CREATE_NUM is public and not final, so changing it changes this cap for
            // later runs; with the default 200 only the 200 oldest documents are copied.
            pstmt.setMaxRows(DOCUMENT_CREATE_NUM);
            rs = pstmt.executeQuery();
            // The source channel is looked up only for the progress message.
            Channel oChl = Channel.findById(iSrcChannelId);
            while (rs.next()) {
                m_sMessage = "正在创建栏目【"+oChl+"】下的文档【"+rs.getInt("DOCCHANNEL")+"】";

                JSPRequestProcessor request = new JSPRequestProcessor(null, null);
                HashMap<String, Object> properties = new HashMap<String, Object>();
                String serviceName = "wcm6_document";
                String methodName = "save";

                // Each row becomes a new document in the new channel through one wcm6_document
                // save call; only title, plain content and HTML content are copied.
                properties.put("OBJECTID", "0");
                properties.put("DOCCHANNEL", String.valueOf(iNewChannelId));
                properties.put("DOCTITLE", rs.getString("DOCTITLE"));
                // 添加参数
                properties.put("DOCCONTENT", rs.getString("DOCCONTENT"));
                properties.put("DOCHTMLCONTENT", rs.getString("DOCHTMLCONTENT"));

                request.excute(serviceName, methodName, properties);
            }
        } catch (Exception ex) {
            // A failing save ends the loop; documents saved before it remain.
            throw new WCMException(1100,
                    "Failed to query data!", ex);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                    logger.error("Failed to close result", ex);
                }
                rs = null;
            }
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (Exception ex) {
                    logger.error("Failed to close prepared statement", ex);
                }
                pstmt = null;
            }
            if (conn != null) {
                m_oMyDBMgr.freeConnection(conn);
            }
        }
    }

    /**
     * Reads the user from the current request context on every call.
     */
    private User getLoginUser() {
        return ContextHelper.getLoginUser();
    }
}
