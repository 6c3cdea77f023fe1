/*
 * Stamps a watermark image onto a source image with the JMagick binding and returns the bytes of
 * the result. addImageMark checks both paths, EmbedVisibleWaterMark loads both images, and
 * addWaterMarkS composites the mark at the positions chosen by nMarkPos. The result is then
 * written to a temporary file from FilesMan, read back into memory and deleted. The composite
 * operator is shared static state: configuration sets it when the class loads, and setCompositeOp
 * can change it. Both public entry points lock on the class, so only one watermark runs at a time.
 */
package com.calbedor.wcm.photo.impl;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.wcm.photo.ImageLibConstants;

import java.awt.Dimension;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import magick.CompositeOperator;
import magick.ImageInfo;
import magick.MagickApiException;
import magick.MagickException;
import magick.MagickImage;

import org.apache.log4j.Logger;

public class JImageMarkUtil {
    private final static Logger LOG = Logger.getLogger(JImageMarkUtil.class);

    //水印模式，可通过配置项覆盖
    private static int COMPOSITEOPERATOR_TYPE = 3;

    static {
        //获取ImageMagic的合成类型
        try {
            String sCompositeOperator = ConfigServer.getServer().getInitProperty("PHOTOWATERMARK_COMPOSITEOPERATOR");
            if(sCompositeOperator  != null && sCompositeOperator.trim().length() != 0){
                // The property holds the name of a public static field of CompositeOperator, and
                // that field's int value becomes the mode. Any failure is only logged as a
                // warning.
                Field f = CompositeOperator.class.getField(sCompositeOperator);
                if(f != null){
                    COMPOSITEOPERATOR_TYPE = f.getInt(null);
                }
            }
        } catch (Exception e) {
            LOG.warn("init COMPOSITEOPERATOR with exception!", e);
        }

    }

    /**
     * 设置图片水印合成模式
     * @param mode
     */
    public static void setCompositeOp(int mode) {
        // Takes effect for every later composite in this JVM, including those started by other
        // callers.
        COMPOSITEOPERATOR_TYPE = mode;
    }

    /**
     * 将水印添加到大图上，根据不同的参数添加水印，可能在多个位置处。
     * @param originImageInfo 大图的图像信息对象
     *
     * @param visibleImageInfo 水印小图的图像信息对象
     */
    private static MagickImage addWaterMarkS(ImageInfo originImageInfo, ImageInfo visibleImageInfo, ImageInfo visibleImageInfo_large, int[] nMarkPos) throws MagickApiException, MagickException {
        // nMarkPos either describes a self-defined point or lists position codes that can be
        // combined; null stamps all three fixed positions.
        MagickImage oOriginMagickImage = new MagickImage(originImageInfo);
        final Dimension oOriginDim = oOriginMagickImage.getDimension();

        MagickImage oVisibleMagickImage = new MagickImage(visibleImageInfo);
        final Dimension oVisibleDim = oVisibleMagickImage.getDimension();

        int width = 0;
        int height = 0;

        // A self-defined point needs code 0 and at least five elements: x = [2]/[3]*width, y =
        // [1]/[4]*height. For {S,50,100,400,200} on an 800x600 image, x = 200 and y = 150. The
        // method returns at once, so other codes in the array are ignored.
        if (isSelfDefinePosition(nMarkPos, ImageLibConstants.MARKPOS_SELF_DEFIND)) {
			width = new Float((((float)nMarkPos[2]) / nMarkPos[3]) * oOriginDim.width).intValue();
			height = new Float((((float)nMarkPos[1]) / nMarkPos[4]) * oOriginDim.height).intValue();
			oOriginMagickImage.compositeImage(COMPOSITEOPERATOR_TYPE, oVisibleMagickImage,
                width, height);
            return oOriginMagickImage;
		}

        if (isPostion(nMarkPos, ImageLibConstants.MARKPOS_LEFT_TOP)) {
            width = 0;
            height = 0;
            oOriginMagickImage.compositeImage(COMPOSITEOPERATOR_TYPE, oVisibleMagickImage,
                    width, height);
        }

        if (isPostion(nMarkPos, ImageLibConstants.MARKPOS_RIGHT_BOTTOM)) {
            // The mark sits flush in the corner: a 100x50 mark on 800x600 lands at (700,550).
            height = oOriginDim.height - oVisibleDim.height;
            width = oOriginDim.width - oVisibleDim.width;

            oOriginMagickImage.compositeImage(COMPOSITEOPERATOR_TYPE, oVisibleMagickImage,
                    width, height);
        }

        if (isPostion(nMarkPos, ImageLibConstants.MARKPOS_CENTER_MIDDLE)) {
            // The centre uses the large mark. A 200x100 mark on 800x600 lands at (300,250).
            // EmbedVisibleWaterMark passes the same info for the small and the large mark.
            MagickImage oVisibleMagickImageLarge = new MagickImage(visibleImageInfo_large);
            final Dimension oVisibleDimLarge = oVisibleMagickImageLarge.getDimension();
            int iLeft = (oOriginDim.width - oVisibleDimLarge.width) / 2;
            int iBottom = (oOriginDim.height - oVisibleDimLarge.height) / 2;

            oOriginMagickImage.compositeImage(COMPOSITEOPERATOR_TYPE, oVisibleMagickImageLarge, iLeft, iBottom);
        }

        return oOriginMagickImage;
    }

