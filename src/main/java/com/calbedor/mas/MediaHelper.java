package com.calbedor.mas;

import com.calbedor.components.video.VSConfig;

/**
 * 与MAS（视频服务）交互时用到的公共信息
 */
public class MediaHelper
{
	/**
	 * @return 本系统在MAS上的appKey（视频配置中的appkey）
	 */
	public static String getMasAppKey()
	{
		// The key is read through VSConfig on every call; nothing is held here.
		return VSConfig.getAppKey();
	}
}
