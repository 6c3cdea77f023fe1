/*
 * Turns a document's appendix records into published output. generateAppendixes lists the
 * appendixes that match the tag's Where and RELATEDCOLUMN attributes, size-checks flag 20 entries
 * through validPic, and joins the strings that generateAppendix returns. generateAppendix either
 * hands the record to distributeFile, or maps the FIELD attribute to a URL, an image dimension, an
 * attribute value or a formatted property. distributeFile copies the file into the page's local
 * publish path, sends it on outside preview, and renders a bare name or HTML. makeAppendixURL
 * builds each file URL in one of three forms: relative to the page, absolute, or on a rotating
 * image host whose index is kept in the page context between calls.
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
import com.calbedor.wcm.photo.ImageLibHelper;
import com.calbedor.wcm.publish.ImgFileParserHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.log4j.Logger;

/**
 * 发布附件的组件
 */
public class WCMAppendixGenerator {
	/**
	 * Receives the debug messages written when a copy is skipped and when makeAppendixURL starts.
	 */
	private static Logger m_oLogger = Logger.getLogger(WCMAppendixGenerator.class);
	
	/**
	 * Every member is static, so the class is never instantiated.
	 */
	private WCMAppendixGenerator() {
	}
	/**
	 * 不返回内容
	 */
	public static final int RETURN_NONE = 0; 
	/**
	 * 只返回名称
	 */
	public static final int RETURN_NAME = 1; 
	/**
	 * 返回HTML
	 */
	public static final int RETURN_HTML = 2; 

	/**
	 * Returns null, not an empty string, when nothing is listed, STARTPOS is past the end, or no
	 * entry passes the size check. zhokerFlag goes unchanged to getAppendixes. Any failure,
	 * including a missing upper folder, is rethrown as a WCMException with code 1100.
	 */
	public static String generateAppendixes(Document oDocument,
			int zhokerFlag, PublishTagContext oTagContext, int nHTMLFlag) throws WCMException {
		Appendixes oAppendixes = null;
		IPublishContent oPublishContent = null;
		int iValidPictures = 0;
		String strResult = null;
		try {
			// 列出文档的附件
			AppendixMgr oAppendixMgr = (AppendixMgr) DreamFactory
					.createObjectById("AppendixMgr");
			// Stays null when neither Where nor RELATEDCOLUMN is given, so getAppendixes then gets
			// no filter.
			WCMFilter filter = null;

			// 将WHERE转移到FILTER中
			String strWhere = oTagContext.getAttribute("Where");
			StringBuffer sbWhere = new StringBuffer(128);
			if (!CMyString.isEmpty(strWhere))
				sbWhere.append(strWhere);

			// 列出与某关联字段值相等的附件
			String columnValue = oTagContext.getAttribute("RELATEDCOLUMN");
			if (!CMyString.isEmpty(columnValue)) {
				if (sbWhere.length() > 0){
					sbWhere.append(" and ");
				}
				// The related value is bound as a search value instead of being pasted into the
				// SQL text. For example, Where "TYPE=1" with RELATEDCOLUMN "x" gives "TYPE=1 and
				// RELATEDCOLUMN=?" with one bound value "x".
				sbWhere.append(" RELATEDCOLUMN=?");
			}
			
			if (sbWhere.length() > 0) {
				filter = new WCMFilter("", sbWhere.toString(), "");
				if (!CMyString.isEmpty(columnValue)) {
					filter.addSearchValues(columnValue);
				}
			}
			sbWhere.setLength(0);
			
			oAppendixes = oAppendixMgr.getAppendixes(oDocument,zhokerFlag,filter);
			
			// Only a missing SEPERATOR gets a default, so an explicit empty value joins the
			// entries with nothing between them. The default is a newline when FIELD is non-blank,
			// otherwise "<BR/>".
			String strSeperator = oTagContext.getAttribute("SEPERATOR");
			if (strSeperator == null){
				String strTemp = oTagContext.getAttribute("FIELD");
				if (strTemp != null && (strTemp = strTemp.trim()).length() > 0)
					strSeperator = "\n";
				else
					strSeperator = "<BR/>";
			}
			
			if (oAppendixes != null && !oAppendixes.isEmpty()) {
				// STARTPOS counts from 1, and values of 0 or below mean 1. For example, STARTPOS=3
				// over five appendixes handles indexes 2, 3 and 4.
				int iStartPos = oTagContext.getAttribute("STARTPOS", 0);
				// 从1开始计数
				if (iStartPos <= 0) {
					iStartPos = 1;
				}
				for (int iPos = iStartPos-1; iPos < oAppendixes.size(); ++iPos) {
					Appendix oAppendix = (Appendix) oAppendixes.getAt(iPos);
					if (oAppendix != null) {
						//获取发布的内容
						if(oPublishContent==null){
							// Built once, at the first non-null appendix, and shared by all later
							// calls in the loop. A missing upper folder aborts the whole listing.
							oPublishContent = new PublishContentDocumentImpl(oDocument);
							IPublishFolder oUpperFolder = oTagContext.getUpperFolder();
							if(oUpperFolder==null){
								throw new WCMException(1100, "The channel where the document ["+oDocument.getId()+"] lies not found!");//ERROR
							}
							oPublishContent.setFolder(oUpperFolder);
						}
						//当该条附件是图片并且限制输出的大小，检验图片大小是否合法
						if(oAppendix.getFlag()!=20 || validPic(oAppendix,oTagContext)){
							// The first accepted entry has no leading separator; later ones are
							// joined as, for example, "a<BR/>b".
							if (strResult!=null) {
								strResult += strSeperator + generateAppendix(oAppendix,oPublishContent,oTagContext,nHTMLFlag);
							} else {
								strResult = "" + generateAppendix(oAppendix, oPublishContent,oTagContext,nHTMLFlag);	
							}
							++iValidPictures;
						}
					}
				}
			}
			return strResult;
		} catch (Exception oExcep) {
			throw new WCMException(1100, "Failed to generate document appendixes!",
					oExcep);
		}finally{
			// Runs on both return and exception, so the listed appendixes are always cleared.
			if(oAppendixes!=null){
				oAppendixes.clear();
			}
		}
	}
	
