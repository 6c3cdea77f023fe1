/*
 * Rewrites the image and file links in a document's HTML body so that they resolve on the
 * published page, then copies the files the body refers to into the local publish directory and,
 * when not previewing, distributes them to the remote target. The link prefix comes from one of
 * three sources: image-site URLs when that system setting is on and this is not a preview, a
 * relative path from the current page otherwise, or an absolute or preview-server path when the
 * context asks for absolute URLs. The HTMLContent parser kept in the field supplies both the
 * rewritten text and the list of referenced files, so parsing must finish before distribution.
 */
package com.calbedor.components.common.publish.parser;

import com.calbedor.cms.content.HTMLContent;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishSyncGlobalTuner;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.metadata.publish.WCMTagParserViewData;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.html.HtmlUtil;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * 替换正文中的相对路径为图文混排逻辑, 处理Files生成图文混排路径
 *  
 */
public class HTMLContentParseHelper {

	

	private static Logger logger = Logger
			.getLogger(HTMLContentParseHelper.class);	
	/**
	 * 修改后的HTML正文
	 */
	private HTMLContent m_oHTMLContent;
	
	/**
	 * 
	 * @param oCtx PublishTagContext
	 * @param sContent  原HTML正文
	 * @return 解析后的HTML正文
	 * @throws WCMException
	 */
	public String makeHTMLContentParsed(PublishTagContext oCtx,
			String sContent)
			throws WCMException {
		// The tag context's upper host must be a publishable content object; any other host makes
		// this cast throw ClassCastException.
		IPublishContent oDocument = (IPublishContent) oCtx.getUpperHost();
		
		IPublishFolder sRealHome = oDocument.getRealHome();
		String sRootPath = oCtx.getPathCompass().getAbsoluteHttpPath(sRealHome);
		// The document's own subdirectory is appended to its real home folder's HTTP path to form
		// the base URL of its attached files.
		String sSubDirByCriterze = PublishPathCompass.calSubDirectory(oDocument, false);
		
		String sURL2 = sRootPath + sSubDirByCriterze;

		String tpmStart_IMAGE_SITE = ConfigServer.getServer().getSysConfigValue(
				"START_IMAGE_SITE","false");
		// The image-site branch is skipped in preview, so previews always use ordinary relative or
		// preview-server paths.
		if ("TRUE".equalsIgnoreCase(tpmStart_IMAGE_SITE)&&  !oCtx.isPreview()) {
			// 使用图片站点地址作为图文混排路径的前缀
			sContent = getHtmlContentWithImgSitesPre(sContent,
					PublishPathCompass.calFullDataPath(oDocument, false));
		}
		else
		{

			// By default, links become relative. For example, if the files live at /a/b/x/ and the
			// page is under /a/c/, the link is rewritten relative to /a/c/.
			if (!oCtx.getAttribute("UrlIsABS", false)) {
				// 根据当前页面生成的http地址与正文URL的http地址 计算出在当前页面需要使用的相对路径;
				// 用于图文混排正文的正常显示
				sURL2 = HtmlUtil.calRelativePath(sURL2, oCtx.getPageHttpPath());
			} else {
				// 预览时使用预览服务器的地址
				if (oCtx.isPreview())
					sURL2 = oCtx.getPathCompass().getPreviewHttpPath(sRealHome)
							+ sSubDirByCriterze;
			}
			m_oHTMLContent = new HTMLContent(sContent);
			
			// Parsing also records the referenced files, which the distribution step reads back
			// from the same field.
			sContent = m_oHTMLContent.parseHTMLContent(sURL2);
		}
		

		// Files are copied only when the rewritten body is non-empty.
		if (!CMyString.isEmpty(sContent)) {
			// Files复制和分发
			distributionHTMLContentFiles(m_oHTMLContent.getWCMFiles(),
					oDocument, oCtx);
		}
		return sContent;
	}
	
