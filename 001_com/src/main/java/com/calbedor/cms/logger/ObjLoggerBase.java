/*
 * Builds LogInfo records for add, delete and modify operations on persistent objects. Subclasses
 * supply the logged object type, the major fields to track and a display name. Each builder first
 * asks LoggerSwitchMgr whether logging is on for the concrete class and returns null if not;
 * ObjSysLogger then saves nothing. Operation codes come from OperTypeHelper.
 */
package com.calbedor.cms.logger;

import com.calbedor.components.wcm.content.domain.LoggerSwitchMgr;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.BaseObj;

import java.util.Iterator;
import java.util.Map;

/**
 * 对象日志处理的基类
 * 
 *
 */
public abstract class ObjLoggerBase implements IObjLogger {
	/**
	 * Width at which format breaks long field values.
	 */
	protected final static int LINE_MAX_LEN = 100;
	
	/**
	 * 创建对象时的操作日志记录信息
	 * 
	 * @param newobj 新创建的对象
	 * 
	 * @return LogInfo 操作日志记录信息
	 */
	@Override
	public LogInfo makeLogOnAdd(BaseObj newobj) {
		if (!LoggerSwitchMgr.getInstance().checkLoggerState(getClass().getName())) {
			return null;
		}
		String sObjName = makeName(newobj);
		return new LogInfo(getAddOpType(newobj), sObjName, "新建"+sObjName);
	}
	
	/**
	 * 将对象的名称（含ID和类型）返回
	 */
	protected String makeName(BaseObj object) {
		// Example: a name "News" with no '[' becomes "News [typeName-12]" for id 12. A name that
		// already holds '[' is kept as it is. If the type registry answers unknown, the class name
		// replaces the type name.
		String sObjName = getObjName(object);
		if (sObjName == null) sObjName = object.toString();
		if (sObjName.indexOf('[') == -1) {
			String typeName = WCMTypes.getObjName(object.getWCMType(), true);
			if ("未知".equals(typeName) || "unknown".equals(typeName.toLowerCase()))
				typeName = object.getClassName(false);
			sObjName += " [" + typeName + "-" + object.getId() + "]";
		}
		return sObjName;
	}
	
	/**
	 * 删除对象时的操作日志记录信息
	 * 
	 * @param objdeleted 已被删除的对象
	 * 
	 * @return LogInfo 操作日志记录信息 
	 */
	@Override
	public LogInfo makeLogOnDel(BaseObj objdeleted) {
		if (!LoggerSwitchMgr.getInstance().checkLoggerState(getClass().getName())) {
			return null;
		}
		
		String sObjName = makeName(objdeleted);
		return new LogInfo(getDeleteOpType(objdeleted), sObjName, "删除"+sObjName);
	}

	/**
	 * 修改对象时的操作日志记录信息
	 * 
	 * @param objmodified 已被修改的对象
	 * 
	 * @return LogInfo 操作日志记录信息 
	 */
	@Override
	public LogInfo makeLogOnModify(BaseObj objmodified) {
		if (!LoggerSwitchMgr.getInstance().checkLoggerState(getClass().getName())) {
			return null;
		}
		String name = makeName(objmodified);
		StringBuffer detail = new StringBuffer(128);
		detail.append("修改").append(name);
		//处理主要字段的修改
		detail.append(",主要属性修改情况如下:\n");
		// Only keys whose property changed are listed, each as "label:old --> new", with the map
		// value as the label.
		Map keys = getMajorKeys();
		if (keys != null && !keys.isEmpty()) {
			Iterator itrKey = keys.entrySet().iterator();
			Map.Entry entry = null;
			boolean changedMajor = false;
			while (itrKey.hasNext()) {
				entry = (Map.Entry)itrKey.next();
				if (entry == null) continue;
				String key = (String)entry.getKey();
				if (objmodified.isChangeProperty(key)) {
					detail.append(entry.getValue()).append(":");
					String value = objmodified.getPropertyAsString(key, "");
					//根据长度调整字符串的显示格式
					detail.append(format(value));
					detail.append(" --> ");
					value = (String) objmodified.getNewPropertyAsString(key);
					//根据长度调整字符串的显示格式
					detail.append(format(value));
					detail.append('\n');
					changedMajor = true;
				}
			}
			// If major keys exist but none changed, no log is produced. If the map is null or
			// empty, the entry is still logged with only the heading text.
			if (!changedMajor) {
				return null;
			}
		}
	
		return new LogInfo(getModifyOpType(objmodified), name, detail.toString());
	}

	/**
	 * 根据字符串长度自动增加换行，增加显示的可读性
	 * 
	 * @param value 要处理的字符串
	 * @return String 加了换行的字符串
	 */
	protected String format(String value) {
		if (value == null)
			return "";
		else if (value.length() > LINE_MAX_LEN) {
			// Example: a 250-character value becomes two 100-character lines, each followed by a
			// newline and a tab, then the last 50 characters. A value of exactly 100 characters is
			// returned unchanged.
			StringBuffer buff = new StringBuffer(value.length() + 20);
			while (value.length() > LINE_MAX_LEN) {
				buff.append(value.substring(0, LINE_MAX_LEN)).append("\n\t");
				value = value.substring(LINE_MAX_LEN);
			}
			if (value.length() > 0)
				buff.append(value);
			return buff.toString();
		} else
			return value;
	}
	
	/**
	 * 取得增加对象的操作代码
	 */
	protected int getAddOpType(BaseObj object) {
		return OperTypeHelper.getAddOp(object);
	}
	/**
	 * 取得修改对象的操作代码
	 */
	protected int getModifyOpType(BaseObj object) {
		return OperTypeHelper.getModifyOp(object);
	}
	/**
	 * 取得删除对象的操作代码
	 */
	protected int getDeleteOpType(BaseObj object) {
		return OperTypeHelper.getDeleteOp(object);
	}
	
    @Override
    abstract public int getLogObjType();
    abstract protected Map getMajorKeys();
    abstract protected String getObjName(BaseObj object);
}
