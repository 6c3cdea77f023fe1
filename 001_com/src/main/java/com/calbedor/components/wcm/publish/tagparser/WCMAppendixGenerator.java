/*
 * Turns a document's appendixes into published template output: files are copied into the publish
 * directory and handed to the context's distribution service, and each appendix becomes a URL, a
 * bare file name, an image or link tag, or a raw field value. generateAppendixes loads the
 * appendixes using filters taken from tag attributes, starts at STARTPOS, drops image appendixes
 * that fail the size check, and joins the results of generateAppendix with a separator.
 * generateAppendix either delegates to distributeFile or resolves the FIELD attribute.
 * makeAppendixURL chooses among image-domain, absolute and page-relative URLs. convertURL2ImageURL
 * rotates a domain index kept in the page context, so successive image URLs on one page cycle
 * through the configured domains.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.domain.publisher.PublishPageContext;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishSyncGlobalTuner;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.wcm.content.domain.AppendixMgr;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.publish.element.PublishContentDocumentImpl;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FileHelper;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.html.HtmlUtil;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;
import com.calbedor.wcm.photo.ImageLibHelper;
import com.calbedor.wcm.publish.ImgFileParserHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.log4j.Logger;

/**
 * @Description:  生成文档附件公共方法
 */
public class WCMAppendixGenerator {

    /**
     * Written to only at debug level: when a copy is skipped and on entry to makeAppendixURL.
     */
    private static Logger m_oLogger = Logger.getLogger(WCMAppendixGenerator.class);

    /**
     * Every member is static, so the class is used without instances.
     */
    private WCMAppendixGenerator() {
    }

    /**
     * Modes shared by generateAppendix and distributeFile: RETURN_NONE only distributes and yields
     * null, RETURN_NAME yields the file name without a path, and RETURN_HTML yields a rendered tag
     * wrapped in BEGINHTML/ENDHTML.
     */
    public static final int RETURN_NONE = 0;
    public static final int RETURN_NAME = 1;
    public static final int RETURN_HTML = 2;

