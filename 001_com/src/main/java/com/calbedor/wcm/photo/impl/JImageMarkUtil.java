/*
 * Burns a visible watermark into an image through the JMagick binding and returns the result as
 * bytes. addImageMark checks that both paths exist, then EmbedVisibleWaterMark loads both images
 * and addWaterMarkS composites the mark at the requested positions. The result is written to a
 * fresh file named by FilesMan, read back whole and deleted. The composite operator is one static
 * value shared by every call: it is set from configuration when the class loads and can be changed
 * later through setCompositeOp.
 */
package com.calbedor.wcm.photo.impl;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;
import com.calbedor.infra.util.store.FileWrapper;
import com.calbedor.wcm.photo.ImageLibConstants;

import java.awt.Dimension;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import magick.CompositeOperator;
import magick.ImageInfo;
import magick.MagickApiException;
import magick.MagickException;
import magick.MagickImage;

import org.apache.log4j.Logger;

/**
 * 操作水印文件类<br>
 * */
public class JImageMarkUtil {
	private static final Logger		LOG	= Logger.getLogger(JImageMarkUtil.class);
	/**
	 * Operator code handed to every compositeImage call; stays 3 unless the static block or
	 * setCompositeOp replaces it.
	 */
	private static int COMPOSITEOPERATOR_TYPE = 3;
	/**
	 * Changes the operator for every later call in the process, because the field is static and
	 * not tied to any one call.
	 */
	public static void setCompositeOp(int _nCompositeOp){
		COMPOSITEOPERATOR_TYPE = _nCompositeOp;
	}
	static{
		try {
			// The property holds the name of a public static field of CompositeOperator, and that
			// field's int value is read reflectively; a missing or blank property leaves the
			// default in place.
			String fieldName = ConfigServer.getServer().getInitProperty("PHOTOWATERMARK_COMPOSITEOPERATOR");
			if(fieldName != null && fieldName.trim().length()!=0){
				Field field = CompositeOperator.class.getField(fieldName);
				if(field!=null){
					COMPOSITEOPERATOR_TYPE = field.getInt(null);
				}
			}
		}catch (Exception ex) {
			// An unknown field name or any other failure is only logged, and the default operator
			// is kept.
			LOG.warn("init COMPOSITEOPERATOR with exception!",ex);
		}
	}
	/**
	 * 显示嵌入水印
	 * 
	 * @param src 源图片信息
	 * @param head_foot 左上角、右下角及自定义位置使用的水印图片信息
	 * @param belt 中间位置使用的水印图片信息
	 * @param _pPosition 水印位置
	 * @return 返回MagickImage
	 * @exception MagickApiException，MagickException
	 */
	private static MagickImage addWaterMarkS(magick.ImageInfo src, magick.ImageInfo head_foot,magick.ImageInfo belt, int[] _pPosition) throws MagickApiException, MagickException {
		// Positions are tested independently, so one call can stamp several places; a null
		// position array matches every branch through isPostion and stamps left-top, right-bottom
		// and centre.
		MagickImage image = new magick.MagickImage(src);
		Dimension imageDim = image.getDimension();

		MagickImage comp_image = new MagickImage(head_foot);
		Dimension dimen = comp_image.getDimension();
		// A self-defined position returns right after a single composite. Offsets are ratios
		// scaled by the image size: for {SELF, 30, 50, 200, 100} on an 800x600 image, x =
		// 50/200*800 = 200 and y = 30/100*600 = 180.
		if(isSelfDefinePosition(_pPosition,ImageLibConstants.MARKPOS_SELF_DEFIND)){
			Float temp = new Float((float)_pPosition[2]/(float)_pPosition[3]*imageDim.width);
			int opX = temp.intValue();
			temp = new Float((float)_pPosition[1]/(float)_pPosition[4]*imageDim.height);
			int opY = temp.intValue();
			image.compositeImage(COMPOSITEOPERATOR_TYPE, comp_image, opX, opY);
			return image;
		}
		if (isPostion(_pPosition,ImageLibConstants.MARKPOS_LEFT_TOP)){
			int opX = 0;
			int opY = 0;
			image.compositeImage(COMPOSITEOPERATOR_TYPE, comp_image, opX, opY);
		}
		if (isPostion(_pPosition,ImageLibConstants.MARKPOS_RIGHT_BOTTOM)){
			// Aligns the far corner of the mark with the far corner of the image; a mark wider or
			// taller than the image gives a negative offset.
			int opY = imageDim.height - dimen.height;
			int opX = imageDim.width - dimen.width;
			image.compositeImage(COMPOSITEOPERATOR_TYPE, comp_image, opX, opY);
		}
		if (isPostion(_pPosition,ImageLibConstants.MARKPOS_CENTER_MIDDLE)){
			// The centre uses the belt image instead of head_foot, and centres it using the belt's
			// own dimensions.
			comp_image = new MagickImage(belt);
			dimen = comp_image.getDimension();
			int opX = (imageDim.width - dimen.width)/2;
			int opY = (imageDim.height - dimen.height)/2;
			image.compositeImage(COMPOSITEOPERATOR_TYPE, comp_image, opX, opY);
		}
		return image;
	}

