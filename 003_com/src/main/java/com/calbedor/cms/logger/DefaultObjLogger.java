/*
 * Fallback object logger, registered under OBJLOG_DEFAULT, that ObjSysLogger picks when no logger
 * matches an object's type.
 */
package com.calbedor.cms.logger;

import com.calbedor.infra.persistent.BaseObj;

import java.lang.reflect.Method;
import java.util.Map;

public class DefaultObjLogger extends ObjLoggerBase{
	
	public static final int OBJLOG_DEFAULT = 20140224;
	
	public int getLogObjType() {
		return OBJLOG_DEFAULT;
	}

	/**
	 * Returns a record on every call, with a description of just the fixed prefix and the name,
	 * and no per-property diff.
	 */
	public LogInfo makeLogOnModify(BaseObj obj) {
		String oname = makeName(obj);

		StringBuffer desc = new StringBuffer(128);
		desc.append("\u4fee\u6539").append(oname);

		return new LogInfo(getModifyOpType(obj), oname, desc.toString());
	}


	protected Map getMajorKeys() {
		return null;
	}


	/**
	 * Reads the name through a public no-argument getName by reflection; any failure or empty
	 * result gives a bracketed id-and-type string, which makeName then leaves without a suffix.
	 */
	protected String getObjName(BaseObj obj)
    {
		try{
			Method method = obj.getClass().getMethod("getName", null);
			String name = (String)method.invoke(obj, null);
			if ((name == null) || (name.length() == 0)) {
				name = new StringBuffer(32).append("[ObjectId:").append(
						obj.getId()).append(",ObjectType:").append(obj.getWCMType()).append(
						"]").toString();
			}

			return name;
		}
		catch (Exception e) {
		}
		return new StringBuffer(32).append("[ObjectId:").append(
				obj.getId()).append(",ObjectType:").append(obj.getWCMType()).append(
				"]").toString();
    }


	public String getClassDesc() 
    {
		return null;
	}

}
