/*
 * Seeds a CMS installation with a demo site for special topics by passing zip packages from one
 * data directory to named backend services, then links the imported objects together. initData
 * drives the sequence. It resolves the data directory, imports the site and its channel documents,
 * and links related documents. It then imports masters, widgets and page styles, points widget
 * parameters at the imported channels, builds a lead-in region, and creates default layouts. Every
 * service call goes through one static request processor and one static parameter map, each reset
 * and cleared before use, so the map holds only the arguments of the call in progress. Later steps
 * find the site again by its name instead of receiving it, and importDemoDatasDocument reads the
 * request that getSpecialInitDataPath stores.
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

public class SubjectDataInitHelper 
{
	private static Logger s_logger = Logger.getLogger(SubjectDataInitHelper.class); 
	/**
	 * Shared by every service call in the class; initData replaces it with a processor built from
	 * the current request before any step runs, so this instance serves only callers that bypass
	 * initData.
	 */
	private static JSPRequestProcessor processor = new JSPRequestProcessor(null, null);
	/**
	 * Argument map reused for every service call; each caller clears it right after resetting the
	 * processor and then fills it, so keys from an earlier call do not carry into the next.
	 */
	private static HashMap parameters = new HashMap();
	/**
	 * Maps widget names to the channel names whose IDs become each widget's default channel
	 * parameter; it is filled by initWidgetAndChannelParameter and kept for the life of the class.
	 */
	private static HashMap widgetAndChannel = new HashMap();
	/**
	 * Set by getSpecialInitDataPath and read by importDemoDatasDocument to build the site's host
	 * and port; while it is null that method falls back to the WCM_URL setting.
	 */
	private static HttpServletRequest request = null;
	public SubjectDataInitHelper() 
	{
		super();
	}
	/**
	 * 获取初始化数据的根目录
	 * @return
	 */
	public static String getSpecialInitDataPath(HttpServletRequest req) throws WCMException
    {
		// Builds the demo data directory from the WCM_PATH setting and appends app, special and
		// data, each followed by the separator. As a side effect it keeps the request in the
		// static field for the document import, so it has to run before importDemoDatasDocument.
		s_logger.info("正在获取专题演示数据站点包。。。");
		String sAppDir = ConfigServer.getServer().getInitProperty("WCM_PATH");

		// The backslash separator identifies Windows, where forward slashes in the configured path
		// are swapped for backslashes; elsewhere the path is used as configured.
		if ("\\".equals(File.separator))
        {
            sAppDir = CMyString.replaceStr(sAppDir, "/", File.separator);
        }

		sAppDir = CMyString.setStrEndWith(sAppDir, File.separatorChar);

		// An empty or blank path stops initialisation with a WCMException before any package file
		// is looked up.
		if (sAppDir == null || sAppDir.trim().equals(""))
        {
            throw new WCMException("没有获取到应用所在路径！");
        }

		String sTestDataRootPath = sAppDir+"app"+File.separator+"special"+File.separator+"data"+File.separator;
		s_logger.info("获取到的专题演示数据所在的目录为【" + sTestDataRootPath + "】");
		request = req;
		return sTestDataRootPath;
	}

	public static void importDemoDatasWebSite(String sTestDataRootPath)
	{
		// Returns early if a site with the demo site name already exists, so a rerun does not
		// import the site again; a lookup failure is swallowed and treated like no site, which
		// lets the import go ahead.
		WebSite website = null;
		try {
			website = getWebSiteByStyleName("专题演示数据");
		} catch (WCMException e) {
		}
		if(website!=null){
			return;
	   }
		String sSiteDataFullName = sTestDataRootPath + "specialDemoData-website.zip";
		// A missing package is only logged; the later steps that look the site up by name then
		// find none and stop at their own checks.
		if (!CMyFile.fileExists(sSiteDataFullName)){
			s_logger.error("未找到符合目录规则的专题演示站点数据文件，正确的路径为【" + sSiteDataFullName + "】");
			return;
		}
		
		s_logger.info("正在导入站点。。。");
		
		// importsites of wcm6_website receives the zip path as IMPORTFILE; a failure is logged and
		// the completion message is still written.
		String sServiceId = "wcm6_website";
		String sMethodName = "importsites";
		processor.reset();
		parameters.clear();
		parameters.put("IMPORTFILE",sSiteDataFullName);
		try {
			processor.excute(sServiceId, sMethodName, parameters);
		} catch (WCMException e1) {
			s_logger.error("导入专题演示数据站点失败！", e1);
		}		

		s_logger.info("导入站点完成！");
	}

	public static void importDemoDatasDocument(String sTestDataRootPath)
	{
		// Points the site's publish root at the current host. Then, for each top-level channel, it
		// imports documents from the zip that channelNameDataFileMap names, descends into the two
		// parents that hold sub-channels, and publishes the document list channel. It depends on
		// importDemoDatasWebSite having created the site.
		User loginUser = ContextHelper.getLoginUser();

		s_logger.info("正在导入栏目文档。。。");
		WebSite website = null;
		
		try {
			website = getWebSiteByStyleName("专题演示数据");
		} catch (WCMException e) {
			s_logger.error("获取专题演示数据站点失败！", e);
		}
		if(website==null){
			s_logger.error("没有获取到有效的专题演示站点！");
			return;
		}	
		try {
			// Defaults used only if neither branch below replaces them; with a request, the host
			// and port come from that request and are joined as host:port.
			String sHost = "127.0.0.1";
			int nPort = 8080;

			String sHostInfo = "";
			
			if( request != null )
			{
				sHost = request.getServerName();
				nPort = request.getServerPort();
				sHostInfo = sHost + ":" +nPort;
			}
			else
			{
				System.out.println("。。。。。。。。。。。从配置项WCM_URL中读取信息。。。。。。。。。。");
				String sWCMUrl = ConfigServer.getServer().getSysConfigValue("WCM_URL","http://127.0.0.1:8080/wcm/");
				if(CMyString.isEmpty(sWCMUrl)){
					sWCMUrl ="http://127.0.0.1:8080/wcm/";
				}
				sWCMUrl = sWCMUrl.substring("http://".length());
				int nIndex = sWCMUrl.indexOf("/");
				if( nIndex < 0 ) {
					sHostInfo = sWCMUrl;
				}else {
					sHostInfo = sWCMUrl.substring(0, nIndex);
				}
			}
			
			String specialData_SiteHttp = "http://" + sHostInfo + "/pub/specialdata";
			
			// 103: 站点类型
			IPublishElement publishElement = PublishElementFactory
												.lookupElement(
														103, website.getId());

			// The element looked up for the site ID is cast to IPublishFolder so that its publish
			// configuration can be edited; any failure in this block is logged and the channel
			// import still runs.
			WCMFolderPublishConfig config = new WCMFolderPublishConfig((IPublishFolder)publishElement);
		
			config.setRootDomain(specialData_SiteHttp);
		
			config.canEdit(loginUser);
			
			config.save(loginUser);
	    } catch (WCMException e) {
	    	s_logger.error("修改站点的http地址出现错误！");
	    }
		
		List channleList = null;
		try {
			channleList = website.getChildren(loginUser);
		} catch (WCMException e1) {
			s_logger.error("获取专题演示数据站点下的栏目失败！", e1);
		}
		// A failed child lookup leaves the list null and ends the document import here; an empty
		// list just skips the loop below.
		if( channleList == null ) {
			s_logger.error("没有获取到有效的专题演示站点下的栏目！");
			return;
		}
		// Keys are channel names in the imported site, and values are zip base names in the data
		// directory, without .zip. Channels missing from this map, such as the tab switching
		// parent 栏目tab切换, get no documents of their own, though their children can.
		HashMap channelNameDataFileMap = new HashMap();
		channelNameDataFileMap.put("导读数据", "specialDemoData-regionChnlDoc");//导读栏目
		channelNameDataFileMap.put("图片旋转数据", "specialDemoData-picRotationChnlDoc");//图片旋转栏目
		channelNameDataFileMap.put("图片摘要数据", "specialDemoData-picSummaryChnlDoc");//图片摘要列表栏目
		channelNameDataFileMap.put("图片列表数据", "specialDemoData-picListChnlDoc");//图片列表栏目
		channelNameDataFileMap.put("单个图片摘要数据", "specialDemoData-singlePicSummaryChnlDoc");//单个图片摘要
		channelNameDataFileMap.put("文档列表数据", "specialDemoData-documentListChnlDoc");//文档列表数据栏目
		channelNameDataFileMap.put("细览文档", "specialDemoData-detailDocChnlDoc");//细览文档栏目
		channelNameDataFileMap.put("视频报道", "specialDemoData-videoChnlDoc");//视频报道栏目
		channelNameDataFileMap.put("北京旅游", "specialDemoData-newsCenterChnldoc");
		channelNameDataFileMap.put("上海旅游", "specialDemoData-productCenterChnlDoc");
		channelNameDataFileMap.put("深圳旅游", "specialDemoData-organizationChnlDoc");
		channelNameDataFileMap.put("杭州旅游", "specialDemoData-noticeChnlDoc");
		channelNameDataFileMap.put("风景展示", "specialDemoData-movePicShowChnlDoc");
		channelNameDataFileMap.put("单个图片摘要相关文档栏目", "specialDemoData-singlePicSummaryRelationChnlDoc");
		channelNameDataFileMap.put("图片滚动数据", "specialDemoData-picRollingChnlDoc");//图片滚动
		channelNameDataFileMap.put("瀑布流数据", "specialDemoData-waterfallChnlDoc");//瀑布流
		// Walks the top-level channels from the last list entry to the first and skips null
		// entries.
		for( int i = channleList.size() - 1; i >= 0; i-- ) {
			BaseChannel currObj = (BaseChannel)channleList.get(i);
			if( currObj == null ) {
				continue;
			}
			importChnlDocsForSingleChannel( currObj , channelNameDataFileMap, sTestDataRootPath );
			
			importChnlDocsForSubChannel( currObj, channelNameDataFileMap, sTestDataRootPath );
			
			// Only the channel named 文档列表数据 is published after its import, and its ID is stored as
			// SPECIAL_DEFAULT_CHANNELID; publishing and configuration failures are caught
			// separately, so one does not prevent the other.
			if( "文档列表数据".equals(currObj.getName()) ) {
				String sServiceId = "wcm6_publish";
				String sMethodName = "increasingPublish";
				processor.reset();
				parameters.clear();
				parameters.put("OBJECTIDS", String.valueOf( currObj.getId() ) );
				// 101: 栏目类型
				parameters.put("OBJECTTYPE", String.valueOf( 101 ) );
				try {
					processor.excute(sServiceId, sMethodName, parameters);
				} catch (WCMException e) {
					s_logger.error("文档列表数据发布出现异常！",e);
				}
				
				try {
					ConfigServer.getServer().updateConfigValue( "SPECIAL_DEFAULT_CHANNELID" , String.valueOf( currObj.getId() ) );
				} catch (WCMException e) {
					s_logger.error("初始化文档列表的默认栏目ID配置项出现异常！", e);
				}
			}
		}
		s_logger.info("导入栏目文档完成。。。");
	}
	
	private static void importChnlDocsForSubChannel(BaseChannel currObj,
			HashMap channelNameDataFileMap, String sTestDataRootPath) 
	{
		// Only the two named parents are descended into, one level deep. Their children use the
		// same name-to-zip map, and the related-documents child 单个图片摘要相关文档栏目 is published once its
		// documents are imported. Any other channel returns without work.
		User loginUser = ContextHelper.getLoginUser();
		
		if( "栏目tab切换".equals(currObj.getName()) || "单个图片摘要数据".equals(currObj.getName())) 
		{
			List subChannleList = null;
			try {
				subChannleList = currObj.getChildren(loginUser);
			} catch (WCMException e1) {
				s_logger.error("获取栏目的子栏目失败！", e1);
			}
			// A failed lookup or a parent without children is logged as an error and ends this
			// parent's processing.
			if( subChannleList == null || subChannleList.size() == 0 ) {
				s_logger.error("没有获取到有效的栏目子栏目！");
				return;
			}
			// Children are walked from the last entry to the first, matching the top-level loop.
			for(int i=subChannleList.size()-1 ; i >= 0 ; i-- ) {
				BaseChannel currSubObj = (BaseChannel)subChannleList.get(i);
				if( currSubObj == null ) {
					continue;
				}
				importChnlDocsForSingleChannel( currSubObj , channelNameDataFileMap, sTestDataRootPath );
				
				if( "单个图片摘要相关文档栏目".equals( currSubObj.getName() ) ) 
				{
					String sServiceId = "wcm6_publish";
					String sMethodName = "increasingPublish";
					processor.reset();
					parameters.clear();
					parameters.put("OBJECTIDS", String.valueOf( currSubObj.getId() ) );
					parameters.put("OBJECTTYPE", String.valueOf( 101 ) );
					try {
						processor.excute(sServiceId, sMethodName, parameters);
					} catch (WCMException e) {
						s_logger.error("单个图片摘要相关文档栏目发布出现异常！",e);
					}
				}
			}
		}
	}

	private static void importChnlDocsForSingleChannel(BaseChannel currObj,
			HashMap channelNameDataFileMap, String sTestDataRootPath) 
	{
		// The channel name selects a zip base name; for example, the entry mapped to
		// specialDemoData-detailDocChnlDoc reads <data dir>specialDemoData-detailDocChnlDoc.zip.
		// Unmapped names and missing packages return without logging.
		String sChannelName = currObj.getName();
		String sChnnelDataFileName = (String) channelNameDataFileMap.get(sChannelName);
		if( CMyString.isEmpty(sChnnelDataFileName) ) {
			return;
		}
		String sFileFullName = sTestDataRootPath + sChnnelDataFileName + ".zip";
		if (!CMyFile.fileExists(sFileFullName))
		{
			return;
		}
		
		// The package is copied to a name with bak before .zip, for example
		// specialDemoData-detailDocChnlDocbak.zip, and the import is given the copy. If the copy
		// fails but an earlier copy exists, the check below still lets that file be imported.
		String sBakFileFullName = sTestDataRootPath + sChnnelDataFileName + "bak.zip";
		try {
			CMyFile.copyFile(sFileFullName, sBakFileFullName);
		} catch (CMyException e1) {
			s_logger.error("复制需要的导入专题演示数据站点文档zip包失败！", e1);
		}
		
		if (!CMyFile.fileExists(sBakFileFullName)){
			s_logger.error("未找到符合目录规则的专题演示站点数据文件，正确的路径为【" + sBakFileFullName + "】");
			return;
		}
		
		// importDocuments of wcm6_document gets the channel ID, the copied package and fixed
		// flags: IMPORTTOCURRCHANNEL true, the other three false, and an empty XSL file.
		String sServiceId = "wcm6_document";
		String sMethodName = "importDocuments";
		processor.reset();
		parameters.clear();
		parameters.put("CHANNELID", String.valueOf( currObj.getId() ) );
		parameters.put("IMPORTFILE",sBakFileFullName);
		parameters.put("IMPORTXSLFILE","");
		parameters.put("IMPORTTOCURRCHANNEL","true");
		parameters.put("IMPORTBYCHNLNAME","false");
		parameters.put("IGNORETITLESIM","false");
		parameters.put("ISTRSSERVERFILE","false");
		
		try {
			processor.excute(sServiceId, sMethodName, parameters);
		} catch (WCMException e) {
			s_logger.error("导入专题演示数据站点下的文档失败！",e);
		}
		// For the channel named 细览文档, the ID of the first document returned for it is stored as
		// SPECIAL_DETAIL_DOCID; a null or empty result leaves that setting untouched.
		if( "细览文档".equals(sChannelName) ) 
		{
			DocumentMgr oDocumentMgr = (DocumentMgr)DreamFactory.createObjectById("DocumentMgr");
			try {
				Documents oDocuments = (Documents)oDocumentMgr.getDocuments(currObj, null);
				if( oDocuments == null || oDocuments.size() < 1 ) {
					return;
				}
				Document currDocument = (Document)oDocuments.getAt(0);
				int nDocId = currDocument.getId();
				ConfigServer.getServer().updateConfigValue( "SPECIAL_DETAIL_DOCID" , String.valueOf( nDocId ) );
			} catch (WCMException e) {
				s_logger.error("更新系统配置中的专题细览文档ID失败",e);
			}
		}
	}
	
	/**
	 * 设置相关文档
	 */
	public static void setRelationDoc(){
		// Links related documents in two pairs of channels found by name in the demo site. A pair
		// is skipped when either of its channels is missing, and a missing site leaves all four
		// null. It has to run after importDemoDatasDocument because it reads the imported
		// documents.
		s_logger.info("开始设置相关文档！");
		WebSite website = null;
		try {
			website = getWebSiteByStyleName("专题演示数据");
		} catch (WCMException e) {
			s_logger.error("获取专题演示数据站点失败！", e);
			return;
		}
		ChannelMgr oChannelMgr = (ChannelMgr)DreamFactory.createObjectById("ChannelMgr");
		Channel docListChannel = null;
		Channel detailDocChannel = null;
		Channel singlePicSumChannel = null;
		Channel singlePicSumRelationChannel = null;
		if( website != null ){
			docListChannel = oChannelMgr.getChannelByName(website.getId(),"文档列表数据");
			detailDocChannel = oChannelMgr.getChannelByName(website.getId(),"细览文档");
			singlePicSumChannel = oChannelMgr.getChannelByName(website.getId(),"单个图片摘要数据");
			singlePicSumRelationChannel = oChannelMgr.getChannelByName(website.getId(),"单个图片摘要相关文档栏目");
		}
		if( ( docListChannel != null ) && (detailDocChannel != null)) {
			try 
			{
				DocumentMgr oDocumentMgr = (DocumentMgr)DreamFactory.createObjectById("DocumentMgr");
				Documents detailDocs = oDocumentMgr.getDocuments(detailDocChannel, null);
				Documents sourceDocs = oDocumentMgr.getDocuments(docListChannel, null);
				setRelationForDocs(detailDocs,sourceDocs);
			} catch (WCMException e) {
				s_logger.error("给细览文档设置相关文档出错！",e);
			}
		}
		
		if( ( singlePicSumChannel != null ) && (singlePicSumRelationChannel != null)){
			try 
			{
				DocumentMgr oDocumentMgr = (DocumentMgr)DreamFactory.createObjectById("DocumentMgr");
				Documents singlePicSumDocs = oDocumentMgr.getDocuments(singlePicSumChannel, null);
				Documents singlePicSumRelationDocs = oDocumentMgr.getDocuments(singlePicSumRelationChannel, null);
				setRelationForDocs(singlePicSumDocs,singlePicSumRelationDocs);
			} catch (WCMException e) {
				s_logger.error("给图片摘要文档设置相关文档出错！",e);
			}
		}
		
		s_logger.info("设置相关文档完成！");
	}

	/**
	 * 把sourceDocs中最多5篇文档设为targetDocs中第一篇文档的相关文档
	 * @param targetDocs
	 * @param sourceDocs
	 */
	public static void setRelationForDocs(Documents targetDocs , Documents sourceDocs)
	{
		// Uses the ID of the first non-null target document; if there is none, the ID stays 0 and
		// the save call is still made with DOCID 0.
		int nDocId = 0;
		int nSize = targetDocs.size();
		for(int i=0;i<nSize;i++){
			Document element = (Document)targetDocs.getAt(i);
			if( element != null ){
				nDocId =element.getId();
				break;
			}
		}
		// Source documents are read backwards, and those with a positive ID are added until five
		// are collected; with eight valid sources, indices 7 down to 3 are used. The result looks
		// like <OBJECTS><OBJECT ID="0" RELDOCID="42"/>...</OBJECTS>, and no sources give only the
		// outer element.
		StringBuffer oStrBuffer = new StringBuffer();
		oStrBuffer.append("<OBJECTS>");
		int k = 0;
		int nSize1 = sourceDocs.size();
		for(int i = nSize1-1; i >=0 ; i--){
			Document doc = (Document)sourceDocs.getAt(i);
			if( doc != null ){
				int nId = doc.getId();
				if( nId > 0 ){
					oStrBuffer.append("<OBJECT ID=\"0\" RELDOCID=\""+nId+"\"/>");
					k++;
					if( k == 5 ){
						break;
					}
				}
			}
		}
		oStrBuffer.append("</OBJECTS>");
		String sSetRelationId = "wcm6_document";
		String sSetMethodName = "saveRelation";
		processor.reset();
		parameters.clear();
		parameters.put("DOCID", String.valueOf( nDocId ));
		parameters.put("RELATIONSXML", oStrBuffer.toString());
		try {
			processor.excute(sSetRelationId, sSetMethodName, parameters);
		} catch (WCMException e) {
			s_logger.error("设置相关文档失败！", e);
		}
	}

	public static void importDemoDatasMaster(String sTestDataRootPath)
	{
		s_logger.info("正在导入专题母版。。。");
		// Sends the master package to importMasters of wcm61_master under the FILENAME key; a
		// missing package is logged at info level and skipped, not reported as an error.
		String sMasterFullFile = sTestDataRootPath + "specialDemoData-master.zip";
		if (!CMyFile.fileExists(sMasterFullFile)){
			s_logger.info("未找到符合目录规则的专题母版数据文件，正确的路径为【" + sMasterFullFile + "】");
			return;
		}
		
		String sServiceId = "wcm61_master";
		String sMethodName = "importMasters";
			
		processor.reset();
		parameters.clear();
		parameters.put("FILENAME", sMasterFullFile);
		try {
			processor.excute(sServiceId, sMethodName, parameters);
		} catch (WCMException e) {
			s_logger.error("导入专题母板失败！",e);
		}
		s_logger.info("导入专题母版完成！");		
	}

	public static void importDemoDatasWidget(String sTestDataRootPath)
	{
		s_logger.info("正在导入资源。。。");
		// Passes the widget package as IMPORTFILE to importWidgets of wcm61_widget;
		// updateDemoDataWidgetParamtersAndRegion later reads these widgets by name, so this step
		// has to come first.
		String sWidgetFullFile = sTestDataRootPath + "specialDemoData-widget.zip";
		if (!CMyFile.fileExists(sWidgetFullFile)){
			s_logger.info("未找到符合目录规则的专题资源数据文件，正确的路径为【" + sWidgetFullFile + "】");
			return;
		}
		
		String sServiceId = "wcm61_widget";
		String sMethodName = "importWidgets";
			
		processor.reset();
		parameters.clear();
		parameters.put("IMPORTFILE", sWidgetFullFile);
		try {
			processor.excute(sServiceId, sMethodName, parameters);
		} catch (WCMException e) {
			s_logger.error("导入专题资源失败！",e);
		}
		s_logger.info("导入资源完成！");		
	}

	public static void importDemoDatasResourceStyle(String sTestDataRootPath)
	{
		s_logger.info("正在导入系统资源可用风格！");
		
		// Imports the resource style package with IMPORTMODE 1; a missing file is logged at info
		// level and the step is skipped.
		String sResourceStyleFullFile = sTestDataRootPath + "specialDemoDataResourceStyle.zip";
		if( !CMyFile.fileExists(sResourceStyleFullFile)){
			s_logger.info("未找到符合目录规则的专题资源风格数据文件，正确的路径为【" + sResourceStyleFullFile + "】");
			return;
		}
		
		String sServiceId = "wcm61_resourcestyle";
		String sMethodName = "importResourceStyleZip";

		processor.reset();
		parameters.clear();
		parameters.put("IMPORTMODE", "1");
		parameters.put("RESOURCESTYLEZIPFILE", sResourceStyleFullFile);
		try {
			processor.excute(sServiceId, sMethodName, parameters);
		} catch (WCMException e) {
			s_logger.error("导入专题资源风格失败！",e);
		}
		s_logger.info("导入资源可用风格完成！");
	}

	public static void importDemoDatasContentStyle(String sTestDataRootPath)
	{
		s_logger.info("正在导入系统内容可用风格！");

		// Same pattern as the resource style import, but for content styles, with the zip path
		// under the key ContentStyleZipFile.
		String sContentStyleFullFile = sTestDataRootPath + "specialDemoDataContentStyle.zip";
		if( !CMyFile.fileExists(sContentStyleFullFile) ){
			s_logger.info("未找到符合目录规则的专题内容风格数据文件，正确的路径为【" + sContentStyleFullFile + "】");
			return;
		}
		
		String sServiceId = "wcm61_contentstyle";
		String sMethodName = "importContentStyleZip"; 

		processor.reset();
		parameters.clear(); 
		parameters.put("IMPORTMODE", "1");
		parameters.put("ContentStyleZipFile", sContentStyleFullFile);
		try {
			processor.excute(sServiceId, sMethodName, parameters);
		} catch (WCMException e) {
			s_logger.error("导入专题内容风格失败！",e);
		}
		s_logger.info("导入内容可用风格完成！");
	}

	public static void importDemoDatasPageStyle(String sTestDataRootPath)
	{
		s_logger.info("正在导入页面风格。。。");
		
		// Imports page styles; unlike the two style imports above, no IMPORTMODE is passed.
		String sPageStyleFullFile = sTestDataRootPath + "specialDemoDataPageStyle.zip";
		if( !CMyFile.fileExists(sPageStyleFullFile) ){
			s_logger.info("未找到符合目录规则的专题页面风格数据文件，正确的路径为【" + sPageStyleFullFile + "】");
			return;
		}
		
		String sServiceId = "wcm61_pagestyle";
		String sMethodName = "importPageStyleZip";

		processor.reset();
		parameters.clear();
		parameters.put("PageStyleZipFile", sPageStyleFullFile);
		try {
			processor.excute(sServiceId, sMethodName, parameters);
		} catch (WCMException e) {
			s_logger.error("导入专题页面风格失败！",e);
		}
		s_logger.info("导入页面风格完成！");
	}

	public static void updateDemoDataWidgetParamtersAndRegion() throws WCMException
	{
		//根据专题资源的默认变量规则来填写默认值
		//专题演示数据站点
		//专题演示数据站点文档
		//专题的导读区
		//导读区单元格文档
		User loginUser = ContextHelper.getLoginUser();
		
		// For each widget with a mapped channel name, finds that channel among the site's
		// top-level channels and writes its ID as the default of the widget's channel parameter.
		// Afterwards a lead-in region is built if the 导读数据 channel was seen.
		s_logger.info("正在更新资源变量的默认数据。。。。。");
		IWidgetParameterMgr oIWidgetParameterMgr = (IWidgetParameterMgr)DreamFactory.createObjectById("IWidgetParameterMgr");
		WebSite oWebSite = null;
		try {
			oWebSite = getWebSiteByStyleName("专题演示数据");
		} catch (WCMException e) {
			s_logger.error("获取专题演示站点失败！",e);
		}
		if( oWebSite == null ) {
			s_logger.error("获取专题演示站点为空！");
			return;
		}
		List channleList = null;
		try {
			channleList = oWebSite.getChildren(loginUser);
		} catch (WCMException e) {
			s_logger.error("获取专题演示站点下的栏目失败！",e);
		}
		if( channleList == null ) {
			s_logger.error("获取专题演示站点下的栏目为空！");
			return;
		}
		
		// Fills the widget-to-channel map before it is read; on later calls the map is already
		// filled and is left unchanged.
		initWidgetAndChannelParameter();
		
		Widgets widgets = null;
		try {
			widgets = getAllWidget();
		} catch (WCMException e) {
			s_logger.error("获取专题下的资源失败！",e);
		}
		if( widgets == null ) {
			s_logger.error("获取专题下的资源为空！");
			return;
		}
		WidgetParameter oWidgetParameter = null;
		// Set only as a side effect of the channel scans below, when a scan reaches the channel
		// named 导读数据 before it breaks on its match; if that channel is first in the list, any
		// widget with a mapped name records it.
		int nRegionChannelId = 0;
		int nSize = widgets.size();
		for( int i = 0; i < nSize; i++ ) {
			Widget widget = (Widget)widgets.getAt(i);
			if( widget == null ) {
				continue;
			}
			String sWidgetName = widget.getWname();
			String sChannelName = (String)widgetAndChannel.get(sWidgetName);
			int nTrueChannelId = 0;
			// Widgets without a map entry keep nTrueChannelId at 0 and are left unchanged.
			if( sChannelName != null)
			{
				int nChannelSize = channleList.size();
				for(int j=0;j<nChannelSize;j++){
					BaseChannel channel = (BaseChannel)channleList.get(j);
					if (channel != null) 
					{
						String currChannelName = channel.getName();
						
						if( currChannelName.equals("导读数据" ) ) {
							nRegionChannelId = channel.getId();
						}
						
						// The scan stops at the first channel whose name matches, so with
						// duplicate channel names the earliest entry in the list wins.
						if( currChannelName.equals(sChannelName) )
						{
							nTrueChannelId = channel.getId();
							break;
						}
					} 
				}
			}
			
			if( nTrueChannelId > 0 ) {
				//把资源的栏目变量默认值设为对应栏目的ID
				ArrayList<String> oArrWidgetNames = new ArrayList<>();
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
				if( oArrWidgetNames.contains(sWidgetName) ){
					try {
						oWidgetParameter = oIWidgetParameterMgr.findParameterByName(widget, "父栏目");
					} catch (WCMException e) {
						s_logger.error("获取专题下的栏目导航资源的父栏目资源变量失败！",e);
					}
				}else{
					try {
						oWidgetParameter = oIWidgetParameterMgr.findParameterByName(widget, "所属栏目");
					} catch (WCMException e) {
						s_logger.error("获取专题下所属栏目资源变量失败！",e);
					}
				}
				// An absent parameter is only logged; otherwise the default is set and then saved,
				// and each of the two steps logs its own failure.
				if( oWidgetParameter == null ) {
					s_logger.error("获取专题下的资源变量对象为空！");
				}else{
					try {
						oWidgetParameter.setDefaultValue(String.valueOf(nTrueChannelId));
					} catch (WCMException e) {
						s_logger.error("获取专题下的资源变量的默认值失败！",e);
					}
					
					try {
						oWidgetParameter.save();
					} catch (WCMException e) {
						s_logger.error("保存资源变量的默认值失败！",e);
					}
				}
			}
		}
		s_logger.info("更新资源变量的默认数据完成！");
		// The region is built only after all widgets are processed, and only if the lead-in
		// channel's ID was picked up.
		if( nRegionChannelId > 0 )
		{
			createDemoDataRegionInfo(nRegionChannelId);
		}
	}

	private static void createDemoDataRegionInfo(int nChannelId)
	{
		// Queries the channel's documents through jQuery of wcm61_viewdocument, newest first by
		// WCMChnlDoc.crtime. It then creates a region on the channel and fills its cells. The
		// query runs first, so a null result leaves no region behind.
		String sServiceId = "wcm61_viewdocument";
		String sMethodName = "jQuery";
		processor.reset();
		parameters.clear();
		parameters.put("CHANNELID", String.valueOf( nChannelId ) );
		parameters.put("SITETYPE", "0");
		parameters.put("CHANNELTYPE", "0");
		parameters.put("FIELDSTOHTML", "DocTitle,DocChannel.Name");
		parameters.put("CHNLDOCSELECTFIELDS", "WCMChnlDoc.RecId,WCMChnlDoc.DOCID");
		parameters.put("DOCUMENTSELECTFIELDS", "WCMDOCUMENT.DOCID,WCMDOCUMENT.DocTitle,WCMDOCUMENT.CrTime");
		parameters.put("CHANNELIDS", String.valueOf( nChannelId ));
		parameters.put("SITEIDS", "");
		parameters.put("FILTERTYPE", "0");
		parameters.put("OrderBy", "WCMChnlDoc.crtime desc");
		
		ViewDocuments viewDocuments = null;
		try {
			viewDocuments = (ViewDocuments)processor.excute(sServiceId, sMethodName, parameters);
		} catch (WCMException e) {
			s_logger.error("获取专题演示数据下的导读数据文档失败！",e);
		}
		if( viewDocuments == null ) {
			s_logger.error("获取专题演示数据下的导读数据文档为空！");
			return;
		}
		int nRegionId = 0;
		try {
			nRegionId = makeRegionInfo(nChannelId);
		} catch (WCMException e) {
			s_logger.error("创建专题演示数据导读失败！",e);
		}
		// A region ID of 0 means creation threw or returned 0; no cells are written in that case.
		if( nRegionId == 0 ) 
		{
			s_logger.error("创建专题演示数据导读没有创建成功！");
			return;
		}
		
		try {
			makeRegionCellInfo2( nRegionId , viewDocuments );
		} catch (WCMException e) {
			s_logger.error("创建专题演示数据导读单元格数据失败！",e);
		}
	}
	
	/**
	 * 
	 * @param nChannelId
	 * @return 新建导读的ID
	 * @throws WCMException
	 */
	private static int makeRegionInfo(int nChannelId) throws WCMException
	{
		// Saves a new, unpublished region through save of wcm6_regioninfo with OBJECTID 0 and 4
		// rows of 4 cells. The service's result is cast to Integer, so a result of another type
		// fails with a ClassCastException.
		String sServiceId = "wcm6_regioninfo";
		String sMethodName = "save";
		processor.reset();
		parameters.clear();
		parameters.put("CSSTEXT", "");
		parameters.put("OBJECTID", "0");
		parameters.put("CHANNELID", String.valueOf( nChannelId ) );
		parameters.put("WEBSITEID", "0");
		parameters.put("BPUBLISH", "false");
		parameters.put("RNAME", "新闻2");
		parameters.put("WIDTH", "385");
		parameters.put("REGIONFONTSIZE", "12");
		parameters.put("CELLPADDING", "3");
		parameters.put("ROWNUMBER", "4");
		parameters.put("CELLNUM", "4");
		return ((Integer)(Integer)processor.excute(sServiceId, sMethodName, parameters)).intValue();
	}

	/**
	 * 把文档按行填入导读单元格：第0行1篇，第1行3篇，第2、3行各1篇
	 * @param _nRegionId
	 * @param viewDocuments
	 * @throws WCMException
	 */
	private static void makeRegionCellInfo2(int _nRegionId, ViewDocuments viewDocuments) throws WCMException
	{
		// Each object takes docId from the view document's document ID, recId from its own ID,
		// chnlId and appendixId 0, and its row and cell index; null documents are skipped without
		// using up a cell.
		StringBuffer sCellsXml = new StringBuffer();
		sCellsXml.append("<OBJECTS>");
		int nDocSize = viewDocuments.size();
		for(int i=0 ; i< nDocSize ; i++){
			// Row 0 takes index 0 only, with its title wrapped in an entity-escaped FONT tag so
			// the markup fits inside the docTitle attribute; for example, a title T becomes
			// &lt;FONT style=&quot;FONT-SIZE: 16pt&quot; color=#ff0000&gt;T&lt;/FONT&gt;.
			if(i == 1){
				break;
			}
			ViewDocument oViewDocument = (ViewDocument)viewDocuments.getAt(i);
			if( oViewDocument == null ) continue;
			int nDocId = oViewDocument.getDocId();
			int nRecId = oViewDocument.getId();
			String sTitile = oViewDocument.getPropertyAsString("DocTitle","");
			sTitile = "&lt;FONT style=&quot;FONT-SIZE: 16pt&quot; color=#ff0000&gt;" + sTitile + "&lt;/FONT&gt;";
			sCellsXml.append("<OBJECT ID=\"0\" docId=\""+nDocId+"\" recId=\""+nRecId+"\" chnlId=\"0\" appendixId=\"0\" ");
			sCellsXml.append("rowIndex=\"0\" cellIndex=\""+i+"\" docTitle=\""+sTitile+"\"/>");
		}
		
		// Row 1 takes indices 1 to 3 into cells 0 to 2; with only three documents, it fills cells
		// 0 and 1.
		int nCellIndex = 0;
		for(int i=1 ; i< nDocSize ; i++){
			if(i == 4){
				break;
			}
			ViewDocument oViewDocument = (ViewDocument)viewDocuments.getAt(i);
			if( oViewDocument == null ) continue;
			int nDocId = oViewDocument.getDocId();
			int nRecId = oViewDocument.getId();
			String sTitile = oViewDocument.getPropertyAsString("DocTitle","");
			sCellsXml.append("<OBJECT ID=\"0\" docId=\""+nDocId+"\" recId=\""+nRecId+"\" chnlId=\"0\" appendixId=\"0\" ");
			sCellsXml.append("rowIndex=\"1\" cellIndex=\""+nCellIndex+"\" docTitle=\""+sTitile+"\"/>");
			
			nCellIndex++;
		}
		
		// Row 2 takes index 4 alone and row 3 takes index 5 alone, each in cell 0; documents from
		// index 6 on are not placed, so six or more documents fill 1 + 3 + 1 + 1 = 6 cells.
		int k = 0;
		for(int i=4 ; i< nDocSize; i++){
			if(i == 5){
				break;
			}
			ViewDocument oViewDocument = (ViewDocument)viewDocuments.getAt(i);
			if( oViewDocument == null ) continue;
			int nDocId = oViewDocument.getDocId();
			int nRecId = oViewDocument.getId();
			String sTitile = oViewDocument.getPropertyAsString("DocTitle","");
			sCellsXml.append("<OBJECT ID=\"0\" docId=\""+nDocId+"\" recId=\""+nRecId+"\" chnlId=\"0\" appendixId=\"0\" ");
			sCellsXml.append("rowIndex=\"2\" cellIndex=\""+k+"\" docTitle=\""+sTitile+"\"/>");
			
			k++;
		}
		
		k=0;
		for(int i=5 ; i< nDocSize; i++){
			if(i == 6){
				break;
			}
			ViewDocument oViewDocument = (ViewDocument)viewDocuments.getAt(i);
			if( oViewDocument == null ) continue;
			int nDocId = oViewDocument.getDocId();
			int nRecId = oViewDocument.getId();
			String sTitile = oViewDocument.getPropertyAsString("DocTitle","");
			sCellsXml.append("<OBJECT ID=\"0\" docId=\""+nDocId+"\" recId=\""+nRecId+"\" chnlId=\"0\" appendixId=\"0\" ");
			sCellsXml.append("rowIndex=\"3\" cellIndex=\""+k+"\" docTitle=\""+sTitile+"\"/>");
			
			k++;
		}
		
		sCellsXml.append("</OBJECTS>");
		
		// Saves all cells for the region in one unpublished saveCells call of wcm6_cellinfo;
		// unlike most calls here, a failure propagates to createDemoDataRegionInfo, which logs it.
		String sServiceId = "wcm6_cellinfo";
		String sMethodName = "saveCells";
		processor.reset();
		parameters.clear();
		parameters.put("CellsXML", sCellsXml.toString());
		parameters.put("REGIONINFOID", String.valueOf( String.valueOf( _nRegionId) ));
		parameters.put("BPUBLISH", "false");
		
		processor.excute(sServiceId, sMethodName, parameters);
	}
	/**
	 * 
	 * @param _sSiiteName
	 * @return 站点名匹配的第一个站点，没有时为null
	 * @throws WCMException
	 */
	private static WebSite getWebSiteByStyleName(String _sSiiteName) throws WCMException
	{
		// The name is bound as search value 0 to the SiteName=? condition instead of being
		// concatenated into it; an empty result gives null.
		WCMFilter filter = new WCMFilter("WCMWEBSITE", "SiteName=?","SiteId");
		filter.addSearchValues(0, _sSiiteName);
		WebSites websites = WebSites.openWCMObjs(null, filter);
		if(websites.size()>0){
			return (WebSite)websites.getAt(0);
		}
		return null;
	}
	/**
	 * 初始化资源名与栏目名的对应表
	 */
	private static void initWidgetAndChannelParameter()
	{
		// The empty check means entries are added only when the map is empty; several widget names
		// share one channel, for example all numbered 栏目导航 widgets map to the channel 栏目导航.
		if( widgetAndChannel.size() == 0 ){
			widgetAndChannel.put("单条重要新闻-上图片下摘要","文档列表数据");
			widgetAndChannel.put("图片幻灯片切换","图片旋转数据");
			widgetAndChannel.put("图片轮换数字导航","图片旋转数据");
			widgetAndChannel.put("单个图片摘要","单个图片摘要数据");
			widgetAndChannel.put("垂直滚动新闻列表","文档列表数据");
			widgetAndChannel.put("栏目导航","栏目导航");
			widgetAndChannel.put("栏目导航1","栏目导航");
			widgetAndChannel.put("栏目导航2","栏目导航");
			widgetAndChannel.put("栏目导航3","栏目导航");
			widgetAndChannel.put("栏目导航4","栏目导航");
			widgetAndChannel.put("栏目导航5","栏目导航");
			widgetAndChannel.put("栏目导航6","栏目导航");
			widgetAndChannel.put("栏目导航-带时间","栏目导航");
			widgetAndChannel.put("栏目Tab导航_单列文档列表-第一列图片","栏目tab切换");
			widgetAndChannel.put("下拉列表点击跳转","文档列表数据");
			widgetAndChannel.put("栏目Tab导航_两列文档列表","栏目tab切换");
			widgetAndChannel.put("公告栏滚动新闻","文档列表数据");
			widgetAndChannel.put("栏目Tab导航_单列文档列表","栏目tab切换");
			widgetAndChannel.put("多个栏目-普通新闻列表","栏目tab切换");
			widgetAndChannel.put("两列文档列表","文档列表数据");
			widgetAndChannel.put("文档列表第一篇显示摘要","文档列表数据");
			widgetAndChannel.put("多行图片列表","图片列表数据");
			widgetAndChannel.put("标题多列显示","文档列表数据");
			widgetAndChannel.put("飘窗","单个图片摘要数据");
			widgetAndChannel.put("标题重要显示","文档列表数据");
			widgetAndChannel.put("带缩略图的图片切换","图片旋转数据");
			widgetAndChannel.put("普通新闻列表","文档列表数据");
			widgetAndChannel.put("普通文档列表_带来源","文档列表数据");
			widgetAndChannel.put("文档附件视频","视频报道");
			widgetAndChannel.put("图片摘要列表","图片摘要数据");
			widgetAndChannel.put("图片列表","图片列表数据");
			widgetAndChannel.put("左侧图片摘要右侧列表","图片摘要数据");
			widgetAndChannel.put("首篇图片附件加文档列表","图片列表数据");
			widgetAndChannel.put("普通文档列表","文档列表数据");
			widgetAndChannel.put("栏目tab文档列表","栏目tab切换");
			widgetAndChannel.put("滚动新闻","文档列表数据");
			widgetAndChannel.put("图片摘要切换","图片摘要数据");
			widgetAndChannel.put("动态图片展示","风景展示");
			widgetAndChannel.put("置顶突出文档列表","图片摘要数据");
			widgetAndChannel.put("第一篇文档有图文档列表","图片列表数据");
			widgetAndChannel.put("普通文档列表带分页","文档列表数据");
			widgetAndChannel.put("图文列表","图片列表数据");
			widgetAndChannel.put("水平滚动图片","图片滚动数据");
			widgetAndChannel.put("垂直滚动图片","图片滚动数据");
			widgetAndChannel.put("摘要介绍","图片摘要数据");
			widgetAndChannel.put("当前位置","栏目导航");
			widgetAndChannel.put("显示父栏目的Tab导航文档列表","栏目tab切换");
			widgetAndChannel.put("大标题带摘要列表","文档列表数据");
			widgetAndChannel.put("大标题列表带时间","文档列表数据");
			widgetAndChannel.put("左图右摘要下列表","图片摘要数据");
			widgetAndChannel.put("大标题重要列表显示","文档列表数据");
			widgetAndChannel.put("组合资源-有头部","文档列表数据");
			widgetAndChannel.put("图片无规则排序","图片旋转数据");
			widgetAndChannel.put("带摘要图片展示","图片摘要数据");
			widgetAndChannel.put("瀑布流","瀑布流数据");
		}
	}
	/**
	 * 查询全部资源
	 * @return Widgets
	 */
	private static Widgets getAllWidget() throws WCMException
	{
		// No condition is given, so every widget row is loaded, and the caller matches them by
		// name.
		WCMFilter filter = new WCMFilter("XWCMWIDGET", "", "WidgetId, WNAME");
		Widgets widgets = Widgets.openWCMObjs(null, filter);
		return widgets;
	}
	/**
	 * Each row holds a ratio string and a ratio type that layoutGenerator turns into one layout;
	 * the column count is not stored but derived from the ratio, for example three parts in
	 * 30:30:40.
	 */
	static String[][] defaultData = new String[][]{
			{"*","1"},
			{"50:50","2"},
			{"30:70","2"},
			{"40:60","2"},
			{"38:*","2"},
			{"70:30","2"},
			{"60:40","2"},
			{"300:*","1"},
			{"400:*","1"},
			{"30:30:40","2"},
			{"33:*:33","2"},
			{"30:40:30","2"},
			{"350:350:*","1"},
			{"450:250:*","1"},
			{"25:25:25:25","2"},
			{"250:250:250:*","1"}
	};
	
	/**
	 * Saves one layout through save of wcm61_layout. Columns is the number of ratio parts split on
	 * Layout.RATIO_SEPERATE, and RatioType is the second entry parsed as an integer. For example,
	 * {"30:40:30","2"} gives Columns 3 if that separator is the colon used in these strings.
	 */
	private static void layoutGenerator(String[] data)
	{
		//调用wcm61_layout的save服务
		processor.reset();
		parameters.clear();
		// The map filled and sent here is a new local one that hides the static field; the static
		// map is only cleared.
		HashMap parameters = new HashMap();
		parameters.put("ObjectId","0");
		parameters.put("LayoutName","");//布局名称（不填）
		parameters.put("Columns",new Integer(data[0].split(Layout.RATIO_SEPERATE).length));
		parameters.put("RatioType",new Integer(data[1]));
		parameters.put("Ratio",data[0]);
		try {
			processor.excute("wcm61_layout","save", parameters);
		} catch (Exception e) {
			// A failed save is logged with its ratio and type, and makeDefaultLayouts goes on with
			// the next row.
			s_logger.error("生成布局默认参数时出现异常！布局信息为：ratio="+data[0]+",ratiotype="+data[1]);
		}
	}
	
	/**
	 * Creates one layout per defaultData row, 16 in all, in table order.
	 */
	private static void makeDefaultLayouts()
	{
		s_logger.info("正在创建专题系统默认布局......");
		for(int i=0;i<defaultData.length;i++)
		{
			layoutGenerator(defaultData[i]);
		}
		s_logger.info("创建专题系统默认布局完成！");
	}

	public static void initData(HttpServletRequest req) throws WCMException
	{
		// A processor bound to this request replaces the static one first, so every step below
		// runs through it; getSpecialInitDataPath then keeps the request for the document import.
		processor = new JSPRequestProcessor(req, null);
		String sSpecialDataPath = getSpecialInitDataPath(req);
		HttpSession session = req.getSession();
		// Steps run only when a session is returned, and before each step the session attribute
		// currentPageStyle is set to the stage about to start.
		if(session!=null){
			try{
				session.setAttribute("currentPageStyle", "创建站点，");
				// Order matters: the site has to exist before the document, relation and widget
				// parameter steps look it up by name, and widgets have to be imported before their
				// parameters are updated.
				importDemoDatasWebSite( sSpecialDataPath );
	
				session.setAttribute("currentPageStyle", "创建文档，");
				importDemoDatasDocument( sSpecialDataPath );
	
				session.setAttribute("currentPageStyle", "设置相关文档，");
				setRelationDoc(); //设置相关文档 必须在 导入文档之后
	
				session.setAttribute("currentPageStyle", "创建母版，");
				importDemoDatasMaster( sSpecialDataPath );
	
				session.setAttribute("currentPageStyle", "创建资源，");
				importDemoDatasWidget( sSpecialDataPath );
	
				session.setAttribute("currentPageStyle", "创建风格，");
				importDemoDatasPageStyle( sSpecialDataPath );
				
				session.setAttribute("currentPageStyle", "设置资源默认属性，");
				updateDemoDataWidgetParamtersAndRegion();
	
				session.setAttribute("currentPageStyle", "设置默认布局，");
				makeDefaultLayouts();
			}catch(Exception e){
				// Most steps log and swallow their own failures, so this catch gets what escapes
				// them; it stores the stack trace array under ErrorInfo, and the remaining steps
				// are skipped.
				session.setAttribute("ErrorInfo",e.getStackTrace());
			}
		}
	}
}
