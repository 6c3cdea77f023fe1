/*
 * Imports e-newspaper articles delivered as a zip of XML files into the document store. A public
 * importDocuments overload first loads a page-number-to-channel map from EPressConf, either by
 * channel id or by key. importData then unzips the XML beside the archive and converts each file
 * into Document objects with their appendix children. importData0 fills in channel, publish date
 * and creator, rebuilds the body from HTML while bringing in referenced images, and merges with
 * any stored document of the same title. It then saves and replaces that document's appendices.
 * The channel map is per-instance state set for each call, while the tag-name caches are static
 * and shared.
 */
package com.calbedor.components.wcm.epress;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.HTMLContent;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.domain.XmlToDocumentConverter;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.XmlObject;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CMyUnZipFile;
import com.calbedor.infra.util.html.HtmlElement;
import com.calbedor.infra.util.html.HtmlElementFinder;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 电子报数据的导入
 */
public class EPressImporter {
	//匹配HTML标签
	private static final String PATTERN_HTML = "<{1}[^>]{1,}>{1}";
	
	/**
	 * Turns unzipped XML into XmlObject trees; the constructor maps the WCMDOCUMENT and
	 * WCMAPPENDIX tags to Document and Appendix, so each converted object holds its persistent
	 * object plus appendix children.
	 */
	protected XmlToDocumentConverter m_converter;
	
	/**
	 * Page number to channel map for the newspaper being imported; each importDocuments overload
	 * sets it before importData, and importData0 looks it up by trimmed page number without
	 * leading zeros.
	 */
	private Map m_currChannels = null;

	private static Logger s_logger = Logger.getLogger(EPressImporter.class);
	
	private static final String CHILD_TAG_APPENDIXES = "WCMAPPENDIXS";
	/**
	 * 文档的管理器
	 */
	private DocumentMgr m_documentMgr = (DocumentMgr)DreamFactory.createObjectById("DocumentMgr");
	
	/**
	 * Static caches shared by all instances, filled on the first successful config read and then
	 * kept; while the setting is empty they stay null and the config is read again on each call.
	 */
	private static String[] HTML_TAG_NAMES = null;
	private static String[] HTML_TAG_SRCS = null;

	public EPressImporter() {
		super();
		m_converter = new XmlToDocumentConverter(1);
		m_converter.registPersistentObj("WCMDOCUMENT",Document.class);
		m_converter.registPersistentObj("WCMAPPENDIX",Appendix.class);
	}
	
	/**
	 * 导入电子报
	 */
	public void importDocuments(String zipOrxml) throws WCMException{
		// Passes an empty key, so the import fails with an exception when EPressConf has no
		// channel map for it.
		importDocuments(zipOrxml,"");
	}
	
	/**
	 * 导入电子报
	 */
	public void importDocuments(String zipOrxml, Channel channel) throws WCMException {
        if (channel == null) {
            throw new WCMException("无效的电子报频道[null]!");
        }
        int nChannelId = channel.getId();
        m_currChannels = EPressConf.instance().getChannels(nChannelId);
        if (null == m_currChannels) {
            throw new WCMException("无效的电子报频道" + channel + "!");
        }
		importData(zipOrxml);
	}
	
	/**
	 * 导入电子报
	 */
	public void importDocuments(String zipOrxml,String uuid) throws WCMException{
		m_currChannels = EPressConf.instance().getChannels(uuid);
        if (null == m_currChannels) {
            throw new WCMException("无效的电子报频道标识[key=" + uuid + "]!");
        }
		importData(zipOrxml);		
	}
	
