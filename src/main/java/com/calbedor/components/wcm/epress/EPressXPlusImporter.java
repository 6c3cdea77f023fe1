/*
 * Imports newspaper pages into a channel from a zip of XPlus page XML files plus a TCF mapping
 * file. importFromXPlus unzips to a temporary folder, parses the TCF into a map from article
 * element names to document property names, and runs addDocument on each extracted XML file.
 * addDocument turns every Article into a saved document carrying the page's number, name, PDF and
 * image names, scaled image-map coordinates and paragraph HTML. processAppendix then attaches the
 * article's images. DEFAULT_TAGS is static, so the first parsed TCF mapping is shared by every
 * later import that passes no TCF name.
 */
package com.calbedor.components.wcm.epress;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.resource.Source;
import com.calbedor.components.wcm.resource.Sources;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CMyUnZipFile;
import com.calbedor.infra.util.XmlDocWithDom4j;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 利用XPlus将报纸数据导入到系统中
 * 
 */
public class EPressXPlusImporter {
	private static Logger s_logger = Logger.getLogger(EPressXPlusImporter.class);

	/**
	 * Filled only by parseTcf, from the first TCF it parses, and returned for any later call with
	 * an empty TCF name.
	 */
	private static final Map<String, String> DEFAULT_TAGS = new HashMap<String, String>(6);
	/**
	 * Display size of the page image; processMapCoords scales the page's XML coordinates to it.
	 */
	private static final int IMAGE_WIDTH = 338;
	private static final int IMAGE_HEIGHT = 486;

	private DocumentMgr m_documentMgr;

	public EPressXPlusImporter() {
		m_documentMgr = (DocumentMgr) DreamFactory
				.createObjectById("DocumentMgr");
	}

	public void importFromXPlus(String sZipFile, String sTcfFile, Channel channel) throws Exception {
		// A path that does not exist on disk is first resolved through FilesMan.
		sZipFile = mapFile(sZipFile);
		String sPath = CMyFile.extractFilePath(sZipFile);
		// Extraction goes to a sibling folder named "temp" plus the zip's base name, so "p1.zip"
		// unpacks into "tempp1".
		String sNewPath = sPath + "temp" + CMyFile.extractMainFileName(sZipFile);
		sNewPath += File.separator;

		// 解压文件
		CMyUnZipFile unzip = new CMyUnZipFile(sZipFile, sNewPath);
		try {
			unzip.addFileExtFilters("xml");
			unzip.doUnZipAnd();
		} catch (CMyException e) {
			throw new WCMException(200, "Zip文件解压失败!", e);
		} finally {
			// The zip is deleted whether or not extraction succeeded.
			CMyFile.deleteFile(sZipFile);
		}

		// 解析TCF文件
		Map hashValue = parseTcf(sTcfFile);
		List list = unzip.getFilteredFiles();
		try {
			String sXmlFile = null;
			for (int i = 0; i < list.size(); i++) {
				sXmlFile = (String) list.get(i);
				addDocument(sXmlFile, hashValue, channel);
			}
		} finally {
			list.clear();
			list = null;
			// The extracted folder, including the images processAppendix did not move, is removed
			// even if a document fails to import.
			CMyFile.deleteDir(sNewPath);
		}
	}