    /**
     * @Description: 发布附件
     * @param _nReturnMode
     *            RETURN_NONE,RETURN_NAME,RETURN_HTML
     * @return
     *         通常情况下，返回值是HTML标记，如果在模板中指定了字段，返回字段的值(全部)。可根据着两者的区别处理ARTICLE.PICURL这样的字段。
     */
    public static String generateAppendixes(Document _doc, int _nApdType,
        PublishTagContext _context, int _nReturnMode) throws WCMException {
        Appendixes appendixes = null;
        Appendix appendix = null;
        IPublishContent apdOwner = null;
        int nTotal = 0; // 生成是附件计数
        String sResult = null; // 返回的最终结果

        try {
            AppendixMgr mgr = (AppendixMgr) DreamFactory
                .createObjectById("AppendixMgr");

            // 生成Filter参数
            WCMFilter filter = null;
            // The Where attribute is copied verbatim into the filter's where clause, while
            // RELATEDCOLUMN is bound as a search value rather than concatenated.
            String sWhere = _context.getAttribute("Where"); // 获取查询条件

            // 获取过滤信息
            // 因为此处要利用拼接字符串的功能，所以用了StringBuffer
            StringBuffer buff = new StringBuffer(128);
            if (!CMyString.isEmpty(sWhere)) {
                buff.append(sWhere);
            }
            // 相关栏目过滤
            String sRelatedColumn = _context.getAttribute("RELATEDCOLUMN");
            if (!CMyString.isEmpty(sRelatedColumn)) {
                // "and" is only inserted when Where is already present; Where="X>1" with
                // RELATEDCOLUMN=5 gives "X>1 and  RELATEDCOLUMN=?" with 5 bound to the
                // placeholder.
                if (buff.length() > 0) {
                    buff.append(" and ");
                }
                buff.append(" RELATEDCOLUMN=?");
            }

            // 设置WCMFilter对象，供查询时过滤
            if (buff.length() > 0) {
                // The filter stays null when neither attribute is set, so getAppendixes then
                // receives a null filter.
                filter = new WCMFilter("", buff.toString(), "");

                if (!CMyString.isEmpty(sRelatedColumn)) {
                    filter.addSearchValues(sRelatedColumn);
                }
                buff.setLength(0);
            }

            appendixes = mgr.getAppendixes(_doc, _nApdType, filter);

            // An explicitly given SEPERATOR is used even when it is empty; the defaults apply only
            // when the attribute is null.
            String sSeperator = _context.getAttribute("SEPERATOR");
            if (sSeperator == null) {
                String sField = _context.getAttribute("FIELD");
                // 指定了字段时默认用换行分隔，否则用<BR/>分隔
                if (sField != null && (sField = sField.trim()).length() > 0) {
                    sSeperator = "\n";
                } else {
                    sSeperator = "<BR/>";
                }
            }

            if (appendixes != null && !appendixes.isEmpty()) {
                // STARTPOS is 1-based, and zero or negative values mean 1; STARTPOS=3 starts at
                // index 2 and skips the first two appendixes. A STARTPOS larger than the list size
                // runs no iterations, and the method returns null.
                int nStartPos = _context.getAttribute("STARTPOS", 0);
                if (nStartPos <= 0) {
                    nStartPos = 1;
                }
                for (int index = nStartPos - 1; index < appendixes.size(); index++) {
                    appendix = (Appendix) appendixes.getAt(index);
                    // Null entries are skipped without adding a separator.
                    if (appendix != null) {
                        // apdOwner仅需要生成一次
                        if (apdOwner == null) {
                            // The owner wrapper is built once, at the first non-null appendix, and
                            // then shared by every later call in the loop; its folder is the
                            // context's upper folder.
                            apdOwner = new PublishContentDocumentImpl(_doc);
                            IPublishFolder home = _context.getUpperFolder();
                            if (home == null) {
                                // This exception is caught by the outer catch and wrapped again
                                // with the same code 1100.
                                throw new WCMException(
                                    1100,
                                    "The channel where the document ["
                                            + _doc.getId() + "] lies not found!");
                            }

                            apdOwner.setFolder(home);
                        }

                        // Only flag 20 appendixes go through the image size check; all other flags
                        // are always included. An image that fails the check is dropped
                        // completely, and no separator is added for it.
                        if(appendix.getFlag()!=20||validPic(appendix,_context)){
                        	// sResult stays null until the first item is accepted, so the
                        	// separator only goes between items and an empty run returns null
                        	// rather than "".
                        	if (sResult != null) {
                                sResult += sSeperator;
                            }
                            else {
                                sResult = "";
                            }

                            sResult += generateAppendix(appendix, apdOwner, _context,
                                _nReturnMode);
                            nTotal++;
                        }
                    }
                }

            }
            return sResult;
        } catch (Exception ex) {
            // Every failure, including WCMExceptions thrown by generateAppendix, is rewrapped here
            // with code 1100.
            throw new WCMException(1100,
                "Failed to generate document appendixes!", ex);
        } finally {
            if (appendixes != null) {
                // Runs on both success and failure, after the result string is built, so the
                // loaded list is cleared on every path.
                appendixes.clear();
            }
        }
    }
    
    /**
     * 判断图片文件是否符合要求
     * @return boolean,true:符合，false:不符合
     */
    public static boolean validPic(Appendix _appendix,PublishTagContext _context)throws WCMException{
    	String sFileName = _appendix.getFile(); //文件名称
    	FilesMan filesMan = FilesMan.getFilesMan();
        // Mode 0 of mapFilePath supplies the directory; the stored file name is appended to it to
        // form the absolute path.
        String sAbsoluteFilePath = filesMan.mapFilePath(sFileName, 0) + sFileName; //文件绝对路径

		// Limits come from config as "width,height" (default "0,0") and can be overridden per tag;
		// a config of "100,80" with MinWidth=200 checks against 200x80.
		String sMinLimit = ConfigServer.getServer().getSysConfigValue(
	                "DOCPICAPPENDIX_VALID_MIN_LIMIT", "0,0");//最小宽高限制
		int[] nMinLimit = CMyString.splitToInt(sMinLimit,",");
	    int minWidth = _context.getAttribute("MinWidth", nMinLimit[0]);//最小宽度
	    int minHeight = _context.getAttribute("MinHeight", nMinLimit[1]);//最小高度
        // Whether the image meets the minimum width and height is decided entirely by
        // FileHelper.validImageFile.
        return FileHelper.validImageFile(sAbsoluteFilePath, minWidth, minHeight);
    }