	private static boolean isSelfDefinePosition(int[] _pPosition, int _nPosition) {
		// Requires at least five entries, because the self-defined branch reads indices 1 to 4.
		if(_pPosition==null || _pPosition.length<5){
			return false;
		}
		if(_pPosition[0] == _nPosition){
			return true;
		}
		return false;
	}
	/**
	 * 判断_pPosition中是否包含_nPosition值，_pPosition为null时视为包含
	 * @param _pPosition 位置数组
	 * @param _nPosition 要比较的值
	 */
	private static boolean isPostion(int _pPosition[],int _nPosition) {
		if (_pPosition==null){
			return true;
		}
		for(int i=0; i<_pPosition.length; i++){
			if(_pPosition[i]==_nPosition){
				return true;
			}
		}
		return false;
	}

	/**
	 * 生成新的文件名
	 *
	 * @param _sFileExt
	 *            扩展名
	 * @return 新的路径
	 */
	private static String createRandomFile(String _sFileExt) throws Exception {
		// The name gets the prefix "ST" and the given extension; mapFilePath with 0 supplies the
		// directory, and the two are concatenated into a full path.
		String sFileName = FilesMan.getFilesMan().getNextFileName("ST",
				_sFileExt);
		return FilesMan.getFilesMan().mapFilePath(sFileName,
				0)
				+ sFileName;
	}

	/**
	 * 创建水印文件，增加水印
	 *
	 * @param srcimgfile
	 *            源文件路径
	 * @param watermark
	 *            水印文件路径
	 * @param _pPosition
	 *            水印位置
	 */
	private static FileStore EmbedVisibleWaterMark(
			String srcimgfile, String watermark, int[] _pPosition) throws Exception {
		// 获取图片信息
		ImageInfo srcinfo = null, imgmark = null;
		srcinfo = new ImageInfo(srcimgfile);

		// 加载水印图片
		imgmark = new ImageInfo(watermark);

		// 生成新文件
		MagickImage m_image = new MagickImage();
		// The same mark image fills both the corner role and the centre role.
		m_image = addWaterMarkS(srcinfo, imgmark, imgmark, _pPosition);

		String temp = createRandomFile(CMyFile
				.extractFileExt(srcimgfile));
		m_image.setFileName(temp);
		// The image is retargeted to the new path before writeImage, which receives the source's
		// ImageInfo.
		m_image.writeImage(srcinfo);

		return new FileService(temp);
	}

	/**
	 * 返回嵌入水印之后的byte数组
	 * 
	 * @param _sSrcImageFile
	 *            源文件路径
	 * @param _sWaterMarkFile
	 *            水印文件路径
	 * @return byte数组
	 * @throws Exception
	 */
	public synchronized static byte[] addImageMark(String _sSrcImageFile, String _sWaterMarkFile) throws Exception {
		// With a null position the mark is stamped at left-top, right-bottom and centre, following
		// isPostion.
		return addImageMark(_sSrcImageFile, _sWaterMarkFile, null);
	}

	/**
	 * 返回嵌入水印之后的byte数组
	 * 
	 * @param _sSrcImageFile
	 *            源文件路径
	 * @param _sWaterMarkFile
	 *            水印文件路径
	 * @param _pPosition
	 *            水印所放置的位置
	 * @return byte数组
	 * @throws Exception
	 */
	public synchronized static byte[] addImageMark(String _sSrcImageFile, String _sWaterMarkFile, int[] _pPosition) throws Exception {

		// 检查源文件
		if (!CMyFile.fileExists(_sSrcImageFile)) {
			throw new Exception(I18NMessage.get(JImageMarkUtil.class, "JImageMarkUtil.label1", "源图片不存在！") + _sSrcImageFile);
		}
		if (!CMyFile.fileExists(_sWaterMarkFile)) {
			throw new Exception(I18NMessage.get(JImageMarkUtil.class, "JImageMarkUtil.label2", "水印图片不存在！") + _sWaterMarkFile);
		}

		// 用文件存储方式重新创建
		FileStore src = EmbedVisibleWaterMark(_sSrcImageFile, _sWaterMarkFile, _pPosition);

		RandomAccessFile	readFile = null;
		FileChannel			fileChannel = null;
		ByteBuffer			byteBuffer = null;
		try {
			// The temporary file is read whole into a heap buffer sized from its length; a buffer
			// from allocate always has a backing array, and that array is returned directly.
			readFile = new RandomAccessFile(new FileWrapper(src), "rw");
			byteBuffer = ByteBuffer.allocate((int)readFile.length());
			fileChannel = readFile.getChannel();
			fileChannel.read(byteBuffer);
			if (byteBuffer.hasArray()) {
				return byteBuffer.array();
			}
			return new byte[0];
		}
		finally{
			//删除水印文件
			if (src != null) {
				// The temporary file is deleted on every exit, including when reading throws;
				// failures from close and clear are swallowed.
				src.delete();
			}
			if(readFile != null){
				try {readFile.close();}					catch (Exception ex) {}
			}
			if(fileChannel != null){
				try {fileChannel.close();}				catch (Exception ex) {}
			}
			if(byteBuffer != null){
				try {byteBuffer.clear();}				catch (Exception ex) {}
			}
		}
	}
}