    /**
     * 检验该条附件是否符合要求
     * @param oAppendix
     * @param oTagContext
     * @return
     * @throws WCMException
     */
    public static boolean validPic(Appendix oAppendix,PublishTagContext oTagContext)throws WCMException{
		// The absolute path is the FilesMan mapped directory for the stored name, followed by the
		// name itself.
		String strColumValue = oAppendix.getFile();
	   	//构建图片绝对路径，并用该路径打开文件
		FilesMan oFilesMan = FilesMan.getFilesMan();
	   	String strPicFilePath = oFilesMan.mapFilePath(strColumValue,0) + strColumValue;
	   	//获得系统配置的图片大小限制
	   	int[] iSystem_Limit = CMyString.splitToInt(ConfigServer.getServer().getSysConfigValue("DOCPICAPPENDIX_VALID_MIN_LIMIT","0,0"), ",");
		//图片不合法：未满足指定宽度和高度的最小限制
		return FileHelper.validImageFile(strPicFilePath,
				oTagContext.getAttribute("MinWidth", iSystem_Limit[0])
				, oTagContext.getAttribute("MinHeight", iSystem_Limit[1]));
    }
    /**
     * 附件生成,包括:图片、外部附件、网址
     * 
     * @param oAppendix
     * @param oPublishContent
     * @param oTagContext
     * @param nHTMLFlag
     * @return
     * @throws WCMException
     */
    public static String generateAppendix(Appendix oAppendix,
			IPublishContent oPublishContent,PublishTagContext oTagContext,int nHTMLFlag) throws WCMException{
		// All three inputs are required; a null is rejected with code 10 before any attribute is
		// read.
		if (oAppendix == null || oPublishContent == null || oTagContext == null) {
			throw new WCMException(10, "Invalid parameters!");
		}
		String strField = oTagContext.getAttribute ("FIELD");

		//没有字段就直接分发。比如外部附件。
		if(CMyString.isEmpty(strField)){
			// With no FIELD, the output of distributeFile is the result. With FIELD set and UPLOAD
			// true, distributeFile runs with flag 0, which returns null, so only its copying takes
			// effect and the field mapping below still decides the result.
			return distributeFile(oAppendix, oPublishContent,
					oTagContext,nHTMLFlag);
		}else{
			//对指定字段文件进行分发
			if(oTagContext.getAttribute("UPLOAD", false))
				distributeFile(oAppendix, oPublishContent,
					oTagContext,0);
		}
		
		//除了支持_RECURL映射到上传图片路径之外，支持对字段的映射。
		String filePath;
		//网址映射
		if (strField.equalsIgnoreCase("_RECURL")) {
			filePath = oAppendix.getFile();
			
			//如果是网址，则直接返回地址
			if (oAppendix.getFlag() == 40) {
				return filePath;
			}

			// 如果是带路径的上传图片（附件），库中的路径不一定是预期路径。
			if (oAppendix.getFlag() == 20 && filePath.indexOf('/') >= 0) {
				// 如果不包含上传图片的路径，则直接返回。
				if (!filePath.startsWith(FilesMan.getFilesMan().getPathConfigValue("W0",1))){ 
					// A path outside the configured W0 value is returned exactly as stored, with
					// no resizing and no URL building.
					return filePath;
				}
				//否则只取文件名称做为相对路径，根路径和发布子路径以后进行拼装
				filePath = CMyFile.extractFileName(filePath, "/");
			}
			
			// Image_Convert_Quality selects between converting the image and naming the zoomed
			// copy from Width, where 0 means no Width attribute. The same switch appears in the
			// dimension branch and in distributeFile, so the three stay in step.
			String strNoScaledPic = ConfigServer.getServer().getSysConfigValue("Image_Convert_Quality", "false").trim();
            if (strNoScaledPic.equalsIgnoreCase("true")) {
				//返回图标尾缀的图片名
                filePath = ImgFileParserHelper.makeFileNameAndConvert(filePath, oTagContext);
            }
            else{
				//返回图标尾缀的图片名
            	filePath = FileHelper.makeNewZoomInFileName(filePath, oTagContext.getAttribute("Width", 0));
            }			
            //截取后的url生成
            return makeAppendixURL(oTagContext,oPublishContent,filePath);
		}
		
		//读出图片的高度和宽度
		if (strField.equalsIgnoreCase("ReturnImageWidth") 
			|| strField.equalsIgnoreCase("ReturnImageHeight") 
			|| strField.equalsIgnoreCase("ReturnImageDimensions")) 
		{
			// Strips the W0 prefix as _RECURL does. Unlike _RECURL, a path outside that prefix
			// does not return early; it is resolved and measured as it is.
			filePath = oAppendix.getFile();
			if (oAppendix.getFlag() == 20) {  // 如果是上传图片（附件）
				if (filePath.indexOf('/') >= 0 
						&& filePath.startsWith(FilesMan.getFilesMan().getPathConfigValue("W0",1))){ 
					filePath = CMyFile.extractFileName(filePath, "/");
				}
			}		
			
			//根据相对路径获得图片的绝对路径
	        String absoluteFilePath = ""; 
            String strNoScaledPic = ConfigServer.getServer().getSysConfigValue("Image_Convert_Quality", "false").trim();
            if (strNoScaledPic.equalsIgnoreCase("true")) {
                absoluteFilePath = ImgFileParserHelper.makeAbsoluteFilePathAndConvert(filePath, oTagContext);
            }else{
                absoluteFilePath = FileHelper.makeAbsoluteFilePathOfImage(filePath, oTagContext.getAttribute("Width", 0));
            }
            
            if (strField.equalsIgnoreCase("ReturnImageWidth")){ //返回图片的宽度		
    			// Index 0 of getImageDimensions is read as the width and index 1 as the height.
    			return String.valueOf(FileHelper.getImageDimensions(absoluteFilePath)[0]);
    		}else if (strField.equalsIgnoreCase("ReturnImageHeight")){ //返回图片的高度
    			return String.valueOf(FileHelper.getImageDimensions(absoluteFilePath)[1]);
    		}else if (strField.equalsIgnoreCase("ReturnImageDimensions")){ //返回图片的宽度、高度
    			// The placeholders are replaced regardless of case. For example, pattern
    			// "w={WIDTH}" on a 300 by 200 image yields "w=300". The enclosing test guarantees
    			// that one of these three branches returns.
    			String imageDimensionsPattern = CMyString.showEmpty(oTagContext.getAttribute("ImageDimensionsPattern"),"width='{width}' height='{height}'");
    			int[] imageDimensions = FileHelper.getImageDimensions(absoluteFilePath);
                 return imageDimensionsPattern.replaceAll("(?is)\\{width\\}", String.valueOf(imageDimensions[0])).replaceAll("(?is)\\{height\\}", String.valueOf(imageDimensions[1]));
    		}		
		}		

		//属性映射，获得属性值，解码后返回
		if (strField.startsWith("#")) {
			// "#alt" reads the attribute "alt". The '#' test runs before the trim, so a leading
			// space sends the field to the general property path instead. Values are URL-decoded
			// as UTF-8, so "a%20b" and "a+b" both become "a b".
			String strAttrName = strField.trim().substring(1);
			String strAttrValue = oAppendix.getAttributeValue(strAttrName);
			if (strAttrValue == null) {
				return "";
			} else {
				try{
					return URLDecoder.decode(strAttrValue,"utf-8");
				}catch (UnsupportedEncodingException e) {
					throw new WCMException("该字符串无法被编码",e);
				}
			}
		}

		//获得属性值，解码后再返回
		if (strField.equalsIgnoreCase("attribute")) {
			// The field name itself, "attribute", is the property read, and its value is decoded
			// like the '#' case. A missing value gives an empty string.
			String strValue = oAppendix.getPropertyAsString(strField);
			if (strValue == null) {
				return "";
			} else {
				try{
					return URLDecoder.decode(strValue,"utf-8");
				}catch (UnsupportedEncodingException e) {
					throw new WCMException("该字符串无法被编码",e);
				}
			}
		}
		
		// Any other field is read as a property, with a missing value treated as empty. The
		// BEGINHTML and ENDHTML wrappers are added only for RETURN_HTML.
		String strValue = oAppendix.getPropertyAsString(strField);
		if (strValue == null) {
			strValue = "";
		}

		//格式化文本
		strValue = TagParseHelper.formatTextIfNeeded(oTagContext, strValue);
		if (nHTMLFlag == RETURN_HTML) {
			strValue = CMyString.showNull(oTagContext
					.getAttribute("BEGINHTML"))
					+ strValue;
			strValue = strValue
					+ CMyString
							.showNull(oTagContext
									.getAttribute("ENDHTML"));
		}
		return strValue;
	}
    
