/*
 * Exposes one service method that opens the metadata view collection for the logged-in user. The
 * collection is narrowed by any extra filter the request carries and returned as ApiResult data.
 */
package com.calbedor.gov.sysmgmt.systemmgmt;

import com.calbedor.ajaxservice.jsonconvertors.ApiResult;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.metadata.definition.MetaViews;
import com.calbedor.infra.common.WCMException;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import org.apache.log4j.Logger;

/**
 * @Description：元数据定义服务
 */
public class GovMetaDataDefServiceProvider implements ISelfDefinedServiceProvider {
    private static Logger logger = Logger.getLogger(GovMetaDataDefServiceProvider.class);

    /**
     * @Description: 查询所有元数据视图
     * @param methodContext
     * @return com.calbedor.ajaxservice.jsonconvertors.ApiResult
     */
    public ApiResult queryViews(MethodContext methodContext) throws WCMException{
        // The user comes from ContextHelper rather than from the method context. Only the extra
        // WCMFilter is taken from the method context, and it is passed through as is.
        User loginUser = ContextHelper.getLoginUser();
        return new ApiResult().data(MetaViews.openWCMObjs(loginUser, methodContext.getExtraWCMFilter()));
    }
}
