/*
 * Records audit entries for save calls and finishes them. startLog describes a create when the
 * context object id is 0, and otherwise an edit of the object reloaded from the store, then opens
 * a record through the shared log method. When the request context holds a positive object id in
 * slot 6, the end methods update the record themselves, attaching that object, setting timing and
 * result, and saving. Otherwise they defer to the base LogServer calls.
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

public class DefaultSaveLogger extends AbstractLogger  implements ServiceExcuteLogger {
	private static final Logger LOG = Logger.getLogger(DefaultSaveLogger.class);	
	public DefaultSaveLogger() {
		super();
	}
	
	/**
	 * Byte limit that triggers trimming a failed record's description, measured with the platform
	 * default charset by getBytes.
	 */
	private static final int LOGDESC_MAX_BYTE_LENGTH=3000;
	private static final int LOGDESC_MAX_LENGTH=1500;

	@Override
	public int startLog(MethodConfig currMethod,
			MethodContext currMethodContext) {		
		try {
			String objklassName = currMethod.getLogObjClassName();
			if (CMyString.isEmpty(objklassName)) {
				LOG.warn("no objklass provide ,execute log fail!");
				return 0;
			}
			Class klass = Class.forName(objklassName);
			BaseObj baseObj = null;
			StringBuffer desc = null;
			boolean isNewObj=(currMethodContext.getObjectId()==0);
			if (isNewObj) {								
				// The fresh instance only supplies the WCM type for the type name; the class needs
				// an accessible no-argument constructor, otherwise the exception is caught and 0
				// is returned.
				baseObj = (BaseObj)klass.newInstance();
				String alt = I18NMessage.get(DefaultSaveLogger.class, "DefaultSaveLogger.label1", "新建");
				desc = new StringBuffer(alt)
				.append(WCMTypes.getObjName(baseObj.getWCMType(), true));
	      } else {
	    	  //重新读取对象
	    	  baseObj = BaseObj.findById(klass, currMethodContext.getObjectId());
	    	  String alt = I18NMessage.get(DefaultSaveLogger.class, "DefaultSaveLogger.label2", "修改");
	    	  desc = new StringBuffer(alt)
	        .append(baseObj);
	      }
			// 调用LogServer记录日志
			return log(currMethod, desc.toString(), (BaseObj)baseObj);
		} catch (Exception e) {
			LOG.error("execute log fail", e);
		}
		return 0;
	}
	
	
	
	 @Override
		public void endLog(int logId) {
	      int valuedLogId=0;
	      try{
	        // A missing or non-Integer value leaves the id at 0 through the empty catch, which
	        // routes to the base implementation.
	        valuedLogId=(Integer)ContextParameters.get(6);
	      }catch(Exception ex1){
	      }

	      if(valuedLogId>0){
	        try{
	          Log log=new Log();
	          // Only the id, top id, start time and object type columns are loaded, which is
	          // enough to compute the duration and look up the object.
	          log.loadById(logId,"LOGID,TOPID,STIMEMILLIS,LOGOBJTYPE");
	          long end=System.currentTimeMillis();

	          log.setEndTimeMillis(end);
	          log.setExecTime(end-log.getStartTimeMillis());
	          log.setResult(1);
	          log.setLogType(3);
	          log.setObj(BaseObj.findById(log.getObjType(), valuedLogId));
	          // A record with top id 0 is the top-level one, so the top-id slot in the context is
	          // cleared before saving.
	          if(log.getTopLogId()==0)BaseContextHelper.setArg(LogServer.CONTEXT_INDEX_TOPID,null);
	          log.save();
	        }catch(Exception e){
	          LOG.error("Failed to finish a log",e);
	        }
	      }else{
	        super.endLog(logId);
	      }
	    }
	    /**
	     * Same as endLog, but the record is marked failed and the stack trace is appended to the
	     * description before saving.
	     */
	    @Override
	    public void endLogWithFaliure(int logId, Throwable t) {
	      int valuedLogId=0;
	      try{
	        valuedLogId=(Integer)ContextParameters.get(6);
	      }catch(Exception ex1){
	      }
	      if(valuedLogId>0){
	        Log log=null;
	        try{
	          // The full record is read here because its existing description is extended with the
	          // stack trace.
	          log=Log.findById(logId);
	          long end=System.currentTimeMillis();

	          log.setEndTimeMillis(end);
	          log.setExecTime(end-log.getStartTimeMillis());
	          log.setResult(0);
	          log.setLogType(LogType.ID_ERROR);
	          log.setObj(BaseObj.findById(log.getObjType(), valuedLogId));
	          String desc=log.getDesc();
	          desc+="\n"+CMyException.getStackTraceText(t);
	          // Example: 3200 single-byte characters exceed 3000 bytes and are cut to 1500
	          // characters, while 2000 such characters stay whole even though they are longer than
	          // 1500.
	          if(desc.getBytes().length>LOGDESC_MAX_BYTE_LENGTH){
	            desc=desc.substring(0,Math.min(desc.length(),LOGDESC_MAX_LENGTH));
	          }
	          log.setDesc(desc);
	          if(log.getTopLogId()==0)BaseContextHelper.setArg(LogServer.CONTEXT_INDEX_TOPID,null);
	          log.save();
	        }catch(Exception e){
	          LOG.error("Failed to finish a log",e);
	        }

	      }else{
	      super.endLogWithFaliure(logId, t);
	      }
	    }

}