	/**
	 * 尝试处理外部文件的分发。 
	 * @param oAppendix
	 * @param oPublishSource
	 * @param oTagContext
	 * @param nHTMLFlag
	 * @return
	 * @throws WCMException
	 */
	private static final String distributeFile(Appendix oAppendix,
			IPublishContent oPublishSource, PublishTagContext oTagContext,
			int nHTMLFlag) throws WCMException {
		// Any failure here, including a failed copy, is rethrown as a WCMException with code 1100
		// naming the source document.
		try {
			PublishPathCompass oPathCompass = oTagContext.getPathCompass();
			boolean bPreview = oTagContext.isPreview();

			//附件名称
			String strOriginalName = oAppendix.getFile();
			String strFileName = strOriginalName;
			String strAbsoluteFilePath = null;
			int nFlag = oAppendix.getFlag();
			// Flag 40 entries skip all file handling, so their stored value is used as is for both
			// the name and the URL.
			if (nFlag != 40) {
				
				//把库中的上传图片的路径转换成绝对路径
				int nImageResumType = ImageLibHelper.getTypeQuotedImageLib(oAppendix);
				// Case 0 recomputes the image through the same conversion or zoom choice, so the
				// published name can differ from the stored one. Case 1 maps the bare name through
				// FilesMan. Any other type leaves the absolute path null, and nothing is copied or
				// checked.
				switch (nImageResumType) {
					case 0: 
						String strImageName = CMyFile.extractFileName(strFileName);

						//重新计算链接的图片地址
			            String strNoScaledPic = ConfigServer.getServer().getSysConfigValue("Image_Convert_Quality", "false").trim();
						if(strNoScaledPic.equalsIgnoreCase("true")){
			                strAbsoluteFilePath = ImgFileParserHelper.makeAbsoluteFilePathAndConvert(strImageName, oTagContext);
						}
						//是否支持按比例缩放的图片的处理。
						else {
			                strAbsoluteFilePath = FileHelper.makeAbsoluteFilePathOfImage(strImageName,oTagContext.getAttribute("Width", 0));
						}
						strFileName = CMyFile.extractFileName(strAbsoluteFilePath);
						break;
					case 1: // 系统连接上传图片。
						strFileName = CMyFile.extractFileName(strFileName);
						strAbsoluteFilePath = FilesMan.getFilesMan().mapFilePath(strFileName,0)+strFileName;
						break;
					default:
						break;
				}

				// A file missing on disk adds a warning to the tag context instead of failing, and
				// the name or HTML is still produced.
				if(strAbsoluteFilePath!=null){
					if(!CMyFile.fileExists(strAbsoluteFilePath)) {
						//附件不存在
						oTagContext.addWarning(I18NMessage.get(WCMAppendixGenerator.class,"WCMAppendixGenerator.label1","文档附件"),
								oAppendix.getId(),I18NMessage.get(WCMAppendixGenerator.class,"WCMAppendixGenerator.label2","在磁盘上没有找到文档(")+oPublishSource.getInfo()
								+I18NMessage.get(WCMAppendixGenerator.class,"WCMAppendixGenerator.label3",")的附件[")+strFileName+"]");
					}else{
						String strLocalPath = oPathCompass
								.getLocalPath(oPublishSource, bPreview);
						// The local directory must exist before the copy below writes into it.
						PublishSyncGlobalTuner.insureLocalPathExists(strLocalPath);

						// When the target already exists locally, both the copy and the remote
						// distribution are skipped.
						boolean bNeedToCopy = true;
						File oFile = new File(strLocalPath + strFileName);
						if (!oFile.exists()) {
							try {
								CMyFile.copyFile(strAbsoluteFilePath, strLocalPath
										+ strFileName);
							} catch (CMyException oExcp) {
								//异常被忽略的条件是：源文件存在，并且目标文件已经存在。
								File oSourceFile = new File(strAbsoluteFilePath);
								// A copy error is ignored only when both the source and the target
								// exist after the failure; otherwise it propagates to the outer
								// catch.
								if(oSourceFile.exists() && oFile.exists()) {
									m_oLogger.debug(I18NMessage.get(WCMAppendixGenerator.class,"WCMAppendixGenerator.label4","忽略错误，原因：源文件已经存在且目标文件已经存在，此时不再复制."));
								}else
									throw oExcp;
							}
						}else{
							bNeedToCopy = false;
							m_oLogger.debug(I18NMessage.get(WCMAppendixGenerator.class,"WCMAppendixGenerator.label5","源文件已经存在，此时不再复制."));
						}
						//复制附件到远程
						if (!bPreview && bNeedToCopy) {
							// A source without a folder is given its original home first. This
							// changes the object passed in, so the caller sees that folder
							// afterwards.
							if(oPublishSource.getFolder()!=null){
								oTagContext.getFileDistributeShip()
								.distributeFile(strAbsoluteFilePath, oPublishSource, null, true);
							}else {
								oPublishSource.setFolder(oPublishSource.getOriginalHome());
								oTagContext.getFileDistributeShip().distributeFile(
										strAbsoluteFilePath, oPublishSource,
										null, true);
							}
						}					
					}
				}
				
			}
			// RETURN_NONE and any value other than RETURN_NAME or RETURN_HTML fall through the
			// switch, and the method returns null.
			switch (nHTMLFlag) {
			case RETURN_NAME:
				//得到的是不含路径的名字
				return strFileName;
			case RETURN_HTML:

				String strURL = strFileName;
				//网址和带路径的地址直接使用，否则生成附件的访问地址。
				if (nFlag != 40 && strURL.indexOf('/') < 0) {
					strURL = makeAppendixURL(oTagContext, oPublishSource,
							strURL);
				}
			
				String strTarget = null;

				String strExtra = oTagContext.getAttribute("EXTRA");
				String strHTML = null;

				//附件文件为图片或flash等情况下
				if (nFlag == 20 || nFlag == 30) {
					
					strHTML = HtmlUtil.renderImage(strURL, oAppendix.getAlt(),
							strExtra, oTagContext
									.getAttribute("WIDTH"), oTagContext
									.getAttribute("HEIGHT"));
					//支持在图片下面显示对图片的描述。
					if(oTagContext.getAttribute("MEMO", false)) {
						String strImageDesc = oAppendix.getDesc();
						if(strImageDesc!=null && strImageDesc.length()>0) {
							strHTML += CMyString.showNull(oTagContext.getAttribute("BEGINMEMO"))+strImageDesc+CMyString.showNull(oTagContext.getAttribute("ENDMEMO"));
						}
					}
					
					//为图片加上指向所在文档的超链接
					if (oTagContext.getAttribute("AUTOLINK", false)){						
						strHTML = addAutoLink(strHTML, oTagContext);
					}								
					
				} else { 
					//非Flash附件或图片生成超链接
					//AUTOLINK的缺省值为true
					String strSrc = oAppendix.getDesc();
					// 没有描述时使用附件名称显示
					if (strSrc == null || strSrc.length() == 0) {
						strSrc = strOriginalName;
					}
					
					if (oTagContext.getAttribute("AUTOLINK", true)) {
						strHTML = HtmlUtil.renderLink(strURL, oTagContext
								.getAttribute("TARGET"), oAppendix.getAlt(),
								strExtra, strSrc);
					}else {					
						strHTML = strSrc;
					}					
				}
				
				//加上前后的HTML
				strHTML = CMyString.showNull(oTagContext
						.getAttribute("BEGINHTML"))
						+ strHTML;
				strHTML = strHTML
						+ CMyString
								.showNull(oTagContext.getAttribute("ENDHTML"));
				return strHTML;
			}
		} catch (Exception oExcep) {
			throw new WCMException(1100,I18NMessage.get(WCMAppendixGenerator.class,"WCMAppendixGenerator.label6","生成文档[")
					+ oPublishSource.getInfo() + I18NMessage.get(WCMAppendixGenerator.class,"WCMAppendixGenerator.label7","]附件或外部文件失败"), oExcep);
		}
		return null;
	}
	
	
	/**
	 * Appends strURL, a bare file name, to one of three prefixes: an image-host URL, the source's
	 * absolute or preview HTTP path, or a path made relative from the current page to the source.
	 */
	public static String makeAppendixURL(PublishTagContext oContext,
			IPublishContent oSource,String strURL) throws WCMException {
		
        PublishPathCompass oCompass = oContext.getPathCompass();
		String strSource = null;

		int systemId = oContext.getRoot().getId();

        //用于标志特别站点下图片地址的生成与否。
        boolean action = false; //应该起作用标志 
        m_oLogger.debug("get into the IMAGE_INDEPENT_URL_DISABLE_BY_SITEIDS");
        String disableSiteId = ConfigServer.getServer().getSysConfigValue("IMAGE_INDEPENT_URL_DISABLE_BY_SITEIDS","");
        // Commas are added around both values so that only whole IDs match. For example, list
        // "3,12" with site ID 1 checks ",3,12," for ",1,", which is absent.
        if (("," + disableSiteId + ",").indexOf("," + systemId + ",") >= 0){
            action = true;
        }

		// 获取是否启用图片服务器配置
		String strImageSite = ConfigServer.getServer().getSysConfigValue(
				"START_IMAGE_SITE",
				"false");
		boolean needStartIS = "TRUE"
				.equalsIgnoreCase(strImageSite);
		// get url source at first.
		strSource = oCompass
				.getAbsoluteHttpPath(oSource);
		// The image host is used only when START_IMAGE_SITE is true, the run is not a preview, and
		// the site is not in the disable list. Each such call also advances the host rotation in
		// convertURL2ImageURL.
		if (needStartIS && !oContext.isPreview() &&!action) {
			// 获得文档所在文件夹的物理路径
			String docPubChannelName = PublishPathCompass
					.calFullDataPath(oSource, false);
			//生成图片URL
			strURL = convertURL2ImageURL(docPubChannelName,oContext) + strURL;
		} else { // pure url source
					// add web prefix to the url.
			if (oContext.getAttribute("UrlIsAbs", false)) {
				// With UrlIsAbs in preview, the preview path replaces the absolute path that was
				// computed above.
				if (oContext.isPreview())
					strSource = oCompass.getPreviewHttpPath(oSource);
				strURL = strSource + strURL;
			} else {
				String strPagePath = oContext.getPageHttpPath();
				// The default form: the source path is made relative to the page being generated,
				// then the file name is appended.
				strURL = HtmlUtil.calRelativePath(strSource, strPagePath)
						+ strURL;
			}
		}
		return strURL;
	}
	
