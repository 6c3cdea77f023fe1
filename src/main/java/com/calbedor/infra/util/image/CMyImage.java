/*
 * Creates and manages thumbnails of a stored image, placed in the same directory and named
 * name_width.ext. scaleImg maps the relative name to a directory through FilesMan. When the
 * image-library config enables the command tool, scaleImg tries ImageMagick first. Otherwise, or
 * if that fails, it reads the image with ImageIO, retrying jpg/jpeg files with a CMYK reader, then
 * scales with resize and writes in the source's extension. getThumbFileName builds the name
 * pattern and getThumbWidth parses it back, which lets moveThumbs rename a set of thumbnails to a
 * new source name.
 */
package com.calbedor.infra.util.image;

import com.calbedor.DreamFactory;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.image.ch.randelshofer.media.jpeg.CMYKJPEGImageReader;
import com.calbedor.wcm.photo.IImageLibConfig;
import com.calbedor.wcm.photo.impl.ImageMagickCmd;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.stream.FileImageInputStream;

/**
 * 从图片生成缩略图的方法类。注意，图片的类型也可以是GIF或BMP，这种情况下，将生成相同类型的缩略图。
 * 生成的缩略图的文件名后缀都是_w.*, w为缩略图的宽度
 */
public class CMyImage {
    /**
     * Width that resize uses when it is given zero or a negative width.
     */
    public static int DEFAULT_WIDTH = 200;

    /**
     * Threshold in bytes for ifNeedScale: 500 * 1024 = 512000, and only strictly larger files
     * count.
     */
    public static int NEED_SCALE_FILE_LENGTH = 500 * 1024;
    
    /**
     * 缩小图片到参数指定宽度，高度按比例计算
     * @param pSource
     * @param pWidth
     * @return
     */
	public static BufferedImage resize(BufferedImage pSource, int pWidth) {
		if (pWidth <= 0) {
			pWidth = DEFAULT_WIDTH;
		}
		// 计算高度缩小比例
		double mScale = (double) pWidth / pSource.getWidth();
		// Height keeps the aspect ratio and is rounded down: an 800x600 source scaled to width 200
		// gives a scale of 0.25 and a height of 150.
		int pHeight = (int) Math.floor(pSource.getHeight() * mScale);
		return resize(pSource, pWidth, pHeight);
	}

    /**
     * 按规定的长宽缩小图片
     * @param pSource
     * @param pWidth
     * @param pHeight
     * @return
     */
	public static BufferedImage resize(BufferedImage pSource, int pWidth, int pHeight) {
        // Get original image parameters
        int type = pSource.getType();
        BufferedImage target = null;
        // Set up the scaling factor
        double sx = (double)pWidth / pSource.getWidth();
        double sy = (double)pHeight / pSource.getHeight();

        // A TYPE_CUSTOM image cannot be recreated from a type constant, so the target reuses the
        // source's color model and premultiplied-alpha flag with a compatible raster of the new
        // size.
        if (type == BufferedImage.TYPE_CUSTOM) { // handmade
            ColorModel cm = pSource.getColorModel();
            WritableRaster raster =
                cm.createCompatibleWritableRaster(pWidth,
                    pHeight);
            boolean alphaPremultiplied = cm.isAlphaPremultiplied();
            target =
                    new BufferedImage(cm, raster, alphaPremultiplied, null);
        } else {
			target = new BufferedImage(pWidth, pHeight, type);
		}
        Graphics2D g = target.createGraphics();
        // 使用高质量渲染
        g.setRenderingHint(RenderingHints.KEY_RENDERING, 
							RenderingHints.VALUE_RENDER_QUALITY);
        // sx and sy are applied independently, so the result fills exactly pWidth x pHeight even
        // when that changes the aspect ratio.
        g.drawRenderedImage(pSource, AffineTransform.getScaleInstance(sx, sy));
        g.dispose();
        return target;
    }

	/**
	 * 通过文件名，检查相应文件，是否需要进行缩小处理
	 * @param pFileName
	 * @return
	 * @throws WCMException 
	 */
	public static boolean ifNeedScale(String pFileName) throws WCMException {
		FilesMan mFilesMan = FilesMan.getFilesMan();
		// 文件所在目录
		String mFilePath = mFilesMan.mapFilePath(pFileName, 0);
        // Unlike scaleImg, no separator is inserted between the mapped directory and the name.
        mFilePath = mFilePath + pFileName;

		File mImageFile = new File(mFilePath);
		// File.length is 0 for a missing file, so a missing file reports no need to scale.
		return mImageFile.length() > NEED_SCALE_FILE_LENGTH;

	}
	
