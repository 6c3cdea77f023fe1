/*
 * Base for service-call loggers: it supplies the on/off switch, the log type name for a service
 * method, and opening and closing LogServer records, leaving startLog to subclasses. log()
 * resolves the current user and a log type, creating and caching the type in the database on first
 * use, then starts a record whose id later goes to endLog or endLogWithFaliure.
 */
package com.calbedor.webframework;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.components.wcm.content.domain.LoggerSwitchMgr;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.log.LogServer;
import com.calbedor.infra.support.log.OperType;
import com.calbedor.infra.support.log.OperTypes;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.config.MethodConfig;

import org.apache.log4j.Logger;

public abstract class AbstractLogger implements ServiceExcuteLogger{

	private static final Logger LOG = Logger.getLogger(AbstractLogger.class);
    
    protected static final Class CMSOBJS_KLASS = CMSBaseObjs.class;
    
    protected static final Class BASEOBJ_KLASS = BaseObj.class;
    
	public boolean isLogEnable() {
		// The switch is looked up by the concrete subclass name, so each logger can be toggled
		// separately.
		if(!LoggerSwitchMgr.getInstance().checkLoggerState(getClass().getName())){
			return false;
		}
		return true;
	}
	
    protected String getLogType(MethodConfig methodConfig){
        String methodName = methodConfig.getName();
        String serviceId = methodConfig.getServiceConfig().getServiceId();
        // Example: service "wcm61_document" and method "save" give "wcm6_document_save";
        // replaceAll treats "wcm61" as a regex.
        String logtypeName = serviceId.replaceAll("wcm61", "wcm6") + "_" + methodName;
        String logtypeDesc = methodConfig.getDesc();
        if(CMyString.isEmpty(logtypeDesc)){
            logtypeDesc = methodName;
        }
        logtypeDesc = logtypeDesc + " (wcm6)";
        try {
            // 若logType找不到，创建之
            if(!LogServer.existsLogType(logtypeName)) {
                createLogTypeIfNeed(logtypeName, logtypeDesc);
            }
            
        }catch (Exception e) {
            if(LOG.isDebugEnabled()){
            	LOG.debug("get logtype fail", e);
            }
        }catch (Throwable e) {
            LOG.error("get logtype fail", e);
        }
        
        return logtypeName;
    }
    
    protected void createLogTypeIfNeed(String logtypeName, String logtypeDesc) throws WCMException {
        // 从数据库中查找
        OperTypes ots = new OperTypes();
        // Looks up at most one existing type by name; a hit is cached and reused instead of
        // inserting a duplicate.
        WCMFilter ofilter = new WCMFilter("" , "NAME=?", "");
        ofilter.setMaxRowNumber(1);
        ofilter.addSearchValues(logtypeName);
        ots.open(ofilter);
        if(!ots.isEmpty()) {
            LogServer.cachedLogtype((OperType)ots.getAt(0));
            return;
        }
        
        // 创建日志类型
        OperType ot = new OperType();
        ot.setName(logtypeName);
        ot.setDesc(logtypeDesc);
        ot.setProperty("CRTIME", CMyDateTime.now());
        ot.setProperty("CRUSER", "admin");

        // New types are recorded as created now by "admin" and cached after the insert succeeds.
        ot.insert();
        LogServer.cachedLogtype(ot);
    }
	
    protected int log(MethodConfig _methodConfig, String _msg, BaseObj _obj){
        try{
            String sLoginUser = ContextHelper.getLoginUser().getName();
            String sLogtype = getLogType(_methodConfig);
            if(sLogtype == null) {
                sLogtype = "UNKNOWN_OPERTYPE";            
            }
            return (int) LogServer.startRecord(sLoginUser, sLogtype, _msg, _obj);
        }
        catch(Exception _e){
            LOG.error("Exception to record error![MethodInfo=" + _methodConfig +"]", _e);
            // Any failure yields 0 as the record id, so the method call itself is not disrupted by
            // logging.
            return 0;
        }
    }
    
    public void endLog(int logId){
        LogServer.endRecordSucceedOperation(logId);
    }
    
    /**
     * Closes the record opened under logId as failed, passing the throwable to LogServer.
     */
    public void endLogWithFaliure(int logId, Throwable t){
        LogServer.endRecordFailedOperation(logId, t);
    }

    public String getClassDesc() {
        return "";
    }
}
