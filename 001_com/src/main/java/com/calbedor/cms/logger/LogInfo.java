/*
 * Holds the operation type code, object name and detail text for one object log entry.
 * ObjSysLogger copies these fields into a saved Log record.
 */
package com.calbedor.cms.logger;

/**
 * 用以存放对象的日志信息。
 * 
 */
public class LogInfo {
	int optype = 0;
	String name;
	String detail;
	
	/**
	 * 用于建立一条按给定信息的日志实例对象
	 * 
	 * @param optype 操作类型编号，对应于WCMOperType表中的OPERTYPEID
	 * @param name 操作名称，一般为操作后的返回结果，如对象的名称，及附加结果信息
	 * @param detail 操作详细说明
	 */
	public LogInfo(int optype, String name, String detail) {
		this.optype = optype;
		this.name = name;
		this.detail = detail;
	}

	@Override
	public String toString() {
		// Produces "Log:type=..., name=..., detail=..." for debug output.
		StringBuffer buff = new StringBuffer(128);
		buff.append("Log:type=").append(optype);
		buff.append(", name=").append(name);
		buff.append(", detail=").append(detail);
		return buff.toString();
	}
	
}
