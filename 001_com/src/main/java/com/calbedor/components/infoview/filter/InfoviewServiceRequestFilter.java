/*
 * Request filter registered under the key INFOVIEW.DO that accepts a call only when its service id
 * is wcm6_infoview, compared without regard to case.
 */
package com.calbedor.components.infoview.filter;

import com.calbedor.infra.common.WCMException;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IRequestFilter;

/**
 * Infoview模块服务请求过滤器
 */
public class InfoviewServiceRequestFilter implements IRequestFilter {

    /**
     * doFilter
     * 
     * @param methodContext MethodContext
     * @return boolean
     * @throws WCMException
     */
    public boolean doFilter(MethodContext methodContext) throws WCMException {
        // The service id is reached through the method config; an id such as WCM6_INFOVIEW returns
        // true and every other id returns false.
        String sServiceId = methodContext.getMethodConfig().getServiceConfig()
                .getServiceId();
        // 只处理wcm6_infoview服务
        if (!"wcm6_infoview".equalsIgnoreCase(sServiceId)) {
            return false;
        }
        return true;
    }

    /**
     * getKeys
     * 
     * @return String[]
     */
    public String[] getKeys() {
        // Same string that InfoviewDataImportFilter stores under the RequestFilterIdentify request
        // attribute.
        return new String[] { "INFOVIEW.DO" };
    }
}
