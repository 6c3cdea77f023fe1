/*
 * Default object logger registered under OBJLOG_DEFAULT. It names objects through a reflective
 * getName call.
 */
package com.calbedor.cms.logger;

import com.calbedor.infra.persistent.BaseObj;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * 对象日志处理的缺省实现。如果未实现相应的子类，则由该类处理。
 * <p>
 * 为了提高效率，请自定义符合自己要求的子类来进行处理。
 * 
 *
 */
public class DefaultObjLogger extends ObjLoggerBase {
	public final static int OBJLOG_DEFAULT = 20140224;
	
	@Override
	public int getLogObjType() {
		return OBJLOG_DEFAULT;
	}
	
	@Override
	public LogInfo makeLogOnModify(BaseObj objmodified) {
		String name = makeName(objmodified);
		StringBuffer detail = new StringBuffer(128);
		detail.append("修改").append(name);
		
		return new LogInfo(getModifyOpType(objmodified), name, detail.toString());
	}

    @Override
    protected Map getMajorKeys() {
    	return null;
    }

    @Override
    protected String getObjName(BaseObj object) {
    	// Calls a public no-argument getName. If it is missing, fails, or returns null or empty,
    	// the name is "[ObjectId:id,ObjectType:type]"; because that contains '[', makeName adds no
    	// suffix.
    	try {
			Method getNameMethod = object.getClass().getMethod("getName", null);
			String objName = (String)getNameMethod.invoke(object, null);
			if (objName == null || objName.length() == 0)
				return "[ObjectId:"+object.getId()+",ObjectType:"+object.getWCMType()+"]";
			else
				return objName;
		} catch (Exception e) {
	    	return "[ObjectId:"+object.getId()+",ObjectType:"+object.getWCMType()+"]";
		}
    }

	@Override
	public String getClassDesc() {
		return null;
	}
}
