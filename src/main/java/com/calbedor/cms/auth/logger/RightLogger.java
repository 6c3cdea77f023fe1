/*
 * Builds the audit-log text for Right objects. The major key RIGHTVALUE is labelled 权限值, and
 * makeName writes the operator, then the target object, then the right value as a long.
 */
package com.calbedor.cms.auth.logger;

import com.calbedor.cms.auth.persistent.Right;
import com.calbedor.cms.logger.ObjLoggerBase;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.BaseObj;

import java.util.HashMap;
import java.util.Map;

/**
 * 权限记录日志类<br/>
 * 对应权限对象：Right
 * 
 * <!--WCMLogger-->
 */
public class RightLogger extends ObjLoggerBase {
    
	public int getLogObjType() {
        return Right.OBJ_TYPE;
    }

    protected Map getMajorKeys() {
		Map majorKeyMap = new HashMap(2);
		majorKeyMap.put("RIGHTVALUE", "权限值");

		return majorKeyMap;
	}
	
	// 取得对象类型名
	protected String getObjName(BaseObj obj) {
		return "权限设置";
	}
	
	// 生成权限设置的描述
	protected String makeName(BaseObj obj) {
		// Each lookup has its own fallback: if printing the operator or finding the target throws,
		// a type name and id placeholder is written instead and the description still completes.
		StringBuffer buffer = new StringBuffer(256);

		Right right = (Right)obj;
		try {
			buffer.append(right.getOperator());
		} catch (Exception e) {
			buffer.append("Oper[Type=").append(WCMTypes.getObjName(right.getOperatorType(), true));
			buffer.append(", Id=").append(right.getOperatorId()).append("]");
		}
		buffer.append("在"); 

		int objId = right.getObjId();
		int objType = right.getObjType();
		// Type 1 skips the findById lookup and is written as 系统对象 with its id.
		if(objType == 1){
			buffer.append("系统对象[Id=").append(objId).append("]");
		}else{
			try {				
				buffer.append(BaseObj.findById(objType, objId));
			} catch (Exception e) {
				buffer.append("Obj[Type=").append(WCMTypes.getObjName(objType, true));
				buffer.append(", Id=").append(objId).append("]");
			}
		}
		buffer.append("的权限设置,权限值为").append(right.getValueAsLong());
				
		return buffer.toString();
	}

    public String getClassDesc() {
        return "权限对象日志类";
    }
}
