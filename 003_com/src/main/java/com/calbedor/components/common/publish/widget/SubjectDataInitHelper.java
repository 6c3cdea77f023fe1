/*
 * Seeds a demo special-topic site from zip packages under the application's app/special/data
 * directory and then wires up its documents, widgets, layouts and lead-in region. initData is the
 * entry point and fixes the order: import the site, import documents into its channels, link
 * related documents, import masters, widgets and page styles, point widget parameters at the right
 * channels, and create the default layouts. Every step looks up the site by its name, so the site
 * import must come before the rest. All service calls go through one static JSPRequestProcessor
 * and one static parameter map, which each call resets and refills in turn. Most failures are
 * logged and the run carries on.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Holds only static members. The processor, the parameter map, the widget-to-channel map and the
 * saved request are shared by every call into this class.
 */
public class SubjectDataInitHelper
{
	private static Logger s_logger = Logger.getLogger(SubjectDataInitHelper.class);
	/**
	 * Replaced in initData by a processor built on the current request. Until then it is built
	 * with no request.
	 */
	private static JSPRequestProcessor processor = new JSPRequestProcessor(null, null);
	/**
	 * Reused by every service call here. Each caller clears it and then fills it, so keys from an
	 * earlier request never reach the next one.
	 */
	private static HashMap parameters = new HashMap();
	/**
	 * Maps a widget name to the name of the top-level channel its parameter should point at. It is
	 * filled once, on the first call to initWidgetAndChannelParameter.
	 */
	private static HashMap widgetAndChannel = new HashMap();
	/**
	 * Set by getSpecialInitDataPath and later read by importDemoDatasDocument to take the server
	 * host and port for the publish root. While it is null, the WCM_URL setting is used.
	 */
	private static HttpServletRequest request = null;

	/**
	 * 获取专题演示数据站点包所在的目录
	 * 
	 * @param req
	 * @return 专题演示数据站点包所在目录
	 * @throws WCMException
	 */
	public static String getSpecialInitDataPath(HttpServletRequest req) throws WCMException
	{
		s_logger.info("正在获取专题演示数据站点包。。。");
		String sAppDir = ConfigServer.getServer().getInitProperty("WCM_PATH");
		// Only on platforms whose separator is a backslash are forward slashes in the configured
		// path turned into backslashes, so the rest of the path is joined with one separator
		// style.
		if ("\\".equals(File.separator))
		{
			sAppDir = CMyString.replaceStr(sAppDir, "/", File.separator);
		}
		sAppDir = CMyString.setStrEndWith(sAppDir, File.separatorChar);
		// The check runs on the value after the separator has been appended. For example, WCM_PATH
		// "/opt/wcm" gives the result "/opt/wcm/app/special/data/".
		if (sAppDir == null || sAppDir.trim().equals(""))
		{
			throw new WCMException("没有获取到应用所在路径！");
		}
		String sTestDataRootPath = sAppDir + "app" + File.separator + "special" + File.separator
				+ "data" + File.separator;
		s_logger.info("获取到的专题演示数据所在的目录为【" + sTestDataRootPath + "】");
		// Saved for importDemoDatasDocument, which builds the publish root from this request's
		// server name and port.
		request = req;
		return sTestDataRootPath;
	}

	/**
	 * 专题演示站点数据
	 */
	public static void importDemoDatasWebSite(String sTestDataRootPath)
	{
		WebSite website = null;
		try
		{
			// A site named 专题演示数据 counts as already imported. A failed lookup is treated the same
			// as no site, so the import is tried.
			website = getWebSiteByStyleName("专题演示数据");
		} catch (WCMException e)
		{
			// 查询失败时按站点不存在处理
		}
		// An existing demo site makes the method return early, so running initData again does not
		// import a second copy.
		if (website != null)
			return;
		String sSiteDataFullName = sTestDataRootPath + "specialDemoData-website.zip";
		if (!CMyFile.fileExists(sSiteDataFullName))
		{
			s_logger.error("未找到符合目录规则的专题演示站点数据文件，正确的路径为【" + sSiteDataFullName
					+ "】");
			return;
		}
		s_logger.info("正在导入站点。。。");
		String sServiceId = "wcm6_website";
		String sMethodName = "importsites";
		// Reset before each call so that no state from the previous service call carries over into
		// this one.
		processor.reset();
		parameters.clear();
		parameters.put("IMPORTFILE", sSiteDataFullName);
		try
		{
			processor.excute(sServiceId, sMethodName, parameters);
		} catch (WCMException e)
		{
			s_logger.error("导入专题演示数据站点失败！", e);
		}
		// Logged after the try block, so it also appears when the import threw and only the error
		// was logged.
		s_logger.info("导入站点完成！");
	}

