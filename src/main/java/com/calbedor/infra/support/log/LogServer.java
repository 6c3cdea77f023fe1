/*
 * Static entry point of the logging subsystem, covering operation recording, cleanup, archiving
 * and export. startRecord saves one entry through each logger class listed in LoggerConfig.xml and
 * returns a start id. The caller later passes that id to endRecordSucceedOperation or
 * endRecordFailedOperation, which reload the entry and fill in the result, duration and log type.
 * Nested operations are linked through a top-log id kept in a BaseContextHelper slot. It is set by
 * the first save and cleared when that top entry ends. Query, delete, archive and export calls go
 * through an ILogMgr obtained from DreamFactory. Operation type names are resolved through a
 * lazily built, case-insensitive cache.
 */
package com.calbedor.infra.support.log;

import com.calbedor.DreamFactory;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.BaseContextHelper;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyBeanConfig;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class LogServer {
    /**
     * 日志记录器的类对象组，按照 LoggerConfig.xml 文件中各日志记录器的 LoggerName 配置加载，
     * 记录日志时逐个实例化使用
     */
    private static Class[] m_arLoggerClazz = null;
    /**
     * 日志记录器的配置文件
     */
    private static final String LOGGER_CONFIG_FILE = "LoggerConfig.xml";
    
    
    /**
     * log4j logger for the failures that the recording methods catch instead of throwing.
     */
    private static Logger s_logger = Logger.getLogger(LogServer.class);
    /**
     * 设置内容到上下文对象中的索引ID
     */
    public static int CONTEXT_INDEX_IP = BaseContextHelper.getNextIndex();
    /**
     * Context slot for the key of the current top-level log. save fills it when it is empty and
     * getTopLogId reads it so that later entries point to their parent. Ending a top-level entry
     * resets it to null.
     */
    public static int CONTEXT_INDEX_TOPID = BaseContextHelper.getNextIndex();
    /**
     * 缓冲操作类型信息
     */
    private static Map m_operTypeMap = null;
    /**
     * 每一条日志描述的最大字节长度
     */
    private static final int LOGDESC_MAX_BYTE_LENGTH = 3000;
    /**
     * Applied together with LOGDESC_MAX_BYTE_LENGTH. If a description plus stack trace exceeds
     * 3000 bytes in the default encoding, it is cut to its first 1500 characters. For example, a
     * 3500-character ASCII text becomes 1500 characters, while 2000 ASCII characters are left
     * whole.
     */
    private static final int LOGDESC_MAX_LENGTH = 1500;

    /**
     * Fills a fresh instance of each configured logger with the same fields and saves it, so one
     * call writes one entry per logger. The start and end times are both set to the start
     * timestamp and the result to 0; the end methods overwrite them later. It returns the start id
     * of the last non-null logger, or 0 if there is none.
     */
    private static long save( String sArgs, String sOperType, String sDesc, int iLogType,
            BaseObj lastWCMObj, int iTopLogId, String strUserIp, long lWasteMilliSeconds)
                    throws WCMException {
        ILog arLogger[] = getLoggers();
        ILog logger = null;
        long lStartId = 0;
        for (int i = 0; i < arLogger.length; i++) {
            logger = arLogger[i];
            if (logger == null) {
                continue;
            }
            logger.setOpType(getOperTypeAsInt(sOperType));
            logger.setDesc(sDesc);
            logger.setLogType(iLogType);
            logger.setUser(sArgs);
            logger.setObj(lastWCMObj);
            logger.setLogUserIP(strUserIp);
            logger.setTopLogId(iTopLogId);
            logger.setResult(0);
            logger.setStartTimeMillis(lWasteMilliSeconds);
            logger.setEndTimeMillis(lWasteMilliSeconds);
            logger.saveLog();
            // Only the first save of a chain has top id 0. The cast to Log requires the configured
            // logger to be a Log; any other type throws, and startRecord catches the exception.
            if (iTopLogId == 0) {
                // 第一次时记录该日志ID到上下文中
                BaseContextHelper.setArg(CONTEXT_INDEX_TOPID, ((Log) logger).getKey());
            }
            lStartId = logger.getStartId();
        }
        return lStartId;
    }

    /**
     * The lookup is case-insensitive because the cache keys are upper-cased names. An unknown name
     * maps to operation type id 0.
     */
    private static int getOperTypeAsInt(String strOperType) throws WCMException {
        strOperType = strOperType.toUpperCase();
        Object o = initOperTypeMap().get(strOperType);
        if (o != null) {
            OperType ot = (OperType) o;
            return ot.getId();
        }
        return 0;
    }

    private static String getLogIP() {
        try {
        	return CMyString.showNull((String) BaseContextHelper.getArg(CONTEXT_INDEX_IP),"127.0.0.1");
        }catch(Exception e) {
            s_logger.error("not accurate logip", e);
            return "";
        }
    }
    
    /**
     * Returns 0 when no top-level operation is open in the current context, which tells save to
     * start a new chain.
     */
    private static int getTopLogId() {
        Integer id = (Integer)BaseContextHelper.getArg(CONTEXT_INDEX_TOPID);
        if (id == null) {
            return 0;
        }
        return id.intValue();
    }

    /**
     * Creates new logger instances on every call, so fields set for one record never carry over to
     * the next. Index i follows the order of entries in the config file.
     */
    private static ILog[] getLoggers() throws WCMException {
        if (m_arLoggerClazz == null) {
            initLoggerClazz();
        }
        ILog arLogger[] = new ILog[m_arLoggerClazz.length];
        for (int i = 0; i < arLogger.length; i++) {
            try {
                Class clzz = m_arLoggerClazz[i];
                if (clzz != null) {
                    arLogger[i] = (ILog) clzz.newInstance();
                }
            } catch (Exception e) {
                throw new WCMException(1100, I18NMessage.get(LogServer.class,"LogServer.label1","创建对象实例失败!"), e);
            }
        }
        return arLogger;
    }

    /*
     * 加载日志对象的配置信息，由 LoggerConfig.xml 文件中得到各个日志对象的配置信息， 该方法读取完毕全部配置文件后一次性将所有的日志操作对象加载进来
     * 加载失败时以 WCMException 类型的错误返回给应用。
     */
    private static void initLoggerClazz() throws WCMException {
        // Each bean entry in LoggerConfig.xml supplies a class name in its LoggerName property. A
        // class that can't be found aborts the load with a WCMException naming that entry.
        CMyBeanConfig logxml[] = CMyBeanConfig.fromXMLFile(LOGGER_CONFIG_FILE);
        m_arLoggerClazz = new Class[logxml.length];
        CMyBeanConfig log = null;
        for (int i = 0; i < logxml.length; i++) {
            log = logxml[i];
            try {
                m_arLoggerClazz[i] = Class.forName(log.getProperty("LoggerName"));
            } catch (ClassNotFoundException e) {
                s_logger.error("load class failed!", e);
                throw new WCMException(1100, I18NMessage.get(LogServer.class,"LogServer.label2","没有找到相匹配的Logger[") + log.getName() + "]!",
                        e);
            }
        }
        return;
    }

    public static boolean delete(ILog logger) throws WCMException {
        return logger.deleteLog();
    }

    public static boolean delete(int item) throws WCMException {
        ILogMgr mgr = getLogMgr();
        mgr.delete(item);
        return true;
    }

    /**
     * Only a Logs collection is deleted. Any other BaseObjs type returns false and deletes
     * nothing, and null throws a WCMException with code 10.
     */
    public static boolean delete(BaseObjs wcmObjs) throws WCMException {
        if (wcmObjs == null) {
            throw new WCMException(10, "args is null");
        } else if (wcmObjs instanceof Logs) {
            wcmObjs.removeAll();
        } else {
            return false;
        }
        
        return true;
    }

    /**
     * For example, "12, 15" is split at commas, trimmed and deleted as 12 and then 15. A
     * non-numeric part throws NumberFormatException after the earlier ids are already gone.
     */
    public static boolean delete(String item) throws WCMException {
        // 将该字符串解析为日志 ID 序列
        String items[] = null;
        try {
            items = CMyString.split(item, ",");
        } catch (Exception e) {
            s_logger.error("spilt the logid sequence failed", e);
            throw new WCMException(1100, I18NMessage.get(LogServer.class,"LogServer.label3","解释日志的ID序列出错!"), e);
        }
        for (int i = 0; i < items.length; i++) {
            delete(Integer.parseInt(items[i].trim()));
        }
        return true;
    }
    
    /**
     * Deletes entries whose CrTime is strictly before the given time.
     */
    public static boolean delete(CMyDateTime time) throws WCMException {
    	String s = formatDateTimeForSql(time);
    	WCMFilter wcmFilter = new WCMFilter("", "CrTime<" + s, "");
    	ILogMgr mgr=getLogMgr();
    	mgr.delete(wcmFilter);
    	return true;
    }

    public static boolean delete(CMyDateTime start, CMyDateTime end) throws WCMException {
        String s = formatDateTimeForSql(start);
        String e = formatDateTimeForSql(end);
        // Both bounds are exclusive, so entries whose CrTime equals start or end are kept.
        WCMFilter wcmFilter = new WCMFilter("", "CrTime>" + s + " AND CrTime<" + e, "");
        getLogMgr().delete(wcmFilter);
        return true;
    }
    
    /**
     * Null or empty dates are rejected with code 10. Valid ones become a database-specific
     * datetime literal in the pattern YYYY-MM-DD HH24:MI:SS, ready to append to a filter
     * condition.
     */
    private static String formatDateTimeForSql(CMyDateTime dt) throws WCMException {
        if (dt == null || dt.isNull()) {
            throw new WCMException(10, I18NMessage.get(LogServer.class,"LogServer.label4","指定的日期无效!"));
        }
        return DBManager.getDBManager().getDBType().sqlDateTime(dt.toString(), "YYYY-MM-DD HH24:MI:SS");
    }

    public static boolean clearLogs() throws WCMException {
        return getLogMgr().clearLogs();
    }

    public static BaseObjs getLogs(WCMFilter wcmFilter) throws WCMException {
        return getLogMgr().getLogs(wcmFilter);
    }

    public static BaseObjs getLogs(int iLogType, WCMFilter wcmFilter) throws WCMException {
        return getLogMgr().getLogs(wcmFilter, iLogType);
    }
    
    public static BaseObjs getLogsByTopId(int iTopLogId, WCMFilter wcmFilter) throws WCMException {
    	return getLogMgr().getLogsByTopId(wcmFilter, iTopLogId);
    }

    /**
     * Unlike delete(CMyDateTime), archiving selects entries by LogOpTime. Entries are copied to
     * the backup table before they are deleted, so a failed backup throws before anything is
     * removed. An empty selection returns at once.
     */
    public static void archiveLogs(CMyDateTime dt) throws WCMException {
        String s = formatDateTimeForSql(dt);
        WCMFilter wcmFilter = new WCMFilter("", "LogOpTime<" + s, "");
        BaseObjs logs = getLogs(wcmFilter);
        if (logs.isEmpty()) {
            return;
        }
        bakupLogs(logs);
        delete(logs);
    }

    private static void bakupLogs(final BaseObjs logs) throws WCMException {
        getLogMgr().bakupLogs(logs);
    }

    // 导出日志
    public static String exportToXMLString(int id) throws WCMException {
        // Loads the log through the manager and renders it as an XML string with LogXmlConverter.
        return exportToXMLString(getLogMgr().find(id));
    }

    public static String exportToXMLString(ILog log) throws WCMException {
        return new LogXmlConverter().toXMLString(log);
    }

    public static String export(String ids) throws WCMException {
        return export(getLogMgr().find(ids));
    }

    /**
     * Null or empty sets are rejected with code 10. The XML goes to a new file whose name FilesMan
     * generates with prefix "ST" and extension "xml". Only the bare file name is returned, without
     * its directory.
     */
    public static String export(BaseObjs set) throws WCMException {
        if (set == null || set.isEmpty()) {
            throw new WCMException(10, I18NMessage.get(LogServer.class,"LogServer.label5","无效的日志集合!"));
        }
        LogXmlConverter lxc = new LogXmlConverter();
        String filename = FilesMan.getFilesMan().getNextFileName("ST", "xml", null, true);
        lxc.toXMLFile(set, filename);
        return CMyFile.extractFileName(filename);
    }

    public static BaseObjs getLogBaks(WCMFilter wcmFilter) throws WCMException {
        return getLogMgr().getLogBaks(wcmFilter);
    }

    /**
     * Builds the same "LogType=<id>" filter as the manager's typed variant, then queries through
     * the plain getLogBaks.
     */
    public static BaseObjs getLogBaks(int iLogType, WCMFilter wcmFilter) throws WCMException {
        WCMFilter filter = new WCMFilter("", "LogType=" + iLogType, "");
        filter.mergeWith(wcmFilter);
        return getLogBaks(filter);
    }

    public static boolean deleteLogBaks(CMyDateTime dt) throws WCMException {
        String s = formatDateTimeForSql(dt);
        WCMFilter wcmFilter = new WCMFilter("", "CrTime<" + s, "");
        getLogBaks(wcmFilter).removeAll();
        return true;
    }

    /**
     * Removes backups whose CrTime lies strictly between dt and dtEnd. Both dates are validated
     * before any query runs.
     */
    public static boolean deleteLogBaks(CMyDateTime dt, CMyDateTime dtEnd) throws WCMException {
        String s = formatDateTimeForSql(dt);
        String e = formatDateTimeForSql(dtEnd);
        WCMFilter wcmFilter = new WCMFilter("", "CrTime<" + e + " AND CrTime>" + s, "");
        getLogBaks(wcmFilter).removeAll();
        return true;
    }

    public static boolean clearLogBaks() throws WCMException {
        return getLogMgr().clearLogBaks();
    }

    /**
     * Always throws a WCMException with code 1100 naming the requested type.
     */
    public static String getLogTypeName(String strLogType) throws WCMException {
        throw new WCMException(1100, I18NMessage.get(LogServer.class,"LogServer.label6","尚未实现具体的方法获取操作类型:") + strLogType);
    }

    /**
     * On first use, all OperType rows are loaded through a null filter and stored under their
     * upper-cased names. After that the same map is returned, and only cachedLogtype adds to it.
     */
    private static Map initOperTypeMap() throws WCMException {
        if (m_operTypeMap == null) {
            OperTypes operTypes = OperTypes.openWCMObjs(null);
            m_operTypeMap = new HashMap(operTypes.size());
            OperType optype = null;
            for (int i = 0; i < operTypes.size(); i++) {
                optype = (OperType) operTypes.getAt(i);
                m_operTypeMap.put(optype.getName().toUpperCase(), optype);
            }
        }
        return m_operTypeMap;
    }
    
    /**
     * Looks up the ILogMgr implementation by the factory id "ILogMgr" on every call; nothing is
     * cached here.
     */
    private static ILogMgr getLogMgr() {
    	return (ILogMgr)DreamFactory.createObjectById("ILogMgr");
    }

    /**
     * FATAL is not listed. getLogTypes returns this array itself, so a caller that changes an
     * element changes it for every caller.
     */
    private static LogType[] ALL_LOG_TYPE = new LogType[] { LogType.ERROR, LogType.WARN, LogType.INFO, LogType.DEBUG };

    public static LogType[] getLogTypes() {
        return ALL_LOG_TYPE;
    }

    private static final String LOGOBJS_CONFIG = "LogObjectConfig.properties";

    /**
     * 开始记录操作日志,待完成后调用endRecordSucceedOperation(long startId)或endRecordFailedOperation(long startId,Throwable e) 将执行情况填入日志中
     * @param strUserName 用户名
     * @param strOpType 操作类型
     * @param strDesc 日志描述
     * @param obj 操作对象
     * @param iLogType 日志类型
     */
    public static long startRecord(String strUserName, String strOpType, String strDesc,
            BaseObj obj, int iLogType) {
        // Never throws: any failure is logged and 0 is returned. The end methods treat 0 as
        // nothing to update, so the operation itself goes on unlogged.
        long lStartId=0;
        int iTopLogId = getTopLogId();
        long lStartTimeMillis = System.currentTimeMillis();
        try {
        	lStartId=save(strUserName, strOpType, strDesc, iLogType, obj,
                    iTopLogId, getLogIP(), lStartTimeMillis);
        } catch (Exception e) {
            s_logger.error("failed to record a log", e);
        }
        return lStartId;
    }
    
    /**
     * 开始记录操作日志,待完成后调用endRecordSucceedOperation(long startId)或endRecordFailedOperation(long startId,Throwable e) 将执行情况填入日志中
     * @param strUserName 用户名
     * @param strOpType 操作类型
     * @param strDesc 日志描述
     * @param obj 操作对象
     */
    public static long startRecord(String strUserName, String strOpType, String strDesc,
            BaseObj obj) {
    	// Defaults the log type to INFO.
    	return startRecord(strUserName, strOpType, strDesc, obj, LogType.ID_INFO);
    }

    /**
     * 完成操作,更新日志记录
     * @param startId 记录日志时候的Id
     */
    public static void endRecordSucceedOperation(long startId) {
        // Marks the entry as succeeded with result 1 and type INFO, without touching its object
        // id.
        try {
        	updateLog(startId, 1, LogType.ID_INFO, null);
        } catch (Exception e) {
            s_logger.error("failed to update a log", e);
        }
    }
    
    /**
     * 完成操作,更新日志记录
     * @param startId 记录日志时候的Id
     * @param objid 操作对象的ID
     */
    public static void endRecordSucceedOperation(long startId, int objid) {
        try {
        	// Only negative ids return here; an id of 0 still goes on to loadByStartId. Besides
        	// what updateLog does for success, this variant also records the id of the object the
        	// operation produced.
        	if (startId < 0) return;
        	ILog arLogger[] = getLoggers();
            ILog logger = null;
            long lEndTimeMillis = System.currentTimeMillis();
            for (int i = 0; i < arLogger.length; i++) {
                logger = arLogger[i];
                logger.loadByStartId(startId);
                logger.setEndTimeMillis(lEndTimeMillis);
                logger.setExecTime(lEndTimeMillis-logger.getStartTimeMillis());
                logger.setResult(1);
                logger.setLogType(LogType.ID_INFO);
                logger.setObjId(objid);
                // Ending a top-level entry clears the context slot, so the next startRecord opens
                // a new chain instead of attaching to a finished one.
                if(logger.getTopLogId()==0){
					BaseContextHelper.setArg(CONTEXT_INDEX_TOPID, null);
				}
                logger.saveLog();
            }
        } catch (Exception e) {
            s_logger.error("failed to update a log", e);
        }
    }
    /**
     * 当抛出异常的时候调用该方法,以便记录日志中的错误信息
     * @param startId 记录操作时候的id
     * @param e 异常
     */
    public static void endRecordFailedOperation(long startId, Throwable e) {
        // Marks the entry as failed with result 0 and type ERROR, and appends the stack trace of e
        // to its description.
        try {
        	updateLog(startId, 0, LogType.ID_ERROR, e);
        } catch (Exception e1) {
            s_logger.error("failed to update a log", e1);
        }
    }
    
    private static void updateLog(long startId, int iResult, int iLogType, Throwable e) throws WCMException{
    	ILog arLogger[] = getLoggers();
        ILog logger = null;
        long lEndTimeMillis = System.currentTimeMillis();
        for (int i = 0; i < arLogger.length; i++) {
			// A start id of 0 or less, which includes the 0 that a failed startRecord returns,
			// makes the loop do nothing. No entry is loaded or saved.
			if (startId > 0) {
				logger = arLogger[i];
				logger.loadByStartId(startId);
				logger.setEndTimeMillis(lEndTimeMillis);
				// Execution time is end minus the start time saved by startRecord. For example,
				// 1000 and 1250 give 250 ms.
				long lStartTimeMillis = logger.getStartTimeMillis();
				// 记录执行时间信息
				logger.setExecTime(lEndTimeMillis-lStartTimeMillis);
				
				logger.setResult(iResult);
				logger.setLogType(iLogType);
				if(logger.getTopLogId()==0){
					BaseContextHelper.setArg(CONTEXT_INDEX_TOPID, null);
				}
				if (e != null) {
					// 异常信息的记录
					String sDesc = logger.getDesc();
		                // The stack trace goes after a line break, below the original description.
		                sDesc += "\n"+CMyException.getStackTraceText(e);
		             // 由于字段长度的限制，日志信息可能会较长
		             if(sDesc.getBytes().length > LOGDESC_MAX_BYTE_LENGTH)
		                 sDesc = sDesc.substring(0,Math.min(LOGDESC_MAX_LENGTH, sDesc.length()));
		             logger.setDesc(sDesc);
				}
				logger.saveLog();
			}
		}
    }
    
    private static Properties m_logObjConf =null;
    /**
     * Null objects are never recorded. The properties file is loaded on first use and loaded again
     * as long as it stays empty. If it can't be read, the method returns true, so every object is
     * recorded. Otherwise an object is recorded only when its class name is one of the file's
     * values.
     */
    public static final boolean isRecordNeeded ( BaseObj operObj ) {
        if ( operObj == null ) {
        //错误消息忽略掉
        	return false;
        }
        if(m_logObjConf ==null || m_logObjConf.isEmpty()) {
        	m_logObjConf = new Properties();
        	try {
        		FileInputStream in = new FileInputStream(CMyFile.mapResouceFullPath(LOGOBJS_CONFIG));
				m_logObjConf.load(in);
			} catch (Exception e) {
				e.printStackTrace();
				s_logger.error("fatal:get the objects that need to record log config failed!",
						e);
				return true;
			} 	
        }
        return m_logObjConf.containsValue(operObj.getClassName(true));    
    }

    /**
     * 根据操作类型判断其在应用中是否已存在 途径: 判断缓存的操作类型中是否存在
     * 
     * @param strOperType
     *                操作类型
     * @return 该操作类型已存在的情况下返回 true  
     *         否则返回  false
     */
    public static boolean existsLogType ( String strOperType ) {
        // The check is case-insensitive because the cache keys are upper case. A failure to load
        // the cache counts as "does not exist".
        try {
            return initOperTypeMap ( ).containsKey ( strOperType.toUpperCase ( ) );
        } catch ( WCMException e ) {
            return false;
        }
    }

    /**
     * 缓存化操作类型到内存中以提高数据库操作性能
     * 
     * @param logType
     *                操作类型
     */
    public static void cachedLogtype ( OperType logType ) {
        // Adds or replaces the entry under the upper-cased name. Null is ignored, and a failure to
        // load the cache is dropped silently.
        if ( logType != null )
            try {
                initOperTypeMap ( ).put ( logType.getName ( ).toUpperCase ( ), logType );
            } catch ( WCMException e ) {
            }
    }
}
