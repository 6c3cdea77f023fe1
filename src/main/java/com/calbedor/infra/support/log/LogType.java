/*
 * Fixed set of five log severities, from FATAL (0) to DEBUG (4). Each one pairs an int id with a
 * localized description from I18NMessage. The constructor is private, so these constants are the
 * only instances, and findById maps a stored id back to one of them.
 */
package com.calbedor.infra.support.log;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

public final class LogType {

    /**
     * Matches one of the ID_ constants; this is the value kept in log records and used in
     * "LogType=" filters.
     */
    private final int _id;
    private final String _desc;
    public final static int ID_FATAL = 0;
    public final static int ID_ERROR = 1;
    public final static int ID_WARN = 2;
    public final static int ID_INFO = 3;
    public final static int ID_DEBUG = 4;

    /**
     * Private, so no instances exist beyond the five constants and identity comparison with == is
     * reliable.
     */
    private LogType(int id, String desc) {
        _id = id;
        _desc = desc;
    }

    public String getDesc() {
        return _desc;
    }

    public int getId() {
        return _id;
    }

    /**
     * 日志记录致命的信息
     */
    public final static LogType FATAL = new LogType(ID_FATAL, I18NMessage.get(
            LogType.class, "LogType.label1", "致命的"));

    /**
     * 日志记录错误的信息
     */
    public final static LogType ERROR = new LogType(ID_ERROR, I18NMessage.get(LogType.class,
            "LogType.label2", "错误"));

    /**
     * 日志记录警告的信息
     */
    public final static LogType WARN = new LogType(ID_WARN, I18NMessage.get(LogType.class,
            "LogType.label3", "警告"));

    /**
     * 日志记录一般的信息
     */
    public final static LogType INFO = new LogType(ID_INFO, I18NMessage.get(LogType.class,
            "LogType.label4", "信息"));

    /**
     * 日志记录调试的信息
     */
    public final static LogType DEBUG = new LogType(ID_DEBUG, I18NMessage.get(LogType.class,
            "LogType.label5", "调试"));

    /**
     * 根据ID查询获得指定的日志类型
     * 
     * @param iLogType
     *            日志类型
     * @return 返回查询的日志类型
     */
    public static LogType findById(int iLogType) throws WCMException {
        // FATAL is resolved here as well, although ALL_LOG_TYPE lists only ERROR through DEBUG.
        switch (iLogType) {
        case ID_FATAL:
            return FATAL;
        case ID_ERROR:
            return ERROR;
        case ID_WARN:
            return WARN;
        case ID_INFO:
            return INFO;
        case ID_DEBUG:
            return DEBUG;
        default:
            // Any id outside 0 to 4, such as 5 or -1, throws a WCMException with code 10 naming
            // the id.
            throw new WCMException(10, I18NMessage.get(LogType.class, "LogType.label6",
                    "没有id为[") + iLogType + I18NMessage.get(LogType.class, "LogType.label7", "]的日志类型!"));
        }
    }
}
