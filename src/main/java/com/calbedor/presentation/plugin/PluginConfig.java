/*
 * Reads feature switches from bits of the plugin code: bit 0 gates photo, with an extra runtime
 * check, bit 1 gates video and bit 8 the mobile portal.
 */
package com.calbedor.presentation.plugin;

import com.calbedor.DreamFactory;
import com.calbedor.components.wcm.MyPlugin;
import com.calbedor.infra.util.CMyBitsValue;
import com.calbedor.wcm.photo.IImageLibConfig;

public class PluginConfig {

	/**
	 * 图片服务引擎是否启动
	 * @return
	 */
	public static boolean isStartPhoto(){
		CMyBitsValue value = new CMyBitsValue(MyPlugin.getPluginCode());
		//默认处理版本
		if(!value.getBit(0)){
			return false;
		}
		boolean startPhoto = false;
		if(!startPhoto){
			//1.采取统一生图接口时，使用配置即可判断图片库是否开启
			try {
				// Photo is on when the image library config reports command mode. Otherwise it is
				// on only if magick.ImageInfo loads and instantiates; any Throwable leaves it
				// false.
				startPhoto = ((IImageLibConfig)DreamFactory.createObjectById("IImageLibConfig")).isCmdUsed();
				if (startPhoto) {
					return true;
				}
				//2.否则判断JNI模式的图片库类是否可用
				Class.forName("magick.ImageInfo").newInstance();
				startPhoto = true;
			}
			catch(Throwable t){
			}
		}
		return startPhoto;
	}

	/**
	 * 视频转换服务引擎是否启动
	 * @return
	 */
	public static boolean isStartVideo(){
		CMyBitsValue value = new CMyBitsValue(MyPlugin.getPluginCode());
		return value.getBit(1);
	}

	/**
	 * 移动门户功能是否启用
	 * @return
	 */
	public static boolean isStartMobilePortal(){
		CMyBitsValue value = new CMyBitsValue(MyPlugin.getPluginCode());
		return value.getBit(8);
	}
}
