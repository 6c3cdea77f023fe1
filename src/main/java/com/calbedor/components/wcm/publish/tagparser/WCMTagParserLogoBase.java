/*
 * Shared parsing for logo tags: each subclass picks the host element through findHost, and parse
 * turns that host's logo into a file name, image markup or URL. Before building any output, parse
 * calls distributeLogoFile, which copies the logo file from file storage into the owner folder's
 * images directory. Outside preview, distributeLogoFile also schedules the file for distribution
 * and clears the logo's updated flag. The owner folder is the host itself when the host is a
 * folder, and otherwise the content's original home.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishSyncGlobalTuner;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.wcm.publish.logo.Logo;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.html.HtmlUtil;

import java.io.File;

public abstract class WCMTagParserLogoBase extends BaseTagParser {

	/**
	 * 查找定位Logo的宿主（频道、文稿等）
	 * 
	 * @param context
	 * @return
	 * @throws WCMException
	 */
	public abstract IPublishElement findHost(PublishTagContext context)
			throws WCMException;

	public String[] parse(PublishTagContext _context) throws WCMException {
		// 获取宿主对象,一般都是Channel
		IPublishElement host = findHost(_context);
		if(host == null)return null;//宿主不存在

		// 获取INDEX：第一个Logo还是第二个
		int nIndex = _context.getAttribute("INDEX", 1);

		// 是否只返回Logo的文件名
		boolean bNameOnly = "TRUE"
				.equalsIgnoreCase(_context.getAttribute("NAMEONLY"));
		// 是否要返回图片标记
		boolean bSHOWPIC = "TRUE"
				.equalsIgnoreCase(_context.getAttribute("SHOWPIC"));

		boolean bUrlIsAbs = "TRUE"
				.equalsIgnoreCase(_context.getAttribute("URLISABS"));// 是否返回绝对URL
		String sShowMode = _context.getAttribute("SHOWMODE");
		// 获取Logo
		Logo logo = Logo.findOf(host.getType(), host.getId(), nIndex - 1);
		if (logo == null)
			return null;

		// 保证 logo文件的分发
		distributeLogoFile(_context, host, logo);

		if (bNameOnly)
			return new String[] { logo.getFileName() };

		// 获取宿主所有者
		IPublishFolder fileOwner = null;
		if (!host.isFolder())
			fileOwner = ((IPublishContent) host).getOriginalHome();
		else
			fileOwner = (IPublishFolder) host;
		if (fileOwner == null)
			return null;

		PublishPathCompass compass = _context.getPathCompass();
		boolean bPreview = _context.isPreview();

		String sLogoImagesPath = null;
		// The absolute form follows the mode in use, pointing to the preview location during
		// preview.
		if (!bPreview)
			sLogoImagesPath = compass.getAbsoluteHttpPath(fileOwner) + "images"
					+ "/";
		else
			sLogoImagesPath = compass.getPreviewHttpPath(fileOwner) + "images"
					+ "/";

		// The relative form is always computed from the published absolute path, taken relative to
		// the current page's path.
		String sReltivePath = HtmlUtil.calRelativePath(compass
				.getAbsoluteHttpPath(fileOwner)
				+ "images" + "/", _context.getPageHttpPath())
				+ logo.getFileName();

		String sReturnPath = bUrlIsAbs ? sLogoImagesPath
				+ logo.getFileName() : sReltivePath;
		// Output precedence is NAMEONLY first, then the SHOWPIC attribute, then SHOWMODE FILENAME
		// or SHOWPIC, and finally the plain URL.
		if (bSHOWPIC) {
			return new String[] { "<img src='" + sReturnPath + "'/>" };
		}

		if (sShowMode != null) {
			if (sShowMode.equalsIgnoreCase("FILENAME"))
				return new String[] { logo.getFileName() };

			if (sShowMode.equalsIgnoreCase("SHOWPIC"))
				return new String[] { "<img src='" + sReturnPath + "'/>" };
		}

		return new String[] { sReturnPath };
	}

	private void distributeLogoFile(PublishTagContext _context,
			IPublishElement host, Logo logo) throws WCMException {

		// 获取宿主所有者
		IPublishFolder fileOwner = null;
		if (!host.isFolder())
			fileOwner = ((IPublishContent) host).getOriginalHome();
		else
			fileOwner = (IPublishFolder) host;
		if (fileOwner == null)
			return;

		// 获取Logo文件
		String sFileName = logo.getFileName();

		String sSrcFilePathName = FilesMan.getFilesMan().mapFilePath(
				sFileName, 0)
				+ sFileName;
		// When the source file is missing, a warning is recorded and the method returns before
		// copying or scheduling anything.
		if (!CMyFile.fileExists(sSrcFilePathName)) {
			_context.addWarning(host.getInfo() + "-Logo", host.getId(),
					I18NMessage.get(WCMTagParserLogoBase.class,
							"WCMTagParserLogoBase.label1", "在磁盘上没有找到(")
							+ host.getInfo()
							+ I18NMessage.get(WCMTagParserLogoBase.class,
									"WCMTagParserLogoBase.label2", ")的Logo[")
							+ sFileName + "]");
			return;
		}

		PublishPathCompass compass = _context.getPathCompass();
		boolean bPreview = _context.isPreview();

		String sLocalPath = CMyString.setStrEndWith(compass.getLocalPath(
				fileOwner, bPreview), File.separatorChar)
				+ "images" + File.separatorChar;
		// When publishing, the copy is skipped unless the logo is flagged updated or the target
		// file is missing. During preview the copy always runs.
		if (!bPreview)
			if (logo.isUpdated()
					|| (!CMyFile.fileExists(sLocalPath + sFileName))) {
			} else
				return;
		// Makes sure the images directory exists before the copy writes into it.
		PublishSyncGlobalTuner.insureLocalPathExists(sLocalPath);
		try {
			CMyFile.copyFile(sSrcFilePathName, sLocalPath + sFileName);
		} catch (CMyException E) {
			E.printStackTrace();

			// A failed copy is recorded as a warning, and the code continues on to schedule
			// distribution.
			_context.addWarning(host.getInfo() + "-Logo", host.getId(),
					I18NMessage.get(WCMTagParserLogoBase.class,
							"WCMTagParserLogoBase.label3", "拷贝(")
							+ host.getInfo()
							+ I18NMessage.get(WCMTagParserLogoBase.class,
									"WCMTagParserLogoBase.label2", ")的Logo[")
							+ sFileName
							+ I18NMessage.get(WCMTagParserLogoBase.class,
									"WCMTagParserLogoBase.label4",
									"]发生异常:")
							+ CMyException.getStackTraceText(E));
		}

		if (!bPreview) {// 非预览时安排分发任务
			_context.getFileDistributeShip().distributeFile(sSrcFilePathName,
					fileOwner, "images", false);

			// Saving the cleared flag means later publishes skip the copy for as long as the local
			// file exists.
			if (logo.isUpdated()) {
				logo.setUpdated(false);
				logo.update();
			}
		}
	}

}
