/*
 * Resolves a file named by a TRS_SpecialAppendix tag under the storage root, copies it into the
 * page's upper folder and emits a link to it. parse drives the flow: getFileFullName maps and
 * checks the name, distributeFile copies the file to the folder's local path and, outside preview,
 * hands it to the distribution ship, and parse then builds the link text. The tag description is
 * built once and kept in a static field shared by every instance.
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
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.File;
import java.io.IOException;

public class WCMTagParserSpecialAppendix extends BaseTagParser {

    private class TBI extends TagBeanInfo {

        public TBI() {
        }

        @Override
        public void checkSemantic(IPublishFolder topFolder, TagItem tagItem, StringBuffer minorErrors) {
        }
    }

    private static TagBeanInfo s_TagBeanInfo = null;

    public WCMTagParserSpecialAppendix() {
    }

    @Override
    public TagBeanInfo getBeanInfo() {
        // Declares FILENAME as a string and URLISABS as true or false with default false; parse
        // reads both by these exact names.
        if (s_TagBeanInfo == null) {
            TagBeanInfo tagBI = new TBI();
            tagBI.setName("TRS_SpecialAppendix");
            tagBI.setDesc("TRS_SpecialAppendix");
            TagBeanAttrInfo fileNameBAI = new TagBeanAttrInfo();
            fileNameBAI.setName("FILENAME");
            fileNameBAI.setType(TagBeanAttrInfo.Type.STRING);
            tagBI.addAttrInfo(fileNameBAI);
            TagBeanAttrInfo urlIsAbsBAI = new TagBeanAttrInfo();
            urlIsAbsBAI.setName("URLISABS");
            urlIsAbsBAI.setEnumValue(new String[] { "true", "false" });
            urlIsAbsBAI.setDefaultValue("false");
            tagBI.addAttrInfo(urlIsAbsBAI);
            s_TagBeanInfo = tagBI;
        }
        return s_TagBeanInfo;
    }

    public String[] parse(PublishTagContext tagContext) throws WCMException {
        IPublishFolder topFolder = tagContext.getUpperFolder();
        // Without an upper folder there is no place to copy the file, so the tag yields null
        // instead of a link.
        if (topFolder == null) {
            return null;
        }
        String fileName = tagContext.getAttribute("FILENAME");
        // The copy runs before the link is built and its boolean result is ignored, so a missing
        // source only leaves a warning and the link is still produced.
        this.distributeFile(tagContext, topFolder, this.getFileFullName(fileName));
        String htmlResult = null;
        // Any casing of "true" turns absolute links on; any other value, or no value, keeps the
        // relative form.
        boolean isUrlIsAbs = "TRUE".equalsIgnoreCase(tagContext.getAttribute("URLISABS"));
        PublishPathCompass pathCompass = tagContext.getPathCompass();
        String filePrefix = null;
        if (isUrlIsAbs) {
            // Absolute links use the folder's preview HTTP path while previewing and its published
            // HTTP path otherwise; relative links start at "./" because the copy sits in that same
            // folder.
            if (tagContext.isPreview())
                filePrefix = pathCompass.getPreviewHttpPath(topFolder);
            else
                filePrefix = pathCompass.getAbsoluteHttpPath(topFolder);
        } else {
            filePrefix = "./";
        }
        // The bare name of FILENAME is appended, matching the stored file name. For "a/b.pdf" the
        // link is "./b.pdf" and the copy lands as "b.pdf".
        htmlResult = filePrefix + (CMyString.isEmpty(fileName) ? fileName : CMyFile.extractFileName(fileName));
        return new String[] { htmlResult };
    }

    private String getFileFullName(String fileName) throws WCMException {
        if (CMyString.isEmpty(fileName)) {
            return null;
        }
        // The name is appended to the mapped root as given, so a name with ".." segments could
        // point elsewhere until isInsideFolder checks it.
        String rootPath = FilesMan.getFilesMan().mapFilePath(fileName, 0);
        String logoFullName = rootPath + fileName;
        // Null covers both a name that resolves outside the root and a file that is not on disk.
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
            // Both paths are made canonical, which resolves "." and ".." and symbolic links, and
            // Path.startsWith compares whole name elements: with root /data/files, the name
            // ../etc/x becomes /data/etc/x and is rejected, and /data/files2/x is rejected too. An
            // IOException counts as outside.
            File base = new File(CMyString.showNull(basePath)).getCanonicalFile();
            File target = new File(fullName).getCanonicalFile();
            return target.toPath().startsWith(base.toPath());
        } catch (IOException e) {
            return false;
        }
    }

    private boolean distributeFile(PublishTagContext tagContext, IPublishFolder topFolder, String logoFullName) throws WCMException {
        if (topFolder == null) {
            return false;
        }
        // 源不存在
        if (!CMyFile.fileExists(logoFullName)) {
            String errMessage = I18NMessage.get(WCMTagParserLogoBase.class, "WCMTagParserLogoBase.label1", "在磁盘上没有找到(") + topFolder.getInfo() + I18NMessage.get(WCMTagParserLogoBase.class, "WCMTagParserLogoBase.label2", ")的Logo[") + logoFullName + "]";
            // The warning is keyed by the folder description plus "-appendix" and the folder id,
            // and it reuses the logo parser's message texts.
            tagContext.addWarning(topFolder.getInfo() + "-appendix", topFolder.getId(), errMessage);
            return false;
        }
        // 拷贝到目标
        String fileName = CMyFile.extractFileName(logoFullName);
        PublishPathCompass pathCompass = tagContext.getPathCompass();
        boolean isPreview = tagContext.isPreview();
        // The destination is the folder's local path for the current mode, preview or publish,
        // with the bare source file name appended.
        String destPath = CMyString.setStrEndWith(pathCompass.getLocalPath(topFolder, isPreview), File.separatorChar) + File.separatorChar;
        String destFullName = destPath + fileName;
        // An existing copy is left as it is and is not sent to the other servers again, so a
        // changed source with the same name does not replace a file that was already published.
        if (CMyFile.fileExists(destFullName)) {
            return true;
        }
        PublishSyncGlobalTuner.insureLocalPathExists(destPath);
        try {
            CMyFile.copyFile(logoFullName, destFullName);
        } catch (CMyException e) {
            // A failed copy becomes a warning that carries the stack trace; the method still goes
            // on to distribution and returns true.
            e.printStackTrace();
            String errMessage = I18NMessage.get(WCMTagParserLogoBase.class, "WCMTagParserLogoBase.label3", "拷贝(") + topFolder.getInfo() + I18NMessage.get(WCMTagParserLogoBase.class, "WCMTagParserLogoBase.label2", ")的附件[") + fileName + I18NMessage.get(WCMTagParserLogoBase.class, "WCMTagParserLogoBase.label4", "]发生异常:") + CMyException.getStackTraceText(e);
            tagContext.addWarning(topFolder.getInfo() + "-appendix", topFolder.getId(), errMessage);
        }
        // 分布到其他服务器上
        if (!isPreview) {
            // Only published output is distributed, passing the source file and the folder with
            // null as the subfolder, where the logo parser passes images.
            tagContext.getFileDistributeShip().distributeFile(logoFullName, topFolder, null, true);
        }
        return true;
    }

}
