/*
 * Shared base for the service-method loggers. Subclasses build a description and call log, which
 * resolves a log type named from the service id and method name, creating and caching that type on
 * first use, then opens a record through LogServer and returns its id. A later endLog or
 * endLogWithFaliure call closes the record with that same id, and a returned 0 means no record was
 * opened.
 */
package com.calbedor.webframework;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.content.CMSBaseObjs;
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

public abstract class AbstractLogger  implements ServiceExcuteLogger {
  private static final Logger LOG=Logger.getLogger(AbstractLogger.class);
  protected static final Class CMSOBJS_KLASS = com.calbedor.cms.content.CMSBaseObjs.class;
  protected static final Class BASEOBJ_KLASS = BaseObj.class;
  public AbstractLogger(){
    super();
  }

  protected String getLogType(MethodConfig method){
    String methodname=method.getName();
    // Any "wcm61" in the service id becomes "wcm6", so service "wcm61_doc" with method "save"
    // gives the type "wcm6_doc_save".
    String logtype=method.getServiceConfig().getServiceId().replaceAll("wcm61","wcm6")+"_"+methodname;
    String defaultDesc=method.getDesc();
    if(CMyString.isEmpty(defaultDesc)){
      defaultDesc=methodname;
    }
    defaultDesc+=" (wcm6)";
    // A failure to check or create the type is not thrown: ordinary exceptions are logged only at
    // debug level, other throwables at error level, and the computed name is still returned so
    // logging goes on with it.
    try{
      if(!LogServer.existsLogType(logtype)){
        createLogTypeIfNeed(logtype,defaultDesc);
      }
    }catch(Exception e){
      if(LOG.isDebugEnabled()){
        LOG.debug("get logtype fail",e);
      }
    }
    catch(Throwable t){
      LOG.error("get logtype fail",t);
    }
    return logtype;
  }

  protected void createLogTypeIfNeed(String logtype,String defaultDesc)throws WCMException{
    OperTypes ops=new OperTypes();
    // Looks the type up by exact NAME, at most one row; an existing row is cached and reused, so
    // no second row is inserted for that name.
    WCMFilter filter=new WCMFilter("","NAME=?","");
    filter.setMaxRowNumber(1);
    filter.addSearchValues(logtype);
    ops.open(filter);
    if(!ops.isEmpty())    {
      LogServer.cachedLogtype((OperType)ops.getAt(0));
      return;
    }
    OperType type=new OperType();
    type.setName(logtype);type.setDesc(defaultDesc);
    type.setProperty("CRTIME", CMyDateTime.now());
    type.setProperty("CRUSER", "admin");
    type.insert();
    LogServer.cachedLogtype(type);
  }

  protected int log (MethodConfig currMethod, String desc, BaseObj baseObj) {
    try {
      String operUser=ContextHelper.getLoginUser().getName();
      String logtype=getLogType(currMethod);
      if(logtype==null){
        logtype="UNKNOWN_OPERTYPE";
      }
      // Any exception here, including one from reading the login user, is logged with the method
      // config and yields 0 instead of reaching the service call.
      return(int) LogServer.startRecord(operUser,logtype,desc,baseObj);
    } catch (Exception e) {
      LOG.error("Exception to record error![MethodInfo="+currMethod+"]",e);
    }
    return 0;
  }

  @Override
  public void endLog(int logId) {
    LogServer.endRecordSucceedOperation(logId);
  }

  @Override
  public void endLogWithFaliure(int logId, Throwable e) {
    LogServer.endRecordFailedOperation(logId, e);
  }
}
