/*
 * Configures ObjLoggerBase for documents. It sets six tracked properties with labels, operation
 * codes 7, 8 and 9 for add, delete and modify, and names of the form title[ID=n].
 */
package com.calbedor.components.wcm.logger;

import com.calbedor.cms.logger.ObjLoggerBase;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.persistent.BaseObj;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

//com.calbedor.components.wcm.logger.DocumentLogger
public class DocumentLogger extends ObjLoggerBase {
	private static final Map MAJOR_KEYS = new HashMap();
	static { // 定制对象的主要属性列表, 对象在初始化时赋值
		MAJOR_KEYS.put("DOCTITLE", "文档标题");
		MAJOR_KEYS.put("DOCKEYWORDS", "关键词");
		MAJOR_KEYS.put("DOCRELTIME", "撰写时间");
		MAJOR_KEYS.put("DOCFILENAME", "外部文档文件");// 附件类型
		MAJOR_KEYS.put("DOCLINK", "链接文档链接地址");// 链接类型
		MAJOR_KEYS.put("SUBDOCTITLE", "副标题");
	}

	/**
	 * getMajorKeys hands out this read-only view so callers cannot change the table. Static
	 * initializers run in textual order, so MAJOR_KEYS is fully filled before the view is made.
	 */
	private static final Map KEYS = Collections.unmodifiableMap(MAJOR_KEYS);

	public int getLogObjType() {
		return Document.OBJ_TYPE;
	}

	protected Map getMajorKeys() {
		return KEYS;
	}

	protected String getObjName(BaseObj obj) {
		return obj.getPropertyAsString("DOCTITLE") + "[ID=" + obj.getId() + "]";
	}

	protected int getAddOpType(BaseObj objNew) {
		return 7;
	}

	protected int getDeleteOpType(BaseObj objOld) {
		return 8;
	}

	protected int getModifyOpType(BaseObj objNew) {
		return 9;
	}

	public String getClassDesc() {
		return "文档对象日志类";
	}
}