	/**
	 * 专题演示站点栏目文档数据
	 */
	public static void importDemoDatasDocument(String sTestDataRootPath)
	{
		// Taken from the current context. It is used to read the site's channels and to check and
		// save the publish config.
		User loginUser = ContextHelper.getLoginUser();
		s_logger.info("正在导入栏目文档。。。");
		WebSite website = null;
		try
		{
			website = getWebSiteByStyleName("专题演示数据");
		} catch (WCMException e)
		{
			s_logger.error("获取专题演示数据站点失败！", e);
		}
		// Without the demo site there are no channels to fill, so none of the document steps run.
		if (website == null)
		{
			s_logger.error("没有获取到有效的专题演示站点！");
			return;
		}
		// 将站点的发布根地址改为当前服务器的地址
		try
		{
			String sHost = "127.0.0.1";
			int nPort = 8080;
			String sHostInfo = "";
			if (request != null)
			{
				sHost = request.getServerName();
				nPort = request.getServerPort();
				sHostInfo = sHost + ":" + nPort;
			} else
			{
				System.out.println("。。。。。。。。。。。从配置项WCM_URL中读取信息。。。。。。。。。。");
				String sWCMUrl = ConfigServer.getServer().getSysConfigValue("WCM_URL",
						"http://127.0.0.1:8080/wcm/");
				if (CMyString.isEmpty(sWCMUrl))
					sWCMUrl = "http://127.0.0.1:8080/wcm/";
				sWCMUrl = sWCMUrl.substring(("http://").length());
				int nIndex = sWCMUrl.indexOf("/");
				if (nIndex < 0)
					sHostInfo = sWCMUrl;
				else
					sHostInfo = sWCMUrl.substring(0, nIndex);
			}
			String specialData_SiteHttp = "http://" + sHostInfo + "/pub/specialdata";
			// The site's publish element is looked up by type code 103 and the site id, then cast
			// to a folder to build its publish config.
			IPublishElement publishElement = PublishElementFactory.lookupElement(
					103, website.getId());
			WCMFolderPublishConfig config = new WCMFolderPublishConfig(
					(IPublishFolder) publishElement);
			config.setRootDomain(specialData_SiteHttp);
			// canEdit runs with the login user before save. Any WCMException from either call is
			// logged, and the channel import still goes ahead.
			config.canEdit(loginUser);
			config.save(loginUser);
		} catch (WCMException e)
		{
			s_logger.error("修改站点的http地址出现错误！");
		}

		List channleList = null;
		try
		{
			channleList = website.getChildren(loginUser);
		} catch (WCMException e)
		{
			s_logger.error("获取专题演示数据站点下的栏目失败！", e);
		}
		// A failed child lookup leaves the list null and stops the method. An empty list just
		// skips the loop.
		if (channleList == null)
		{
			s_logger.error("没有获取到有效的专题演示站点下的栏目！");
			return;
		}

		// Keys are top-level or sub-channel names. Values are zip base names under the data
		// directory, with ".zip" added later. A channel whose name is not a key gets no document
		// import.
		HashMap channelNameDataFileMap = new HashMap();
		channelNameDataFileMap.put("导读数据", "specialDemoData-regionChnlDoc");
		channelNameDataFileMap.put("图片旋转数据", "specialDemoData-picRotationChnlDoc");
		channelNameDataFileMap.put("图片摘要数据", "specialDemoData-picSummaryChnlDoc");
		channelNameDataFileMap.put("图片列表数据", "specialDemoData-picListChnlDoc");
		channelNameDataFileMap.put("单个图片摘要数据", "specialDemoData-singlePicSummaryChnlDoc");
		channelNameDataFileMap.put("文档列表数据", "specialDemoData-documentListChnlDoc");
		channelNameDataFileMap.put("细览文档", "specialDemoData-detailDocChnlDoc");
		channelNameDataFileMap.put("视频报道", "specialDemoData-videoChnlDoc");
		channelNameDataFileMap.put("北京旅游", "specialDemoData-newsCenterChnldoc");
		channelNameDataFileMap.put("上海旅游", "specialDemoData-productCenterChnlDoc");
		channelNameDataFileMap.put("深圳旅游", "specialDemoData-organizationChnlDoc");
		channelNameDataFileMap.put("杭州旅游", "specialDemoData-noticeChnlDoc");
		channelNameDataFileMap.put("风景展示", "specialDemoData-movePicShowChnlDoc");
		channelNameDataFileMap.put("单个图片摘要相关文档栏目", "specialDemoData-singlePicSummaryRelationChnlDoc");
		channelNameDataFileMap.put("图片滚动数据", "specialDemoData-picRollingChnlDoc");
		channelNameDataFileMap.put("瀑布流数据", "specialDemoData-waterfallChnlDoc");
		int nSize = channleList.size();
		// Walks the site's channels from last to first, skipping null entries.
		for (int i = nSize - 1;i >= 0;--i)
		{
			BaseChannel currObj = (BaseChannel) channleList.get(i);
			if (currObj == null)
			{
				continue;
			}
			// Every channel is passed to both helpers. The sub-channel helper returns at once
			// unless the channel is one of its two named parents.
			importChnlDocsForSingleChannel(currObj, channelNameDataFileMap, sTestDataRootPath);
			importChnlDocsForSubChannel(currObj, channelNameDataFileMap, sTestDataRootPath);
			// 因为文档列表数据栏目是默认栏目，所以要对该栏目文档进行发布并设置为默认栏目。
			if ("文档列表数据".equals(currObj.getName()))
			{
				String sServiceId = "wcm6_publish";
				String sMethodName = "increasingPublish";
				processor.reset();
				parameters.clear();
				parameters.put("OBJECTIDS", String.valueOf(currObj.getId()));
				// Object type code 101 goes with the channel id to the incremental publish
				// service.
				parameters.put("OBJECTTYPE", String.valueOf(101));
				try
				{
					processor.excute(sServiceId, sMethodName, parameters);
				} catch (WCMException e)
				{
					s_logger.error("文档列表数据发布出现异常！", e);
				}
				try
				{
					ConfigServer.getServer().updateConfigValue("SPECIAL_DEFAULT_CHANNELID",
							String.valueOf(currObj.getId()));
				} catch (WCMException e)
				{
					s_logger.error("初始化文档列表的默认栏目ID配置项出现异常！", e);
				}
			}
		}
		s_logger.info("导入栏目文档完成。。。");
	}

	private static void importChnlDocsForSubChannel(BaseChannel currObj, HashMap channelNameDataFileMap,
			String sTestDataRootPath)
	{
		User loginUser = ContextHelper.getLoginUser();
		// Only the channels named 栏目tab切换 and 单个图片摘要数据 have their children processed. Any other
		// channel returns here.
		if (!"栏目tab切换".equals(currObj.getName()) && !"单个图片摘要数据".equals(currObj.getName()))
			return;
		List subChannleList = null;
		try
		{
			subChannleList = currObj.getChildren(loginUser);
		} catch (WCMException e1)
		{
			s_logger.error("获取栏目的子栏目失败！", e1);
		}
		if (subChannleList == null || subChannleList.size() == 0)
		{
			s_logger.error("没有获取到有效的栏目子栏目！");
			return;
		}
		int nDetailSize = subChannleList.size();
		// Children are walked from last to first, and each is imported through the same
		// name-to-zip map as the top-level channels.
		for (int i = nDetailSize - 1;i >= 0;--i)
		{
			BaseChannel currSubObj = (BaseChannel) subChannleList.get(i);
			if (currSubObj == null)
				continue;
			importChnlDocsForSingleChannel(currSubObj, channelNameDataFileMap, sTestDataRootPath);
			// Only the child named 单个图片摘要相关文档栏目 is published, and only after its own document
			// import has run.
			if ("单个图片摘要相关文档栏目".equals(currSubObj.getName()))
			{
				String sServiceId = "wcm6_publish";
				String sMethodName = "increasingPublish";
				processor.reset();
				parameters.clear();
				parameters.put("OBJECTIDS", String.valueOf(currSubObj.getId()));
				parameters.put("OBJECTTYPE", String.valueOf(101));
				try
				{
					processor.excute(sServiceId, sMethodName, parameters);
				} catch (WCMException e)
				{
					s_logger.error("单个图片摘要相关文档栏目发布出现异常！", e);
				}
			}

		}

	}

