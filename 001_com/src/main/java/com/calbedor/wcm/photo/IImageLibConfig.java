package com.calbedor.wcm.photo;

import com.calbedor.infra.common.WCMException;

/**
 * 图片库配置：由DreamFactory以"IImageLibConfig"创建
 */
public interface IImageLibConfig {

	/**
	 * 是否使用ImageMagick命令行处理图片（配置了CMD_COMPOSITE时）
	 */
	public boolean isCmdUsed() throws WCMException;
}
