/*
 * Adds a watermark to a stored image through the ImageMagick command path. When the watermark is
 * wider than the configured limit, it is first shrunk into a temporary file. Both names are
 * reduced to bare file names before use. When the command path is off, the bare source name is
 * returned unchanged.
 */
package com.calbedor.gov.editorcenter.image;

import com.calbedor.DreamFactory;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.wcm.photo.IImageLibConfig;
import com.calbedor.wcm.photo.impl.ImageMagickCmd;

public class GovImageMgr implements IGovImageMgr
{

	private IImageLibConfig imageLibConfig = (IImageLibConfig)DreamFactory.createObjectById("IImageLibConfig");

	@Override
	public String addWatermark(String fileName,String waterMarkFileName,int[] pos,int alphaNum) throws Exception
	{
		fileName = extractBareFileName(fileName);
		waterMarkFileName = extractBareFileName(waterMarkFileName);
		String pic = fileName;
		int[] scalesizes = imageLibConfig.getScaleSizes();
		if (imageLibConfig.isCmdUsed())
		{
			ImageMagickCmd.ImageObj src = new ImageMagickCmd.ImageObj(fileName);
			FilesMan fileman = FilesMan.getFilesMan();

			// 准备缩放图片
			ImageMagickCmd.ImageObj watermark = new ImageMagickCmd.ImageObj();
			watermark.setFilename(waterMarkFileName);
			String waterMarkName = fileman.mapFilePath(waterMarkFileName, 0) + waterMarkFileName;

			String tempwatermarkfile = fileman.getNextFileName("ST",
					CMyFile.extractFileExt(waterMarkName), CMyDateTime.now(),true);
			ImageMagickCmd.ImageObj tempwatermark = new ImageMagickCmd.ImageObj(tempwatermarkfile, 0, 0);

			// The limit is derived from the last configured scale size, so at least one scale size
			// must exist. A limit of 0 or less aborts with null.
			int nWatermarkWidth = imageLibConfig.getWaterMarkSize(scalesizes[scalesizes.length - 1]); 

			if (nWatermarkWidth <= 0)
				return null;

			int w = watermark.width;
			if (w > nWatermarkWidth)
			{
				// 需要制作临时水印图片
				int h = watermark.height;
				tempwatermark.width = nWatermarkWidth;

				// Uses integer math, and w exceeds the limit here, so it is nonzero. For example,
				// a 400x60 mark at limit 200 gives 30, so height becomes 0, while a 400x16 mark
				// gives 8, so height stays 16.
				if ((h * nWatermarkWidth / w) <= 10)
				{
					tempwatermark.height = h;
				} else
				{
					tempwatermark.height = 0;
				}

				// 转换水印图片到新的尺寸
				ImageMagickCmd.scale(watermark, tempwatermark);

				pic = ImageMagickCmd.addWaterkmarkWithPosAndAlpha(tempwatermarkfile,src.filename, pos, alphaNum);

			} else
			{
				pic = ImageMagickCmd.addWaterkmarkWithPosAndAlpha(waterMarkName,
								src.filename, pos, alphaNum);
			}
		}
		return pic;
	};

	private static String extractBareFileName(String _sFileName)
	{
		if (_sFileName == null)
			return null;
		// Cuts after the last slash of either kind, so a/b\c.png gives c.png; null stays null.
		int nPos = Math.max(_sFileName.lastIndexOf('/'), _sFileName.lastIndexOf('\\'));
		return nPos >= 0 ? _sFileName.substring(nPos + 1) : _sFileName;
	}
}