	private static void importChnlDocsForSingleChannel(BaseChannel currObj,
			HashMap channelNameDataFileMap, String sTestDataRootPath)
	{
		String sChannelName = currObj.getName();
		// The channel name is the map key. No entry, or an empty value, means the channel gets no
		// documents.
		String sChnnelDataFileName = (String) channelNameDataFileMap.get(sChannelName);
		if (CMyString.isEmpty(sChnnelDataFileName))
			return;
		String sFileFullName = sTestDataRootPath + sChnnelDataFileName + ".zip";
		if (!CMyFile.fileExists(sFileFullName))
			return;
		// The import is given a copy named "<base>bak.zip" rather than the original. For example,
		// "specialDemoData-videoChnlDoc.zip" is copied to "specialDemoData-videoChnlDocbak.zip".
		String sBakFileFullName = sTestDataRootPath + sChnnelDataFileName + "bak.zip";
		try
		{
			CMyFile.copyFile(sFileFullName, sBakFileFullName);
		} catch (CMyException e1)
		{
			s_logger.error("复制需要的导入专题演示数据站点文档zip包失败！", e1);
		}
		// A failed copy is only logged above. The existence check on the copy is what decides
		// whether the import runs.
		if (!CMyFile.fileExists(sBakFileFullName))
		{
			s_logger.error("未找到符合目录规则的专题演示站点数据文件，正确的路径为【" + sBakFileFullName + "】");
			return;
		}
		String sServiceId = "wcm6_document";
		String sMethodName = "importDocuments";
		processor.reset();
		parameters.clear();
		// The documents go into this channel by its id. IMPORTBYCHNLNAME is "false", so the
		// channel named inside the package is not used.
		parameters.put("CHANNELID", String.valueOf(currObj.getId()));
		parameters.put("IMPORTFILE", sBakFileFullName);
		parameters.put("IMPORTXSLFILE", "");
		parameters.put("IMPORTTOCURRCHANNEL", "true");
		parameters.put("IMPORTBYCHNLNAME", "false");
		parameters.put("IGNORETITLESIM", "false");
		parameters.put("ISTRSSERVERFILE", "false");
		try
		{
			processor.excute(sServiceId, sMethodName, parameters);
		} catch (WCMException e)
		{
			s_logger.error("导入专题演示数据站点下的文档失败！", e);
		}
		// For the 细览文档 channel, the id of the first document it returns is stored under
		// SPECIAL_DETAIL_DOCID. An empty channel leaves that setting unchanged.
		if ("细览文档".equals(sChannelName))
		{
			// 获取到细览文档ID,并将其存入系统配置项中,configName为SPECIAL_DETAIL_DOCID
			DocumentMgr oDocumentMgr = (DocumentMgr) DreamFactory
					.createObjectById("DocumentMgr");
			try
			{
				Documents oDocuments = oDocumentMgr.getDocuments(currObj, null);
				if (oDocuments != null && oDocuments.size() >= 1)
				{
					Document currDocument = (Document) oDocuments.getAt(0);
					int nDocId = currDocument.getId();
					ConfigServer.getServer().updateConfigValue("SPECIAL_DETAIL_DOCID",
							String.valueOf(nDocId));
				}
			} catch (WCMException e)
			{
				s_logger.error("更新系统配置中的专题细览文档ID失败", e);
			}
		}
	}

	/**
	 * 专题演示站点文档间相关文档的设置功能
	 */
	public static void setRelationDoc()
	{
		// Needs the documents from importDemoDatasDocument. Each pair of channels is handled only
		// when both channels were found by name in the demo site.
		s_logger.info("开始设置相关文档！");
		WebSite website = null;
		try
		{
			website = getWebSiteByStyleName("专题演示数据");
		} catch (WCMException e)
		{
			s_logger.error("获取专题演示数据站点失败！", e);
			// A failed site lookup ends the method. A site that is simply missing leaves all four
			// channels null, so both blocks are skipped.
			return;
		}
		ChannelMgr oChannelMgr = (ChannelMgr) DreamFactory
				.createObjectById("ChannelMgr");
		Channel docListChannel = null;
		Channel detailDocChannel = null;
		Channel singlePicSumChannel = null;
		Channel singlePicSumRelationChannel = null;
		if (website != null)
		{
			docListChannel = oChannelMgr.getChannelByName(website.getId(), "文档列表数据");
			detailDocChannel = oChannelMgr.getChannelByName(website.getId(), "细览文档");
			singlePicSumChannel = oChannelMgr.getChannelByName(website.getId(), "单个图片摘要数据");
			singlePicSumRelationChannel = oChannelMgr.getChannelByName(website.getId(),
					"单个图片摘要相关文档栏目");
		}
		if (docListChannel != null && detailDocChannel != null)
		{
			try
			{
				DocumentMgr oDocumentMgr = (DocumentMgr) DreamFactory
						.createObjectById("DocumentMgr");
				Documents detailDocs = oDocumentMgr.getDocuments(detailDocChannel, null);
				Documents sourceDocs = oDocumentMgr.getDocuments(docListChannel, null);
				// Documents from 文档列表数据 become the related documents of the first document in
				// 细览文档.
				setRelationForDocs(detailDocs, sourceDocs);
			} catch (WCMException e)
			{
				s_logger.error("给细览文档设置相关文档出错！", e);
			}
		}
		if (singlePicSumChannel != null && singlePicSumRelationChannel != null)
		{
			try
			{
				DocumentMgr oDocumentMgr = (DocumentMgr) DreamFactory
						.createObjectById("DocumentMgr");
				Documents singlePicSumDocs = oDocumentMgr.getDocuments(singlePicSumChannel,
						null);
				Documents singlePicSumRelationDocs = oDocumentMgr.getDocuments(
						singlePicSumRelationChannel, null);
				// Documents from 单个图片摘要相关文档栏目 become the related documents of the first document
				// in 单个图片摘要数据.
				setRelationForDocs(singlePicSumDocs, singlePicSumRelationDocs);
			} catch (WCMException e)
			{
				s_logger.error("给图片摘要文档设置相关文档出错！", e);
			}
		}

		s_logger.info("设置相关文档完成！");
	}