	/**
	 * 生成AUTOLINK
	 */
	protected static String addAutoLink(String input,PublishTagContext oTagContext) throws WCMException {
		
		// The link gets no title and an empty onclick; TARGET and LINKTEXT come from the tag.
		String strTarget = oTagContext.getAttribute("TARGET");
		String strOnclick = "";
		String strCaption = oTagContext.getAttribute("LINKTEXT");
		
		//不使用Title
		String strTitle = null;
		
		// getAutoLinkUrl runs first and throws if the upper host is missing or is not content, so
		// the isLink call below always has a content host. Link hosts keep the URL as returned;
		// all others are made relative to the page.
		String strLinkUrl = getAutoLinkUrl(oTagContext);
		if(!(oTagContext.getUpperHost().isLink())){
			//生成超链接
			strLinkUrl =  HtmlUtil.calRelativePath(strLinkUrl,oTagContext.getPageHttpPath());
		}		
		
		return HtmlUtil.renderLink(strLinkUrl,strTarget,strTitle,strOnclick,input,strCaption);
	}
	
	/**
	 * 获得autolink的URL
	 * 
	 * 获得正文的URL,分三种情况
	 * 1）正文是网址，则返回文档的__HTTPURL
	 * 2）正文是外键，则返回文件的__FILENAME
	 * 3）正文是其它正常文档，返回文档的绝对路径
	 * 
	 */
	protected static String getAutoLinkUrl(PublishTagContext oTagContext)
			throws WCMException {
		IPublishElement oUpperHost = oTagContext.getUpperHost();
		if (oUpperHost == null)
			throw new WCMException(I18NMessage.get(WCMAppendixGenerator.class,"WCMAppendixGenerator.label8","没有找到UpperHost对象!"));
		if (!(oUpperHost instanceof IPublishContent)) {
			throw new WCMException(I18NMessage.get(WCMAppendixGenerator.class,"WCMAppendixGenerator.label9","当前UpperHost[")	+ oUpperHost.getInfo() + I18NMessage.get(WCMAppendixGenerator.class,"WCMAppendixGenerator.label10","]不是IPublishContent对象"));
		}
		
		//文档或者链接
		IPublishContent oPublishContent = (IPublishContent) oUpperHost;
		//路径指南针
		PublishPathCompass oPathCompass = oTagContext.getPathCompass();
		//链接的类型
		int nType = oPublishContent.getBodyType();

		String strAutolinkFile = "";
		
		// Body type 30 uses the document's link URL. Type 40 joins the host's absolute HTTP path
		// with its file name. Every other type takes the document URL from getHttpUrl with 0.
		switch (nType) {
			//外部链接
			case 30: {
				strAutolinkFile = oPublishContent.getLinkUrl();
				break;
			}
			//外键
			case 40: {
				String strTempName = oPublishContent.getFileName();
				strAutolinkFile = oPathCompass
						.getAbsoluteHttpPath(oTagContext.getUpperHost())
						+ strTempName;
				break;
			}
			//其他情况,直接采用文档的URL即可
			default: {
				strAutolinkFile = oPathCompass
				.getHttpUrl((IPublishContent) oTagContext
								.getUpperHost(), 0) ;
			}
		}
		return strAutolinkFile;
	}

