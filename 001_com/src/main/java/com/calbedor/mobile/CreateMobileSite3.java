/*
 * Clones a source web site into a new mobile site: the site row, its publish settings, an imported
 * template package, and its whole channel tree, with up to DOCUMENT_CREATE_NUM documents copied
 * into each new channel. createMobileSite runs these steps in a fixed order, because the later
 * steps look the new site up by id and channel setup reads the templates that the import
 * installed. Source rows are read through the injected MyDBManager, mapping rows are written
 * through DBManager, and publish, template and document writes go through JSPRequestProcessor
 * services. m_sMessage (progress text) and m_oTemplats (the template cache) are static, so all
 * instances share them.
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
	
	//每个栏目创建文档的条数
	public static int DOCUMENT_CREATE_NUM = 200;
	
	/**
	 * Supplies the connection for every read of source rows; each query method takes one
	 * connection and hands it back through freeConnection in its finally block.
	 */
	private MyDBManager m_oMyDBMgr ;
	
    //为true时栏目使用带格式的细览模板，否则使用不带格式的细览模板
    private boolean m_bWJBhd = false;
	
	//当前执行状态
	private static String m_sMessage = "";
	
	//导入数据模板
	public static String m_sTemplateFile = "TEMPLATE--MOBILEPORTAL";
	//模板引用对象
	private static Templates m_oTemplats = null;
	
	
	//站点概览页模板
	public static String[] m_sSiteOutlineTemplateNames = new String[]{"浏览器-站点首页","站点辅助模板"};
	//栏目概览页模板
	public static String[] m_sChnlOutlineTemplateNames = new String[]{"浏览器-栏目通用概览","栏目辅助模板"};
	//推送消息概览页模板
	public static String[] m_sPushMsgOutlineTemplateNames = new String[]{"浏览器-栏目通用概览","栏目辅助模板","消息推送最新时间"};
	//文档细览页模板，逗号分隔
	public static String m_sDetailTemplateNames = "文档详细信息不带格式,文档详细信息带格式";
	
	
	//模板使用管理对象
	private TemplateEmployMgr m_oEmployMgr = null;
	
	//新栏目id到原始栏目id的对应关系
	private HashMap m_oChannelIdMap = new HashMap();
	
	
	
	/**
	 * Only stores the connection manager and fetches the template employment manager;
	 * m_oChannelIdMap stays empty until createMobileChannels fills it.
	 */
	public CreateMobileSite3(MyDBManager _oMyDBMgr){
		//初始化
		m_oMyDBMgr = _oMyDBMgr;
		
		//获取模板使用管理对象
		m_oEmployMgr = (TemplateEmployMgr)DreamFactory.createObjectById("TemplateEmployMgr");
	}
	
	
	/**
	 * 创建移动门户站点需要的站点和栏目信息
	 * @param _nSrcSiteId   复制站点
	 * @throws Exception
	 */
	public WebSite createMobileSite(int _nSrcSiteId,String _sTemplateType) throws Exception{
		//创建站点信息
		WebSite oNewSite = createMobileSiteOnly(_nSrcSiteId);
		
		//创建站点发布信息
		createMobileSiteFolderPublishConfig(oNewSite,_nSrcSiteId);
		
        //导入模板信息
		importTemplate(oNewSite.getId(),_sTemplateType);
		
		//配置站点模板
		configSiteTemplate(oNewSite.getId());
		
		//创建栏目，并配置模板的逻辑
		createMobileChannels(_nSrcSiteId,0,oNewSite.getId());
		
		return oNewSite;
	}

	
	/**
	 * 克隆已有的站点信息，仅仅创建站点信息本身，并没有创建栏目等
	 * @param _nSrcSiteId
	 * @return
	 * @throws Exception 
	 */
	private WebSite createMobileSiteOnly(int _nSrcSiteId) throws Exception {
		//当前用户
		User loginUser = ContextHelper.getLoginUser();
		//定义新站点
		WebSite oNewSite = WebSite.createNewInstance();
		
		//数据库查询语句
		String SQL_QUERY_SITE = "select * from WCMWebSite where SiteId=?";
		//定义数据库对象
		Connection oConn = null;
		PreparedStatement oPreStmt = null;
		ResultSet result = null;

		try {
			oConn = m_oMyDBMgr.getConnection();
			oPreStmt = oConn.prepareStatement(SQL_QUERY_SITE);
			oPreStmt.setInt(1, _nSrcSiteId);
			result = oPreStmt.executeQuery();
			
			// Only the first matching row is used; the new site takes the source type, gets parent
			// 0 and the source name with "_手机" appended, and its description repeats that name.
			if(result.next()){
				//如果查询到了，则取其中数据，创建新站点
				oNewSite.setName(result.getString("SiteName")+"_手机");
				oNewSite.setDesc(oNewSite.getName());
				oNewSite.setParent(0);
				oNewSite.setType(result.getInt("SiteType"));
				// Saving first gives the site the id that the mapping insert and every later step
				// of createMobileSite depend on.
				oNewSite.save(loginUser);
				
				int nNewSiteId = oNewSite.getId();
				// Records the source/new pair, e.g. source 12 saved as 45 inserts values(12, 45);
				// this write goes through DBManager, not the connection opened above.
				String SQL_INSERT_RELATION = "insert into XWCMWEBSITEMAPPING(SrcSiteId, NewSiteId) values(" + _nSrcSiteId + ", " + nNewSiteId + ")";
				DBManager.getDBManager().sqlExecuteUpdate(SQL_INSERT_RELATION);
			}
			else{
				// Thrown inside the try, so the catch below wraps it like any SQL error: callers
				// always get WCMException code 1100 with this as the cause.
				throw new Exception("指定站点[SiteId=" + _nSrcSiteId + "]不存在!");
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

			// Free connection
			if (oConn != null)
				m_oMyDBMgr.freeConnection(oConn);
		}
		
		
		return oNewSite;
			
		
	}
	
	
	/**
	 * 创建站点发布信息
	 * @param oNewSite
	 * @param _nSrcSiteId
	 */
	private void createMobileSiteFolderPublishConfig(WebSite oNewSite, int _nSrcSiteId) throws WCMException {
		String sDataPath = "";
        String sRootDomain = "";
        String sStatusCanDoPub = "";
		//数据库查询语句
		String SQL_QUERY_SITE_PUBLISH_CONFIG = "select * from WCMFolerPublishConfig where FolderType=? and FolderId=?";
		//定义数据库对象
		Connection oConn = null;
		PreparedStatement oPreStmt = null;
		ResultSet result = null;

		try {
			oConn = m_oMyDBMgr.getConnection();
			oPreStmt = oConn.prepareStatement(SQL_QUERY_SITE_PUBLISH_CONFIG);
			// Folder type 103 is the same code that the lookups of the new site's publish element
			// use below.
			oPreStmt.setInt(1, 103);
			oPreStmt.setInt(2, _nSrcSiteId);
			result = oPreStmt.executeQuery();
			
			if(result.next()){
				//如果查询到了，则取其中数据，创建新站点发布信息
				sDataPath = result.getString("DataPath");
                sRootDomain = result.getString("RootDomain");
                // Only these three columns are carried over; the rest of the source site's publish
                // settings are rebuilt by the service call below.
                sStatusCanDoPub = result.getString("StatusesCanDoPub");
			}
			else{
				// As in createMobileSiteOnly, this ends up wrapped as WCMException 1100, after the
				// site row and its mapping are already saved.
				throw new Exception("指定站点[SiteId=" + _nSrcSiteId + "]不存在!");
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

			// Free connection
			if (oConn != null)
				m_oMyDBMgr.freeConnection(oConn);
		}
		
		
		
		JSPRequestProcessor processor = null;
		
		//处理发布文件夹名称重复，采用系统的名称序列化组件来处理重复
		INameGenerator m_oNameGenerator = (INameGenerator) DreamFactory
		.createObjectById("INameGenerator");
		
		int nNewSiteId = oNewSite.getId();
		
		// 查到新站点的发布文件夹对象
		IPublishElement srcPublishElement = PublishElementFactory
				.lookupElement(103, nNewSiteId);
		new WCMFolderPublishConfig(
				(IPublishFolder) srcPublishElement);
		
        sRootDomain = sRootDomain.lastIndexOf("/") == (sRootDomain.length()-1) ? sRootDomain.substring(0, sRootDomain.length()-1) : sRootDomain;
        sRootDomain = sRootDomain.substring(0,sRootDomain.lastIndexOf("/") + 1);
        
		FolderPublishConfig pubConfig = FolderPublishConfig.createNewInstance();
		WCMFilter filter = new WCMFilter("", "FolderType=?", "");
		filter.addSearchValues(103);
		// Starts from the source data path plus "mobile", e.g. "news" gives "newsmobile", and lets
		// the generator check it against the DataPath values of configs with FolderType 103.
		sDataPath = m_oNameGenerator.generate(pubConfig,
				"DataPath",sDataPath+"mobile" , filter);
		
		
		processor = new JSPRequestProcessor(null, null);
		
		HashMap serviceMap = new HashMap();
		String sServiceId = "wcm6_publish";
		String sMethodName = "saveSitePublishConfig";
		// The service gets the new site id and type, the generated data path, the copied status
		// list, fixed language and encoding values, and a status of 1 after modification.
		serviceMap.put("OBJECTID" , nNewSiteId);
		serviceMap.put("SITETYPE" , oNewSite.getType());
		serviceMap.put("DATAPATH" , sDataPath);
		serviceMap.put("SITELANGUAGE" , "8");
		serviceMap.put("PAGEENCODING" , "utf-8");
		serviceMap.put("ROOTDOMAIN" , sRootDomain+sDataPath);
		serviceMap.put("STATUSESCANDOPUB", sStatusCanDoPub);
		serviceMap.put("STATUSIDAFTERMODIFY", "1"); // 默认是1
		try{
			// Only WCMException is rewrapped here; the site row and mapping saved earlier stay in
			// place either way.
			processor.excute(sServiceId, sMethodName, serviceMap);
		}catch(WCMException e) {
			throw new WCMException("创建站点发布信息出现异常！", e);
		}
		
	}

	
	
	

	/**
	 * 导入指定模板到新创建的站点中
	 * @param _nSiteId
	 * @throws CMyException 
	 */
	private void importTemplate(int _nSiteId, String _sTemplateType ) throws CMyException {
		//设置当前执行状态
		m_sMessage = "正在导入站点模板";
		// The package directory is WCM_PATH + app/mobile/data/; getMobileDataPath throws if
		// WCM_PATH is empty.
		String sMobileDataPath = getMobileDataPath();
		String sTemplateFileName = m_sTemplateFile + ".zip";
		String sTemplateDataFileBak = m_sTemplateFile + "_bak.zip";
		// A type-specific package such as TEMPLATE--MOBILEPORTAL<type>.zip is used only when the
		// type is non-empty and that file exists; otherwise the default TEMPLATE--MOBILEPORTAL.zip
		// is used.
		if(!CMyString.isEmpty(_sTemplateType) && CMyFile.fileExists(sMobileDataPath + m_sTemplateFile + _sTemplateType + ".zip")){
			sTemplateFileName = m_sTemplateFile + _sTemplateType + ".zip";
			sTemplateDataFileBak = m_sTemplateFile + _sTemplateType + "_bak.zip";
		}
		//获取站点数据文件
		String sTemplateDataPath = sMobileDataPath + sTemplateFileName;
			//生成临时目录，对数据文件进行克隆，并重命名为指定名字
		String sTempPath = sTemplateDataPath + "datatemp";
		// The temporary directory name is the package path with "datatemp" appended, e.g.
		// ".../data/TEMPLATE--MOBILEPORTAL.zipdatatemp".
		if (!CMyFile.fileExists(sTempPath)) {
			CMyFile.makeDir(sTempPath, true);
		}
		// The import service is given a copy inside the temporary directory, so the package under
		// app/mobile/data is left untouched.
		sTemplateDataFileBak = sTempPath + File.separator + sTemplateDataFileBak;
		
		try {
			//判断文件是否存在
			if (!CMyFile.fileExists(sTemplateDataPath)) {
				// Thrown inside the try, so the catch below wraps it again with the generic import
				// message.
				throw new WCMException("移动门户的模板文件包不存在！【"+ sTemplateDataPath +"】");
			}
			
			//创建目标文件
			CMyFile.copyFile(sTemplateDataPath, sTemplateDataFileBak);
			
			JSPRequestProcessor processor = null;
			
			processor = new JSPRequestProcessor(null, null);
			
			HashMap serviceMap = new HashMap();
			String sServiceId = "wcm6_template";
			String sMethodName = "importTemplates";
			serviceMap.put("IMPORTFILE" , sTemplateDataFileBak);
			serviceMap.put("SRCFILENAME" , "TEMPLATE--MOBILEPORTAL.zip");
			// Templates are attached to host type 103 with the new site's id, the same type and id
			// that configSiteTemplate looks up afterwards.
			serviceMap.put("IMPORTMODE" , 1);
			serviceMap.put("PICMODE" , 1);
			serviceMap.put("HOSTID" , _nSiteId);
			serviceMap.put("HOSTTYPE" , 103);
			serviceMap.put("FILEENCODE", "utf-8");
			processor.excute(sServiceId, sMethodName, serviceMap);
			
		}catch(WCMException e) {
			throw new WCMException("导入模板出现异常！", e);
		}finally{
			//删除临时文件
			CMyFile.deleteDir(sTempPath);
			
			//清除模板对象缓存
			if (m_oTemplats != null) {
				// Runs even if the import fails: clearing the shared cache makes the next
				// getSiteAllTemplates reload and see the templates just imported.
				m_oTemplats.clear();
				m_oTemplats = null;
			}
		}
		
	}
	
	
	/**
	 * 设置站点模板信息
	 * @param nSiteId
	 * @throws WCMException 
	 */
	private void configSiteTemplate(int nSiteId) throws WCMException {
		//执行模板概览页的配置
		//设置当前执行状态
		m_sMessage = "正在配置站点模板";
		
		//获取该站点的概览内容模板
		String sOutlineTemplateIds = getSiteOutLineTemplatesIds(nSiteId);
		
		//站点的发布文件夹对象
		IPublishElement publishElement = PublishElementFactory.lookupElement(103, nSiteId);
		
		//设置站点的概览模板
		m_oEmployMgr.setOutlineTemplates((IPublishFolder)publishElement,sOutlineTemplateIds,false);
		
	}

	
	/**
	 * 获取站点概览页模板id，逗号分隔
	 * @param _siteId
	 * @return
	 * @throws WCMException 
	 */
	private String getSiteOutLineTemplatesIds(int _siteId) throws WCMException {
		//获取站点所有模板
		Templates templates = getSiteAllTemplates(_siteId);
		
		// Builds an id list in which the templates named m_sSiteOutlineTemplateNames[0] come
		// first, followed by the ones with the other names in the order the template list holds
		// them.
		StringBuffer outlineTemplateIds = new StringBuffer();
		
		//遍历模板信息
		for(int i=0; i<templates.size(); i++) {
			Template template = (Template) templates.getAt(i);
			String sTemplateName = template.getName();	
			
			// First pass: only templates with the primary name are added, with no separator
			// between them.
			if(m_sSiteOutlineTemplateNames[0].equals(sTemplateName)){
				outlineTemplateIds.append(template.getId());
			}
		}
		
		// Second pass: each template matching one of the remaining names is added once; the break
		// keeps it from being added twice. E.g. a primary id of 5 and a helper id of 7 give "5,7".
		for(int i=0; i<templates.size(); i++) {
			Template template = (Template) templates.getAt(i);
			String sTemplateName = template.getName();	
			
			for(int k=1;k<m_sSiteOutlineTemplateNames.length;k++) {
				
				String sNeedTemplateName = m_sSiteOutlineTemplateNames[k];
				
				if(sNeedTemplateName.equals(sTemplateName)){
					// If no primary-name template exists, the first helper id is written without a
					// leading comma, e.g. "7". If nothing matches at all, the result is "".
					if(CMyString.isEmpty(outlineTemplateIds.toString())){
						outlineTemplateIds.append(template.getId());
					}else{
						outlineTemplateIds.append("," + template.getId());
					}
					
					break;
				}
			}
		}
		
		
		
		
		return outlineTemplateIds.toString();
	}


	/**
	 * 获取站点的所有模板信息
	 * @param _nSiteId
	 * @return
	 * @throws WCMException
	 */
	private Templates getSiteAllTemplates(int _nSiteId) throws WCMException {
		//如果当前站点模板对象缓存中有，则直接返回
		if(m_oTemplats!=null){
			// The cache is not keyed by site, so while it is set the same list is returned
			// whatever _nSiteId is passed; importTemplate resets it after each import.
			return m_oTemplats;
		}
		
		IPublishFolder publishFolder = (IPublishFolder) PublishElementFactory
		.lookupElement(103, _nSiteId);
		TemplateMgr m_oTemplateMgr = (TemplateMgr) DreamFactory
				.createObjectById("TemplateMgr");
		// Loads the templates managed under the new site's type-103 publish folder and keeps them
		// in the static cache that every later outline and detail lookup reuses.
		m_oTemplats = m_oTemplateMgr.getManagedTemplates(publishFolder,
				-1, null, true);
		
		return m_oTemplats;
	}

	
	/**
	 * 获取移动地址
	 * @return
	 * @throws WCMException 
	 */
	private String getMobileDataPath() throws WCMException {
		String sAppDir = ConfigServer.getServer().getInitProperty("WCM_PATH");

		// On a backslash-separator platform, forward slashes in WCM_PATH are converted so that the
		// separators in the built path match.
		if ("\\".equals(File.separator))
			sAppDir = com.calbedor.infra.util.CMyString.replaceStr(sAppDir, "/",
					File.separator);
		// Ensures a trailing separator so the pieces can be appended directly, e.g. "D:\wcm" gives
		// "D:\wcm\app\mobile\data\".
		sAppDir = CMyString.setStrEndWith(sAppDir, File.separatorChar);
		if (sAppDir == null || sAppDir.trim().equals(""))
			throw new WCMException("没有获取到应用所在路径！");
		String sMobileDataPath = sAppDir + "app" + File.separator + "mobile" + File.separator + "data" + File.separator;
		
		return sMobileDataPath;
	}
	

	/**
	 * 创建移动栏目
	 * @param _nSrcSiteId：原始站点id
	 * @param _nParentId：每一层级的父级栏目
	 * @param _nNewSiteId：新的站点id
	 * @throws Exception 
	 */
	private void createMobileChannels(int _nSrcSiteId, int _nParentId, int _nNewSiteId) throws Exception {
		// Runs once for each tree level; _nParentId is 0 for top-level channels, and otherwise the
		// id of a new channel created in the previous call.
		User loginUser = getLoginUser();
		Channels channels = Channels.createNewInstance(loginUser);
		//数据库查询语句
		String SQL_QUERY_CHANNELS = "select * from WCMChannel where SiteId=? and ParentId=?";
		//定义数据库对象
		Connection oConn = null;
		PreparedStatement oPreStmt = null;
		ResultSet result = null;
		try {
			oConn = m_oMyDBMgr.getConnection();
			oPreStmt = oConn.prepareStatement(SQL_QUERY_CHANNELS);
			oPreStmt.setInt(1, _nSrcSiteId);
			// New parent ids are translated back through m_oChannelIdMap to the source parent id.
			// The map must therefore already hold every new id passed in, which holds because
			// children are only visited after their parent is saved and mapped.
			oPreStmt.setInt(2, _nParentId == 0 ? 0 : ((Integer) m_oChannelIdMap.get(new Integer(_nParentId))).intValue());
			result = oPreStmt.executeQuery();
			
			while(result.next()){
				//获取原始栏目id
				int nSrcChannelId = result.getInt("ChannelId");
				//定义栏目对象
				Channel oTempChannel = Channel.createNewInstance();
				// The source row is read into a temporary channel and cloned, and only the site
				// and parent are then pointed at the new tree.
				oTempChannel.readFromRs(result, result.getMetaData());
				//定义新栏目对象，克隆一个临时栏目
				Channel oNewChannel = (Channel)oTempChannel.cloneToNewObj();
				oNewChannel.setSite(_nNewSiteId);
				oNewChannel.setParent(_nParentId);
				oNewChannel.save(loginUser);
				channels.addElement(oNewChannel);
				
				//设置当前执行状态
				m_sMessage = "正在创建移动栏目[" + oNewChannel + "]";
				
				//保存栏目id对应信息
				int nNewChannelId = oNewChannel.getId();
				// Keyed by the new id, because the recursive calls below receive new ids and need
				// the source id to query children.
				m_oChannelIdMap.put(new Integer(nNewChannelId), new Integer(nSrcChannelId));
				String SQL_INSERT_RELATION = "insert into XWCMCHANNELMAPPING(SrcChannelId, NewChannelId) values(" + nSrcChannelId + ", " + nNewChannelId + ")";
				// Records the pair in XWCMCHANNELMAPPING, e.g. source 30 saved as 88 inserts
				// values(30, 88).
				DBManager.getDBManager().sqlExecuteUpdate(SQL_INSERT_RELATION);
				
				
				//创建发布信息
				createMobileChannelFolderPublishConfig(oNewChannel,nSrcChannelId);
				
				//配置栏目模板等信息
				configChannelTemplate(oNewChannel);
				
				//执行为每个栏目导入实例文档的功能
				createDocuments(nSrcChannelId,nNewChannelId);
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

			// Free connection
			if (oConn != null)
				m_oMyDBMgr.freeConnection(oConn);
		}
		
		
		
		// Children are handled only after the finally block has freed this level's connection, so
		// open connections do not pile up with tree depth. Any exception stops the walk, and
		// channels already created remain.
		int nSize = channels.size();
		for(int i=0;i<nSize;i++){
			Channel channel = (Channel)channels.getAt(i);
			if(channel!=null)
				createMobileChannels(_nSrcSiteId,channel.getId(),_nNewSiteId);
		}
	}
	
	
	/**
	 * 创建栏目发布信息
	 * @param oNewChannel
	 * @param _nSrcChannelId
	 */
	private void createMobileChannelFolderPublishConfig(Channel oNewChannel, int _nSrcChannelId) throws WCMException {
		//设置当前执行状态
		m_sMessage = "正在创建栏目[" + oNewChannel + "]的发布信息";
		
		String sDataPath = "";
		//数据库查询语句
		String SQL_QUERY__PUBLISH_CONFIG = "select * from WCMFolerPublishConfig where FolderType=? and FolderId=?";
		//定义数据库对象
		Connection oConn = null;
		PreparedStatement oPreStmt = null;
		ResultSet result = null;

		try {
			oConn = m_oMyDBMgr.getConnection();
			oPreStmt = oConn.prepareStatement(SQL_QUERY__PUBLISH_CONFIG);
			// Folder type 101 is used both to read the source channel's config and to look up the
			// new channel's element below.
			oPreStmt.setInt(1, 101);
			oPreStmt.setInt(2, _nSrcChannelId);
			result = oPreStmt.executeQuery();
			
			if(result.next()){
				//如果查询到了，则取其中数据（只有发布路径），创建新栏目发布信息
				sDataPath = result.getString("DataPath");
			}
			else{
				// A source channel with no publish config row aborts the whole walk, because the
				// wrapped exception propagates out of createMobileChannels.
				throw new Exception("指定栏目[ChannelId=" + _nSrcChannelId + "]不存在!");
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

			// Free connection
			if (oConn != null)
				m_oMyDBMgr.freeConnection(oConn);
		}
		
		int mobileChannelId = oNewChannel.getId();		
		IPublishElement publishElement = PublishElementFactory.lookupElement(101, mobileChannelId);
		WCMFolderPublishConfig currPublishConfig = new WCMFolderPublishConfig((IPublishFolder) publishElement);
		
		// Only the data path is copied from the source channel; it is reused unchanged and is not
		// passed through the name generator as the site path is.
		currPublishConfig.setFolderType(101, mobileChannelId);
		currPublishConfig.setDataPath(sDataPath);
		// The result of canEdit is not checked, so save runs regardless.
		currPublishConfig.canEdit(getLoginUser());
		currPublishConfig.save(getLoginUser());
	}

	/**
	 * 配置栏目模板信息
	 * @param channel
	 * @throws WCMException 
	 */
	private void configChannelTemplate(Channel channel) throws WCMException {
		//执行模板概览页的配置
		//设置当前执行状态
		m_sMessage = "正在为移动栏目【" + channel.getName() + "】配置模板";
		
		//获取栏目所在站点
		int nSiteId = channel.getSiteId();
		
		//获取栏目发布对象
		IPublishElement publishElement = PublishElementFactory.makeElementFrom(channel);
		
		//获取该栏目的概览内容模板
		String sOutlineTemplateIds = getChannelOutLineTemplatesIds(nSiteId);
		
		//设置栏目的概览模板
		m_oEmployMgr.setOutlineTemplates((IPublishFolder)publishElement,sOutlineTemplateIds,false);
		
		
		
		//获取详细模板的id
		int nDetailTemplateId = getDetailTemplateId(nSiteId);
		
		//设置详细模板
		m_oEmployMgr.setDetailTemplate((IPublishFolder)publishElement,nDetailTemplateId,false);
		
	}

	
	/**
	 * 获取栏目概览页模板id，逗号分隔
	 * @param _siteId
	 * @return
	 * @throws WCMException 
	 */
	private String getChannelOutLineTemplatesIds(int _siteId) throws WCMException {
		//获取站点所有模板
		Templates templates = getSiteAllTemplates(_siteId);
		
		// Same two-pass building as getSiteOutLineTemplatesIds, but using
		// m_sChnlOutlineTemplateNames. It reads the cached site template list, so every channel
		// gets the same ids.
		StringBuffer outlineTemplateIds = new StringBuffer();
		
		//遍历模板信息
		for(int i=0; i<templates.size(); i++) {
			Template template = (Template) templates.getAt(i);
			String sTemplateName = template.getName();	
			
			// Templates with the primary name come first without separators; helper templates
			// follow, each after a comma once the buffer is non-empty.
			if(m_sChnlOutlineTemplateNames[0].equals(sTemplateName)){
				outlineTemplateIds.append(template.getId());
			}
		}
		
		for(int i=0; i<templates.size(); i++) {
			Template template = (Template) templates.getAt(i);
			String sTemplateName = template.getName();	
			
			for(int k=1;k<m_sChnlOutlineTemplateNames.length;k++) {
				
				String sNeedTemplateName = m_sChnlOutlineTemplateNames[k];
				
				if(sNeedTemplateName.equals(sTemplateName)){
					if(CMyString.isEmpty(outlineTemplateIds.toString())){
						outlineTemplateIds.append(template.getId());
					}else{
						outlineTemplateIds.append("," + template.getId());
					}
					
					break;
				}
			}
		}
		
		return outlineTemplateIds.toString();
	}


	/**
	 * Picks one detail template id from the cached site templates by name. m_bWJBhd chooses the
	 * second name in m_sDetailTemplateNames (true) or the first (false). The result is 0 when no
	 * template has that name, and that 0 is passed to setDetailTemplate unchanged.
	 */
	private int getDetailTemplateId(int _siteId) throws WCMException {
		//获取站点所有模板
		Templates templates = getSiteAllTemplates(_siteId);
		
		int nTemplateId = 0;
		
		// Splitting the comma list gives exactly two names, so index 0 and index 1 are both
		// present.
		String[] detailTemplateNames = m_sDetailTemplateNames.split(",");
		
		//遍历模板信息
		for(int i=0; i<templates.size(); i++) {
			Template template = (Template) templates.getAt(i);
			String sTemplateName = template.getName();	
			
			if(m_bWJBhd){
                if(sTemplateName.equals(detailTemplateNames[1])){
                    nTemplateId = template.getId();
                }				
			}else{
                if(sTemplateName.equals(detailTemplateNames[0])){
                    nTemplateId = template.getId();
                }                
			}
			
			
			// Stops at the first template whose name matches and whose id is positive.
			if(nTemplateId>0){
				break;
			}
		}
		return nTemplateId;
	}
	
	/**
	 * 创建相关文档
	 * @param srcChannel
	 * @param newChannel
	 * @throws WCMException 
	 */
	private void createDocuments(int srcChannel, int newChannel) throws WCMException {
		//数据库查询语句
		String SQL_QUERY_CHANNELS = "select WCMDocument.*, CHNLID from WCMChnlDoc, WCMDocument where WCMChnlDoc.DocId=WCMDocument.DocId and ChnlId=? Order By CrTime ASC";
		//定义数据库对象
		Connection oConn = null;
		PreparedStatement oPreStmt = null;
		ResultSet result = null;
		try {
			oConn = m_oMyDBMgr.getConnection();
			oPreStmt = oConn.prepareStatement(SQL_QUERY_CHANNELS);
			oPreStmt.setInt(1, srcChannel);
			// Caps the copy at the earliest DOCUMENT_CREATE_NUM documents by CrTime, e.g. 200 out
			// of 1000.
			oPreStmt.setMaxRows(DOCUMENT_CREATE_NUM);
			result = oPreStmt.executeQuery();
			// Looked up only to make the progress message readable.
			Channel channel = Channel.findById(srcChannel);
			while(result.next()){
				//设置当前执行状态
				m_sMessage = "正在创建栏目【" + channel + "】下的文档【" + result.getInt("DOCCHANNEL") + "】";
				
				JSPRequestProcessor processor = null;
				
				processor = new JSPRequestProcessor(null, null);
				
				HashMap serviceMap = new HashMap();
				String sServiceId = "wcm6_document";
				String sMethodName = "save";
				// Each copy is saved by the document service with OBJECTID "0" under the new
				// channel. Only the title, plain content and formatted content are passed, so
				// other document fields are not copied.
				serviceMap.put("OBJECTID" , "0");
				serviceMap.put("DOCCHANNEL" , String.valueOf(newChannel));//所属栏目Id
				serviceMap.put("DOCTITLE" , result.getString("DOCTITLE"));//标题
				serviceMap.put("DOCCONTENT" , result.getString("DOCCONTENT"));//文档内容
				serviceMap.put("DOCHTMLCONTENT" , result.getString("DOCHTMLCONTENT"));//带格式内容
				processor.excute(sServiceId, sMethodName, serviceMap);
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

			// Free connection
			if (oConn != null)
				m_oMyDBMgr.freeConnection(oConn);
		}
		
	}

	
	/**
	 * 获取当前用户
	 * @return
	 */
	private User getLoginUser(){
		return ContextHelper.getLoginUser();
	}
}
