/*
 * Produces the HTTP URL of a logo image for a TRS_SpecialLogo tag and copies the image into an
 * images directory under the context's root folder. parse resolves FILENAME through
 * getFileFullName, falls back to a built-in image under WCM_PATH when that yields nothing, passes
 * the chosen file to distributeLogoFile, and returns the root's preview or absolute HTTP path plus
 * "images/" and the file name. The images segment appears in the URL, the local copy path and the
 * distribution call, and the three must stay equal.
 */
package com.calbedor.components.common.publish.widget.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishSyncGlobalTuner;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.wcm.publish.tagparser.WCMTagParserLogoBase;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.File;
import java.io.IOException;

public class WCMTagParserSpecialLogo extends BaseTagParser {

    private class TBI extends TagBeanInfo {

        public TBI() {
        }

        @Override
        public void checkSemantic(IPublishFolder topFolder, TagItem tagItem, StringBuffer minorErrors) {
        }
    }

    private static TagBeanInfo s_TagBeanInfo = null;

    public WCMTagParserSpecialLogo() {
    }

    @Override
    public TagBeanInfo getBeanInfo() {
        // Declares four string attributes, FILENAME, URLISABS, FORINTERVIEW and SHOWMODE, with the
        // two flags limited to true or false and defaulting to false.
        if (s_TagBeanInfo == null) {
            TagBeanInfo tagBI = new TBI();
            tagBI.setName("TRS_SpecialLogo");
            tagBI.setDesc("TRS_SpecialLogo");
            tagBI.setType(TagBeanInfo.BodyType.IGNORE);
            TagBeanAttrInfo fileNameBAI = new TagBeanAttrInfo();
            fileNameBAI.setName("FILENAME");
            fileNameBAI.setType(TagBeanAttrInfo.Type.STRING);
            tagBI.addAttrInfo(fileNameBAI);
            TagBeanAttrInfo urlIsAbsBAI = new TagBeanAttrInfo();
            urlIsAbsBAI.setName("URLISABS");
            urlIsAbsBAI.setType(TagBeanAttrInfo.Type.STRING);
            urlIsAbsBAI.setEnumValue(new String[] { "true", "false" });
            urlIsAbsBAI.setDefaultValue("false");
            tagBI.addAttrInfo(urlIsAbsBAI);
            TagBeanAttrInfo forInterviewBAI = new TagBeanAttrInfo();
            forInterviewBAI.setName("FORINTERVIEW");
            forInterviewBAI.setType(TagBeanAttrInfo.Type.STRING);
            forInterviewBAI.setEnumValue(new String[] { "true", "false" });
            forInterviewBAI.setDefaultValue("false");
            tagBI.addAttrInfo(forInterviewBAI);
            TagBeanAttrInfo showModeBAI = new TagBeanAttrInfo();
            showModeBAI.setName("SHOWMODE");
            showModeBAI.setType(TagBeanAttrInfo.Type.STRING);
            tagBI.addAttrInfo(showModeBAI);
            s_TagBeanInfo = tagBI;
        }
        return s_TagBeanInfo;
    }

    public String[] parse(PublishTagContext tagContext) throws WCMException {
        // The root folder is used, not the upper folder the appendix parser uses, so pages under
        // one root share a single images directory.
        IPublishFolder topFolder = tagContext.getRoot();
        if (topFolder == null) {
            return null;
        }
        String fileName = tagContext.getAttribute("FILENAME");
        // FORINTERVIEW is read as a boolean that is false when absent; it only matters when the
        // default image is chosen.
        boolean isForInterview = tagContext.getAttribute("FORINTERVIEW", false);
        String fullName = this.getFileFullName(fileName);
        // 默认的值
        if (CMyString.isEmpty(fullName)) {
            String ws = CMyString.setStrEndWith(ConfigServer.getServer().getInitProperty("WCM_PATH"), File.separatorChar);
            fileName = "wt.gif";
            if (isForInterview) {
                fileName = "interview.gif";
            }
            // {WCM_PATH}/app/special/images
            fullName = ws + "app" + File.separator + "special" + File.separator + "images" + File.separator + fileName;
        }
        this.distributeLogoFile(tagContext, topFolder, fullName);
        String htmlResult = null;
        PublishPathCompass pathCompass = tagContext.getPathCompass();
        String relatedPath = "images";
        // Both branches give a full HTTP path: a root HTTP path P and the file wt.gif give P +
        // "images/wt.gif".
        if (tagContext.isPreview()) {
            htmlResult = pathCompass.getPreviewHttpPath(topFolder) + relatedPath + "/" + fileName;
        } else {
            htmlResult = pathCompass.getAbsoluteHttpPath(topFolder) + relatedPath + "/" + fileName;
        }
        return new String[] { htmlResult };
    }

