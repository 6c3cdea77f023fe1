/*
 * Resolves stored file names to disk paths, makes width-limited copies of images, reads image
 * dimensions, applies the upload suffix rules and formats byte counts for display.
 * makeAbsoluteFilePathOfImage maps a name to its directory through FilesMan, derives a "_<scale>"
 * sibling path and calls scaleImage with retries. scaleImage and getImageDimensions each choose
 * among the same three back ends: the ImageMagickCmd command when the IImageLibConfig says so, the
 * photo plugin when it is started, or ImageIO otherwise. Scaling runs under a lock on the class,
 * and validImageFile builds on getImageDimensions.
 */
package com.calbedor.infra.support.file;

import com.calbedor.DreamFactory;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.presentation.plugin.PluginConfig;
import com.calbedor.wcm.photo.IImageLibConfig;
import com.calbedor.wcm.photo.IMagicImage;
import com.calbedor.wcm.photo.impl.ImageMagickCmd;
import com.calbedor.wcm.photo.impl.MagicImageImpl;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/**
 * <p>
 * Title: 文件帮助类
 * </p>
 */
public class FileHelper
{
    private static Logger logger = Logger.getLogger(FileHelper.class);

    /**
     * Lower-case suffixes treated as scalable images; isImageFile lower-cases before the lookup.
     */
    private static final Set IMAGE_SUFFIX_SET = new HashSet(8);

    static
    {
        IMAGE_SUFFIX_SET.add("png");
        IMAGE_SUFFIX_SET.add("jpg");
        IMAGE_SUFFIX_SET.add("jpeg");
        IMAGE_SUFFIX_SET.add("gif");
        IMAGE_SUFFIX_SET.add("bmp");
    }

    /**
     * Files of this many bytes or fewer fail isValidFile, so an empty or cut-off output is
     * produced again rather than reused.
     */
    private static final long MIN_FILE_SIZE = 10;
    /**
     * 1024 * 1024 = 1,048,576 bytes, the point where convertFileSize switches from KB to MB.
     */
    public static final long KB_MAX = 1024 * 1024;

    public FileHelper()
    {
    }

    /**
     * 返回最终的带路径的文件名（下载用）
     */
    public static String makeAbsoluteFilePathOfImage(
            String filePath, int scale) throws WCMException
    {
        // Only the name part of filePath is kept; the directory always comes from the FilesMan
        // mapping, so any directory in filePath is ignored.
        String fileName = CMyFile.extractFileName(filePath);
        String dirPath = FilesMan.getFilesMan().mapFilePath(fileName, 0);
        String ext = "";
        int dot = fileName.lastIndexOf('.');
        // Requiring dot > 0 means a name starting with its only dot, such as ".png", gets no
        // extension and is returned unscaled.
        if (dot > 0)
        {
            ext = fileName.substring(dot + 1);
        }
        //如果文件没有后缀或不期望缩放,将原文件返回
        if (!(scale <= 0 || !isImageFile(ext))) {
            //期望的缩放结果文件路径
            String scalePath = dirPath
                    + fileName.substring(0, dot) + "_" + scale + '.' + ext;
            //如果已经存在，则直接返回名字
            if (isValidFile(scalePath)) {
                // An earlier scaled copy larger than MIN_FILE_SIZE is reused; e.g. photo.JPG with
                // scale 200 resolves to dirPath + "photo_200.JPG".
                return scalePath;
            }
            else {
                //判断原文件是否存在
                if (CMyFile.fileExists(dirPath + fileName)) {
                    // i runs from 16 down to 0, giving 17 attempts with a 100 ms pause after each
                    // one that does not succeed; exceptions are swallowed except on the last
                    // attempt.
                    int count = 16;
                    String fPath = dirPath + fileName;

                    for (int i = count; i >= 0; i--) {
                        try {
                        	//缩放文件
                            scalePath = scaleImage(fPath, scalePath, scale);
                            // scaleImage may return the source path (image not wider than scale),
                            // which exists, so that path is returned here.
                            if (CMyFile.fileExists(scalePath)) {
                                //已经生成完毕立刻返回缩放后的文件地址
                                return scalePath;
                            }
                        }
                        catch (Exception e) {
                            //最后一次尝试仍出现异常则继续抛出
                            if (i == 0)
                            {
                                throw new WCMException("Fail to scale image!", e);
                            }
                        }
                        //如果没有生成成功，则线程进行等待，等待完毕后再进行文件生成操作
                        try
                        {
                            if (logger.isDebugEnabled())
                            {
                                logger.debug("Wait some millis to retry scale: "
                                        + scalePath);
                            }
                            // An interrupt is ignored and the retry loop simply continues.
                            Thread.sleep(100);
                        }
                        catch (InterruptedException e)
                        {
                        }
                    }
                    //如果尝试也失败了，就返回原始文件地址
                    logger.warn("Failed to generate the scale image: "
                            + scalePath + ", the original file returned: "
                            + fPath);
                    return fPath;
                }
                else {
                    // A missing original is only logged; the unscaled path is still returned
                    // below.
                    logger.error("No such file: " + dirPath + fileName);
                }
            }
        }
        // Also the result when scale <= 0 or the extension is not an image suffix.
        return dirPath + fileName;
    }

