/*
 * Records save operations, telling an add from an edit by whether the context object id is 0.
 * Closing a record checks for a positive Integer in ContextParameters slot 6. When one is present,
 * the record is updated directly to point at that object id; otherwise LogServer closes it as
 * usual.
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

/**
 * <p>
 * Description: 系统默认保存操作日志类，支持保存和编辑操作记日志
 * </p>
 */
public class DefaultSaveLogger extends AbstractLogger implements ServiceExcuteLogger {

    private static final Logger LOG = Logger.getLogger(DefaultSaveLogger.class);

    /**
     * Byte limit for the description once a failure's stack trace is appended; LOGDESC_MAX_LENGTH
     * is half of it, 1500 characters.
     */
    private static final int LOGDESC_MAX_BYTE_LENGTH = 3000;

    private static final int LOGDESC_MAX_LENGTH = LOGDESC_MAX_BYTE_LENGTH / 2;

    public int startLog(MethodConfig _methodConf, MethodContext _methodContext) {

        try {
            String sKlassName = _methodConf.getLogObjClassName();
            if (CMyString.isEmpty(sKlassName)) {
                LOG.warn("no objklass provide ,execute log fail!");
                return 0;
            }
            Class clazz = Class.forName(sKlassName);
            BaseObj logobj = null;
            boolean zAdd = _methodContext.getObjectId() == 0;
            String sLogDesc = null;
            // For an add there is no stored object yet, so a new instance, which needs an
            // accessible no-argument constructor, only supplies its WCM type for the description.
            if (zAdd) {
                logobj = (BaseObj) clazz.newInstance();
                sLogDesc = I18NMessage.get(DefaultSaveLogger.class, "DefaultSaveLogger.label1", "新建");
                sLogDesc += WCMTypes.getObjName(logobj.getWCMType(), true);
            } else {
                // For an edit the stored object is loaded so its text follows the 修改 label.
                logobj = BaseObj.findById(clazz, _methodContext.getObjectId());
                sLogDesc = I18NMessage.get(DefaultSaveLogger.class, "DefaultSaveLogger.label2", "修改");
                sLogDesc += logobj;
            }

            return log(_methodConf, sLogDesc, logobj);

        } catch (Exception e) {
            LOG.error("execute log fail", e);
        }
        return 0;
    }

    public void endLog(int _nLogId) {
        int nId=0;
        try{
            // A missing or non-Integer value throws and leaves nId at 0, which selects the
            // LogServer path.
            nId=(Integer)ContextParameters.get(6);
        }catch(Exception _ex){
            // no object id in context, fall back to the default logging
        }
        
        if(nId>0){
            try {
                Log log=new Log();
                // Only the id, parent id, start time and object type columns are loaded, which is
                // enough to compute the duration and keep the object type.
                log.loadById(_nLogId,"LOGID,TOPID,STIMEMILLIS,LOGOBJTYPE");
                long endtime = System.currentTimeMillis();
                log.setEndTimeMillis(endtime);
                log.setExecTime(endtime - log.getStartTimeMillis());
                log.setResult(1);
                //无论何种情况都更新logobj 
                log.setLogType(3);
                // The record is re-pointed at the context object id, which startLog could not know
                // for an add.
                log.setObj(log.getObjType(), nId);

                // A top-level record, one with TOPID 0, clears LogServer's top-id entry in the
                // context before saving.
                if(log.getTopLogId()==0)
                    BaseContextHelper.setArg(LogServer.CONTEXT_INDEX_TOPID, null);
                log.save();
                
            } catch (Exception ex) {
                LOG.error("Failed to finish a log",ex);
            }   
        }else{
            LogServer.endRecordSucceedOperation(_nLogId);
        }
    }

    public void endLogWithFaliure(int _nLogId, Throwable _throwable) {
        
        int nId=0;
        try{
            nId=(Integer)ContextParameters.get(6);
        }catch(Exception _ex){
            // no object id in context, fall back to the default logging
        }        

        if(nId>0){
            try {
                // Unlike endLog, the whole record is loaded here because its description is
                // extended below.
                Log log=Log.findById(_nLogId);
                long endtime = System.currentTimeMillis();
                log.setEndTimeMillis(endtime);
                log.setExecTime(endtime - log.getStartTimeMillis());
                log.setResult(0);
                log.setLogType(LogType.ID_ERROR);
                log.setObj(BaseObj.findById(log.getObjType(), nId));
                String sDesc=log.getDesc();
                sDesc=sDesc+"\n"+CMyException.getStackTraceText(_throwable);
                // Length is measured in platform-default bytes; e.g. 2000 two-byte characters are
                // 4000 bytes, over 3000, so the text is cut to its first 1500 characters.
                if(sDesc.getBytes().length>LOGDESC_MAX_BYTE_LENGTH){
                    sDesc=sDesc.substring(0, Math.min(LOGDESC_MAX_LENGTH, sDesc.length()));
                }
                log.setDesc(sDesc);
                if(log.getTopLogId()==0)
                    BaseContextHelper.setArg(LogServer.CONTEXT_INDEX_TOPID, null);
                log.save();
            } catch (Exception ex) {
                LOG.error("Failed to finish a log",ex);
            }  
        }else{
            LogServer.endRecordFailedOperation(_nLogId, _throwable);
        }
    }

    public String getClassDesc() {
        return "系统默认保存操作日志类";
    }
}