	/**
	 * 获得UPPERHOST的绝对路径
	 */
	protected static String getApdHttpPath(IPublishContent oPublishContent,
			PublishTagContext oTagContext) throws WCMException {
		// Applies the same upper-host checks as getAutoLinkUrl. In preview the path comes from the
		// content passed in; otherwise it comes from the upper host.
		String strSource = "";
		
		IPublishElement oUpperHost = oTagContext.getUpperHost();
		if (oUpperHost == null)
			throw new WCMException(I18NMessage.get(WCMAppendixGenerator.class,"WCMAppendixGenerator.label8","没有找到UpperHost对象!"));
		if (!(oUpperHost instanceof IPublishContent)) {
			throw new WCMException(I18NMessage.get(WCMAppendixGenerator.class,"WCMAppendixGenerator.label9","当前UpperHost[")+ oUpperHost.getInfo() + I18NMessage.get(WCMAppendixGenerator.class,"WCMAppendixGenerator.label10","]不是IPublishContent对象"));
		}
	
		PublishPathCompass oPathCompass = oTagContext.getPathCompass();
		//URL
		if (oTagContext.isPreview())
			strSource = oPathCompass.getPreviewHttpPath(oPublishContent);
		else
			strSource = oPathCompass.getAbsoluteHttpPath(oUpperHost);	
		
		return strSource;

	}
	 
