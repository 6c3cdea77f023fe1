/*
 * Imports documents into the content store from zip, xml, html or htm files, building one report
 * of successes, failures and warnings per import. The public import methods resolve the source and
 * XSL paths, replace m_importReports, dispatch on the file extension and finally write a title
 * with the counts. XML is turned by the shared converter into XmlObject trees, and add() then
 * places each document in a channel, optionally skips duplicates, fills defaults, copies
 * referenced files, saves it, and attaches extra channel links and appendices. A zip is unpacked
 * beside itself: its xml files are processed first, then its html and htm files. Static fields
 * cache the plug-in converters, the import resource root and the configured tag lists for every
 * instance.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.WCMProcessServiceHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.HTMLContent;
import com.calbedor.components.ckm.ICKMServer;
import com.calbedor.components.ckm.TRSCKMServer;
import com.calbedor.components.infoview.InfoViewEmployMgr;
import com.calbedor.components.infoview.InfoviewDataProcessor;
import com.calbedor.components.infoview.persistent.InfoView;
import com.calbedor.components.wcm.content.WCMDocumentHelper;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.XmlObject;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FileHelper;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CMyUnZipFile;
import com.calbedor.infra.util.Reports;
import com.calbedor.infra.util.WCMDiscoveryFactory;
import com.calbedor.infra.util.html.HtmlElement;
import com.calbedor.infra.util.html.HtmlElementFinder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Instances keep m_importReports and m_bImportFromTRS between calls, so getImportReports returns
 * the report of the last import run on this instance.
 */
public class DocumentImporter {
	/**
	 * The TRS mapping file is copied under this name into the temporary directory, next to the
	 * copied trs.xsl.
	 */
	private final static String DEFINE_XML_FILE = "define.xml"; // 服务器端的默认定义文件
	private final static String TRS_XSL_FILE = "trs.xsl"; // 从TRS数据库中导出文件时使用的模板文件
	/**
	 * Child element names that processAppendix and processQuote read from each converted document
	 * tree.
	 */
	private final static String CHILD_TAG_APPENDIXES = "WCMAPPENDIXS";
	private final static String CHILD_TAG_CHNLDOCS = "WCMCHNLDOCS";
	private static Logger s_logger = Logger.getLogger(DocumentImporter.class);

	/**
	 * Obtained from the factory by id; saves every imported document and creates the channel links
	 * in processQuote.
	 */
	private DocumentMgr m_documentMgr = (DocumentMgr) DreamFactory
			.createObjectById("DocumentMgr");
	private final static String FILEEXT_ZIP = "zip";
	private final static String FILEEXT_XML = "xml";
	private final static String FILEEXT_HTML = "html";
	private final static String FILEEXT_HTM = "htm";
	/**
	 * Codes returned by getImportFileType and switched on in importDocuments.
	 */
	private final static int TYPE_ZIP = 1;
	private final static int TYPE_XML = 2;
	private final static int TYPE_HTML = 3;
	private final static int TYPE_UNSUPPORT = 4;

	/**
	 * 是否从TRS数据库中导出的信息
	 */
	private boolean m_bImportFromTRS = false;

	/**
	 * One converter per instance, so the mappings registered in the constructor apply to every xml
	 * converted here; add also reads its Doc_ChannelName map when matching channels by name.
	 */
	private XmlToDocumentConverter m_converter = new XmlToDocumentConverter(1);

	/**
	 * Replaced with a new empty report at the start of importFromFileByName and importFromTRSFile.
	 */
	private Reports m_importReports;

	/**
	 * Static lazy cache of the import resource root, filled on the first call to getImportsrcPath.
	 */
	private static String m_sSourceFilePath;

	/**
	 * Paired by index with HTML_TAG_SRCS in getPicFiles; a tag name at position i is read through
	 * the attribute at the same position. Only a successful split is cached, so an empty setting
	 * is read from the config again on every call.
	 */
	private static String[] HTML_TAG_NAMES = null;
	private static String[] HTML_TAG_SRCS = null;
	/**
	 * When true, add places a document whose own channel cannot be resolved into the channel
	 * passed in, instead of recording it as a failure.
	 */
	private boolean m_bImportCurrent;

