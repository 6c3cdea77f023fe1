/*
 * Base for service-method operation loggers: a subclass's startLog builds a description and calls
 * log, which resolves the operation type for the configured method and opens a LogServer record
 * whose id it returns. The type is created and cached first if it is absent. That id, or 0 when
 * nothing was recorded, is later closed by endLog or endLogWithFaliure.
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
    
    /**
     * Collection type that DefaultDeleteLogger requires the configured log class to extend.
     */
    protected static final Class CMSOBJS_KLASS = CMSBaseObjs.class;
    
    protected static final Class BASEOBJ_KLASS = BaseObj.class;
    
    public AbstractLogger(){}
    
    /**
     * Switches are looked up by the concrete subclass's class name, so each logger can be turned
     * off on its own.
     */
    public boolean isLogEnable(){
        
        if(!LoggerSwitchMgr.getInstance().checkLoggerState(getClass().getName())){
            return false;
        }
        return true;
    }
    
    protected String getLogType(MethodConfig _methodConf){
        
        String sMethodName = _methodConf.getName();
        // Example: service wcm61_document and method save give wcm6_document_save; every
        // occurrence of wcm61 in the service id is replaced.
        String sProvider = _methodConf.getServiceConfig().getServiceId();
        
        //这里定义，取得的logtype有几段的，截取wcmx
        String sLogType = sProvider.replaceAll("wcm61", "wcm6") + "_" + sMethodName;
        String sDesc = _methodConf.getDesc();
        if(CMyString.isEmpty(sDesc))
            sDesc = sMethodName;
        sDesc = sDesc+" (wcm6)";
        // Failures while checking or creating the type are only logged; the derived name is
        // returned regardless, so recording still goes ahead.
        try {
            if(!LogServer.existsLogType(sLogType)){
                createLogTypeIfNeed(sLogType, sDesc);
            }
        } catch (Exception e) {
            if(LOG.isDebugEnabled())
                LOG.debug("get logtype fail", e);           
        }catch(Throwable throwable){
            LOG.error("get logtype fail", throwable);
        }
        return sLogType;
    }
    
    protected void createLogTypeIfNeed(String sLogType ,String sDesc) throws WCMException{
        
        OperTypes types = new OperTypes();
        WCMFilter filter = new WCMFilter( "", "NAME=?", "");
        filter.setMaxRowNumber(1);
        filter.addSearchValues(sLogType);
        // Looks for an existing row with this name, at most one, so a type created elsewhere is
        // reused and cached rather than inserted again.
        types.open(filter);
        if(!types.isEmpty()){
            LogServer.cachedLogtype((OperType) types.getAt(0));
            return;
        }
        OperType type = new OperType();
        type.setName(sLogType);
        type.setDesc(sDesc);
        type.setProperty("CRTIME", CMyDateTime.now());
        type.setProperty("CRUSER", "admin");
        type.insert();
        LogServer.cachedLogtype(type);
    }
    
    /**
     * Returns the LogServer record id narrowed to int, or 0 if any step throws; subclasses pass
     * this value straight back from startLog.
     */
    protected int log(MethodConfig _methodConf ,String _sLogDesc,BaseObj _baseobj){
        
        try {
            String sUserName = ContextHelper.getLoginUser().getName();
            String sLogType = getLogType(_methodConf);
            if(sLogType == null)
                sLogType = "UNKNOWN_OPERTYPE";
            return (int) LogServer.startRecord(sUserName, sLogType, _sLogDesc, _baseobj);
        } catch (Exception e) {
            LOG.error("Exception to record error![MethodInfo="+_methodConf+"]",e);  
        }
        return 0;
    }
    
    public void endLog(int _nLogId){
        
        LogServer.endRecordSucceedOperation(_nLogId);
    }
    
    public void endLogWithFaliure(int _nLogId,Throwable _throwable){
        
        LogServer.endRecordFailedOperation(_nLogId, _throwable);
    }
    public String getClassDesc(){
        return "";
    }
}