	/**
	 * 生成图片站点上的地址，多个图片站点按页面轮流使用。
	 */
	private static String convertURL2ImageURL(String docPubChannelName,PublishTagContext oTagContext) throws WCMException{
		// Each of the four settings has a built-in default, so an empty configuration yields a
		// single host.
		String imageSitePre = ConfigServer.getServer().getSysConfigValue(
				"IMAGE_SITE_PRE",
				"images");
		String imageSiteDomain = ConfigServer.getServer().getSysConfigValue(
				"IMAGE_SITE_MAIN_DOMAIN",
				"imagehost.example");
		int currISIndex = 1;
		//图片站点的总数，用于处理图片站点的循环
		int imageSiteCount = Integer.parseInt(ConfigServer.getServer().getSysConfigValue(
				"IMAGE_SITE_COUNT",
				"1")); 

		//当前使用的图片站点index
		PublishPageContext ppcContext = oTagContext.getPageContext();
		// The index lives in the page context, so the rotation continues across all calls for one
		// page. The value read is used for this call, and the next one is stored, wrapping to 1.
		// For example, with IMAGE_SITE_COUNT 3, successive calls use 1, 2, 3, 1.
		String strCurrImageIndex = CMyString.showNull(ppcContext.getExtraAttribute("CurrImageSiteIndex"), "1");
		currISIndex = Integer.parseInt(strCurrImageIndex);
		if(currISIndex >= imageSiteCount){
			ppcContext.setExtraAttribute("CurrImageSiteIndex", "1");
		}else{
			ppcContext.setExtraAttribute("CurrImageSiteIndex", "" + (currISIndex+1));
		}
		
		// With IMAGE_PUBLISH_IN52 true, every host carries its index. Otherwise index 1 has no
		// number and higher indexes are shifted down by one, so with prefix "images" the indexes
		// 1, 2, 3 give hosts images, images1 and images2.
		if ("TRUE".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("IMAGE_PUBLISH_IN52","FALSE"))){
			return "http://" + imageSitePre
					+ currISIndex + "."
					+ imageSiteDomain + "/" + docPubChannelName;
		}else{
			if(currISIndex == 1)
				return "http://" + imageSitePre
						+ "." + imageSiteDomain + "/" + docPubChannelName;
			else{
				return "http://" + imageSitePre + (currISIndex-1) + 
						"." + imageSiteDomain + "/" + docPubChannelName;
			}
		}
	}	

}
