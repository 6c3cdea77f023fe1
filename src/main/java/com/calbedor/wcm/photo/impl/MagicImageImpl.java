/*
 * Wraps a JMagick image loaded from one file and offers editing operations that return the edited
 * image as bytes. initMagicImage must run first: it clears the held result and extension, loads
 * the source image with its ImageInfo and records its size, and the other members read those
 * fields. The editing methods start from the loaded source rather than from the previous result,
 * and each stores its output in one shared byte field that replaces any earlier result. The write
 * methods then save those bytes, or the source image itself when no result is held, with the
 * extension taken from an explicit setting or the source name.
 */
package com.calbedor.wcm.photo.impl;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyFileX;
import com.calbedor.wcm.photo.IMagicImage;

import java.awt.Dimension;
import java.awt.Rectangle;

import magick.ImageInfo;
import magick.MagickImage;
import magick.MontageInfo;
import magick.PixelPacket;

/*
 * 处理图片的实现类
 * 
 */
public class MagicImageImpl implements IMagicImage {

	/**
	 * 处理后的图片内容
	 */
	private byte[] m_btTempImageContent = null;

	/**
	 * 初始图像文件名
	 */
	private String m_sSrcFileName = null;

	/**
	 * 原始图片对象
	 */
	private MagickImage m_oSrcMagickImage = null;

	/**
	 * 原始图片的信息
	 */
	private ImageInfo m_oSrcImageInfo = null;

	/**
	 * Size of the source as read when it was loaded; the width and height getters and proportional
	 * scaling use it, and scaling does not change it.
	 */
	private Dimension m_oSrcImageDimension = null;

	/**
	 * Extension for written output; when null the source file's extension is used, and
	 * initMagicImage clears it.
	 */
	private String m_sImageFileExt = null;

	public byte[] addWaterMark(String sFullPathName, int[] nITPosition)
			throws Exception {
		sFullPathName = CMyFileX.autoToAbsoluteFilePath(sFullPathName);
		// The watermark is applied by reading the source file from disk, so setters or format
		// changes made on the in-memory source image do not reach it.
		m_btTempImageContent = JImageMarkUtil.addImageMark(m_sSrcFileName,
				sFullPathName, nITPosition);
		return m_btTempImageContent;
	}

	public byte[] borderImage(String strColor, int nWidth, int nHeight)
			throws Exception {
		// The border colour is set on the source image itself and so stays in effect for later
		// operations.
		m_oSrcMagickImage
				.setBorderColor(PixelPacket.queryColorDatabase(strColor));
		m_btTempImageContent = m_oSrcMagickImage.borderImage(
				new Rectangle(0, 0, nWidth, nHeight))
				.imageToBlob(m_oSrcImageInfo);
		return m_btTempImageContent;
	}

	public double getHeight() throws Exception {
		return m_oSrcImageDimension.getHeight();
	}

	public double getWidth() throws Exception {
		return m_oSrcImageDimension.getWidth();
	}

	public void montageImages(String[] images, String sImageName,
			String sNewFileName, String sBackgroundColor,
			String sBorderColor, int iBorderWidth) throws Exception {
		// A null or empty list returns without writing any file.
		if (images == null || images.length == 0) {
			return;
		}
		MagickImage[] image = new MagickImage[images.length];
		for (int i = 0; i < image.length; ++i) {
			image[i] = createMagickImage(images[i]);
		}
		// All inputs become one image sequence, which montageImages lays out with the title,
		// colours and border width set below; the result is written to the new file name, and
		// instance state is left alone.
		MagickImage montage_image = new MagickImage(image);
		MontageInfo montageInfo = new MontageInfo(new ImageInfo());
		if (sImageName != null) {
			montageInfo.setTitle(sImageName);
		}
		montageInfo.setBackgroundColor(PixelPacket
				.queryColorDatabase(sBackgroundColor));
		montageInfo.setBorderColor(PixelPacket
				.queryColorDatabase(sBorderColor));
		montageInfo.setBorderWidth(iBorderWidth);

		montage_image = montage_image.montageImages(montageInfo);
		montage_image.setFileName(sNewFileName);
		montage_image.writeImage(new ImageInfo());
	}

	public byte[] raiseImage(int width, int height, boolean raise)
			throws Exception {
		// A new image is read again through the source ImageInfo, so the raise effect is not
		// applied to the loaded source image.
		MagickImage magickImage = new MagickImage(m_oSrcImageInfo);
		magickImage.raiseImage(new Rectangle(0, 0, width, height), raise);
		m_btTempImageContent = magickImage.imageToBlob(m_oSrcImageInfo);
		return m_btTempImageContent;
	}

	public byte[] rotateImage(double degrees) throws Exception {
		m_btTempImageContent = m_oSrcMagickImage.rotateImage(degrees)
				.imageToBlob(m_oSrcImageInfo);
		return m_btTempImageContent;
	}

