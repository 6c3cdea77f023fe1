/*
 * Supplies the base logger with the publish-setting object type, the column-to-label map and a
 * fixed display name, and inherits all add, delete and modify log building from ObjLoggerBase.
 */
package com.calbedor.components.wcm.logger;

import com.calbedor.cms.logger.ObjLoggerBase;
import com.calbedor.components.common.publish.persistent.publisher.FolderPublishConfig;
import com.calbedor.infra.persistent.BaseObj;

import java.util.HashMap;
import java.util.Map;

/**
 * 编目发布设置日志记录类
 */
public class FolderPublishConfigLogger extends ObjLoggerBase {
	private static final Map MAJOR_KEYS = new HashMap();
	static {
		// 定制对象的主要属性列表, 对象在初始化时赋值
		MAJOR_KEYS.put("ROOTDOMAIN", "站点HTTP");
		// Only these publish settings are reported in modification logs.
		MAJOR_KEYS.put("DATAPATH", "存放位置");
		MAJOR_KEYS.put("PAGEENCODING", "页面编码");
	}

	public int getLogObjType() {
		return FolderPublishConfig.OBJ_TYPE;
	}

	protected Map getMajorKeys() {
		return MAJOR_KEYS;
	}

	/**
	 * Every publish setting gets the same name, so log entries do not say which folder's settings
	 * changed.
	 */
	protected String getObjName(BaseObj obj) {
		return "发布设置";
	}

	public String getClassDesc() {
		return "发布设置日志类";
	}
}