	/**
	 * Unzips into a folder beside the archive, imports each XML file and always deletes that
	 * folder afterwards. m_currChannels must already be set, since with a null map importData0
	 * rejects every document that has no channel.
	 */
	void importData(String zipOrxml) throws WCMException {
		//得到zipOrxml完整路径
		String zipOrxmlFile = this.getFullFileName(zipOrxml);
		//解压缩的临时目录前缀,位于zip文件所在目录下
		String extFpath = CMyFile.extractFilePath(zipOrxmlFile)+ "uziptemp";
		//得到xml解压缩后的目录
		String xmlPath = extFpath+CMyFile.extractMainFileName(zipOrxmlFile);
		xmlPath += File.separator;
		
		//解压缩
		CMyUnZipFile uziper = new CMyUnZipFile(zipOrxmlFile, xmlPath);
		
		// The archive is deleted only after extraction succeeds; a failed unzip leaves it in
		// place.
		boolean bFinished = false;
		try {
			uziper.addFileExtFilters("xml");
			uziper.doUnZipAnd();
			bFinished = true;
		} catch(CMyException ex) {
			throw new WCMException(200,
					"Zip文件解压失败!", ex);
		} finally { // 删除zip文件
			if (bFinished)
				CMyFile.deleteFile(zipOrxmlFile);
		}

		try {
			//得到解压缩的文件
			List filteredFiles = uziper.getFilteredFiles();
			//判断是否获取到文件
			if(null == filteredFiles || filteredFiles.isEmpty()){
				throw new WCMException(10,"没有有效的XML数据文件.");
			}
			XmlObject[] mainObjs = null;
			if (filteredFiles != null && filteredFiles.size() > 0) {
				int iCount = filteredFiles.size();
				for (int nIndex = 0; nIndex < iCount; nIndex++) {
					String sFileName = (String) filteredFiles.get(nIndex);
					if (null == sFileName)
						continue;
					//导入XML的数据
					mainObjs = m_converter.convertXml(sFileName, null,
							null);
					// Each XML file's own directory becomes the base for its images and appendix
					// files, so referenced resources must sit beside the XML that names them.
					String docPath = CMyFile.extractFilePath(sFileName);
			        importData0(mainObjs,docPath);
				}
			}
		} finally { // 删除解压缩的文件和文件夹
			CMyFile.deleteDir(xmlPath);
		}
	}
	
	/**
	 * Saves the documents of one converted file. The page number and publish date come from the
	 * first document that supplies them and are reused for every later one, so all documents in
	 * one XML file land on the same page and date.
	 */
	private void importData0(XmlObject[] mainObjs,String docPath) throws WCMException {
		Document doc = null;
		// Binds the login user, or the system user, to the context before any save runs.
		ContextHelper.initContext(getLoginUser());
		String pageNum = "";
		String pubDate = "";
		Object channel = null;
		XmlObject xmlObj = null;
        // 逆序保存数据
        for (int i = mainObjs.length - 1; i >= 0; --i) {
        	xmlObj = mainObjs[i];
            doc = (Document) xmlObj.getCurrentObj();
            if (CMyString.isEmpty(pageNum)) {
                pageNum = doc.getPropertyAsString("PageNum");
                if (CMyString.isEmpty(pageNum)) {
                    throw new WCMException(10,"没有设定新闻所属版次");
                }
            }
            if (CMyString.isEmpty(doc.getTitle())) {
                throw new WCMException(10,"没有设定新闻标题");
            }
            // 设定分类,所属
            if (null == doc.getChannel()) {
                pageNum = pageNum.trim();
			    doc.setProperty("PageNum",pageNum);
                // Strips leading zeros so the key matches the channel map, e.g. "03" becomes "3"
                // through integer parsing. The stored PageNum property keeps the trimmed value
                // with its zeros.
                if (pageNum.startsWith("0")) {
                    pageNum = new Integer(pageNum).toString();
                }
                if (m_currChannels != null) {
                    channel = m_currChannels.get(pageNum);
                }
                if (channel == null) {
                    throw new WCMException(1106,"没有这个版面[" + pageNum + "]");
                }
                doc.setProperty("DOCCHANNEL", channel);
                // When the document has no date, today's date in yyyy.MM.dd is used. Otherwise
                // makePubDate validates the date and zero-pads it.
                if (CMyString.isEmpty(pubDate)) {
                    pubDate = doc.getPropertyAsString("PUBLISHDATE");
                }
                if (CMyString.isEmpty(pubDate)) {
                    pubDate = CMyDateTime.now().toString("yyyy.MM.dd");
                } else {
                	pubDate = makePubDate(pubDate);
                }
			    doc.setProperty("Publishdate", pubDate);
            }
            // 设定创建用户
            String dUser = doc.getCrUserName();
			// A missing creator name, or one that User.findByName cannot find, is replaced by the
			// name system.
			if(dUser == null
			  || null == User.findByName(dUser)){
				dUser = "system";
			}
            doc.setProperty("CRUSER", dUser);
            doc.setProperty("CrTime", CMyDateTime.now());
            
            doc.removeProperty("DOCPUBTIME");
            doc = processHtmlContent(doc,docPath);

            // Must run after channel, title and date are set, because the lookup matches on those
            // three. When a match exists, the saved object is the stored document, and its id is
            // the one the appendices attach to.
            doc = updateIfExists(doc);
            m_documentMgr.save(doc);
			
			//保存附件
            processAppendix(xmlObj,doc.getId(),docPath);
        }
	}
	/**
	 * 版次文档更新
	 * @param doc
	 * @return
	 */
	private Document updateIfExists(Document doc){
		int channelId = doc.getChannelId();
		String title = doc.getTitle();
		String pubDate = doc.getPropertyAsString("PUBLISHDATE");
		
		WCMFilter filter = new WCMFilter("","DOCCHANNEL=? and DOCTITLE=? and PUBLISHDATE=?","","DOCID");
		filter.addSearchValues(channelId);
		filter.addSearchValues(title);
		filter.addSearchValues(pubDate);
		filter.setMaxRowNumber(1);
		Documents docs = new Documents(getLoginUser());
		try {
			docs.open(filter);
			if(docs.isEmpty()){
				return doc;
			}
			Document tmpDoc = (Document)docs.getAt(0);
			tmpDoc.setProperties(doc.getProperties());
			return tmpDoc;
		} catch (WCMException e) {
		}
		return doc;
	}
	
