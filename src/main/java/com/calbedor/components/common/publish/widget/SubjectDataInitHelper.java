/*
 * Loads a packaged demo data set for the special-topic feature into the content system, then
 * publishes and wires up parts of it. initData runs the steps in a fixed order: resolve the data
 * directory, import the demo website, import documents into its channels, link related documents,
 * import masters, widgets and page styles, point widget parameters at demo channels and build a
 * region, then create default layouts. Every backend operation goes through the one static
 * processor and the one static parameter map. Each call resets and clears them before filling
 * them, so the steps must run one at a time. Most steps log a failure and return instead of
 * throwing, so the sequence keeps going past a failed part.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.ViewDocument;
import com.calbedor.components.wcm.content.ViewDocuments;
import com.calbedor.components.wcm.content.domain.ChannelMgr;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.components.wcm.publish.WCMFolderPublishConfig;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.controler.JSPRequestProcessor;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/** 
 * 专题导入演示数据站点包, 并且发布
 */
public class SubjectDataInitHelper {
    private static Logger s_logger = Logger
            .getLogger(SubjectDataInitHelper.class);
    /**
     * Shared dispatcher for every module/method call in this class. Each caller calls reset()
     * first so that nothing left over from the previous call stays in it.
     */
    private static JSPRequestProcessor processor = new JSPRequestProcessor(null,
            null);
    /**
     * Reused argument map for processor calls. It is cleared before each call, so a value put by
     * one step never reaches the next one.
     */
    private static HashMap parameters = new HashMap();
    /**
     * Maps a widget name to the name of the top-level demo channel that should become its default.
     * It is filled once, on first use, by initWidgetAndChannelParameter and is read in
     * updateDemoDataWidgetParamtersAndRegion.
     */
    private static HashMap widgetAndChannel = new HashMap();
    /**
     * Set as a side effect of getSpecialInitDataPath. importDemoDatasDocument reads it to get the
     * host and port for the publish root. When it is null, that method falls back to the WCM_URL
     * config value.
     */
    private static HttpServletRequest request = null;
    /**
     * 获得专题demo数据的文件所在目录路径
     * @param request
     * @return
     * @throws WCMException
     */
    public static String getSpecialInitDataPath(HttpServletRequest request)
            throws WCMException {
        // Builds <WCM_PATH>/app/special/data/ with the platform separator and a trailing
        // separator. For example, WCM_PATH "C:/wcm" on Windows becomes "C:\wcm\", and the result
        // is "C:\wcm\app\special\data\". Every import method appends a bare file name to this
        // value, so the trailing separator is required.
        s_logger.info("正在获取专题演示数据站点包。。。");
        // 取得web应用所在的跟目录
        String strWCMPath = ConfigServer.getServer().getInitProperty("WCM_PATH");
        // Windows下统一路径分隔符
        if ("\\" .equals(File.separator)) {
            // WCM_PATH may be written with forward slashes. On Windows they are swapped for
            // backslashes so the whole path uses one separator.
            strWCMPath = CMyString.replaceStr(strWCMPath, "/", File.separator);
        }
        strWCMPath = CMyString.setStrEndWith(strWCMPath, File.separatorChar);
        // The check runs after the trailing separator is added. A blank WCM_PATH therefore aborts
        // initData before any import starts.
        if (strWCMPath == null || strWCMPath.trim().equals("")) {
            throw new WCMException("没有获取到应用所在路径！");
        }
        // 拼接获取专题demo包所在路径：
        String strSubjectDataPath = strWCMPath + "app" + File.separator
                + "special" + File.separator + "data" + File.separator;
        s_logger.info("获取到的专题演示数据所在的目录为【" + strSubjectDataPath + "】");
        // Stored here because the later document step takes no request argument and reads the
        // static field instead.
        SubjectDataInitHelper.request = request;
        return strSubjectDataPath;
    }
    /**
     * Imports the demo site from specialDemoData-website.zip. The step is skipped when a site with
     * the demo name already exists, so running it again does not create a second site. It is the
     * only step in initData that checks for an earlier run.
     */
    public static void importDemoDatasWebSite(String specialDemoDataPath) {
        WebSite site = null;
        try {
            site = getWebSiteByStyleName("专题演示数据");
        } catch (WCMException e1) {
            // 查找失败时按站点不存在处理
        }
        if (site != null) {// 如果已经存在“专题演示数据”这个站点，不做后续
            return;
        }
        // 拼接获取站点demo包路径：
        
        String websiteDemofile = specialDemoDataPath
                + "specialDemoData-website.zip";
        // Without the zip the site is never created. The later steps then find no site by name,
        // log it and return.
        if (!CMyFile.fileExists(websiteDemofile)) {
            s_logger.error("未找到符合目录规则的专题演示站点数据文件，正确的路径为【" + websiteDemofile + "】");
            return;
        }
        s_logger.info("正在导入站点。。。");
        // 该方法的Module名称
        String strModuleName = "wcm6_website";
        // 调用该方法的Method名称
        String strMethodName = "importsites";
        // The order is reset, clear, put, call. Parameters left from an earlier step would
        // otherwise go along with importsites.
        processor.reset();
        parameters.clear();
        parameters.put("IMPORTFILE", websiteDemofile);
        try {
            // 调用processor
            processor.excute(strModuleName, strMethodName,
                    parameters);
        } catch (WCMException e) {
            s_logger.error("导入专题演示数据站点失败！", e);
        }
        s_logger.info("导入站点完成！");
    }
    /**
     * Sets the demo site's publish root domain, then walks the site's top-level channels. For each
     * channel it imports that channel's document zip and the zips of its sub-channels where they
     * apply. It also publishes the document-list channel and saves that channel's id to config.
     * The site must already exist, so importDemoDatasWebSite has to run first.
     */
    public static void importDemoDatasDocument(String specialDemoDataPath) {
        User loginUser = ContextHelper.getLoginUser();
        s_logger.info("正在导入栏目文档。。。");
        WebSite siteForDefaultDepoloy = null;
        try {
            siteForDefaultDepoloy = getWebSiteByStyleName("专题演示数据");
        } catch (WCMException e1) {
            s_logger.error("获取专题演示数据站点失败！", e1);
        }
        if (siteForDefaultDepoloy == null) {
            s_logger.error("没有获取到有效的专题演示站点！");
            return;
        }
        // Fallback host and port, used when neither the request nor the config gives a usable
        // value.
        String domian = "127.0.0.1";
		int port = 8080;
		String httpDomain = "";
        try {
			// With a request, the domain is the server name and port, for example
			// "localhost:8080". Without one, it comes from WCM_URL.
			if (request != null) {
				domian =  request.getServerName();
				port = request.getServerPort();
				httpDomain = domian + ":" + port; 
			} else{
				 System.out.println("。。。。。。。。。。。从配置项WCM_URL中读取信息。。。。。。。。。。");
				    String wcmURL = ConfigServer.getServer().getSysConfigValue("WCM_URL", "http://127.0.0.1:8080/wcm/");//$NON-NLS-1$
					if (CMyString.isEmpty(wcmURL)) {
						wcmURL = HTTPSCHEME + "127.0.0.1:8080/wcm/";//$NON-NLS-1$
					}
					wcmURL = wcmURL.substring(HTTPSCHEME.length());
					int idx = wcmURL.indexOf("/");//$NON-NLS-1$
					if (idx < 0) {
						httpDomain = wcmURL;
					} else {
						httpDomain = wcmURL.substring(0, idx);
					}
			}

			String publishRootDomain = HTTPSCHEME + httpDomain +"/pub/specialdata" ;
			// The publish element for the site is cast to a folder so that its folder publish
			// config can be edited and saved as the login user.
			IPublishElement site = PublishElementFactory.lookupElement(WebSite.OBJ_TYPE, siteForDefaultDepoloy.getId());
			WCMFolderPublishConfig pc = new WCMFolderPublishConfig((IPublishFolder)site);
			pc.setRootDomain(publishRootDomain);
			pc.canEdit(loginUser);
			pc.save(loginUser);
        } catch (WCMException e1) {
            // Any failure while setting the domain is logged without the exception, and the
            // document import still goes on.
            s_logger.error("修改站点的http地址出现错误！");
        }
        List children = null;
        try {
            children = siteForDefaultDepoloy.getChildren(loginUser);
        } catch (WCMException e) {
            s_logger.error("获取专题演示数据站点下的栏目失败！", e);
        }
        if (children == null) {
            s_logger.error("没有获取到有效的专题演示站点下的栏目！");
            return;
        }
        // Key is a channel name and value is the base name of its document zip in the data
        // directory; ".zip" is appended later. A channel whose name is not a key gets no
        // documents. Both top-level and sub-channels are looked up in this same map.
        HashMap map = new HashMap();
        map.put("导读数据", "specialDemoData-regionChnlDoc");
        map.put("导读数据2", "specialDemoData-regionChnlDoc2");
        map.put("图片旋转数据", "specialDemoData-picRotationChnlDoc");
        map.put("图片摘要数据", "specialDemoData-picSummaryChnlDoc");
        map.put("图片列表数据", "specialDemoData-picListChnlDoc");
        map.put("单个图片摘要数据", "specialDemoData-singlePicSummaryChnlDoc");
        map.put("文档列表数据", "specialDemoData-documentListChnlDoc");
        map.put("细览文档", "specialDemoData-detailDocChnlDoc");
        map.put("视频报道", "specialDemoData-videoChnlDoc");
        map.put("111", "specialDemoData-video111ChnlDoc");
        map.put("新闻中心_189", "specialDemoData-newsCenterChnldoc");
        map.put("产品中心_190", "specialDemoData-productCenterChnlDoc");
        map.put("组织架构_191", "specialDemoData-organizationChnlDoc");
        map.put("通知公告_192", "specialDemoData-noticeChnlDoc");
        map.put("动态图片展示", "specialDemoData-movePicShowChnlDoc");
        map.put("单个图片摘要相关文档栏目",
                "specialDemoData-singlePicSummaryRelationChnlDoc");
        // 逆序处理各栏目
        for (int i = children.size() - 1; i >= 0; i--) {
            // Null entries in the child list are skipped rather than treated as the end of the
            // list.
            BaseChannel child = (BaseChannel) children.get(i);
            if (child == null) {
                continue;
            }
            importChnlDocsForSingleChannel(child, map, specialDemoDataPath);
            // Sub-channels are handled right after their parent. importChnlDocsForSubChannel acts
            // only for two parent names and returns at once for any other channel.
            importChnlDocsForSubChannel(child, map, specialDemoDataPath);
            // Only the document-list channel is published here, and only after its documents have
            // been imported in the two calls above.
            if ("文档列表数据".equals(child.getName())) {
                // 增量发布
                String strModuleName = "wcm6_publish";
                // 调用该方法的Method名称
                String strMethodName = "increasingPublish";
                processor.reset();
                parameters.clear();
                parameters.put("OBJECTIDS", String.valueOf(child.getId()));
                parameters.put("OBJECTTYPE", String.valueOf(Channel.OBJ_TYPE));
                try {
                    processor.excute(strModuleName, strMethodName, parameters);
                } catch (WCMException e) {
                    s_logger.error("文档列表数据发布出现异常！", e);
                }
                try {
                    // Saves the document-list channel id as a system config value, so that the id
                    // can be read from config.
                    String strParamName = "SPECIAL_DEFAULT_CHANNELID";
                    ConfigServer.getServer().updateConfigValue(strParamName,
                            String.valueOf(child.getId()));
                } catch (WCMException e) {
                    s_logger.error("初始化文档列表的默认栏目ID配置项出现异常！", e);
                }

            }
        }
        s_logger.info("导入栏目文档完成。。。");
    }
    /**
     * Imports documents into the sub-channels of the two parents named below, in reverse list
     * order. Each sub-channel goes through the same name-to-zip map as the top-level channels. The
     * related-documents sub-channel is then given an incremental publish.
     */
    private static void importChnlDocsForSubChannel(BaseChannel childChannel,
            HashMap map, String specialDemoDataPath) {
        User loginUser = ContextHelper.getLoginUser();
        String chnlName = childChannel.getName();
        // 只处理这两个栏目的子栏目
        if (!"栏目tab切换".equals(chnlName) && !"单个图片摘要数据".equals(chnlName)) {
            return;
        }
        List children = null;
        try {
            children = childChannel.getChildren(loginUser);
        } catch (WCMException e) {
            s_logger.error("获取栏目的子栏目失败！", e);
        }
        // A parent with no sub-channels is logged as an error. Nothing else happens, and the
        // caller's loop goes on.
        if (children == null || children.size() == 0) {
            s_logger.error("没有获取到有效的栏目子栏目！");
            return;
        }
        for (int i = children.size() - 1; i >= 0; i--) {
            BaseChannel child = (BaseChannel) children.get(i);
            if (child == null) {
                continue;
            }
            importChnlDocsForSingleChannel(child, map, specialDemoDataPath);
            // Publishing happens per sub-channel right after its import, so the related-documents
            // channel is published with its new documents.
            if ("单个图片摘要相关文档栏目".equals(child.getName())) {
                // 增量发布
                String strModuleName = "wcm6_publish";
                // 调用该方法的Method名称
                String strMethodName = "increasingPublish";
                processor.reset();
                parameters.clear();
                parameters.put("OBJECTIDS", String.valueOf(child.getId()));
                parameters.put("OBJECTTYPE", String.valueOf(Channel.OBJ_TYPE));
                try {
                    processor.excute(strModuleName, strMethodName, parameters);
                } catch (WCMException e) {
                    s_logger.error("单个图片摘要相关文档栏目发布出现异常！", e);
                }
            }
        }

    }
    /**
     * Resolves the channel's zip from the map, copies it to "<base>bak.zip" and imports the copy
     * into this channel. For example, channel "细览文档" gives specialDemoData-detailDocChnlDoc.zip,
     * which is copied to specialDemoData-detailDocChnlDocbak.zip. A channel with no map entry or
     * no zip file is skipped silently.
     */
    private static void importChnlDocsForSingleChannel(BaseChannel childChannel,
            HashMap map, String specialDemoDataPath) {
        String chnlName = childChannel.getName();
        String docFileName = (String) map.get(chnlName);
        if (CMyString.isEmpty(docFileName)) {
            return;
        }
        String sourceImportDocsZipFile = specialDemoDataPath + docFileName
                + ".zip";
        if (!CMyFile.fileExists(sourceImportDocsZipFile)) {
            return;
        }
        // 先拷贝一下包，然后导入拷贝的包
        String backupImportDocsZipFile = specialDemoDataPath + docFileName
                + "bak.zip";
        try {
            CMyFile.copyFile(sourceImportDocsZipFile, backupImportDocsZipFile);
        } catch (CMyException e) {
            s_logger.error("复制需要的导入专题演示数据站点文档zip包失败！", e);
        }
        // A failed copy is only logged above. This existence check is what stops the import when
        // the copy file is not there.
        if (!CMyFile.fileExists(backupImportDocsZipFile)) {
            s_logger.error("未找到符合目录规则的专题演示站点数据文件，正确的路径为【"
                    + backupImportDocsZipFile + "】");
            return;
        }
        // 该方法的Module名称
        String strModuleName = "wcm6_document";
        // 调用该方法的Method名称
        String strMethodName = "importDocuments";
        processor.reset();
        parameters.clear();
        // The channel id and IMPORTTOCURRCHANNEL "true" send every document in the zip to this
        // channel, and IMPORTBYCHNLNAME "false" tells the import not to match by channel name.
        parameters.put("CHANNELID", String.valueOf(childChannel.getId()));
        parameters.put("IMPORTFILE", backupImportDocsZipFile);
        parameters.put("IMPORTXSLFILE", "");
        parameters.put("IMPORTTOCURRCHANNEL", "true");
        parameters.put("IMPORTBYCHNLNAME", "false");
        parameters.put("IGNORETITLESIM", "false");
        parameters.put("ISTRSSERVERFILE", "false");
        try {
            // 调用processor
            processor.excute(strModuleName, strMethodName, parameters);
        } catch (WCMException e) {
            s_logger.error("导入专题演示数据站点下的文档失败！", e);
        }

        // For the detail channel only, the id of the first document returned after the import is
        // saved as SPECIAL_DETAIL_DOCID. The method returns without a config change if the channel
        // has no documents.
        if ("细览文档".equals(chnlName)) {
            DocumentMgr docMgr = (DocumentMgr) DreamFactory
                    .createObjectById("DocumentMgr");
            Documents docs = null;
            try {
                docs = docMgr.getDocuments(childChannel, null);
                if (docs == null || docs.size() < 1) {
                    return;
                }
                Document doc = (Document) docs.getAt(0);
                int docId = doc.getId();
                String strParamName = "SPECIAL_DETAIL_DOCID";
                ConfigServer.getServer().updateConfigValue(strParamName,
                        String.valueOf(docId));
            } catch (WCMException e) {
                s_logger.error("更新系统配置中的专题细览文档ID失败", e);
            }

        }
        return;
    }
    /**
     * 设置关联文档
     */
    public static void setRelationDoc() {
        s_logger.info("开始设置相关文档！");
        WebSite site = null;
        try {
            site = getWebSiteByStyleName("专题演示数据");
        } catch (WCMException e1) {
            s_logger.error("获取专题演示数据站点失败！", e1);
            return;
        }
        ChannelMgr chnlMgr = (ChannelMgr) DreamFactory
                .createObjectById("ChannelMgr");
        Channel listChannel = null;
        Channel detailedChannel = null;
        Channel summaryChannel = null;
        Channel relationChannel = null;
        if (site != null) {
            listChannel = chnlMgr.getChannelByName(site.getId(), "文档列表数据");
            detailedChannel = chnlMgr.getChannelByName(site.getId(), "细览文档");
            summaryChannel = chnlMgr
                    .getChannelByName(site.getId(), "单个图片摘要数据");
            relationChannel = chnlMgr.getChannelByName(site.getId(),
                    "单个图片摘要相关文档栏目");
        }
        if (listChannel != null && detailedChannel != null) {//给细览文档设置相关文档
            try {
                DocumentMgr docMgr = (DocumentMgr) DreamFactory
                        .createObjectById("DocumentMgr");
                Documents docs1 = docMgr
                        .getDocuments(detailedChannel, null);//细览
                Documents docs2 = docMgr.getDocuments(listChannel, null);//列表
                setRelationForDocs(docs1, docs2);
            } catch (WCMException e) {
                s_logger.error("给细览文档设置相关文档出错！", e);
            }
        }
        if (summaryChannel != null && relationChannel != null) {//给摘要文档设置相关文档
            try {
                DocumentMgr docMgr = (DocumentMgr) DreamFactory
                        .createObjectById("DocumentMgr");
                Documents docs1 = docMgr.getDocuments(summaryChannel, null);//摘要
                Documents docs2 = docMgr.getDocuments(relationChannel, null);//相关文档
                setRelationForDocs(docs1, docs2);
            } catch (WCMException e) {
                s_logger.error("给图片摘要文档设置相关文档出错！", e);
            }
        }
        s_logger.info("设置相关文档完成！");
    }
    /**
     * Gives the first non-null document of docs1 up to five related documents from docs2.
     * Candidates are taken from the end of docs2 backwards, skipping nulls and ids of zero or
     * below. Example: docs2 ids [11..17] give related ids 17, 16, 15, 14, 13. If docs1 has no
     * non-null entry, DOCID is sent as "0".
     */
    public static void setRelationForDocs(Documents docs1, Documents docs2) {
        int docId1 = 0;
        int size1 = docs1.size();
        for (int i = 0; i < size1; i++) {
            Document doc1 = (Document) docs1.getAt(i);
            if (doc1 == null) {
                continue;
            }
            docId1 = doc1.getId();
            // Only the first non-null document of docs1 gets relations. The others in docs1 are
            // never looked at.
            break;
        }
        StringBuffer docIdsInfo = new StringBuffer();
        docIdsInfo.append("<OBJECTS>");
        int size2 = docs2.size();
        int count = 0;
        for (int t = size2 - 1; t >= 0; t--) {
            Document doc2 = (Document) docs2.getAt(t);
            if (doc2 == null) {
                continue;
            }
            int docId2 = doc2.getId();
            if (docId2 <= 0) {
                continue;
            }
            // Each relation is written as an OBJECT element with ID "0" and RELDOCID set to the
            // related document id, for example <OBJECT ID="0" RELDOCID="17"/>.
            docIdsInfo.append("<OBJECT ID=" + "\"0\"" + " RELDOCID="
                    + "\"" + docId2 + "\"" + "/>");
            count++;
            // Five is the cap. Once five relations have been added, the rest of docs2 is not read.
            if (count == 5) {
                break;
            }
        }
        docIdsInfo.append("</OBJECTS>");
        // 该方法的Module名称
        String strModuleName = "wcm6_document";
        // 该方法的Method名称
        String strMethodName = "saveRelation";
        processor.reset();
        parameters.clear();
        // All the relations go in one saveRelation call as a single XML string wrapped in OBJECTS.
        parameters.put("DOCID", String.valueOf(docId1));
        parameters.put("RELATIONSXML", docIdsInfo.toString());
        try {
            // 调用processor,保存相关文档
            processor.excute(strModuleName, strMethodName,
                    parameters);
        } catch (WCMException e) {
            s_logger.error("设置相关文档失败！", e);
        }
    }
    /**
     * Imports the demo masters from specialDemoData-master.zip. A missing zip is logged at info
     * level and the step is skipped.
     */
    public static void importDemoDatasMaster(String specialDemoDataPath) {
        s_logger.info("正在导入专题母版。。。");
        // 拼接获取母版demo包路径：
        String masterDemofile = specialDemoDataPath
                + "specialDemoData-master.zip";
        if (!CMyFile.fileExists(masterDemofile)) {
            s_logger.info("未找到符合目录规则的专题母版数据文件，正确的路径为【" + masterDemofile
                    + "】");
            return;
        }
        // 该方法的Module名称
        String strModuleName = "wcm61_master";
        // 该方法的Method名称
        String strMethodName = "importMasters";
        processor.reset();
        parameters.clear();
        // This module takes the zip path under the key FILENAME, not IMPORTFILE.
        parameters.put("FILENAME", masterDemofile);
        try {
            // 调用processor,实现母版的导入
            processor.excute(strModuleName, strMethodName,
                    parameters);
        } catch (WCMException e) {
            s_logger.error("导入专题母板失败！", e);
        }
        s_logger.info("导入专题母版完成！");
    }
    /**
     * Imports the demo widgets from specialDemoData-widget.zip.
     * updateDemoDataWidgetParamtersAndRegion later reads every widget, so this step has to come
     * before it.
     */
    public static void importDemoDatasWidget(String specialDemoDataPath) {
        s_logger.info("正在导入资源。。。");
        String widgetDemofile = specialDemoDataPath
                + "specialDemoData-widget.zip";
        if (!CMyFile.fileExists(widgetDemofile)) {
            s_logger.info("未找到符合目录规则的专题资源数据文件，正确的路径为【" + widgetDemofile
                    + "】");
            return;
        }
        // 该方法的Module名称
        String strModuleName = "wcm61_widget";
        // 该方法的Method名称
        String strMethodName = "importWidgets";
        processor.reset();
        parameters.clear();
        parameters.put("IMPORTFILE", widgetDemofile);
        try {
            // 调用processor,实现资源的导入
            processor.excute(strModuleName, strMethodName,
                    parameters);
        } catch (WCMException e) {
            s_logger.error("导入专题资源失败！", e);
        }
        s_logger.info("导入资源完成！");
    }
    /**
     * Imports resource styles from specialDemoDataResourceStyle.zip with IMPORTMODE "1". A missing
     * zip is logged at info level and the step is skipped.
     */
    public static void importDemoDatasResourceStyle(String specialDemoDataPath) {
        s_logger.info("正在导入系统资源可用风格！");
        String resourceStyleDemofile = specialDemoDataPath
                + "specialDemoDataResourceStyle.zip";
        if (!CMyFile.fileExists(resourceStyleDemofile)) {
            s_logger.info("未找到符合目录规则的专题资源风格数据文件，正确的路径为【"
                    + resourceStyleDemofile + "】");
            return;
        }
        // 该方法的Module名称
        String strModuleName = "wcm61_resourcestyle";
        // 该方法的Method名称
        String strMethodName = "importResourceStyleZip";
        processor.reset();
        parameters.clear();
        parameters.put("IMPORTMODE", "1");
        parameters.put("RESOURCESTYLEZIPFILE", resourceStyleDemofile);

        try {
            // 调用processor,实现资源风格的导入
            processor.excute(strModuleName, strMethodName,
                    parameters);
        } catch (WCMException e) {
            s_logger.error("导入专题资源风格失败！", e);
        }
        s_logger.info("导入资源可用风格完成！");
    }
    /**
     * Imports content styles from specialDemoDataContentStyle.zip with IMPORTMODE "1". The key for
     * the zip path is the mixed-case "ContentStyleZipFile", matched as written.
     */
    public static void importDemoDatasContentStyle(String specialDemoDataPath) {
        s_logger.info("正在导入系统内容可用风格！");
        String contentStyleDemofile = specialDemoDataPath
                + "specialDemoDataContentStyle.zip";
        if (!CMyFile.fileExists(contentStyleDemofile)) {
            s_logger.info("未找到符合目录规则的专题内容风格数据文件，正确的路径为【"
                    + contentStyleDemofile + "】");
            return;
        }
        // 该方法的Module名称
        String strModuleName = "wcm61_contentstyle";
        // 该方法的Method名称
        String strMethodName = "importContentStyleZip";
        processor.reset();
        parameters.clear();
        parameters.put("IMPORTMODE", "1");
        parameters.put("ContentStyleZipFile", contentStyleDemofile);
        try {
            // 调用processor,实现内容风格的导入
            processor.excute(strModuleName, strMethodName,
                    parameters);
        } catch (WCMException e) {
            s_logger.error("导入专题内容风格失败！", e);
        }
        s_logger.info("导入内容可用风格完成！");
    }
    /**
     * Imports page styles from specialDemoDataPageStyle.zip. Only the zip path is passed, under
     * "PageStyleZipFile", with no import mode.
     */
    public static void importDemoDatasPageStyle(String specialDemoDataPath) {
        s_logger.info("正在导入页面风格。。。");
        String pageStyleDemofile = specialDemoDataPath
                + "specialDemoDataPageStyle.zip";
        if (!CMyFile.fileExists(pageStyleDemofile)) {
            s_logger.info("未找到符合目录规则的专题页面风格数据文件，正确的路径为【" + pageStyleDemofile
                    + "】");
            return;
        }
        // 该方法的Module名称
        String strModuleName = "wcm61_pagestyle";
        // 该方法的Method名称
        String strMethodName = "importPageStyleZip";
        processor.reset();
        parameters.clear();
        parameters.put("PageStyleZipFile", pageStyleDemofile);
        try {
            // 调用processor,实现页面风格的导入
            processor.excute(strModuleName, strMethodName,
                    parameters);
        } catch (WCMException e) {
            s_logger.error("导入专题页面风格失败！", e);
        }
        s_logger.info("导入页面风格完成！");
    }
    /**
     * For each widget whose name is in widgetAndChannel, finds the top-level demo channel with the
     * mapped name and saves that channel's id as the default value of one widget parameter. Which
     * parameter depends on the widget name. The id of the channel "导读数据2" is noted while scanning.
     * If it was found, a region is then built from that channel's documents.
     */
    public static void updateDemoDataWidgetParamtersAndRegion()
            throws WCMException {
        User loginUser = ContextHelper.getLoginUser();
        s_logger.info("正在更新资源变量的默认数据。。。。。");
        IWidgetParameterMgr wpMgr = (IWidgetParameterMgr) DreamFactory
                .createObjectById("IWidgetParameterMgr");
        //先获得演示数据站点  
        WebSite site = null;
        try {
            site = getWebSiteByStyleName("专题演示数据");
        } catch (WCMException e) {
            s_logger.error("获取专题演示站点失败！", e);
        }
        if (site == null) {
            s_logger.error("获取专题演示站点为空！");
            return;
        }
        // 获得演示数据站点下的各个栏目  
        List children = null;
        try {
            children = site.getChildren(loginUser);
        } catch (WCMException e1) {
            s_logger.error("获取专题演示站点下的栏目失败！", e1);
        }
        if (children == null) {
            s_logger.error("获取专题演示站点下的栏目为空！");
            return;
        }
        initWidgetAndChannelParameter();
        // 获得专题下的各个资源，并且根据资源文档列表的内置参数给定默认值
        Widgets widgets = null;
        try {
            widgets = getAllWidget();
        } catch (WCMException e) {
            s_logger.error("获取专题下的资源失败！", e);
        }
        if (widgets == null) {
            s_logger.error("获取专题下的资源为空！");
            return;
        }
        Widget widget = null;
        WidgetParameter wp = null;
        // channeId is set back to 0 for each widget. A widget with no mapping, or whose channel is
        // not found, therefore keeps 0 and is skipped.
        int channeId;
        int childId = 0;
        int size = widgets.size();
        for (int i = 0; i < size; i++) {
            channeId = 0;
            widget = (Widget) widgets.getAt(i);
            if (widget == null) {
                continue;
            }
            String widgetName = widget.getWname();
            String channelName = (String) widgetAndChannel.get(widgetName);
            if (channelName != null) {
                int size2 = children.size();
                for (int j = 0; j < size2; j++) {
                    BaseChannel child = (BaseChannel) children.get(j);
                    if (child == null) {
                        continue;
                    }
                    String name = child.getName();
                    // The scan stops at the matched channel. childId is captured only when "导读数据2"
                    // comes at or before a matched channel in list order, during some widget's
                    // scan.
                    if (name.equals("导读数据2")) {
                        childId = child.getId();
                    }
                    if (name.equals(channelName)) {
                        channeId = child.getId();
                        break;
                    }
                }
            }
            if (channeId <= 0) {
                continue;
            }
            // These two widgets point to their channel through the parameter "父栏目". Every other
            // mapped widget uses "所属栏目".
            if ("栏目导航".equals(widgetName)
                    || "栏目tab文档列表".equals(widgetName)) {
                try {
                    wp = wpMgr.findParameterByName(widget, "父栏目");
                } catch (WCMException e) {
                    s_logger.error("获取专题下的栏目导航资源的父栏目资源变量失败！", e);
                }
            } else {
                try {
                    wp = wpMgr.findParameterByName(widget, "所属栏目");
                } catch (WCMException e) {
                    s_logger.error("获取专题下所属栏目资源变量失败！", e);
                }
            }
            if (wp == null) {
                s_logger.error("获取专题下的资源变量对象为空！");
                continue;
            }
            try {
                // The channel id is stored as a string default, for example "57" for channel id
                // 57. It is persisted by the save call that follows.
                wp.setDefaultValue(String.valueOf(channeId));
            } catch (WCMException e) {
                s_logger.error("获取专题下的资源变量的默认值失败！", e);
            }
            try {
                wp.save();
            } catch (WCMException e) {
                s_logger.error("保存资源变量的默认值失败！", e);
            }
        }
        s_logger.info("更新资源变量的默认数据完成！");
        // 把“导读数据2”栏目的数据创建成对象化的导读形式
        if (childId <= 0) {
            return;
        }
        createDemoDataRegionInfo(childId);
    }
    /**
     * Fetches the channel's documents as view documents, newest first (ordered by crtime desc),
     * with title and channel-name fields. It then creates a region for the channel and fills its
     * cells from those documents. It stops when either the fetch or the region creation gives
     * nothing usable.
     */
    private static void createDemoDataRegionInfo(int channelId) {
        String strModuleName = "wcm61_viewdocument";
        // 调用该方法的Method名称
        String strMethodName = "jQuery";
        processor.reset();
        parameters.clear();
        parameters.put("CHANNELID", String.valueOf(channelId));
        parameters.put("SITETYPE", "0");
        parameters.put("CHANNELTYPE", "0");
        parameters.put("FIELDSTOHTML", "DocTitle,DocChannel.Name");
        parameters.put("CHNLDOCSELECTFIELDS", "WCMChnlDoc.RecId,WCMChnlDoc.DOCID");
        parameters.put("DOCUMENTSELECTFIELDS",
                "WCMDOCUMENT.DOCID,WCMDOCUMENT.DocTitle,WCMDOCUMENT.CrTime");
        parameters.put("CHANNELIDS", String.valueOf(channelId));
        parameters.put("SITEIDS", "");
        parameters.put("FILTERTYPE", "0");
        parameters.put("OrderBy", "WCMChnlDoc.crtime desc");

        ViewDocuments vDocs = null;
        try {
            // The jQuery method's result is cast to ViewDocuments. A null result is handled below.
            vDocs = (ViewDocuments) processor.excute(strModuleName,
                    strMethodName, parameters);
        } catch (WCMException e) {
            s_logger.error("获取专题演示数据下的导读数据文档失败！", e);
        }
        if (vDocs == null) {
            s_logger.error("获取专题演示数据下的导读数据文档为空！");
            return;
        }
        int regionId = 0;
        try {
            regionId = makeRegionInfo(channelId);
        } catch (WCMException e) {
            s_logger.error("创建专题演示数据导读失败！", e);
        }
        // makeRegionInfo returns 0 only if its result is 0. A thrown exception also leaves
        // regionId at 0, so both cases stop here.
        if (regionId == 0) {
            s_logger.error("创建专题演示数据导读没有创建成功！");
            return;
        }
        try {
            makeRegionCellInfo2(regionId, vDocs);
        } catch (WCMException e) {
            s_logger.error("创建专题演示数据导读单元格数据失败！", e);
        }
    }
    /**
     * Saves a new region for the channel and returns its id, taken from the processor's result
     * cast to Integer. The region has width 385, font size 12, padding 3, 4 rows and 4 cells, and
     * is not published. Exceptions go to the caller.
     */
    private static int makeRegionInfo(int channelId) throws WCMException {
        String strModuleName = "wcm6_regioninfo";
        // call create methods
        String strMethodName = "save";
        processor.reset();
        parameters.clear();
        parameters.put("CSSTEXT", "");
        parameters.put("OBJECTID", "0");
        parameters.put("CHANNELID", String.valueOf(channelId));
        parameters.put("WEBSITEID", "0");
        parameters.put("BPUBLISH", "false");
        parameters.put("RNAME", "新闻2");
        parameters.put("WIDTH", "385");
        parameters.put("REGIONFONTSIZE", "12");
        parameters.put("CELLPADDING", "3");
        parameters.put("ROWNUMBER", "4");
        parameters.put("CELLNUM", "4");

        return ((Integer) processor.excute(strModuleName, strMethodName,
                parameters)).intValue();
    }
    /**
     * Fills up to six cells from the first six documents. Document 0 goes to row 0 with an
     * enlarged red title, documents 1 to 3 go to row 1 at cells 0 to 2, document 4 to row 2 cell 0
     * and document 5 to row 3 cell 0. With three documents, only row 0 and two row-1 cells are
     * written. Documents after index 5 are ignored.
     */
    private static void makeRegionCellInfo2(int regionId, ViewDocuments vDocs)
            throws WCMException {
        StringBuffer sbCellsXML = new StringBuffer();
        sbCellsXML.append("<OBJECTS>");
        int cellIndex = 0;
        ViewDocument vDoc = null;

        int docId = 0;
        int recId = 0;
        String docTitle = null;
        int size = vDocs.size();
        // 第一行：第一篇文档，标题加红放大
        for (int i = 0; i < size; i++) {
            // Stops after index 0. Together with the loop bounds, this caps the row at one
            // document.
            if (i == 1) {
                break;
            }
            vDoc = (ViewDocument) vDocs.getAt(i);
            if (vDoc == null) {
                continue;
            }
            docId = vDoc.getDocId();
            recId = vDoc.getId();

            docTitle = vDoc.getPropertyAsString("DocTitle", "");
            // The FONT markup is written with entities (&lt; &quot; &gt;), so it stays text inside
            // the docTitle attribute instead of breaking the XML.
            docTitle = "&lt;FONT style=&quot;FONT-SIZE: 16pt&quot; color=#ff0000&gt;"
                    + docTitle + "&lt;/FONT&gt;";
            sbCellsXML.append("<OBJECT ID=" + "\"0\"" + " docId=" + "\"" + docId
                    + "\"" + " recId=" + "\"" + recId + "\"" + " chnlId=\"0\""
                    + " appendixId=\"0\" ");
            sbCellsXML.append("rowIndex=" + "\"" + 0 + "\" cellIndex=" + "\""
                    + i + "\" docTitle=" + "\"" + docTitle + "\"" + "/>");
        }
        // 第二行：第二到第四篇文档
        for (int i = 1; i < size; i++) {
            if (i == 4) {
                break;
            }
            vDoc = (ViewDocument) vDocs.getAt(i);
            if (vDoc == null) {
                continue;
            }
            docId = vDoc.getDocId();
            recId = vDoc.getId();

            docTitle = vDoc.getPropertyAsString("DocTitle", "");
            sbCellsXML.append("<OBJECT ID=" + "\"0\"" + " docId=" + "\"" + docId
                    + "\"" + " recId=" + "\"" + recId + "\"" + " chnlId=\"0\""
                    + " appendixId=\"0\" ");
            sbCellsXML.append("rowIndex=" + "\"" + 1 + "\" cellIndex=" + "\""
                    + cellIndex + "\" docTitle=" + "\"" + docTitle + "\"" + "/>");
            // In row 1, cellIndex counts only the documents actually written. A null entry
            // therefore does not leave a gap in the cell numbers.
            cellIndex++;
        }
        for (int i = 4; i < size; i++) {
            if (i == 5) {
                break;
            }
            vDoc = (ViewDocument) vDocs.getAt(i);
            if (vDoc == null) {
                continue;
            }
            docId = vDoc.getDocId();
            recId = vDoc.getId();

            docTitle = vDoc.getPropertyAsString("DocTitle", "");
            sbCellsXML.append("<OBJECT ID=" + "\"0\"" + " docId=" + "\"" + docId
                    + "\"" + " recId=" + "\"" + recId + "\"" + " chnlId=\"0\""
                    + " appendixId=\"0\" ");
            sbCellsXML.append("rowIndex=" + "\"" + 2 + "\" cellIndex=" + "\""
                    + (i - 4) + "\" docTitle=" + "\"" + docTitle + "\"" + "/>");
        }
        for (int i = 5; i < size; i++) {
            if (i == 6) {
                break;
            }
            vDoc = (ViewDocument) vDocs.getAt(i);
            if (vDoc == null) {
                continue;
            }
            docId = vDoc.getDocId();
            recId = vDoc.getId();

            docTitle = vDoc.getPropertyAsString("DocTitle", "");
            sbCellsXML.append("<OBJECT ID=" + "\"0\"" + " docId=" + "\"" + docId
                    + "\"" + " recId=" + "\"" + recId + "\"" + " chnlId=\"0\""
                    + " appendixId=\"0\" ");
            sbCellsXML.append("rowIndex=" + "\"" + 3 + "\" cellIndex=" + "\""
                    + (i - 5) + "\" docTitle=" + "\"" + docTitle + "\"" + "/>");
        }
        sbCellsXML.append("</OBJECTS>");

        // call create methods
        String strModuleName = "wcm6_cellinfo";
        String strMethodName = "saveCells";
        processor.reset();
        parameters.clear();
        parameters.put("CellsXML", sbCellsXML.toString());
        // The region id links every cell in CellsXML to the region created by makeRegionInfo.
        parameters.put("REGIONINFOID", String.valueOf(String.valueOf(regionId)));
        parameters.put("BPUBLISH", "false");
        processor.excute(strModuleName, strMethodName, parameters);
    }
    /**
     * 按站点名称查找站点
     * @param websitename
     * @return 第一个匹配的站点，没有则返回null
     * @throws WCMException
     */
    private static WebSite getWebSiteByStyleName(String websitename)
            throws WCMException {
        WCMFilter filter = new WCMFilter("WCMWEBSITE", "SiteName=?", "SiteId");
        filter.addSearchValues(0, websitename);
        WebSites webSites = WebSites.openWCMObjs(null, filter);
        if (webSites.size() > 0) {
            return (WebSite) webSites.getAt(0);
        } else {
            return null;
        }
    }
    /**
     * Fills the map only while it is empty, so calling it again does nothing. Two widgets share
     * the document-list channel.
     */
    private static void initWidgetAndChannelParameter() {
        if (widgetAndChannel.size() == 0) {
            widgetAndChannel.put("普通文档列表", "文档列表数据");
            widgetAndChannel.put("栏目导航", "栏目导航数据");
            widgetAndChannel.put("单个图片摘要", "单个图片摘要数据");
            widgetAndChannel.put("图片摘要列表", "图片摘要数据");
            widgetAndChannel.put("图片列表", "图片列表数据");
            widgetAndChannel.put("图片旋转", "图片旋转数据");
            widgetAndChannel.put("滚动新闻", "文档列表数据");
            widgetAndChannel.put("栏目tab文档列表", "栏目tab切换");
            widgetAndChannel.put("文档附件视频", "视频报道");
            widgetAndChannel.put("动态图片展示", "动态图片展示");
        }
    }
    /**
     * 获得所有Widget
     * @return 所有资源列表
     * @throws WCMException
     */
    private static Widgets getAllWidget() throws WCMException {
        // An empty condition selects every widget row, not only the demo ones, so any widget whose
        // name is a map key gets a default, whatever its origin.
        WCMFilter filter = new WCMFilter("XWCMWIDGET", "", "WidgetId, WNAME");
        return Widgets.openWCMObjs(null, filter);
    }
    // 提供专题系统的默认布局 
    static String[][] defaultData = new String[][] { { "*", "1" },
            { "50:50", "2" }, { "30:70", "2" }, { "40:60", "2" },
            { "38:*", "2" }, { "70:30", "2" }, { "60:40", "2" },
            { "300:*", "1" }, { "400:*", "1" }, { "30:30:40", "2" },
            { "33:*:33", "2" }, { "30:40:30", "2" }, { "350:350:*", "1" },
            { "450:250:*", "1" }, { "25:25:25:25", "2" },
            { "250:250:250:*", "1" } };
    /**
     * Saves one layout from a {ratio, ratioType} row. Columns is the number of pieces the ratio
     * splits into, and String.split reads Layout.RATIO_SEPERATE as a regular expression. This call
     * passes a local map, not the shared one. Any exception, including a bad number in data[1], is
     * logged without a stack trace and the next layout is still made.
     */
    private static void layoutGenerator(String[] data) {
        processor.reset(); // 清空处理栈
        parameters.clear(); // 清空参数表
        HashMap param = new HashMap();
        param.put("ObjectId", "0");
        param.put("LayoutName", "");
        param.put("Columns", new Integer(data[0].split(Layout.RATIO_SEPERATE).length));
        param.put("RatioType", new Integer(data[1]));
        param.put("Ratio", data[0]);
        try {
            processor.excute("wcm61_layout", "save", param);
        } catch (Exception e) {
            s_logger.error("生成布局默认参数时出现异常！布局信息为：" + "ratio=" + data[0] + ","
                    + "ratiotype=" + data[1]);
        }
    }
    /**
     * Saves one layout per row of defaultData, 16 in all, in table order. A failure on one row
     * does not stop the others.
     */
    private static void makeDefaultLayouts() {
        s_logger.info("正在创建专题系统默认布局......");
        for (int i = 0; i < defaultData.length; i++)
            layoutGenerator(defaultData[i]);
        s_logger.info("创建专题系统默认布局完成！");
    }
	/**
	 * Order matters. Documents need the imported site, relations need the documents, and widget
	 * defaults need both the site's channels and the imported widgets. A WCMException from the
	 * path lookup stops everything before any import. Most later failures are logged inside their
	 * step and the sequence goes on.
	 */
	public static void initData(HttpServletRequest request) throws WCMException {
		String specialDemoDataPath = getSpecialInitDataPath(request);
	    importDemoDatasWebSite(specialDemoDataPath);
		importDemoDatasDocument(specialDemoDataPath);
		setRelationDoc();
		importDemoDatasMaster(specialDemoDataPath);
		importDemoDatasWidget(specialDemoDataPath);
		importDemoDatasPageStyle(specialDemoDataPath);
		updateDemoDataWidgetParamtersAndRegion();
		makeDefaultLayouts();

	}
	/**
	 * Used in importDemoDatasDocument both to cut the scheme off WCM_URL and to prefix the publish
	 * root domain.
	 */
	final private static String HTTPSCHEME = "http://";
}
