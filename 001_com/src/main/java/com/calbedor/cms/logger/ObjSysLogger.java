/*
 * Writes an operation log record when a persistent object is inserted, modified or deleted, and
 * later marks that record as succeeded or failed. When the single instance is built, it discovers
 * every IObjLogger implementation and registers each under the string form of its getLogObjType
 * value. Each start method finds the logger for the object's WCM type, lets it build a LogInfo,
 * and saves that as a Log whose id it returns. The caller passes that id to finishLog once the
 * operation ends.
 */
package com.calbedor.cms.logger;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.BaseContextHelper;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.discover.IDiscovery;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.support.log.Log;
import com.calbedor.infra.support.log.LogServer;
import com.calbedor.infra.util.WCMDiscoveryFactory;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * 对象日志处理
 * 
 * #####使用示例----></p>
 * int nLogId;<p>
 * nLogId=ObjSysLogger.instance().startLogModifying(loginUser, po);<p>
 * try{<p>
 *	po.setAll();<p>
 *	po.save();<p>
 * ObjSysLogger.instance().finishLog(nLogId);<p>
 * }catch(Exception e){<p>
 * ObjSysLogger.instance().finishLog(nLogId,e);<p>
 * }<p>
 * 
 */
public final class ObjSysLogger {
	private static Logger logger = Logger.getLogger(ObjSysLogger.class);
	private final static String LOGGERIMPL = IObjLogger.class.getName();
	/**
	 * Keys are the string form of each logger's object type. The map is filled only from the
	 * constructor.
	 */
	private final static HashMap LOGGERS = new HashMap(20, 0.5f);//存放处理日志实现类的每个具体Logger类的列表
	private final static ObjSysLogger INSTANCE = new ObjSysLogger();
	
	private final static boolean STATR_LOGGER = true;
	
	private ObjSysLogger() {
		init();
	}
	
	// 缓存需要处理的所有对象的日志实例
	private void init() {
		// 针对组件，动态加载所有的日志处理对象
		IDiscovery loggerDiscovery = WCMDiscoveryFactory.getDiscovery();
		Iterator itr = loggerDiscovery.getImplementors(LOGGERIMPL);
		if (itr == null){
			return;
		} else {
			String name = null;
			while (itr.hasNext()) {
				name = (String) itr.next();
				try {
					// getLogObjType is invoked by reflection, and its result as a string becomes
					// the key, matching the String.valueOf(getWCMType()) lookups below. A class
					// that fails to load or instantiate is logged and skipped.
					Class clazz = Class.forName(name);
					IObjLogger logger = (IObjLogger) clazz.newInstance();
					Method method = clazz.getMethod("getLogObjType", null);
					LOGGERS.put(String.valueOf(method.invoke(logger,null)),logger);
				} catch (Exception ex) {
					logger.error("error regesiter obj logger:" + name, ex);
				}
                // The entry for key 702 is removed after each discovered class, so no logger stays
                // registered under that key.
                LOGGERS.remove(String.valueOf(702));
			}
		}
	}
	
	public static ObjSysLogger instance() {
		return INSTANCE;
	}

	
	/**
	 * 开始增加新建对象的日志记录,并保存信息到系统
	 * 
	 * @param curruser 操作用户
	 * @param object 操作对象
	 * @return int 新增日志记录的PK
	 */
	public int startLogInserting(User curruser, BaseObj object) {
		// An object with no registered logger returns 0, meaning no log was written. finishLog
		// ignores ids of 0 or below, so the caller's start/finish sequence still holds.
		IObjLogger objlogger = (IObjLogger)LOGGERS.get(String.valueOf(object.getWCMType()));
		if (objlogger == null)
			return 0;
		LogInfo logInfo = objlogger.makeLogOnAdd(object);
		return saveLog(curruser, object, logInfo);
	}

	
	/**
	 * 开始增加修改对象的日志记录,并保存信息到系统
	 * 
	 * @param curruser 操作用户
	 * @param object 操作对象
	 * @return int 新增日志记录的PK
	 */
	public int startLogModifying(User curruser, BaseObj object) {
		IObjLogger objlogger = (IObjLogger)LOGGERS.get(String.valueOf(object.getWCMType()));
		if (objlogger == null)
			return 0;
		LogInfo logInfo = objlogger.makeLogOnModify(object);
		return saveLog(curruser, object, logInfo);
	}

	
	/**
	 * 开始增加删除对象的日志记录,并保存信息到系统
	 * 
	 * @param curruser 操作用户
	 * @param object 操作对象
	 * @return int 新增日志记录的PK
	 */
	public int startLogDeleting(User curruser, BaseObj object) {
		IObjLogger objlogger = (IObjLogger)LOGGERS.get(String.valueOf(object.getWCMType()));
		if (objlogger == null)
			return 0;
		LogInfo logInfo = objlogger.makeLogOnDel(object);
		return saveLog(curruser, object, logInfo);
	}
	