	/**
	 * 返回yyyy.MM.dd(月和日不足两位补前导零)时间
	 * @param pubDate 以"."分隔的年.月.日
	 * @return 标准时间格式
	 * @throws WCMException 如果pubDate格式不正确
	 */
	private String makePubDate(String pubDate) throws WCMException {
		StringBuffer sbuf = new StringBuffer(64);
		String[] strs = pubDate.split("\\.");
		if (strs.length != 3) {
			sbuf.append("无效的日期[");
			sbuf.append(pubDate);
			sbuf.append("].可能是格式不正确,要求的格式是[yyyy.MM.dd]!");
			throw new WCMException(sbuf.toString());
		}
		int year = 0;
		int month = 0;
		int day = 0;
		boolean isNormal = false;
		try {
			year = Integer.parseInt(strs[0]);
			month = Integer.parseInt(strs[1]);
			day = Integer.parseInt(strs[2]);
			isNormal = year >= 1 && month >= 1 && month <= 12
					&& day >= 1 && day <= 31;
		} catch (NumberFormatException ex) {
			isNormal = false;
		}
		if (isNormal) {//具体判断日
			// Leap years are those divisible by 400, or by 4 and not by 100; so year 400 allows
			// day 29 in February and year 100 does not.
			if (month == 2) {//计算2月份的天数
				if (year % 400 == 0
						|| (year % 4 == 0 && year % 100 != 0)) {
					isNormal = day <= 29;
				} else {
					isNormal = day <= 28;
				}
			} else {
				// Odd months below 8 (1, 3, 5, 7) and even months from 8 (8, 10, 12) allow 31
				// days; months 4, 6, 9 and 11 allow 30.
				if ((month & 0x01) == 1) {
					isNormal = month < 8 && day <= 31 || month >= 8
							&& day <= 30;
				} else {
					isNormal = month >= 8 && day <= 31 || month < 8
							&& day <= 30;
				}
			}
		}
		if (!isNormal) {
			sbuf.append("无效的日期[");
			sbuf.append(pubDate);
			sbuf.append("]!");
			throw new WCMException(sbuf.toString());
		}
		sbuf.append(year);
		sbuf.append('.');
		if (month < 10) {
			sbuf.append('0');
		}
		sbuf.append(month);
		sbuf.append('.');
		if (day < 10) {// 前导零
			sbuf.append('0');
		}
		sbuf.append(day);
		return sbuf.toString();
	}
	/**
	 * 电子报新闻的转换保存工作,需要进行正文的重新赋值
	 * @param doc 文档对象
	 * @return 处理过的文档对象
	 */
	private Document processHtmlContent(Document doc,String docPath) {
        // Only documents of type 20 get their body rebuilt; every other type passes through
        // unchanged.
        if(20 != doc.getType()){//电子报新闻是html格式
            return doc;
        }
        String htmlCon = doc.getHtmlContent();
        if (htmlCon == null || htmlCon.length() == 0) {
            return doc;
        }
		String sContent = htmlCon;
		try {//保存相关正文中的内容
			// The HTML is rewritten using the file map from getPicFiles. Plain-text Content is
			// then derived from the rewritten HTML: each lowercase "<br>" becomes "\n\r" and every
			// match of PATTERN_HTML is deleted. On WCMException only a warning is logged and the
			// document is returned without a new Content.
			sContent = HTMLContent.saveHTMLContentFromOut(sContent,
					getPicFiles(doc,docPath));
			doc.setHtmlContent(sContent);
			//纯文本正文:换行替换<br>并去掉HTML标签
			sContent = sContent.replaceAll("<br>", "\n\r");
			sContent = sContent.replaceAll(PATTERN_HTML, "");
			doc.setContent(sContent);
		} catch (WCMException ex) {
			s_logger.warn("process htmlcon with exception.",ex);
		}
		return doc;
	}
	
