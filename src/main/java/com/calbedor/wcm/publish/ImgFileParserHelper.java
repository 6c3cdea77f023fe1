/*
 * Maps an image's virtual path to its physical file and, when conversion is on, builds a resized
 * or recompressed copy beside it, returning the path callers should publish.
 * makeAbsoluteFilePathAndConvert makes each decision in turn: source requested, conversion off,
 * and suffix not an image all return the original. Otherwise it derives the target name from width
 * and quality, reuses a valid existing target, or calls ImageMagickCmd with retries.
 * makeFileNameAndConvert strips that result to a bare file name.
 */
package com.calbedor.wcm.publish;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.presentation.plugin.PluginConfig;
import com.calbedor.wcm.photo.IImageLibConfig;
import com.calbedor.wcm.photo.impl.ImageMagickCmd;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class ImgFileParserHelper {
	private static Logger logger = Logger.getLogger(ImgFileParserHelper.class);

	// 所有支持的图片文件的后缀名列表
	private static final Set IMAGE_SUFFIX_SET;
	static {
		IMAGE_SUFFIX_SET = new HashSet(8);
		IMAGE_SUFFIX_SET.add("png");
		IMAGE_SUFFIX_SET.add("jpg");
		IMAGE_SUFFIX_SET.add("jpeg");
		IMAGE_SUFFIX_SET.add("gif");
		IMAGE_SUFFIX_SET.add("bmp");
	}

	/**
	 * Size threshold in bytes: a target of 10 bytes or less is treated as a failed conversion and
	 * regenerated.
	 */
	private final static long MIN_FILE_SIZE = 10;

	public static String makeAbsoluteFilePathAndConvert(String _sVSrcPath,
			PublishTagContext _context) throws WCMException {
		String src = CMyFile.extractFileName(_sVSrcPath);
		String dstDir = FilesMan.getFilesMan().mapFilePath(src, 0);
		String fullSrc = dstDir + src;
		// 若要求返回原图则直接返回原图
		if (_context.getAttribute("ImgReturnSource", false))
			return fullSrc;

		// 是否使用转换命令 or 插件已经开启
		boolean runConvert = ((IImageLibConfig) DreamFactory.createObjectById("IImageLibConfig"))
				.isCmdUsed() || PluginConfig.isStartPhoto();
		// Conversion runs when either the image library's command is enabled or the photo plugin
		// has started.
		if (!runConvert)
			return fullSrc;
		// 检查后缀是否为支持转换的几种图片后缀
		String srcSuff = "";
		int iPos = src.lastIndexOf('.');
		// With no dot, or a leading dot, the suffix stays empty and isImageFile rejects it, so the
		// later substring(0, iPos) is only reached with iPos > 0.
		if (iPos > 0)
			srcSuff = src.substring(1 + iPos);
		if (!isImageFile(srcSuff)) // 非进行处理的图片文件
			return fullSrc;

		// 获取参数
		int iInW = _context.getAttribute("InWidth", -1);
		// InWidth takes precedence over Width; -1 from both means no width suffix and no scaling
		// width.
		if (iInW == -1)
			iInW = _context.getAttribute("Width", -1);
		// 新增对图片压缩比例的支持
		int iImgRate = _context.getAttribute("ImgRate", Integer.parseInt(ConfigServer
				.getServer().getSysConfigValue("IMG_RATE_DEFAULT", "75")));
		boolean bToJPG = _context.getAttribute("ImgToJPG", false);
		String dstSuff = srcSuff;
		if (("png".equalsIgnoreCase(srcSuff) || "bmp".equalsIgnoreCase(srcSuff)) && bToJPG)
			dstSuff = "jpg";

		// 新的目标文件名
		String newFileNm = src.substring(0, iPos) + ((iInW > 0) ? ("_w" + iInW) : "")
				+ ((iImgRate < 100) ? ("_r" + iImgRate) : "") + "." + dstSuff;
		// 检查其是否需要重新生成
		String dst = dstDir + newFileNm;
		// Example: "a.png" with Width 200, rate 75 and ImgToJPG gives "a_w200_r75.jpg"; with no
		// width and rate 100 the name equals the source, so an existing source is returned as is.
		if(isValidFile(dst))
			return dst;
		// 检查文件是否存在
		if (!(CMyFile.fileExists(fullSrc) && CMyFile.validImageFile(fullSrc, 0, 0))) {
			// 记录失败信息
			logger.warn("The file not exists![File=" + fullSrc + "]", //$NON-NLS-1$ //$NON-NLS-2$
					new Exception("who call me?")); //$NON-NLS-1$
			return fullSrc;
		}
		// Counts 16 down to 0, so up to 17 conversion attempts with a 150 ms pause after each
		// failed one.
		int retry=16;
		for(;retry>=0;retry--){			
			// 目标文件存在，且大小也正确
			File dstFile = new File(dst);
			if (dstFile.exists() && dstFile.length() > MIN_FILE_SIZE)
				return dst;
			// 目标文件不存在，或大小不正确
			try{
				// The target path is replaced with whatever path convert returns before it is
				// checked.
				dst = ImageMagickCmd.convert(fullSrc, dst, iImgRate, iInW);
				File convertedFile = new File(dst);
				if (convertedFile.exists() && convertedFile.length() > MIN_FILE_SIZE)
					return dst;
			}
			catch (Exception e) {
				// 若为最后一次生成，则必须抛出
				if(retry==0)
					throw new WCMException("Fail to scale image!", e);
			}
			// 否则，循环再次生成
			try {
				if(logger.isDebugEnabled())
					logger.debug("Wait some millis to retry scale: "+dst);
	            Thread.sleep(150);
	        } catch (InterruptedException e) {
	            // 忽略中断
	        }
		}
		
		// Reached only when every attempt produced a file of 10 bytes or less without throwing on
		// the final one; publishing falls back to the original image.
		String errorMsg = "Failed to generate the scale image: "+dst+", the original file returned: "+fullSrc;
		logger.warn(errorMsg);
		return fullSrc;
	}

	public static String makeFileNameAndConvert(String _sOriginal, PublishTagContext _context) throws WCMException{
		String fn = makeAbsoluteFilePathAndConvert(_sOriginal, _context);
		// Same conversion, but only the file name part of the resulting path is returned.
		return CMyFile.extractFileName(fn);
	}

	private static boolean isImageFile(String suff){
		// Suffixes are lowercased first, so "PNG" and "png" both match; null is rejected.
		return suff!=null && IMAGE_SUFFIX_SET.contains(suff.toLowerCase());
	}

	private static boolean isValidFile(String p){
		File dstFile = new File(p);
		return dstFile.exists() // 判断文件存在
			&& dstFile.isFile() // 判断是文件
			&& dstFile.length() > MIN_FILE_SIZE; // 文件大小大于最小极限
	}
}
