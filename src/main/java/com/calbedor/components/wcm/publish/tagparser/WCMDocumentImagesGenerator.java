/*
 * Collects up to maxSize picture entries for a document, each a file name plus description, from
 * its picture attachments, from img tags in its HTML body, or from both in a chosen order.
 * getDocumentImages picks the sources from the tag's OnlyFrom and FirstFrom attributes and, when
 * the first source falls short, lets the second add only the missing entries. Both gatherers
 * append to one shared DefaultObjs and count its size toward maxSize. Each candidate must exist on
 * disk at its mapped path and meet the minimum size before addImage turns it into an entry.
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
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class WCMDocumentImagesGenerator {
	private static Logger logger = Logger
			.getLogger(WCMDocumentImagesGenerator.class);

	/**
	 * 从正文获取图片
	 */
	public static final String FROM_CONTENT = "content";
	/**
	 * 从附件获取图片
	 */
	public static final String FROM_APPENDIX = "appendix";
	/**
	 * 图片最小宽度
	 */
	public static final int MIN_WIDTH = 100;

	/**
	 * 图片最小高度
	 */
	public static final int MIN_HEIGHT = 100;

	/**
	 * 获取文档的图片（来自附件或正文）
	 * @param publishContext :当前页面上下文
	 * @param doc : 文档对象
	 * @param maxSize ： 数量大小
	 * @return DefaultObjs 处理后的结果
	 * @throws WCMException
	 */
	public static DefaultObjs getDocumentImages(PublishTagContext publishContext,Document doc,int maxSize) throws WCMException{
		String firstFrom = publishContext.getAttribute("FirstFrom");
		String onlyFrom = publishContext.getAttribute("OnlyFrom");
		// One result list is shared by both sources, so the order in which they run decides the
		// order of the images.
		DefaultObjs resultImgs = new DefaultObjs(null);
		//默认分页大小为20
		resultImgs.setPageSize(20);
		
		// The attachment and body limits have different configured defaults ("0,0" and "600,400"),
		// but the same MinWidth and MinHeight attributes override both.
		int[] appendixLimit = CMyString.splitToInt(ConfigServer.getServer().getSysConfigValue("DOCPICAPPENDIX_VALID_MIN_LIMIT","0,0") ,",");
		int[] contentLimit = CMyString.splitToInt(ConfigServer.getServer().getSysConfigValue("DOCCONTENTPIC_VALID_MIN_LIMIT","600,400") ,",");

		int appendixImageWidth = publishContext.getAttribute("MinWidth", appendixLimit[0]);
		int appendixImageHeight = publishContext.getAttribute("MinHeight", appendixLimit[1]);
		int contentImageWidth = publishContext.getAttribute("MinWidth", contentLimit[0]);
		int contentImageHeight = publishContext.getAttribute("MinHeight", contentLimit[1]);
		
		// With OnlyFrom set, only the value "appendix" (in any case) selects attachments; any
		// other non-empty value selects the body.
		if (!CMyString.isEmpty(onlyFrom)) {
			if (FROM_APPENDIX.equalsIgnoreCase(onlyFrom))
				getAppendixImages(doc, maxSize, appendixImageWidth, appendixImageHeight, resultImgs);
			else
				getContentImages(doc, maxSize, contentImageWidth, contentImageHeight, resultImgs);
		} else {
			// Attachments come first unless FirstFrom is "content"; the second source runs only to
			// fill the gap, e.g. maxSize 5 with 3 body images lets at most 2 attachments be added.
			if (!CMyString.isEmpty(firstFrom) && FROM_CONTENT.equalsIgnoreCase(firstFrom)) {
				getContentImages(doc, maxSize, contentImageWidth, contentImageHeight, resultImgs);
				if (resultImgs.size() < maxSize) {
					getAppendixImages(doc, maxSize, appendixImageWidth, appendixImageHeight, resultImgs);
				}
			} else {
				getAppendixImages(doc, maxSize, appendixImageWidth, appendixImageHeight, resultImgs);
				if (resultImgs.size() < maxSize) {
					getContentImages(doc, maxSize, contentImageWidth, contentImageHeight, resultImgs);
				}
			}
		}
		return resultImgs;
	}

	/**
	 * 获取附件Image集合
	 * @param doc ：对象
	 * @param maxSize : 图片数量大小
	 * @param minWidth : 图片最小宽度
	 * @param minHeight ： 图片最小高度
	 * @param resultImgs ：过滤后的集合
	 * @return DefaultObjs
	 * @throws WCMException
	 */
	private static DefaultObjs getAppendixImages(Document doc, int maxSize,
			int minWidth, int minHeight, DefaultObjs resultImgs) throws WCMException {
		//获取相关附件表对象
		Appendixes appendixes = ((AppendixMgr) DreamFactory.createObjectById("AppendixMgr")).getAppendixes(doc,20);
		String imgFName = null;
		int currSize = resultImgs.size();
		//在所有附件中遍历和过滤须要的数据
		for (int i = 0; i < appendixes.size() && currSize < maxSize; i++) {
			// Only picture attachments (type 20) are fetched, and the loop stops as soon as the
			// shared list reaches maxSize.
			Appendix appendix = (Appendix) appendixes.getAt(i);
			imgFName = appendix.getFile();
			if (isValid(imgFName, minWidth, minHeight)) {
				addImage(imgFName, appendix.getDesc(), resultImgs);
				currSize = resultImgs.size();
			}
		}
		return resultImgs;
	}

	/**
	 * 获取正文中的image集合
	 * @param doc
	 * @param maxSize
	 * @param minWidth
	 * @param minHeight
	 * @param resultImgs
	 * @return DefaultObjs
	 */
	private static DefaultObjs getContentImages(Document doc, int maxSize,
			int minWidth, int minHeight, DefaultObjs resultImgs) {
		String content = doc.getHtmlContent();
		// An empty or blank body adds nothing; the caller ignores the return value and reads the
		// shared list.
		if (content == null || content.trim().equals("")) {
			return null;
		}
		//获取Image标签的正则表达式
		Pattern srcPatter = Pattern
				.compile("(?is)<img\\b[^>]*\\bsrc=\"([^\"]+)?\"[^>]*?>");
		// The title is searched only within the img tag that matched, so a title from a different
		// tag is never used.
		Pattern titlePatter = Pattern
				.compile("(?is)<img\\b[^>]*\\btitle=\"([^\"]+)?\"[^>]*?>");
		Matcher srcMatcher = srcPatter.matcher(content);
		Matcher titleMatcher = null;
		String imgFName = null;
		String title = null;
		String tmp = null;
		int currSize = resultImgs.size();
		while (srcMatcher.find() && currSize < maxSize) {
			imgFName = srcMatcher.group(1);
			if (imgFName == null || imgFName.trim().length() == 0)
				continue;
			//获取文件名
			int fileNameBegin = imgFName.lastIndexOf("/");
			// Only the last path segment is kept, split on '/' or else '\', e.g. "../pic/a.jpg"
			// gives "a.jpg", which is then looked up under its mapped directory.
			if (fileNameBegin < 0)
				fileNameBegin = imgFName.lastIndexOf("\\");
			if (fileNameBegin >= 0)
				imgFName = imgFName.substring(fileNameBegin + 1);
			if (!isValid(imgFName, minWidth, minHeight))
				continue;
			titleMatcher = titlePatter.matcher(srcMatcher.group(0));
			title = null;
			if (titleMatcher.find())
				title = titleMatcher.group(1);
			addImage(imgFName, title, resultImgs);
			// Each accepted image counts toward maxSize in this loop.
			currSize++;
		}
		return resultImgs;
	}

	/**
	 * 添加新的ImageObj到结果集
	 * @param imgFName ：图片名称
	 * @param imgDesc  ：图片描述
	 * @param resultImgs : 返回集合
	 */
	private static void addImage(String imgFName, String imgDesc,
			DefaultObjs resultImgs) {
		DefaultObj imgObj = new DefaultObj();

		// A missing description is stored as "".
		imgDesc = CMyString.showNull(imgDesc, "");
		try {
			imgObj.setProperty("FileName", imgFName, false);
			imgObj.setProperty("FileDesc", imgDesc, false);
		} catch (WCMException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("设置正文中图片的文件名属性出现异常", e);
			}
			// If a property cannot be set, the image is left out and the failure is logged only at
			// debug level.
			return;
		}
		// Ids are 1-based positions in the result list at the time of adding.
		imgObj.setId(resultImgs.size() + 1);
		imgObj.setAddMode(false);
		try {
			resultImgs.addElement(imgObj);
		} catch (WCMException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("设置正文中图片的文件名属性出现异常", e);
			}
		}
	}

	/**
	 * 判断图片是否满足定制大小
	 * @param fileName : 名称
	 * @param minWidth : 最小宽度
	 * @param minHeight : 最小高度
	 * @return boolean
	 */
	private static boolean isValid(String fileName, int minWidth, int minHeight) {
		String fullPath = null;
		try {
			//获取该文件的绝对路径
			fullPath = FilesMan.getFilesMan().mapFilePath(fileName,0) + fileName;
		} catch (WCMException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("根据文件名[" + fileName + "]获取文件路径出现异常！", e);
			}
			// A file whose path cannot be mapped counts as not valid, so it is skipped instead of
			// failing the whole lookup.
			return false;
		}
		return CMyFile.validImageFile(fullPath, minWidth, minHeight);
	}
}