    private static boolean isSelfDefinePosition(int[] nMarkPos, int intSelfDefinePos) {
		// Fewer than five elements cannot carry the coordinates used in addWaterMarkS, so such an
		// array is never treated as self-defined.
		if( nMarkPos == null || nMarkPos.length < 5) {
			return false;
		}
		if(nMarkPos[0] == intSelfDefinePos) {
			return true;
		}
		return false;
	}

    private static boolean isPostion(int[] nMarkPos, int intPostion) {
		if( nMarkPos == null) {
			// if nMarkPos == null, then mark all postion.
			return true;
		}
		// Every element is scanned, so a listed code anywhere in the array turns its position on.
		for (int i = 0; i < nMarkPos.length; i++) {
			if( nMarkPos[i] == intPostion) {
				return true;
			}
		}
		return false;
	}

    /**
     * 随机生产一个文件
     */
    private static String createRandomFile(String extension) throws Exception {
        // The name gets prefix "ST" and the given extension; the file path is the directory from
        // mapFilePath joined with that name.
        String newFileName = FilesMan.getFilesMan().getNextFileName(
                "ST", extension);

        String outputFile = FilesMan.getFilesMan().mapFilePath(
                newFileName, 0);
        return outputFile + newFileName;
    }

    private static File EmbedVisibleWaterMark(String imageFileName,
            String visibleFileName, int[] nMarkPos) throws Exception {
        ImageInfo imageInfo = new ImageInfo(imageFileName);
        ImageInfo visibleImageInfo = new ImageInfo(visibleFileName);

        MagickImage waterImage = new MagickImage();
        waterImage = JImageMarkUtil.addWaterMarkS(imageInfo,
                visibleImageInfo, visibleImageInfo, nMarkPos);

        // The temporary file keeps the source's extension, and it is written with the source's
        // ImageInfo.
        String strTempFile = JImageMarkUtil.createRandomFile(CMyFile.extractFileExt(imageFileName));
        waterImage.setFileName(strTempFile);
        waterImage.writeImage(imageInfo);

        return new File(strTempFile);
    }

    public synchronized static byte[] addImageMark(String imageFileName,
            String visibleFileName) throws Exception {
        // A null position array stamps the mark at top-left, bottom-right and centre.
        return addImageMark (imageFileName, visibleFileName, null);
    }

    public synchronized static byte[] addImageMark(String imageFileName,
            String visibleFileName, int[] nMarkPos) throws Exception {
        // Both files must exist; the exception message is a localized text followed by the missing
        // path.
        if (!CMyFile.fileExists(imageFileName)) {
            throw new Exception( I18NMessage.get (
                    JImageMarkUtil.class, "JImageMarkUtil.label1",
                    "源图片不存在！") + imageFileName);
        }
        if (!CMyFile.fileExists(visibleFileName)) {
            throw new Exception(I18NMessage.get (
                    JImageMarkUtil.class, "JImageMarkUtil.label2",
                    "水印图片不存在！") + visibleFileName);
        }

        File waterImageFile = null;
        RandomAccessFile accessFile = null;
        FileChannel channel = null;
        ByteBuffer buffer = null;
        try {
            waterImageFile = EmbedVisibleWaterMark(imageFileName,
                    visibleFileName, nMarkPos);

            accessFile = new RandomAccessFile(waterImageFile, "rw");
            // The whole temporary file is read into one heap buffer, sized by casting the file
            // length to int.
            buffer = ByteBuffer.allocate((int) accessFile.length());
            channel = accessFile.getChannel();
            channel.read(buffer);

            // A buffer from ByteBuffer.allocate is array-backed, so its array is returned as the
            // result.
            if( buffer.hasArray() ) {
                return buffer.array();
            }
            else {
                return new byte[0];
            }
        } finally {
            if(waterImageFile != null){
                // The temporary file is deleted in finally whether or not the read succeeded;
                // close errors are swallowed so they cannot replace the result or the original
                // exception.
                waterImageFile.delete();
            }
            if( accessFile != null ) {
                try{
                    accessFile.close();
                }catch(Exception ex){
                }
            }
            if( channel != null ) {
                try{
                    channel.close();
                }catch(Exception ex){
                }
            }
            if( buffer != null ) {
                try{
                    buffer.clear();
                }catch(Exception ex){
                }
            }
        }
    }
}
