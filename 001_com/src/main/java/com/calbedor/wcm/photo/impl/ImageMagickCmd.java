package com.calbedor.wcm.photo.impl;

import com.calbedor.infra.util.CMyString;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;

/**
 * 通过ImageMagick命令行（convert、identify）处理图片。命令的路径与参数由图片库配置
 * 经setCmds设置（CMD_COMPOSITE、CMD_CONVERT、CMD_IDENTIFY、CONVERT_QUALITY、CONVERT_STRIP）。
 */
public class ImageMagickCmd {
	private static final Logger logger = Logger.getLogger(ImageMagickCmd.class);

	private static Map m_mCmds = new HashMap(5);

	/**
	 * 设置ImageMagick的命令与参数
	 */
	public static void setCmds(Map _mCmds) {
		m_mCmds = _mCmds;
	}

	private static String getCmd(String _sKey, String _sDefault) {
		String sValue = (String) m_mCmds.get(_sKey);
		return CMyString.isEmpty(sValue) ? _sDefault : sValue;
	}

	/**
	 * 将源图片按宽度缩放后写到目标文件
	 * @param _sSrcFile 源图片
	 * @param _sDstFile 目标图片
	 * @param _nWidth 目标宽度（高度按比例）
	 * @param _bOnlyShrink 为true时，宽度不大于_nWidth的图片不放大
	 * @return 目标图片的路径
	 */
	public static String scale(String _sSrcFile, String _sDstFile, int _nWidth,
			boolean _bOnlyShrink) throws Exception {
		List arCmd = new ArrayList();
		arCmd.add(getCmd("CMD_CONVERT", "convert"));
		arCmd.add(_sSrcFile);
		String sQuality = (String) m_mCmds.get("CONVERT_QUALITY");
		if (!CMyString.isEmpty(sQuality)) {
			arCmd.add("-quality");
			arCmd.add(sQuality);
		}
		if ("true".equalsIgnoreCase((String) m_mCmds.get("CONVERT_STRIP"))) {
			arCmd.add("-strip");
		}
		arCmd.add("-resize");
		arCmd.add(_nWidth + (_bOnlyShrink ? ">" : ""));
		arCmd.add(_sDstFile);
		run(arCmd);
		return _sDstFile;
	}

	private static String run(List _arCmd) throws Exception {
		Process process = new ProcessBuilder(_arCmd).redirectErrorStream(true)
				.start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = process.getInputStream();
		byte[] buffer = new byte[4096];
		int nRead;
		while ((nRead = in.read(buffer)) > 0) {
			out.write(buffer, 0, nRead);
		}
		int nExit = process.waitFor();
		String sOutput = out.toString();
		if (nExit != 0) {
			logger.error("ImageMagick命令执行失败[" + _arCmd + "]：" + sOutput);
			throw new Exception("ImageMagick命令执行失败[" + _arCmd + "]：" + sOutput);
		}
		return sOutput;
	}

	/**
	 * 一张图片的尺寸信息，由setFilename经identify读取
	 */
	public static class ImageObj {
		public String filename = null;

		public int width = 0;

		public int height = 0;

		public void setFilename(String _sFilename) throws Exception {
			this.filename = _sFilename;
			List arCmd = new ArrayList();
			arCmd.add(getCmd("CMD_IDENTIFY", "identify"));
			arCmd.add("-format");
			arCmd.add("%w %h");
			arCmd.add(_sFilename + "[0]");
			String[] pSize = run(arCmd).trim().split("\\s+");
			width = Integer.parseInt(pSize[0]);
			height = Integer.parseInt(pSize[1]);
		}
	}
}
