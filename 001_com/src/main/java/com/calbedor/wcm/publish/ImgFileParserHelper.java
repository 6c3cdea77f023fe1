/*
 * Turns an image file name into an absolute path in the directory the file manager maps for it.
 * When the tag context asks for a width, a quality rate or PNG/BMP-to-JPG output, it builds a
 * variant name and produces that file through ImageMagickCmd, retrying on failure. It falls back
 * to the source path whenever conversion is off, not applicable or unsuccessful.
 * makeFileNameAndConvert runs the same steps and keeps only the name part.
 */
package com.calbedor.wcm.publish;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;
import com.calbedor.presentation.plugin.PluginConfig;
import com.calbedor.wcm.photo.IImageLibConfig;
import com.calbedor.wcm.photo.impl.ImageMagickCmd;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class ImgFileParserHelper
{
	private static Logger logger = Logger.getLogger(ImgFileParserHelper.class);
	/**
	 * Holds lowercase extensions only; isImageFile lowercases its argument before the lookup, so
	 * "PNG" also matches.
	 */
	private static final Set IMAGE_SUFFIX_SET= new HashSet(8);
	/**
	 * A file of this many bytes or fewer counts as not yet usable.
	 */
	private final static long MIN_FILE_SIZE = 10;
	static {
		IMAGE_SUFFIX_SET.add("png");
		IMAGE_SUFFIX_SET.add("jpg");
		IMAGE_SUFFIX_SET.add("jpeg");
		IMAGE_SUFFIX_SET.add("gif");
		IMAGE_SUFFIX_SET.add("bmp");
	}
	public ImgFileParserHelper() {}

	/**
	 * 根据原图像文件名与标签属性信息，生成转换后图像的绝对路径，必要时进行图像转换
	 * @param _sImgFileName 图像文件路径
	 * @param _oTagContext 标签上下文
	 * @return 新图像文件绝对路径，无需或无法转换时返回原图像绝对路径
	 */
	public static String makeAbsoluteFilePathAndConvert(String _sImgFileName, PublishTagContext _oTagContext) throws WCMException {
		String sFileName = CMyFile.extractFileName(_sImgFileName);
		FilesMan filesMan = FilesMan.getFilesMan();
		// The mapped directory is joined directly to the name, so it must already end with a
		// separator.
		String sAbsoluteFilePath = filesMan.mapFilePath(sFileName, 0);
		String sSrcAbsoluteFile = sAbsoluteFilePath + sFileName;
		//判断如果使用源文件的路径的话，则直接返回原路径和格式
		if(_oTagContext.getAttribute("ImgReturnSource",false)){ return sSrcAbsoluteFile; }
		IImageLibConfig m_libConf = (IImageLibConfig) DreamFactory.createObjectById("IImageLibConfig");
		// With neither the command-line library nor the photo plugin enabled, no conversion can
		// run.
		if(!m_libConf.isCmdUsed() && !PluginConfig.isStartPhoto()) return sSrcAbsoluteFile;
		String sFileExt = "";
		int nPos = sFileName.lastIndexOf('.');
		// A name with no dot, or only a leading dot, keeps an empty extension, which isImageFile
		// rejects; so nPos is positive wherever it is used below.
		if (nPos > 0) {
			sFileExt = sFileName.substring(nPos+1) ;
		}
		if (!ImgFileParserHelper.isImageFile(sFileExt)){
			return sSrcAbsoluteFile;
		}
		//如果原图是png或者BMP时，需要考虑图片ToJPG处理
		int nNewWidth = _oTagContext.getAttribute("InWidth",-1);
		if(nNewWidth==-1){
			nNewWidth = _oTagContext.getAttribute("Width",-1);
		}
		String sDefaultImgRate = ConfigServer.getServer().getSysConfigValue("IMG_RATE_DEFAULT","75");
		int nNewRate = _oTagContext.getAttribute("ImgRate",Integer.parseInt(sDefaultImgRate));
		boolean bToJPG = _oTagContext.getAttribute("ImgToJPG",false);
		String sNewFileExt;
		if(("png".equalsIgnoreCase(sFileExt) ||
				"bmp".equalsIgnoreCase(sFileExt)) && (bToJPG)){
			sNewFileExt = "jpg";
		}else{
			sNewFileExt = sFileExt;
		}
		// Example: "photo.png" with width 200, rate 75 and ImgToJPG true gives dir +
		// "photo_w200_r75.jpg". With width 0, rate 100 and no JPG change, the name equals the
		// source path, which then passes isValidFile and is returned as is.
		String sNewAbsoluteFile = sAbsoluteFilePath + sFileName.substring(0, nPos)
			+ ((nNewWidth>0)?"_w"+nNewWidth:"") +( (nNewRate<100)?"_r"+nNewRate:"")
						+ "."+ sNewFileExt;
		//配置为true时，每次都重新生成图片
		boolean bNeedToCreate = ("true".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("Need_Create_New", "false")));
		
		// An existing variant is reused unless Need_Create_New forces regeneration.
		if (isValidFile(sNewAbsoluteFile) && !bNeedToCreate) {
		   return sNewAbsoluteFile;
		}
		// 判断是否存在这个原始图像文件，如果存在，则尝试生成新的图形文件
		if (CMyFile.fileExists(sSrcAbsoluteFile) && CMyFile.validImageFile(sSrcAbsoluteFile,0 , 0)) {
			// 转换不成功时，等待片刻后重试，最多重试若干次
			int  nMaxTryTimes = 16;
			// i runs from 16 down to 0, so at most 17 attempts are made, each followed by a 150 ms
			// pause.
			for (int i=nMaxTryTimes; i>=0; --i) {
				// 已存在有效转换后图像，直接返回
				FileStore file = new FileService(sNewAbsoluteFile);
				if(file.exists() && file.length() > MIN_FILE_SIZE && !bNeedToCreate){
					return sNewAbsoluteFile;
				}
				try {
					// convert's return value replaces the target path, and that returned path is
					// the one checked and returned.
					sNewAbsoluteFile = ImageMagickCmd.convert(sSrcAbsoluteFile, sNewAbsoluteFile,
							nNewRate , nNewWidth);
					// 检查转换后的文件是否有效
					file = new FileService(sNewAbsoluteFile);
					if (file.exists() && file.length() > MIN_FILE_SIZE) {
						return sNewAbsoluteFile;
					}
				} catch (Exception e) {
					// Exceptions from earlier attempts are dropped. Only a failure on the final
					// attempt propagates, wrapped in WCMException. An attempt that ends without an
					// exception but leaves no usable file falls through to the warning below.
					if(i==0) // Last
						throw new WCMException("Fail to scale image!", e);
				}

				try {
					if(logger.isDebugEnabled())
						logger.debug("Wait some millis to retry scale: "+sNewAbsoluteFile);
					// An interrupt only cuts the pause short; the loop goes on.
					Thread.sleep(150);
				} catch (InterruptedException e) {
				}
			}
        		// 在转换失败时,返回原图片，并记录日志
        		logger.warn("Failed to generate the scale image: "
            			+sNewAbsoluteFile + ", the original file returned: "
            			+sSrcAbsoluteFile);
        		return sSrcAbsoluteFile;
		} else {
			// 如果图片文件不存在，记录日志并返回原图片路径
			logger.warn(
					  "The file not exists![File="+sSrcAbsoluteFile+"]",
					  new Exception("who call me?"));
			// Returns the same value as sSrcAbsoluteFile. The logged exception exists only to
			// record the caller's stack.
			return sAbsoluteFilePath+sFileName;
		}
	}

	/**
	 * 根据原图片文件名和图片变换参数，生成转换后图片的文件名
	 * @param _sImageFileName  原图片文件名
	 * @param _context 通过附加信息获取到的变换参数
	 * @return 通过_sImageFileName转换后图片的文件名
	 */
	public static String makeFileNameAndConvert(String _sImageFileName,
			PublishTagContext _context) throws WCMException
	{
		//生成转换后图片的绝对路径
		String sNewAbsoluteFilePath = makeAbsoluteFilePathAndConvert(_sImageFileName, _context);
		//提取其中的文件名部分并返回
		return  CMyFile.extractFileName(sNewAbsoluteFilePath);
	}

	private static boolean isImageFile(String sFileExt){
		return sFileExt != null && IMAGE_SUFFIX_SET.contains(sFileExt.toLowerCase());
	}

	/**
	 * isFile excludes a directory that happens to carry the variant's name.
	 */
	private static boolean isValidFile(String fileName) {
		FileStore file = new FileService(fileName);
		return file.exists() && file.isFile() && file.length() > MIN_FILE_SIZE;
	}

}
