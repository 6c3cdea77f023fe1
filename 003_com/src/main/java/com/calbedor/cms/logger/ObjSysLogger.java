/*
 * Singleton front end for object operation logging. Construction discovers IObjLogger
 * implementations and indexes each by the string of its log object type. The start methods pick
 * the logger for an object's WCM type, else the default one, save its LogInfo as a Log row, and
 * return the row id, or 0 when nothing was recorded. Callers pass that id to a finishLog overload,
 * which closes the record through LogServer as a success or a failure.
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

public final class ObjSysLogger
{
  private static Logger logger = Logger.getLogger(ObjSysLogger.class);

  private static final String LOGGERIMPL = IObjLogger.class.getName();

  /**
   * Must be declared before INSTANCE: static fields initialize in text order, and the constructor
   * fills this map.
   */
  private static final HashMap LOGGERS = new HashMap(20, 0.5F);
  private static final ObjSysLogger INSTANCE = new ObjSysLogger();

  private ObjSysLogger()
  {
    init();
  }

  private void init()
  {
    Iterator itr = WCMDiscoveryFactory.getDiscovery().getImplementors(LOGGERIMPL);
    if (itr == null) {
      return;
    }
    IObjLogger logger = null;
    String implClass = null;
    while (itr.hasNext())
    {
      implClass = (String)itr.next();
      try
      {
        Class clazz = Class.forName(implClass);
        logger = (IObjLogger)clazz.newInstance();
        Method method = clazz.getMethod("getLogObjType", null);
        // The key is the reflectively read getLogObjType value as a string; a later implementor
        // with the same value replaces the earlier one.
        LOGGERS.put(String.valueOf(method.invoke(logger, null)), logger);
      }
      catch (Exception e) {
        // A class that fails to load, instantiate or report its type is logged and skipped, and
        // discovery continues.
        ObjSysLogger.logger.error("error regesiter obj logger:" + implClass, e);
      }
      // Runs after every implementor, so no logger stays registered under 702 and objects of that
      // type go to the default logger.
      LOGGERS.remove(String.valueOf(702));
    }
  }

  public static ObjSysLogger instance()
  {
    return INSTANCE;
  }

  public int startLogInserting(User user, BaseObj opObjecct)
  {
    // The lookup key must match the string form used at registration; with neither a typed nor a
    // default logger, 0 is returned and nothing is logged.
    IObjLogger logger = (IObjLogger)LOGGERS.get(String.valueOf(opObjecct.getWCMType()));
    if (logger == null) {
      logger = getDefaultLogger();
      if (logger == null) {
        return 0;
      }
    }
    LogInfo linfo = logger.makeLogOnAdd(opObjecct);
    return saveLog(user, opObjecct, linfo);
  }

  public int startLogModifying(User user, BaseObj opObjecct)
  {
    IObjLogger logger = (IObjLogger)LOGGERS.get(String.valueOf(opObjecct.getWCMType()));
    if (logger == null) {
      logger = getDefaultLogger();
      if (logger == null) {
        return 0;
      }
    }
    LogInfo linfo = logger.makeLogOnModify(opObjecct);
    return saveLog(user, opObjecct, linfo);
  }

  public int startLogDeleting(User user, BaseObj opObjecct)
  {
    int objType = opObjecct.getWCMType();
    IObjLogger logger = (IObjLogger)LOGGERS.get(String.valueOf(objType));
    if (logger == null) {
      logger = getDefaultLogger();
      if (logger == null) {
        return 0;
      }
    }
    LogInfo linfo = logger.makeLogOnDel(opObjecct);
    return saveLog(user, opObjecct, linfo);
  }

  /**
   * Returns 0 when the logger suppressed the record or saving failed; callers can pass the result
   * straight to finishLog, which ignores ids of 0 or less.
   */
  private int saveLog(User user, BaseObj objActed, LogInfo linfo)
  {
    if (linfo == null) {
      return 0;
    }
    try
    {
      Log log = new Log();
      log.setOpType(linfo.optype);
      log.setObjName(linfo.name);
      log.setDesc(linfo.detail);
      log.setObjType(objActed.getWCMType());
      log.setObjId(objActed.getId());
      log.setUser(user.getName());
      log.setLogUserIP(user.getLoginIP());
      // Links the row under the top-level log id held in the current context, or 0 when none is
      // set.
      log.setTopLogId(getTopLogId());
      long cur = System.currentTimeMillis();
      log.setStartTimeMillis(cur);
      log.setEndTimeMillis(cur);
      log.setLogType(3);
      log.setResult(0);
      log.setOpTime();
      log.save();
      return log.getId();
    } catch (WCMException e) {
      logger.error("Failed to record a log", e);
      if (ObjSysLogger.logger.isDebugEnabled()) {
        StringBuffer strb = new StringBuffer(256);
        strb.append(user);
        strb.append(" operate on ");
        strb.append(objActed);
        strb.append(". Detail log info:");
        strb.append(linfo);
        ObjSysLogger.logger.debug(strb);
        strb.setLength(0);
        strb = null;
      }
    }
    return 0;
  }

  private static int getTopLogId()
  {
    Integer arg = (Integer)BaseContextHelper.getArg(LogServer.CONTEXT_INDEX_TOPID);
    return (arg == null) ? 0 : arg.intValue();
  }

  public void finishLog(int logId) {
    finishLog(logId, null, 0);
  }

  public void finishLog(int logId, int resultNum) {
    finishLog(logId, null, resultNum);
  }

  public void finishLog(int logId, Throwable e) {
    finishLog(logId, e, 0);
  }

  private void finishLog(int logId, Throwable e, int resultNum) {
    if (logId <= 0) {
      return;
    }
    if (e == null) {
      // A positive resultNum selects the overload that also records a result count.
      if (resultNum > 0)
        LogServer.endRecordSucceedOperation(logId, resultNum);
      else
        LogServer.endRecordSucceedOperation(logId);
    }
    else
      LogServer.endRecordFailedOperation(logId, e);
  }

  private IObjLogger getDefaultLogger() {
    return (IObjLogger)LOGGERS.get(String.valueOf(20140224));
  }
}
