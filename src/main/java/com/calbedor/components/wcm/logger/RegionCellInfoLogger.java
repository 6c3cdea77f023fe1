/*
 * Logs only title changes of guide-region cells: add and delete return null, and a modify yields
 * an entry only when DOCTITLE changed. makeLogOnModify walks the major-key map and writes one
 * "label:old --> new" line for each changed key. The entry's op code comes from OperTypeHelper
 * rather than a fixed number.
 */
package com.calbedor.components.wcm.logger;

import com.calbedor.cms.logger.LogInfo;
import com.calbedor.cms.logger.ObjLoggerBase;
import com.calbedor.cms.logger.OperTypeHelper;
import com.calbedor.components.wcm.publish.region.CellInfo;
import com.calbedor.infra.persistent.BaseObj;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 导读单元格对象日志记录类
 */
public class RegionCellInfoLogger extends ObjLoggerBase {
	/**
	 * With a single entry, a modify log lists at most one changed attribute.
	 */
	private static final Map MAJOR_KEYS = new HashMap();
	
	static {
		// 主要属性：文档标题
		MAJOR_KEYS.put("DOCTITLE", "导读单元格标题");
	}

	public int getLogObjType() {
		return CellInfo.OBJ_TYPE;
	}
	
	/**
	 * Returning null means creating a cell leaves no log entry; deletion below does the same.
	 */
	public LogInfo makeLogOnAdd(BaseObj objNew) {
		return null;
	};
	
	public LogInfo makeLogOnDel(BaseObj objOld) {
		return null;
	};
	
    public LogInfo makeLogOnModify(BaseObj objNew) {
    	// 如果不是主要属性之一的修改则直接返回null
    	if (!objNew.isChangeProperty("DOCTITLE")) {
    		return null;
    	}
    	
    	// 对象名称
    	StringBuffer logBuf = new StringBuffer(128);
        logBuf.append("修改").append("导读单元格").
        append(",").append("主要属性修改情况如下:").append('\n');

        // 主要属性修改项
        Map majorKeys = getMajorKeys();
        // With the map defined here this check always passes; it matters only if getMajorKeys
        // returns something else.
        if (majorKeys != null && !majorKeys.isEmpty()) {
            String key = null, desc = null;
            boolean bHasChanged = false;
            for (Iterator iter = majorKeys.entrySet().iterator(); iter.hasNext(); ) {
            	Map.Entry me = (Map.Entry)iter.next();
            	if (me == null) {
            		continue;
            	}
            	
            	key = (String)me.getKey();
            	if (!objNew.isChangeProperty(key)) {
            		// 当前属性未修改
            		continue;
            	}
            	
            	desc = (String)me.getValue(); // 属性描述
            	logBuf.append(desc).append(":");
            	// A missing old value prints as an empty string; for example, renaming title "A"
            	// to "B" writes "导读单元格标题:A --> B".
            	logBuf.append(objNew.getPropertyAsString(key, ""));
            	logBuf.append(" --> ");
            	logBuf.append(objNew.getNewPropertyAsString(key));
            	logBuf.append('\n');
            	
            	bHasChanged = true; // 存在主要属性修改
            }
            
            // The loop could only find no change if the key map held different keys.
            if (!bHasChanged) {
            	return null;
            }
        }
        
    	// The fixed label is passed as the object name instead of getObjName, so the entry does
    	// not identify the cell.
    	return new LogInfo(getModifyOpType(objNew), "导读单元格",
    			logBuf.toString());
    };
	
	protected int getModifyOpType(BaseObj objNew) {
		// The modify code is taken from the object rather than being a fixed value.
		return OperTypeHelper.getModifyOp(objNew);
	}
	
	@Override
	protected Map getMajorKeys() {
		return MAJOR_KEYS;
	}

	/**
	 * For example, title "Top" in region 3, cell 15 gives "Top[导读-3 单元格-15]".
	 */
	@Override
	protected String getObjName(BaseObj obj) {
		// The cast assumes the object is a CellInfo; any other type throws ClassCastException.
		String objName = (obj.getPropertyAsString("DOCTITLE") + 
				"[导读-" + ((CellInfo)obj).getRegionInfoId() + 
				" 单元格-" + obj.getId() + "]");
		return objName;
	}

	public String getClassDesc() {
		return "导读单元格对象日志类";
	}
}
