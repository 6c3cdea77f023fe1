package com.calbedor.wcm.photo;

import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.common.WCMException;

/**
 * 图片库配置：由DreamFactory以"IImageLibConfig"创建
 */
public interface IImageLibConfig {

	/**
	 * 是否使用ImageMagick命令行处理图片（配置了CMD_COMPOSITE时）
	 */
	public boolean isCmdUsed() throws WCMException;

	/** 图片库关联的站点 */
	public WebSite getRelateSite() throws WCMException;

	/** 各缩放宽度 */
	public int[] getScaleSizes() throws WCMException;

	/** 第n个缩放宽度的描述 */
	public String getScaleDescAt(int nDescIndex) throws WCMException;

	/** 给定宽度的图片所用的水印宽度（0为不加水印） */
	public int getWaterMarkSize(int nScaleSize) throws WCMException;

	/** 支持的图片扩展名 */
	public String[] getSupportImageFileExt() throws WCMException;

	/** 默认转换的图片格式 */
	public String getDefaultConvertImageFileExt() throws WCMException;

	/** 保存配置 */
	public boolean saveConfig() throws WCMException;

	/** 设置支持的扩展名和默认转换格式 */
	public void setImageFileExt(String[] pSupportImageFiles, String sCvtImageFile) throws WCMException;

	/** 设置缩放宽度、描述和水印宽度（一一对应） */
	public void setScaleSizes(int[] pScaleSize, String[] pScaleDesc, int[] pWaterMarkSize) throws WCMException;

	/** 是否自动把文档图片收入图片库 */
	public boolean isAutoEnable() throws WCMException;

	/** 自动收入的图片分类 */
	public int getRelatedKindId() throws WCMException;

	/** 其他关联的图片分类 */
	public int[] getOtherRelatedKindIds() throws WCMException;

	/** 自动加的水印 */
	public int getRelatedWaterMarkId() throws WCMException;

	/** 自动加水印的位置 */
	public int[] getRelatedWaterMarkPos() throws WCMException;

	/** 图片库是否已安装 */
	public boolean isInstalled() throws WCMException;

	/** 原图是否加水印 */
	public boolean isOriginalMarked() throws WCMException;

	/** 缩放方式 */
	public String getScaleStyle() throws WCMException;
}