    /**
     * 判断文件是否存在 , 并且是否为有效的文件
     * */
    private static boolean isValidFile(String filePath)
    {
        File file = new File(filePath);
        return (file != null && file.exists() && file.isFile() && file.length() > MIN_FILE_SIZE);
    }

    /**
     * 判断是否为支持的图片格式
     * */
    private static boolean isImageFile(String ext)
    {
        return (ext != null && IMAGE_SUFFIX_SET.contains(ext.toLowerCase()));
    }

    /**
     * 创建等比例的缩放图, 如果已经存在, 则不进行创建
     * */
    public static String scaleImage(String srcFilePath, String dstFilePath, int scale) throws Exception
    {
        // 如果目标文件已存在, 则直接返回
        if (isValidFile(dstFilePath)) {
            // Checked before taking the lock so an existing valid copy is returned without
            // waiting; scale is the target width in pixels.
            return dstFilePath;
        }

        // The class-wide lock keeps two callers in this JVM from writing a scaled file at the same
        // time.
        synchronized (FileHelper.class)
        {
            IImageLibConfig pImageConfig = (IImageLibConfig) DreamFactory
                    .createObjectById("IImageLibConfig");
            if (pImageConfig.isCmdUsed())
            {
                String rst = ImageMagickCmd.scale(srcFilePath, dstFilePath,
                        scale, true);
                // If the command's output is missing, the source path is returned instead of
                // failing.
                if (CMyFile.fileExists(rst))
                {
                    return rst;
                }
                else
                {
                    System.err.println("转换后的图片[" + rst + "]竟然不存在！！！！！！");
                    return srcFilePath;
                }
            }
            else if (PluginConfig.isStartPhoto())
            {
                String scaleSrcFile = CMyFile.extractFileName(srcFilePath);
                IMagicImage mi = new MagicImageImpl();
                mi.initMagicImage(scaleSrcFile);
                ImageMagickCmd.ImageObj imageObj = new ImageMagickCmd.ImageObj();
                imageObj.setFilename(srcFilePath);
                // No upscaling: an image no wider than scale is returned as is.
                if (imageObj.width <= scale)
                {
                    return srcFilePath;
                }
                // Height keeps the aspect ratio with integer division, e.g. 1600x1200 at scale 400
                // gives 1200*400/1600 = 300; it is clamped to at least 1.
                int newHeight = imageObj.height * scale / imageObj.width;
                if (newHeight == 0)
                    newHeight = 1;
                mi.scaleImage(scale, newHeight);
                mi.writeImage(dstFilePath);
                return dstFilePath;
            }
            //源文件
            File srcFile = new File(srcFilePath);
            BufferedImage img = ImageIO.read(srcFile);
            //源文件的高，宽
            int height = img.getHeight();
            int width = img.getWidth();

            //如果原图的宽超过指定宽度
            if (width > scale)
            {
                //按比例计算新的宽高
                int newWidth = scale;
                // Same ratio as the plugin branch, e.g. 1000x50 at scale 10 gives 50*10/1000 = 0,
                // which becomes 1.
                int newHeight = height * newWidth / width;
                if (newHeight == 0) {
                    newHeight = 1;
                }

                //创建新的图片,放到内存
                BufferedImage image = new BufferedImage(newWidth, newHeight,
                        BufferedImage.TYPE_INT_RGB);
                // The target is TYPE_INT_RGB, so it has no alpha channel; drawImage stretches the
                // source onto the new size.
                image.getGraphics().drawImage(img, 0, 0, newWidth, newHeight, null);

                //将新的图输出到指定的文件
                int count = 5;
                // --count >= 0 starting from 5 gives five write attempts (count 4 down to 0).
                FileOutputStream out = null;
                //尝试生成五次文件
                while (--count >= 0)
                {
                    //已生成有效文件则停止尝试
                    if (isValidFile(dstFilePath)) {
                        // A successful write does not end the loop by itself; the next pass
                        // reaches this check and stops once the file exceeds MIN_FILE_SIZE.
                        break;
                    }

                    try
                    {
                        out = new FileOutputStream(dstFilePath);
                        // The encoder format is taken from the destination's extension.
                        ImageIO.write(image, CMyFile
                                .extractFileExt(dstFilePath), out);
                    }
                    catch (Throwable e) {
                        // Only the fifth failure is rethrown; earlier ones wait 100 ms and retry.
                        if (count == 0) {
                            throw new WCMException("Compress image failed ", e);
                        }
                        try {
                            Thread.sleep(100);
                        }catch (InterruptedException e1) {
                        }
                    }finally
                    {
                        // Closes the stream opened in this attempt before the next check or retry.
                        if (out != null) {
                            out.close();
                        }
                    }
                }
            }
            else {
                // Images no wider than scale are not copied; the source path is returned.
                return srcFilePath;
            }
            return dstFilePath;
        }
    }