	private void addDocument(String sXmlFile, Map hashValue, Channel channel) throws Exception {
		com.calbedor.components.wcm.content.persistent.Document doc;
		Element pageInfo;
		List articleList;
		Element article;

		Document xmlDoc = XmlDocWithDom4j.parse(sXmlFile);
		String sXmlPath = CMyFile.extractFilePath(sXmlFile);
		articleList = xmlDoc.selectNodes("/PageInfoFile/ArticleList/Article");
		pageInfo = (Element) xmlDoc.selectSingleNode("/PageInfoFile/PageInfo");

		// 获得该版的PageNo和PageName
		String PageNo = pageInfo.attributeValue("PageNo");
		// These are property names taken from the TCF; the page values from the XML are stored
		// under them.
		String PageNo_Key = (String) hashValue.get("PageNo");
		String PageName = pageInfo.attributeValue("PageName");
		String PageName_Key = (String) hashValue.get("PageName");
		// 版面信息的大小，用来设置图片地图的坐标
		double nPageWidth = Double.parseDouble(pageInfo.attributeValue("Width"));
		double nPageHeight = Double.parseDouble(pageInfo.attributeValue("Height"));
		// Example: a page 676 wide gives 338 / 676 = 0.5, so an X of 100 is stored as 50.
		double widthScale = IMAGE_WIDTH / nPageWidth;
		double heightScale = IMAGE_HEIGHT / nPageHeight;
		
		String sFileName = CMyFile.extractMainFileName(sXmlFile);
		doc = null;
		
		int nChannelId = channel.getId();
		int nStatus = 1;
		// Articles are saved from the last one in the XML back to the first.
		int size = articleList.size() - 1;
		for (int i = size; i >= 0; --i) {
			article = (Element) articleList.get(i);
			doc = new com.calbedor.components.wcm.content.persistent.Document();
			// copy属性
			doc.setChannel(nChannelId);
			doc.setStatus(nStatus);
			doc.setType(20);

			// Must run before processDocSource, which reads the DOCSOURCE property that copyProps
			// may have set.
			copyProps(doc, article, hashValue);
			processDocSource(doc);

			// 设置版面信息
			doc.setPropertyWithString(PageNo_Key, PageNo);
			doc.setPropertyWithString(PageName_Key, PageName);

			// 设置PDF文件信息
			doc.setPropertyWithString("PDF", sFileName + ".pdf");
			// 设置版面图像信息
			doc.setPropertyWithString("PICSRC", sFileName + ".gif");

			// 设置发稿时间为当前时间
			doc.setReleaseTime(CMyDateTime.now());

			// 设置地图坐标点
			processMapCoords(doc, article, widthScale, heightScale);

			// 处理成HTML格式的内容
			String sContent = doc.getContent();
			if (CMyString.isEmpty(sContent)) {
				sContent = "无内容";
			} else {
				// Each line break starts a new indented paragraph: "a\nb" becomes "<p
				// class='trsp-indent'>a\n</p><p class='trsp-indent'>b".
				sContent = "<p class='trsp-indent'>" + sContent.replaceAll("\n", "\n</p><p class='trsp-indent'>");
			}
			
			doc.setHtmlContent(sContent);
			
			if (CMyString.isEmpty(doc.getTitle())) {
				doc.setTitle("无标题");
			}
			
			// 插入文档和相关附件信息
			doc = m_documentMgr.save(doc);
			processAppendix(doc, article, sXmlPath);			
		}
	}

	/**
	 * 设置地图坐标点
	 * 
	 * @param doc
	 * @param article
	 * @throws WCMException
	 */
	private void processMapCoords(com.calbedor.components.wcm.content.persistent.Document doc, Element article, double widthScale, double heightScale) throws WCMException {
		// 处理图片对应的地图对应坐标
		List pointList = article.selectNodes("PointList/Point");
		String temp = null;
		
		// 增加坐标缩放比例
		List points = pointList;
		StringBuffer buffer = new StringBuffer(128);
		Element point = null;
		int x = 0;
		int y = 0;
		int size = points.size();
		for (int j = 0; j < size; j++) {
			point = (Element) points.get(j);
			x = Integer.parseInt(point.attributeValue("X"));
			y = Integer.parseInt(point.attributeValue("Y"));
			// 保存坐标缩放比例，最终存储的正式现在显示的图片大小的坐标对
			buffer.append((int) (x * widthScale)).append(",");
			buffer.append((int) (y * heightScale)).append(",");
		}

		// 去掉末尾的逗号
		temp = buffer.length() > 0 ? buffer.substring(0, buffer.length() - 1) : "";
		doc.setPropertyWithString("MAPCOORDS", temp);
	}

