/*
 * Imports documents from ZIP, XML or HTML files, using either an XSL mapping or, for TRS Server
 * exports, a user mapping file copied beside a shared trs.xsl. Public entry points resolve file
 * names against per-user or system directories, reset the instance's report, and dispatch on file
 * extension. XML is converted into Document objects that add() places into a channel, checks for
 * duplicates, normalizes and saves, then gives channel references, appendixes and an optional
 * workflow start; HTML files are saved directly as type-20 documents. Each outcome goes into the
 * shared report, which is titled with totals at the end. Converter implementors, the import root
 * and configured tag lists are cached in static fields.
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
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.WCMDocumentHelper;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.util.MetaDataUtil;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.BizError;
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
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 文档导入
 */
public class DocumentImporter {
    private static final String DEFINE_XML_FILE = "define.xml"; // TRS Server导入模式转换文件
    private static final String TRS_XSL_FILE = "trs.xsl"; // 文档转换样式

    // 定义xml中文档附件节点
    private static final String CHILD_TAG_APPENDIXES = "WCMAPPENDIXS";

    // 定义xml中文档引用(ChnlDoc)节点
    private static final String CHILD_TAG_CHNLDOCS = "WCMCHNLDOCS";

    private static Logger s_logger = Logger.getLogger(DocumentImporter.class);

    /**
     * Manager used for every direct save and for creating channel references; each importer
     * instance obtains its own from DreamFactory.
     */
    private DocumentMgr m_documentMgr = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");

    private static final String FILEEXT_ZIP = "zip";

    private static final String FILEEXT_XML = "xml";

    private static final String FILEEXT_HTML = "html";

    private static final String FILEEXT_HTM = "htm";

    private static final int TYPE_ZIP = 1;

    private static final int TYPE_XML = 2;

    private static final int TYPE_HTML = 3;

    private static final int TYPE_UNSUPPORT = 4;

    /**
     * Set by importFromTRSFile; while it is true, importFromZip rejects any XML file that yields
     * no objects. It is not cleared afterwards, so later calls on the same instance keep that
     * check.
     */
    private boolean m_bImportFromTRS = false;

    /**
     * Maps XML tags to persistent classes and turns an XML file plus an XSL into XmlObject trees;
     * add() also reads its Doc_ChannelName map when importing by channel name.
     */
    private XmlToDocumentConverter m_converter;

    // 由该类生成,发布导入操作的报告信息,在导入结束后返回调用者
    private Reports m_importReports;

    // 导入文件默认源路径
    private static String m_sSourceFilePath;

    // 记录需要获取的标签
    private static String[] HTML_TAG_NAMES = null;

    // 记录需要获取的属性名称
    private static String[] HTML_TAG_SRCS = null;

    private IMetaViewEmployerMgr m_MetaViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory
            .createObjectById("IMetaViewEmployerMgr");

    /**
     * When true, a document whose original channel cannot be found goes to the caller's channel
     * instead of being skipped; see the placement rule in add().
     */
    private boolean m_bImportCurrent;