    /**
     * 按指定宽度生成缩略图
     * @param pFileName	原数据文件相对路径
     * @param pWidth 缩略图宽度
     * @return 缩略图文件名，CMYK图片无法读取时返回空串
     * @throws Exception
     */
	public static String scaleImg(String pFileName, int pWidth) throws Exception {
		BufferedImage mSource;
		// 文件扩展名
		String mFileExt = CMyFile.extractFileExt(pFileName);
		FilesMan mFilesMan = FilesMan.getFilesMan();
		// 文件所在目录
		String mFilePath = mFilesMan.mapFilePath(pFileName, 0);
		String mImageFile = CMyString.setStrEndWith(mFilePath,
				File.separatorChar)
				+ pFileName;
		// 目标文件
		String mTarPath = getThumbFilePath(pFileName, pWidth);
		File tarFile = new File(mTarPath);
		File mSrcFile = new File(mImageFile);
		
		// A successful command run returns the thumbnail name directly. Any exception from it is
		// swallowed and the ImageIO path below runs instead.
		if(isPhotoLibCmdEnable()) {
			try {				
				ImageMagickCmd.scale(mSrcFile.getAbsolutePath(), tarFile.getAbsolutePath(), pWidth, true);
				return tarFile.getName();
			} catch (Exception e) {
			}			
		}

		mSource = null;		
		try {
			mSource = ImageIO.read(mSrcFile);
		} catch (Exception ignore) {
			// Only JPEG extensions get the CMYK retry; any other extension rethrows the original
			// read failure.
			String lowerFileExt = mFileExt.toLowerCase();
			if("jpg".equals(lowerFileExt) || "jpeg".equals(lowerFileExt)){
				// 图片可能为CMYK类型，ImageIO不支持，改用CMYK读取器，仍失败则返回无缩略图
				try {
					FileImageInputStream fis = new FileImageInputStream(mSrcFile);
					mSource = CMYKJPEGImageReader.read(fis, true);					
				} catch (Exception e) {
					// An empty string tells callers that no thumbnail was produced for an
					// unreadable JPEG.
					return "";
				}
			}else{
				throw ignore;
			}
		}
		BufferedImage mTarget = resize(mSource, pWidth);
		
		// The source extension doubles as the ImageIO format name, so a gif source is written as
		// gif.
		ImageIO.write(mTarget, mFileExt, tarFile);
		
		return tarFile.getName();
	}

   /**
    * 将pThumbNames的文件名列表所代表的缩略图文件进行转移，按新文件名和缩略图宽度拼装目标缩略图的名字
     * @param pThumbNames
     * @param pNewFileName
	 * @throws CMyException 
     */
	public static void moveThumbs(List pThumbNames, String pNewFileName) throws CMyException {
		// Each entry is a full thumbnail path. Its width is parsed from the name and reused under
		// the new name: a_200.jpg moved for b.gif becomes b_200.gif in b's directory.
		for (int i = 0; i < pThumbNames.size(); i++) {
			String mTargetFileName = (String)pThumbNames.get(i);
			CMyFile.moveFile(mTargetFileName, getThumbFilePath(pNewFileName, getThumbWidth(mTargetFileName)));
		}
    }
    
    /**
     * 根据实际源图片文件名和缩略图大小，生成缩略图的文件名
     * @param pFileName 实际源图片文件名
     * @param pWidth 缩略图宽度
     * @return 以 filename_width.ext
     * @throws WCMException
     */
    public static String getThumbFileName(String pFileName, int pWidth) throws WCMException {
		StringBuffer mBuffer = new StringBuffer();
		// 文件的扩展名
		String mFileExt = CMyFile.extractFileExt(pFileName);
		// For example, photo.jpg at width 120 yields photo_120.jpg.
		mBuffer.append(CMyFile.excludeFileExt(pFileName));
		mBuffer.append('_');
		mBuffer.append(pWidth);
		mBuffer.append('.');
		mBuffer.append(mFileExt);
		return mBuffer.toString();

    }
    
    /**
     * 根据实际源图片文件名和缩略图大小，生成缩略图的文件路径
     * @param pFileName 实际源图片文件名
     * @param pWidth 缩略图大小 0表示不指定大小
     * @return
     * @throws WCMException
     */
    public static String getThumbFilePath(String pFileName, int pWidth) throws WCMException {
		FilesMan mFilesMan = FilesMan.getFilesMan();
		String mFilePath = mFilesMan.mapFilePath(pFileName, 0);
		return CMyString.setStrEndWith(mFilePath,
				File.separatorChar)
				+ getThumbFileName(pFileName, pWidth);
    }

