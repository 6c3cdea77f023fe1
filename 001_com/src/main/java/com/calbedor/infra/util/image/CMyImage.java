/*
 * Builds scaled copies of images and manages thumbnail files named "<base>_<width>.<ext>" in the
 * same directory as the source, which FilesMan.mapFilePath(name, 0) supplies. scaleImg uses the
 * external ImageMagick command when the image library config enables it. Otherwise it decodes with
 * ImageIO, or with a CMYK JPEG reader for jpg/jpeg files that ImageIO fails on, then resizes by
 * width. formThumbsWidthSystemConfig calls scaleImg once for each configured width.
 * getAllThumbFilePaths finds thumbnails by name, and moveThumbs renames them, taking each width
 * back out of the file name with getThumbWidth.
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
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;
import com.calbedor.infra.util.store.FileWrapper;
import com.calbedor.wcm.photo.IImageLibConfig;
import com.calbedor.wcm.photo.impl.ImageMagickCmd;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.stream.FileImageInputStream;

/**
 * 提供图片缩放等功能
 */
public class CMyImage {

	/**
	 * This is public and mutable; resize(source, targetW) uses it whenever the requested width is
	 * zero or negative.
	 */
	public static int DEFAULT_WIDTH = 200; // 默认的缩放图片宽度

	// 文件大小超过此值需要缩放, 以字节为单位
	public static int NEED_SCALE_FILE_LENGTH =500 * 1024;

	/**
	 * 传入原始图像 按宽度缩放至指定比例
	 * 
	 * @param   source 
	 *            原始图像
	 * @param   targetW 
	 *            目标图像宽度
	 * @return BufferedImage 目标图像
	 */
	public static BufferedImage resize(BufferedImage source, int targetW) {
		// A width of 0 or less becomes DEFAULT_WIDTH, so 0 scales to 200 pixels wide.
		if (targetW <= 0) {
			targetW = DEFAULT_WIDTH;
		}
		// Height keeps the aspect ratio and is floored: a 1000x750 source at width 200 gives sx
		// 0.2 and height 150, while a 1000x3 source gives 0.6, which floors to 0.
		double sx = (double) targetW / source.getWidth();
		int targetH = (int) Math.floor(source.getHeight() * sx);
		return resize(source, targetW, targetH);
	}

	/**
	 * 传入原始图像\宽度\高度 缩放至指定的宽度和高度
	 * 
	 * @param   source   
	 *            原始图像
	 * @param   targetW  
	 *            目标图像宽度
	 * @param   targetH  
	 *            目标图像高度
	 * @return BufferedImage 目标图像
	 */
	public static BufferedImage resize(BufferedImage source, int targetW,
			int targetH) {
		// targetW，targetH分别表示目标长和宽
		int type = source.getType();
		BufferedImage target = null;
		// The two factors are independent, so the aspect ratio holds only if the caller derived
		// targetH from it.
		double sx = (double) targetW / source.getWidth();
		double sy = (double) targetH / source.getHeight();
		// A TYPE_CUSTOM image cannot be created from a type constant, so a raster of the target
		// size is built from the source's color model, keeping its alpha premultiplication.
		if (type == BufferedImage.TYPE_CUSTOM) { // handmade
			ColorModel cm = source.getColorModel();
			WritableRaster raster = cm.createCompatibleWritableRaster(targetW,
					targetH);
			boolean alphaPremultiplied = cm.isAlphaPremultiplied();
			target = new BufferedImage(cm, raster, alphaPremultiplied, null);
		} else {
			target = new BufferedImage(targetW, targetH, type);
		}
		Graphics2D g = target.createGraphics();
		g
				.setRenderingHint(RenderingHints.KEY_RENDERING,
						RenderingHints.VALUE_RENDER_QUALITY);
		// The scale transform maps the whole source onto the target, and the quality hint set just
		// above applies to this draw.
		g.drawRenderedImage(source, AffineTransform.getScaleInstance(sx, sy));
		g.dispose();
		return target;
	}

	/**
	 * 判断是否需要缩放图片
	 */
	public static boolean ifNeedScale(String sFileName) throws WCMException {
		FilesMan filesMan = FilesMan.getFilesMan();
		// The mapped directory is joined directly to the name with no separator added; the result
		// is true only above 512000 bytes.
		String sFilePath = filesMan.mapFilePath(sFileName,
				0)
				+ sFileName;
		return new FileService(sFilePath).length() > NEED_SCALE_FILE_LENGTH;
	}