    /**
     * @Description: 根据不同的参数执行生成
     *               ,可以返回文件名或者标记。但是字段操作将会忽略_nReturnMode的值（忽略！）
     * @param _nReturnMode
     *            RETURN_NONE,RETURN_NAME,RETURN_HTML
     * @return
     *         通常情况下，返回值是HTML标记，如果在模板中指定了字段，返回字段的值。可根据着两者的区别处理ARTICLE.PICURL这样的字段。
     */
    public static String generateAppendix(Appendix _appendix,
        IPublishContent _apdOwner, PublishTagContext _context, int _nReturnMode)
        throws WCMException {
        // All three arguments are required; a null argument fails with code 10.
        if (_appendix == null || _apdOwner == null || _context == null) {
            throw new WCMException(10,
                "Invalid parameters!");
        }

        String sField = _context.getAttribute("FIELD");
        // 如果没有指定要操作的字段（默认），视为要生成指向附件文件的标签，否则直接返回字段信息;
        if (CMyString.isEmpty(sField)) {
            // Without FIELD the result is the distribution result in the caller's return mode.
            return distributeFile(_appendix, _apdOwner, _context, _nReturnMode);
        } else {
            // 1、分发文件
            if (_context.getAttribute("UPLOAD", false)) {
                distributeFile(_appendix, _apdOwner, _context, RETURN_NONE);
            }
            // 2、直接返回文件的URL地址。
            if (sField.equalsIgnoreCase("_RECURL")) {
                String sFile = _appendix.getFile();

                // 如果是站外图片，直接将图片存储路径返回
                if (_appendix.getFlag() == 40) {
                    return sFile;
                }

                // 处理附件方式为附件路径的情况
                if (_appendix.getFlag() == 20
                        && sFile.indexOf('/') >= 0) {
                    FilesMan filesMan = FilesMan.getFilesMan();
                    // 不在附件目录下的图片直接返回路径
                    if (!sFile.startsWith(filesMan.getPathConfigValue(
                        "W0",
                        1))) {
                        return sFile;
                    }

                    sFile = CMyFile.extractFileName(sFile,
                        "/");
                }

                // 图片直接转为较小尺寸图片
                if (ConfigServer
                    .getServer()
                    .getSysConfigValue("Image_Convert_Quality", "false").trim()
                    .equalsIgnoreCase("true")) {

                    sFile = ImgFileParserHelper.makeFileNameAndConvert(sFile,
                        _context);
                } else {
                    int nWidth = _context.getAttribute("Width", 0);
                    sFile = FileHelper.makeNewZoomInFileName(sFile, nWidth);
                }

                // The final URL depends on preview mode, UrlIsAbs and the image-domain settings,
                // as handled in makeAppendixURL.
                return makeAppendixURL(_context, _apdOwner, sFile);
            }

            // 返回图片宽度和高度、以及图片的宽度和高度的组合信息(width='123' height='234')
            if (sField.equalsIgnoreCase("ReturnImageWidth")
                    || sField.equalsIgnoreCase("ReturnImageHeight")
                    || sField.equalsIgnoreCase("ReturnImageDimensions")) {
                String sFile = _appendix.getFile();

                // 图片附件以路径形式存储的情况
                if (_appendix.getFlag() == 20
                        && sFile.indexOf('/') >= 0) {
                    FilesMan filesMan = FilesMan.getFilesMan();
                    // 位于附件目录下时只取文件名
                    if (sFile.startsWith(filesMan.getPathConfigValue(
                        "W0",
                        1))) {
                        sFile = CMyFile.extractFileName(sFile,
                            "/");

                    }
                }

                String sAbsoluteFieldName = "";

                // 图片直接转为较小尺寸图片
                if (ConfigServer
                    .getServer()
                    .getSysConfigValue("Image_Convert_Quality", "false").trim()
                    .equalsIgnoreCase("true")) {

                    // The file that gets measured is the converted or zoomed image, so the
                    // reported size reflects the Width attribute or the conversion settings.
                    sAbsoluteFieldName = ImgFileParserHelper
                        .makeAbsoluteFilePathAndConvert(sFile, _context);
                } else {
                    int nWidth = _context.getAttribute("Width", 0);
                    sAbsoluteFieldName = FileHelper.makeAbsoluteFilePathOfImage(
                        sFile, nWidth);
                }

                if (sField.equalsIgnoreCase("ReturnImageWidth")) {
                    // getImageDimensions returns the width at index 0 and the height at index 1.
                    return String.valueOf(FileHelper
                        .getImageDimensions(sAbsoluteFieldName)[0]);
                } else if (sField.equalsIgnoreCase("ReturnImageHeight")) {
                    return String.valueOf(FileHelper
                        .getImageDimensions(sAbsoluteFieldName)[1]);
                } else if (sField.equalsIgnoreCase("ReturnImageDimensions")) {
                    // Placeholders are replaced case-insensitively and at every occurrence; the
                    // pattern "w={WIDTH}" for a 120x80 image gives "w=120".
                    String sPattern = _context
                        .getAttribute("ImageDimensionsPattern");
                    sPattern = CMyString.showEmpty(sPattern,
                        "width='{width}' height='{height}'");

                    int[] imageDimensions = FileHelper
                        .getImageDimensions(sAbsoluteFieldName);

                    String sResult = sPattern.replaceAll(
                        "(?is)\\{width\\}",
                        String.valueOf(imageDimensions[0]));

                    sResult = sResult.replaceAll("(?is)\\{height\\}",
                        String.valueOf(imageDimensions[1]));

                    return sResult;
                }
            }
            // 兼容ATTRIBUTEEXT(XXXX)属性,并以decode到utf-8格式返回结果
            if (sField.startsWith("#")) {
                String sKey = sField.trim().substring(1);
                String sValue = _appendix.getAttributeValue(sKey);
                String sResult = "";
                // 先判断ATTRIBUTEEXT属性值中是否有值，以免因没赋值或编码问题报错
                if (sValue == null) {
                    return "";
                }
                try {
                    sResult = URLDecoder.decode(sValue, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    // UnsupportedEncodingException is rewrapped as a WCMException.
                    throw new WCMException("该字符串无法被编码",e);
                }
                
                return sResult;
            }

            // 返回通过ATTRIBUTEXT属性设置的值
            if(sField.equalsIgnoreCase("attribute")){
                String sResult = _appendix.getPropertyAsString(sField);
                //防止空指针异常
                if(sResult==null){
                    return "";
                }
                try {
                    sResult = URLDecoder.decode(sResult, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    throw new WCMException("该字符串无法被编码",e);
                }
                
                return sResult;
            }
            // 返回一些字段属性，供进一步处理
            String sResult = _appendix.getPropertyAsString(sField);
            // 防止出现NPE
            if( sResult == null ) {
            	sResult = "";
            }

            // 格式化字段，截字、转意等操作
            sResult = TagParseHelper.formatTextIfNeeded(_context, sResult);
            
            // The HTML wrapper is added only in RETURN_HTML mode, after formatting, so the
            // BEGINHTML/ENDHTML text is never truncated or escaped.
            if (_nReturnMode == RETURN_HTML) {
                sResult = CMyString.showNull(_context.getAttribute("BEGINHTML"))
                    + sResult;
                sResult = sResult
                    + CMyString.showNull(_context.getAttribute("ENDHTML"));
            }
            return sResult;
        }

    }

    /**
     * @Description: 将附件分发到发布路径
     * @param _nReturnMode
     *            RETURN_NONE,RETURN_NAME,RETURN_HTML
     */
    private final static String distributeFile(Appendix _appendix,
        IPublishContent _apdOwner, PublishTagContext _context, int _nReturnMode)
        throws WCMException {
        try {
            PublishPathCompass compass = _context.getPathCompass();
            boolean bPreview = _context.isPreview();
            // The original stored value is kept apart from sFileName because sFileName gets
            // rewritten, and the original is the fallback link text for non-image appendixes.
            String sLinkOrFile = _appendix.getFile();
            String sFileName = sLinkOrFile;
            int nFlag = _appendix.getFlag();
            // Flag 40 values are never copied or distributed; the stored value itself is used as
            // the file name.
            if (nFlag != 40) { // nFlag区分附件和外链
                String sSrcFilePathName = null; // 附件在服务器的完整路径（包括文件名）
                // The quote type selects the source file. Type 0 uses the converted or zoomed
                // image, so the published name can differ from the stored name. Type 1 uses the
                // stored file as is. Any other value leaves the source null, so nothing is copied
                // and the name is unchanged.
                int nQuoteType = ImageLibHelper.getTypeQuotedImageLib(_appendix);
                // 获取附件在文件系统中的路径，将附件拷贝到发布路径
                switch (nQuoteType) {
                	case 0:
	                    // 生成到当前发布路径
	                    sFileName = CMyFile.extractFileName(sFileName);
	                    // 是否压缩
	                    if (ConfigServer
	                        .getServer()
	                        .getSysConfigValue("Image_Convert_Quality", "false")
	                        .trim().equalsIgnoreCase("true")) {
	                        sSrcFilePathName = ImgFileParserHelper
	                            .makeAbsoluteFilePathAndConvert(sFileName, _context);
	                    } else {
	                        int nWidth = _context.getAttribute("Width", 0);
	                        sSrcFilePathName = FileHelper.makeAbsoluteFilePathOfImage(
	                            sFileName, nWidth);
	                    }

	                    sFileName = CMyFile.extractFileName(sSrcFilePathName);
	
	                    break;
                	case 1:
	                    sFileName = CMyFile.extractFileName(sFileName);
	                    sSrcFilePathName = FilesMan.getFilesMan().mapFilePath(
	                        sFileName, 0) + sFileName;
	
	                    break;
                	default:
                	    break;
                }

                // 复制到发布路径
                if (sSrcFilePathName != null) {
                    // 检查源文件是否存在
                    if (!CMyFile.fileExists(sSrcFilePathName)) {
                        // 记录警告，交由发布管理
                        _context.addWarning(I18NMessage.get(WCMAppendixGenerator.class,
                        		"WCMAppendixGenerator.label1", "文档附件"), _appendix.getId(),
                            I18NMessage.get(WCMAppendixGenerator.class,
                            		"WCMAppendixGenerator.label2", 
                            		"在磁盘上没有找到文档(") + _apdOwner.getInfo()
                                    + I18NMessage.get(WCMAppendixGenerator.class,
                                    		"WCMAppendixGenerator.label3", 
                                    		")的附件[") + sFileName + "]");
                    } else {
                        // The preview and publish targets are different directories; the compass
                        // resolves the right one for the owner.
                        String sLocalPath = compass.getLocalPath(_apdOwner,
                            bPreview);

                        // The target directory must exist before the copy, otherwise copyFile
                        // fails.
                        PublishSyncGlobalTuner.insureLocalPathExists(sLocalPath);
                        boolean bNeedDistribute = true;
                        FileStore oTargetFile = new FileService(sLocalPath
                                + sFileName);
                        // If the target file already exists, nothing is copied and, through
                        // bNeedDistribute, nothing is distributed either.
                        if (!oTargetFile.exists()) {
                            // 分发可能并发进行，复制失败时若源文件和目标文件都已存在则忽略
                            try {
                                // A copy failure is tolerated only if both files exist afterwards,
                                // which covers another distribution having written the target at
                                // the same time; any other failure is rethrown.
                                CMyFile.copyFile(sSrcFilePathName, sLocalPath
                                        + sFileName);
                            } catch (CMyException myEx) {
                                FileStore sourceFile = new FileService(
                                        sSrcFilePathName);
                                // 如果源文件已经存在并且目标文件已经存在，若此时忽略。 否则，跑出错误异常
                                if (sourceFile.exists() && oTargetFile.exists()) {
                                    m_oLogger
                                        .debug(I18NMessage.get(WCMAppendixGenerator.class,
                                        		"WCMAppendixGenerator.label4", 
                                        		"忽略错误，原因：源文件已经存在且目标文件已经存在，此时不再复制."));
                                } else {
                                    throw myEx;
                                }
                            }

                        } else {
                            bNeedDistribute = false;
                            m_oLogger.debug(I18NMessage.get(WCMAppendixGenerator.class,
                            		"WCMAppendixGenerator.label5", 
                            		"源文件已经存在，此时不再复制."));
                        }

                        // Distribution happens only outside preview and only after a fresh copy.
                        // The folder fallback is stored on the owner, so it also applies to later
                        // appendixes that share this owner.
                        if (!bPreview && bNeedDistribute) {
                            IPublishFolder folder = _apdOwner.getFolder();// 所属栏目
                            // 未设置栏目时使用原始栏目
                            if (folder == null) {
                                folder = _apdOwner.getOriginalHome();
                                _apdOwner.setFolder(folder);
                            }

                            // 执行文件分发
                            _context.getFileDistributeShip().distributeFile(
                                sSrcFilePathName, _apdOwner, null, true);
                        }
                    }
                }
            }

            // 返回附件文件名、或者生成标签
            switch (_nReturnMode) {
                case RETURN_NONE:
                    return null;
                case RETURN_NAME:
                    return sFileName; // 不带路径文件名
                case RETURN_HTML: {
                    // A URL is built only for non-link names without '/'; a name that already
                    // contains a path is used exactly as it stands.
                    if (!(nFlag == 40)
                            && sFileName.indexOf('/') < 0) { // 不是外链，并且文件名中不带有'/'
                        // 构造附件的URL
                        sFileName = makeAppendixURL(_context, _apdOwner,
                            sFileName);

                    }

                    // 生成标签
                    String sResult = null;
                    String sExtra = _context.getAttribute("EXTRA");
                    // Flags 20 and 30 are rendered as images with the WIDTH and HEIGHT attributes.
                    // MEMO appends the description between BEGINMEMO and ENDMEMO. AUTOLINK
                    // defaults to false here and, when enabled, wraps the image in a link to the
                    // upper host.
                    if (nFlag == 20
                            || nFlag == 30) {
                        sResult = HtmlUtil.renderImage(
                            sFileName,
                            _appendix.getAlt(),
                            sExtra,
                            _context.getAttribute("WIDTH"),
                            _context.getAttribute("HEIGHT"));
                        if (_context.getAttribute("MEMO", false)) {
                            String sDesc = _appendix.getDesc(); // 附件描述
                            if (sDesc != null && sDesc.length() > 0) {
                                sResult += CMyString.showNull(_context
                                    .getAttribute("BEGINMEMO"))
                                        + sDesc
                                        + CMyString.showNull(_context
                                            .getAttribute("ENDMEMO"));
                            }

                        }
                        if (_context.getAttribute("AUTOLINK", false))
                            sResult = addAutoLink(sResult, _context);
                    } else {
                        // All other flags are rendered as links whose text is the description,
                        // falling back to the stored file or link value. AUTOLINK defaults to true
                        // here; when it is false, only the text is returned.
                        String sDesc = _appendix.getDesc(); // 附件描述
                        if (sDesc == null || sDesc.length() == 0) {
                            sDesc = sLinkOrFile;
                        }
                        if (_context.getAttribute("AUTOLINK", true))
                            sResult = HtmlUtil.renderLink(
                                sFileName,
                                _context.getAttribute("TARGET"),
                                _appendix.getAlt(),
                                sExtra,
                                sDesc);
                        else
                            sResult = sDesc;

                    }

                    // BEGINHTML and ENDHTML wrap both the image and the link forms, and null
                    // attributes contribute nothing.
                    sResult = CMyString.showNull(_context
                        .getAttribute("BEGINHTML"))
                            + sResult;
                    sResult = sResult
                        + CMyString.showNull(_context.getAttribute("ENDHTML"));

                    return sResult;
                }
            }
        } catch (Exception ex) {
            // Every error, including WCMExceptions from the distribution service, is rewrapped
            // with code 1100 and the owner's info.
            throw new WCMException(1100, I18NMessage
                .get(WCMAppendixGenerator.class,
                		"WCMAppendixGenerator.label6", "生成文档[")
                    + _apdOwner.getInfo() + I18NMessage
                    .get(WCMAppendixGenerator.class,
                    		"WCMAppendixGenerator.label7", 
                    		"]附件或外部文件失败"), ex);
        }
        return null;
    }

    /**
     * @Description: 构造附件链接的url
     */
    public static String makeAppendixURL(PublishTagContext _context,
        IPublishContent _apdOwner, String _sFileName) throws WCMException {
        PublishPathCompass compass = _context.getPathCompass();
        // 附件路径
        boolean bImageURLFilterByConfig = false;
        // The site id comes from the context root and is used only for the exclusion list below.
        int nWebSiteid = _context.getRoot().getId();
        m_oLogger.debug("get into the " +
                "IMAGE_INDEPENT_URL_DISABLE_BY_SITEIDS");
        // siteid过滤配置，指定siteid下不启用独立域名
        String imageUrlFilterBySiteIds = ConfigServer.getServer().getSysConfigValue(
            "IMAGE_INDEPENT_URL_DISABLE_BY_SITEIDS", "");
        // The list and the id are both wrapped in commas so that only whole entries match; with
        // "3,12", site 12 matches but site 2 does not.
        if(("," + imageUrlFilterBySiteIds + ",").indexOf("," + String.valueOf(nWebSiteid) + ",") >=0 ){
            //当前siteid在过滤id中忽略图片的独立域名
            bImageURLFilterByConfig = true;
        }
        // 是否启用图片独立域名
        boolean bStartImagesSite = "TRUE".equalsIgnoreCase(ConfigServer
            .getServer().getSysConfigValue("START_IMAGE_SITE",
                "false"));
        String sAppendixHttpPath = compass.getAbsoluteHttpPath(_apdOwner);
        // The image domain is used only when it is enabled, the run is not a preview, and the site
        // is not excluded; the owner's full data path is then appended to that domain.
        if (bStartImagesSite && !_context.isPreview() && !bImageURLFilterByConfig) {
            sAppendixHttpPath = PublishPathCompass.calFullDataPath(_apdOwner,
                false);

            return convertURL2ImageURL(sAppendixHttpPath, _context)
                    + _sFileName;
        } else {
            // Otherwise UrlIsAbs chooses an absolute URL (the preview path when previewing), or by
            // default a path relative to the current page's HTTP path.
            boolean bUrlIsAbs = _context.getAttribute("UrlIsAbs", false);
            if (bUrlIsAbs) {
                if (_context.isPreview()) {
                    sAppendixHttpPath = compass.getPreviewHttpPath(_apdOwner);
                }

                return sAppendixHttpPath + _sFileName;
            } else {
                return HtmlUtil.calRelativePath(sAppendixHttpPath, _context
                    .getPageHttpPath())
                        + _sFileName;
            }
        }
    }

    /**
     * @Description: 为给定内容加上指向当前发布对象的"自动链接"
     */
    protected static String addAutoLink(String _sValue, PublishTagContext _context)
        throws WCMException {
        String sTarget = _context.getAttribute("TARGET"); // 目标窗口

        String sExtra = "";// 扩展属性

        String sLinkText = _context.getAttribute("LINKTEXT");
        String sAltText = null;// 描述

        // 构造文件路径
        String sUrl = getAutoLinkUrl(_context);
        // When the upper host is a link, the URL is kept as returned; for other hosts it is made
        // relative to the current page.
        if (!_context.getUpperHost().isLink()) {
            sUrl = HtmlUtil.calRelativePath(sUrl, _context.getPageHttpPath());
        }

        // The auto-link carries no alt text and no extra attributes, only the target window and
        // the link text.
        return HtmlUtil.renderLink(sUrl, sTarget, sAltText, sExtra, _sValue,
            sLinkText);
    }

    /**
     * @Description: 获取生成"自动链接"的url
     */
    protected static String getAutoLinkUrl(PublishTagContext _context)
        throws WCMException {
        IPublishElement element = _context.getUpperHost();
        if (element == null) {
            // Auto-links need an upper host that is publishable content; any other element is
            // rejected with an error.
            throw new WCMException(I18NMessage.get(WCMAppendixGenerator.class,
            		"WCMAppendixGenerator.label8", "没有找到UpperHost对象!"));
        }
        if (!(element instanceof IPublishContent)) {
            throw new WCMException(I18NMessage.get(WCMAppendixGenerator.class,
            		"WCMAppendixGenerator.label9", "当前UpperHost[") + element.getInfo()
                    + I18NMessage.get(WCMAppendixGenerator.class,
                    		"WCMAppendixGenerator.label10", 
                    		"]不是IPublishContent对象"));
        }
        IPublishContent content = (IPublishContent) element;

        PublishPathCompass compass = _context.getPathCompass();

        // Body type 30 returns the content's own link URL, 40 returns the host's absolute path
        // plus its file name, and any other type returns the compass URL with mode 0.
        switch (content.getBodyType()) {
            case 30: {
                // 外链直接返回链接地址
                return content.getLinkUrl();
            }
            case 40: {
                String sFileName = content.getFileName();
                return compass.getAbsoluteHttpPath(_context.getUpperHost())
                        + sFileName;
            }
            default: {
                return compass.getHttpUrl((IPublishContent) _context
                    .getUpperHost(), 0);
            }
        }
    }

    /**
     * @Description: 得到附件内容的HTTP路径
     * @return 附件内容的HTTP路径
     */
    protected static String getApdHttpPath(IPublishContent _apdOwner,
        PublishTagContext _context) throws WCMException {
        String sURL = "";

        IPublishElement apdOwner = _context.getUpperHost();
        if (apdOwner == null) {
            // The owner for this path is the context's upper host, which must be publishable
            // content.
            throw new WCMException(I18NMessage.get(WCMAppendixGenerator.class,
            		"WCMAppendixGenerator.label8", "没有找到UpperHost对象!"));
        }
        if (!(apdOwner instanceof IPublishContent)) {
            throw new WCMException(I18NMessage.get(WCMAppendixGenerator.class,
            		"WCMAppendixGenerator.label9", "当前UpperHost[") + apdOwner.getInfo()
                    + I18NMessage.get(WCMAppendixGenerator.class,
                    		"WCMAppendixGenerator.label10", 
                    		"]不是IPublishContent对象"));
        }

        PublishPathCompass compass = _context.getPathCompass();
        boolean bPreview = _context.isPreview();

        // 获取文档所在发布路径
        if (bPreview) {
            sURL = compass.getPreviewHttpPath(_apdOwner);
        } else {
            sURL = compass.getAbsoluteHttpPath(apdOwner);
        }

        return sURL;
    }

    /**
     * @Description: 根据配置项要求,获取替换后的图片URL
     * @param _sOwnerFullDataPath
     *            文档所属的完整发布路径
     * @param _tagContext
     *            发布上下文对象
     * @return 处理规则后的图片URL
     */
    private static String convertURL2ImageURL(String _sOwnerFullDataPath,
        PublishTagContext _tagContext) throws WCMException {

        // All three settings have defaults, so an unconfigured server yields a single domain made
        // of the prefix and the main domain.
        String sImgSitePre = ConfigServer.getServer().getSysConfigValue(
            "IMAGE_SITE_PRE", "images");
        String sImgMainDomain = ConfigServer.getServer().getSysConfigValue(
            "IMAGE_SITE_MAIN_DOMAIN", "imagehost.example");
        String sImageSiteCount = ConfigServer.getServer().getSysConfigValue(
            "IMAGE_SITE_COUNT", "1");

        // IMAGE_SITE_COUNT must be numeric; parseInt throws for anything else, and the outer
        // callers wrap that failure.
        int nImageSiteCount = Integer.parseInt(sImageSiteCount);

        // 取得当前页面上下文的索引设置
        PublishPageContext pageContext = _tagContext.getPageContext();

        // The index is kept as a string in the page context, defaults to 1, and is shared by every
        // image URL on the page.
        String sTemp = pageContext.getExtraAttribute("CurrImageSiteIndex");
        sTemp = CMyString.showNull(sTemp, "1");
        int nCurrImageSiteIndex = Integer.parseInt(sTemp);

        // 获取当前应该使用的图片域名序号
        if (nCurrImageSiteIndex >= nImageSiteCount) {
            pageContext.setExtraAttribute("CurrImageSiteIndex", "1");
        } else {
            pageContext.setExtraAttribute("CurrImageSiteIndex", String
                .valueOf(nCurrImageSiteIndex + 1));
        }

        if ("TRUE".equalsIgnoreCase(ConfigServer.getServer()
            .getSysConfigValue("IMAGE_PUBLISH_IN52", "FALSE"))) {
            // With IMAGE_PUBLISH_IN52 set, the index is appended directly to the prefix, giving
            // images1, images2 and so on.
            return "http://" + sImgSitePre + nCurrImageSiteIndex + "."
                    + sImgMainDomain + "/" + _sOwnerFullDataPath;
        } else if (nCurrImageSiteIndex == 1) {
            return "http://" + sImgSitePre + "." + sImgMainDomain + "/"
                    + _sOwnerFullDataPath;
        } else {
            return "http://" + sImgSitePre + (nCurrImageSiteIndex - 1) + "."
                    + sImgMainDomain + "/" + _sOwnerFullDataPath;
        }
    }
}
