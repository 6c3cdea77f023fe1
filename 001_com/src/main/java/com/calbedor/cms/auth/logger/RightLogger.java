/*
 * Builds the log text for right (permission) settings. makeName states who set a right on which
 * object and with what value, and falls back to a type name and id when a lookup throws.
 * getMajorKeys labels the RIGHTVALUE attribute for display.
 */
package com.calbedor.cms.auth.logger;

import com.calbedor.cms.auth.persistent.Right;
import com.calbedor.cms.logger.ObjLoggerBase;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.BaseObj;

import java.util.HashMap;
import java.util.Map;

/**
 * 权限对象的日志类
 */
public class RightLogger extends ObjLoggerBase {

	public int getLogObjType() {
		return 202;
	}

	/**
	 * 获得对象关键属性的名称,对象关键属性列表可视化显示时使用
	 */
	@SuppressWarnings("unchecked")
	protected Map getMajorKeys() {
		HashMap keys = new HashMap(2);
		keys.put("RIGHTVALUE", "权限值");
		return keys;
	}

	protected String getObjName(BaseObj object) {
		return "权限设置";
	}

	/**
	 * 系统日志类默认生成的日志信息
	 */
	protected String makeName(BaseObj object) {
		StringBuffer buff = new StringBuffer(256);
		Right right = (Right)object;
		// If fetching the operator throws, the operator is written by type name and id instead,
		// e.g. "Oper[Type=..., Id=5]", so the message is still built.
		try {
			buff.append(right.getOperator());
		} catch (Exception ex) {
			buff.append("Oper[Type=");
			buff.append(WCMTypes.getObjName(right.getOperatorType(), true));
			buff.append(", Id=").append(right.getOperatorId());
			buff.append("]");
		}
		buff.append("在");
		int nObjId = right.getObjId();
		int nObjType = right.getObjType();
		// 对象类型1表示系统对象
		if (nObjType == 1) {
			buff.append("系统对象[Id=").append(nObjId).append("]");
		} else {
			try {
				// Any other object type is looked up by type and id, and its string form is
				// appended; if the lookup throws, a placeholder with type name and id is written.
				buff.append(BaseObj.findById(nObjType, nObjId));
			} catch (Exception ex) {
				buff.append("Obj[Type=");
				buff.append(WCMTypes.getObjName(nObjType, true));
				buff.append(", Id=").append(nObjId);
				buff.append("]");
			}
		}
		buff.append("的权限设置,权限值为").append(right.getValueAsLong());
		return buff.toString();
	}

	public String getClassDesc() {
		return "权限对象日志类";
	}
}
