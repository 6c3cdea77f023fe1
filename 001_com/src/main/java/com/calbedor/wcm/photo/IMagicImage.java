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
}