	/**
	 * 通用的给文档设置相关文档的方法
	 * 
	 * @param targetDocs
	 *            需要设置相关文档的相关文档Document对象
	 * @param sourceDocs
	 *            提供相关文档的源文档Document对象
	 */
	public static void setRelationForDocs(Documents targetDocs, Documents sourceDocs)
	{
		// Only the first non-null target document gets relations. If there is none, DOCID is sent
		// as 0.
		int nDocId = 0;
		int nSize = targetDocs.size();
		for (int i = 0;i < nSize;++i)
		{
			Document element = (Document) targetDocs.getAt(i);
			if (element != null)
			{
				nDocId = element.getId();
				break;
			}
		}
		StringBuffer oStrBuffer = new StringBuffer();
		oStrBuffer.append("<OBJECTS>");
		int k = 0;
		int nSize1 = sourceDocs.size();
		// Takes source documents from the end of the list, skipping null entries and ids of 0 or
		// less, and stops after five. For example, eight valid sources add the last five ids as
		// <OBJECT ID="0" RELDOCID="id"/> entries.
		for (int i = nSize1 - 1;i >= 0;--i)
		{
			Document doc = (Document) sourceDocs.getAt(i);
			if (doc == null)
				continue;
			int nId = doc.getId();
			if (nId <= 0)
				continue;
			oStrBuffer.append("<OBJECT ID=\"0\" RELDOCID=\"" + nId + "\"/>");
			++k;
			if (k == 5)
				break;
		}
		// With no usable source, the XML is just the empty <OBJECTS></OBJECTS> pair and is still
		// sent.
		oStrBuffer.append("</OBJECTS>");
		String sSetRelationId = "wcm6_document";
		String sSetMethodName = "saveRelation";
		processor.reset();
		parameters.clear();
		parameters.put("DOCID", String.valueOf(nDocId));
		parameters.put("RELATIONSXML", oStrBuffer.toString());
		try
		{
			processor.excute(sSetRelationId, sSetMethodName, parameters);
		} catch (WCMException e)
		{
			s_logger.error("设置相关文档失败！", e);
		}

	}

	/**
	 * 专题演示站点母版数据
	 */
	public static void importDemoDatasMaster(String sTestDataRootPath)
	{
		s_logger.info("正在导入专题母版。。。");
		// Like the other package imports, a missing zip is logged at info level and skipped. It is
		// not treated as an error.
		String sMasterFullFile = sTestDataRootPath + "specialDemoData-master.zip";
		if (!CMyFile.fileExists(sMasterFullFile))
		{
			s_logger.info("未找到符合目录规则的专题母版数据文件，正确的路径为【" + sMasterFullFile + "】");
			return;
		}
		String sServiceId = "wcm61_master";
		String sMethodName = "importMasters";
		processor.reset();
		parameters.clear();
		// The master service takes the path under FILENAME, while the widget and site imports use
		// IMPORTFILE.
		parameters.put("FILENAME", sMasterFullFile);
		try
		{
			processor.excute(sServiceId, sMethodName, parameters);
		} catch (WCMException e)
		{
			s_logger.error("导入专题母板失败！", e);
		}
		s_logger.info("导入专题母版完成！");
	}

	/**
	 * 专题演示站点资源数据
	 */
	public static void importDemoDatasWidget(String sTestDataRootPath)
	{
		s_logger.info("正在导入资源。。。");
		// The widgets imported here are the ones that updateDemoDataWidgetParamtersAndRegion later
		// matches by name.
		String sWidgetFullFile = sTestDataRootPath + "specialDemoData-widget.zip";
		if (!CMyFile.fileExists(sWidgetFullFile))
		{
			s_logger.info("未找到符合目录规则的专题资源数据文件，正确的路径为【" + sWidgetFullFile + "】");
			return;
		}
		String sServiceId = "wcm61_widget";
		String sMethodName = "importWidgets";
		processor.reset();
		parameters.clear();
		parameters.put("IMPORTFILE", sWidgetFullFile);
		try
		{
			processor.excute(sServiceId, sMethodName, parameters);
		} catch (WCMException e)
		{
			s_logger.error("导入专题资源失败！", e);
		}
		s_logger.info("导入资源完成！");
	}

	/**
	 * 专题演示站点可见资源样式数据
	 */
	public static void importDemoDatasResourceStyle(String sTestDataRootPath) 
	{
		s_logger.info("正在导入系统资源可用风格！");
		String sResourceStyleFullFile = sTestDataRootPath
				+ "specialDemoDataResourceStyle.zip";
		if (!CMyFile.fileExists(sResourceStyleFullFile))
		{
			s_logger.info("未找到符合目录规则的专题资源风格数据文件，正确的路径为【"
					+ sResourceStyleFullFile + "】");
			return;
		}
		String sServiceId = "wcm61_resourcestyle";
		String sMethodName = "importResourceStyleZip";
		processor.reset();
		parameters.clear();
		// IMPORTMODE is passed as "1" along with the zip path.
		parameters.put("IMPORTMODE", "1");
		parameters.put("RESOURCESTYLEZIPFILE", sResourceStyleFullFile);
		try
		{
			processor.excute(sServiceId, sMethodName, parameters);
		} catch (WCMException e)
		{
			s_logger.error("导入专题资源风格失败！", e);
		}
		s_logger.info("导入资源可用风格完成！");
	}

