/*
 * Central entry point for audit logging of business objects: at class load it discovers IObjLogger
 * implementations and indexes them by object type. Callers invoke a startLog method before an
 * operation, which picks the logger for the object's type, builds a LogInfo and saves a Log
 * record, returning its id or 0. After the operation they pass that id to finishLog, which reports
 * success, an affected count or the failure to LogServer. Id 0 marks that nothing was logged, and
 * finishLog ignores it, so callers need no checks.
 */
package com.calbedor.cms.logger;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.BaseContextHelper;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.support.log.Log;
import com.calbedor.infra.support.log.LogServer;
import com.calbedor.infra.util.WCMDiscoveryFactory;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * 实体操作日志记录系统<br>
 * <p>
 * &Oslash; USED TO: 业务对象的审计日志组件<br>
 * <br>
 * &Oslash; 各种对象（比如：文档、栏目、用户等）的操作日志记录有不同的内容、格式、细节。<br>
 * 为使日志记录、管理独立集中，提出本管理方案：<br>
 * 1.对不同对象的日志，给予不同的<b>IObjLogger</b>由该对象负责；<br>
 * 2.在需要进入日志的代码中，配置进入日志的控制；<br>
 * &Oslash; IObjLogger :负责生产具体的日志；<br>
 * 各模块可以自行添加ObjLogger；<br>
 * <br>
 * <p>
 * <b>每一个IObjLogger 单独地需要： </b><br>
 * &Oslash; 一个类，实现IObjLogger，并获得共同的支持类ObjLoggerBase； <br>
 * &Oslash; 以IObjLogger接口名注册该实现类，供发现机制加载；<br>
 * <p>
 * <b>为一个业务对象增加日志，需要： </b><br>
 * &Oslash; 对集中管理的修改方法，需在方法体内：<br>
 * <pre>
 * User operator = ...;
 * int nLogId = ObjSysLogger.instance().startLogModifying(operator, obj);//记录日志需要的操作id
 * try {
 * //先进行obj的相关操作
 * ...
 * ObjSysLogger.instance().finishLog(nLogId);
 * //after obj
 * }catch (Exception e) {
 * ObjSysLogger.instance().finishLog(nLogId, e);
 * throw e;
 * }
 * </pre>
 * <br>
 * &Oslash; 多个不集中且没有集中方法的修改方法，则在方法体内：<br>
 * 1. 集中积累obj修改时的原属性值；<br>
 * 2.集中积累obj修改时的新属性值，调用obj的setProperty接口，而不是setNewProperty；<br>
 * 3.在最后的save之前，使用上述集中管理的方法记录日志；<br>
 */
public final class ObjSysLogger {
    private static Logger logger = Logger.getLogger(ObjSysLogger.class);
    /**
     * 注册的ObjLoggers
     */
    private static final HashMap LOGGERS = new HashMap(20, 0.5f);

    /**
     * ObjLogger的注册接口名称
     */
    private static final String LOGGERIMPL = IObjLogger.class.getName();

    /**
     * instance
     */
    private static final ObjSysLogger INSTANCE = new ObjSysLogger();

    /**
     * INSTANCE is declared after LOGGERS and LOGGERIMPL, so those static fields are already set
     * when this constructor runs init; moving INSTANCE above them would leave LOGGERS null here.
     */
    private ObjSysLogger() {
        init();
    }

    /**
     * 通过发现机制加载所有注册的IObjLogger实现，并按其对象类型登记
     */
    private void init() {
        // A null iterator means no implementations are registered, which leaves the map empty so
        // every startLog call returns 0.
        Iterator it = WCMDiscoveryFactory.getDiscovery().getImplementors(LOGGERIMPL);
        if (it == null) {
            return;
        }

        String clazzName = null;
        Class clazz = null;
        Method method = null;
        while (it.hasNext()) {
            clazzName = (String) it.next();
            try {
                clazz = Class.forName(clazzName);
                IObjLogger saver = (IObjLogger) clazz.newInstance();
                method = clazz.getMethod("getLogObjType", null);
                // Keys are the decimal string of getLogObjType, matching the
                // String.valueOf(obj.getWCMType()) lookups below; a later class with the same type
                // replaces an earlier one.
                LOGGERS.put(String.valueOf(method.invoke(saver, null)), saver);
            } catch (Exception e) {
                // A class that fails to load, instantiate or report its type is logged and
                // skipped, and the remaining ones are still registered.
                logger.error("error regesiter obj logger:" + clazzName, e);
            }
            // Running after every put keeps the excluded type out of the map whichever class
            // registered it.
            LOGGERS.remove(String.valueOf(Log.OBJ_TYPE));//类型702的对象不记录日志
        }
    }

