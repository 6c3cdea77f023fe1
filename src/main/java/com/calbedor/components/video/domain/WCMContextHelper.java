/*
 * Static lookups that ask DreamFactory for objects under the ids XVideoMgr, XVideoExporter and
 * XVideoImporter and cast them. Each call goes back to the factory, and an object of the wrong
 * type raises ClassCastException.
 */
package com.calbedor.components.video.domain;

import com.calbedor.DreamFactory;

public class WCMContextHelper{
	public static XVideoMgr getXVideoMgr() {
		return (XVideoMgr) DreamFactory.createObjectById("XVideoMgr");
	}
	
	/**
	 * 用于XML导出
	 */
	public static XVideoExporter getXVideoExporter() {
		return (XVideoExporter) DreamFactory.createObjectById("XVideoExporter");
	}
	
	/**
	 * 用于XML导入
	 */
	public static XVideoImporter getXVideoImporter() {
		return (XVideoImporter) DreamFactory.createObjectById("XVideoImporter");
	}
}
