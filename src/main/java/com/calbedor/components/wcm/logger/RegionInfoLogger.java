/*
 * Supplies the shared object logger with the details for region-info objects: their type code, a
 * map from property keys to Chinese display labels, a display name and a class description.
 */
package com.calbedor.components.wcm.logger;

import com.calbedor.cms.logger.ObjLoggerBase;
import com.calbedor.components.wcm.publish.region.RegionInfo;
import com.calbedor.infra.persistent.BaseObj;

import java.util.HashMap;
import java.util.Map;

/**
 * 导读日志记录类--处理在导读上的各种操作的日志记录功能
 * 
 */
public class RegionInfoLogger extends ObjLoggerBase {

	private static final Map MAJOR_KEYS = new HashMap();
	static {
		MAJOR_KEYS.put("RNAME", "导读名称");
		MAJOR_KEYS.put("WIDTH", "宽度");
		MAJOR_KEYS.put("ROWNUM", "行数");
		MAJOR_KEYS.put("CELLNUM", "列数");
		MAJOR_KEYS.put("CELLPADDING", "单元间距");
		MAJOR_KEYS.put("CSSTEXT", "导读样式");
		MAJOR_KEYS.put("REGIONFONTSIZE", "字体大小");
	}

	public RegionInfoLogger() {
		super();
	}

	public int getLogObjType() {
		return RegionInfo.OBJ_TYPE;
	}

	protected Map getMajorKeys() {
		return MAJOR_KEYS;
	}

	protected String getObjName(BaseObj obj) {
		// A region with RNAME "新闻" and id 7 is named "新闻[导读-7]".
		return obj.getPropertyAsString("RNAME") + "[导读-"+ obj.getId() +"]";
	}
	
	public String getClassDesc() {
		return "导读日志类";
	}
}