    private String getFileFullName(String fileName) throws WCMException {
        if (CMyString.isEmpty(fileName)) {
            return null;
        }
        String rootPath = FilesMan.getFilesMan().mapFilePath(fileName, 0);
        String logoFullName = rootPath + fileName;
        // A name that resolves outside the mapped root is treated as absent, which sends parse to
        // the default image.
        if (!isInsideFolder(rootPath, logoFullName)) {
            return null;
        }
        if (!CMyFile.fileExists(logoFullName)) {
            return null;
        }
        return logoFullName;
    }

    private static boolean isInsideFolder(String basePath, String fullName) {
        try {
            // Canonical paths resolve ".." and symbolic links, and Path.startsWith matches whole
            // name elements, so a sibling directory whose name only begins with the root's name
            // does not pass.
            File base = new File(CMyString.showNull(basePath)).getCanonicalFile();
            File target = new File(fullName).getCanonicalFile();
            return target.toPath().startsWith(base.toPath());
        } catch (IOException e) {
            return false;
        }
    }

    private boolean distributeLogoFile(PublishTagContext tagContext, IPublishFolder topFolder, String logoFullName) throws WCMException {
        if (topFolder == null) {
            return false;
        }
        // 源（文件）不存在
        if (!CMyFile.fileExists(logoFullName)) {
            // A missing source, including a default image that is not under WCM_PATH, yields a
            // warning keyed by the folder description plus "-Logo" and no copy.
            String errMessage = I18NMessage.get(WCMTagParserLogoBase.class, "WCMTagParserLogoBase.label1", "在磁盘上没有找到(") + topFolder.getInfo() + I18NMessage.get(WCMTagParserLogoBase.class, "WCMTagParserLogoBase.label2", ")的Logo[") + logoFullName + "]";
            tagContext.addWarning(topFolder.getInfo() + "-Logo", topFolder.getId(), errMessage);
            return false;
        }
        // 拷贝到目标
        String fileName = CMyFile.extractFileName(logoFullName);
        PublishPathCompass pathCompass = tagContext.getPathCompass();
        boolean isPreview = tagContext.isPreview();
        // The copy goes to images under the root's local path for the current mode, the same
        // segment the URL in parse uses.
        String destPath = CMyString.setStrEndWith(pathCompass.getLocalPath(topFolder, isPreview), File.separatorChar) + "images" + File.separatorChar;
        String destFullName = destPath + fileName;
        // An existing copy is kept; it is neither overwritten nor distributed again.
        if (CMyFile.fileExists(destFullName)) {
            return true;
        }
        PublishSyncGlobalTuner.insureLocalPathExists(destPath);
        try {
            CMyFile.copyFile(logoFullName, destFullName);
        } catch (CMyException e) {
            // A copy failure becomes a warning with the stack trace and does not stop
            // distribution.
            e.printStackTrace();
            String errMessage = I18NMessage.get(WCMTagParserLogoBase.class, "WCMTagParserLogoBase.label3", "拷贝(") + topFolder.getInfo() + I18NMessage.get(WCMTagParserLogoBase.class, "WCMTagParserLogoBase.label2", ")的Logo[") + fileName + I18NMessage.get(WCMTagParserLogoBase.class, "WCMTagParserLogoBase.label4", "]发生异常:") + CMyException.getStackTraceText(e);
            tagContext.addWarning(topFolder.getInfo() + "-Logo", topFolder.getId(), errMessage);
        }
        // 分布到其他服务器上
        if (!isPreview) {
            // Outside preview the source file is handed to the distribution ship with images as
            // the subfolder, the same segment the local copy and the URL use.
            tagContext.getFileDistributeShip().distributeFile(logoFullName, topFolder, "images", true);
        }
        return true;
    }
}