	/**
	 * @param fromFileName
	 *            源文件名称
	 */
	public static String scaleImg(String fromFileName, int nScaleWidth)
			throws Exception {
		// 获取正在进入的图形后缀名
		String sFileExt = CMyFile.extractFileExt(fromFileName);
		FilesMan filesMan = FilesMan.getFilesMan();
		// The directory is forced to end with a separator before the file name is appended.
		String sFromFilePathName = CMyString.setStrEndWith(filesMan
				.mapFilePath(fromFileName, 0),
				File.separatorChar)
				+ fromFileName;

		// The thumbnail sits beside the source, so "a.jpg" at width 200 is saved as "a_200.jpg".
		String sSaveFilePathName = (String) getThumbFilePath(fromFileName,
				nScaleWidth);

		FileStore saveFile = new FileService(sSaveFilePathName);
		FileStore fromFile = new FileService(sFromFilePathName);
		//判断是否使用外部组件
		if (isPhotoLibCmdEnable()) {
			try {
				// Any exception from the external command is swallowed, and control falls through
				// to in-process scaling.
				ImageMagickCmd.scale(fromFile.getAbsolutePath(),
						saveFile.getAbsolutePath(), nScaleWidth, true);
				return saveFile.getName();
			} catch (Exception e1) {
				// 使用内部方法缩放
			}
		}
		// 调用方法 并保存图片
		BufferedImage srcImage = null;
		try {
			srcImage = ImageIO.read(new FileWrapper(fromFile));
		} catch (Exception ioe) {
			// Only jpg and jpeg get a second try with the CMYK reader, and if that also fails the
			// method returns "" instead of throwing. Other types rethrow the original exception.
			String ext = sFileExt.toLowerCase();
			if ("jpg".equals(ext) || "jpeg".equals(ext)) {
				try {
					srcImage = CMYKJPEGImageReader.read(
							new FileImageInputStream(new FileWrapper(fromFile)),
							true);
				} catch (Exception e) {
					return "";
				}
			} else {
				throw ioe;
			}
		}
		// The output is written with the source extension as the ImageIO format name, so it keeps
		// the input's format.
		srcImage = resize(srcImage, nScaleWidth);
		ImageIO.write(srcImage, sFileExt, new FileWrapper(saveFile));
		return saveFile.getName();
	}

	/**
	 * 重命名附件，同时重命名对应的缩略图图片
	 * 
	 * @param _thumbPathList
	 *            相同路径下所有缩略图文件路径的List
	 * @param _sNewFileName
	 *            附件重命名后的名称
	 */
	public static void moveThumbs(List _thumbPathList, String _sNewFileName)
			throws CMyException {
		for (int i = 0; i < _thumbPathList.size(); i++) {
			String sThumbFilePath = (String) _thumbPathList.get(i);
			// The width comes from the old thumbnail's name and the extension from the new name,
			// so "a_200.jpg" renamed to "b.gif" becomes "b_200.gif" in b.gif's mapped directory.
			String sNewThumbFilePathName = getThumbFilePath(_sNewFileName,
					getThumbWidth(sThumbFilePath));
			CMyFile.moveFile(sThumbFilePath, sNewThumbFilePathName);
		}
	}

	/**
	 * 传入原图片原文件名(带后缀） 返回缩略图文件名（带后缀） (test_20.jpg)
	 * 
	 * @param   srcFileName 
	 *            原文件名称
	 * @param   nWidth 
	 *            缩略图宽度
	 * @return java.lang.String,缩略图文件名称
	 * @exception WCMException
	 */
	public static String getThumbFileName(String srcFileName, int nWidth)
			throws WCMException {

		// "_" plus the width goes before the extension: "test.jpg" with 20 gives "test_20.jpg".
		return CMyFile.excludeFileExt(srcFileName) + "_" + nWidth + "."
				+ CMyFile.extractFileExt(srcFileName);
	}

	/**
	 * 传入原图片原文件名(带后缀） 返回缩略图文件路径（带后缀） (/path/test_20.jpg)
	 * 
	 * @param srcFileName
	 *            原文件名称
	 * @param nWidth
	 *            缩略图宽度
	 * @return java.lang.String,缩略图文件路径
	 * @exception WCMException
	 */
	public static String getThumbFilePath(String srcFileName, int nWidth)
			throws WCMException {
		// 得到相应文件的路径
		String sSrcFilePath = (String) CMyString.setStrEndWith(FilesMan
				.getFilesMan().mapFilePath(srcFileName,
						0), File.separatorChar);

		return sSrcFilePath + getThumbFileName(srcFileName, nWidth);
	}

	/**
	 * 传入原图片原文件路径，按系统配置的宽度重新生成缩略图
	 * 
	 * @param sFileName
	 *            文件名
	 * @throws Exception
	 */
	public static void formThumbsWidthSystemConfig(String sFileName)
			throws Exception {
		// 得到缩略图设置
		String sWidth = ConfigServer.getServer().getSysConfigValue(
				"IMAGE_THUMB_WIDTHS", "");
		// 进行转化
		int[] nScales = CMyString.splitToInt(sWidth, ",");
		// This makes one thumbnail per configured width, so "100,200" gives two files; an
		// exception from any width stops the rest.
		for (int i = 0; i < nScales.length; i++) {
			scaleImg(sFileName, nScales[i]);
		}
	}