	/**
	 * 专题演示站点可见内容样式数据
	 */
	public static void importDemoDatasContentStyle(String sTestDataRootPath)
	{
		s_logger.info("正在导入系统内容可用风格！");
		String sContentStyleFullFile = sTestDataRootPath
				+ "specialDemoDataContentStyle.zip";
		if (!CMyFile.fileExists(sContentStyleFullFile))
		{
			s_logger.info("未找到符合目录规则的专题内容风格数据文件，正确的路径为【"
					+ sContentStyleFullFile + "】");
			return;
		}
		String sServiceId = "wcm61_contentstyle";
		String sMethodName = "importContentStyleZip";
		processor.reset();
		parameters.clear();
		// The zip path goes under the mixed-case key ContentStyleZipFile, with IMPORTMODE "1".
		parameters.put("IMPORTMODE", "1");
		parameters.put("ContentStyleZipFile", sContentStyleFullFile);
		try
		{
			processor.excute(sServiceId, sMethodName, parameters);
		} catch (WCMException e)
		{
			s_logger.error("导入专题内容风格失败！", e);
		}
		s_logger.info("导入内容可用风格完成！");
	}

	/**
	 * 专题演示站点页面风格数据
	 */
	public static void importDemoDatasPageStyle(String sTestDataRootPath)
	{
		s_logger.info("正在导入页面风格。。。");
		String sPageStyleFullFile = sTestDataRootPath + "specialDemoDataPageStyle.zip";
		if (!CMyFile.fileExists(sPageStyleFullFile))
		{
			s_logger.info("未找到符合目录规则的专题页面风格数据文件，正确的路径为【"
					+ sPageStyleFullFile + "】");
			return;
		}
		String sServiceId = "wcm61_pagestyle";
		String sMethodName = "importPageStyleZip";
		processor.reset();
		parameters.clear();
		// Only the zip path is sent. This import has no IMPORTMODE.
		parameters.put("PageStyleZipFile", sPageStyleFullFile);
		try
		{
			processor.excute(sServiceId, sMethodName, parameters);
		} catch (WCMException e)
		{
			s_logger.error("导入专题页面风格失败！", e);
		}
		s_logger.info("导入页面风格完成！");
	}

	/**
	 * 更新资源变量中的默认数据
	 * 
	 * @throws WCMException
	 */
	public static void updateDemoDataWidgetParamtersAndRegion() throws WCMException
	{
		// Needs the demo site, its channels and the imported widgets to exist already, so it runs
		// after the site and widget imports.
		User loginUser = ContextHelper.getLoginUser();
		s_logger.info("正在更新资源变量的默认数据。。。。。");
		IWidgetParameterMgr oIWidgetParameterMgr = (IWidgetParameterMgr) DreamFactory
				.createObjectById("IWidgetParameterMgr");
		WebSite oWebSite = null;
		try
		{
			oWebSite = getWebSiteByStyleName("专题演示数据");
		} catch (WCMException e)
		{
			s_logger.error("获取专题演示站点失败！", e);
		}
		if (oWebSite == null)
		{
			s_logger.error("获取专题演示站点为空！");
			return;
		}
		List channleList = null;
		try
		{
			channleList = oWebSite.getChildren(loginUser);
		} catch (WCMException e)
		{
			s_logger.error("获取专题演示站点下的栏目失败！", e);
		}
		if (channleList == null)
		{
			s_logger.error("获取专题演示站点下的栏目为空！");
			return;
		}
		// Fills the widget-to-channel map on the first call only. Later calls reuse it.
		initWidgetAndChannelParameter();
		Widgets widgets = null;
		try
		{
			widgets = getAllWidget();
		} catch (WCMException e)
		{
			s_logger.error("获取专题下的资源失败！", e);
		}
		if (widgets == null)
		{
			s_logger.error("获取专题下的资源为空！");
			return;
		}
		int nRegionChannelId = 0;
		WidgetParameter oWidgetParameter = null;
		int nSize = widgets.size();
		// For each widget whose name is in the map, looks for a top-level channel with the mapped
		// name and sets one parameter's default value to that channel's id.
		for (int i = 0;i < nSize;++i)
		{
			Widget widget = (Widget) widgets.getAt(i);
			if (widget == null)
				continue;
			String sWidgetName = widget.getWname();
			String sChannelName = (String) widgetAndChannel.get(sWidgetName);
			int nTrueChannelId = 0;
			if (sChannelName != null)
			{
				int nChannelSize = channleList.size();
				for (int j = 0;j < nChannelSize;++j)
				{
					BaseChannel channel = (BaseChannel) channleList.get(j);
					if (channel == null)
						continue;
					String currChannelName = channel.getName();
					// The id of the 导读数据 channel is recorded while searching. It is seen only when
					// the search reaches that channel before it breaks on the match.
					if (currChannelName.equals("导读数据"))
					{
						nRegionChannelId = channel.getId();
					}
					if (currChannelName.equals(sChannelName))
					{
						nTrueChannelId = channel.getId();
						break;
					}
				}
			}
			// Widgets with no mapping, or whose mapped channel is not found among the top-level
			// channels, leave nTrueChannelId at 0 and are skipped.
			if (nTrueChannelId > 0)
			{
				ArrayList oArrWidgetNames = new ArrayList();
				oArrWidgetNames.add("显示父栏目的Tab导航文档列表");
				oArrWidgetNames.add("栏目Tab导航_单列文档列表-第一列图片");
				oArrWidgetNames.add("栏目导航-带时间");
				oArrWidgetNames.add("栏目导航");
				oArrWidgetNames.add("栏目导航1");
				oArrWidgetNames.add("栏目导航2");
				oArrWidgetNames.add("栏目导航3");
				oArrWidgetNames.add("栏目导航4");
				oArrWidgetNames.add("栏目导航5");
				oArrWidgetNames.add("栏目导航6");
				oArrWidgetNames.add("栏目导航-带时间");
				oArrWidgetNames.add("栏目Tab导航_两列文档列表");
				oArrWidgetNames.add("多个栏目-普通新闻列表");
				oArrWidgetNames.add("栏目tab文档列表");

				// The listed navigation and tab widgets have their 父栏目 parameter set. Every other
				// mapped widget has its 所属栏目 parameter set.
				if (oArrWidgetNames.contains(sWidgetName))
					try
					{
						oWidgetParameter = oIWidgetParameterMgr.findParameterByName(widget,
								"父栏目");
					} catch (WCMException e)
					{
						s_logger.error("获取专题下的栏目导航资源的父栏目资源变量失败！", e);
					}
				else
					try
					{
						oWidgetParameter = oIWidgetParameterMgr
								.findParameterByName(widget, "所属栏目");
					} catch (WCMException e)
					{
						s_logger.error("获取专题下所属栏目资源变量失败！", e);
					}
				if (oWidgetParameter == null)
				{
					s_logger.error("获取专题下的资源变量对象为空！");
				} else
				{
					try
					{
						// The default value is the channel id as text, for example "57". save then
						// writes it, even if setting the value failed and only logged an error.
						oWidgetParameter.setDefaultValue(String.valueOf(nTrueChannelId));
					} catch (WCMException e)
					{
						s_logger.error("获取专题下的资源变量的默认值失败！", e);

					}
					try
					{
						oWidgetParameter.save();
					} catch (WCMException e)
					{
						s_logger.error("保存资源变量的默认值失败！", e);
					}
				}
			}
		}
		s_logger.info("更新资源变量的默认数据完成！");
		// The lead-in region is built only if some widget's search came across the 导读数据 channel.
		if (nRegionChannelId > 0)
		{
			createDemoDataRegionInfo(nRegionChannelId);
		}
	}

