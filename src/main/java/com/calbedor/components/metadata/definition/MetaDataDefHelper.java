/*
 * Builds file-system paths for per-view application folders. The path is the WCM_PATH init
 * property with a trailing separator enforced, then the APP_PATH_NAME system setting (default
 * WCMV6), then application, and finally the view id. For example, WCM_PATH /opt/wcm and view 12
 * give /opt/wcm/WCMV6/application/12/, so each path ends with a separator.
 */
package com.calbedor.components.metadata.definition;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;

import java.io.File;

/**
 * 元数据结构定义的辅助对象类
 * */
public class MetaDataDefHelper {
	public static String getViewApplicationPath(int nViewID) throws WCMException {
		StringBuffer sbPath = new StringBuffer(getViewApplicationRootPath());
		sbPath.append(nViewID).append(File.separatorChar);
		return sbPath.toString();
	}
	public static String getViewApplicationRootPath() throws WCMException {
		String sWCMPath = ConfigServer.getServer().getInitProperty(
				"WCM_PATH");
		sWCMPath = CMyString.setStrEndWith(sWCMPath, File.separatorChar);
		StringBuffer sbPath = new StringBuffer(sWCMPath);
		String sApplicationPathName = ConfigServer.getServer()
				.getSysConfigValue("APP_PATH_NAME", "WCMV6");
		sbPath.append(sApplicationPathName).append(File.separatorChar);
		sbPath.append("application").append(File.separatorChar);
		return sbPath.toString();
	}
}
