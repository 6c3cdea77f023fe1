/*
 * Static helpers that map a photo document to its stored image files. The comma-separated related
 * words list one file per configured size, and the last entry is treated as the original. Callers
 * can ask by size, by size index or for the original. They get either a bare file name or one
 * prefixed with the path that FilesMan or the publishing path logic resolves. An extra helper
 * classifies how an attachment quotes the image library.
 */
package com.calbedor.wcm.photo;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyString;

public class ImageLibHelper {

    /**
     * 按尺寸序号获取稿件的图片文件名
     * @param _oDoc
     * @param _nScaleIndex
     * @throws WCMException
     */
    public static String getImageFileNameByScaleIndex(Document _oDoc,
            int _nScaleIndex) throws WCMException {
        return getImageFileNameByScaleIndex(_oDoc, _nScaleIndex, true);
    }

    /**
     * 按尺寸序号获取稿件的图片文件名，序号超出范围时取最后一个
     * @param _oDoc
     * @param _nScaleIndex
     * @param _bOnlyFileName Filename:true  Path:false
     * @throws WCMException
     */
    public static String getImageFileNameByScaleIndex(Document _oDoc,
            int _nScaleIndex, boolean _bOnlyFileName) throws WCMException {
        String[] pImageFile = getAllImageFiles(_oDoc);
        if (pImageFile == null)
            return "";

        // An index past the end is clamped to the last file. With three files, index 5 becomes 2.
        // An empty related-words value returns "" before this check.
        if (pImageFile.length <= _nScaleIndex)
            _nScaleIndex = pImageFile.length - 1;
        String sFileName = pImageFile[_nScaleIndex];

        if (_bOnlyFileName)
            return sFileName;
        // Mode 1 of mapFilePath supplies the directory that is prefixed to the bare name.
        return FilesMan.getFilesMan().mapFilePath(sFileName, 1)
                + sFileName;
    }

    /**
     * 获取稿件SRCFILE：原图的文件名或路径
     * @param _oDoc
     * @param _bOnlyFileName
     * @throws WCMException
     */
    public static String getOrigImageFilePath(Document _oDoc,
            boolean _bOnlyFileName) throws WCMException {
        String sFileName = _oDoc.getAttributeValue("srcfile");
        if (sFileName == null || sFileName.length() <= 0)
            return "";
        if (_bOnlyFileName)
            return sFileName;

        // The source file is copied into the W0 area first, so the returned path points at that
        // copy and not at the stored original.
        sFileName = FilesMan.getFilesMan().copyWCMFile(sFileName, "W0");
        return FilesMan.getFilesMan().mapFilePath(sFileName, 1)
                + sFileName;
    }

    /**
     * 获取原图文件名称
     * @param _oDoc
     * @param _bOnlyFileName
     * @throws WCMException
     */
    public static String getOrigImageFileName(Document _oDoc,
            boolean _bOnlyFileName) throws WCMException {
        String[] pImageFile = getAllImageFiles(_oDoc);
        if (pImageFile == null)
            return "";
        // The last related-words entry is treated as the original image.
        int nScaleIndex = pImageFile.length - 1;
        String sFileName = pImageFile[nScaleIndex];
        if (_bOnlyFileName)
            return sFileName;
		// Status 10 means published, so the URL comes from the publishing path instead of the
		// local storage path.
		if (_oDoc.getStatusId() == 10) { //如果稿件已发布
            IPublishContent content = PublishElementFactory.makeContentFrom(
                    _oDoc, null);
            PublishPathCompass compass = new PublishPathCompass();
            return compass.getAbsoluteHttpPath(content) + sFileName;
        }
        return FilesMan.getFilesMan().mapFilePath(sFileName, 1)
                + sFileName;
    }

    /**
     * 获取稿件的所有图片文件名，使用半角逗号","分割
     * @param _oDoc
     */
    public static String[] getAllImageFiles(Document _oDoc) {
        String sImageFiles = _oDoc.getRelateWords();
        // null rather than an empty array signals "no images", and every caller checks for it.
        if (sImageFiles == null || sImageFiles.length() <= 0)
            return null;

        String[] pImageFile = CMyString.split(sImageFiles, ",");
        return pImageFile;
    }

    /**
     * 获取指定尺寸的图片文件名
     * @param _oDoc 稿件
     * @param _nScale 尺寸
     * @throws WCMException
     */
    public static String getImageFileNameByScale(Document _oDoc, int _nScale)
            throws WCMException {
        return getImageFileNameByScale(_oDoc, _nScale, true);
    }

    /**
     * 获取指定尺寸的图片
     * @param _oDoc 稿件
     * @param _nScale 指定尺寸
     * @param _bOnlyFileName true表示只返回FileName，否则返回带路径的文件名
     * @throws WCMException
     */
    public static String getImageFileNameByScale(Document _oDoc, int _nScale,
            boolean _bOnlyFileName) throws WCMException {
        IImageLibConfig oImageLibConfig = (IImageLibConfig) DreamFactory
                .createObjectById("IImageLibConfig");

        int nScaleIndex = -1;
        int[] pScales = oImageLibConfig.getScaleSizes();
        // The scale's position in the configured size list is the index into the related-words
        // list. With sizes {100, 300, 600}, a scale of 300 gives index 1.
        for (int i = 0; i < pScales.length; i++) {
            if (pScales[i] == _nScale) {
                nScaleIndex = i;
                break;
            }
        }

        if (nScaleIndex < 0)
            throw new WCMException(I18NMessage.get(ImageLibHelper.class,"ImageLibHelper.label2","指定的尺寸[")
                    + _nScale + I18NMessage.get(ImageLibHelper.class,"ImageLibHelper.label3","]在系统中没有定义！"));

        return getImageFileNameByScaleIndex(_oDoc, nScaleIndex, _bOnlyFileName);
    }

    /**
     * 根据附件得到他被引用的类型如果没被引用,则返回0 如果被引用为普通图片库的引用则返回1(单一引用)
     * 如果被引用为关联稿件的引用则返回2(和关联稿件绑定的)
     * 
     * @param _oAppendix
     */
    public static int getTypeQuotedImageLib(Appendix _oAppendix) {
        String sFileName = _oAppendix.getFile();
        // Only flag-20 attachments whose file value contains a directory separator are counted as
        // quoted. All others return 0.
        if (_oAppendix.getFlag() == 20
                && sFileName.indexOf('/') >= 0) // 包含目录符号，肯定是
        {
            FilesMan filesMan = FilesMan.getFilesMan();
            // 1 means the path lies under the configured W0 root. 2 is returned for any other
            // path.
            if (sFileName.startsWith(filesMan.getPathConfigValue("W0", 1)))
                return 1;
            return 2;
        }
        return 0;
    }
}