	/**
	 * 导读数据设置
	 */
	private static void createDemoDataRegionInfo(int nChannelId)
	{
		// Lists the channel's documents through the view-document service, newest first, because
		// of the order on WCMChnlDoc.crtime desc.
		String sServiceId = "wcm61_viewdocument";
		String sMethodName = "jQuery";
		processor.reset();
		parameters.clear();
		parameters.put("CHANNELID", String.valueOf(nChannelId));
		parameters.put("SITETYPE", "0");
		parameters.put("CHANNELTYPE", "0");
		parameters.put("FIELDSTOHTML", "DocTitle,DocChannel.Name");
		parameters.put("CHNLDOCSELECTFIELDS", "WCMChnlDoc.RecId,WCMChnlDoc.DOCID");
		parameters.put("DOCUMENTSELECTFIELDS",
				"WCMDOCUMENT.DOCID,WCMDOCUMENT.DocTitle,WCMDOCUMENT.CrTime");
		parameters.put("CHANNELIDS", String.valueOf(nChannelId));
		parameters.put("SITEIDS", "");
		parameters.put("FILTERTYPE", "0");
		parameters.put("OrderBy", "WCMChnlDoc.crtime desc");
		ViewDocuments viewDocuments = null;
		try
		{
			viewDocuments = (ViewDocuments) processor.excute(sServiceId, sMethodName,
					parameters);
		} catch (WCMException e)
		{
			s_logger.error("获取专题演示数据下的导读数据文档失败！", e);
		}
		if (viewDocuments == null)
		{
			s_logger.error("获取专题演示数据下的导读数据文档为空！");
			return;
		}
		// Region creation runs after the document query. It resets the shared processor and
		// parameters, but the query result is already held in viewDocuments.
		int nRegionId = 0;
		try
		{
			nRegionId = makeRegionInfo(nChannelId);
		} catch (WCMException e)
		{
			s_logger.error("创建专题演示数据导读失败！", e);
		}
		// A result of 0 is treated as failure, whether it came from the service or from the
		// exception above.
		if (nRegionId == 0)
		{
			s_logger.error("创建专题演示数据导读没有创建成功！");
			return;
		}
		try
		{
			makeRegionCellInfo2(nRegionId, viewDocuments);
		} catch (WCMException e)
		{
			s_logger.error("创建专题演示数据导读单元格数据失败！", e);
		}
	}

	/**
	 * 创建导读数据
	 * 
	 * @param nChannelId
	 */
	private static int makeRegionInfo(int nChannelId) throws WCMException
	{
		String sServiceId = "wcm6_regioninfo";
		String sMethodName = "save";
		processor.reset();
		parameters.clear();
		parameters.put("CSSTEXT", "");
		// OBJECTID "0" asks the save service for a new region record. It is tied to the channel
		// and named 新闻2, with 4 rows and 4 cells.
		parameters.put("OBJECTID", "0");
		parameters.put("CHANNELID", String.valueOf(nChannelId));
		parameters.put("WEBSITEID", "0");
		parameters.put("BPUBLISH", "false");
		parameters.put("RNAME", "新闻2");
		parameters.put("WIDTH", "385");
		parameters.put("REGIONFONTSIZE", "12");
		parameters.put("CELLPADDING", "3");
		parameters.put("ROWNUMBER", "4");
		parameters.put("CELLNUM", "4");
		// The service result must be an Integer, because its int value is returned as the new
		// region id.
		return ((Integer) processor.excute(sServiceId, sMethodName, parameters)).intValue();
	}

