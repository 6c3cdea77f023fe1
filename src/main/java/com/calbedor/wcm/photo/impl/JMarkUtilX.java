/*
 * Adds a watermark image to a photo, using either the ImageMagick command line or an IMagicImage
 * object, as the image library configuration selects. In both routes the width limit comes from
 * the configuration for the last configured scale size, and a watermark wider than that limit is
 * scaled down before it is applied. The second path argument is the watermark image, and the first
 * is the photo that receives it.
 */
package com.calbedor.wcm.photo.impl;

import com.calbedor.DreamFactory;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyFileX;
import com.calbedor.wcm.photo.IImageLibConfig;
import com.calbedor.wcm.photo.IMagicImage;

/*
 * 该类对水印函数做了一些封装,可选择使用ImageMagick命令行或IMagicImage实现添加水印。
 */
public class JMarkUtilX {
	public static void addWatermark(String strFullRelFilepath,
			String strFullRelFilename, int[] waterParams) throws Exception {
		IImageLibConfig iImageLibConfigCfg = (IImageLibConfig) DreamFactory
				.createObjectById("IImageLibConfig");
		// The last entry of the scale sizes is the reference size, so the configuration must
		// return at least one size.
		int[] iaScaleSizes = iImageLibConfigCfg.getScaleSizes();
		if (iImageLibConfigCfg.isCmdUsed()) {
			ImageMagickCmd.ImageObj srcImageObj = new ImageMagickCmd.ImageObj(
					strFullRelFilepath);
			FilesMan files = FilesMan.getFilesMan();
			ImageMagickCmd.ImageObj oDestImageObj = new ImageMagickCmd.ImageObj();
			oDestImageObj.setFilename(strFullRelFilename);
			// Absolute form of the watermark path, built by prefixing the directory FilesMan maps
			// the name to; the command route watermarks from this file when no scaling is needed.
			String sNewFileName = files.mapFilePath(strFullRelFilename, 0)
					+ strFullRelFilename;
			// A fresh file name with the same extension receives the scaled watermark, so the
			// watermark file itself is not overwritten.
			String strOutputFilename = files.getNextFileName("ST",
					CMyFile.extractFileExt(sNewFileName), CMyDateTime.now(),
					true);
			ImageMagickCmd.ImageObj scaleImageObj = new ImageMagickCmd.ImageObj(
					strOutputFilename, 0, 0);
			addWatermarkWithCmd(iImageLibConfigCfg,
					iaScaleSizes[iaScaleSizes.length - 1], oDestImageObj,
					scaleImageObj, sNewFileName, strOutputFilename,
					srcImageObj.filename, waterParams);
		} else {
			IMagicImage magicImage = (IMagicImage) DreamFactory
					.createObjectById("IMagicImage");
			int nWaterMarkSize = iImageLibConfigCfg
					.getWaterMarkSize(iaScaleSizes[iaScaleSizes.length - 1]);
			// A limit of zero or less turns watermarking off and leaves the photo untouched.
			if (nWaterMarkSize > 0) {
				magicImage.initMagicImage(strFullRelFilename);
				addWaterMark(strFullRelFilepath, magicImage, nWaterMarkSize,
						waterParams);
			}
		}
	}

	/**
	 * 使用IMagicImage添加水印，水印图片宽度超过指定大小时先缩放。
	 */
	private static void addWaterMark(String srcImgFileName,
			IMagicImage magicImage, int nWaterMarksize, int[] waterParams)
			throws Exception {
		IMagicImage subTitleImage = (IMagicImage) DreamFactory
				.createObjectById("IMagicImage");
		subTitleImage.initMagicImage(srcImgFileName);
		String logoSrc = magicImage.getSrcImageFileName();
		// Only a logo wider than the limit is scaled; height 0 makes scaleImage derive the height
		// proportionally, and the result goes to a temp file because the watermark call takes a
		// path.
		if ((int) magicImage.getWidth() > nWaterMarksize) {
			// scale the logo from the initial picture
			magicImage.scaleImage(nWaterMarksize, 0);
			logoSrc = magicImage.writeImageToSystemTemp();
		}
		// 水印处理.
		subTitleImage.addWaterMark(logoSrc, waterParams);
		// The watermarked bytes go to a temp file and are reloaded into the image object, and the
		// temp file then replaces the photo at its absolute path.
		String strTmpFile = subTitleImage.writeImageToSystemTemp();
		subTitleImage.initMagicImage(strTmpFile);
		CMyFile.moveFile(strTmpFile,
				CMyFileX.autoToAbsoluteFilePath(srcImgFileName));
	}

	private static void addWatermarkWithCmd(IImageLibConfig iImageLibConfigCfg,
			int maxScaleSize, ImageMagickCmd.ImageObj destImageObj,
			ImageMagickCmd.ImageObj scaleImageObj, String strSrcImgFileName,
			String strOutputImgFileName, String strParamBuf, int[] waterParams)
			throws Exception {
		int nWaterMarkSize = iImageLibConfigCfg
				.getWaterMarkSize(maxScaleSize);
		if (nWaterMarkSize <= 0) {
			return;
		}
		int nOldWidth = destImageObj.width;
		if (nOldWidth > nWaterMarkSize) {
			int nOldHeight = destImageObj.height;
			scaleImageObj.width = nWaterMarkSize;
			// Integer division truncates: a 400x20 watermark with a limit of 100 gives 100*20/400
			// = 5, which is at most 10, so the height stays 20 instead of shrinking.
			int nNewHeight = nOldHeight * nWaterMarkSize / nOldWidth;
			// 缩放后高度过小时保持原高度,不做等比例压缩
			if (nNewHeight <= 10) {
				scaleImageObj.height = nOldHeight;
			} else {
				scaleImageObj.height = 0; // auto scale it.
			}
			// The scaled watermark is written to the output file name, which then serves as the
			// watermark source; otherwise the unscaled absolute watermark path is used.
			ImageMagickCmd.scale(destImageObj, scaleImageObj);
			ImageMagickCmd.addWaterkmark(strOutputImgFileName, strParamBuf,
					waterParams);
		} else {
			ImageMagickCmd.addWaterkmark(strSrcImgFileName, strParamBuf,
					waterParams);
		}
	}
}
