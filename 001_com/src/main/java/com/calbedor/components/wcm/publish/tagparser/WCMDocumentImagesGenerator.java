/*
 * Builds a list of image records, each a file name plus a description, for a document, taking
 * candidates from the img tags of HTML body content or from the document's appendix files. The
 * public entry points create or receive one DefaultObjs collection and hand it to the appendix and
 * content collectors. Each collector appends until the collection reaches the requested count, so
 * the order in which they run decides which source fills the list first. A candidate is kept only
 * when its name maps to a file that FileHelper accepts as an image at least the minimum width and
 * height. The minimums come from system config pairs such as "600,400", and tag attributes may
 * override them.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.DreamFactory;
import com.calbedor.cms.content.DefaultObj;
import com.calbedor.cms.content.DefaultObjs;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.wcm.content.domain.AppendixMgr;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FileHelper;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyString;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class WCMDocumentImagesGenerator {
	private static Logger logger = Logger.getLogger(WCMDocumentImagesGenerator.class);
	
	/**
	 * "FROM_CONTENT" 指定生成的图片集从Content段中获取
	 */
	public static final String FROM_CONTENT="content";
	/**
	 * "FROM_APPENDIX" 指定生成的Images集从附件中
	 */
	public static final String FROM_APPENDIX="appendix";
	/**
	 * 最小图形宽度为 100 点
	 */
	public static final int MIN_WIDTH=100;
	/**
	 * 最小图形高度为 100 点
	 */
	public static final int MIN_HEIGHT=100;
	
	/**
	 * 根据HTML正文内容生成图片集
	 * @param _context
	 * @param sHtmlContent
	 * @param nNum
	 * @return
	 * @throws WCMException
	 */
	public static DefaultObjs getImagesFromHtmlContent(PublishTagContext _context, String sHtmlContent, int nNum) 
		throws WCMException {
		// The config value is a comma-separated width,height pair: the default "600,400" splits
		// into [600, 400], and these serve as fallbacks when the tag sets no MinWidth or
		// MinHeight.
		String sContPicMinLimit = ConfigServer.getServer().getSysConfigValue("DOCCONTENTPIC_VALID_MIN_LIMIT", "600,400");
		int[] nContPicMinLimit = CMyString.splitToInt(sContPicMinLimit, ",");
		int nContPicMinWidth = _context.getAttribute("MinWidth", nContPicMinLimit[0]);
		int nContPicMinHeight = _context.getAttribute("MinHeight", nContPicMinLimit[1]);
		return getImagesFromHtmlContent(sHtmlContent, nNum, nContPicMinWidth, nContPicMinHeight);
	}
	
	/**
	 * 根据HTML正文内容生成图片集
	 * @param sHtmlContent
	 * @param nNum
	 * @return
	 * @throws WCMException
	 */
	public static DefaultObjs getImagesFromHtmlContent(String sHtmlContent, int nNum) 
		throws WCMException {
		// Reads the same config pair as the context overload but has no tag to override it, so
		// system configuration alone sets the minimums.
		String sContPicMinLimit = ConfigServer.getServer().getSysConfigValue("DOCCONTENTPIC_VALID_MIN_LIMIT", "600,400");
		int[] nContPicMinLimit = CMyString.splitToInt(sContPicMinLimit, ",");
		return getImagesFromHtmlContent(sHtmlContent, nNum, nContPicMinLimit[0], nContPicMinLimit[1]);
	}
	
	public static DefaultObjs getImagesFromHtmlContent(String sHtmlContent, int nNum, int nMinWidth, int nMinHeight) 
		throws WCMException {
		// Each call starts from an empty collection, so the count limit applies to body images
		// only.
		DefaultObjs images = new DefaultObjs(null);
		images.setPageSize(20);
		return getContentImages(sHtmlContent, nNum, nMinWidth, nMinHeight, images);
	}
	
	/**
	 * 根据文档数据生成图片集
	 * @param _context
	 * @param m_oDocument
	 * @param nNum
	 * @return
	 * @throws WCMException
	 */
	public static DefaultObjs getDocumentImages(PublishTagContext _context, 
							Document m_oDocument, int nNum) throws WCMException{
		// OnlyFrom takes precedence over FirstFrom. When OnlyFrom is set, only one source is used:
		// "appendix" (any case) selects appendices, and any other non-empty value selects body
		// content.
		String sFirstFrom = _context.getAttribute("FirstFrom");
		String sOnlyFrom = _context.getAttribute("OnlyFrom");
		DefaultObjs images = new DefaultObjs(null);
		images.setPageSize(20);        
        
        // Appendix and content images have separate config minimums (defaults "0,0" and
        // "600,400"). Both read the same MinWidth and MinHeight tag attributes, so one tag value
        // overrides the minimums for both sources.
        String sAppPicMinLimit = ConfigServer.getServer().getSysConfigValue("DOCPICAPPENDIX_VALID_MIN_LIMIT", "0,0");
        int nAppPicMinLimit[] = CMyString.splitToInt(sAppPicMinLimit, ",");
        String sContPicMinLimit = ConfigServer.getServer().getSysConfigValue("DOCCONTENTPIC_VALID_MIN_LIMIT", "600,400");
        int nContPicMinLimit[] = CMyString.splitToInt(sContPicMinLimit, ",");

		int nAppPicMinWidth = _context.getAttribute("MinWidth", nAppPicMinLimit[0]);
		int nAppPicMinHeight = _context.getAttribute("MinHeight", nAppPicMinLimit[1]);
		int nContPicMinWidth = _context.getAttribute("MinWidth", nContPicMinLimit[0]);
		int nContPicMinHeight = _context.getAttribute("MinHeight", nContPicMinLimit[1]);
		if(!CMyString.isEmpty(sOnlyFrom)) {
			if(FROM_APPENDIX.equalsIgnoreCase(sOnlyFrom)) { //仅来自附件中获取
				getAppendixImages(m_oDocument, nNum, nAppPicMinWidth, nAppPicMinHeight, images);
			} else { //仅来自正文中获取
				getContentImages(m_oDocument, nNum, nContPicMinWidth, nContPicMinHeight, images);
			}
			//无论如何，添加完毕返回
			return images;
		}
		// Without OnlyFrom, content goes first only when FirstFrom equals "content"; any other or
		// empty value puts appendices first. The second source is tried only if the first left
		// fewer than nNum images, and because each collector stops at nNum, the combined list
		// never exceeds nNum.
		if(!CMyString.isEmpty(sFirstFrom) && FROM_CONTENT.equalsIgnoreCase(sFirstFrom)) {
			//从正文中获取 图片
			getContentImages(m_oDocument, nNum, nContPicMinWidth, nContPicMinHeight, images);
			//如果不够则从附件中添加
			if(images.size()<nNum)
				getAppendixImages(m_oDocument, nNum, nAppPicMinWidth, nAppPicMinHeight, images);
		}else {
			//从附件中获取图片
			getAppendixImages(m_oDocument, nNum, nAppPicMinWidth, nAppPicMinHeight, images);
			if(images.size()<nNum)
				getContentImages(m_oDocument, nNum, nContPicMinWidth, nContPicMinHeight, images);
		}
		return images;
		
	}
	
	/**
	 * 获取附件列表里满足一定条件的图片。
	 * @param _document 本文对象
	 * @param _num 需要图片集的数量 
	 * @param _minWidth 图片有效的最小宽度
	 * @param _minHeight 图片有效的最小高度
	 * @param _images 当前已经获取的图片集 
	 * @return
	 */
	public static DefaultObjs getAppendixImages(Document _document, int _num, int _minWidth, int _minHeight,
								DefaultObjs _images) throws WCMException{
		AppendixMgr appendixMgr = (AppendixMgr) DreamFactory.createObjectById("AppendixMgr");
		Appendixes aApps = appendixMgr.getAppendixes(_document, 20);
		int currSize = _images.size();
		// Stops at the end of the appendix list or once the collection holds _num entries.
		// currSize is re-read after each add because addImage can return without adding when
		// setting a property fails.
		for(int i = 0; i < aApps.size() && currSize < _num; i++) {
			Appendix appendix = (Appendix) aApps.getAt(i);
			// The stored appendix file name is what gets validated and recorded, and the appendix
			// description becomes the image caption.
			String sName = appendix.getFile();
			if (isValid(sName, _minWidth, _minHeight)) {
				String sDesc = appendix.getDesc();
				addImage(sName, sDesc, _images);
				currSize = _images.size();
			}
		}
		return _images;
	}

	/**
	 * 获取文档正文中满足一定条件的图片。
	 * @param _document 本文对象
	 * @param _num 正文图片集的数量 
	 * @param _minWidth 图片有效的最小宽度
	 * @param _minHeight 图片有效的最小高度
	 * @param _images 当前已经获取的图片集 
	 * @return
	 */	
	public static DefaultObjs getContentImages(Document _document, int _num, int _minWidth, int _minHeight,
														DefaultObjs _images) {
		String sHtmlContent = _document.getHtmlContent();
		return getContentImages(sHtmlContent, _num, _minWidth, _minHeight, _images);
	}
	
	/**
	 * 获取HTML正文中满足一定条件的图片。
	 * @param sHtmlContent HTML正文内容
	 * @param _num 正文图片集的数量 
	 * @param _minWidth 图片有效的最小宽度
	 * @param _minHeight 图片有效的最小高度
	 * @param _images 当前已经获取的图片集 
	 * @return
	 */
	private static DefaultObjs getContentImages(String sHtmlContent, int _num, int _minWidth, int _minHeight,
			DefaultObjs _images) {
        // Null or empty content leaves the collection unchanged.
        if (CMyString.isEmpty(sHtmlContent)) {
        	return _images;
        }   
        
        // Group 1 captures a double-quoted src value. The (?is) flags make matching
        // case-insensitive and let a tag span lines. For src="" the optional group is null, and
        // that case is skipped below.
        String sReg = "(?is)<img\\b[^>]*\\bsrc=\"([^\"]+)?\"[^>]*?>";
    	Pattern pattern = Pattern.compile(sReg);
		
		// Matched against each img tag found by the src pattern, so a title is only ever taken
		// from the same tag as its src.
		String sTitleReg = "(?is)<img\\b[^>]*\\btitle=\"([^\"]+)?\"[^>]*?>";
		Pattern titlePattern = Pattern.compile(sTitleReg);
		
		Matcher matcher = pattern.matcher(sHtmlContent);
		String sImageName = null;
		String sImageTitle = null;
		String sImageTag = null;
		// The counter starts at the current size, so _num counts images already collected from the
		// other source too.
		int i = _images.size();		
		while ( matcher.find() && i < _num ) {
			sImageName = matcher.group(1);
			// Tags with a blank src are skipped and do not count toward _num.
			if (sImageName == null || sImageName.trim().length() == 0)
				continue;
			
			//去掉文件全路径
			int nPos = sImageName.lastIndexOf("/");
			if (nPos < 0)
				nPos = sImageName.lastIndexOf("\\");
			if (nPos >= 0)
				sImageName = sImageName.substring(nPos + 1);
			
			// Files that fail the size and path check are skipped without being counted.
			if( !isValid(sImageName, _minWidth, _minHeight) )
				continue;
			
			sImageTag = matcher.group(0);
			Matcher titleMatcher = titlePattern.matcher(sImageTag);
			
			//由于title可以不设置，如果未设置title属性，直接设置空图片说明.
			sImageTitle = "";
			// A tag without a title attribute keeps the empty description set just above.
			if (titleMatcher.find()) {
				sImageTitle = titleMatcher.group(1);
			}
			addImage(sImageName, sImageTitle, _images);
			i++;
		}
		return _images;
	}

	/**
	 * Wraps the name and caption in a DefaultObj with the properties FileName and FileDesc,
	 * turning a null caption into "". If setting a property fails, nothing is added, and the
	 * failure is logged only at debug level.
	 */
	private static void addImage(String sImageName, String sImageTitle, DefaultObjs _currimages){
		DefaultObj obj = new DefaultObj();
		String sImageDesc = CMyString.showNull( sImageTitle, "");
		try {
			obj.setProperty("FileName", sImageName, false);
			obj.setProperty("FileDesc", sImageDesc, false);
		} catch (WCMException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("设置正文中图片的文件名属性出现异常", e);
			}
			return;
		}
		// The id is the 1-based position in the collection: when two images are already present,
		// the new one gets id 3.
		obj.setId(_currimages.size() + 1);
		obj.setAddMode(false);
		try {
			_currimages.addElement(obj);
		} catch (WCMException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("设置正文中图片的文件名属性出现异常", e);
			}
		}
	}
	
	/**
	 * 判断当前文件名是否合法， 文件路径是否存在或者可以访问， 图片大小是否大于_minWidth、_minHeight
	 * @param sFileName
	 * @return 
	 */
	private static boolean isValid(String sFileName, int _minWidth, int _minHeight) {
		/* 判断是否是有效的图片文件 */
		String sSrcFilePathName = null;
		try {
			// The file name is mapped by FilesMan to a directory, and the name is appended to form
			// the full path. A mapping failure makes the file count as invalid instead of raising
			// an error.
			sSrcFilePathName=FilesMan.getFilesMan().mapFilePath(sFileName, 0) + sFileName;
		} catch (WCMException ex) {
			if (logger.isDebugEnabled()) {
				logger.debug("根据文件名["+sFileName+"]获取文件路径出现异常！", ex);
			}
			return false;
		}
		return FileHelper.validImageFile(sSrcFilePathName, _minWidth, _minHeight);
	}
	
}
