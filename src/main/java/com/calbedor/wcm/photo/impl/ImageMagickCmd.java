package com.calbedor.wcm.photo.impl;

import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.wcm.photo.ImageLibConstants;
import java.io.ByteArrayOutputStream;
import java.io.File;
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

	/**
	 * setCmds replaces this map as a whole. Until then every lookup falls back to the plain
	 * command names.
	 */
	private static Map m_mCmds = new HashMap(5);

	/**
	 * 设置ImageMagick的命令与参数
	 */
	public static void setCmds(Map _mCmds) {
		// The given map itself is kept, so later changes to it are seen by every call.
		m_mCmds = _mCmds;
	}

	private static String getCmd(String _sKey, String _sDefault) {
		String sValue = (String) m_mCmds.get(_sKey);
		// A missing or empty entry falls back to the default, for example "convert" when
		// CMD_CONVERT is unset.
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
		// Only this overload applies the configured CONVERT_QUALITY and CONVERT_STRIP. The other
		// convert commands leave them out.
		String sQuality = (String) m_mCmds.get("CONVERT_QUALITY");
		if (!CMyString.isEmpty(sQuality)) {
			arCmd.add("-quality");
			arCmd.add(sQuality);
		}
		if ("true".equalsIgnoreCase((String) m_mCmds.get("CONVERT_STRIP"))) {
			arCmd.add("-strip");
		}
		arCmd.add("-resize");
		// A trailing ">" makes ImageMagick only shrink. With "800>", a 600-wide image keeps its
		// size.
		arCmd.add(_nWidth + (_bOnlyShrink ? ">" : ""));
		arCmd.add(_sDstFile);
		run(arCmd);
		return _sDstFile;
	}

	/**
	 * 按源图片缩放到目标对象给定的宽高（0表示按比例）写到目标对象的文件；目标对象的宽高不变
	 * （图片库按尺寸连续缩放时复用同一目标对象，每次只设一边）
	 */
	public static void scale(ImageObj _src, ImageObj _dst) throws Exception {
		List arCmd = newConvertCmd(_src.filename);
		arCmd.add("-resize");
		// Width 200 and height 0 give "200"; width 0 and height 150 give "x150". Both set give
		// "200x150!", where "!" forces that exact size and drops the aspect ratio.
		arCmd.add((_dst.width > 0 ? String.valueOf(_dst.width) : "")
				+ (_dst.height > 0 ? "x" + _dst.height : "")
				+ ((_dst.width > 0 && _dst.height > 0) ? "!" : ""));
		arCmd.add(_dst.filename);
		run(arCmd);
	}

	/**
	 * 按质量（百分比）和宽度转换图片，返回目标文件
	 */
	public static String convert(String _sSrcFile, String _sDstFile, int _nRate,
			int _nWidth) throws Exception {
		List arCmd = new ArrayList();
		arCmd.add(getCmd("CMD_CONVERT", "convert"));
		arCmd.add(_sSrcFile);
		// A rate outside 1-99 leaves the quality option out.
		if (_nRate > 0 && _nRate < 100) {
			arCmd.add("-quality");
			arCmd.add(String.valueOf(_nRate));
		}
		if (_nWidth > 0) {
			arCmd.add("-resize");
			// The resize only shrinks; narrower images keep their width.
			arCmd.add(_nWidth + ">");
		}
		arCmd.add(_sDstFile);
		run(arCmd);
		return _sDstFile;
	}

	/**
	 * 把bmp图片转换成给定格式（如jpg），图片对象改指向新文件
	 */
	public static void convertBmp(ImageObj _img, String _sType) throws Exception {
		// The output goes to a new file from FilesMan, and the source file stays in place.
		String sDstFile = newFile(_img.filename, _sType);
		List arCmd = newConvertCmd(_img.filename);
		arCmd.add(sDstFile);
		run(arCmd);
		_img.setFilename(sDstFile);
	}

	/**
	 * 在图片上加水印（图片文件被覆盖）
	 * @param _sWaterMarkFile 水印图片文件
	 * @param _sDstFile 图片文件
	 * @param _pMarkPos 位置：ImageLibConstants.MARKPOS_*，null为全部固定位置；
	 *   自定义为{MARKPOS_SELF_DEFIND, 纵向偏移, 横向偏移, 参照宽度, 参照高度}
	 */
	public static void addWaterkmark(String _sWaterMarkFile, String _sDstFile,
			int[] _pMarkPos) throws Exception {
		ImageObj dst = new ImageObj(_sDstFile);
		ImageObj mark = new ImageObj(_sWaterMarkFile);
		List arPos = new ArrayList(3);
		if (_pMarkPos != null && _pMarkPos.length >= 5
				&& _pMarkPos[0] == ImageLibConstants.MARKPOS_SELF_DEFIND) {
			// Offsets are scaled from the reference size to this image. With {4, 50, 100, 400,
			// 300} on an 800x600 image, x = 100*800/400 = 200 and y = 50*600/300 = 100. Integer
			// division truncates, and the reference width and height must not be 0.
			arPos.add(new int[] { _pMarkPos[2] * dst.width / _pMarkPos[3],
					_pMarkPos[1] * dst.height / _pMarkPos[4] });
		} else {
			// A null position array stamps all three fixed positions. Otherwise each constant
			// found in the array adds one position.
			if (hasPos(_pMarkPos, ImageLibConstants.MARKPOS_LEFT_TOP))
				arPos.add(new int[] { 0, 0 });
			if (hasPos(_pMarkPos, ImageLibConstants.MARKPOS_RIGHT_BOTTOM))
				arPos.add(new int[] { dst.width - mark.width, dst.height - mark.height });
			if (hasPos(_pMarkPos, ImageLibConstants.MARKPOS_CENTER_MIDDLE))
				arPos.add(new int[] { (dst.width - mark.width) / 2, (dst.height - mark.height) / 2 });
		}
		for (int i = 0; i < arPos.size(); i++) {
			int[] pXY = (int[]) arPos.get(i);
			List arCmd = new ArrayList();
			arCmd.add(getCmd("CMD_COMPOSITE", "composite"));
			arCmd.add("-geometry");
			// Negative numbers already carry "-", so only non-negative ones get an explicit "+":
			// (-10, 5) gives "-10+5".
			arCmd.add((pXY[0] >= 0 ? "+" : "") + pXY[0] + (pXY[1] >= 0 ? "+" : "") + pXY[1]);
			arCmd.add(mark.filename);
			arCmd.add(dst.filename);
			// The image is both input and output, so each position is stamped onto the result of
			// the previous one.
			arCmd.add(dst.filename);
			run(arCmd);
		}
	}

	/**
	 * 在图片上按位置和透明度加水印（图片文件被覆盖）
	 * @param _sWaterMarkFile 水印图片文件
	 * @param _sDstFile 图片文件
	 * @param _pMarkPos 位置，同addWaterkmark
	 * @param _nAlpha 水印的不透明度（1-99，按百分比融合）；其它值为不透明
	 * @return 加了水印的图片文件名（不含路径）
	 */
	public static String addWaterkmarkWithPosAndAlpha(String _sWaterMarkFile,
			String _sDstFile, int[] _pMarkPos, int _nAlpha) throws Exception {
		ImageObj dst = new ImageObj(_sDstFile);
		ImageObj mark = new ImageObj(_sWaterMarkFile);
		List arPos = new ArrayList(3);
		if (_pMarkPos != null && _pMarkPos.length >= 5
				&& _pMarkPos[0] == ImageLibConstants.MARKPOS_SELF_DEFIND) {
			arPos.add(new int[] { _pMarkPos[2] * dst.width / _pMarkPos[3],
					_pMarkPos[1] * dst.height / _pMarkPos[4] });
		} else {
			if (hasPos(_pMarkPos, ImageLibConstants.MARKPOS_LEFT_TOP))
				arPos.add(new int[] { 0, 0 });
			if (hasPos(_pMarkPos, ImageLibConstants.MARKPOS_RIGHT_BOTTOM))
				arPos.add(new int[] { dst.width - mark.width, dst.height - mark.height });
			if (hasPos(_pMarkPos, ImageLibConstants.MARKPOS_CENTER_MIDDLE))
				arPos.add(new int[] { (dst.width - mark.width) / 2, (dst.height - mark.height) / 2 });
		}
		for (int i = 0; i < arPos.size(); i++) {
			int[] pXY = (int[]) arPos.get(i);
			List arCmd = new ArrayList();
			arCmd.add(getCmd("CMD_COMPOSITE", "composite"));
			// -dissolve blends the mark at that percentage. For 0, 100 or above, the option is
			// left out and the mark is fully opaque.
			if (_nAlpha > 0 && _nAlpha < 100) {
				arCmd.add("-dissolve");
				arCmd.add(String.valueOf(_nAlpha));
			}
			arCmd.add("-geometry");
			arCmd.add((pXY[0] >= 0 ? "+" : "") + pXY[0] + (pXY[1] >= 0 ? "+" : "") + pXY[1]);
			arCmd.add(mark.filename);
			arCmd.add(dst.filename);
			arCmd.add(dst.filename);
			run(arCmd);
		}
		// Only the bare file name is returned, although dst.filename may hold a full path after
		// toFullPath.
		return new File(dst.filename).getName();
	}

	private static boolean hasPos(int[] _pMarkPos, int _nPos) {
		// A null array counts as containing every position.
		if (_pMarkPos == null)
			return true;
		for (int i = 0; i < _pMarkPos.length; i++) {
			if (_pMarkPos[i] == _nPos)
				return true;
		}
		return false;
	}

	/**
	 * 旋转图片（角度），结果写到新文件，图片对象改指向新文件
	 */
	public static void roateImg(ImageObj _img, String _sDegree) throws Exception {
		List arCmd = newConvertCmd(_img.filename);
		arCmd.add("-rotate");
		// An empty degree rotates by 0.
		arCmd.add(CMyString.isEmpty(_sDegree) ? "0" : _sDegree.trim());
		writeTo(_img, arCmd);
	}

	/**
	 * 给图片加边框，结果写到新文件
	 */
	public static void borderImg(ImageObj _img, String _sColor, int _nWidth,
			int _nHeight) throws Exception {
		List arCmd = newConvertCmd(_img.filename);
		if (!CMyString.isEmpty(_sColor)) {
			arCmd.add("-bordercolor");
			arCmd.add(_sColor);
		}
		arCmd.add("-border");
		arCmd.add(_nWidth + "x" + _nHeight);
		writeTo(_img, arCmd);
	}

	/**
	 * 凸起（_bRaised为true）或凹陷效果，结果写到新文件
	 */
	public static void raiseImg(ImageObj _img, int _nWidth, int _nHeight,
			boolean _bRaised) throws Exception {
		List arCmd = newConvertCmd(_img.filename);
		arCmd.add(_bRaised ? "-raise" : "+raise");
		arCmd.add(_nWidth + "x" + _nHeight);
		writeTo(_img, arCmd);
	}

	/**
	 * 截取图片的一块，结果写到新文件
	 */
	public static void crop(ImageObj _img, int _nX, int _nY, int _nWidth,
			int _nHeight) throws Exception {
		List arCmd = newConvertCmd(_img.filename);
		arCmd.add("-crop");
		// +repage drops the canvas offset that -crop leaves, so the result starts at 0,0.
		arCmd.add(_nWidth + "x" + _nHeight + "+" + _nX + "+" + _nY);
		arCmd.add("+repage");
		writeTo(_img, arCmd);
	}

	private static List newConvertCmd(String _sSrcFile) {
		List arCmd = new ArrayList();
		arCmd.add(getCmd("CMD_CONVERT", "convert"));
		arCmd.add(_sSrcFile);
		return arCmd;
	}

	private static void writeTo(ImageObj _img, List _arCmd) throws Exception {
		// The output keeps the source extension. setFilename then re-reads the size from the new
		// file.
		String sDstFile = newFile(_img.filename, CMyFile.extractFileExt(_img.filename));
		_arCmd.add(sDstFile);
		run(_arCmd);
		_img.setFilename(sDstFile);
	}

	/**
	 * WCMData下的一个新文件（完整路径）
	 */
	private static String newFile(String _sSrcFile, String _sExt) throws Exception {
		// The name is allocated by FilesMan with the "W0" prefix and the given extension.
		return FilesMan.getFilesMan().getNextFileName("W0", _sExt, CMyDateTime.now(), true);
	}

	/**
	 * 文件名不是已有文件时按WCM文件名映射到完整路径
	 */
	static String toFullPath(String _sFileName) throws Exception {
		// Null or an existing path is returned unchanged. Anything else is treated as a stored
		// file name and prefixed with its mapped directory.
		if (_sFileName == null || new File(_sFileName).exists())
			return _sFileName;
		return FilesMan.getFilesMan().mapFilePath(_sFileName, 0) + _sFileName;
	}

	private static String run(List _arCmd) throws Exception {
		// stderr is merged into stdout so one loop drains both. Reading fully before waitFor keeps
		// the child from blocking on a full pipe.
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
		// The output is decoded with the platform default charset.
		String sOutput = out.toString();
		// A non-zero exit becomes an exception that carries the command and its output.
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

		public ImageObj() {
		}

		/**
		 * 源图片：读取其尺寸
		 */
		public ImageObj(String _sFilename) throws Exception {
			setFilename(_sFilename);
		}

		/**
		 * 目标图片：文件名与要生成的宽高（0表示按比例）
		 */
		public ImageObj(String _sFilename, int _nWidth, int _nHeight) {
			this.filename = _sFilename;
			this.width = _nWidth;
			this.height = _nHeight;
		}

		/**
		 * 设置图片文件（WCM文件名映射到完整路径）并读取其尺寸
		 */
		public void setFilename(String _sFilename) throws Exception {
			_sFilename = toFullPath(_sFilename);
			this.filename = _sFilename;
			List arCmd = new ArrayList();
			arCmd.add(getCmd("CMD_IDENTIFY", "identify"));
			arCmd.add("-format");
			arCmd.add("%w %h");
			// "[0]" reads only the first frame, so a multi-frame file still yields one "w h" pair.
			arCmd.add(_sFilename + "[0]");
			// Output such as "640 480" is split on whitespace. Any other output throws while
			// parsing.
			String[] pSize = run(arCmd).trim().split("\\s+");
			width = Integer.parseInt(pSize[0]);
			height = Integer.parseInt(pSize[1]);
		}
	}
}
