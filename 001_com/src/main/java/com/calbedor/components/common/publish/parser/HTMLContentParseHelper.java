/*
 * Rewrites the image references in a published content's HTML body and copies the referenced files
 * next to the published page. makeHTMLContentParsed first computes one or more path prefixes:
 * image-site URLs when image splitting is on, otherwise an absolute or relative path.
 * parseHTMLContent then walks the configured tag and attribute pairs, resolves each referenced
 * file, sets the attribute to prefix plus file name and collects the absolute paths.
 * distributionHTMLContentFiles copies those collected files to the content's local path and, when
 * not previewing, distributes them. The tag names and attribute names come from init configuration
 * and are cached in static arrays.
 */
package com.calbedor.components.common.publish.parser;

import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishSyncGlobalTuner;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.metadata.publish.WCMTagParserViewData;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FileHelper;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.html.HtmlElement;
import com.calbedor.infra.util.html.HtmlElementFinder;
import com.calbedor.infra.util.html.HtmlUtil;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;
import com.calbedor.wcm.publish.ImgFileParserHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class HTMLContentParseHelper {

	private static Logger logger = Logger.getLogger(HTMLContentParseHelper.class);

	/**
	 * Parallel arrays: the tag at index i is read through the attribute at index i; null means not
	 * configured or not read yet.
	 */
	private static String[] HTML_TAG_NAMES = null;
	private static String[] HTML_TAG_SRCS = null;


	/**
	 * 
	 * 
	 * 尝试分析文档相关的图片内容信息:用来处理html格式的正文中的相关图片问题
	 * 
	 * 分析HTML正文中的图片元素，找到其中的图片文件名，使用文档输出路径对这个文件名进行替换
	 * 
	 * 注意：将产生因为图片文件名相同而出现的命名冲突问题
	 * 
	 * @param _context
	 *            PublishTagContext
	 * 
	 * @param _sHTMLContent
	 *            通过分析得到的页面元素 content
	 * 
	 * @return String 返回处理过后的文档正文内容。
	 * 
	 * @exception WCMException
	 */
	public String makeHTMLContentParsed(
			PublishTagContext _context, 
			String _sHTMLContent)
			throws WCMException {
		
		IPublishContent content = (IPublishContent) _context.getUpperHost();
		String[] pImgPathPre = makeImgPrePath(_context, content);
		
		// Output list that parseHTMLContent fills with the absolute paths of images it rewrote.
		ArrayList<String> lNeedDistributeFiles = new ArrayList<String>(20);
		
		String sResult = parseHTMLContent(
				_context, 
				_sHTMLContent, 
				pImgPathPre,
				lNeedDistributeFiles);
		
		// An empty result skips copying and distribution.
		if( !CMyString.isEmpty(sResult) ) {
			distributionHTMLContentFiles(
					lNeedDistributeFiles, 
					content,
					_context
			);
		}
		
		return sResult;
	}
	

	/**
	 * 计算HTML正文中图片路径的前缀，启用图片分流时可能有多个.
	 */
	private String[] makeImgPrePath(
			PublishTagContext _context, 
			IPublishContent _content) 
			throws WCMException {
		// 当内容正文使用图片站点分流的时候，HTML图片路径前缀为动态url地址值，否则为相对或绝对路径
		
		//按站点停用图片独立URL配置
		boolean bImageURLDisanbledByConfig = false;
		
		int nWebSiteid = _context.getRoot().getId();

        logger.debug("get into IMAGE_INDEPENT_URL_DISABLE_BY_SITEIDS");
		
		String imageUrlFilterBySiteIds = 
				 ConfigServer.getServer().getSysConfigValue("IMAGE_INDEPENT_URL_DISABLE_BY_SITEIDS", "");
		
		// Wrapping both sides in commas forces whole-ID matches: with config "3,15", site 1
		// searches ",1," in ",3,15," and is not disabled, while site 15 is.
		if(("," + imageUrlFilterBySiteIds + ",").indexOf("," + String.valueOf(nWebSiteid)+ ",") >= 0) {
			bImageURLDisanbledByConfig = true;
		}
		
		boolean bStartImagesSite = "TRUE".equalsIgnoreCase(ConfigServer
				.getServer().getSysConfigValue("START_IMAGE_SITE", "false"));

    
		// 支持图片发布到不同域名下
		// 获取图片服务器的个数
		// START_IMAGE_SITE : 是否启动分流
		if (bStartImagesSite && !_context.isPreview() && !bImageURLDisanbledByConfig) {
			String sImageSiteCount = ConfigServer.getServer().getSysConfigValue("IMAGE_SITE_COUNT", "1");
			// A non-numeric IMAGE_SITE_COUNT throws NumberFormatException here.
			int nImageSiteCount = Integer.parseInt(sImageSiteCount);
			// 生成一组图片站点url : 完整数据路径
			return convertURL2ImageURL( 
					PublishPathCompass.calFullDataPath(_content, false),
					nImageSiteCount);
		}

		// 应用静态图片路径
		String sImagePath1 = _context.getPathCompass().getAbsoluteHttpPath(_content.getRealHome());
		String sImagePath2 = PublishPathCompass.calSubDirectory(_content, false);
		String sImagePath = sImagePath1 + sImagePath2;


		// 要求使用绝对路径时，图片也使用绝对路径
		if (_context.getAttribute("UrlIsABS", false)) {
			if(_context.isPreview()) {
				return new String[] {_context.getPathCompass().getPreviewHttpPath(_content.getRealHome()) + sImagePath2 };
			}	
			return new String[] { sImagePath };
		}

		// ... 在发布时应用相对路径文件
		return new String[] {
				HtmlUtil.calRelativePath(sImagePath, _context.getPageHttpPath()) };
	}
	

	
	


	/*
	 * 图片独立成为可以负载均衡的动态url地址
	 * 
	 * @param _sContentFullDataPath 内容的完整数据路径
	 * 
	 * @param _nCount 图片站点个数
	 * 
	 * @return String[] 生成不同路径的url
	 */
	private static String[] convertURL2ImageURL(String _sContentFullDataPath,
			int _nCount) throws WCMException {
		String sImgSitePre = ConfigServer.getServer().
        getSysConfigValue("IMAGE_SITE_PRE", "images");
		String sImgMainDomain = ConfigServer.getServer().
        getSysConfigValue("IMAGE_SITE_MAIN_DOMAIN", "media-host.example");
		
		// The array has one URL per image site.
		String[] pResult = new String[_nCount];

		// When IMAGE_PUBLISH_IN52 is true, a count of 3 with prefix "images" gives images1,
		// images2, images3; otherwise it gives images, images1, images2, all under the configured
		// main domain.
		if ("TRUE".equalsIgnoreCase(ConfigServer.getServer().
                getSysConfigValue("IMAGE_PUBLISH_IN52", "FALSE"))) {
			// 生成 image1.... imageN 路径
        
			for (int i = 0; i < _nCount; i++) {
				pResult[i] = "http://" + sImgSitePre + (i + 1) + "."
						+ sImgMainDomain + "/"
						+ _sContentFullDataPath;
			}
		} else {
			// 生成 image, image1.... image(N-1) 路径
			pResult[0] = "http://" + sImgSitePre + "."
					+ sImgMainDomain + "/"	+ _sContentFullDataPath;
			for (int i = 1; i < _nCount; i++) {
				pResult[i] = "http://" + sImgSitePre + i + "."
						+ sImgMainDomain + "/" + _sContentFullDataPath;
			}
		}

		return pResult;
	}
	
	

	/**
	 * 将正文中引用的图片复制到内容的发布目录并分发:得到的新的图片路径
	 */
	private	static void distributionHTMLContentFiles(
			List<String> _listFiles, 
			IPublishContent _publishContent, 
			PublishTagContext _context) {
		try {

			// CHECK_DST_EXISTS defaults to "1", so existing target files are skipped unless it is
			// set to another value.
			boolean bCheckDstExists = "1".equalsIgnoreCase(
					ConfigServer.getServer().getSysConfigValue("CHECK_DST_EXISTS", "1")
			);
			List<String> listFiles = _listFiles;

			int nSize = listFiles.size();
			
			if (nSize <= 0) {
				return;
			}
			
			boolean bIsPreview = _context.isPreview();
			
			PublishPathCompass compass = _context.getPathCompass();
			
			IPublishFolder oldFolder = _publishContent.getFolder();
			
			// The folder is switched to the content's real home so getLocalPath and distributeFile
			// resolve against it, and is set back after the loop.
			_publishContent.setFolder(_publishContent.getRealHome());
			
			// 使用自身内容文档的路径
			for (int i = 0; i < nSize; i++) {

				String sSrcFilePathName = listFiles.get(i);

				// Source files that no longer exist are skipped silently.
				if (!CMyFile.fileExists(sSrcFilePathName)) {
					// 源文件不存在
					continue;
				}

				String sFileName = CMyFile.extractFileName(sSrcFilePathName);
				
				String sLocalPath = compass.getLocalPath(_publishContent, bIsPreview);
					
				String sDstFile = sLocalPath + sFileName;

				// 配置要求检测目标文件时，已存在则跳过
				
				if (bCheckDstExists && CMyFile.fileExists(sDstFile)) {
					
					continue;

				}
				
				// The target directory is created if needed before copying.
				PublishSyncGlobalTuner.insureLocalPathExists(sLocalPath);
		
				CMyFile.copyFile(sSrcFilePathName, sDstFile);
				
				// 预览状态下不发布
				
				if(!bIsPreview) {
					
					_context.getFileDistributeShip().distributeFile(
							sSrcFilePathName, 
							_publishContent, 
							null, 
							true
					);
				}
			}
			
			// 还原之前的发布内容的栏目属性
			_publishContent.setFolder(oldFolder);
		} catch (Exception ex) {
			// Failures are logged and added to the page error log instead of being rethrown, so
			// publishing goes on.
			String sErrorDesc = I18NMessage.get(WCMTagParserViewData.class, "WCMTagParserViewData.label13","发布") 
					+ _publishContent + I18NMessage.get(WCMTagParserViewData.class, "WCMTagParserViewData.label14","的HTML正文图片失败！");
			logger.error(sErrorDesc, ex);
			_context.getPageContext().addErrorLog(
					0,
					sErrorDesc, ex);

		}
	}

	/**
	 * 分析文档相关的图片内容信息:用来处理html格式的正文中的相关图片问题
	 * 注意：将产生因为图片文件名相同而出现的命名冲突问题
	 * 
	 * @param _context
	 *            PublishTagContext
	 * 
	 * @param _sHTMLContent
	 *            通过分析得到的页面元素 content
	 * 
	 * @param _pImgSrcPre
	 *            通过分析得到的页面元素 图片元素的路径前缀
	 * 
	 * @param _lNeedDistributeImgeFiles
	 *            List 需要发布到本地的图片文件列表
	 * 
	 * @return String 返回处理过后的文档正文内容。
	 * 
	 * @exception WCMException
	 */
	private static String parseHTMLContent(
			PublishTagContext _context, 
			String _sHTMLContent,
			String[] _pImgSrcPre, 
			List<String> _lNeedDistributeImgeFiles)
			throws WCMException {
		
		String sResult = _sHTMLContent;
		
		String[] arTagName = getTagNames();
		
		String[] arTagSrcName = getTagSrcs();

		// If either tag list is not configured, the HTML is returned unchanged.
		if (arTagName == null || arTagSrcName == null) {
			return _sHTMLContent;
		}
		
		int nTagSize = arTagName.length>arTagSrcName.length?arTagName.length:arTagSrcName.length;
		
		try {
			int nImageSrcPreIndex = 0;
			// Each pass parses the output of the previous pass, so rewrites from earlier tags
			// carry over.
			for (int nTagIndex = 0; nTagIndex < nTagSize; nTagIndex++) {
				String currTagName = arTagName[nTagIndex];
			
				String currTagSrcName = arTagSrcName[nTagIndex];					
				///////////////////////////////////////////////////////////////////
				// 利用 HTML元素查找器查找发布页面中包含的图片信息
				///////////////////////////////////////////////////////////////////
				HtmlElementFinder imgFinder = new HtmlElementFinder(sResult);			
				HtmlElement element;
				while ((element = imgFinder.findNextElement(currTagName, true)) != null) {
					//////////////////////////////////////////
					// 处理匹配的Ｈｔｍｌ元素
					//////////////////////////////////////////
					String sFileName = element.getAttributeValue(currTagSrcName);
					// An element with no source value, or a value that fails the FilesMan check,
					// is written back unchanged.
					if (sFileName == null || sFileName.length() == 0) {
						imgFinder.putElement(element);
						continue;
					}
					if (!FilesMan.isValidFile(sFileName, "W0")) {
						imgFinder.putElement(element);
						continue;
					}
					// Keeps only the last path segment: "upload/x/a.gif" becomes "a.gif", while
					// "/a.gif" (slash at index 0) stays as is.
					int nPos = sFileName.lastIndexOf('/');
					if (nPos > 0) {
						sFileName = sFileName.substring(nPos + 1);
					}
					// Prefixes are handed out round robin: with three prefixes, images get 0, 1,
					// 2, 0, and so on; the counter is shared across all tag passes.
					String _sImgSrcPre = _pImgSrcPre[nImageSrcPreIndex++];
					if(nImageSrcPreIndex>=_pImgSrcPre.length){
						nImageSrcPreIndex = 0;
					}
					String sAbsoluteFieldName = "";
					// When Image_Convert_Quality is "true", ImgFileParserHelper resolves and
					// converts the file; otherwise FileHelper resolves it using the InWidth
					// attribute, which defaults to 0.
					if(ConfigServer.getServer().getSysConfigValue("Image_Convert_Quality", "false").trim()
							.equalsIgnoreCase("true")){
						sAbsoluteFieldName = ImgFileParserHelper.makeAbsoluteFilePathAndConvert(sFileName, _context);
					} else {
						sAbsoluteFieldName = FileHelper.makeAbsoluteFilePathOfImage(sFileName, _context.getAttribute("InWidth", 0));
					}
					// The name is taken again from the resolved path, so the rewritten attribute
					// uses the resolved file name.
					sFileName = CMyFile.extractFileName(sAbsoluteFieldName);
					FileStore file = new FileService(sAbsoluteFieldName);
					// A file that does not resolve to an existing file is neither collected nor
					// rewritten.
					if(! file.exists()){
						// 文件不存在,非法
						continue;
					}
					if (_lNeedDistributeImgeFiles != null) {
						// 记录合法的图片文件名
						_lNeedDistributeImgeFiles.add(sAbsoluteFieldName);
					}
					// 只在文件合法时改变发布过后的页面的 元素名
					element.setAttribute(currTagSrcName, _sImgSrcPre + sFileName);
					imgFinder.putElement(element); // 重新输出元素
				}
				sResult = imgFinder.getContent();
			}
		} catch (Exception ex) {
			// Any failure during parsing is wrapped into a WCMException.
			throw new WCMException("构造HTML内容中的图片前缀失败",ex);
		}
		return sResult;
	}
	
	/**
	 * 提取HTML内容中需要对其中的图片进行处理的标签名称
	 * 
	 * @return String[]
	 */
	private static String[] getTagNames() {
		// The split result is cached after the first read; a missing setting returns null without
		// caching, so it is read again on the next call.
		if ( HTML_TAG_NAMES != null ) {
			return HTML_TAG_NAMES;
		}
		// 从初始化配置中读取需要处理的标签名称
		ConfigServer configServer = ConfigServer.getServer();
		String sTagNames = configServer
				.getInitProperty("DOC_HTML_TAG_NAMES");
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
	 * 提取HTML内容中需要对其中的图片进行处理的相应的标签名称的属性名称，主要用于获得相应的图片的路径名称
	 * 
	 * @return String[]
	 */
	private static String[] getTagSrcs() {
		// Same caching rule as getTagNames, applied to DOC_HTML_TAG_SRCS.
		if ( HTML_TAG_SRCS != null ) {
			return HTML_TAG_SRCS;
		}
		
		// 从初始化配置中读取标签的源属性名称
		ConfigServer configServer = ConfigServer.getServer();
		String sTagSrcs = configServer
				.getInitProperty("DOC_HTML_TAG_SRCS");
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
}