	/**
	 * Returns the new log id. Returns 0 when the builder gave no LogInfo or saving failed. Start
	 * and end times are set to the same moment here.
	 */
	private int saveLog(User curruser, BaseObj object, LogInfo logInfo) {
		if (!STATR_LOGGER)
			return 0;
		if (logInfo == null) {
			return 0;
		}
		Log log = null;
        try {
            log = new Log();
            log.setOpType(logInfo.optype);
            log.setObjName(logInfo.name);
            log.setDesc(logInfo.detail);
            log.setObjType(object.getWCMType());
            log.setObjId(object.getId());
            log.setUser(curruser.getName());
            // 设置IP
            log.setLogUserIP(curruser.getLoginIP());
            log.setTopLogId(getTopLogId());
            long currentTimeMillis = System.currentTimeMillis();
            log.setStartTimeMillis(currentTimeMillis);
            log.setEndTimeMillis(currentTimeMillis);
            log.setLogType(3);
            log.setResult(0);
            // 设置日志记录开始时间
            log.setOpTime();
			log.save();
            return log.getId();
        } catch (WCMException ex) {
            //记录日志发生异常不应导致业务操作失败，
			//所以这里只记录错误信息。
			logger.error("Failed to record a log", ex);
			// At debug level the user, the object and the LogInfo are also written out, so the
			// lost entry's content is still visible.
			if (logger.isDebugEnabled()) {
				StringBuffer buff = new StringBuffer(256);
				buff.append(curruser);
				buff.append(" operate on ");
				buff.append(object);
				buff.append(". ");
				buff.append("Detail log info:");
				buff.append(logInfo);
				logger.debug(buff);
				buff.setLength(0);
				buff = null;
			}
			return 0;
        }
	}

	/**
	 * Reads the top log id stored in the current context under LogServer.CONTEXT_INDEX_TOPID.
	 * Returns 0 when none is set.
	 */
	private static int getTopLogId() {
        Integer iTopId = (Integer) BaseContextHelper.getArg(LogServer.CONTEXT_INDEX_TOPID);
        if (iTopId == null) {
            return 0;
        }
        return iTopId.intValue();
    }

	
	/**
	 * 表示日志记录结束，并表明操作成功。
	 * 
	 * @param _nLogId  
	 */
	public void finishLog(int _nLogId) {
		finishLog(_nLogId, null, 0);
	}

	
	/**
	 * 表示日志记录结束，并表明操作成功。
	 * 
	 * @param _nLogId  
	 * @param _nObjId 操作对象的ID
	 */
	public void finishLog(int _nLogId, int _nObjId) {
		finishLog(_nLogId, null, _nObjId);
	}

	
	/**
	 * 表示日志记录结束，并表明是否操作成功。
	 * 
	 * @param _nLogId  
	 * @param error 记录操作发生的异常
	 */
	public void finishLog(int _nLogId, Throwable error) {
		finishLog(_nLogId, error, 0);
	}
	
	/**
	 * Ids of 0 or below come from skipped or failed starts and are ignored. Without an error,
	 * success is recorded, and the object id is passed only when it is positive.
	 */
	private void finishLog(int _nLogId, Throwable error, int _nObjId) {
		if (_nLogId <= 0)
			return;
		if (error == null) {
			if (_nObjId > 0)
				LogServer.endRecordSucceedOperation(_nLogId, _nObjId);
			else
				LogServer.endRecordSucceedOperation(_nLogId);
		} else {
			LogServer.endRecordFailedOperation(_nLogId, error);
		}
	}
}