	/**
	 * 根据系统参数定义的大小集合，生成缩略图，可用于编辑器上传图片时自动生成缩略图
	 * @param pFileName 相对路径
	 * @throws Exception 
	 */
	public static void formThumbsWidthSystemConfig(String pFileName) throws Exception {
		// 获取大小
		int[] mWidths = CMyString.splitToInt(ConfigServer.getServer()
				.getSysConfigValue("IMAGE_THUMB_WIDTHS", ""), ",");
		// IMAGE_THUMB_WIDTHS is a comma-separated list such as "120,300", which yields two
		// thumbnails. An exception from one width stops the remaining ones.
		for (int i = 0; i < mWidths.length; i++) {
			scaleImg(pFileName, mWidths[i]);
		}
	}
	
	/**
	 * 根据缩略图的文件名，获取图片宽度
	 * @param pFileName
	 * @return
	 */
	public static int getThumbWidth(String pFileName) {
		String mFile = CMyFile.extractFileName(pFileName);
		if (mFile.indexOf("_") < 0)
			return 0;
		// Parses the text between the first underscore and the first dot: photo_120.jpg gives 120.
		// A title that itself contains an underscore, as in a_b_120.jpg, makes parseInt throw
		// NumberFormatException.
		int mWidth = Integer.parseInt(mFile.substring(mFile.indexOf("_") + 1, mFile.indexOf(".")));
		return mWidth;
	}
	
	/**
	 * 获取源图文件所对应的所有缩略图文件路径
	 * @param pFileName
	 * @return
	 * @throws WCMException
	 */
	public static List getAllThumbFilePaths(String pFileName) throws WCMException { 
		String mFilePath = CMyString.setStrEndWith(FilesMan.getFilesMan()
				.mapFilePath(pFileName, 0), File.separatorChar);
		String mFileTitle = CMyFile.excludeFileExt(pFileName);
		// Every file in the source's directory whose name contains the title plus an underscore
		// anywhere is returned as a full path.
		String[] names = new File(mFilePath).list();
		List mResult = new ArrayList();
		for (int i = 0; i< names.length; i++)
			if (names[i].indexOf(mFileTitle + "_") >= 0)
				mResult.add(CMyString.setStrEndWith(mFilePath, File.separatorChar) + names[i]);
		return mResult;
	}
	
	/**
	 *	获取带缩略图的图片文件的原始大小
	 * @param pFilePath	文件绝对路径
	 * @return	int[0]：宽度；int[1]：高度；
	 */
	public static int[] getImageSize(String pFilePath){
		// Stays at {-1,-1} when the file cannot be opened or neither reader yields a size.
		int [] size = {-1,-1};
		File mFile = new File(pFilePath);
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(mFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return size;
		}
		try {
			// ImageMagick is tried first. Any Throwable falls through to ImageIO, which reads from
			// the stream opened above.
			try {
				ImageMagickCmd.ImageObj im = new ImageMagickCmd.ImageObj();
				im.setFilename(pFilePath);
				return new int[]{im.width,im.height};
			} catch (Throwable e) {
			}
			try {
				BufferedImage bi = null;
				bi = ImageIO.read(fis);
				return new int[]{bi.getWidth(), bi.getHeight()};
			} catch (Throwable e) {
			}
			return  size;
		} finally {
			// The stream opened above is closed on every return after it was successfully opened.
			try {
				fis.close();
			} catch (IOException e) {
			}
		}
	}
	
    /**
     * Manual run that moves, lists and scales thumbnails for fixed file names under the configured
     * file roots.
     */
    public static void main(String[] args) {
        try {
        	moveThumbs(getAllThumbFilePaths("U020110211726748599846.jpg"), "UT2011021062266593104633333333.gif");
        	System.out.println(getAllThumbFilePaths("UT20110210622665931046.bmp").toString());
        	System.out.println(scaleImg("UT20110210622665931046.bmp",DEFAULT_WIDTH));
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * 图片处理工具是否可用
     *
     */
    private static boolean isPhotoLibCmdEnable() {
    	// The config is obtained by id from DreamFactory, and a WCMException from isCmdUsed is
    	// treated as the tool being unavailable.
    	IImageLibConfig imgConfig = (IImageLibConfig)DreamFactory.createObjectById("IImageLibConfig");
		try {
			return imgConfig.isCmdUsed();
		} catch (WCMException e) {
			return false;
		}
	}
}