    /**
     * 根据传来的最小宽度和高度判断源图片上传是否合法
     */
    public static boolean validImageFile(String filePath, int minWidth,
                                         int minHeight)
    {

        File file = new File(filePath);
        if (!file.exists())
        {
            return false;
        }
        else
        {
            // Unreadable dimensions come back as 0 by 0, which fail any positive minimum.
            int size[] = getImageDimensions(filePath);
            if (size[0] < minWidth) // 根据宽度进行判断
            {
                return false;
            }
            else if (size[1] < minHeight)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * 自动生成新的缩放显示文件
     *
     * @param fileName
     * @param width
     * @return 缩放后的文件名
     * @throws WCMException
     */

    public static String makeNewZoomInFileName(String fileName, int width)
            throws WCMException
    {
        // Returns only the name part of the resolved path, e.g. "photo_200.jpg", or the original
        // name when no scaled copy was made.
        return CMyFile.extractFileName(makeAbsoluteFilePathOfImage(fileName,
                width));
    }

    /**
     * 判断是否是禁止的后缀名
     *
     * @param fileName
     */
    public static boolean isForbidFileExt(String fileName)
    {
        // Upper-casing makes list matching case-insensitive; a name with no extension is never
        // forbidden.
        String ext = CMyFile.extractFileExt(fileName).toUpperCase();
        if (CMyString.isEmpty(ext))
        {
            return false;
        }

        String configValue = ConfigServer.getServer().getInitProperty(
                "FILE_UPLOAD_SUFFIX_CONFIG");
        if (CMyString.isEmpty(configValue))
        {
            // With no mode configured, every file that has an extension is forbidden.
            return true;
        }
        // Allow mode: forbidden unless listed, and an empty allow list forbids everything.
        if ("FILE_UPLOAD_ALLOW_SUFFIX".equals(configValue))
        {
            String allowedStrings = ConfigServer.getServer().getInitProperty(
                    configValue);
            if (CMyString.isEmpty(allowedStrings))
            {
                return true;
            }
            allowedStrings = allowedStrings.toUpperCase().trim();
            // Wrapping both sides in commas matches whole entries only, e.g. list "jpg,png"
            // becomes ",JPG,PNG,", which contains ",PNG," but not ",PN,"; only the whole string is
            // trimmed, so spaces after commas stay part of the entries.
            return ("," + allowedStrings + ",").indexOf(',' + ext + ',') < 0;
        }

        // Forbid mode: forbidden only when listed, and an empty list forbids nothing.
        if ("FILE_UPLOAD_FORBIDEN_SUFFIX".equals(configValue))
        {
            String forbiddenStrings = ConfigServer.getServer().getInitProperty(
                    configValue);
            if (CMyString.isEmpty(forbiddenStrings))
            {
                return false;
            }
            forbiddenStrings = forbiddenStrings.toUpperCase().trim();
            return ("," + forbiddenStrings + ",").indexOf(',' + ext + ',') >= 0;
        }

        // Any other mode value forbids every extension.
        return true;
    }

    /**
     * 取得图片的宽高
     *
     * @param fileName
     * @return int 数组 0 为 宽度 1为高度
     */
    public static int[] getImageDimensions(String fileName)
    {
        // Index 0 holds width and index 1 height; both stay 0 when the file is missing or reading
        // fails.
        int[] intArr = { 0, 0 };
        File file = new File(fileName);
        if (!file.exists())
        {
            return intArr;
        }
        int width = 0;
        int height = 0;

        IImageLibConfig pImageConfig = (IImageLibConfig) DreamFactory
                .createObjectById("IImageLibConfig");
        try
        {
            if (pImageConfig.isCmdUsed())
            {
                ImageMagickCmd.ImageObj ins = new ImageMagickCmd.ImageObj();
                ins.setFilename(fileName);
                width = ins.width;
                height = ins.height;
            }
            else if (PluginConfig.isStartPhoto())
            {
                // The plugin object is initialised with the bare file name, but the dimensions are
                // read through ImageObj from the full path, as in the command branch.
                String fileNameNew = CMyFile.extractFileName(fileName);
                IMagicImage mi = new MagicImageImpl();
                mi.initMagicImage(fileNameNew);
                ImageMagickCmd.ImageObj ins = new ImageMagickCmd.ImageObj();
                ins.setFilename(fileName);
                width = ins.width;
                height = ins.height;
            }
            else
            {
                BufferedImage img;
                File picture = new File(fileName);
                try
                {
                    img = ImageIO.read(picture);
                }
                catch (Exception e)
                {
                    logger.warn("读取文件[" + fileName + "]出现异常！", e);
                    return intArr;
                }
                // ImageIO.read returns null when no registered reader accepts the file.
                if (img == null)
                {
                    return intArr;
                }

                width = img.getWidth();
                height = img.getHeight();
            }
        }
        catch (Exception ex)
        {
            logger.warn("读取图片[" + fileName + "]的宽高出现异常！", ex);
            return intArr;
        }
        intArr[0] = width;
        intArr[1] = height;
        return intArr;
    }

    /**
     * 将源文件大小转为以KB或MB为单位
     * @param size -
     *            源文件大小， 字节数.
     * @return 格式化为KB或MB的大小并 带"KB"或"MB"作为后缀
     */
    public static String convertFileSize(long size)
    {
        // "###.##" prints at most two decimals without trailing zeros.
        DecimalFormat df = new DecimalFormat("###.##");
        if (size < KB_MAX)
        {
            // e.g. 1536 bytes gives 1.5KB, and 500 bytes gives 0.49KB.
            return df.format(new Float(((float) size / 1024)).doubleValue())
                    + "KB";
        }
        else
        {
            // e.g. 1048576 bytes gives 1MB, and 1572864 gives 1.5MB.
            return df.format(new Float(((float) size / (1024 * 1024)))
                    .doubleValue())
                    + "MB";
        }
    }
}
