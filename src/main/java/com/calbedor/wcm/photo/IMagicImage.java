package com.calbedor.wcm.photo;

/**
 * 一张源图片的处理对象（JNI图片库）
 */
public interface IMagicImage {

	/**
	 * 载入源图片
	 * @param sOriginalFile 源图片文件名
	 */
	public void initMagicImage(String sOriginalFile) throws Exception;

	/**
	 * 将源图片缩放到给定宽高，结果留待writeImage写出
	 */
	public byte[] scaleImage(int iWidth, int iHeight) throws Exception;

	/**
	 * 将处理结果（无结果时为源图片）写到给定文件
	 */
	public void writeImage(String sNewFileName) throws Exception;

	/** 在源图片上加水印（水印图片文件，位置[x,y]），返回处理结果 */
	public byte[] addWaterMark(String sFullPathName, int[] nITPosition) throws Exception;

	/** 给源图片加边框 */
	public byte[] borderImage(String strColor, int nWidth, int nHeight) throws Exception;

	/** 转换图片格式（如"jpg"） */
	public byte[] convertImageFormat(String sFormat) throws Exception;

	/** 从源图片截取一块写到给定文件 */
	public void cropImage(int iOffectX, int iOffectY, int iWidth, int iHeight, String sTooFileName) throws Exception;

	/** 源图片高度 */
	public double getHeight() throws Exception;

	/** 源图片宽度 */
	public double getWidth() throws Exception;

	/** 源图片文件名 */
	public String getSrcImageFileName();

	/** 凸起/凹陷效果 */
	public byte[] raiseImage(int width, int height, boolean raise) throws Exception;

	/** 旋转源图片 */
	public byte[] rotateImage(double degrees) throws Exception;

	/** 将处理结果写到系统临时目录，返回文件名 */
	public String writeImageToSystemTemp() throws Exception;

	/** 将处理结果写到WCMData目录（文件名前缀），返回文件名 */
	public String writeImageToWCMData(String prefix) throws Exception;
}