	public DocumentImporter() {
		// Maps each XML element name to the persistent class the converter uses for it.
		m_converter.registPersistentObj("WCMDOCUMENT", Document.class);
		m_converter.registPersistentObj("WCMCHNLDOC", ChnlDoc.class);
		m_converter.registPersistentObj("WCMAPPENDIX", Appendix.class);
		try {
			// Only the exact string "true" turns the option on; any other value, a missing value,
			// or an exception while reading the config leaves it false.
			m_bImportCurrent = "true"
					.equals(ConfigServer.getServer().getInitProperty(
							"IMPORTDOC_TOCURR_WHEN_SCNOTEXISTS"));
		} catch (Exception e) {
			if (s_logger.isDebugEnabled()) {
				s_logger.error("faile to read init config", e);
			}
			m_bImportCurrent = false;
		}
		try {
			// Each discovered plug-in adds its own mappings to this instance's converter. A
			// failure in discovery or instantiation is printed and the importer goes on with
			// whatever was registered so far.
			for (Iterator convertorIt = getImplementors().iterator() ; convertorIt.hasNext();) {
				IDocumentImporterConverter convertor = (IDocumentImporterConverter)convertorIt.next();
				convertor.registerConverter(m_converter);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static List implementors = null;

	/**
	 * Builds the plug-in list on the first call by instantiating each class name the discovery
	 * service returns for the IDocumentImporterConverter interface, then returns the same cached
	 * list and instances on every later call. A null iterator gives an empty list.
	 */
	public static List getImplementors() throws Exception {
		String spiName = IDocumentImporterConverter.class.getName();
		if (implementors == null) {
			Iterator it = WCMDiscoveryFactory.getDiscovery().getImplementors(
					spiName);
			implementors = new ArrayList();
			while ((it != null) && (it.hasNext())) {
				String className = (String) it.next();
				implementors.add(Class.forName(className).newInstance());
			}
		}
		return implementors;
	}

	/**
	 * 从指定的文件中导入文档
	 * 
	 * @param filePath
	 *            要导入的文件,支持zip/xml/html/htm,可以是绝对路径名,也可以是由FilesMan映射路径的文件名
	 * @param channel
	 *            指定导入文档的目标栏目
	 * @param xslFile
	 *            导入文件中xml文件的格式定义文件,可以是绝对路径名,也可以是当前用户导入资源目录下的文件名
	 * @param checkDuplicate
	 *            是否在当前栏目存在重复文档时忽略导入
	 * @param useTargetChannel
	 *            的是否指定文档的导入栏目.是指:忽略导入文件里指定的栏目属性,统一导入到指定的栏目中
	 * @param matchChannelByName
	 *            是否利用栏目的名称进行自动匹配栏目
	 * @return 导入的错误报告
	 * @throws WCMException
	 */
	public Reports importFromFile(String filePath, Channel channel,
			String xslFile, boolean checkDuplicate, boolean useTargetChannel,
			boolean matchChannelByName) throws WCMException {
		// With useTargetChannel set, matchChannelByName is ignored, because this overload passes
		// false for it.
		if (useTargetChannel)
			return importFromFile(filePath, channel, xslFile, checkDuplicate,
					useTargetChannel);
		return importFromFileByName(filePath, channel, xslFile, checkDuplicate,
				useTargetChannel, matchChannelByName);
	}

	/**
	 * Rejects a missing channel only when useTargetChannel is set; otherwise channel may be null
	 * for xml imports, except that matching by name calls channel.getSiteId in add.
	 */
	public Reports importFromFileByName(String filePath, Channel channel,
			String xslFile, boolean checkDuplicate, boolean useTargetChannel,
			boolean matchChannelByName) throws WCMException {
		if ((useTargetChannel) && (null == channel)) {
			throw new WCMException(
					10,
					I18NMessage.get(DocumentImporter.class, "DocumentImporter.label1", "没有指定导入文档的目标栏目!"));
		}
		m_importReports = new Reports("");
		String sFullFileName = getFullFileName(filePath);
		// A blank xslFile becomes null and is handed to the converter as such.
		String sFullXslFile = getXslFileFullName(getLoginUser(), xslFile);
		// Both branches reach the six-argument importDocuments; the five-argument form just passes
		// false for matching by name.
		if (!matchChannelByName)
			importDocuments(sFullFileName, channel, sFullXslFile,
					checkDuplicate, useTargetChannel);
		else
			importDocuments(sFullFileName, channel, sFullXslFile,
					checkDuplicate, useTargetChannel, matchChannelByName);
		// Runs only when the import did not throw; an exception from importDocuments leaves the
		// title unset and the report unreturned.
		setReportsTitle();
		return m_importReports;
	}

	/**
	 * 从指定的文件中导入文档
	 * 
	 * @param filePath
	 *            要导入的文件,支持zip/xml/html/htm,可以是绝对路径名,也可以是由FilesMan映射路径的文件名
	 * @param channel
	 *            指定导入文档的目标栏目
	 * @param xslFile
	 *            导入文件中xml文件的格式定义文件,可以是绝对路径名,也可以是当前用户导入资源目录下的文件名
	 * @param checkDuplicate
	 *            是否在当前栏目存在重复文档时忽略导入
	 * @param useTargetChannel
	 *            的是否指定文档的导入栏目.是指:忽略导入文件里指定的栏目属性,统一导入到指定的栏目中
	 * @return 导入的错误报告
	 * @throws WCMException
	 */
	public Reports importFromFile(String filePath, Channel channel,
			String xslFile, boolean checkDuplicate, boolean useTargetChannel)
			throws WCMException {
		// Same as the six-argument form with channel matching by name turned off.
		return importFromFileByName(filePath, channel, xslFile, checkDuplicate,
				useTargetChannel, false);
	}

	/**
	 * 将TRS系统中的信息导入到WCM系统中
	 * 
	 * @param filePath
	 *            要导入的文件,支持zip/xml/html/htm,可以是绝对路径名,也可以是由FilesMan映射路径的文件名
	 * @param channel
	 *            指定导入文档的目标栏目
	 * @param mappingFileName
	 *            从TRS Server导入时的映射文件,可以是绝对路径名,也可以是当前用户导入资源目录下的文件名
	 * @param checkDuplicate
	 *            是否在当前栏目存在重复文档时忽略导入
	 * @param useTargetChannel
	 *            的是否指定文档的导入栏目.是指:忽略导入文件里指定的栏目属性,统一导入到指定的栏目中
	 * @return 导入的错误报告
	 * @throws WCMException
	 */
	public Reports importFromTRSFile(String filePath, Channel channel,
			String mappingFileName, boolean checkDuplicate,
			boolean useTargetChannel) throws WCMException {
		// A mapping file is required here, unlike the XSL file of the plain import.
		if ((useTargetChannel) && (channel == null))
			throw new WCMException(
					10,
					I18NMessage.get(DocumentImporter.class, "DocumentImporter.label1", "没有指定导入文档的目标栏目!"));
		if ((mappingFileName == null)
				|| (mappingFileName.trim().length() == 0)) {
			throw new WCMException(
					10,
					I18NMessage.get(DocumentImporter.class, "DocumentImporter.label2", "没有指定从TRS Server导入时的映射文件!"));
		}
		m_importReports = new Reports("");
		String fullFileName = getFullFileName(filePath);
		String sourcePath = getMyDocumentImportSourceFilePath(getLoginUser());
		// A fresh directory per call under the user's source path, for example importresource root
		// + "42" + separator + "temp" + current milliseconds + separator for user id 42.
		String tempPath = sourcePath + "temp" + System.currentTimeMillis()
				+ File.separator;
		// A mapping name that does not exist as given is taken as relative to the user's import
		// source directory.
		if (!CMyFile.fileExists(mappingFileName))
			mappingFileName = sourcePath + mappingFileName;
		try {
			// Both files are copied before any import, and the import later uses the copied
			// trs.xsl; if either copy fails, the half-filled temporary directory is removed before
			// the error is raised.
			CMyFile.copyFile(mappingFileName, tempPath + DEFINE_XML_FILE);
			CMyFile.copyFile(getImportsrcPath() + TRS_XSL_FILE, tempPath
					+ TRS_XSL_FILE);
		} catch (CMyException e) {
			CMyFile.deleteDir(tempPath);
			throw new WCMException(
					1100,
					I18NMessage.get(DocumentImporter.class, "DocumentImporter.label3", "获取TRS映射文件失败!"), e);
		}
		try {
			// This flag makes importFromZip raise an error when an xml file yields no documents;
			// nothing shown sets it back to false.
			m_bImportFromTRS = true;

			importDocuments(fullFileName, channel, tempPath + TRS_XSL_FILE,
					checkDuplicate, useTargetChannel);
			setReportsTitle();
		} finally {
			// The temporary directory is removed whether the import returns or throws.
			CMyFile.deleteDir(tempPath);
		}
		return m_importReports;
	}

	/**
	 * Built from the FilesMan path configured for "DS" plus "importresource" and a separator.
	 */
	private static String getImportsrcPath() {
		if (null == m_sSourceFilePath)
			m_sSourceFilePath = FilesMan.getFilesMan().getPathConfigValue("DS",
					0)
					+ "importresource" + File.separator;
		return m_sSourceFilePath;
	}

	/**
	 * 获取文件的全路径名,可以解析从导入路径中存储的相对路径
	 * 
	 * @throws WCMException
	 */
	private String getFullFileName(String filePath) throws WCMException {
		// A path that exists as given is returned unchanged; otherwise FilesMan maps the name to a
		// root directory and the name is appended, without checking that the result exists.
		String returnString = filePath;
		FilesMan fMan = FilesMan.getFilesMan();
		if (!CMyFile.fileExists(filePath)) {
			String rootPathDir = fMan.mapFilePath(filePath, 0);
			returnString = rootPathDir + filePath;
		}
		return returnString;
	}

	private void importDocuments(String filePath, Channel channel,
			String xslFile, boolean checkDuplicate, boolean useTargetChannel,
			boolean matchChannelByName) throws WCMException {
		// The extension is matched without regard to case, so "news.XML" is imported as xml.
		int fileType = getImportFileType(filePath);
		switch (fileType) {
		case TYPE_ZIP:
			importFromZip(filePath, channel, xslFile, checkDuplicate,
					useTargetChannel, matchChannelByName);
			break;
		case TYPE_XML:
			importFromXml(filePath, channel, xslFile, checkDuplicate,
					useTargetChannel, matchChannelByName);
			break;
		case TYPE_HTML:
			// A single html file ignores xslFile, checkDuplicate and useTargetChannel, and is
			// imported with isFromZip false, so processHtmlContent is not called.
			importFromHtml(filePath, channel, false);
			break;
		case TYPE_UNSUPPORT:
			throw new WCMException(
					1200,
					I18NMessage.get(DocumentImporter.class, "DocumentImporter.label4", "不支持[")
							+ CMyFile.extractFileExt(filePath)
							+ I18NMessage.get(DocumentImporter.class, "DocumentImporter.label5", "]格式文件的导入!"));
		}
	}

	private void importDocuments(String filePath, Channel channel,
			String xslFile, boolean checkDuplicate, boolean useTargetChannel)
			throws WCMException {
		importDocuments(filePath, channel, xslFile, checkDuplicate,
				useTargetChannel, false);
	}

	private void setReportsTitle() {
		// For example, 5 successes and 2 failures give the total text with 7 followed by the
		// success text with 5 and the failure text with 2.
		int sucessedCount = m_importReports.getSucessedReporter().size();
		int failedCount = m_importReports.getFailedReporter().size();
		String sucString = CMyString.format(I18NMessage.get(DocumentImporter.class,
				"DocumentImporter.label7", "{0}篇导入成功,"), new int[] { sucessedCount });
		String failString = CMyString.format(I18NMessage.get(DocumentImporter.class,
				"DocumentImporter.label9", "{0}篇导入失败,"), new int[] { failedCount });
		m_importReports.setTitle(CMyString.format(I18NMessage.get(DocumentImporter.class,
				"DocumentImporter.label10", "共处理{0}篇文档."),
				new int[] { sucessedCount + failedCount })
				+ sucString + failString);
	}

	private int getImportFileType(String filePath) {
		String extName = CMyFile.extractFileExt(filePath);
		extName = extName.toLowerCase();
		if (FILEEXT_ZIP.equals(extName))
			return TYPE_ZIP;
		if (FILEEXT_XML.equals(extName))
			return TYPE_XML;
		if ((FILEEXT_HTM.equals(extName)) || (FILEEXT_HTML.equals(extName)))
			return TYPE_HTML;
		return TYPE_UNSUPPORT;
	}

	private void importFromZip(String filePath, Channel channel,
			String xslFile, boolean checkDuplicate, boolean useTargetChannel,
			boolean matchChannelByName) throws WCMException {
		if (s_logger.isDebugEnabled())
			s_logger.debug("import Documents From [" + filePath + "]");
		// The zip is unpacked into a sibling directory named after it, for example
		// "/data/in/batch.zip" into "/data/in/batch/"; this directory is also the base passed to
		// add for appendices and embedded files.
		String pathString = CMyFile.extractFilePath(filePath);
		String dirPathName = pathString
				+ CMyFile.extractMainFileName(filePath)
				+ File.separator;
		CMyUnZipFile unZipper = new CMyUnZipFile(filePath, dirPathName);
		try {
			// The xml filter only decides what getFilteredFiles returns; the html files are found
			// later by listing the directory.
			unZipper.addFileExtFilters(FILEEXT_XML);
			unZipper.doUnZipAnd();
			// With debug logging off the zip is deleted as soon as it is unpacked; with debug
			// logging on both the zip and the directory are kept.
			if (!s_logger.isDebugEnabled())
				CMyFile.deleteFile(filePath);
		} catch (CMyException e) {
			throw new WCMException(200, I18NMessage.get(
					DocumentImporter.class, "DocumentImporter.label12", "Zip文件解压失败!"), e);
		}
		List xmlList = unZipper.getFilteredFiles();
		XmlObject[] add_docs = null;
		if (xmlList != null) {
			// Xml files are handled from the last listed to the first; offline-viewer files and
			// names that FilesMan.isValidFile accepts for "P0" are skipped.
			for (int i = xmlList.size() - 1; i >= 0; i--) {
				String xmlFilePath = (String) xmlList.get(i);
				if (isExportedFileForOfflineView(CMyFile
						.extractFileName(xmlFilePath)))
					continue;
				if (FilesMan.isValidFile(CMyFile.extractFileName(xmlFilePath),
						"P0"))
					continue;
				add_docs = m_converter
						.convertXml(xmlFilePath, xslFile, null);
				// In TRS mode an xml file without documents stops the whole zip import; documents
				// already saved from earlier xml files stay saved.
				if ((m_bImportFromTRS)
						&& (add_docs.length == 0)) {
					throw new WCMException(
							I18NMessage.get(DocumentImporter.class, "DocumentImporter.label13", "您选择了导入由TRS数据库导出的文件,但是没有找到有效的TRS文档描述文件.请检查相应的数据源"));
				}
				add(add_docs, channel, dirPathName, checkDuplicate,
						useTargetChannel, matchChannelByName);
			}
		}
		// Each html and then each htm file is imported as its own document through
		// importFromZipHtmlFiles, which applies the same skip rules as the xml loop.
		File[] tempHtml = CMyFile.listFiles(dirPathName, FILEEXT_HTML);
		int i = 0;
		while (i < tempHtml.length) {
			importFromZipHtmlFiles(dirPathName, tempHtml[i].getName(), channel);
			i++;
		}
		tempHtml = CMyFile.listFiles(dirPathName, FILEEXT_HTM);
		i = 0;
		while (i < tempHtml.length) {
			importFromZipHtmlFiles(dirPathName, tempHtml[i].getName(), channel);
			i++;
		}
		// Cleanup happens only when the method reaches this point with debug logging off.
		if (!s_logger.isDebugEnabled()) {
			CMyFile.deleteFile(filePath);
			CMyFile.deleteDir(dirPathName);
		}
	}

	private void importFromXml(String filePath, Channel channel,
			String xslFile, boolean checkDuplicate, boolean useTargetChannel,
			boolean matchChannelByName) throws WCMException {
		try {
			// The source xml is deleted in the finally block, so it is gone even when conversion
			// or adding fails.
			XmlObject[] docs = m_converter.convertXml(filePath,
					xslFile, null);
			add(docs, channel, null, checkDuplicate, useTargetChannel,
					matchChannelByName);
		} finally {
			CMyFile.deleteFile(filePath);
		}
	}

	private void importFromZipHtmlFiles(String filePath, String fileName,
			Channel channel) {
		// Same skip rules as for xml entries in importFromZip.
		if (isExportedFileForOfflineView(fileName))
			return;
		if (FilesMan.isValidFile(fileName, "P0"))
			return;
		importFromHtml(filePath + fileName, channel, true);
	}

	private boolean isExportedFileForOfflineView(String fileName) {
		return "trs_wcm_viewer_index.htm".equals(fileName)
				|| "trs_wcm_viewer_doview.htm".equals(fileName)
				|| "resource.xml".equals(fileName)
				|| "reference.xml".equals(fileName);
	}

	/**
	 * Creates one document from an html file: the title is the file name with its extension, the
	 * body of the file becomes both html content and plain content, and the type is set to 20
	 * before saving.
	 */
	private void importFromHtml(String htmlFilePath, Channel channel,
			boolean isFromZip) {
		String docTitle = null;
		try {
			Document document = Document.createNewInstance();
			docTitle = CMyFile.extractFileName(htmlFilePath);

			String content = HTMLContent.getBodyContent(CMyFile
					.readFile(htmlFilePath));
			document.setHtmlContent(content);
			// For zip entries the html content is passed through processHtmlContent with the
			// file's own directory as the base for referenced files; setContent below still uses
			// the unprocessed body.
			if (isFromZip) {
				document = processHtmlContent(document,
						CMyFile.extractFilePath(htmlFilePath));
			}
			document.setContent(content);
			document.setTitle(docTitle);
			document.setProperty("CrTime", CMyDateTime.now());
			// With a null channel the document is saved without a channel being set here.
			if (channel != null)
				document.setChannel(channel);
			document.setType(20);
			m_documentMgr.save(document);
			m_importReports.addSucessedReport(CMyString.format(I18NMessage.get(
					DocumentImporter.class, "DocumentImporter.label14",
					"{0}导入成功!"), new Object[] { document }));
			// The source html is deleted only after a successful save and only with debug logging
			// off.
			if (!s_logger.isDebugEnabled()) {
				CMyFile.deleteFile(htmlFilePath);
			}
		} catch (CMyException e) {
			s_logger.error("failed import document from html file!", e);
			m_importReports.addFailedReport(
					CMyString.format(I18NMessage.get(DocumentImporter.class,
							"DocumentImporter.label15", "{0}文档导入失败!"),
							new String[] { docTitle }), e);
		}
	}

	/**
	 * Handles one converted batch, from the last element to the first. A document that cannot be
	 * placed, is a duplicate, or fails while saving is recorded as failed and skipped; a tree
	 * without a document object stops the whole batch, leaving earlier documents saved.
	 */
	private void add(XmlObject[] docs, Channel channel, String xmlFilePath,
			boolean checkDuplicate, boolean useTargetChannel,
			boolean matchChannelByName) throws WCMException {
		User user = getLoginUser();
		Document document = null;
		for (int i = docs.length - 1; i >= 0; i--) {
			XmlObject docXml = (XmlObject) docs[i];
			document = (Document) docXml.getCurrentObj();
			if (document == null) // 可能是导入了一个非法的文件
				throw new WCMException(
						1100,
						I18NMessage.get(DocumentImporter.class, "DocumentImporter.label16",
								"导入的数据不正确,xml文件不是一个有效的文档描述文件!"));
			// Read before the channel is changed; a positive flag sends the document through the
			// info view path instead of the html and appendix processing.
			boolean useInfoViewOfChannel = document.getFlag() > 0;
			try {
				Channel relatedChannel = null;
				// Looks up the channel name the converter recorded under the document's DocId and
				// searches for it in the site of the given channel. When no channel is found,
				// relatedChannel stays null and the rules below either skip the document or use
				// the given channel.
				if (matchChannelByName) {
					String nameOfChannel = (String) m_converter.Doc_ChannelName
							.get(document.getPropertyAsString("DocId"));
					relatedChannel = Channel.findByName(channel.getSiteId(),
							nameOfChannel);
					if (null != relatedChannel)
						document.setChannel(relatedChannel);
				} else {
					relatedChannel = document.getChannel();
				}
				// Decision: with useTargetChannel the given channel is used; without it, a missing
				// channel goes to the given channel only when m_bImportCurrent is true and is
				// otherwise skipped, a channel with negative status is skipped, and any other
				// channel is kept.
				if ((!useTargetChannel)
						&& ((relatedChannel != null) || (!m_bImportCurrent))) {
					if (relatedChannel == null) {
						String errDesc = "omited a document import because the original channel do not existed!";
						m_importReports.addFailedReport(CMyString.format(
								I18NMessage.get(DocumentImporter.class,
										"DocumentImporter.label17",
										"忽略{0}的导入"),
								new String[] { document.toString() }),
								new WCMException(I18NMessage
										.makeObjectNotFound(new String[] {
												String.valueOf(document
														.getChannelId()),
												WCMTypes
														.getLowerObjName(101) })));
						s_logger.warn(errDesc);
						continue;
					} else if (relatedChannel.getStatus() < 0) {
						String errDesc = new StringBuilder()
								.append("omited a document import because the original channel[name:")
								.append(document.getChannelName()).append(
										" id:")
								.append(document.getChannelId())
								.append("] is in recycle bin!").toString();
						m_importReports.addFailedReport(CMyString.format(
								I18NMessage.get(DocumentImporter.class,
										"DocumentImporter.label17",
										"忽略{0}的导入"),
								new String[] { document.toString() }),
								new WCMException(
										I18NMessage
												.get(
														DocumentImporter.class,
														"DocumentImporter.label21",
														"文档的原始栏目")
												+ relatedChannel
												+ I18NMessage
														.get(
																DocumentImporter.class,
																"DocumentImporter.label22",
																"已经被放入回收站!")));
						s_logger.warn(errDesc);
						continue;
					}
				} else {
					document.setChannel(channel);
				}
				// With ICKMServer.isEnableSimSearch true, a similarity search on title and content
				// decides; otherwise a document with the same title in the same channel created
				// within the recent window counts as a duplicate. The failure text gains an extra
				// phrase when the similarity search was used.
				if (checkDuplicate) {
					boolean isExisted = false;
					boolean stoped = ((ICKMServer) DreamFactory
							.createObjectById("ICKMServer")).isEnableSimSearch();
					if (stoped)
						isExisted = !searchSimDocs(document).isEmpty();
					else
						isExisted = exsitedDocument(document);
					if (isExisted) {
						String errDesc = "omited a document import because a same document["
								+ document.getTitle()
								+ "] had existed in["
								+ document.getChannelName()
								+ "]!";
						m_importReports.addFailedReport(CMyString
								.format(I18NMessage
										.get(DocumentImporter.class,
												"DocumentImporter.label17",
												"忽略{0}的导入!"),
										new String[] { document
												.getTitle() }), new WCMException(
								I18NMessage.get(DocumentImporter.class,
										"DocumentImporter.label24",
										"因为您选择了当栏目有重复标题"
												+ (stoped ? "或正文"
														: "")
												+ "文档时忽略导入!")));
						s_logger.warn(errDesc);
						continue;
					}
				}
				// A missing or zero DocStatus becomes status 1.
				if (document.getPropertyAsInt("DocStatus", 0) == 0) {
					document.setStatus(1);
				}
				String crUser = document.getPropertyAsString("CrUser");
				// The creator from the file is kept only if a user with that name exists;
				// otherwise the logged-in user becomes the creator.
				if ((crUser == null) || (null == User.findByName(crUser)))
					document.setCrUser(getLoginUser());
				if (document.getPropertyAsDateTime("CrTime") == null)
					document.setProperty("CrTime", CMyDateTime.now());
				// Any DOCPUBTIME carried in the import data is dropped before saving.
				document.removeProperty("DOCPUBTIME");
				// Info view documents take the id of the first info view employed by their final
				// channel as their flag, and their appendices are handled by InfoviewDataProcessor
				// with the xml directory as base.
				if (useInfoViewOfChannel) {
					Channel relatedChannel2 = document.getChannel();
					InfoViewEmployMgr employMgr = (InfoViewEmployMgr) DreamFactory
							.createObjectById("InfoViewEmployMgr");
					List employedInfoViews = employMgr
							.getEmployedInfoViews(relatedChannel2);
					if ((employedInfoViews != null)
							&& (!employedInfoViews.isEmpty())) {
						InfoView infoView = (InfoView) employedInfoViews.get(0);
						if (document.getFlag() != infoView.getId()) {
							document.setFlag(infoView.getId());
						}
					}
					InfoviewDataProcessor infoViewDataProcessor = new InfoviewDataProcessor(
							user, xmlFilePath);
					infoViewDataProcessor.processInfoViewAppendix(document);
				} else {
					// Other documents get embedded files copied by processHtmlContent and, for
					// type 40, their external file copied; a missing external file throws and is
					// recorded as a failure below.
					document = processHtmlContent(document, xmlFilePath);
					processExternalFileIfNecessary(document, xmlFilePath);
				}

				m_documentMgr.save(document);
			} catch (Throwable e) {
				m_importReports.addFailedReport(CMyString.format(I18NMessage
						.get(DocumentImporter.class,
								"DocumentImporter.label15", "{0}文档导入失败!"),
						new Object[] { document }), e);
				continue;
			}
			// Success is recorded before links and appendices are processed; a WCMException from
			// processAppendix is not caught here and ends the batch.
			m_importReports
					.addSucessedReport(CMyString.format(I18NMessage.get(
							DocumentImporter.class,
							"DocumentImporter.label14", "{0}导入成功!"),
							new Object[] { document }));

			processQuote(docXml, document);
			if (!useInfoViewOfChannel) {
				processAppendix(docXml, document.getId(), xmlFilePath);
			}
			// Read for each document; when the setting is "true" in any case, the saved document
			// is started in a workflow under its creator.
			if ("true".equalsIgnoreCase(ConfigServer.getServer()
					.getSysConfigValue("DOCIMPORT_INTO_FLOW",
							"false"))) {
				WCMProcessServiceHelper.startDocumentInFlow(
						document.getCrUser(), document, true);
			}
		}
	}

	/**
	 * Turns each ChnlDoc child into a link from the saved document to another channel. Children
	 * whose channel cannot be resolved or equals the document's own channel are skipped; modal 3
	 * is kept and any other modal becomes 2. Errors while creating or saving a link are ignored.
	 */
	private void processQuote(XmlObject docXml, Document document) {
		XmlObject[] quotes = docXml.getChild(CHILD_TAG_CHNLDOCS);
		if ((quotes == null) || (0 == quotes.length))
			return;
		User user = getLoginUser();
		Channel channel2 = null;
		ChnlDoc chnlDoc = null;
		for (int i = quotes.length - 1; i >= 0; i--) {
			chnlDoc = (ChnlDoc) quotes[i].getCurrentObj();
			channel2 = null;
			try {
				channel2 = chnlDoc.getChannel();
			} catch (WCMException e) {
			}
			if (channel2 == null) {
				if (s_logger.isDebugEnabled())
					s_logger.debug("import quote err,no channel.");
				continue;
			}
			if (channel2.getId() == document.getChannelId())
				continue;
			ChnlDoc chnlDoc2 = null;
			try {
				chnlDoc2 = m_documentMgr.createChnlDocWithEntity(document,
						channel2, true);
				chnlDoc2
						.setModal(chnlDoc.getModal() == 3 ? 3
								: 2);
				chnlDoc2.save(user);
			} catch (WCMException e) {
			}
		}
	}

	/**
	 * Returns true when a document with the same title exists in the same channel with CrTime at
	 * or after the current time moved back by three units of the field selected by the first
	 * dateAdd argument; at most one row is loaded. A date error counts as no duplicate.
	 */
	private boolean exsitedDocument(Document document) throws WCMException {
		String title = document.getTitle();
		int channelID = document.getChannelId();
		Documents documents = new Documents(getLoginUser());
		CMyDateTime crTime = null;
		int backBias = -3;
		try {
			crTime = CMyDateTime.now().dateAdd(3, backBias);
		} catch (CMyException e) {
			if (s_logger.isDebugEnabled())
				s_logger.debug("failed to date operate!", e);
			return false;
		}
		WCMFilter filter = new WCMFilter("", "DocTitle=?"
				+ " AND DocChannel=?" + " AND CrTime>=?", "");
		// The title is passed through filterForSQL before being bound, so the value compared is
		// the filtered form.
		filter.addSearchValues(CMyString.filterForSQL(title));
		filter.addSearchValues(channelID);
		filter.addSearchValues(crTime);
		filter.setMaxRowNumber(1);
		documents.open(filter);
		return !documents.isEmpty();
	}

	/**
	 * Runs the similarity search with the document id and its title joined directly to its
	 * content.
	 */
	private Documents searchSimDocs(Document document) {
		new Documents(getLoginUser());
		String title = document.getTitle();
		int docID = document.getId();
		String content = document.getContent();
		return TRSCKMServer.getInstance().simSearch(docID, title + content);
	}

	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	/**
	 * Acts only on type 20 documents with non-empty html content. Files referenced in the html and
	 * found under xmlFilePath are handed to saveHTMLContentFromOut; on failure a warning is
	 * recorded and the html stays unchanged.
	 */
	private Document processHtmlContent(Document document, String xmlFilePath) {
		if (20 != document.getType()) {
			return document;
		}
		String processedHTMLContent = null;
		String htmlContent = document.getHtmlContent();
		if ((htmlContent == null) || (htmlContent.length() == 0))
			return document;
		try {
			processedHTMLContent = HTMLContent.saveHTMLContentFromOut(
					htmlContent, getPicFiles(document, xmlFilePath));
			document.setHtmlContent(processedHTMLContent);
		} catch (WCMException e) {
			m_importReports.addWarnedReport(I18NMessage.get(
					DocumentImporter.class, "DocumentImporter.label26", "处理")
					+ document
					+ I18NMessage.get(DocumentImporter.class,
							"DocumentImporter.label27", "的内容失败!"), e);
		}
		return document;
	}

	/**
	 * For type 40 documents with a DOCFILENAME, the named file must lie inside xmlPath and exist,
	 * or the import of that document fails. It is copied to a new "U0" file name and DOCFILENAME
	 * is set to that new bare name.
	 */
	private void processExternalFileIfNecessary(Document doc, String xmlPath)
			throws WCMException {
		if (40 != doc.getType())
			return;
		String dstFile = doc
				.getPropertyAsString("DOCFILENAME");
		if (CMyString.isEmpty(dstFile))
			return;
		if (!isInsideDir(xmlPath, dstFile)
				|| !(CMyFile.fileExists(xmlPath + dstFile)))
			throw new WCMException(
					1100,
					I18NMessage.get(DocumentImporter.class, "DocumentImporter.label28",
									"导入的是外部文件型文档,但外部文件不存在!"));
		FilesMan fm = FilesMan.getFilesMan();
		String fullCurFile = fm.getNextFileName("U0", CMyFile
				.extractFileExt(dstFile), null, true);
		try {
			CMyFile.copyFile(xmlPath + dstFile, fullCurFile);
		} catch (CMyException e) {
			throw new WCMException(
					1100,
					I18NMessage.get(DocumentImporter.class, "DocumentImporter.label29",
									"导入外部文件型文档,外部文件导入失败!"), e);
		}
		doc
				.setProperty("DOCFILENAME", CMyFile
						.extractFileName(fullCurFile));
	}

	/**
	 * Returns null for an empty base path, an empty map when no tag names are configured, and
	 * otherwise a map from lowercased bare file name to full path. For example, with tags "IMG"
	 * and attributes "SRC", an img src of "images/Logo.PNG" gives the key "logo.png" and the value
	 * xmlFilePath + "Logo.PNG", added only if that file exists; subdirectories in the reference
	 * are dropped.
	 */
	private HashMap getPicFiles(Document document, String xmlFilePath)
			throws WCMException {
		if (CMyString.isEmpty(xmlFilePath)) {
			return null;
		}
		HashMap picFiles = new HashMap();
		String[] tagNames = getTagNames();
		if (tagNames == null) {
			return picFiles;
		}
		String[] attrsrcNames = getTagAttrsrcNames();

		String sElementName = null;
		String sAttrsrcName = null;
		String htmlContents = document.getHtmlContent();
		HtmlElement context = null;
		File fImageOriginalFile = null;
		try {
			// Stops at the shorter of the two configured arrays, so an unpaired tag name is
			// ignored.
			for (int nNameArrayIndex = 0; (nNameArrayIndex < tagNames.length)
					&& (nNameArrayIndex < attrsrcNames.length); nNameArrayIndex++) {
				sElementName = tagNames[nNameArrayIndex];
				sAttrsrcName = attrsrcNames[nNameArrayIndex];
				HtmlElementFinder hef = new HtmlElementFinder(htmlContents);
				while ((context = hef.findNextElement(sElementName, true)) != null) {
					String sElementSrcName = context
							.getAttributeValue(sAttrsrcName);
					if (CMyString.isEmpty(sElementSrcName)) {
						continue;
					}
					// On systems whose separator is not a slash, slashes are replaced first so
					// extractFileName finds the last path part.
					if (File.separatorChar != '/') {
						sElementSrcName = CMyString.replaceStr(
								sElementSrcName, "/", File.separator);
					}
					if (!isNeedDownload(context, sElementSrcName))
						continue;
					String fileName = CMyFile.extractFileName(sElementSrcName);
					String fullFileName = (xmlFilePath + fileName);
					fImageOriginalFile = new File(fullFileName);
					if (!(fImageOriginalFile.exists()))
						continue;
					picFiles
							.put(fileName.toLowerCase(), fullFileName);
				}
			}
			return picFiles;
		} catch (Exception e) {
			throw new WCMException(
					1100,
					I18NMessage.get(DocumentImporter.class, "DocumentImporter.label30",
									"获取正文中需要处理的置标资源失败!"), e);
		}
	}

	/**
	 * Splits DOC_HTML_TAG_NAMES at commas and caches it for all instances; a missing or empty
	 * setting returns null.
	 */
	private String[] getTagNames() {
		if (HTML_TAG_NAMES != null)
			return HTML_TAG_NAMES;
		String tagNames = ConfigServer.getServer().getInitProperty(
				"DOC_HTML_TAG_NAMES");
		if ((tagNames == null) || (tagNames.length() == 0))
			return null;
		try {
			HTML_TAG_NAMES = CMyString.split(tagNames, ",");
		} catch (Exception e) {
			HTML_TAG_NAMES = null;
		}
		return HTML_TAG_NAMES;
	}

	/**
	 * Same caching as getTagNames for DOC_HTML_TAG_SRCS.
	 */
	private String[] getTagAttrsrcNames() {
		if (HTML_TAG_SRCS != null)
			return HTML_TAG_SRCS;
		String tagAttrSrcNames = ConfigServer.getServer().getInitProperty(
				"DOC_HTML_TAG_SRCS");
		if ((tagAttrSrcNames == null) || (tagAttrSrcNames.length() == 0))
			return null;
		try {
			HTML_TAG_SRCS = CMyString.split(tagAttrSrcNames, ",");
		} catch (Exception e) {
			HTML_TAG_SRCS = null;
		}
		return HTML_TAG_SRCS;
	}

	/**
	 * Saves each appendix child against docID. Flag 30 entries are skipped; flag 40 entries are
	 * saved without copying. Other flags have their file copied under a new "W0" name for flag 20
	 * or "P0" otherwise; a path outside the xml directory or a failed copy skips that appendix
	 * with an error log.
	 */
	private void processAppendix(XmlObject docXml, int docID, String xmlFilePath)
			throws WCMException {
		User user = getLoginUser();
		XmlObject[] appendixes = docXml.getChild(CHILD_TAG_APPENDIXES);
		if (appendixes.length == 0)
			return;
		Appendix appendix = null;
		String fileName = null;
		int flag = 0;
		String fullCurFile = null;
		FilesMan fm = FilesMan.getFilesMan();
		String rootPathDir = xmlFilePath;
		boolean hasGoodPic = false;
		for (int i = 0; i < appendixes.length; i++) {
			appendix = (Appendix) appendixes[i].getCurrentObj();
			appendix.setDocId(docID);
			flag = appendix.getFlag();
			if (flag == 30)
				continue;
			if (flag != 40) {
				appendix.setSrcFile(appendix.getFile());
				String desc = appendix.getDesc();
				if ((desc == null) || (desc.length() == 0))
					appendix.setDesc(appendix.getFile());
				if (flag == 20)
					fileName = fm.getNextFileName("W0", appendix.getFileExt());
				else
					fileName = fm.getNextFileName("P0", appendix.getFileExt());
				fullCurFile = fm.mapFilePath(fileName, 0);
				if (!isInsideDir(rootPathDir, appendix.getFile())) {
					s_logger.error("Exception to copy file![SrcFile="
							+ rootPathDir + appendix.getFile() + ", DstFile="
							+ fullCurFile + fileName + "]");
					continue;
				}
				try {
					CMyFile.copyFile(rootPathDir + appendix.getFile(),
							fullCurFile + fileName);
				} catch (CMyException e) {
					s_logger.error("Exception to copy file![SrcFile="
							+ rootPathDir + appendix.getFile() + ", DstFile="
							+ fullCurFile + fileName + "]", e);
					continue;
				}
				appendix.setFile(fileName);
			}
			appendix.setUsedByVersion(1, true);
			appendix.save(user);
			// Only flag 20 appendices are checked, and only until the first one passes
			// validImageFile with the two limits from DOCPICAPPENDIX_VALID_MIN_LIMIT, default
			// "0,0".
			if ((hasGoodPic)
					|| ((flag != 20) && (flag != 30)))
				continue;
			String limitString = ConfigServer.getServer().getSysConfigValue(
					"DOCPICAPPENDIX_VALID_MIN_LIMIT", "0,0");
			int[] limits = CMyString.splitToInt(limitString, ",");
			hasGoodPic = FileHelper.validImageFile(fullCurFile + fileName,
					limits[0], limits[1]);
		}
		// The document is reloaded with only DocId and DOCHTMLCON before its attached-picture mark
		// is set.
		Document doc = Document.findById(docID, "DocId, DOCHTMLCON");
		WCMDocumentHelper.setAttachPicOfDocument(doc, hasGoodPic);
	}

	/**
	 * Null until an import has started on this instance.
	 */
	public Reports getImportReports() {
		return m_importReports;
	}

	/**
	 * Lists the ".xsl" files in the user's import directory, creating that directory if needed;
	 * null from the listing becomes an empty array.
	 */
	public static File[] getExistedXslFiles(User user) throws WCMException {
		assertNotNull(user);
		File[] files = CMyFile.listFiles(getMyDocumentImportSourceFilePath(user),
				"xsl");
		if (files == null)
			return new File[0];
		return files;
	}

	/**
	 * Same as getExistedXslFiles for ".xml" mapping files.
	 */
	public static File[] getExistedMapingFiles(User user)
			throws WCMException {
		assertNotNull(user);
		File[] files = CMyFile.listFiles(getMyDocumentImportSourceFilePath(user),
				"xml");
		if (files == null)
			return new File[0];
		return files;
	}

	/**
	 * Import root plus the user id and a separator, for example root + "42" + separator; the
	 * directory is created if it is absent.
	 */
	public static String getMyDocumentImportSourceFilePath(User user)
			throws WCMException {
		assertNotNull(user);
		String path = getImportsrcPath() + makePath(user);
		if (!CMyFile.pathExists(path))
			CMyFile.makeDir(path, true);
		return path;
	}

	private static void assertNotNull(User user) throws WCMException {
		if (user == null)
			throw new WCMException(10,
					I18NMessage.get(DocumentImporter.class,
							"DocumentImporter.label31", "无效的用户对象!"));
	}

	private static String makePath(User user) {
		StringBuffer sb = new StringBuffer();
		sb.append(user.getId());
		sb.append(File.separator);
		return sb.toString();
	}

	/**
	 * A blank name gives null, a path that exists is returned as is, and any other name is joined
	 * to the user's import directory without checking that the file exists there.
	 */
	private String getXslFileFullName(User user, String xslFile)
			throws WCMException {
		if ((xslFile == null) || (xslFile.trim().length() == 0))
			return null;
		if (CMyFile.fileExists(xslFile))
			return xslFile;
		String sPath = getMyDocumentImportSourceFilePath(user);
		return sPath + xslFile;
	}

	/**
	 * A reference ending in a slash or backslash names a folder and is never copied. For A
	 * elements, copying needs a NeedDownload attribute and a target that isHTMLContent does not
	 * accept, and the attribute is removed from the element; every other tag is copied.
	 */
	private static boolean isNeedDownload(HtmlElement context, String sElementSrcName) {
		char lastChar = sElementSrcName.charAt(sElementSrcName.length() - 1);
		if ((lastChar == '/') || (lastChar == '\\')) { // 文件夹
			return false;
		}
		boolean bNeedDownload = true;
		if (context.getName().equalsIgnoreCase("A")) {
			bNeedDownload = ((context.getAttribute("NeedDownload") != null) ? true
					: false)
					&& (!isHTMLContent(sElementSrcName));
			context.removeAttribute("NeedDownload");
		}
		return bNeedDownload;
	}

	/**
	 * Resolves both the directory and the directory joined with the file name to canonical paths
	 * and accepts the file only if the result starts with the directory plus a separator. For
	 * example, "/tmp/x/" with "../y.txt" resolves to "/tmp/y.txt" and is rejected. The name is
	 * joined as a string, so sDir is expected to end in a separator; a null name or an exception
	 * gives false.
	 */
	private static boolean isInsideDir(String sDir, String sFileName) {
		if (sFileName == null)
			return false;
		try {
			String sBase = new File(sDir == null ? "" : sDir)
					.getCanonicalPath();
			if (!sBase.endsWith(File.separator))
				sBase = sBase + File.separator;
			String sTarget = new File(sDir + sFileName).getCanonicalPath();
			return sTarget.startsWith(sBase);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Matches parts of the lowercased extension, so "shtml", "aspx", "jspx" and "php3" also count
	 * as page content.
	 */
	private static boolean isHTMLContent(String sFileName) {
		String sFileExt = CMyFile.extractFileExt(sFileName).toLowerCase();
		if (sFileExt.indexOf("htm") >= 0) {
			return true;
		}
		if (sFileExt.indexOf("asp") >= 0) {
			return true;
		}
		if (sFileExt.indexOf("jsp") >= 0) {
			return true;
		}
		return sFileExt.indexOf("php") >= 0;
	}


}
