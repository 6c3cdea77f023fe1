/*
 * Logs the saving of publishing settings against whatever object the request's ObjectType and
 * ObjectId identify. The object is loaded through the generic BaseObj lookup; a WCMException or a
 * missing object returns 0, and otherwise a fixed description is logged.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

import org.apache.log4j.Logger;

/**
 * 保存发布设置时所需要执行的Logger
 * 
 */
public class PublishConfigSaveLogger extends AbstractLogger {

    private static Logger logger = Logger
            .getLogger(PublishConfigSaveLogger.class);

    /*
     * (non-Javadoc)
     * 
     * @see com.calbedor.webframework.AbstractLogger#startLog(com.calbedor.webframework.config.MethodConfig,
     *      com.calbedor.webframework.context.MethodContext)
     */
    public int startLog(MethodConfig methodConfig, MethodContext methodContext) {

        // Despite the names, channelid holds the object type, defaulting to the channel type when
        // ObjectType is absent, and methodid holds the object id, so the lookup is not limited to
        // channels.
        int channelid = methodContext.getValue("ObjectType", Channel.OBJ_TYPE);
        int methodid = methodContext.getValue("ObjectId", 0);
        String opdesc = "保存发布相关的属性";
        BaseObj channel;

        try {
            channel = BaseObj.findById(channelid, methodid);

        } catch (WCMException e) {
            logger.error("failed to log a pubconf save log", e);
            return 0;
        }
        if (channel == null) {
            return 0;
        }
        return log(methodConfig, opdesc, channel);
    }

    @Override
    public String getClassDesc() {
        return "保存发布设置";
    }

}
