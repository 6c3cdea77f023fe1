/*
 * Records create and update calls and finishes their log records. startLog picks the message from
 * the context's object ID: an ID of 0 is logged as creation with a fresh instance and its type
 * name, and any other ID loads the stored object and names it. endLog and endLogWithFaliure first
 * read an ID from context slot 6. When that ID is positive, they edit and save the log record
 * directly, stamping timing, result, type and the object, and they clear the top-log context slot
 * for top-level logs. Without such an ID, both defer to LogServer's standard endings.
 */
package com.calbedor.webframework;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.BaseContextHelper;
import com.calbedor.infra.common.ContextParameters;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.support.log.Log;
import com.calbedor.infra.support.log.LogServer;
import com.calbedor.infra.support.log.LogType;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

import org.apache.log4j.Logger;

public class DefaultSaveLogger extends AbstractLogger implements ServiceExcuteLogger  {

	private static final Logger LOG = Logger.getLogger(DefaultSaveLogger.class);
    
    private static final int LOGDESC_MAX_BYTE_LENGTH = 3000; // 存入数据库字节最大3000
    
    private static final int LOGDESC_MAX_LENGTH = 1500;// 超长时截取的描述最大长度1500字符
    
    public int startLog(MethodConfig _methodConfig, MethodContext _excuteContext) {
        try{
            // 维护日志起始信息
            String sModelClass = _methodConfig.getLogObjClassName();
            if(CMyString.isEmpty(sModelClass)){
                LOG.warn("no objklass provide ,execute log fail!");
                return 0;
            }
            // Unlike the delete logger, the class is used as given, because it must be
            // instantiable for creation and loadable by ID for updates.
            Class objKlass = Class.forName(sModelClass);
            
            BaseObj obj = null;
            // An object ID of 0 marks creation; the logged object is then a fresh empty instance.
            boolean isNew = (_excuteContext.getObjectId() == 0);
            String logMsg = null;
            if(isNew) { 
            	// 新建操作
            	obj = (BaseObj) objKlass.newInstance();
            	String message = I18NMessage.get(DefaultSaveLogger.class, "DefaultSaveLogger.label1",
        			"新建");
            	String objName = WCMTypes.getObjName(obj.getWCMType(), true);
            	logMsg = message + objName;
            } else { 
            	// 更新操作
            	obj = BaseObj.findById(objKlass, _excuteContext.getObjectId());
            	String message = I18NMessage.get(DefaultSaveLogger.class, "DefaultSaveLogger.label2",
            	"修改");
            	logMsg = message + obj;
            }
            
            return log(_methodConfig, logMsg, obj);
        }catch (Exception _e) {
            LOG.error("execute log fail", _e);
            return 0;
        }
    }

    @Override
    public void endLog(int logId) {
    	int id = 0;
    	try {
    		// Context slot 6 may hold the saved object's ID; any missing or non-Integer value
    		// leaves id at 0 and falls back to the default ending.
    		id = (Integer)( ContextParameters.get(6));
    	} catch (Exception e) {}
    	if(id > 0){
    		try {
    			Log log = new Log();
    			// Only the ID, top ID, start time and object type columns are loaded, which are
    			// the fields this method reads before saving.
    			log.loadById(logId,"LOGID,TOPID,STIMEMILLIS,LOGOBJTYPE");
    			long timeMillis = System.currentTimeMillis();
    			// Example: a start of 1000 ms and a current time of 1250 ms store an execution
    			// time of 250 ms.
    			long spendTime = timeMillis - log.getStartTimeMillis();
    			log.setEndTimeMillis(timeMillis);
    			log.setExecTime(spendTime);
    			log.setResult(1);
    			log.setLogType(3);
    			// Attaches the ID known after the save, which matters for new objects that had ID
    			// 0 at start.
    			log.setObj(log.getObjType(), id);
    			
    			// 当记录的为顶级日志时，回收日志上下文对象中的日志ID。
    			if (log.getTopLogId() == 0){
    				BaseContextHelper.setArg(LogServer.CONTEXT_INDEX_TOPID, null);
    			}
    			log.save();
    		} catch (Exception _e) {
    			LOG.error("Failed to finish a log", _e);
    		}
    	} else {
    		// With no saved ID available, LogServer closes the record as a success.
    		LogServer.endRecordSucceedOperation(logId);
    	}
    }
    
    @Override
    public void endLogWithFaliure(int logId, Throwable t){
    	int id = 0;
    	try {
    		id = (Integer)( ContextParameters.get(6));
    	} catch (Exception e) {}
    	if(id > 0){
    		try {
    			// The full record is loaded here, unlike in endLog, because its description is
    			// read and extended.
    			Log log = Log.findById(logId);
    			long timeMillis = System.currentTimeMillis();
    			long spendTime = timeMillis - log.getStartTimeMillis();
    			log.setEndTimeMillis(timeMillis);
    			log.setExecTime(spendTime);
    			log.setResult(0);
    			log.setLogType(LogType.ID_ERROR);
    			// This path attaches the object loaded by type and ID, whereas endLog passes the
    			// type and ID directly.
    			log.setObj(BaseObj.findById(log.getObjType(), id));
    			
    			String descString = log.getDesc();
                //追加错误信息
                String str = descString+"\n"+CMyException.getStackTraceText(t);
                // The byte length uses the platform charset; cutting to 1500 characters keeps
                // multibyte text near the 3000-byte column limit.
                if(str.getBytes().length > LOGDESC_MAX_BYTE_LENGTH){//截取字符串
                    // Example: a 3500-character ASCII text is 3500 bytes, which is over the limit,
                    // so only its first 1500 characters are kept, and these include the start of
                    // the old description.
                    str = str.substring(0, Math.min(str.length(), LOGDESC_MAX_LENGTH));
                }
                log.setDesc(str);
                
    			// 当记录的为顶级日志时，回收日志上下文对象中的日志ID。
    			if (log.getTopLogId() == 0){
    				BaseContextHelper.setArg(LogServer.CONTEXT_INDEX_TOPID, null);
    			}
    			log.save();
    		} catch (Exception _e) {
    			LOG.error("Failed to finish a log", _e);
    		}
    	} else {
    		// Without a saved ID, LogServer records the failure together with the throwable.
    		LogServer.endRecordFailedOperation(logId, t);
    	}
    }
    
    @Override
    public String getClassDesc() {
        return "系统默认保存操作日志类";
    }
}