	/**
	 * 获取正文中引用的资源文件,键为小写的文件名,值为本地文件全路径
	 * @param doc
	 * @return
	 * @throws WCMException 
	 */
	private HashMap getPicFiles(Document doc,String docPath) throws WCMException {
		HashMap picFiles = new HashMap();
		String tagNames[] = getTagNames();
		// With no configured tag names, nothing is mapped and the HTML is saved as written.
		if (tagNames == null)
			return picFiles;
		String tagSrcs[] = getTagAttrsrcNames();
		String sHtmlCon = doc.getHtmlContent();
		HtmlElement he = null;
		try {
			int tagCount = tagNames.length;
			int tagSrcCount = tagSrcs.length;
			String tagName = null;
			String attName = null;
			HtmlElementFinder hef = null;
			for (int i = 0; i < tagCount && i < tagSrcCount; i++) {
				tagName = tagNames[i];
				attName = tagSrcs[i];
				hef = new HtmlElementFinder(sHtmlCon);
				while ((he = hef.findNextElement(tagName, true)) != null) {
					String src = he.getAttributeValue(attName);
					if (src == null || src.trim().length() == 0)
						continue;
					// Turns URL-style slashes into the platform separator so extractFileName
					// splits the path correctly.
					if (File.separatorChar != '/') {
						src = src.replace('/', File.separatorChar);
					}
					String pureFileName = CMyFile.extractFileName(src);
					picFiles.put(pureFileName.toLowerCase(), docPath + pureFileName);
				}
			}
		} catch (Exception ex) {
			throw new WCMException(1100,
					"获取正文中需要处理的置标资源失败!",ex);
		}
		return picFiles;
	}
	