	/**
	 * 处理文档对象的附件信息
	 * 
	 * @param doc
	 *            文档对象
	 * @param article
	 *            xml文档中的Article对象
	 * @param sXmlPath
	 *            xml文件的所在路径
	 * @throws Exception
	 */
	private void processAppendix(com.calbedor.components.wcm.content.persistent.Document doc, Element article, String sXmlPath) throws Exception {
		// 处理图片文件
		List imageList = article.selectNodes("ImageList/Image");
		if (imageList != null && imageList.size() > 0) {
			// Login user from the current context; appendices are inserted as this user.
			User user = ContextHelper.getLoginUser();

			Element image;
			String sSrc;
			String sDesc;

			FilesMan fm = FilesMan.getFilesMan();

			String group_appendix = "W0";
			int doc_Id = doc.getId();
			sXmlPath = CMyString.setStrEndWith(sXmlPath, File.separatorChar);
			sXmlPath += "images" + File.separator;

			Appendix appendix = null;
			String desc;
			int size = imageList.size();
			for (int i = 0; i < size; i++) {
				image = (Element) imageList.get(i);
				// 设置图片的属性名(为稿件设置)
				sSrc = image.attributeValue("Name");

				appendix = new Appendix();
				appendix.setDocId(doc_Id);
				appendix.setAlt(sSrc);
				appendix.setSrcFile(sSrc);

				// “图片格式”节点的文字内容
				desc = image.getText();
				if (CMyString.isEmpty(desc)) {
					sDesc = sSrc;
				} else {
					sDesc = desc.trim();
				}
				appendix.setDesc(sDesc);
				// The serial number comes from the image's XML position, so skipped images leave
				// gaps in the numbering.
				appendix.setSerialNo(i + 1);
				// Names such as "../x.gif" that resolve outside the images folder are logged and
				// skipped.
				if (!isInsideDir(sXmlPath, sXmlPath + sSrc)) {
					s_logger.warn("invalid file name:" + sSrc);
					continue;
				}
				try {
					// Returns the file's new name in the group. On failure sSrc still holds the
					// original name, so the warning shows that name.
					sSrc = fm.moveFile(sXmlPath + sSrc, group_appendix, false);
					appendix.setFile(sSrc);
				} catch (Exception e) {
					s_logger.warn("missing file:" + sXmlPath + sSrc, e);
					continue;
				}
				appendix.setFileExt(CMyFile.extractFileExt(sSrc));
				appendix.setFlag(20);
				appendix.setUsedByVersion(doc.getVersion(), true);
				appendix.setAuthor(image.attributeValue("Author"));// 设置作者

				appendix.insert(user);
			}

		}
	}

