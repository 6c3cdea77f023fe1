/*
 * Builds the absolute directory for widget display scripts by appending app, special, widget and
 * ext-js to the configured WCM_PATH.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;

import java.io.File;

/**
 * 资源路径帮助类
 */
public class WidgetPathHelper
{

	final public static String m_sWcmApp = "app";

	final public static String m_sSpecialPath = "special";

	final public static String m_sStylePath = "widget";

	final public static String m_sCommonPath = "ext-js";
	
	/**
	 * 获取资源展示样式路径<br>
	 * <li>WCM_PATH/app/special/widget/ext-js/
	 * 
	 * @return
	 * @throws WCMException
	 */
	public static String getPath() throws WCMException
	{
		String strPath = ConfigServer.getServer().getInitProperty("WCM_PATH");
		// The root is first given a trailing separator so the segments join cleanly. With root
		// /opt/wcm on a Unix system the result is /opt/wcm/app/special/widget/ext-js/, and it
		// always ends in a separator.
		strPath = CMyString.setStrEndWith(strPath, File.separatorChar);
		StringBuffer sbStylePath = new StringBuffer();
		sbStylePath.append(strPath).append(m_sWcmApp).append(File.separator);
		sbStylePath.append(m_sSpecialPath).append(File.separator);
		sbStylePath.append(m_sStylePath).append(File.separator);
		sbStylePath.append(m_sCommonPath).append(File.separator);
		return sbStylePath.toString();
	}
}
