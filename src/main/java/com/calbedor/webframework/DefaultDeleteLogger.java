/*
 * Builds a readable description of a delete call and records it through the inherited log method.
 * It resolves the configured log class to a collection type and reads the deleted IDs from the
 * method context. It then loads the matching objects as the login user and uses the first non-null
 * one as the log's subject. Every early exit and any exception return 0 instead of a log ID.
 */
package com.calbedor.webframework;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

import org.apache.log4j.Logger;

@SuppressWarnings("unchecked")
public class DefaultDeleteLogger extends AbstractLogger implements ServiceExcuteLogger  {

	/**
	 * Logs under DefaultSaveLogger's category.
	 */
	private static final Logger LOG = Logger.getLogger(DefaultSaveLogger.class);
    
    private static final int COUNT_PER_SAVE = 5;    
    
    /**
     * Returns the ID produced by log, or 0 when the class, the IDs or the objects are missing or
     * anything throws, so exceptions never escape to the caller.
     */
    public int startLog(MethodConfig _methodConfig, MethodContext _excuteContext) {
        try{
            // 维护日志起始信息
            String sModelClass = _methodConfig.getLogObjClassName();
            if(CMyString.isEmpty(sModelClass)){
                LOG.warn("no objklass provide ,execute log fail!");
                return 0;
            }
            // An unknown class name throws ClassNotFoundException, which is caught below and
            // yields 0.
            Class objKlass = Class.forName(sModelClass);
            // LogObj必须是CMSObj.
            if(!(CMSOBJS_KLASS.isAssignableFrom(objKlass))) {
                // A single-object class name is retried with an "s" suffix to reach its collection
                // class.
                objKlass = Class.forName(sModelClass+"s");
                if(!(CMSOBJS_KLASS.isAssignableFrom(objKlass))) {
                    LOG.warn("only log cmsobjs delete execute default");
                    return 0;
                }
            }

            // 获取sIds
            String sIds = _excuteContext.getValue("ObjectIds");
            // ObjectIds is preferred; ObjectId covers single deletes.
            if(CMyString.isEmpty(sIds)) {
            	sIds = _excuteContext.getValue("ObjectId");
            }
            if(CMyString.isEmpty(sIds)) {
            	LOG.warn("Not default delete execute.");
            	return 0;
            }
            
            // 获取所有的对象对应的Objs
            BaseObjs objs = (BaseObjs) CMSBaseObjs.findWCMObjsByIds(ContextHelper.getLoginUser(), objKlass, sIds);
            if(objs.isEmpty()) {
            	return 0;
            }
            
            StringBuffer buffer = new StringBuffer(128);
            int size = objs.size();
            BaseObj obj = null;
            int i = 0;
            // Takes the first non-null object; IDs that matched nothing are skipped.
            for(;obj == null && i <size;i++) {
            	obj = objs.getAt(i);
            }
            if(obj == null){ // 错误：所有的ID都错了
            	return 0;
            }
            
            // 组织日志描述
            if(size > 1) {
            	buffer.append("批量");
            }
            if(_excuteContext.getValue("Drop", false)) {
            	buffer.append(I18NMessage.get(DefaultDeleteLogger.class, "DefaultDeleteLogger.label2",
            			"彻底"));
            }
            buffer.append(I18NMessage.get(DefaultDeleteLogger.class, "DefaultDeleteLogger.label3",
    			"删除"));
            // Batch messages list the type and raw ID string; a single delete uses the object's
            // string form.
            if(size > 1) {
            	// 批量时记录对象类型名及ID列表
            	buffer.append(WCMTypes.getObjName(obj.getWCMType(), true));
            	buffer.append("Ids=").append(sIds);
            } else {
            	buffer.append(obj);
            }
            
            // The first non-null object is passed as the log's subject even for batch deletes.
            return log(_methodConfig, buffer.toString(), obj);
        }catch (Exception _e) {
            LOG.error("execute log fail", _e);
            return 0;
        }
    }
    
    @Override
    public String getClassDesc() {
        return "系统默认删除操作日志类";
    }
}