	public byte[] scaleImage(int iWidth, int iHeight) throws Exception {
		int i = iWidth, j = iHeight;
		// At least one dimension must be positive; a non-positive one is derived from the other to
		// keep the aspect ratio.
		if (j <= 0 && i <= 0) {
			throw new WCMException(I18NMessage.get(MagicImageImpl.class,
					"MagicImageImpl.label1", "参数传入有误！"));
		}

		// Example with an 800x600 source: scaleImage(0, 150) gives width 800*150/600 = 200, and
		// scaleImage(200, 0) gives height 600*200/800 = 150.
		if (i <= 0)
			i = m_oSrcImageDimension.width * j / m_oSrcImageDimension.height;
		// Truncation can give 0 for extreme ratios, e.g. a 1000x2 source scaled to width 100 gives
		// height 2*100/1000 = 0, so each side is raised to at least 1.
		if (i == 0)
			i = 1;

		if (j <= 0)
			j = m_oSrcImageDimension.height * iWidth / m_oSrcImageDimension.width;
		if (j == 0)
			j = 1;

		MagickImage scaledImage = m_oSrcMagickImage.scaleImage(i, j);
		// Quality 70 is set on the shared source ImageInfo, so later blobs encoded with it, such
		// as from rotate or sharpen, also use this quality.
		m_oSrcImageInfo.setQuality(70);
		m_btTempImageContent = scaledImage.imageToBlob(m_oSrcImageInfo);

		return m_btTempImageContent;
	}

	public void setBackgroundColor(String sColor) throws Exception {
		m_oSrcMagickImage.setBackgroundColor(PixelPacket
				.queryColorDatabase(sColor));
	}

	public byte[] convertImageFormat(String sFormat) throws Exception {
		// Changing the format alters the source image and also sets the output extension, so files
		// written later carry the new format's extension.
		m_oSrcMagickImage.setMagick(sFormat);
		this.m_sImageFileExt = sFormat;
		m_btTempImageContent = m_oSrcMagickImage
				.imageToBlob(new ImageInfo());
		return m_btTempImageContent;
	}

	public void initMagicImage(String sOriginalFile) throws Exception {
		// Clearing the previous result and extension lets a reused instance start fresh for the
		// new file.
		m_btTempImageContent = null;
		m_sImageFileExt = null;
		m_sSrcFileName = CMyFileX.autoToAbsoluteFilePath(sOriginalFile);
		m_oSrcImageInfo = new ImageInfo(m_sSrcFileName);
		m_oSrcMagickImage = new MagickImage(m_oSrcImageInfo);
		m_oSrcImageDimension = m_oSrcMagickImage.getDimension();
	}

	public void setImageAttribute(String key, String value) throws Exception {
		m_oSrcMagickImage.setImageAttribute(key, value);
	}

	public byte[] sharpenImage(double radius, double sigma) throws Exception {
		m_btTempImageContent = m_oSrcMagickImage.sharpenImage(radius, sigma)
				.imageToBlob(m_oSrcImageInfo);
		return m_btTempImageContent;

	}

	public void writeImage() throws Exception {
		writeImage(m_sSrcFileName);
	}

	public void writeImage(String sNewFileName) throws Exception {
		// Held result bytes come first; only when no operation has produced bytes is the source
		// image written, including changes made by its setters.
		if (m_btTempImageContent != null) {
			CMyFileX.writeFile(sNewFileName, m_btTempImageContent);
		} else if (m_oSrcMagickImage != null) {
			m_oSrcMagickImage.setFileName(sNewFileName);
			m_oSrcMagickImage.writeImage(m_oSrcImageInfo);
		}
	}

	public String writeImageToSystemTemp() throws Exception {
		FilesMan files = FilesMan.getFilesMan();
		// Returns the full path, unlike writeImageToWCMData, which returns only the generated
		// name.
		String sFileName = files.getNextFileName("ST", getOutputImageFileExt());
		sFileName = files.mapFilePath(sFileName, 0) + sFileName;

		writeImage(sFileName);
		return sFileName;
	}

	private String getOutputImageFileExt() {
		// Extension order: explicit setting, then jpg when nothing is loaded, then the source
		// file's extension.
		if (m_sImageFileExt != null)
			return m_sImageFileExt;
		if (m_sSrcFileName == null)
			return "jpg";

		return CMyFile.extractFileExt(m_sSrcFileName);
	}

	/**
	 * 获取图像的大小(byte),使用sizeBlob而不是getSize.
	 */
	public int getSize() throws Exception {
		return m_oSrcMagickImage.sizeBlob();
	}

	private MagickImage createMagickImage(String imageName) throws Exception {
		ImageInfo info = new ImageInfo(imageName);
		return new MagickImage(info);
	}

	/**
	 * 设置输出文件的拓展名,当拓展名不具扩展名特征无法获得时调用该函数.
	 */
	public void setOutputImageFileExt(String strFileExt) {
		this.m_sImageFileExt = strFileExt;
	}

	public String writeImageToWCMData(String prefix) throws Exception {
		FilesMan files = FilesMan.getFilesMan();
		String sFileName = files.getNextFileName(prefix,
				getOutputImageFileExt());
		String sFullFileName = files.mapFilePath(sFileName, 0) + sFileName;
		writeImage(sFullFileName);
		// Only the generated name is returned, without the mapped directory prefix.
		return sFileName;
	}

	public String getSrcImageFileName() {
		return m_sSrcFileName;
	}

	public void scaleImage(int iWidth, int iHeight, String sImageFileName)
			throws Exception {
	}

	// 实现裁剪图片功能,参数:offect_x,offect_y,width,height
	public void cropImage(int iOffectX, int iOffectY, int iWidth, int iHeight,
			String sTooFileName) throws Exception {
		// The crop reads the source file again and writes the cut region straight to the given
		// file, leaving the held result unchanged; the native image is released in finally even if
		// the write fails.
		MagickImage cropImage = null;
		try {
			Rectangle rct = new Rectangle(iOffectX, iOffectY, iWidth, iHeight);
			cropImage = new MagickImage(m_oSrcImageInfo).cropImage(rct);
			cropImage.setFileName(sTooFileName);
			cropImage.writeImage(m_oSrcImageInfo);
		} finally {
			if (cropImage != null){
				cropImage.destroyImages();
			}
		}
	}

}
