/*
 * Builds LogInfo entries for adding, modifying and deleting a BaseObj, and leaves subclasses to
 * supply the object name, the major property map and the object type. Each builder first forms a
 * display name with makeName, then asks OperTypeHelper for the operation type id. Modify compares
 * the old and new values of the major properties and wraps long values with format.
 */
package com.calbedor.cms.logger;

import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.BaseObj;

import java.util.Iterator;
import java.util.Map;

/**
 * <br>
 * <p>&Oslash; USED TO: 所有IObjLogger实现的基类
 * <br>&Oslash; 需继承本类
 * <br>
 *
 */
public abstract class ObjLoggerBase implements IObjLogger {
	/**
	 * 消息文本每行允许包含最大字符数
	 */
	protected static final int LINE_MAX_LEN = 100;

	/**
	 * @see com.calbedor.cms.logger.IObjLogger#makeLogOnAdd(com.calbedor.infra.persistent.BaseObj)
	 */
	public LogInfo makeLogOnAdd(BaseObj obj) {
		String name = makeName(obj);
		String detail = "新建" + name;
		return new LogInfo(getAddOpType(obj), name, detail);
	}
	
	/**
	 * Falls back to obj.toString() when the subclass gives no name, and appends a bracketed
	 * type-and-id suffix only when the name has no '[' yet; e.g. name Home, type name Channel and
	 * id 5 give "Home [Channel-5]".
	 */
	protected String makeName(BaseObj obj) {
		String name = getObjName(obj);
		if (name == null) {
			name = obj.toString();
		}

		if (name.indexOf('[') == -1) {
		    String className = WCMTypes.getObjName(obj.getWCMType(), true);
		    // When WCMTypes reports the type as unknown (either marker, with the English one
		    // compared in any case), the object's own class name is used instead;
		    // OperTypeHelper.getTypeName applies the same rule.
		    if ("未知".equals(className) || "unknown".equals(className.toLowerCase())) {
		        className = obj.getClassName(false);
		    }
		    name  = name + " [" + className + "-" + obj.getId()+"]";
		}
		return name;
	}

	/**
	 * @see com.calbedor.cms.logger.IObjLogger#makeLogOnDel(com.calbedor.infra.persistent.BaseObj)
	 */
	public LogInfo makeLogOnDel(BaseObj obj) {
		String name = makeName(obj);
		String detail = "删除" + name;
		return new LogInfo(getDeleteOpType(obj), name, detail);
	}

	/**
	 * @see com.calbedor.cms.logger.IObjLogger#makeLogOnModify(com.calbedor.infra.persistent.BaseObj)
	 */
	public LogInfo makeLogOnModify(BaseObj obj) {
		String name = makeName(obj);
		StringBuffer detail = new StringBuffer(128);
		detail.append("修改").append(name);
		detail.append(",主要属性修改情况如下:\n");

		// With a null or empty key map no property lines are added, and the entry is still
		// returned with only the header text.
		Map keys = getMajorKeys();
		if (keys != null && !keys.isEmpty()) {
			Map.Entry key = null;
			boolean hasChanged = false;
			for (Iterator it = keys.entrySet().iterator(); it.hasNext();) {
				key = (Map.Entry) it.next();
				if (key == null) {
					continue;
				}

				// Each changed key adds one line: display name, old value, arrow, new value.
				if (obj.isChangeProperty((String) key.getKey())) {
					detail.append(key.getValue()).append(":");
					detail.append(format(obj.getPropertyAsString(
							(String) key.getKey(), "")));
					detail.append(" --> ");
					detail.append(format(obj.getNewPropertyAsString((String) key
							.getKey())));
					detail.append('\n');
					hasChanged = true;
				}
			}
			// Null tells ObjSysLogger.saveLog to record nothing and return 0.
			if (!hasChanged) {
			    return null;//obj没什么改变
			}
		}
		return new LogInfo(getModifyOpType(obj), name, detail.toString());
	}

	/**
	 * 排版：按最大字符数折行
	 * 
	 * @param text
	 * @return
	 */
	protected String format(String text) {
		if (text == null) {
			return "";
		}
		// Cuts the text into 100-character chunks joined by a newline plus tab; a 250-character
		// value becomes chunks of 100, 100 and 50, while exactly 200 characters become two chunks
		// with no trailing separator.
		if (text.length() > LINE_MAX_LEN) {
			StringBuffer newText = new StringBuffer(text.length() + 20);
			while (text.length() > LINE_MAX_LEN) {
				newText.append(text.substring(0, LINE_MAX_LEN));
				newText.append("\n\t");
				text = text.substring(LINE_MAX_LEN);
			}
			if (text.length() > 0) {
				newText.append(text);
			}
			return newText.toString();
		} else {
			return text;
		}
	}

	/**
	 * 获取相关对象的add操作对应的operTypeId
	 * <br>
	 * @see OperTypeHelper
	 * @param obj
	 * @return
	 */
	protected int getAddOpType(BaseObj obj) {
	    return OperTypeHelper.getAddOp(obj);
	}

	/**
     * 获取相关对象的modify操作对应的operTypeId
     * <br>
     * @see OperTypeHelper
     * @param obj
     * @return
     */
	protected int getModifyOpType(BaseObj obj) {
        return OperTypeHelper.getModifyOp(obj);
	}

	/**
     * 获取相关对象的delete操作对应的operTypeId
     * <br>
     * @see OperTypeHelper
     * @param obj
     * @return
     */
	protected int getDeleteOpType(BaseObj obj) {
        return OperTypeHelper.getDeleteOp(obj);
	}

	/**
	 * 主要属性（属性名 -> 显示名称），例如：
	 * <br>
	 * &Oslash; 文档：文档标题、状态（草稿、待审、已签发等）
	 * <br>&Oslash; 栏目：名称、描述
	 * <br>&Oslash; 信息视图：名称、描述
	 * <br>
	 * 
	 * @return
	 */
	protected abstract Map getMajorKeys();

	/**
	 * 类型的唯一标记,具体见com.trs.infra.common.WCMTypes
	 * 
	 * <pre>
	 * WCMTypes.DOC
	 * </pre>
	 * 
	 * @return
	 */
	public abstract int getLogObjType();

	/**
	 * 读取对象的相对可识别的名称。
	 * 
	 * @param obj
	 * @return
	 */
	protected abstract String getObjName(BaseObj obj);

}