	private static void makeRegionCellInfo2(int _nRegionId, ViewDocuments viewDocuments)
			throws WCMException
	{
		StringBuffer sCellsXml = new StringBuffer();
		sCellsXml.append("<OBJECTS>");
		int nDocSize = viewDocuments.size();
		int i = 0;
		int k = 0;
		// This loop only takes index 0, the newest document. It goes in row 0, cell 0, with its
		// title wrapped in a red 16pt FONT tag.
		for (i = 0;i < nDocSize && i != 1;++i)
		{
			// 调整第一篇文档，改为红色字体
			ViewDocument oViewDocument = (ViewDocument) viewDocuments.getAt(i);
			if (oViewDocument == null)
				continue;
			int nDocId = oViewDocument.getDocId();
			int nRecId = oViewDocument.getId();
			String sTitile = oViewDocument.getPropertyAsString("DocTitle", "");
			// The tag is written with entity escapes so it can sit inside the docTitle attribute
			// of the XML.
			sTitile = "&lt;FONT style=&quot;FONT-SIZE: 16pt&quot; color" + "=#ff0000&gt;"
					+ sTitile + "&lt;/FONT&gt;";
			sCellsXml.append("<OBJECT ID=\"0\" docId=\"" + nDocId + "\" recId=\"" + nRecId
					+ "\" chnlId=\"0\" appendixId=\"0\" ");
			sCellsXml.append("rowIndex=\"0\" cellIndex=\"" + i + "\" " + "docTitle=\"" + sTitile
					+ "\"/>");
		}
		int nCellIndex = 0;
		// Indexes 1 to 3 fill row 1. nCellIndex counts only non-null entries, so cells stay
		// contiguous: documents at 1, 2 and 3 go to cells 0, 1 and 2.
		for (i = 1;i < nDocSize && i != 4;++i)
		{
			ViewDocument oViewDocument = (ViewDocument) viewDocuments.getAt(i);
			if (oViewDocument == null)
				continue;
			int nDocId = oViewDocument.getDocId();
			int nRecId = oViewDocument.getId();
			String sTitile = oViewDocument.getPropertyAsString("DocTitle", "");
			sCellsXml.append("<OBJECT ID=\"0\" docId=\"" + nDocId + "\" recId=\"" + nRecId
					+ "\" chnlId=\"0\" appendixId=\"0\" ");
			sCellsXml.append("rowIndex=\"1\" cellIndex=\"" + nCellIndex + "\" " + "docTitle=\""
					+ sTitile + "\"/>");
			++nCellIndex;
		}
		k = 0;
		// Index 4 alone fills row 2, cell 0.
		for (i = 4;i < nDocSize && i != 5;++i)
		{
			ViewDocument oViewDocument = (ViewDocument) viewDocuments.getAt(i);
			if (oViewDocument == null)
				continue;
			int nDocId = oViewDocument.getDocId();
			int nRecId = oViewDocument.getId();
			String sTitile = oViewDocument.getPropertyAsString("DocTitle", "");
			sCellsXml.append("<OBJECT ID=\"0\" docId=\"" + nDocId + "\" recId=\"" + nRecId
					+ "\" chnlId=\"0\" appendixId=\"0\" ");
			sCellsXml.append("rowIndex=\"2\" cellIndex=\"" + k + "\" " + "docTitle=\"" + sTitile
					+ "\"/>");
			++k;
		}
		k = 0;
		// Index 5 alone fills row 3, cell 0. With six or more documents, six cells are written.
		// With fewer, the later rows are left out; for example, three documents fill row 0 and two
		// cells of row 1.
		for (i = 5;i < nDocSize && i != 6;++i)
		{
			ViewDocument oViewDocument = (ViewDocument) viewDocuments.getAt(i);
			if (oViewDocument == null)
				continue;
			int nDocId = oViewDocument.getDocId();
			int nRecId = oViewDocument.getId();
			String sTitile = oViewDocument.getPropertyAsString("DocTitle", "");
			sCellsXml.append("<OBJECT ID=\"0\" docId=\"" + nDocId + "\" recId=\"" + nRecId
					+ "\" chnlId=\"0\" appendixId=\"0\" ");
			sCellsXml.append("rowIndex=\"3\" cellIndex=\"" + k + "\" " + "docTitle=\"" + sTitile
					+ "\"/>");
			++k;
		}
		sCellsXml.append("</OBJECTS>");
		String sServiceId = "wcm6_cellinfo";
		String sMethodName = "saveCells";
		processor.reset();
		parameters.clear();
		parameters.put("CellsXML", sCellsXml.toString());
		parameters.put("REGIONINFOID", String.valueOf(String.valueOf(_nRegionId)));
		parameters.put("BPUBLISH", "false");
		// BPUBLISH "false" saves the cells without publishing them, and any WCMException reaches
		// the caller.
		processor.excute(sServiceId, sMethodName, parameters);
	}

	/**
	 * 根据站点的名称获取相应的站点
	 * 
	 * @param _sSiiteName
	 *            站点名称
	 * @return 对应名称的站点
	 * @throws WCMException
	 */
	private static WebSite getWebSiteByStyleName(String _sSiiteName) throws WCMException
	{
		// Matches on the SiteName column with a bound parameter and returns the first result, or
		// null if none match.
		WCMFilter filter = new WCMFilter("WCMWEBSITE", "SiteName=?",
				"SiteId");
		filter.addSearchValues(0, _sSiiteName);
		WebSites websites = WebSites.openWCMObjs(null, filter);
		if (websites.size() > 0)
		{
			return (WebSite) websites.getAt(0);
		}
		return null;
	}

	private static void initWidgetAndChannelParameter()
	{
		// Filled only while the map is empty. Because the map is static, the entries stay for
		// later calls in the same JVM.
		if (widgetAndChannel.size() == 0)
		{
			widgetAndChannel.put("单条重要新闻-上图片下摘要", "文档列表数据");
			widgetAndChannel.put("图片幻灯片切换", "图片旋转数据");
			widgetAndChannel.put("图片轮换数字导航", "图片旋转数据");
			widgetAndChannel.put("单个图片摘要", "单个图片摘要数据");
			widgetAndChannel.put("垂直滚动新闻列表", "文档列表数据");
			// The channel names used as values must match top-level channel names in the demo
			// site, since only those are searched.
			widgetAndChannel.put("栏目导航", "栏目导航");
			widgetAndChannel.put("栏目导航1", "栏目导航");
			widgetAndChannel.put("栏目导航2", "栏目导航");
			widgetAndChannel.put("栏目导航3", "栏目导航");
			widgetAndChannel.put("栏目导航4", "栏目导航");
			widgetAndChannel.put("栏目导航5", "栏目导航");
			widgetAndChannel.put("栏目导航6", "栏目导航");
			widgetAndChannel.put("栏目导航-带时间", "栏目导航");
			widgetAndChannel.put("栏目Tab导航_单列文档列表-第一列图片", "栏目tab切换");
			widgetAndChannel.put("下拉列表点击跳转", "文档列表数据");
			widgetAndChannel.put("栏目Tab导航_两列文档列表", "栏目tab切换");
			widgetAndChannel.put("公告栏滚动新闻", "文档列表数据");
			widgetAndChannel.put("栏目Tab导航_单列文档列表", "栏目tab切换");
			widgetAndChannel.put("多个栏目-普通新闻列表", "栏目tab切换");
			widgetAndChannel.put("两列文档列表", "文档列表数据");
			widgetAndChannel.put("文档列表第一篇显示摘要", "文档列表数据");
			widgetAndChannel.put("多行图片列表", "图片列表数据");
			widgetAndChannel.put("标题多列显示", "文档列表数据");
			widgetAndChannel.put("飘窗", "单个图片摘要数据");
			widgetAndChannel.put("标题重要显示", "文档列表数据");
			widgetAndChannel.put("带缩略图的图片切换", "图片旋转数据");
			widgetAndChannel.put("普通新闻列表", "文档列表数据");
			widgetAndChannel.put("普通文档列表_带来源", "文档列表数据");
			widgetAndChannel.put("文档附件视频", "视频报道");
			widgetAndChannel.put("图片摘要列表", "图片摘要数据");
			widgetAndChannel.put("图片列表", "图片列表数据");
			widgetAndChannel.put("左侧图片摘要右侧列表", "图片摘要数据");
			widgetAndChannel.put("首篇图片附件加文档列表", "图片列表数据");
			widgetAndChannel.put("普通文档列表", "文档列表数据");
			widgetAndChannel.put("栏目tab文档列表", "栏目tab切换");
			widgetAndChannel.put("滚动新闻", "文档列表数据");
			widgetAndChannel.put("图片摘要切换", "图片摘要数据");
			widgetAndChannel.put("动态图片展示", "风景展示");
			widgetAndChannel.put("置顶突出文档列表", "图片摘要数据");
			widgetAndChannel.put("第一篇文档有图文档列表", "图片列表数据");
			widgetAndChannel.put("普通文档列表带分页", "文档列表数据");
			widgetAndChannel.put("图文列表", "图片列表数据");
			widgetAndChannel.put("水平滚动图片", "图片滚动数据");
			widgetAndChannel.put("垂直滚动图片", "图片滚动数据");
			widgetAndChannel.put("摘要介绍", "图片摘要数据");
			widgetAndChannel.put("当前位置", "栏目导航");
			widgetAndChannel.put("显示父栏目的Tab导航文档列表", "栏目tab切换");
			widgetAndChannel.put("大标题带摘要列表", "文档列表数据");
			widgetAndChannel.put("大标题列表带时间", "文档列表数据");
			widgetAndChannel.put("左图右摘要下列表", "图片摘要数据");
			widgetAndChannel.put("大标题重要列表显示", "文档列表数据");
			widgetAndChannel.put("组合资源-有头部", "文档列表数据");
			widgetAndChannel.put("图片无规则排序", "图片旋转数据");
			widgetAndChannel.put("带摘要图片展示", "图片摘要数据");
			widgetAndChannel.put("瀑布流", "瀑布流数据");
			widgetAndChannel.put("表单","文档列表数据");
		}
	}

