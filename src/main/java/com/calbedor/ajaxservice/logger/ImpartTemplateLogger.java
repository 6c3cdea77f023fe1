/*
 * Logs template synchronisation from one publishing folder to its child channels. startLog asks
 * findPublishFolder to resolve the folder from the ObjectType and ObjectId request values, then
 * logs the login user's name and the folder's info against the folder's underlying CMS object.
 * findPublishFolder reports each bad input by throwing WCMException, which startLog catches,
 * prints and turns into a return of 0.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.infra.common.WCMException;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

public class ImpartTemplateLogger extends AbstractLogger {

    /**
     * 记入日志
     */
    public int startLog(MethodConfig methodConfig, MethodContext context) {
        try {
            // The prefix "Object" makes the helper read ObjectType and ObjectId.
            IPublishElement p = findPublishFolder(context, "Object");
            if (p == null) {
                return 0;
            }

            CMSObj cmsobj = p.getSubstance();
            User u = ContextHelper.getLoginUser();
            StringBuffer sb = new StringBuffer();
            sb.append(u.getName() + "从 " + p.getInfo() + " 同步模板到各个子栏目");

            return log(methodConfig, sb.toString(), cmsobj);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    private IPublishFolder findPublishFolder(MethodContext oContext,
            String prefix) throws WCMException {
        // A null prefix falls back to "Host", so the keys become HostType and HostId.
        prefix = prefix == null ? "Host" : prefix;

        IPublishFolder myHost = null;

        int hostType = oContext.getValue(prefix + "Type", 0);
        if (hostType == 0) {
            throw new WCMException(1101, "没有指定["
                    + prefix + "Type]!");
        }

        int hostId = oContext.getValue(prefix + "Id", 0);
        if (hostId == 0) {
            throw new WCMException(1101, "没有指定["
                    + prefix + "Id]!");
        }

        // 查找Host
        IPublishElement oHost = PublishElementFactory.lookupElement(hostType,
                hostId);
        if (oHost == null) {
            throw new WCMException(200006, "指定的对象不存在！(Type=" + hostType
                    + ", Id=" + hostId + ")");
        }

        if (!(oHost instanceof IPublishFolder)) {
            throw new WCMException(10, "指定的对象("
                    + oHost.getInfo() + ")不是Folder!");
        }

        // Besides being returned, the resolved element is stored in the context cache under "Host"
        // as a side effect of the lookup.
        oContext.putContextCacheData("Host", oHost);
        myHost = (IPublishFolder) oHost;

        return myHost;
    }

    @Override
    public String getClassDesc() {
        return "模板导入";
    }
}
