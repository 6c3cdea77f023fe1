/*
 * Produces width-scaled copies of image files, named by inserting "_width" before the extension,
 * and returns the path a caller should use. convert reuses a valid scaled file if one exists.
 * Otherwise it checks the source, the image library configuration and the extension, then runs
 * ImageMagickCmd.convert, or convertGIF for GIF files. It retries with short pauses and falls back
 * to the source path. convertGIF builds a convert command line and runs it through exec, which
 * captures the process output.
 */
package com.calbedor.infra.util;

import com.calbedor.DreamFactory;
import com.calbedor.dev4.jdk16.utils.EnvConst;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.presentation.plugin.PluginConfig;
import com.calbedor.wcm.photo.IImageLibConfig;
import com.calbedor.wcm.photo.impl.ImageMagickCmd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class ImgFileHelperForReadImg {
	private static Logger logger = Logger.getLogger(ImgFileHelperForReadImg.class);
	/**
	 * Suffixes are stored lower-case; isImageFile lower-cases its argument before the lookup.
	 */
	private static final Set IMAGE_SUFFIX_SET = new HashSet(8);
	/**
	 * 视为有效文件的最小字节数
	 */
	private static final long MIN_FILE_SIZE = 10;
	private static final int SUCCESS = 0;
	static {
		IMAGE_SUFFIX_SET.add("png");
		IMAGE_SUFFIX_SET.add("jpg");
		IMAGE_SUFFIX_SET.add("jpeg");
		IMAGE_SUFFIX_SET.add("gif");
		IMAGE_SUFFIX_SET.add("bmp");
	}

	/**
	 * 根据图片质量
	 * @param _sImgFileName 原图
	 * @param _nWidth 目标宽度
	 * @return 返回经过转换后的图片文件名
	 * @throws WCMException
	 */
	public static String convert(String _sImgFileName, int _nWidth) throws WCMException{
		// 质量
		String sDefaultImgRate = ConfigServer.getServer().getSysConfigValue("IMG_RATE_DEFAULT", "85");
		// Quality comes from IMG_RATE_DEFAULT, default "85"; a non-numeric value makes parseInt
		// throw NumberFormatException.
		return convert(_sImgFileName, _nWidth, Integer.parseInt(sDefaultImgRate),true);
	}
	/**
	 * 根据原文件名称及缩放后的宽度nScaleWidth，得到缩放后的文件名（在扩展名前加上"_宽度"）；没有扩展名时返回原文件名。
	 * @param _sAbsolutFileName 原文件绝对路径
	 * @param nScaleWidth
	 * @return 缩放后的文件名
	 */
	public static String makeNewAbsolutFileName(String _sAbsolutFileName, int nScaleWidth){
		String sNewFileName = _sAbsolutFileName;
		String sFileExt = null;
		// The last dot in the whole string marks the extension, and a dot at index 0 counts as
		// none; "/img/pic.jpg" with width 200 becomes "/img/pic_200.jpg", while a width of 0 or
		// less leaves the name unchanged.
		int nPos  = sNewFileName.lastIndexOf('.');
		if(nPos > 0){
			sFileExt = sNewFileName.substring(nPos+1);
			if(nScaleWidth > 0){
				sNewFileName = sNewFileName.substring(0,nPos)+ "_" + nScaleWidth + "." + sFileExt;
			}
			return sNewFileName;
		}else{
			// A name without extension comes back unchanged; the caller's stack is logged only
			// when debug logging is on.
			if(logger.isDebugEnabled()){
				logger.error("who call me?["+_sAbsolutFileName+"]", new Exception());
			}
			return _sAbsolutFileName;
		}
	}

	/**
	 * 根据原文件名称及缩放后的宽度nScaleWidth，得到缩放后的文件名（在扩展名前加上"_宽度"）；没有扩展名时返回原文件名。
	 * @param _sFileName 原文件名称
	 * @param nScaleWidth
	 * @return 缩放后的文件名
	 */
	public static String makeNewFileName(String _sFileName, int nScaleWidth){
		String sNewFileName = _sFileName;
		String sFileExt = null;
		// Same rule applied to a bare name: "a.png" with 120 gives "a_120.png".
		int nPos  = sNewFileName.lastIndexOf('.');
		if(nPos > 0){
			sFileExt = sNewFileName.substring(nPos+1);
			if(nScaleWidth > 0){
				sNewFileName = sNewFileName.substring(0,nPos)+ "_" + nScaleWidth + "." + sFileExt;
			}
			return sNewFileName;
		}else{
			if(logger.isDebugEnabled()){
				logger.error("who call me?["+_sFileName+"]", new Exception());
			}
			return _sFileName;
		}
	}

	/**
	 * 根据目的文件名称_sImgFileName及缩放后的宽度_nWidth，生成缩放后的图片文件，并返回图片文件名。
	 *
	 * @param _sSrcAbsoluteFile 原始图片文件绝对路径
	 * @param _nWidth 缩放后的图片宽度
	 * @param _nImgRate 质量（1..100）
	 * @return 缩放后的图片文件绝对路径or原始文件绝对路径
	 * @throws WCMException 如果发生例外, throw WCMException
	 */
	public static String convert(String _sSrcAbsoluteFile,int _nWidth, int _nImgRate,boolean _bImgToJPG
												) throws WCMException {
		
		// The output name keeps the source extension, and an existing valid output is returned
		// before the source is even checked.
		String sNewAbsolutFileName = makeNewAbsolutFileName(_sSrcAbsoluteFile, _nWidth);
		// 如果已存在指定宽度图片文件，就直接返回
		if(isValidFile(sNewAbsolutFileName)) {
			//发现已存在转换后的文件，直接返回
			return sNewAbsolutFileName;
		}
		
		if(!CMyFile.fileExists(_sSrcAbsoluteFile)){
			logger.error("文件不存在！[" + _sSrcAbsoluteFile + "]", new Exception("who call me?"));
			throw new WCMException("文件不存在！");
		}
		
		IImageLibConfig m_libConf = (IImageLibConfig) DreamFactory
				.createObjectById("IImageLibConfig");
		// When neither the command-line mode nor the photo plugin is active, no scaling is done.
		if(!m_libConf.isCmdUsed() && !PluginConfig.isStartPhoto()) {
			//非ImageMagick命令行方式，直接返回原图
			return _sSrcAbsoluteFile;
		}
		
		// .取扩展名
		String sFileExt = "";		

		int nPos  = _sSrcAbsoluteFile.lastIndexOf('.');
		if(nPos > 0){
			sFileExt = _sSrcAbsoluteFile.substring(nPos+1);
			if(!isImageFile(sFileExt)){
				return _sSrcAbsoluteFile;
			}
		}else{
			if(logger.isDebugEnabled()){
				logger.error("who call me?["+_sSrcAbsoluteFile+"]", new Exception());
			}
			return _sSrcAbsoluteFile;
		}
		int nNewWidth = _nWidth;
		int nNewRate = _nImgRate;
		boolean bToJPG = _bImgToJPG;


			String sNewFileExt = sFileExt;
			
			if (("png".equalsIgnoreCase(sFileExt)||"bmp".equalsIgnoreCase(sFileExt)) && bToJPG){
				sNewFileExt = "jpg";
			}
			int nMaxTryTimes = 16;
			// Counting i from 16 down to 0 gives 17 attempts; each first checks whether the output
			// has appeared meanwhile, for example from a concurrent call on the same file.
			for (int i = nMaxTryTimes; i >= 0; i--) {
				if ( isValidFile(sNewAbsolutFileName)) {
					// 扩缩放过程中，转换后的文件可能已经存在了
					return sNewAbsolutFileName;
				}
				try {
					if ("gif".equalsIgnoreCase(sFileExt)){
							convertGIF(_sSrcAbsoluteFile, sNewAbsolutFileName,
									nNewRate, nNewWidth);
					}else{
						ImageMagickCmd.convert(_sSrcAbsoluteFile,
								sNewAbsolutFileName, nNewRate, nNewWidth);
					}
					
					if (isValidFile(sNewAbsolutFileName)) {
						// 转换done!
						return sNewAbsolutFileName;
					}
				} catch (Exception e) {
					// Exceptions from earlier attempts are swallowed; only a failure when i is 0
					// is raised as WCMException.
					if(i==0){
						throw new WCMException("Fail to scale image![" + _sSrcAbsoluteFile + "]-->[" + sNewAbsolutFileName + "]", e);
					}
				}
				try {
					if(logger.isDebugEnabled()){
						logger.debug("Wait some millis to retry scale: " + sNewAbsolutFileName);
					}
					// Pauses 150 ms between attempts, about 2.5 s in all; an interrupt just ends
					// that pause early.
					Thread.sleep(150);
				} catch (InterruptedException e) {
				}
			}
			logger.warn("Failed to generate the scale image: " + sNewAbsolutFileName +", the original file returned: " + _sSrcAbsoluteFile);
			return _sSrcAbsoluteFile;
	}

	private static boolean isImageFile(String sFileExt) {
		return sFileExt!=null && IMAGE_SUFFIX_SET.contains(sFileExt.toLowerCase());
	}

	public static boolean isValidFile(String fileName) {
		File file = new File(fileName);
		// Files of 10 bytes or less count as absent, so empty or truncated outputs lead to a new
		// conversion.
		boolean bRet = file.exists() && file.isFile() && file.length() > ImgFileHelperForReadImg.MIN_FILE_SIZE;
		return bRet;
	}
	/**
	 * 
	 * @param _sSrcFile
	 * @param _sDstFile
	 * @param _nQuality
	 * @param _nScaleSizeWidth
	 * @return 转换成功时返回目标文件名，否则返回源文件名
	 * @throws Exception
	 */
	public static String convertGIF(String _sSrcFile,String _sDstFile,int _nQuality,int _nScaleSizeWidth)throws Exception{
		URL url = Loader.getResource("TRSWCMPhoto.properties");
		Properties m_oConfigProperties = new Properties();
		// The convert command path is read from a properties resource on each call.
		m_oConfigProperties.load(url.openStream());
		String  CMD_CONVERT = null;
		// 图像转换设定
		CMD_CONVERT = m_oConfigProperties.getProperty("CMD_CONVERT");
		// 原图像对象
		ImageMagickCmd.ImageObj	originalImage = new ImageMagickCmd.ImageObj();
		originalImage.setFilename(_sSrcFile);
		String[] cmd = new String[6];
		// Quality 1 to 99 gives convert, source, -coalesce, -quality, quality, target; with
		// quality 85 and a scale width of 200 below the source width, -scale 200x is inserted
		// before the target.
		if(_nQuality>0 && _nQuality<100){
			cmd[0]=CMD_CONVERT;
			cmd[1]=originalImage.filename;
			cmd[2]="-coalesce";
			cmd[3]="-quality";
			cmd[4]=String.valueOf(_nQuality);
			cmd[5]=_sDstFile;
			if(_nScaleSizeWidth>0 && originalImage.width>_nScaleSizeWidth){
				String[] newCmd = new String[8];
				System.arraycopy(cmd, 0, newCmd, 0, 5);
				newCmd[5] = "-scale";
				newCmd[6] = _nScaleSizeWidth + "x";
				System.arraycopy(cmd, 5, newCmd, 7, 1);
				cmd = newCmd;
			}
		}else if(_nScaleSizeWidth>0 && originalImage.width>_nScaleSizeWidth){
			cmd = new String[5];
			cmd[0]=CMD_CONVERT;
			cmd[1]="-scale";
			cmd[2]=_nScaleSizeWidth+"x";
			cmd[3]=originalImage.filename;
			cmd[4]=_sDstFile;
		}else{
			return _sSrcFile;
		}
		
		if(exec(cmd,null)==SUCCESS){
			return _sDstFile;
		}else{
			return _sSrcFile;
		}
	}
	
	/**
	 * 执行命令行处理
	 * 
	 * @param cmd
	 *            执行命令字符串数组
	 * @param result
	 *            执行后的结果（若执行结果正常）
	 * @return 0：执行成功（执行失败时抛出异常）
	 * @throws Exception
	 */
	static int exec(String[] cmd, String[] result) throws Exception {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The array form starts the program without a shell, so each element reaches it as one
		// argument.
		Process proc = Runtime.getRuntime().exec(cmd);
		InputStream pis = proc.getInputStream();
		final InputStream per = proc.getErrorStream();
		try {
			// Standard error is drained on its own thread while this thread reads standard output,
			// so neither pipe fills and stalls the process; both go into one buffer, whose write
			// methods are synchronized.
			Thread t = new Thread() {
				public void run() {
					try {
						int a = 0;
						while ((a = per.read()) != -1) {
							baos.write(a);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			t.start();
			int a = 0;
			while ((a = pis.read()) != -1) {
				baos.write(a);
			}
			// Joining before waitFor ensures all error output is in the buffer when the message is
			// built.
			t.join();
			int exitCode = proc.waitFor();
			String msg = new String(baos.toByteArray());
			// A non-zero exit becomes an Exception carrying the code and combined output, so a
			// normal return is always 0.
			if (exitCode != 0)
				throw new Exception("process fail:" + exitCode + ",msg=" + msg);
			if (result != null && result.length > 0)
				result[0] = msg.trim();
			return 0;
		} finally {
			if (pis != null) {
				try {
					pis.close();
				} catch (Exception e) {
					// ignor
				}
			}
			if (per != null) {
				try {
					per.close();
				} catch (Exception e) {
					// ignor
				}
			}
		}
	}
	/**
	 * @param aryObjects
	 * @return
	 */
	public static String arrToString(Object[] aryObjects) {
		if (aryObjects == null) {
			return "null";
		}
		int maxIndex = aryObjects.length - 1;
		if (maxIndex < 0) {
			return "[]";
		}
		StringBuilder sb = new StringBuilder();
		// Example: {"a","b"} gives "2 elements: [", newline, "0:a", newline, "1:b]"; the last
		// element has no trailing newline.
		sb.append(maxIndex + 1).append(" elements: [");
		sb.append(EnvConst.NEWLINE);
		for (int i = 0; i < maxIndex; i++) {
			sb.append(i).append(":").append(aryObjects[i]);
			sb.append(EnvConst.NEWLINE);
		}
		sb.append(maxIndex).append(":").append(aryObjects[maxIndex]);
		sb.append("]");
		return sb.toString();
}


}
