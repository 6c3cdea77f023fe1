/*
 * Records delete operations on collections of CMS objects: startLog resolves the configured
 * collection class and loads, as the login user, the objects named by the ObjectIds or ObjectId
 * parameter. It then logs a description built from them through AbstractLogger.log. Any failure or
 * unsupported case yields 0, meaning no record was opened.
 */
package com.calbedor.webframework;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

import org.apache.log4j.Logger;

public class DefaultDeleteLogger extends  AbstractLogger implements ServiceExcuteLogger {

    private static final Logger LOG = Logger.getLogger(DefaultSaveLogger.class);

    private static final int COUNT_PER_SAVE = 5;

    public int startLog(MethodConfig _methodConf, MethodContext _methodContext) {

        try {
            String sKlassName=_methodConf.getLogObjClassName();
            if(CMyString.isEmpty(sKlassName))
            {
                LOG.warn("no objklass provide ,execute log fail!");
                return 0;
            }
            Class clazz=Class.forName(sKlassName);
            // The configured class must be a CMSBaseObjs subtype; otherwise the name with an s
            // appended is tried, e.g. Document becomes Documents, and if that class is missing the
            // exception ends in the catch below.
            if(!CMSOBJS_KLASS.isAssignableFrom(clazz)){
                clazz=Class.forName(sKlassName+"s");
                if(!CMSOBJS_KLASS.isAssignableFrom(clazz)){
                    LOG.warn("only log cmsobjs delete execute default");
                    return 0;
                }
            }

            //如果参数是webfx默认的参数，则记录详细日志，否则只是记录类型属于CMSObjs在执行
            String sIds=_methodContext.getValue(FrameworkConstants.NAME_PARAMETER_OBJECT_IDS);
            if(CMyString.isEmpty(sIds)){
                sIds=_methodContext.getValue(FrameworkConstants.NAME_PARAMETER_OBJECT_ID);
            }
            if(CMyString.isEmpty(sIds)){
                LOG.warn("Not default delete execute.");
                return 0;
            }
            User user=ContextHelper.getLoginUser();
            BaseObjs logobjs= CMSBaseObjs.findWCMObjsByIds(user,clazz,sIds);
            if(logobjs.isEmpty())
                return 0;

            StringBuffer buff=new StringBuffer(128);
            int size=logobjs.size();
            BaseObj logobj=null;
            // Takes the first non-null object as the one the record is attached to and whose WCM
            // type names a batch.
            for(int i=0;logobj==null && i<size;i++){
                logobj=logobjs.getAt(i);
            }
            if(logobj==null){
                return 0;
            }

            // Example with the default labels: ids 3,5 with Drop true give 批量彻底删除 followed by the
            // type name and Ids=3,5, while a single object gives 删除 followed by the object's text.
            if(size>1){
                buff.append("批量");
            }

            // Drop is read with a default of false, so only an explicit true adds the
            // permanent-delete label.
            if(_methodContext.getValue("Drop",false)){
                buff.append(I18NMessage.get(DefaultDeleteLogger.class,"DefaultDeleteLogger.label2","彻底"));
            }
            buff.append(I18NMessage.get(DefaultDeleteLogger.class,"DefaultDeleteLogger.label3","删除"));
            if(size>1){
                buff.append(WCMTypes.getObjName(logobj.getWCMType(),true));
                buff.append("Ids=").append(sIds);
            }else{
                buff.append(logobj);
            }
            return log(_methodConf, buff.toString(), logobj);
        } catch (Exception e) {
            LOG.error("execute log fail",e);
        }
        return 0;
    }
    
    public String getClassDesc() {
        return "系统默认删除操作日志类";
    }
}