	/**
	 * Compares canonical paths, with a separator appended to the base, so that "images2/a.gif"
	 * does not pass as inside "images". Any IOException while resolving either path counts as
	 * outside.
	 */
	private static boolean isInsideDir(String sDir, String sFile) {
		try {
			String sBase = new File(sDir).getCanonicalPath();
			String sTarget = new File(sFile).getCanonicalPath();
			return sTarget.startsWith(CMyString.setStrEndWith(sBase, File.separatorChar));
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 拷贝属性
	 */
	private void copyProps(com.calbedor.components.wcm.content.persistent.Document doc, Element article, Map hashValue) throws Exception {
		Iterator iter = null;
		String sKey = null;
		String sValue = null;

		// Keys are Article child element names and values are document property names. Missing or
		// blank elements leave the property unset; other values are trimmed.
		iter = hashValue.keySet().iterator();
		while (iter.hasNext()) {
			sKey = (String) iter.next();
			sValue = article.elementText(sKey);
			if (CMyString.isEmpty(sValue))
				continue;
			String finalValue = sValue.trim();
			doc.setPropertyWithString((String) hashValue.get(sKey), finalValue);
		}
	}

	/**
	 * 处理来源信息
	 * 
	 * @param doc
	 *            文档对象
	 * @return
	 */
	private com.calbedor.components.wcm.content.persistent.Document processDocSource(com.calbedor.components.wcm.content.persistent.Document doc)
			throws WCMException {
		// 处理文档的来源信息

		String sSrc = doc.getPropertyAsString("DOCSOURCE");
		if (CMyString.isEmpty(sSrc)) {
			return doc;
			// 来源信息为空
		}

		WCMFilter filter = new WCMFilter("", "SRCNAME=?", "");
		filter.addSearchValues(0, sSrc);
		filter.setMaxRowNumber(1);
		Sources src = new Sources(null);
		src.open(filter);
		Source srcObj = null;
		if (src.isEmpty()) {
			srcObj = new Source();
			srcObj.setName(sSrc);
			srcObj.insert(User.getSystem());
		} else {
			srcObj = (Source) src.getAt(0);
		}
		doc.setSource(srcObj);
		return doc;
	}

	private String mapFile(String fileName) throws WCMException {
		if (!CMyFile.fileExists(fileName)) {
			// 文件不存在，尝试进行映射
			fileName = FilesMan.getFilesMan().mapFilePath(fileName, 0) + fileName;
		}
		return fileName;
	}

	/**
	 * An empty name maps to xplus.tcf under the DS path's "importresource" folder. A name that
	 * does not exist on disk maps to a per-user folder there, named by the login user's name
	 * followed by the user's id. A name that exists is returned as is.
	 */
	private String mapTcfFile(String fileName) {
		// load tcf
		if (CMyString.isEmpty(fileName)
				|| !CMyFile.fileExists(fileName)) {
			FilesMan fm = FilesMan.getFilesMan();
			String path = CMyString.setStrEndWith(fm.getPathConfigValue("DS", 0), File.separatorChar);
			path += "importresource" + File.separator;
			if (CMyString.isEmpty(fileName)) {
				fileName = path + "xplus.tcf";
			} else {
				User user = ContextHelper.getLoginUser();
				fileName = path + user.getName() + user.getId() + File.separator + fileName;
			}
		}
		return fileName;
	}

	private Map parseTcf(String sTcfFile) throws Exception {
		// The cache is returned only for an empty name and only after a first successful parse.
		if (CMyString.isEmpty(sTcfFile) && DEFAULT_TAGS.size() > 0) {
			return DEFAULT_TAGS;
		}
		Document docTcf = XmlDocWithDom4j.parse(mapTcfFile(sTcfFile));
		Element root = (Element) docTcf.selectSingleNode("custom-setings");
		List list = root.selectNodes("ref");

		Map hashvalue = new HashMap(list.size());
		Element element;
		Iterator i = list.iterator();
		while (i.hasNext()) {
			element = (Element) i.next();
			if (element == null)
				continue;

			String tagname = element.attributeValue("tag-name");
			String value = element.attributeValue("tag-value");
			// A repeated tag-name keeps the last tag-value.
			hashvalue.put(tagname, value);
		}
		list.clear();
		list = null;

		if (DEFAULT_TAGS.size() == 0) {
			DEFAULT_TAGS.putAll(hashvalue);
		}
		return hashvalue;
	}

	/**
	 * Prints an Article's Content text from a fixed local file, raw and then with "<p>" after each
	 * line break.
	 */
	public static void main(String[] args) {
		try {
			Document doc = XmlDocWithDom4j.parse("e:\\1.xml");
			List list = doc.selectNodes("/PageInfoFile/ArticleList/Article");
			Element ele = (Element) list.get(0);
			ele = (Element) ele.selectSingleNode("Content");
			String s = ele.getText();

			System.out.println(s);
			System.out.println();
			System.out.println(s.trim().replaceAll("\n", "\n<p>"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
