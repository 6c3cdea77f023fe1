/*
 * Logs a publish operation over one or more elements, writing straight to LogServer rather than
 * through the inherited log method. startLog first derives a log type name from the publish and
 * object types, registering it when LogServer lacks it, then resolves the elements from ObjectType
 * and the object ids. Every element with a substance is named in the description and the first one
 * is the subject; otherwise 0 is returned, as on a WCMException.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.PublishConstants;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.support.log.LogServer;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

import org.apache.log4j.Logger;

/**
 * 记录发布操作：该发布操作必须查询到对应的发布队列(Publishelements)
 */
public class PublishTaskLogger extends AbstractLogger {
    private static final Logger LOG = Logger.getLogger(PublishTaskLogger.class);

    public PublishTaskLogger() {
        super();
    }

    public int startLog(MethodConfig methodConfig, MethodContext context) {
        User user = ContextHelper.getLoginUser();
        String operator = user.getName();
        String opdesc = null;
        // 1. 构造日志的Type
        opdesc = getLogType(methodConfig, context);
        // getLogType as written here always returns a concatenated non-null string; this fallback
        // only matters for a subclass override that returns null.
        if (opdesc == null) {
            opdesc = "UNKNOWN_OPERTYPE";
        }
        CMSObj theObj = null;

        try {
            int pubObjType = context.getValue("ObjectType", 0);
            IPublishElements elements = PublishElementFactory.lookupElements(
                    pubObjType, context.getObjectIds());
            if (elements == null || elements.isEmpty()) {
                return 0;
            }

            StringBuffer desc = new StringBuffer(256);
            desc.append(opdesc).append(", 被发布的对象是: ");
            int size = elements.size();
            IPublishElement rcd = null;
            for (int i = 0; i < size; i++) {
                rcd = elements.get(i);
                if (rcd == null || rcd.getSubstance() == null) {
                    continue;
                }
                if (theObj == null) {
                    theObj = rcd.getSubstance();
                }
                desc.append(rcd.getSubstance());
                desc.append(", ");
            }
            // 如果没有操作对象则不记录
            if (theObj == null) {
                LOG.warn("No need to log a pubish operate: no object found.");
                return 0;
            }
            // Cutting the last two characters drops the trailing ", "; it cannot underflow because
            // a set theObj means at least one separator was appended. Example: "T, 被发布的对象是: A, B,
            // " becomes "T, 被发布的对象是: A, B". The returned record id is narrowed to int.
            long objectID = LogServer.startRecord(operator, opdesc, desc
                    .substring(0, desc.length() - 2), theObj);
            return (int) objectID;
        } catch (WCMException e) {
            LOG.error("Failed to log a publish operate.", e);
        }
        return 0;
    }

    /**
     * 获取日志类型，不存在时创建。
     */
    protected String getLogType(MethodConfig methodConfig, MethodContext context) {
        int pubtype = context.getValue("PublishType", 0);
        int pubobjtype = context.getValue("ObjectType", -1);
        // The name is the object type name, "的", then the publish type name, with "未知发布类型" passed
        // as the fallback for the latter; it serves as both name and description of a created log
        // type.
        String pubtypename = WCMTypes.getObjName(pubobjtype, true)
                + "的"
                + PublishConstants.getPublishTypeName(pubtype,
                        "未知发布类型");
        try {
            if (!LogServer.existsLogType(pubtypename)) {
                createLogTypeIfNeed(pubtypename, pubtypename);
            }

        } catch (Exception e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("get logtype fail", e);
            }
        } catch (Throwable e) {
            LOG.error("get logtype fail", e);
        }
        return pubtypename;
    }

    @Override
    public String getClassDesc() {
        return "栏目/站点发布";
    }
}