	private static Widgets getAllWidget() throws WCMException
	{
		// Opens every widget record with an empty condition. No filter by site is applied.
		WCMFilter filter = new WCMFilter("XWCMWIDGET", "",
				"WidgetId, WNAME");
		Widgets widgets = Widgets.openWCMObjs(null, filter);
		return widgets;
	}

	/** 系统默认布局比例 */
	static String[][] defaultData =
	{
	{ "*", "1" },
			{ "50:50", "2" },
			{ "30:70", "2" },
			{ "40:60", "2" },
			{ "38:*", "2" },
			{ "70:30", "2" },
			{ "60:40", "2" },
			{ "300:*", "1" },
			{ "400:*", "1" },
			{ "30:30:40", "2" },
			{ "33:*:33", "2" },
			{ "30:40:30", "2" },
			{ "350:350:*", "1" },
			{ "450:250:*", "1" },
			{ "25:25:25:25", "2" },
			{ "250:250:250:*", "1" },
	};

	/**
	 * 布局生成器
	 * 
	 * @param data
	 */
	private static void layoutGenerator(String[] data)
	{
		// The shared processor is reset before each layout save, as in the other service calls.
		processor.reset();
		parameters.clear();
		// The save call below is given this local map. Columns is the number of parts the ratio
		// splits into on Layout.RATIO_SEPERATE, so a three-part ratio gives 3.
		HashMap parameters = new HashMap();
		parameters.put("ObjectId", "0");
		parameters.put("LayoutName", "");
		parameters.put("Columns", new Integer(data[0].split(Layout.RATIO_SEPERATE).length));
		parameters.put("RatioType", new Integer(data[1]));
		parameters.put("Ratio", data[0]);
		try
		{
			processor.excute("wcm61_layout", "save", parameters);
		} catch (Exception e)
		{
			s_logger.error("生成布局默认参数时出现异常！布局信息为：ratio=" + data[0] + ",ratiotype="
					+ data[1]);
		}
	}

	private static void makeDefaultLayouts()
	{
		// 添加专题系统默认布局
		s_logger.info("正在创建专题系统默认布局......");
		// Saves one layout for each of the sixteen {ratio, ratio type} pairs in defaultData, in
		// table order.
		for (int i = 0;i < defaultData.length;i++)
			layoutGenerator(defaultData[i]);
		s_logger.info("创建专题系统默认布局完成！");
	}

	/**
	 * Runs the whole seeding sequence for one request and records each stage in the session under
	 * currentPageStyle.
	 */
	public static void initData(HttpServletRequest req) throws WCMException
	{
		// A new processor is built on this request, and getSpecialInitDataPath then saves the
		// request for building the publish root.
		processor = new JSPRequestProcessor(req, null);
		String sSpecialDataPath = getSpecialInitDataPath(req);
		// With no session, none of the steps run.
		HttpSession session = req.getSession();
		if (session != null)
		{
			try
			{
				session.setAttribute("currentPageStyle", "创建站点，");
				importDemoDatasWebSite(sSpecialDataPath);
				session.setAttribute("currentPageStyle", "创建文档，");
				importDemoDatasDocument(sSpecialDataPath);
				session.setAttribute("currentPageStyle", "设置相关文档，");
				setRelationDoc();
				session.setAttribute("currentPageStyle", "创建母版，");
				importDemoDatasMaster(sSpecialDataPath);
				session.setAttribute("currentPageStyle", "创建资源，");
				importDemoDatasWidget(sSpecialDataPath);
				session.setAttribute("currentPageStyle", "创建风格，");
				importDemoDatasPageStyle(sSpecialDataPath);
				session.setAttribute("currentPageStyle", "设置资源默认属性，");
				updateDemoDataWidgetParamtersAndRegion();
				session.setAttribute("currentPageStyle", "设置默认布局，");
				makeDefaultLayouts();
			} catch (Exception e)
			{
				session.setAttribute("ErrorInfo", e.getStackTrace());
			}
		}
	}

}
