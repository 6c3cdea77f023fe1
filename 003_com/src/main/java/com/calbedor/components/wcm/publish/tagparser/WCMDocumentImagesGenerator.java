/*
 * Collects a document's qualifying images into a DefaultObjs list, each entry holding FileName and
 * FileDesc properties. Images come from the document's appendix files, from <img> tags in its HTML
 * content, or both. Every candidate passes isValid, which maps the bare file name to a storage
 * path and checks it against a minimum width and height. The limits come from system configuration
 * and are overridden by the tag's MinWidth and MinHeight attributes. Each collector stops once the
 * shared list holds maxNum entries, so a second collector only fills the remaining slots.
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
	private static Logger logger = Logger
			.getLogger(WCMDocumentImagesGenerator.class);
	
	public static final String FROM_CONTENT = "content", FROM_APPENDIX = "appendix";
	
	public static final int MIN_WIDTH = 100, MIN_HEIGHT = 100;
	
	public static DefaultObjs getImagesFromHtmlContent(
			PublishTagContext context, String htmlContent, int maxNum)
			throws WCMException {
		// The config value is split on commas into width then height; with the default "600,400",
		// minvalid is {600, 400}, and a MinWidth or MinHeight tag attribute replaces the matching
		// entry.
		int[] minvalid = CMyString.splitToInt(ConfigServer.getServer()
				.getSysConfigValue("DOCCONTENTPIC_VALID_MIN_LIMIT",
						"600,400"), ",");
		return getImagesFromHtmlContent(htmlContent, maxNum,
						context.getAttribute("MinWidth", minvalid[0]),
						context.getAttribute("MinHeight", minvalid[1]));
	}
	
	public static DefaultObjs getImagesFromHtmlContent(String htmlContent,
			int maxNum) throws WCMException {
		int[] minvalid = CMyString.splitToInt(ConfigServer.getServer()
				.getSysConfigValue("DOCCONTENTPIC_VALID_MIN_LIMIT",
						"600,400"), ",");
		return getImagesFromHtmlContent(htmlContent, maxNum, minvalid[0], minvalid[1]);
	}
	
	public static DefaultObjs getImagesFromHtmlContent(String htmlContent,
			int maxNum, int minWidth, int minHeight) throws WCMException {
		DefaultObjs docImages = new DefaultObjs(null);
		docImages.setPageSize(20);
		return getContentImages(htmlContent, maxNum, minWidth, minHeight, docImages);
	}
	
	public static DefaultObjs getDocumentImages(PublishTagContext context,
			Document doc, int maxNum) throws WCMException {
		String firstFrom = context.getAttribute("FirstFrom");
		String onlyFrom = context.getAttribute("OnlyFrom");
		
		DefaultObjs docImages = new DefaultObjs(null);
		docImages.setPageSize(20);
		
		// Appendix images default to no size limit ("0,0") while content images default to
		// 600x400; a MinWidth or MinHeight attribute on the tag overrides both pairs with the same
		// value.
		int[] appendix = CMyString.splitToInt(ConfigServer.getServer()
				.getSysConfigValue("DOCPICAPPENDIX_VALID_MIN_LIMIT", "0,0"), ",");
		int[] content = CMyString.splitToInt(ConfigServer.getServer()
				.getSysConfigValue("DOCCONTENTPIC_VALID_MIN_LIMIT", "600,400"), ",");
		int minWidthA = context.getAttribute("MinWidth",
				appendix[0]);
		int minHeightA = context.getAttribute("MinHeight",
				appendix[1]);
		int minWidthC = context.getAttribute("MinWidth",
				content[0]);
		int minHeightC = context.getAttribute("MinHeight",
				content[1]);
		
		// OnlyFrom="appendix" (any case) reads only appendixes, and any other non-empty OnlyFrom
		// reads only content. Otherwise FirstFrom="content" puts content first, and any other
		// value reads appendixes first. The second source runs only while fewer than maxNum images
		// were found: with maxNum 3 and two appendix hits, content adds at most one.
		if(!CMyString.isEmpty(onlyFrom)){
			if(FROM_APPENDIX.equalsIgnoreCase(onlyFrom)){
				getAppendixImages(doc, maxNum, minWidthA, minHeightA, docImages);
			}else{
				getContentImages(doc, maxNum, minWidthC, minHeightC, docImages);
			}
		}else{
			if(!CMyString.isEmpty(firstFrom) && FROM_CONTENT.equalsIgnoreCase(firstFrom)){
				getContentImages(doc, maxNum, minWidthC, minHeightC, docImages);
				if(docImages.size() < maxNum){
					getAppendixImages(doc, maxNum, minWidthA, minHeightA, docImages);
				}
			}else{
				getAppendixImages(doc, maxNum,  minWidthA,
						minHeightA, docImages);
				if(docImages.size() < maxNum){
					getContentImages(doc, maxNum, minWidthC, minHeightC, docImages);
				}
			}
		}
		return docImages;
	}

	public static DefaultObjs getAppendixImages(Document doc, int maxNum,
			int minWidth, int minHeight, DefaultObjs docImages)
			throws WCMException {
		AppendixMgr am = (AppendixMgr) DreamFactory
				.createObjectById("AppendixMgr");
		Appendixes appds = am.getAppendixes(doc, 20);
		// Counting starts from the list's current size, so images added by the other source count
		// toward maxNum.
		int size = docImages.size();
		for (int i = 0; i < appds.size() && size < maxNum; i++) {
			Appendix appd = (Appendix) appds.getAt(i);
			String fileStr = appd.getFile();
			if (!isValid(fileStr, minWidth, minHeight)) {
				continue;
			}
			addImage(fileStr, appd.getDesc(), docImages);
			size = docImages.size();
		}
		return docImages;
	}

	public static DefaultObjs getContentImages(Document doc, int maxNum,
			int minWidth, int minHeight, DefaultObjs docImages) {
		String htmlContent = doc.getHtmlContent();
		return getContentImages(htmlContent, maxNum, minWidth, minHeight, docImages);
	}
	
	private static DefaultObjs getContentImages(String htmlContent, int maxNum,
			int minWidth, int minHeight, DefaultObjs docImages){
		if(CMyString.isEmpty(htmlContent)){
			return docImages;
		}
		// Only double-quoted src values are captured, and an empty src="" leaves group 1 null so
		// the tag is skipped. The title pattern is later run on the single matched tag, so a title
		// from another tag is never taken.
		Pattern pattern = Pattern.compile(
				"(?is)<img\\b[^>]*\\bsrc=\"([^\"]+)?\"[^>]*?>");
		Pattern titlePattern = Pattern.compile(
				"(?is)<img\\b[^>]*\\btitle=\"([^\"]+)?\"[^>]*?>");
		Matcher matcher = pattern.matcher(htmlContent);
		String tmp = null, desc = null;
		
		int size = docImages.size();
		while (matcher.find() && size < maxNum) {
			tmp = matcher.group(1);
			if (tmp == null || tmp.trim().length() == 0) {
				continue;
			}
			// Reduces the src to its last path segment, trying '/' first and then '\', so
			// "upload/2/pic.jpg" becomes "pic.jpg".
			int j = tmp.lastIndexOf("/");
			if (j < 0) {
				j = tmp.lastIndexOf("\\");
			}
			if (j >= 0) {
				tmp = tmp.substring(j + 1);
			}
			if (!isValid(tmp, minWidth, minHeight)) {
				continue;
			}
			Matcher titleMatcher = titlePattern.matcher(matcher.group(0));
			desc = "";
			if (titleMatcher.find()) {
				desc = titleMatcher.group(1);
			}
			addImage(tmp, desc, docImages);
			size++;
		}
		return docImages;
	}
	
	private static void addImage(String fileName, String description,
			DefaultObjs docImages) {
		DefaultObj ic1 = new DefaultObj();
		description = CMyString.showNull(description, "");
		// If either property cannot be set, the image is dropped and the exception is logged only
		// at debug level.
		try {
			ic1.setProperty("FileName", fileName, false);
			ic1.setProperty("FileDesc", description, false);
		} catch (WCMException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("设置正文中图片的文件名属性出现异常", e);
			}
			return;
		}
		// The id is the entry's 1-based position in the list.
		ic1.setId(docImages.size() + 1);
		ic1.setAddMode(false);
		try {
			docImages.addElement(ic1);
		} catch (WCMException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("设置正文中图片的文件名属性出现异常", e);
			}
		}
	}

	private static boolean isValid(String fileName, int minWidth, int minHeight) {
		try {
			// A WCMException while mapping the path makes the file count as invalid instead of
			// aborting the collection.
			String filePath = FilesMan.getFilesMan().mapFilePath(
					fileName, 0)
					+ fileName;
			return FileHelper.validImageFile(filePath,	minWidth, minHeight);
		} catch (WCMException e1) {
			if (logger.isDebugEnabled()) {
				logger.debug("根据文件名[" + fileName + "]获取文件路径出现异常！", e1);
			}
			return false;
		}
	}
}