    /**
     * 获取日志记录器
     * 
     * @return
     */
    public static ObjSysLogger instance() {
        return INSTANCE;
    }

    /**
     * Add操作的日志记录
     * 
     * @param operator
     * @param obj
     */
    public int startLogInserting(User operator, BaseObj obj) {
        // Objects whose type has no registered logger are not logged and get id 0.
        IObjLogger loger = (IObjLogger) LOGGERS.get(String.valueOf(obj
                .getWCMType()));
        if (loger == null) {
            return 0;
        }
        LogInfo info = loger.makeLogOnAdd(obj);
        return saveLog(operator, obj, info);
    }

    /**
     * Modify操作的日志记录
     * 
     * @param operator
     * @param obj
     */
    public int startLogModifying(User operator, BaseObj obj) {
        IObjLogger loger = (IObjLogger) LOGGERS.get(String.valueOf(obj
                .getWCMType()));
        if (loger == null) {
            return 0;
        }
        // makeLogOnModify may return null when no major property changed, which saveLog turns into
        // 0.
        LogInfo info = loger.makeLogOnModify(obj);

        return saveLog(operator, obj, info);
    }

    /**
     * Delete操作日志记录
     * 
     * @param operator
     * @param obj
     */
    public int startLogDeleting(User operator, BaseObj obj) {
        IObjLogger loger = (IObjLogger) LOGGERS.get(String.valueOf(obj
                .getWCMType()));
        if (loger == null) {
            return 0;
        }
        LogInfo info = loger.makeLogOnDel(obj);
        return saveLog(operator, obj, info);
    }

    /**
     * 记录操作日志到数据库
     * 
     * @param user
     * @param obj
     * @param info
     * @return 成功保存的日志在数据库中的唯一标记
     */
    private int saveLog(User user, BaseObj obj, LogInfo info) {
        if (info == null) {
            return 0;
        }

        try {
            Log mLog = new Log();

            mLog.setOpType(info.optype);
            mLog.setObjName(info.name);
            mLog.setDesc(info.detail);

            mLog.setObjType(obj.getWCMType());
            mLog.setObjId(obj.getId());

            // The operator must be non-null; its name and login IP are stored with the entry.
            mLog.setUser(user.getName());
            mLog.setLogUserIP(user.getLoginIP());

            // Links this entry under any enclosing operation already recorded in the request
            // context.
            int topId = getTopLogId();
            mLog.setTopLogId(topId);

            long currentTime = System.currentTimeMillis();
            mLog.setStartTimeMillis(currentTime);
            mLog.setEndTimeMillis(currentTime);

            mLog.setLogType(3);
            mLog.setResult(0);
            mLog.setOpTime();
            mLog.save();

            return mLog.getId();
        }

        catch (WCMException e) {
            // Only WCMException is caught: the failure is logged, and with debug enabled the user,
            // the object and the LogInfo text are logged too; 0 is then returned so finishLog
            // skips the id.
            logger.error("Failed to record a log", e);
            if (logger.isDebugEnabled()) {
                // 记录日志详细信息。
                StringBuffer sb = new StringBuffer(256);
                sb.append(user).append(" operate on ").append(obj).append(
                        ". Detail log info:");
                sb.append(info);
                logger.debug(sb);
                sb.setLength(0);
                sb = null;
            }

            return 0;
        }
    }

    /**
     * 获取当前的上下文上的顶层LogId。
     * <p>
     * 假如当前的上下文中不存在顶层LogId，则认为记录的是顶层操作
     * <p>
     * 
     * @return 当前上下文上的顶层LogId。<br>
     *         0-表示记录的是顶层操作。
     */
    private static int getTopLogId() {
        Integer arg = (Integer) BaseContextHelper
                .getArg(LogServer.CONTEXT_INDEX_TOPID);
        return arg == null ? 0 : arg.intValue();
    }

    public void finishLog(int logId) {
        finishLog(logId, null, 0);
    }

    /**
     * A count above 0 is passed to LogServer, and 0 or less falls back to the plain success call.
     */
    public void finishLog(int logId, int count) {
        finishLog(logId, null, count);
    }

    public void finishLog(int logId, Throwable e) {
        finishLog(logId, e, 0);
    }

    /**
     * 结束日志记录
     * @param logId
     * @param e
     * @param count 操作影响的记录数
     */
    private void finishLog(int logId, Throwable e, int count) {
        // Ids of 0 (no logger, no change, failed save) or below are ignored, so callers can always
        // pass whatever startLog returned.
        if (logId <= 0) {
            return;
        }

        if (e == null) {
            if (count > 0) {
                LogServer.endRecordSucceedOperation(logId, count);
            } else {
                LogServer.endRecordSucceedOperation(logId);
            }
        } else {
            LogServer.endRecordFailedOperation(logId, e);
        }
    }

}