	private String[] getTagNames(){
		if(HTML_TAG_NAMES != null)
			return HTML_TAG_NAMES;
		ConfigServer configServer = ConfigServer
			.getServer();
		String tagNames = configServer.getInitProperty("DOC_HTML_TAG_NAMES");
		if (tagNames == null || tagNames.length() == 0) {
			return null;
		}
		try{
			HTML_TAG_NAMES = CMyString.split(tagNames,",");		
		}catch(Exception e){
			HTML_TAG_NAMES = null;
		}
		return HTML_TAG_NAMES;
	
	}
	/**
	 * 返回了html标签的属性名的列表.
	 */
	private String[] getTagAttrsrcNames(){
		if(HTML_TAG_SRCS != null)
			return HTML_TAG_SRCS;
		ConfigServer configServer = ConfigServer
				.getServer();
		String sHtmlSrcs = configServer.getInitProperty("DOC_HTML_TAG_SRCS");
		if(sHtmlSrcs == null || sHtmlSrcs.length() == 0 ){
			return null;
		}
		try{
			HTML_TAG_SRCS = CMyString.split(sHtmlSrcs,",");
		}catch(Exception e){
			HTML_TAG_SRCS = null;
		}	
		return HTML_TAG_SRCS;
	}
	/**
	 * 处理新闻的附属文件
	 * @param dataDoc 文档数据对象
	 * @param docId　文档ＩＤ
	 * @param docPath 附件源文件所在目录
	 * @throws WCMException 
	 */
	private void processAppendix(XmlObject dataDoc, int docId,String docPath) throws WCMException {
		// Existing appendices of the document are all removed before the new ones are saved, so a
		// re-import replaces them rather than adding to them. With no appendix children, nothing
		// is touched.
		XmlObject[] children = dataDoc.getChild(CHILD_TAG_APPENDIXES);
		if (children.length == 0)
			return;
		//删除文档原有的附件
		Appendixes portotyApps = new Appendixes(getLoginUser());
		WCMFilter wcmFilter = new WCMFilter("", "APPDOCID=?", "");
		wcmFilter.addSearchValues(docId);
		portotyApps.open(wcmFilter);
		if (!portotyApps.isEmpty()) {
			portotyApps.removeAll(true);
		}
		
		FilesMan fliesMan = FilesMan.getFilesMan();
		String srcDir = docPath;
		User user = getLoginUser();
		int appFlag;
		int tmpFlag = 0;
		Appendix appxml = null;
		for (int i = 0, n = children.length; i < n; i++) {
			//xml解析后的附件对象
			appxml = (Appendix) children[i].getCurrentObj();
			appxml.setDocId(docId);
			appxml.setUsedByVersion(0, true);
			appFlag = appxml.getFlag();
			// Other flags get a new name from FilesMan, with prefix W0 for flag 20 and P0
			// otherwise, and the source file is copied into the directory mapped for that name.
			if (appFlag != 40) { //标记为40的附件不复制文件,直接保存
				if (appFlag == 30)
					continue; //忽略标记为30的附件

				appxml.setSrcFile(appxml.getFile()); // 保留源文件名
				String viewName = appxml.getDesc();
				if(null == viewName || viewName.length() == 0){
					//查看名称如果为空的情况采用对应的源文件名
					appxml.setDesc(appxml.getFile());
				}
				String pureFileName = null; // 不含路径的，系统为其分配的文件名
				if (appFlag == 20) {
					pureFileName = fliesMan.getNextFileName("W0",
							appxml.getFileExt());
					// Set before the copy, so a flag-20 appendix whose file then turns out missing
					// still triggers the ATTACHPIC update.
					tmpFlag = 1; // 需要设置文档的ATTACHPIC标记
				} else {
					pureFileName = fliesMan.getNextFileName("P0",
							appxml.getFileExt());
				}
				String dstFilePathName = fliesMan.mapFilePath(pureFileName, 0);
				String srcFilePathName = srcDir + appxml.getFile();
				// Skips, and logs as missing, any appendix whose canonical path falls outside the
				// XML's directory, such as a name with "../" leading above it.
				if (!isInDir(srcDir, srcFilePathName)) {
					s_logger.warn("missing file:"+appxml.getFile());
					continue;
				}
				try {
					CMyFile.copyFile(srcFilePathName, dstFilePathName
						+ pureFileName);
				} catch (CMyException ex) {
					s_logger.warn("missing file:"+appxml.getFile());
					continue;
				}
				appxml.setFile(pureFileName);
				//设置字段APPSERN
				if(appxml.getProperty("APPSERN") == null){
					appxml.setSerialNo(i + 1);
				}
			}
			appxml.save(user);
		}
		if (tmpFlag != 0) {
			setAttachpicFlag(docId);
		}
	}

	/**
	 * Compares canonical paths. A separator is appended to the base so that a sibling "dir2" is
	 * not treated as inside "dir". Any IOException counts as outside.
	 */
	private boolean isInDir(String sDir, String sFile) {
		try {
			String base = new File(sDir).getCanonicalPath();
			String path = new File(sFile).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return path.startsWith(base);
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * Sets ATTACHPIC with direct SQL after the appendices are saved. Any failure is swallowed and
	 * logged only when debug logging is on, so the import goes on without the flag.
	 */
	private void setAttachpicFlag(int iDocId) {
		DBManager dbmgr = DBManager.getDBManager();
		Connection conn = null;
		PreparedStatement pst = null;
		String sql = "update WCMDOCUMENT set ATTACHPIC=1 where DOCID=?";
		try {
			conn = dbmgr.getConnection();
			pst = conn.prepareStatement(sql);
			pst.setInt(1, iDocId);
			pst.executeUpdate();
		} catch (Exception ex) {
			if(s_logger.isDebugEnabled())
				s_logger.error("set flag fail",ex);
		}finally{
			if(pst != null){
				try{
					pst.close();
				}catch(Exception e){}
			}
			if(conn != null)
				dbmgr.freeConnection(conn);
		}
	}

	//获得当前登陆的用户,取不到时使用系统用户
	private User getLoginUser(){
		//获取系统用户
		User dUser = User.getSystem();
		//当前登陆用户
		try{
			dUser = ContextHelper.getLoginUser();
		}catch(Exception e){};
		return dUser;
	}

	//获取文件名的完整路径，文件不存在时映射到文件管理器的路径
	private String getFullFileName(String ZipOrXml) throws WCMException {
		String mainPath = ZipOrXml;
		if (!CMyFile.fileExists(ZipOrXml)) {
			FilesMan fileman = FilesMan.getFilesMan();
			mainPath = fileman.mapFilePath(ZipOrXml, 0);
			mainPath += ZipOrXml;
		}
		return mainPath;
	}

	public static void main(String args[]) {
	}
	
	
}