	private String getHtmlContentWithImgSitesPre(String sContent, String sURL2)
			throws WCMException {

		// IMAGE_SITE_COUNT must parse as an integer and be at least 1, because the first URL is
		// always written to index 0.
		int sImageCount = Integer.parseInt(ConfigServer.getServer()
				.getSysConfigValue("IMAGE_SITE_COUNT", "1"));

		String[] sImageUrls = HTMLContentParseHelper.convertURL2ImageURL(sURL2, sImageCount);

		m_oHTMLContent = new HTMLContent(sContent);
		sContent = m_oHTMLContent.parseHTMLContentWihtMultImgPre(sImageUrls);

		return sContent;

	}

	private static String[] convertURL2ImageURL(String sURL, int iCount)
			throws WCMException {

		String sImagePre = ConfigServer.getServer().getSysConfigValue(
				"IMAGE_SITE_PRE", "images");
		String sMainDomain = ConfigServer.getServer().getSysConfigValue(
				"IMAGE_SITE_MAIN_DOMAIN", "media-host.example");
		String sImageUrls[] = new String[iCount];

		// With a count of 3, the hosts become "pre.domain", "pre1.domain" and "pre2.domain", each
		// followed by the same path. The first host has no number.
		sImageUrls[0] = "http://" + sImagePre + "." + sMainDomain + "/" + sURL;
		for (int i = 1; i < iCount; i++) {

			sImageUrls[i] = "http://" + sImagePre + i + "." + sMainDomain
					+ "/" + sURL;
		}
		return sImageUrls;
	}

	
	private static void distributionHTMLContentFiles(List listWCMFiles,
			IPublishContent oDocument, PublishTagContext oTagContext) {
		try {
			List oFiles = listWCMFiles;
			int nFiles = oFiles.size();
			// An empty file list returns before the document's folder is switched.
			if (nFiles <= 0)
				return;

			boolean bPreview = oTagContext.isPreview();
			PublishPathCompass compass = oTagContext.getPathCompass();
			// 临时切换到文档实际所在的栏目，处理完后恢复
			IPublishFolder oFolder = oDocument.getFolder();
			// The document's folder is switched to its real home so that the local path and the
			// distribution resolve against the folder where the document actually lives. The
			// original folder is put back after the loop.
			oDocument.setFolder(oDocument.getRealHome());
			for (int k = 0; k < nFiles; k++) {
				String sCurrPath = (String) oFiles.get(k);
				// Null entries in the file list are skipped.
				if (sCurrPath == null)
					continue;

				// The base directory is looked up for each file name, so files stored under
				// different roots are each found.
				String sFilesBasePath = FilesMan.getFilesMan().mapFilePath(
						sCurrPath, 0);
				String sFullPath = sFilesBasePath + sCurrPath;
				// Missing source files are skipped without any error.
				if (CMyFile.fileExists(sFullPath)) {
					// 复制到本机目录
					String sTargetFilesPath = compass.getLocalPath(
							oDocument, bPreview);
					PublishSyncGlobalTuner.insureLocalPathExists(sTargetFilesPath);
					CMyFile.copyFile(sFullPath, sTargetFilesPath + sCurrPath);
					// 非预览时分发到远程服务器
					if (!bPreview) {
						// In preview, files are only copied locally, never sent to the remote
						// server.
						oTagContext.getFileDistributeShip().distributeFile(
								sFullPath, oDocument, null, true);
					}
				}
			}
			oDocument.setFolder(oFolder);
		}
		catch (Exception ex) {
			// ERROR内容文件的提示
			String sErrorText = I18NMessage.get(WCMTagParserViewData.class, "WCMTagParserViewData.label13",
					"发布");
			sErrorText = sErrorText + oDocument + I18NMessage.get(WCMTagParserViewData.class, "WCMTagParserViewData.label14", "的HTML正文图片失败！");

			// Errors are logged and added to the page's error log but not rethrown, so a failed
			// image copy does not stop the page from being published.
			logger.error(sErrorText, ex);
			oTagContext.getPageContext().addErrorLog(0, sErrorText, ex);
		}
	}
}