	/**
	 * 得到文件名称对应的缩略图宽度
	 * 
	 * @param _sThumbFile
	 *            缩略图文件路径
	 * @return int,缩略图宽度,文件名中没有"_"时返回0
	 */
	public static int getThumbWidth(String _sThumbFile) {
		String sFileName = CMyFile.extractFileName(_sThumbFile);
		if (sFileName.indexOf("_") < 0) {
			return 0;
		}
		// The width is the text between the first "_" and the first ".", so "a_200.jpg" gives 200.
		// "a_b_200.jpg" yields "b_200", and parseInt throws NumberFormatException.
		return Integer.parseInt(sFileName.substring(
				sFileName.indexOf("_") + 1, sFileName.indexOf(".")));
	}

	/**
	 * 传入原图片原文件路径 返回所有缩略图文件路径 可以传入原文件路径（相对物理地址的相对路径) 返回的路径是可以直接读取的文件路径
	 * 
	 * @param   srcFileName 
	 *            原文件名称
	 * 
	 * @return java.util.List,缩略图文件路径列表
	 * @exception WCMException
	 */
	public static List getAllThumbFilePaths(String srcFileName)
			throws WCMException {
		// 得到文件所在地址
		String sSrcFilePath = (String) CMyString.setStrEndWith(FilesMan
				.getFilesMan().mapFilePath(srcFileName,
						0), File.separatorChar);

		// 得到文件名称
		String sFileNameWidthOutExt = CMyFile.excludeFileExt(srcFileName);
		FileStore sPath = new FileService(sSrcFilePath);
		String[] sFileNames = sPath.list();
		List sResult = new ArrayList();
		// 循环遍历文件名称，找到所有缩略图的文件路径
		for (int i = 0; i < sFileNames.length; i++) {
			// This matches any file whose name contains "<base>_" anywhere, not only at the start;
			// each hit is stored as directory plus file name.
			if (sFileNames[i].indexOf(sFileNameWidthOutExt + "_") >= 0) {
				sResult.add(CMyString.setStrEndWith(sSrcFilePath,
						File.separatorChar)
						+ sFileNames[i]);
			}
		}
		return sResult;
	}

	/**
	 * 得到图片的size.发生异常时会返回[-1,-1],正常时返回[width,height]
	 * 
	 * @param   sFileName 
	 *            传图片的路径
	 * @return int[] ,整数数组
	 */
	public static int[] getImageSize(String sFileName) {
		// This is returned when the stream cannot be opened or when both size probes fail.
		int[] defaultSize = new int[]{-1,-1};
		FileStore file = new FileService(sFileName);
		InputStream is = null;
		try {
			is = file.getInputStream();
		} catch (Exception e2) {
			e2.printStackTrace();
			return defaultSize;
		}
		try{
			// ImageMagickCmd.ImageObj is tried first; any Throwable from it falls back to decoding
			// the already opened stream with ImageIO.
			ImageMagickCmd.ImageObj image = new ImageMagickCmd.ImageObj();
			image.setFilename(sFileName);
			return new int[]{image.width,image.height};
		}catch(Throwable t){
			// 需要先产生图像然后才能获取相应的图像大小
			BufferedImage sourceImg = null;
			try {
				sourceImg = javax.imageio.ImageIO.read(is);
				// If ImageIO returns null, getWidth throws, and the catch below turns that into
				// [-1,-1].
				return new int[] { sourceImg.getWidth(), sourceImg.getHeight() };
			} catch (Throwable e) {
				return defaultSize;
			}
		} finally {
			try {
				// The stream opened above is closed on every path past that point, and errors on
				// close are ignored.
				is.close();
			} catch (Exception e3) {
			}
		}
	}

	public static void main(String[] argv) {
		// These are sample calls with fixed file names, and each result is printed.
		try {
			moveThumbs(getAllThumbFilePaths("U020110211726748599846.jpg"),
					"UT2011021062266593104633333333.gif");
			System.out.println(getAllThumbFilePaths(
					"UT20110210622665931046.bmp").toString());
			System.out.println(scaleImg("UT20110210622665931046.bmp", CMyImage.DEFAULT_WIDTH));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 判断是否启用图片库的外部命令
	 */
	private static boolean isPhotoLibCmdEnable(){
		// The config object comes from DreamFactory by id, and a WCMException from isCmdUsed is
		// treated as disabled.
		IImageLibConfig m_libConf = (IImageLibConfig)DreamFactory.createObjectById("IImageLibConfig");
		try {
			return m_libConf.isCmdUsed();
		} catch (WCMException e) {
			return false;
		}
	}
}