    public DocumentImporter() {
        m_converter = new XmlToDocumentConverter(1);
        // add(), processQuote and processAppendix cast the current objects of these tags to
        // Document, ChnlDoc and Appendix, so the three registrations must stay in step with those
        // casts.
        m_converter.registPersistentObj("WCMDOCUMENT", Document.class);
        m_converter.registPersistentObj("WCMCHNLDOC", ChnlDoc.class);
        m_converter.registPersistentObj("WCMAPPENDIX", Appendix.class);
        try {
            // Only the exact lowercase value "true" enables the fallback; a missing property or a
            // read failure leaves it false.
            m_bImportCurrent = "true".equals(ConfigServer.getServer().getInitProperty("IMPORTDOC_TOCURR_WHEN_SCNOTEXISTS"));
        } catch (Exception e) {
            if (s_logger.isDebugEnabled()) {
                s_logger.error("faile to read init config", e);
            }
            m_bImportCurrent = false;
        }

        // Each discovered implementor may register further mappings on this instance's converter.
        // A discovery or instantiation failure is printed, and the importer still works with the
        // three built-in mappings.
        try {
            List aimplementors = getImplementors();
            Iterator iter = aimplementors.iterator();
            while (iter.hasNext()) {
                IDocumentImporterConverter implementor = (IDocumentImporterConverter) iter
                        .next();
                implementor.registerConverter(m_converter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cached list of converter implementor instances, built on the first call and shared by all
     * importers.
     */
    private static List implementors = null;

    public static List getImplementors() throws Exception {
        String iterfaceName = IDocumentImporterConverter.class.getName();

        // Built only once; when discovery returns null the empty list is still cached, so later
        // calls do not retry discovery.
        if (implementors == null) {
            Iterator itrImplementors = WCMDiscoveryFactory.getDiscovery().getImplementors(
                    iterfaceName);

            implementors = new ArrayList();
            while (itrImplementors != null && itrImplementors.hasNext()) {
                String sImplementor = (String) itrImplementors.next();
                // Each discovered class name is loaded and instantiated through its no-argument
                // constructor; an exception from any name propagates to the caller.
                implementors.add(Class.forName(sImplementor).newInstance());
            }
        }
        return implementors;
    }

    /**
     * 
     * @param sImportFile
     * @param channel
     * @param sXslFile
     * @param bExitWhenDocumentExisted
     *            true 如果文档已经存在,忽略新导入的文档 false 无论新文档是否已经存在始终导入文档到数据库
     * @param bOmitOriginalChannel
     *            当忽略原始发布栏目时使用提供的参数指定的栏目<br>
     *            否则发布时监测原始发布栏目,如果原发布栏目仍然存在则发布到该栏目
     * @param bImportbyName 是否按栏目名称查找文档的原始栏目
     * @return
     * @throws WCMException
     */
    public Reports importFromFile(String _sImportFile, Channel _channel,
            String _sXslFile, boolean _bExitWhenDocumentExisted,
            boolean _bOmitOriginalChannel, boolean bImportbyName) throws WCMException {
    	// Only the non-omit case honours bImportbyName. With _bOmitOriginalChannel true the call
    	// ends in importFromFileByName with bImportbyName false, since add() then moves every
    	// document to _channel anyway.
    	if(_bOmitOriginalChannel){
    		return importFromFile(_sImportFile, _channel,
	                _sXslFile, _bExitWhenDocumentExisted,
	                _bOmitOriginalChannel);
    	}else{
    		return importFromFileByName(_sImportFile, _channel,
	                _sXslFile, _bExitWhenDocumentExisted,
	                _bOmitOriginalChannel, bImportbyName);
    	}
    }
    public Reports importFromFileByName(String _sImportFile, Channel _channel,
            String _sXslFile, boolean _bExitWhenDocumentExisted,
            boolean _bOmitOriginalChannel, boolean bImportbyName) throws WCMException {
        // With omit set, every document is moved to _channel, so a channel must be given.
        if (_bOmitOriginalChannel && _channel == null) {
            throw new BizError(I18NMessage.get(DocumentImporter.class, "DocumentImporter.label1", "没有指定导入文档的目标栏目!"));
        }

        // The report belongs to a single call: each entry point replaces it, so getImportReports
        // returns only the latest import.
        m_importReports = new Reports("");

        String sImportFile = getFullFileName(_sImportFile);
        // A blank XSL name resolves to null and is passed on to the converter as null.
        String sXslFile = getXslFileFullName(getLoginUser(), _sXslFile);
        // Both branches reach the same six-argument importDocuments; the first passes false for
        // import-by-name.
        if(!bImportbyName)
        	importDocuments(sImportFile, _channel, sXslFile,
	                _bExitWhenDocumentExisted, _bOmitOriginalChannel);
        else
        	importDocuments(sImportFile, _channel, sXslFile,
	                _bExitWhenDocumentExisted, _bOmitOriginalChannel, bImportbyName);

        setReportsTitle();
        return m_importReports;
    }
    /**
     * 
     * @param sImportFile
     * @param channel
     * @param sXslFile
     * @param bExitWhenDocumentExisted
     *            true 如果文档已经存在,忽略新导入的文档 false 无论新文档是否已经存在始终导入文档到数据库
     * @param bOmitOriginalChannel
     *            当忽略原始发布栏目时使用提供的参数指定的栏目<br>
     *            否则发布时监测原始发布栏目,如果原发布栏目仍然存在则发布到该栏目
     * @return
     * @throws WCMException
     */
    public Reports importFromFile(String _sImportFile, Channel _channel,
            String _sXslFile, boolean _bExitWhenDocumentExisted,
            boolean _bOmitOriginalChannel) throws WCMException {
       // Delegates with import-by-name disabled, so original channels come from each document's
       // own channel data.
       return importFromFileByName(_sImportFile,_channel,_sXslFile,_bExitWhenDocumentExisted,_bOmitOriginalChannel,false);
    }
    

    /**
     * 从TRS Server导出的文件按照指定的映射定义文件导入Document。
     * 映射定义文件被复制为临时目录中的define.xml，并使用trs.xsl进行转换。
     * 
     * @param _sImportFile 由TRS Server导出的信息存储文档，目前只包括ZIP、XML、HTML三种文件格式
     * @param _channel 要导入到的栏目
     * @param _sDefineXmlForTRServer 定义xml的文件路径名称，如果不是已存在的文件，则在分配给用户的相应目录查找
     * @param bExitWhenDocumentExisted true 如果文档已经存在,忽略新导入的文档 false 无论新文档是否已经存在始终导入文档到数据库
     * @param bOmitOriginalChannel 是否忽略原始发布栏目,使用当前指定的栏目作为发布栏目
     * @return
     * @throws WCMException
     */

    public Reports importFromTRSFile(String _sImportFile, Channel _channel,
            String _sDefineXmlForTRServer, boolean _bExitWhenDocumentExisted,
            boolean _bOmitOriginalChannel) throws WCMException {

        if (_bOmitOriginalChannel && _channel == null) {
            throw new WCMException(10, I18NMessage.get(DocumentImporter.class, "DocumentImporter.label1", "没有指定导入文档的目标栏目!"));
        }
        // TRS imports cannot proceed without a mapping file.
        if (_sDefineXmlForTRServer == null
                || _sDefineXmlForTRServer.trim().length() == 0) {
            throw new WCMException(10, I18NMessage.get(DocumentImporter.class, "DocumentImporter.label2", "没有指定从TRS Server导入时的映射文件!"));
        }
        m_importReports = new Reports("");
        String sImportFile = getFullFileName(_sImportFile);

        // The temporary directory is the user's import directory plus "temp", the current
        // millisecond count and a separator. Imports by one user therefore get distinct
        // directories unless they start in the same millisecond.
        String path = getMyDocumentImportSourceFilePath(getLoginUser());
        String tempath = path + "temp" + System.currentTimeMillis() + File.separator;
        // A name that is not an existing path is taken as relative to the user's import directory.
        if (!CMyFile.fileExists(_sDefineXmlForTRServer)) {
            _sDefineXmlForTRServer = path + _sDefineXmlForTRServer;
        }
        try {
            // The copies create the temporary directory. The mapping always lands under the fixed
            // name define.xml beside trs.xsl, which comes from the shared import root. A copy
            // failure removes the directory before raising error code 1100.
            CMyFile.copyFile(_sDefineXmlForTRServer, tempath + DEFINE_XML_FILE);//创建临时目录
            CMyFile.copyFile(getImportsrcPath() + TRS_XSL_FILE, tempath + TRS_XSL_FILE);
        } catch (CMyException e) {
            CMyFile.deleteDir(tempath);
            throw new WCMException(1100,
                    I18NMessage.get(DocumentImporter.class, "DocumentImporter.label3",
                            "获取TRS映射文件失败!"), e);
        }
        try {
            m_bImportFromTRS = true;
            // The temporary copy of trs.xsl is the XSL used for conversion; the directory is
            // removed in finally whether the import succeeds or throws.
            importDocuments(sImportFile, _channel, (tempath + TRS_XSL_FILE),
                    _bExitWhenDocumentExisted, _bOmitOriginalChannel);

            setReportsTitle();
        } finally {
            CMyFile.deleteDir(tempath);
        }
        return m_importReports;
    }

    /**
     * 导入文件默认的存储位置
     * 
     * @return
     */
    private static String getImportsrcPath() {
        // Computed once from the "DS" path configuration at index 0, with "importresource" and a
        // separator appended; all per-user directories and trs.xsl sit under it.
        if (m_sSourceFilePath == null) {
            m_sSourceFilePath = FilesMan.getFilesMan().getPathConfigValue("DS", 0)
                    + "importresource" + File.separator;
        }
        return m_sSourceFilePath;
    }

    /**
     * 根据参数返回完整的文档数据源文件路径，如果文件不存在，则按文件名映射到系统目录查找。
     * 
     * @param _sImportFile
     * @return
     * @throws WCMException
     */
    private String getFullFileName(String _sImportFile) throws WCMException {
        String sImportFile = _sImportFile;
        FilesMan filesMan = FilesMan.getFilesMan();
        // An existing path is used as given. Otherwise FilesMan maps the bare name to a system
        // directory, and the result is that directory plus the name, even if the file still does
        // not exist there.
        if (!CMyFile.fileExists(_sImportFile)) {
            String sPath = filesMan.mapFilePath(_sImportFile, 0);
            sImportFile = sPath + _sImportFile;
        }
        return sImportFile;
    }

    private void importDocuments(String _sImportFile, Channel _channel,
            String _sXslFile, boolean _bExitWhenDocumentExsited,
            boolean _bOmitOriginalChannel, boolean _bImportbyName) throws WCMException {
        int nFileType = getImportFileType(_sImportFile);
        switch (nFileType) {
        // ZIP and XML imports carry the XSL and placement options; HTML import ignores the XSL,
        // duplicate and placement flags and uses only _channel.
        case TYPE_ZIP:
            importFromZip(_sImportFile, _channel, _sXslFile,
                    _bExitWhenDocumentExsited, _bOmitOriginalChannel, _bImportbyName);
            break;
        case TYPE_XML:
            importFromXml(_sImportFile, _channel, _sXslFile,
                    _bExitWhenDocumentExsited, _bOmitOriginalChannel, _bImportbyName);
            break;
        case TYPE_HTML:
            importFromHtml(_sImportFile, _channel, false);
            break;
        case TYPE_UNSUPPORT:
            // The message embeds the actual extension between the two localized fragments.
            throw new BizError(I18NMessage.get(DocumentImporter.class, "DocumentImporter.label4", "不支持[")
                    + CMyFile.extractFileExt(_sImportFile) + I18NMessage.get(DocumentImporter.class, "DocumentImporter.label5", "]格式文件的导入!"));
        }
    }

    private void importDocuments(String _sImportFile, Channel _channel,
            String _sXslFile, boolean _bExitWhenDocumentExsited,
            boolean _bOmitOriginalChannel) throws WCMException {
    	importDocuments(_sImportFile, _channel,
                _sXslFile, _bExitWhenDocumentExsited,
                _bOmitOriginalChannel, false);
    }
    private void setReportsTitle() {
        // Example: 3 successes and 1 failure give the total fragment with 4, followed by the
        // success fragment with 3 and the failure fragment with 1. This must run after every
        // document has been reported.
        int nSuccessed = m_importReports.getSucessedReporter().size();
        int nFailed = m_importReports.getFailedReporter().size();

        String sSuccessedMsg = CMyString.format(I18NMessage.get(DocumentImporter.class, "DocumentImporter.label7", "{0}篇导入成功,"),
                new int[] { nSuccessed });
        String sFailedMsg = CMyString.format(I18NMessage.get(DocumentImporter.class, "DocumentImporter.label9", "{0}篇导入失败,"),
                new int[] { nFailed });
        m_importReports
                .setTitle(CMyString.format(I18NMessage.get(DocumentImporter.class, "DocumentImporter.label10", "共处理{0}篇文档."),
                        new int[] { nSuccessed + nFailed })
                        + sSuccessedMsg + sFailedMsg);
    }

    private int getImportFileType(String _sImportFile) {
        // The comparison is case-insensitive, so "PACK.ZIP" counts as ZIP. "htm" and "html" both
        // map to HTML, and anything else, including no extension, is unsupported.
        String sFileExt = CMyFile.extractFileExt(_sImportFile).toLowerCase();
        if (FILEEXT_ZIP.equals(sFileExt))
            return TYPE_ZIP;
        if (FILEEXT_XML.equals(sFileExt))
            return TYPE_XML;
        if (FILEEXT_HTM.equals(sFileExt) || FILEEXT_HTML.equals(sFileExt))
            return TYPE_HTML;
        return TYPE_UNSUPPORT;
    }

    /**
     * 从ZIP文件导入文档
     * 
     * @param _sZipFile ZIP文件全名（路径+文件名）
     * @param _channel 要导入到的栏目
     * @param _sXslFile 转换map定义文件
     * @param _bExitWhenDocumentExsited true：如果文档已经存在，那么就不再导入；false，始终导入
     * @param _bOmitOriginalChannel true：忽略原有的发布栏目，总是发布到指定的目标栏目
     * 					false：原来的发布栏目如果存在，则总是发布到原来的栏目。
     * @throws WCMException
     */
    private void importFromZip(String _sZipFile, Channel _channel,
            String _sXslFile, boolean _bExitWhenDocumentExsited,
            boolean _bOmitOriginalChannel, boolean _bImportByName) throws WCMException {
        if (s_logger.isDebugEnabled()) {
            s_logger.debug("import Documents From [" + _sZipFile + "]");
        }

        // Example: /in/pack.zip unzips into /in/pack/, a directory named after the archive next to
        // it. That directory is later the base for appendix, picture and external-file paths.
        String sUnZipFilePath = CMyFile.extractFilePath(_sZipFile);
        sUnZipFilePath += CMyFile.extractMainFileName(_sZipFile) + File.separator;
        CMyUnZipFile uzf = new CMyUnZipFile(_sZipFile, sUnZipFilePath);

        try {
            // The XML filter decides what getFilteredFiles returns; HTML files are found
            // afterwards by listing the extraction directory.
            uzf.addFileExtFilters(FILEEXT_XML);
            uzf.doUnZipAnd();

            // 解压完毕删除文件
            if (!s_logger.isDebugEnabled()) {
                // The archive is deleted after extraction only when debug logging is off, so in
                // debug mode the inputs stay on disk for inspection.
                CMyFile.deleteFile(_sZipFile);
            }
        } catch (CMyException e) {
            // An extraction failure is reported as a BizError without its cause.
            throw new BizError(I18NMessage.get(DocumentImporter.class, "DocumentImporter.label12", "Zip文件解压失败!"));
        }
        // XML文件
        List allXmlFiles = uzf.getFilteredFiles();

        String sXmlFile = null;
        XmlObject[] xmlObjs = null;
        if (allXmlFiles != null) {
            // XML files are processed from the last entry of the filtered list to the first.
            // Offline-view export files and names accepted by FilesMan.isValidFile for "P0" are
            // skipped.
            for (int i = (allXmlFiles.size() - 1); i >= 0; i--) {
                sXmlFile = (String) allXmlFiles.get(i);
                if (isExportedFileForOfflineView(CMyFile.extractFileName(sXmlFile))
                        || FilesMan
                                .isValidFile(CMyFile.extractFileName(sXmlFile), "P0"))
                    continue;

                xmlObjs = m_converter.convertXml(sXmlFile, _sXslFile, null);
                // In TRS mode, an XML file that converts to no objects aborts the whole import,
                // including any files not yet processed.
                if (m_bImportFromTRS && xmlObjs.length == 0) {
                    throw new BizError(
                            I18NMessage
                                    .get(
                                            DocumentImporter.class,
                                            "DocumentImporter.label13",
                                            "您选择了导入由TRS数据库导出的文件,但是没有找到有效的TRS文档描述文件.请检查相应的数据源"));
                }
                add(xmlObjs, _channel, sUnZipFilePath, _bExitWhenDocumentExsited,
                        _bOmitOriginalChannel, _bImportByName);
            }
        }
        // HTML文件
        FileStore[] htmlFiles = CMyFile.listFiles(sUnZipFilePath, FILEEXT_HTML);
        // .html files are imported before .htm files, and both go through the same skip rules as
        // XML.
        for (int i = 0; i < htmlFiles.length; i++) {
            importFromZipHtmlFiles(sUnZipFilePath, htmlFiles[i].getName(), _channel);
        }
        // HTM文件
        FileStore[] htmFiles = CMyFile.listFiles(sUnZipFilePath, FILEEXT_HTM);
        for (int i = 0; i < htmFiles.length; i++) {
            importFromZipHtmlFiles(sUnZipFilePath, htmFiles[i].getName(), _channel);
        }

        // 导入完毕删除文件
        if (!s_logger.isDebugEnabled()) {
            // Both the archive and the extraction directory are removed only when debug logging is
            // off.
            CMyFile.deleteFile(_sZipFile);
            CMyFile.deleteDir(sUnZipFilePath);
        }

    }

    /**
     * @param _sXmlFile
     * @param _channel
     * @param _sXslFile
     * @param _bExitWhenDocumentExsited
     * @param _bOmitOriginalChannel
     * @param _bImportByName
     * @throws WCMException
     */
    private void importFromXml(String _sXmlFile, Channel _channel,
            String _sXslFile, boolean _bExitWhenDocumentExsited,
            boolean _bOmitOriginalChannel, boolean _bImportByName) throws WCMException {
        try {
            // A standalone XML file has no extraction directory, so add() receives null as the
            // base path and getPicFiles returns null for it. The source XML is deleted in finally,
            // whether conversion succeeds or fails.
            XmlObject[] xmlObjs = m_converter.convertXml(_sXmlFile, _sXslFile, null);
            add(xmlObjs, _channel, null, _bExitWhenDocumentExsited,
                    _bOmitOriginalChannel, _bImportByName);
        } finally {
            CMyFile.deleteFile(_sXmlFile);
        }

    }

    /**
     * @param _sUnZipFile
     * @param _sHtmlFile
     * @param _channel
     */
    private void importFromZipHtmlFiles(String _sUnZipFile, String _sHtmlFile,
            Channel _channel) {
        // Uses the same skip rules as XML files in importFromZip; accepted files are imported with
        // resource rewriting enabled.
        if (isExportedFileForOfflineView(_sHtmlFile)
                || FilesMan.isValidFile(_sHtmlFile, "P0"))
            return;
        importFromHtml(_sUnZipFile + _sHtmlFile, _channel, true);
    }

    /**
     * 判断是否为离线浏览导出到文件列表.
     * @param _sFileName
     * @return
     */
    private boolean isExportedFileForOfflineView(String _sFileName) {
        // Names are compared exactly, so case variants such as "Resource.xml" are not skipped.
        return "trs_wcm_viewer_index.htm".equals(_sFileName)
                || "trs_wcm_viewer_doview.htm".equals(_sFileName)
                || "resource.xml".equals(_sFileName)
                || "reference.xml".equals(_sFileName);
    }

    /**
     * 从Html文件中读取文档内容，构造一个Document对象并保存，失败时记录到导入报告中
     * 
     * @param _sHtmlFile
     */
    private void importFromHtml(String _sHtmlFile, Channel _channel, boolean _bFromZip) {
        // sDocTitle is set early so the failure report can name the file; it stays null only if
        // instance creation fails.
        String sDocTitle = null;
        try {
            Document documentNew = Document.createNewInstance();
            // The title is the file name including its extension, e.g. "news.htm".
            sDocTitle = CMyFile.extractFileName(_sHtmlFile);

            String sCotent = CMyFile.readFile(_sHtmlFile);
            // Only the body part of the file is kept as content.
            String sHtmlContent = HTMLContent.getBodyContent(sCotent);
            documentNew.setHtmlContent(sHtmlContent);
            // processHtmlContent only changes documents whose type is 20, and it uses the file's
            // directory as the base for referenced resources.
            if (_bFromZip) {
            	documentNew = processHtmlContent(documentNew, CMyFile.extractFilePath(_sHtmlFile));
            }
            // setContent receives the body text read from the file, not the output of
            // processHtmlContent.
            documentNew.setContent(sHtmlContent);
            documentNew.setTitle(sDocTitle);
            documentNew.setProperty("CrTime", CMyDateTime.now());
            // Without a channel argument, the document keeps whatever channel createNewInstance
            // gave it.
            if (_channel != null) {
                documentNew.setChannel(_channel);
            }

            documentNew.setType(20);
            m_documentMgr.save(documentNew);

            m_importReports.addSucessedReport(CMyString.format(I18NMessage.get(DocumentImporter.class, "DocumentImporter.label14", "{0}导入成功!"),
                    new Object[] { documentNew }));
            if (!s_logger.isDebugEnabled()) {
                // The source file is removed only after a successful save, and only when debug
                // logging is off.
                CMyFile.deleteFile(_sHtmlFile);
            }
        } catch (CMyException e) {
            s_logger.error("failed import document from html file!", e);
            m_importReports.addFailedReport(CMyString.format(I18NMessage.get(DocumentImporter.class, "DocumentImporter.label15", "{0}文档导入失败!"),
                    new String[] { sDocTitle }), e);
        }
    }

    /**
     * 将XmlObject中的Document一次经过xsl转换写入数据库中。
     * 
     * @param _xmlObjs 转换xsl以及定义xml得到的Xml对象集合
     * @param _channel 要将该集合中的文档对象写入的目标栏目
     * @param _sUnZipFilePath 最终讲解压后所在的目录
     * @param _bExitWhenDocumentExsited 如果文档存在,是否继续导入文档,false 继续导入文档
     * @param _bOmitOriginalChannel 忽略文档的原始栏目,使用提供的栏目对象_channel
     */
    private void add(XmlObject[] _xmlObjs, Channel _channel, String _sUnZipFilePath,
            boolean _bExitWhenDocumentExsited, boolean _bOmitOriginalChannel, boolean bImportByName)
            throws WCMException {
        // Documents are handled from the last XmlObject to the first. Each is placed, checked,
        // saved and reported on its own, and a failure during placement, duplicate check,
        // normalization or save is reported and skipped without stopping the loop.
        User loginUser = getLoginUser();
        XmlObject xmlObj = null;
        Document documentNew = null;
        for (int i = (_xmlObjs.length - 1); i >= 0; i--) {
            xmlObj = _xmlObjs[i];
            documentNew = (Document) xmlObj.getCurrentObj();
            if (documentNew == null) {
                // A missing Document in any entry aborts the whole call, including entries not yet
                // processed.
                throw new BizError(I18NMessage.get(DocumentImporter.class, "DocumentImporter.label16", "导入的数据不正确,xml文件不是一个有效的文档描述文件!"));
            }
            // A positive flag marks an info-view document, which takes the info-view path for
            // content and appendixes below.
            boolean bIsInfoViewDocument = documentNew.getFlag() > 0;

            try {
                Channel oldChannel = null;
                if (bImportByName) {
                	// Doc_ChannelName maps the DocId property string to a channel name, which is
                	// looked up within the site of _channel. When no channel matches, oldChannel
                	// stays null and the document's channel is left unchanged.
                	String sChnlName = (String)m_converter.Doc_ChannelName.get(documentNew.getPropertyAsString("DocId"));
                	int nSiteId = _channel.getSiteId();
                	oldChannel = Channel.findByName(nSiteId, sChnlName);
                    if (oldChannel != null) {
                        documentNew.setChannel(oldChannel);
                    }
                }else{
                	oldChannel = documentNew.getChannel();
                }
                // 需要导入到当前目标栏目的条件为以下两种
                // _bOmitOriginalChannel被设置为true，意味着_bOmitOriginalChannel不关注文档原始数据中
                // 的信息总是导入到当前的_channel对象对应的栏目中。
                // oldChannel==null,而且m_bImportCurrent为true,意味着未要求必须指定栏目ID，
                // 则导入到当前指定的栏目中;否则只能导入到oldChannel对应的栏目中。
                if (!_bOmitOriginalChannel && (oldChannel != null || !m_bImportCurrent)) {
                    if (oldChannel == null) {
                        String sWarnMsg = "omited a document import because the original channel do not existed!";
                        this.m_importReports.addFailedReport(CMyString.format(I18NMessage
                                .get(DocumentImporter.class, "DocumentImporter.label17",
                                        "忽略{0}的导入"), new String[] { documentNew
                                .toString() }), new WCMException(I18NMessage
                                .makeObjectNotFound(new String[] {
                                        String.valueOf(documentNew.getChannelId()),
                                        WCMTypes.getLowerObjName(Channel.OBJ_TYPE) })));
                        s_logger.warn(sWarnMsg);
                        continue;
                    } else if (oldChannel.getStatus() < 0) {
                        String sWarnMsg = "omited a document import because the original channel[name:"
                                + documentNew.getChannelName()
                                + " id:"
                                + documentNew.getChannelId() + "] is in recycle bin!";
                        this.m_importReports.addFailedReport(CMyString.format(I18NMessage
                                .get(DocumentImporter.class, "DocumentImporter.label17",
                                        "忽略{0}的导入"), new String[] { documentNew
                                .toString() }), new WCMException(I18NMessage
                                .get(
                                        DocumentImporter.class,
                                        "DocumentImporter.label21",
                                        "文档的原始栏目") + oldChannel
                                        + I18NMessage
                                                .get(
                                                        DocumentImporter.class,
                                                        "DocumentImporter.label22",
                                                        "已经被放入回收站!")));
                        s_logger.warn(sWarnMsg);
                        continue;
                    }
                } else {
                    // 当需要发布到当前栏目，则需要把文档的栏目修改为当前的栏目对象 _channel
                    documentNew.setChannel(_channel);
                }
                // 检查重复
                if (_bExitWhenDocumentExsited) {
                    // The check runs after placement because exsitedDocument compares against the
                    // final channel id. Any hit records a failure and skips the save.
                    boolean bExistSim = false;
                    // 启用了CKM相似性检索时按相似文档判断,否则按标题判断
                    ICKMServer currCKMServer = (ICKMServer) DreamFactory.createObjectById("ICKMServer");
                    boolean bCKMSimSearch = currCKMServer.isEnableSimSearch();
                    if (bCKMSimSearch) {
                        Documents simDocs = searchSimDocs(documentNew);
                        if (!simDocs.isEmpty()) {
                            bExistSim = true;
                        }
                    } else {
                        if (exsitedDocument(documentNew)) {
                            bExistSim = true;
                        }
                    }
                    if (bExistSim) {
                        String sWarnMsg = "omited a document import because a same document["
                                + documentNew.getTitle()
                                + "] had existed in["
                                + documentNew.getChannelName()
                                + "]!";

                        this.m_importReports.addFailedReport(CMyString.format(I18NMessage
                                .get(DocumentImporter.class, "DocumentImporter.label17",
                                        "忽略{0}的导入!"), new String[] { documentNew.getTitle() }),
                                new WCMException(I18NMessage.get(DocumentImporter.class,
                                        "DocumentImporter.label24",
                                        "因为您选择了当栏目有重复标题"
                                                + (bCKMSimSearch ? "或正文" : "")
                                                + "文档时忽略导入!")));
                        s_logger.warn(sWarnMsg);
                        continue;
                    }
                }

                // 只有状态为0的文档才修改状态
                int nOldStatus = documentNew.getPropertyAsInt("DocStatus", 0);
                // Example: status 0 becomes 1 and status 5 stays 5; a missing DocStatus defaults
                // to 0 and therefore also becomes 1.
                if (nOldStatus == 0) {
                    documentNew.setStatus(1);
                }
                // 如果Doucment原来的创建人已经不存在,则使用当前的登录用户
                String sCrUser = documentNew.getPropertyAsString("CrUser");
                // A null creator name, or one that no longer resolves to a user, falls back to the
                // login user.
                if (sCrUser == null || User.findByName(sCrUser) == null) {
                    documentNew.setCrUser(getLoginUser());
                }
                // 如果Doucment原来的创建时间不存在,则重新指定
                CMyDateTime oCrTime = documentNew.getPropertyAsDateTime("CrTime");
                if (oCrTime == null) {
                    documentNew.setProperty("CrTime",
                            CMyDateTime.now());
                }
                // Any publish time carried in the import data is dropped before saving.
                documentNew.removeProperty("DOCPUBTIME");

                if (bIsInfoViewDocument) {
                    Channel current = documentNew.getChannel();
                    InfoViewEmployMgr mgr = (InfoViewEmployMgr) DreamFactory
                            .createObjectById("InfoViewEmployMgr");
                    // Only the first info view employed by the target channel is used; its id
                    // replaces the document flag so the flag matches that view.
                    List list = mgr.getEmployedInfoViews(current);
                    if (list != null && !list.isEmpty()) {
                        InfoView infoview = (InfoView) list.get(0);
                        if (documentNew.getFlag() != infoview.getId()) {// 内部TYPE保证与模板相符
                            documentNew.setFlag(infoview.getId());
                        }
                    }
                    // Info-view appendixes are resolved against the extraction directory here,
                    // which is why processAppendix is skipped for these documents later.
                    InfoviewDataProcessor oInfoviewDataProcessor = new InfoviewDataProcessor(
                            loginUser, _sUnZipFilePath);
                    oInfoviewDataProcessor.processInfoViewAppendix(documentNew);
                } else {
                    // 处理HTML 文件
                    documentNew = processHtmlContent(documentNew, _sUnZipFilePath);

                    // 如果是外部文件文档,需要检查外部文件
                    processExternalFileIfNecessary(documentNew, _sUnZipFilePath);
                }

                // 判断是否为元数据中心栏目,如果是元数据栏目,则需要把相关的MetaData数据保存
                MetaView metaView = m_MetaViewEmployerMgr
                        .getViewOfEmployer(documentNew.getChannel());
                // For a channel with a meta view, the document is saved through its metadata
                // object. documentNew is then replaced by the document bound to that metadata, so
                // later id-based steps use the saved record.
                if (metaView != null) {
                    /* 创建Document对应的元数据对象 */
                    MetaViewData metaViewData = MetaDataUtil.documentToMetaData(
                            documentNew, metaView);
                    /* 保存元数据 */
                    metaViewData.save(ContextHelper.getLoginUser());

                    /* 获取与元数据对象关联的文档对象 */
                    documentNew = metaViewData.getDocument();
                } else {
                    m_documentMgr.save(documentNew);
                }
            } catch (Throwable t) {
                m_importReports.addFailedReport(CMyString.format(I18NMessage.get(
                        DocumentImporter.class, "DocumentImporter.label15", "{0}文档导入失败!"),
                        new Object[] { documentNew }), t);
                continue;
            }

            m_importReports.addSucessedReport(CMyString.format(I18NMessage.get(
                    DocumentImporter.class, "DocumentImporter.label14", "{0}导入成功!"),
                    new Object[] { documentNew }));

            // Runs only after a successful save, because references and appendixes need the saved
            // document id. Exceptions from here on are outside the try and end the whole call.
            processQuote(xmlObj, documentNew);

            // 信息项文档的附件已由InfoviewDataProcessor处理,这里只处理其他文档的附件
            if (!bIsInfoViewDocument)
                processAppendix(xmlObj, documentNew.getId(), _sUnZipFilePath);
            // The setting is read for each document; only a case-insensitive "true" starts the
            // document in workflow under its creator.
            String sDocIntoFlow = ConfigServer.getServer().getSysConfigValue(
                    "DOCIMPORT_INTO_FLOW", "false");
            if ("true".equalsIgnoreCase(sDocIntoFlow)) {
                WCMProcessServiceHelper.startDocumentInFlow(documentNew.getCrUser(),
                        documentNew, true);
            }
        }
    }

    /**
     * 处理文档的引用信息。
     * 
     * @param xmlObj 与待处理的Document对应的XmlObject对象。
     * @param documentNew 待处理的Document对象。
     */
    private void processQuote(XmlObject xmlObj, Document documentNew) {
        // Each WCMCHNLDOCS child names another channel in which the document should also appear.
        XmlObject[] children = xmlObj.getChild(CHILD_TAG_CHNLDOCS);
        if (children == null || children.length == 0)
            return;// 不需要处理Quote

        User loginUser = getLoginUser();
        ChnlDoc curr;
        Channel channel;
        ChnlDoc chnldoc;
        for (int i = children.length - 1; i >= 0; i--) {
            curr = (ChnlDoc) children[i].getCurrentObj();
            channel = null;
            try {
                // A channel lookup failure is treated like a missing channel, and the entry is
                // skipped.
                channel = curr.getChannel();
            } catch (WCMException e) {
            }
            if (channel == null) {
                if (s_logger.isDebugEnabled()) {
                    s_logger.debug("import quote err,no channel.");
                }

                continue;
            }
            if (channel.getId() == documentNew.getChannelId()) //quote的栏目跟documentNew所属栏目相同则不创建引用
                continue;
            chnldoc = null;
            try {
                // Creation and save errors are ignored per entry, so the document still counts as
                // imported.
                chnldoc = m_documentMgr.createChnlDocWithEntity(documentNew, channel,true);
                // A source modal of 3 is kept; any other value becomes 2.
                chnldoc.setModal((curr.getModal() == 3) ? 3
                        : 2);
                chnldoc.save(loginUser);
            } catch (WCMException e) {
                // 已经存在了或者栏目不存在等异常
            }
        }
    }

    /**
     * 查询同一栏目中最近三天内是否已有相同标题的文档
     * 
     * @param _document
     * @return 只要有一条文档记录，就返回true，表示有同样的文档存在
     * @throws WCMException
     */
    private boolean exsitedDocument(Document _document) throws WCMException {
        // The query matches the exact title and channel with a creation time at or after the
        // computed cutoff. It is limited to one row because only existence matters.
        String sTitle = _document.getTitle();
        int nDocChannel = _document.getChannelId();
        Documents documents = new Documents(getLoginUser());
        CMyDateTime dateBefore = null;

        int nDay = -3;// 时间范围3天
        try {
            // If the cutoff cannot be computed, the document is treated as not existing and will
            // be imported.
            dateBefore = CMyDateTime.now().dateAdd(3, nDay);
        } catch (CMyException e) {
            if (s_logger.isDebugEnabled()) {
                s_logger.debug("failed to date operate!", e);
            }
            return false;
        }
        String sWhereSql = "DocTitle=? AND DocChannel=? AND CrTime>=?";
        WCMFilter aFilter = new WCMFilter("", sWhereSql, "");
        // The parameter order must follow the three placeholders: title, channel id, cutoff time.
        aFilter.addSearchValues(CMyString.filterForSQL(sTitle));
        aFilter.addSearchValues(nDocChannel);
        aFilter.addSearchValues(dateBefore);
        aFilter.setMaxRowNumber(1);

        documents.open(aFilter);
        return !(documents.isEmpty());
    }

    /**
     * 通过CKM的相似性检索判断文档是否存在
     * 
     * @param _document 要导入的文档
     * @return 相似文档
     */
    private Documents searchSimDocs(Document _document) {
        // The query text is the title directly followed by the content; for example, title "A" and
        // content "B" give "AB". The server comes from TRSCKMServer.getInstance rather than the
        // factory object add() used for the enable check, and the initial Documents object is
        // replaced by the search result.
        Documents docs = new Documents(getLoginUser());
        String sTitle = _document.getTitle();
        int nDocId = _document.getId();

        String sContent = _document.getContent();

        ICKMServer oCKMServer = TRSCKMServer.getInstance();
        docs = oCKMServer.simSearch(nDocId, sTitle + sContent);
        return docs;
    }

    /**
     * 获取当前的登录用户对象
     * 
     * @return
     */
    private User getLoginUser() {
        return ContextHelper.getLoginUser();
    }

    /**
     * 处理HTML文档内容,更改HTML中的相关资源引用路径
     * @param _document
     * @param _sUnZIPFilePath 
     * @return
     */
    private Document processHtmlContent(Document _document, String _sUnZIPFilePath) {
        // Documents of any other type, or with empty HTML content, are returned unchanged.
        if (20 != _document.getType())
            return _document;

        String sHtmlContent = _document.getHtmlContent();
        if (sHtmlContent == null || sHtmlContent.length() == 0)
            return _document;
        try {
        	// Referenced files found in the extraction directory are handed to
        	// saveHTMLContentFromOut, keyed by lower-case name. A WCMException here becomes a
        	// warning, and the document keeps its original HTML.
        	HashMap mapApdFiles = getPicFiles(_document,_sUnZIPFilePath);
            sHtmlContent = HTMLContent.saveHTMLContentFromOut(sHtmlContent,mapApdFiles);
            
            _document.setHtmlContent(sHtmlContent);
        } catch (WCMException e) {
            m_importReports.addWarnedReport(I18NMessage.get(DocumentImporter.class, "DocumentImporter.label26", "处理") + _document
                    + I18NMessage.get(DocumentImporter.class, "DocumentImporter.label27", "的内容失败!"), e);
        }
        return _document;
    }

    /**
     * 对于外部文件型文档,需要检查外部文件并复制到系统目录
     * 
     * @param _document
     * @param _sUnZIPFilePath
     * @throws WCMException 外部文件不存在
     */
    private void processExternalFileIfNecessary(Document _document,
            String _sUnZIPFilePath) throws WCMException {
        // Only type-40 documents are processed; DOCFILENAME names the external file relative to
        // the extraction directory.
        if (40 != _document.getType())
            return;
        String sFile = _document
                .getPropertyAsString("DOCFILENAME");
        // 没有外部文件名时不做处理
        if (CMyString.isEmpty(sFile))
            return;

        // A name containing ".." or missing from the extraction directory fails this document with
        // code 1100.
        if (sFile.indexOf("..") >= 0 || !CMyFile.fileExists(_sUnZIPFilePath + sFile)) {
            throw new WCMException(1100,
                    I18NMessage.get(DocumentImporter.class, "DocumentImporter.label28",
                            "导入的是外部文件型文档,但外部文件不存在!"));
        }

        FilesMan filesMan = FilesMan.getFilesMan();
        // A fresh name is allocated in the "U0" area with the source extension, and only its bare
        // file name is stored back in DOCFILENAME.
        String sNewName = filesMan.getNextFileName("U0", CMyFile.extractFileExt(sFile), null,
                true);
        try {
            CMyFile.copyFile(_sUnZIPFilePath + sFile, sNewName);
        } catch (CMyException e) {
            throw new WCMException(1100,
                    I18NMessage.get(DocumentImporter.class, "DocumentImporter.label29",
                            "导入外部文件型文档,外部文件导入失败!"), e);
        }
        _document.setProperty("DOCFILENAME", CMyFile
                .extractFileName(sNewName));
    }

    /**
     * 获取文档HTML内容中按配置的标签及属性所引用、且存在于解压目录中的文件
     * 
     * @param _document 要处理的文档
     * @param _sUnZIPFilePath
     * @return 获取其中所引用的文件，并以小写文件名作为主键
     */
    private HashMap getPicFiles(Document _document, String _sUnZIPFilePath)
            throws WCMException {
        // Without an extraction directory null is returned; with no configured tag names an empty
        // map is returned.
        if (CMyString.isEmpty(_sUnZIPFilePath))
            return null;

        HashMap mapApdFiles = new HashMap();
        String[] tags = getTagNames();
        if (tags == null) {
            return mapApdFiles;
        }

        String[] srcattrs = getTagAttrsrcNames();

        //文档正文
        String sHtmlContent = _document.getHtmlContent();

        int index = 0;
        String tagname;
        String attrname;
        HtmlElementFinder finder = null;
        HtmlElement element = null;
        try {
            // Tags and attributes are paired by index, up to the shorter list. For example,
            // DOC_HTML_TAG_NAMES "IMG,A" with DOC_HTML_TAG_SRCS "src,href" checks src on IMG and
            // href on A.
            for (index = 0; index < tags.length && index < srcattrs.length; index++) {
                tagname = tags[index];
                attrname = srcattrs[index];
                // A new finder for each tag rescans the whole content from the start.
                finder = new HtmlElementFinder(sHtmlContent);
                while ((element = finder.findNextElement(tagname, true)) != null) {
                    String attrvalue = element.getAttributeValue(attrname);
                    if (CMyString.isEmpty(attrvalue)) {
                        continue;
                    }
                    //windows下,/号作为目录分隔符标识时,需要替换为反斜杠
                    if (File.separatorChar != '/') {
                        attrvalue = CMyString.replaceStr(attrvalue, "/", File.separator);
                    }
                    if (!isNeedDownload(element, attrvalue)) {
                        continue;
                    }
                    // Only the final file name is kept, so "img/pic.GIF" is looked up as the
                    // extraction directory plus "pic.GIF" and stored under the key "pic.gif".
                    attrvalue = CMyFile.extractFileName(attrvalue);

                    String sSrcAbsoluteFile = _sUnZIPFilePath + attrvalue;
                    if (new FileService(sSrcAbsoluteFile).exists()) {
                        // Files missing from the extraction directory are left out, and a later
                        // reference with the same lower-case name overwrites the earlier entry.
                        mapApdFiles.put(attrvalue.toLowerCase(), sSrcAbsoluteFile);
                    }
                }

            }

            return mapApdFiles;
        } catch (Exception e) {
            // Any failure during scanning becomes a WCMException with code 1100, which
            // processHtmlContent turns into a warning.
            throw new WCMException(1100,
                    I18NMessage.get(DocumentImporter.class, "DocumentImporter.label30",
                            "获取正文中需要处理的置标资源失败!"), e);
        }
    }

    /**
     * 
     * 从配置文件读取置标名称列表
     * @return
     */
    private String[] getTagNames() {
        // The parsed list is cached in a static field shared by all instances. An empty or missing
        // property returns null without caching, so the property is read again next time.
        if (HTML_TAG_NAMES != null) {
            return HTML_TAG_NAMES;
        }
        ConfigServer configServer = ConfigServer.getServer();
        String sTagNames = configServer.getInitProperty("DOC_HTML_TAG_NAMES");
        if (sTagNames == null || sTagNames.length() == 0) {
            return null;
        }
        try {
            HTML_TAG_NAMES = CMyString.split(sTagNames, ",");
        } catch (Exception ex) {
            HTML_TAG_NAMES = null;
        }
        return HTML_TAG_NAMES;
    }

    /**
     * 从配置文件读取资源属性名称列表，而且要和置标名称对应
     * @return
     */
    private String[] getTagAttrsrcNames() {
        // Uses the same caching as getTagNames; entries must follow the order of
        // DOC_HTML_TAG_NAMES because getPicFiles pairs the two lists by index.
        if (HTML_TAG_SRCS != null) {
            return HTML_TAG_SRCS;
        }
        ConfigServer configServer = ConfigServer.getServer();

        String sTagSrcs = configServer.getInitProperty("DOC_HTML_TAG_SRCS");
        if (sTagSrcs == null || sTagSrcs.length() == 0) {
            return null;
        }
        try {
            HTML_TAG_SRCS = CMyString.split(sTagSrcs, ",");
        } catch (Exception ex) {
            HTML_TAG_SRCS = null;
        }
        return HTML_TAG_SRCS;
    }

    /**
     * 处理文档的附件信息
     * 
     * @param _xmlObj 与待处理的Document对应的XmlObject对象
     * @param _nDocId 待处理的Document的ID
     * @param _sUnZIPPath Document数据源文件Zip包解压后的目录
     */
    private void processAppendix(XmlObject _xmlObj, int _nDocId, String _sUnZIPPath)
            throws WCMException {
        // Called after the document is saved, with its id. Appendix children are linked to that
        // id, copied from the extraction directory into system storage and saved; the document's
        // attach-picture mark is then set from them.
        User loginUser = getLoginUser();

        XmlObject[] children = _xmlObj.getChild(CHILD_TAG_APPENDIXES);
        if (children.length == 0)
            return;// 没有子Appendix

        Appendix appendix;
        String apdFileNew = null;
        String sPathInfo = null;
        FilesMan filesMan = FilesMan.getFilesMan();

        // 抽取附件时的存放路径，与Zip文件同级
        String sPath = _sUnZIPPath;
        boolean bAttachPic = false;
        for (int i = 0; i < children.length; i++) {
            appendix = (Appendix) children[i].getCurrentObj();
            appendix.setDocId(_nDocId);

            // Flag 40 keeps its file reference without copying; flag 30 is skipped entirely and
            // never saved.
            int nFlag = appendix.getFlag();
            // 外部文件附件不需要复制文件
            if (nFlag != 40) {
                if (nFlag == 30) {
                    // 被编辑正文引用的图片不处理
                    continue;
                }
                // The original name is kept as the source file, and also as the description when
                // none is given.
                appendix.setSrcFile(appendix.getFile());

                String strDesc = appendix.getDesc();
                if (strDesc == null || strDesc.length() == 0) {
                    appendix.setDesc(appendix.getFile());
                }

                // Flag 20 gets a new name in the "W0" area and every other copied flag gets one in
                // "P0"; the mapped directory plus the new name is the copy target.
                if (nFlag == 20) {
                    apdFileNew = filesMan.getNextFileName(
                            "W0", appendix.getFileExt());
                } else {
                    apdFileNew = filesMan.getNextFileName(
                            "P0",
                            appendix.getFileExt());
                }
                sPathInfo = filesMan.mapFilePath(apdFileNew, 0);

                try {
                    // A name containing ".." throws a RuntimeException, which the CMyException
                    // handler below does not catch, so it propagates out of processAppendix and
                    // out of add.
                    if (appendix.getFile().indexOf("..") >= 0) {
                        throw new RuntimeException("非法的附件名称");
                    }
                    CMyFile.copyFile(sPath + appendix.getFile(), sPathInfo + apdFileNew);
                } catch (CMyException e) {
                    s_logger.error("Exception to copy file![SrcFile=" + sPath
                            + appendix.getFile() + ", DstFile=" + sPathInfo + apdFileNew
                            + "]", e);

                    continue;
                }

                appendix.setFile(apdFileNew);
            }
            appendix.setUsedByVersion(1, true);
            appendix.save(loginUser);
            // 被引用附件并不等于被文档正文引用的图片,所以需要检查图片文档是否是有效文件
            if (!bAttachPic && (nFlag == 20 || nFlag == 30)) {
                String sMinLimit = ConfigServer.getServer().getSysConfigValue(
                        "DOCPICAPPENDIX_VALID_MIN_LIMIT", "0,0");
                // DOCPICAPPENDIX_VALID_MIN_LIMIT is split into two integers passed to
                // validImageFile; the default "0,0" gives limits 0 and 0.
                int[] nMinLimit = CMyString.splitToInt(sMinLimit, ",");
                boolean bValid = FileHelper.validImageFile(sPathInfo + apdFileNew,
                        nMinLimit[0], nMinLimit[1]);
                bAttachPic = bValid;
            }
        }
        // Only DocId and DOCHTMLCON are loaded before the mark is updated.
        Document document = Document.findById(_nDocId, "DocId, DOCHTMLCON");
        WCMDocumentHelper.setAttachPicOfDocument(document, bAttachPic);
    }

    /**
     * 获取由该工具类产生的导入报告信息<br>
     * 报告中包括成功的导入包括错误(导入失败)
     * @return 由该类生成,导入后相关的操作结果信息统计(成功导入/失败)
     */
    public Reports getImportReports() {
        // Returns the report of the most recent import call on this instance, or null before any
        // call.
        return m_importReports;
    }

    /**
     * 获取指定用户的XSL文件所在路径的xsl文件
     * 
     * @param _currUser 要获取xsl文件的用户对象,从该用户对象查找相应的xsl文件路径
     * @return 给定用户的xsl数据源文件
     * @throws WCMException
     */
    public static FileStore[] getExistedXslFiles(User _currUser) throws WCMException {
        // Lists .xsl files directly in the user's import directory, which is created if needed; a
        // null listing becomes an empty array.
        assertNotNull(_currUser);
        String sPath = getMyDocumentImportSourceFilePath(_currUser);

        FileStore[] files = CMyFile.listFiles(sPath, "xsl");

        if (files == null) {
            return new FileService[0];
        }
        return files;
    }

    /**
     * 获取指定用户的映射定义文件所在路径的xml文件
     * 
     * @param _currUser 要获取映射定义文件的用户对象,从该用户对象查找相应的映射定义文件路径
     * @return 给定用户的映射定义数据源文件
     * @throws WCMException
     */
    public static FileStore[] getExistedMapingFiles(User _currUser) throws WCMException {
        assertNotNull(_currUser);
        String sPath = getMyDocumentImportSourceFilePath(_currUser);

        // Every .xml file in the user's import directory is listed as a mapping candidate.
        FileStore[] files = CMyFile.listFiles(sPath, FILEEXT_XML);
        if (files == null) {
            return new FileService[0];
        }
        return files;
    }

    /**
     * 返回指定用户的文档导入数据源文件目录路径<br>
     * 如果目录路径不存在，新建该目录再返回
     * 
     * @param _currUser 要获取文档数据源文件目录路径列表的用户对象,从该用户对象查找相应的文档数据源文件路径
     * @return 给定用户的文档导入数据源文件目录路径
     */
    public static String getMyDocumentImportSourceFilePath(User _currUser)
            throws WCMException {
        // Example: user id 12 gives the import root followed by "12" and a separator; the
        // directory is created with its parents when absent.
        assertNotNull(_currUser);
        String sPath = getImportsrcPath() + makePath(_currUser);
        if (!CMyFile.pathExists(sPath)) {
            CMyFile.makeDir(sPath, true);
        }
        return sPath;
    }

    private static void assertNotNull(User _currUser) throws WCMException {
        if (_currUser == null) {
            // Error code 10 is also used elsewhere in this class for invalid or missing arguments.
            throw new WCMException(10, I18NMessage.get(DocumentImporter.class, "DocumentImporter.label31", "无效的用户对象!"));
        }
    }

    private static String makePath(User _currUser) {
        return _currUser.getId() + File.separator;
    }

    /**
     * 获取转换xslt文档的完整文件名称(包括路径)
     * 
     * @param _currUser 要转换xml的用户对象,从该用户的默认导入数据源文件目录
     * @param _sXslFile 要转换xml使用的xslt文档名称或者完整路径名称
     * @return
     * @throws WCMException
     */
    private String getXslFileFullName(User _currUser, String _sXslFile)
            throws WCMException {
        // A blank name means no XSL and yields null, and an existing path is used as it is.
        // Otherwise the name is taken relative to the user's import directory, without checking
        // that the file exists.
        if (_sXslFile == null || _sXslFile.trim().length() == 0)
            return null;
        if (CMyFile.fileExists(_sXslFile)) {
            return _sXslFile;
        }
        return getMyDocumentImportSourceFilePath(_currUser) + _sXslFile;
    }

    private static boolean isNeedDownload(HtmlElement _currElement, String _sSrc) {
        // Callers pass only non-empty values, so the last character is always present; a value
        // ending in a separator names a directory and is not collected.
        int nLasChar = _sSrc.charAt(_sSrc.length() - 1);
        if (nLasChar == '/' || nLasChar == '\\') {
            return false;
        }
        boolean bResult = true;
        // For A elements, a file is collected only when the element carries NeedDownload and the
        // target is not a page; for example, href "report.pdf" with NeedDownload is collected but
        // "page.html" is not. The marker is removed from the parsed element either way, and other
        // tags are always collected.
        if (_currElement.getName().equalsIgnoreCase("A")) {
            bResult = (_currElement.getAttribute("NeedDownload") != null)
                    && !isHTMLContent(_sSrc);
            _currElement.removeAttribute("NeedDownload");
        }
        return bResult;
    }

    private static boolean isHTMLContent(String _sFileName) {
        String sExt = CMyFile.extractFileExt(_sFileName).toLowerCase();
        // The extension test is a substring match, so "shtml", "aspx", "jspx" and "php3" also
        // count as pages.
        if (sExt.indexOf("htm") >= 0) {
            return true;
        }
        if (sExt.indexOf("asp") >= 0) {
            return true;
        }
        if (sExt.indexOf("jsp") >= 0) {
            return true;
        }
        if (sExt.indexOf("php") >= 0) {
            return true;
        }
        return false;
    }
}
