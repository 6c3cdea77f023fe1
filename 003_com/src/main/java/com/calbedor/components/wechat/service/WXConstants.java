/*
 * Integer codes for the WeChat menu entry kinds (text, image-text, link, app, submenu holder),
 * plus -1 as the unset value.
 */
package com.calbedor.components.wechat.service;

public class WXConstants {
	// 文字消息
	public static final int WX_MENUTYPE_TEXT = 0;
	//图文消息
	public static final int WX_MENUTYPE_IMAGETEXT = 1;
	//链接
	public static final int WX_MENUTYPE_LINK = 2;
	//应用类型
	public static final int WX_MENUTYPE_APP = 3;
	//包含子菜单的菜单
    public static final int WX_MENUTYPE_MENU = 4;	
	//默认空值
	public static final int UNDEFAULT = -1;
	
}
