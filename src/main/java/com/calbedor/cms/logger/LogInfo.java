/*
 * Holds the operation type, object name and detail text of one log entry; ObjSysLogger reads these
 * package-visible fields directly when copying them into a saved log record.
 */
package com.calbedor.cms.logger;

/**
 * 日志信息
 *
 */
public class LogInfo {
	String name;

	String detail;

	int optype = 0;

	public LogInfo(int optype, String name, String detail) {
		super();
		this.optype = optype;
		this.name = name;
		this.detail = detail;
	}

	/**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
    	StringBuffer sb = new StringBuffer(128);
    	sb.append("Log:type=").append(this.optype);
    	sb.append(", name=").append(this.name);
    	sb.append(", detail=").append(this.detail);
        return sb.toString();
    }
}
