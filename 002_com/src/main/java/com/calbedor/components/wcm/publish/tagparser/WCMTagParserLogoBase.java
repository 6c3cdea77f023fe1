/*
 * Abstract tag parser that resolves the logo of a document or folder, copies the logo file into
 * that folder's images directory, and returns the logo's file name, URL or an img tag. Subclasses
 * supply the host through findHost. parse looks the logo up by host type, host id and zero-based
 * index, then calls distributeLogoFile before building the path. The owning folder is the host
 * itself when it is a folder, otherwise the content's original home. Both methods resolve it the
 * same way, so a host without an owner yields no copy and a null result.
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

public abstract class WCMTagParserLogoBase extends BaseTagParser
{
    /**
     * 获取发布对象
     * @param context Tag上下文，用于帮助该标签解析
     * @return 发布对象（文档/栏目）
     * @throws WCMException
     */
    public abstract IPublishElement findHost(PublishTagContext context)
            throws WCMException;

    /**
     * 根据发布对象获取Logo信息
     * 
     * @param _context PublishTagContext
     * @return String[]
     * @throws WCMException
     */
    public String[] parse(PublishTagContext _context)
            throws WCMException
    {
        IPublishElement host = findHost(_context);
        if (host == null)
            return null;
        // INDEX is one-based and defaults to 1, while Logo.findOf takes a zero-based position; for
        // example, INDEX=2 looks up position 1.
        int nIndex = _context.getAttribute("INDEX", 1);
        boolean bNameOnly = "TRUE".equalsIgnoreCase(_context
                .getAttribute("NAMEONLY"));
		boolean bSHOWPIC = "TRUE".equalsIgnoreCase(_context
						.getAttribute("SHOWPIC"));
		boolean bUrlIsAbs = "TRUE".equalsIgnoreCase(_context.getAttribute("URLISABS"));

		String sShowMode=_context.getAttribute("SHOWMODE");
        Logo logo = Logo.findOf(host.getType(), host.getId(), nIndex - 1);
        if (logo == null)
            return null;
        // 分发文件
        distributeLogoFile(_context, host, logo);
        // NAMEONLY is checked only after distribution, so the file is still copied even when only
        // the name is returned.
        if (bNameOnly)
        {
            return new String[]
            { logo.getFileName() };
        }
        IPublishFolder fileOwner = null;
        if (!host.isFolder())
            fileOwner = ((IPublishContent) host).getOriginalHome();
        else
            fileOwner = (IPublishFolder) host;
        if (fileOwner == null)
            return null;
        PublishPathCompass compass = _context.getPathCompass();
        // 在绝对地址中的HttpImages路径
        boolean bPreview = _context.isPreview();
        String sLogoImagesPath = null;

        // The base URL for absolute output comes from the preview HTTP path when previewing and
        // from the published absolute HTTP path otherwise.
        if (!bPreview)
        {
            sLogoImagesPath = compass.getAbsoluteHttpPath(fileOwner)
                    + "images" + "/";
        }
        else
        {
            sLogoImagesPath = compass.getPreviewHttpPath(fileOwner)
                    + "images" + "/";
        }

        // 计算相对地址
        String sReltivePath = HtmlUtil.calRelativePath(compass
                .getAbsoluteHttpPath(fileOwner)
                + "images" + "/", _context.getPageHttpPath())
                + logo.getFileName();

		// 返回给前端的路径。如果设置是绝对地址，则返回的就是绝对地址，否则返回的就是原来的相对地址。
		String sReturnPath = bUrlIsAbs ? (sLogoImagesPath + logo.getFileName()) : sReltivePath;

		//仅显示Logo图片
		if(bSHOWPIC)
		{
			// The result is chosen in this order: NAMEONLY, then the SHOWPIC attribute, then
			// SHOWMODE FILENAME or SHOWPIC, and finally the bare path. The relative path is always
			// computed from the published absolute images URL against the page's HTTP path, even
			// in preview. URLISABS picks between that relative path and the absolute one.
			return new String[]{"<img src='"+sReturnPath+"'/>"};
		}

		//设置了显示模式
		if(sShowMode!=null){
			//仅提供Logo名称
			if(sShowMode.equalsIgnoreCase("FILENAME"))
			{
				return new String[] { logo.getFileName() };
			}
			//仅显示Logo图片
			else if(sShowMode.equalsIgnoreCase("SHOWPIC"))
			{
				return new String[]{"<img src='"+sReturnPath+"'/>"};
			}
		}

        // Reached when SHOWMODE is absent or has any value other than FILENAME or SHOWPIC.
        return new String[]
        { sReturnPath };
    }

    /**
     * 分发Logo文件
     * 
     * @param _context PublishTagContext
     * @param host IPublishElement
     * @param logo Logo
     * @throws WCMException
     */
    private void distributeLogoFile(PublishTagContext _context,
            IPublishElement host, Logo logo) throws WCMException
    {

        // The owner is resolved exactly as in parse; with no owner the method returns without
        // copying and without a warning.
        IPublishFolder fileOwner = null;

        if (!host.isFolder())
            fileOwner = ((IPublishContent) host).getOriginalHome();
        else
            fileOwner = (IPublishFolder) host;
        if (fileOwner == null)
            return;

        String sFileName = logo.getFileName(); // 文件名
        // The source path is the directory mapped by FilesMan for the file name (second argument
        // 0) followed by the name itself.
        String sSrcFilePathName = FilesMan.getFilesMan().mapFilePath(sFileName, 0)
                + sFileName; // 源文件有绝对路径和文件名组成
        if (!CMyFile.fileExists(sSrcFilePathName)) // 源文件不存在
        {
            // A missing source only adds a warning keyed by host info plus "-Logo" and the host
            // id; parse still goes on to return the logo's name or path.
            _context.addWarning(
                    host.getInfo() + "-Logo",
                    host.getId(),
                    I18NMessage.get(WCMTagParserLogoBase.class, "WCMTagParserLogoBase.label1", "在磁盘上没有找到(") + host.getInfo()
									+ I18NMessage.get(WCMTagParserLogoBase.class, "WCMTagParserLogoBase.label2", ")的Logo[")
									+ sFileName + "]");
            return;
        }
        PublishPathCompass compass = _context.getPathCompass();
        boolean bPreview = _context.isPreview();
        // The local target is the owner's local path for the current mode, forced to end with a
        // separator, plus an images subdirectory.
        String sLocalPath = CMyString.setStrEndWith(compass.getLocalPath(
                fileOwner, bPreview), File.separatorChar)
                + "images" + File.separatorChar;

        /*
         * 只有当文件更新[即isUpdated返回为true]或者
         * 本地不存在或者当前是预览的情况下，才进行实际的文件分发动作
         */
        if (!bPreview && !logo.isUpdated()
                && CMyFile.fileExists(sLocalPath + sFileName))
            return;

        // Creates the images directory before copying, since the copy needs an existing target
        // directory.
        PublishSyncGlobalTuner.insureLocalPathExists(sLocalPath);
        try
        {
            CMyFile.copyFile(sSrcFilePathName, sLocalPath + sFileName);
        }
        catch (CMyException e)
        {
            e.printStackTrace();
            // A copy failure is recorded as a warning with the stack text, and the method
            // continues, so the distribution below still runs for non-preview publishing.
            _context
                    .addWarning(
                            host.getInfo() + "-Logo",
                            host.getId(),
                            I18NMessage.get(WCMTagParserLogoBase.class, "WCMTagParserLogoBase.label3", "拷贝(") + host.getInfo()
									+ I18NMessage.get(WCMTagParserLogoBase.class, "WCMTagParserLogoBase.label2", ")的Logo[")
									+ sFileName
									+ I18NMessage.get(WCMTagParserLogoBase.class, "WCMTagParserLogoBase.label4", "]发生异常:")
									+ CMyException.getStackTraceText(e));
        }

        // In preview only the local copy is made, and the updated flag is left set. In a real
        // publish the source file is sent through the distribute ship to the owner's images
        // folder. The cleared flag is saved with update(), so later publishes skip the copy while
        // the local file exists.
        if (!bPreview)
        {
            // 分发文件
            _context.getFileDistributeShip().distributeFile(sSrcFilePathName,
                    fileOwner, "images", false);
            // 重置Logo更新标志位,避免重复更新
            if (logo.isUpdated())
            {
                logo.setUpdated(false);
                logo.update();
            }
        }
    }

}
