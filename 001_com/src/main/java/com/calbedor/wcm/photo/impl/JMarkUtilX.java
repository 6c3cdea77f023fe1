/*
 * Adds a watermark to an image file, choosing between an external command path and an in-process
 * IMagicImage path according to the image library configuration. Both public entry points get the
 * allowed watermark width from the config, using the last entry of its scale sizes. When the mark
 * is wider than that width, it is shrunk first. A non-positive width means no watermark is added.
 * addWatermark_new follows the same steps but returns the path of the marked image, and falls back
 * to the input path when the command path yields nothing.
 */
package com.calbedor.wcm.photo.impl;

import com.calbedor.DreamFactory;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyFileX;
import com.calbedor.wcm.photo.IImageLibConfig;
import com.calbedor.wcm.photo.IMagicImage;
import com.calbedor.wcm.photo.impl.ImageMagickCmd.ImageObj;

public class JMarkUtilX {
		/**
		 * 增加水印功能
		 * @param filename 需要添加水印的图片路径
		 * @param watermarkfile 水印图片路径
		 * @param pos 水印位置：ImageLibConstants.MARKPOS_DEFAULT:默认位置；ImageLibConstants.MARKPOS_LEFT_TOP：左上角；
		 * ImageLibConstants.MARKPOS_RIGHT_BOTTOM：右下角位置；ImageLibConstants.MARKPOS_CENTER_MIDDLE：中间
		 * @throws Exception
		 */
	    public static void addWatermark(String filename,String watermarkfile, int pos[]) throws Exception{
	    	IImageLibConfig imageLibConfig = (IImageLibConfig)DreamFactory
			.createObjectById("IImageLibConfig");
	    	// Only the last scale size is used to look up the allowed watermark width.
	    	int scalesizes[] = imageLibConfig.getScaleSizes();
	    	if(imageLibConfig.isCmdUsed()){//使用外部命令处理图片
	    		ImageObj src = new ImageObj(filename);
	    		FilesMan fileman = FilesMan.getFilesMan();
	    		ImageObj watermark = new ImageObj();
	    		// The ImageObj keeps the name as given, while the local string is rewritten to the
	    		// full mapped path, which is used when no scaling is needed.
	    		watermark.setFilename(watermarkfile);
	    		watermarkfile = fileman.mapFilePath(
						watermarkfile, 0)
						+ watermarkfile;
	    		// Name for the scaled copy of the mark, with the prefix "ST" and the same
	    		// extension as the mark.
	    		String tempwatermarkfile = fileman.getNextFileName(
						"ST",CMyFile.extractFileExt(watermarkfile), CMyDateTime.now(), true);
	    		ImageObj tempwatermark = new ImageObj(tempwatermarkfile,0,0);
	    		addWatermarkWithCmd(imageLibConfig,scalesizes[scalesizes.length-1],watermark,tempwatermark,watermarkfile,tempwatermarkfile,src.filename,pos);
	    	}else{//内部包调用处理图片
	    		IMagicImage magicImage = (IMagicImage)DreamFactory
				.createObjectById("IMagicImage");
	    		int nWaterWidth = imageLibConfig.getWaterMarkSize(scalesizes[scalesizes.length-1]);
		    	if (nWaterWidth > 0){
		    		magicImage.initMagicImage(watermarkfile);
		    		addWaterMark(filename,magicImage,nWaterWidth,pos);
		    	}
	    	}
	    }
	    /**
		 * 增加水印功能
		 * @param filename 需要添加水印的图片路径
		 * @param watermarkfile 水印图片路径
		 * @param pos 水印位置：ImageLibConstants.MARKPOS_DEFAULT:默认位置；ImageLibConstants.MARKPOS_LEFT_TOP：左上角；
		 * ImageLibConstants.MARKPOS_RIGHT_BOTTOM：右下角位置；ImageLibConstants.MARKPOS_CENTER_MIDDLE：中间
		 * @return 加水印后的图片路径
		 * @throws Exception
		 */
	    public static String addWatermark_new(String filename,String watermarkfile, int pos[]) throws Exception{
	    	String pic = filename;
	    	IImageLibConfig imageLibConfig = (IImageLibConfig)DreamFactory
			.createObjectById("IImageLibConfig");
	    	int scalesizes[] = imageLibConfig.getScaleSizes();
	    	if(imageLibConfig.isCmdUsed()){//使用外部命令处理图片
	    		ImageObj src = new ImageObj(filename);
	    		FilesMan fileman = FilesMan.getFilesMan();
	    		ImageObj watermark = new ImageObj();
	    		watermark.setFilename(watermarkfile);
	    		watermarkfile = fileman.mapFilePath(
						watermarkfile, 0)
						+ watermarkfile;
	    		String tempwatermarkfile = fileman.getNextFileName(
						"ST",CMyFile.extractFileExt(watermarkfile), CMyDateTime.now(), true);
	    		ImageObj tempwatermark = new ImageObj(tempwatermarkfile,0,0);
	    		String temp = addWatermarkWithCmd_new(imageLibConfig,scalesizes[scalesizes.length-1],watermark,tempwatermark,watermarkfile,tempwatermarkfile,src.filename,pos);
	    		// Keeps the original path when the command path returns null or an empty string.
	    		if(temp!=null&&temp.length()>0){
	    			pic = temp;
	    		}
	    	}else{//内部包调用处理图片
	    		IMagicImage magicImage = (IMagicImage)DreamFactory
				.createObjectById("IMagicImage");
	    		int nWaterWidth = imageLibConfig.getWaterMarkSize(scalesizes[scalesizes.length-1]);
		    	if (nWaterWidth > 0){
		    		magicImage.initMagicImage(watermarkfile);
		    		addWaterMark(filename,magicImage,nWaterWidth,pos);
		    	}
	    	}
	    	return pic;
	    }
	    /**
		 * 使用IMagicImage为图片添加水印，水印过宽时先缩放，完成后替换原图
		 */
		private static void addWaterMark(String _sImageFile,IMagicImage _warterMarkImage,int _nWarterWidth,int[] _pWarterMarkPos) throws Exception
		{
			IMagicImage oSrcMagicImage = (IMagicImage)DreamFactory
					.createObjectById("IMagicImage");
			oSrcMagicImage.initMagicImage( _sImageFile);	//图库图

			// Defaults to the mark's own source file and is replaced by a scaled temp copy when
			// the mark is too wide; scaleImage changes the caller's IMagicImage object.
			String sWaterMarkImageFile = _warterMarkImage.getSrcImageFileName();
			int w = (int)_warterMarkImage.getWidth();
			if(w > _nWarterWidth)	//水印
			{
				// The width becomes the limit; the height is passed as 0.
				_warterMarkImage.scaleImage(_nWarterWidth,0);
				sWaterMarkImageFile = _warterMarkImage.writeImageToSystemTemp();
			}

			oSrcMagicImage.addWaterMark(sWaterMarkImageFile ,_pWarterMarkPos);

			// The marked image is written to a system temp file, then moved over the absolute path
			// of the original, so the source file is replaced.
			String sTempImageFile = oSrcMagicImage.writeImageToSystemTemp();
			oSrcMagicImage.initMagicImage( sTempImageFile);
			CMyFile.moveFile(sTempImageFile,CMyFileX.autoToAbsoluteFilePath(_sImageFile));	//替换原图
		}

