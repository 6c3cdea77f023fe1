/*
 * Supplies channel settings to ObjLoggerBase. These are the tracked property keys with Chinese
 * labels, operation codes 4, 5 and 6 for add, delete and modify, and a display name built from
 * CHNLNAME and the id.
 */
package com.calbedor.components.wcm.logger;

import com.calbedor.cms.logger.ObjLoggerBase;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.persistent.BaseObj;

import java.util.HashMap;
import java.util.Map;

//com.calbedor.components.wcm.logger.ChannelLogger
public class ChannelLogger extends ObjLoggerBase {
	/**
	 * Filled once by the static block and returned as-is by getMajorKeys, so every instance shares
	 * this one mutable map.
	 */
	private static final Map MAJOR_KEYS = new HashMap();

	static { // 定制栏目对象的主要属性列表, 对象在初始化时赋值
		MAJOR_KEYS.put("CHNLNAME", "唯一标识");
		MAJOR_KEYS.put("CHNLDESC", "显示名称");
		MAJOR_KEYS.put("CHNLORDERBY", "排序条件");
		MAJOR_KEYS.put("STATUS", "状态");
		
		MAJOR_KEYS.put("CHNLQUERY", "检索条件");
		MAJOR_KEYS.put("CHNLORDER", "栏目顺序");
		
		// XWCMCHNLS下的定制属性
		MAJOR_KEYS.put("TOOLBAR", "文档编辑器工具栏");//appEditorToolBar
		MAJOR_KEYS.put("SHOWFIELDS", "文档列表字段");//showFields
		MAJOR_KEYS.put("CONTENTADDEDITPAGE", "文档编辑页");//contentAddEditPage
		MAJOR_KEYS.put("CONTENTLISTPAGE", "文档列表页");//contentListPage
		MAJOR_KEYS.put("CONTENTSHOWPAGE", "文档查看页");//contentShowPage
		MAJOR_KEYS.put("PARENTID", "父栏目ID");//parentId
		MAJOR_KEYS.put("SITEID", "所属站点ID");//SITEID
		
		MAJOR_KEYS.put("BASEPROPS", "文档编辑页基本属性");
		MAJOR_KEYS.put("OTHERPROPS", "文档编辑页其它属性");
		MAJOR_KEYS.put("ADVANCEPROPS", "文档编辑页高级属性");
	}

	protected int getAddOpType(BaseObj objNew) {
		return 4;
	}

	protected int getDeleteOpType(BaseObj objOld) {
		return 5;
	}

	public int getLogObjType() {
		return Channel.OBJ_TYPE;
	}

	protected Map getMajorKeys() {
		return MAJOR_KEYS;
	}

	protected int getModifyOpType(BaseObj objNew) {
		return 6;
	}

	protected String getObjName(BaseObj obj) {
		// A channel named news with id 12 gives news[12].
		return obj.getPropertyAsString("CHNLNAME") + "[" + obj.getId() + "]";
	}

	public String getClassDesc() {
		return "栏目对象日志类";
	}
}
