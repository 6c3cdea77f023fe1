/*
 * Resolves a logo attached to a host element and returns its file name, its URL, or an img element
 * that points to it. Subclasses only say which element is the host, through findHost. parse looks
 * up the Logo by host type, host id and a zero-based index, then calls distributeLogoFile before
 * it builds the output. distributeLogoFile copies the logo from the file store into the owning
 * folder's images directory. Outside preview it also queues the file for distribution and clears
 * the logo's updated flag. The owning folder is the host itself for a folder, and the content's
 * original home otherwise.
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
	 * 查找置标内容所依附的宿主对象
	 * @param _context
	 * @return
	 * @throws WCMException
	 */
	public abstract IPublishElement findHost(PublishTagContext _context) throws WCMException;
	
	public String[] parse(PublishTagContext _context) throws WCMException {
		IPublishElement host = findHost(_context);
		if (host == null) {
			return null;
		}
		
		// 应用哪个Logo
		int nIndex = _context.getAttribute("INDEX", 1);
		// 只返回名称（包含扩展名）
		boolean bNameOnly = "TRUE".equalsIgnoreCase(_context.getAttribute("NAMEONLY"));
		boolean bSHOWPIC = "TRUE".equalsIgnoreCase(_context.getAttribute("SHOWPIC"));
		boolean bUrlIsAbs = "TRUE".equalsIgnoreCase(_context.getAttribute("URLISABS"));
		String sShowMode = _context.getAttribute("SHOWMODE");
		
		// INDEX is one-based in the template, so the default of 1 selects stored logo 0.
		Logo logo = Logo.findOf(host.getType(),host.getId(),nIndex-1);
		if (logo == null) {
			return null;
		}
		
		// 首先，将logo文件分发到分发器上去
		distributeLogoFile(_context, host, logo);
		
		// 然后再根据参数选项来返回对应的内容
		if (bNameOnly) {
			return new String[]{logo.getFileName()};
		}
		// 否则就要返回路径了
		
		// 将返回当前对象所在对象的Logo文件存放的路径
		IPublishFolder fileOwner = null;
		// Uses the same owner rule as distributeLogoFile, which keeps the returned URL pointing at
		// the images folder the file was copied into.
		if (!host.isFolder()) {
			fileOwner = ((IPublishContent)host).getOriginalHome();
		} else {
			fileOwner = (IPublishFolder)host;
		}
		
		if (fileOwner == null)
			return null;
		
		PublishPathCompass compass = _context.getPathCompass();
		boolean bPreview = _context.isPreview();
		
		String sLogoImagesPath = null;
		if (!bPreview) {
			// The absolute URL follows the mode: the published HTTP path normally, and the preview
			// path while previewing.
			sLogoImagesPath = compass.getAbsoluteHttpPath(fileOwner) + "images/";
		} else {
			sLogoImagesPath = compass.getPreviewHttpPath(fileOwner) + "images/";
		}
		
		// 计算相对路径
		String sReltivePath = HtmlUtil.calRelativePath(
				compass.getAbsoluteHttpPath(fileOwner) + "images/",
				_context.getPageHttpPath()) + logo.getFileName();
		
		// URLISABS=TRUE picks the absolute form; any other value or a missing attribute gives the
		// relative one.
		String sReturnPath = bUrlIsAbs ? sLogoImagesPath + logo.getFileName() : sReltivePath;
		// 判定是否需要显示图片
		if (bSHOWPIC) {
			return new String[]{"<img src='" + sReturnPath + "'/>"};
		}
		// SHOWMODE is matched without regard to case; a value other than FILENAME or SHOWPIC falls
		// through to the bare path.
		if (sShowMode != null) {
			if (sShowMode.equalsIgnoreCase("FILENAME")) {
				return new String[]{logo.getFileName()};
			}
			else if (sShowMode.equalsIgnoreCase("SHOWPIC")){
				return new String[]{"<img src='" + sReturnPath + "'/>"};
			}
		}
		return new String[]{sReturnPath};
	}
	
	/**
	 * 将Logo文件分发到分发代理并发送到分发代理
	 * @param _context
	 * @param host
	 * @param logo
	 * @throws WCMException
	 */
	private void distributeLogoFile(PublishTagContext _context, IPublishElement host, Logo logo) throws WCMException {
		// The same owner rule as in parse; with no owner nothing is copied and parse also returns
		// null.
		IPublishFolder fileOwner = null;
		
		if (!host.isFolder()) {
			fileOwner = ((IPublishContent)host).getOriginalHome();
		} else {
			fileOwner = (IPublishFolder)host;
		}
		
		if (fileOwner == null)
			return;
		
		// 获取Logo文件名（含扩展名）
		String sFileName = logo.getFileName();
		
		// 从Site的文件系统（FilesMan）中找出文件
		String sSrcFilePathName = FilesMan.getFilesMan().mapFilePath(sFileName, 0) + sFileName;
		
		// A missing source only adds a warning keyed by host info and id; parse still goes on to
		// return a name or path.
		if (!CMyFile.fileExists(sSrcFilePathName)) {
			_context.addWarning(
					host.getInfo() + "-Logo",
					host.getId(),
					I18NMessage.get(WCMTagParserLogoBase.class, "WCMTagParserLogoBase.label1", "在磁盘上没有找到(") + 
					host.getInfo() +
					I18NMessage.get(WCMTagParserLogoBase.class, "WCMTagParserLogoBase.label2", ")的Logo[") + sFileName + "]");
			return;
		}
		
		// 计算出发布后文件存放的本地路径
		PublishPathCompass compass = _context.getPathCompass();
		boolean bPreview = _context.isPreview();
		// Forces a trailing separator on the local folder path before appending images, so the
		// result always ends in a separator.
		String sLocalPath = CMyString.setStrEndWith(compass.getLocalPath(fileOwner, bPreview), File.separatorChar) + "images" +File.separatorChar;
		// 如果非预览、Logo未更新且文件已存在
		if (!bPreview && !logo.isUpdated() &&
				CMyFile.fileExists(sLocalPath + sFileName)) {
			return;
		}
		
		// 否则，将进行发布文件以及文件分发的操作
		// 保证本地路径存在
		PublishSyncGlobalTuner.insureLocalPathExists(sLocalPath);
		
		// 将文件拷贝（发布）到本地路径下面（images文件夹下）
		try {
			CMyFile.copyFile(sSrcFilePathName,  sLocalPath + sFileName);
		} catch (CMyException e) {
			// A copy failure is reported as a warning with the stack trace text, and the
			// distribution step below still runs.
			e.printStackTrace();
			_context.addWarning(
					host.getInfo() + "-Logo",
					host.getId(),
					I18NMessage.get(WCMTagParserLogoBase.class, "WCMTagParserLogoBase.label3", "拷贝(") + 
					host.getInfo() +
					I18NMessage.get(WCMTagParserLogoBase.class, "WCMTagParserLogoBase.label2", ")的Logo[") + sFileName + 
					I18NMessage.get(WCMTagParserLogoBase.class, "WCMTagParserLogoBase.label4", "]发生异常:") 
					+ CMyException.getStackTraceText(e));
		}
		
		// 第三步，如果非预览，则将拷贝后的文件放到外发网站集合中，由后续的动作进行发送
		if (!bPreview) {
			// 将当前文件进行分发处理
			_context.getFileDistributeShip().distributeFile(sSrcFilePathName,  fileOwner,  "images", false);
		
			// 检查是否需要重置Logo文件的更新标记
			if (logo.isUpdated()) {
				// The flag is cleared and saved only after a non-preview distribution, so a later
				// publish can take the early return above.
				logo.setUpdated(false);
				logo.update();
			}
		}
	}
}