		private static void addWatermarkWithCmd(IImageLibConfig conf , int nScaleSize, ImageObj watermark , ImageObj tempwatermark , String watermarkfile , String tempwatermarkfile,String fn, int[] arMarkpos) throws Exception{
			int nWatermarkWidth = conf.getWaterMarkSize(nScaleSize);
			if (nWatermarkWidth <= 0){
				return;
			}
				int w = watermark.width;
				if(w > nWatermarkWidth)	//水印
				{
					int h = watermark.height;
					tempwatermark.width = nWatermarkWidth;
					// Integer arithmetic decides whether the original height is kept: with w=400,
					// h=40 and a limit of 100, 40*100/400 = 10 keeps height 40; with h=80 the
					// result is 20, which sets height 0.
					if(h*nWatermarkWidth/w<=10)
						tempwatermark.height = h;
					else
						tempwatermark.height = 0;
					// Scaling produces the temp mark, which is then applied in place of the
					// original mark.
					ImageMagickCmd.scale(watermark, tempwatermark);
					ImageMagickCmd.addWaterkmark( tempwatermarkfile,fn, arMarkpos);
				}else{
					ImageMagickCmd.addWaterkmark( watermarkfile,fn, arMarkpos);
				}
			}
		private static String addWatermarkWithCmd_new(IImageLibConfig conf , int nScaleSize, ImageObj watermark , ImageObj tempwatermark , String watermarkfile , String tempwatermarkfile,String fn, int[] arMarkpos) throws Exception{
			String pic = null;
			int nWatermarkWidth = conf.getWaterMarkSize(nScaleSize);
			if (nWatermarkWidth <= 0){
				// A null result tells addWatermark_new to keep the input path.
				return null;
			}
				int w = watermark.width;
				if(w > nWatermarkWidth)	//水印
				{
					int h = watermark.height;
					tempwatermark.width = nWatermarkWidth;
					if(h*nWatermarkWidth/w<=10)
						tempwatermark.height = h;
					else
						tempwatermark.height = 0;
					ImageMagickCmd.scale(watermark, tempwatermark);
					pic = ImageMagickCmd.addWaterkmark_new( tempwatermarkfile,fn, arMarkpos);
				}else{
					// When the mark already fits, plain addWaterkmark is used and its result is
					// not captured, so this branch returns null.
					ImageMagickCmd.addWaterkmark( watermarkfile,fn, arMarkpos);
				}
				return pic;
			}
}
