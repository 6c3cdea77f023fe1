/*
 * Service endpoints for browsing system logs by category: operation, distribution, security,
 * error, warning, debug and elapsed time. Each checks a category-specific right, then delegates to
 * one shared helper that reads paging, dates and search text from the request and calls the log
 * manager with a fixed module name and optional level. The provider can also build a WCMLOG filter
 * on operation types, and export chosen logs as a downloadable file URL.
 */
package com.calbedor.gov.common.log;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.jsonconvertors.ApiResult;
import com.calbedor.auth.IAuthServer;
import com.calbedor.auth.RightOperationCenterObj;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.WCMServiceHelper;
import com.calbedor.infra.common.BizError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.log.LogServer;
import com.calbedor.mlf.simplelog.LogBodys;
import com.calbedor.support.ApplicationProperties;
import com.calbedor.support.I18NMessageProperties;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.exception.AuthError;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 日志服务类<br>
 * 该日志服务类定义了各个分类的单个日志查询方法<br>
 * 该类中所有方法都会返回一个LogBodys对象<br>
 * 至于各个服务所返回的日志类型则由各自调用的Manager类的模块而定<br>
 * 
 *
 */
public class GovLogServiceProvider implements ISelfDefinedServiceProvider
{
    /**
     * 权限服务类
     */
    protected IAuthServer m_oAuthServer = (IAuthServer) DreamFactory.createObjectById("IAuthServer");

    /**
     * Property key whose value is the URL path segment placed between the WCM URL and the exported
     * file's name.
     */
    protected static final String	EXPORT_PATH = "file.log.export.path";
    /**
     * The factory result is cast to the concrete GovLogMgr, so the object registered as
     * "IGovLogMgr" must be that class or construction fails with a ClassCastException.
     */
    private GovLogMgr newLogMgr = null;
    /**
     * Request parameter names read from the method context.
     */
    private static final String LOGOPTIME = "LOGOPTIME";
    private static final String LOGOPTIMESTART = "LOGOPTIMESTART";
    private static final String LOGOPTIMEEND = "LOGOPTIMEEND";
    private static final String SEARCHVALUE = "SEARCHVALUE";

    public GovLogServiceProvider()
    {
        newLogMgr = (GovLogMgr) DreamFactory.createObjectById("IGovLogMgr");
    }

    /**
     * 查询操作类日志
     * 
     * @param oContext
     *            : 服务调用上下文
     * @return 查询到的日志
     * @throws Throwable
     */
    public LogBodys queryOperationLogs(MethodContext oContext)
            throws Throwable
    {
        // 获取登录用户
        User oLoginUser = ContextHelper.getLoginUser();

        // 定义查询的权限
        String sOprKey = "logmgmt.operation.query";
        // 检查用户权限
        if (!oLoginUser.isAdministrator()
                && !m_oAuthServer.hasRight(oLoginUser,
                        getModuleRightObj(), sOprKey)
                && !m_oAuthServer.hasRight(oLoginUser, sOprKey))
        {
            // Reached only when the user is not an administrator and holds the key neither on the
            // operation-center object nor as a general right.
            throw new AuthError(I18NMessageProperties.get("GovLogServiceProvider.no.right.query.operationlog"));
        }

        // The module name is matched as text in the message. A null level adds no level condition.
        return queryLogsByModuleAndLevle(oContext,"trslogoperation",null);
    }

    /**
     * 查询分发类日志
     * 
     * @param oContext
     *            : 服务调用上下文
     * @return 查询到的日志
     * @throws Throwable
     */
    public LogBodys queryDistributionLogs(MethodContext oContext)
            throws Throwable
    {
        // 获取登录用户
        User oLoginUser = ContextHelper.getLoginUser();

        // 定义查询的权限
        String sOprKey = "logmgmt.distribution.query";

        // 检查用户权限
        if (!oLoginUser.isAdministrator()
                && !m_oAuthServer.hasRight(oLoginUser,
                        getModuleRightObj(), sOprKey)
                && !m_oAuthServer.hasRight(oLoginUser, sOprKey))
        {
            // Same three-way check as the other query methods, using the distribution key.
            throw new AuthError(I18NMessageProperties.get("GovLogServiceProvider.no.right.query.distributionlog"));
        }

        // Distribution logs are filtered by module text only, with no level.
        return queryLogsByModuleAndLevle(oContext,"trslogdistribute",null);
    }

    /**
     * 查询安全访问类日志
     * 
     * @param oContext
     *            : 服务调用上下文
     * @return 查询到的日志
     * @throws Throwable
     */
    public LogBodys querySecurityLogs(MethodContext oContext)
            throws Throwable
    {
        // 获取登录用户
        User oLoginUser = ContextHelper.getLoginUser();

        // 定义查询的权限
        String sOprKey = "logmgmt.security.query";

        // 检查用户权限
        if (!oLoginUser.isAdministrator()
                && !m_oAuthServer.hasRight(oLoginUser,
                        getModuleRightObj(), sOprKey)
                && !m_oAuthServer.hasRight(oLoginUser, sOprKey))
        {
            // Same check with the security key.
            throw new AuthError(I18NMessageProperties.get("GovLogServiceProvider.no.right.query.securitylog"));
        }

        // Security logs are filtered by module text only, with no level.
        return queryLogsByModuleAndLevle(oContext,"trslogsecurity",null);
    }

    /**
     * 查询系统异常日志
     * 
     * @param oContext
     *            : 服务调用上下文
     * @return 查询到的日志
     * @throws Throwable
     */
    public LogBodys queryErrorLogs(MethodContext oContext)
            throws Throwable
    {
        // 获取登录用户
        User oLoginUser = ContextHelper.getLoginUser();

        // 定义查询的权限
        String sOprKey = "logmgmt.system.queryexception";

        // 检查用户权限
        if (!oLoginUser.isAdministrator()
                && !m_oAuthServer.hasRight(oLoginUser,
                        getModuleRightObj(), sOprKey)
                && !m_oAuthServer.hasRight(oLoginUser, sOprKey))
        {
            // Same check with the exception key.
            throw new AuthError(I18NMessageProperties.get("GovLogServiceProvider.no.right.query.exceptionlog"));
        }

        // Error, warning and debug logs share one module and differ only in the level text
        // matched.
        return queryLogsByModuleAndLevle(oContext,"trslogsystem","ERROR");
    }


    /**
     * 查询系统警告日志
     * 
     * @param oContext
     *            : 服务调用上下文
     * @return 查询到的日志
     * @throws Throwable
     */
    public LogBodys queryWarningLogs(MethodContext oContext)
            throws Throwable
    {
        // 获取登录用户
        User oLoginUser = ContextHelper.getLoginUser();

        // 定义查询的权限
        String sOprKey = "logmgmt.system.querywarn";

        // 检查用户权限
        if (!oLoginUser.isAdministrator()
                && !m_oAuthServer.hasRight(oLoginUser,
                        getModuleRightObj(), sOprKey)
                && !m_oAuthServer.hasRight(oLoginUser, sOprKey))
        {
            // Same check with the warning key.
            throw new AuthError(I18NMessageProperties.get("GovLogServiceProvider.no.right.query.warnlog"));
        }

        // Same module as the error query, but matching "WARN".
        return queryLogsByModuleAndLevle(oContext,"trslogsystem","WARN");
    }

    /**
     * 查询系统调试日志
     * 
     * @param oContext
     *            : 服务调用上下文
     * @return 查询到的日志
     * @throws Throwable
     */
    public LogBodys queryDebugLogs(MethodContext oContext)
            throws Throwable
    {
        // 获取登录用户
        User oLoginUser = ContextHelper.getLoginUser();

        // 定义查询的权限
        String sOprKey = "logmgmt.system.querydebug";

        // 检查用户权限
        if (!oLoginUser.isAdministrator()
                && !m_oAuthServer.hasRight(oLoginUser,
                        getModuleRightObj(), sOprKey)
                && !m_oAuthServer.hasRight(oLoginUser, sOprKey))
        {
            // Same check with the debug key.
            throw new AuthError(I18NMessageProperties.get("GovLogServiceProvider.no.right.query.debuglog"));
        }

        // Same module as the error query, but matching "DEBUG".
        return queryLogsByModuleAndLevle(oContext,"trslogsystem","DEBUG");
    }

    /**
     * 查询系统消耗时间日志
     * 
     * @param oContext
     *            : 服务调用上下文
     * @return 查询到的日志
     * @throws Throwable
     */
    public LogBodys queryElapsingLogs(MethodContext oContext)
            throws Throwable
    {
        // 获取登录用户
        User oLoginUser = ContextHelper.getLoginUser();

        // 定义查询的权限
        String sOprKey = "logmgmt.system.queryelapse";

        // 检查用户权限
        if (!oLoginUser.isAdministrator()
                && !m_oAuthServer.hasRight(oLoginUser,
                        getModuleRightObj(), sOprKey)
                && !m_oAuthServer.hasRight(oLoginUser, sOprKey))
        {
            // Same check with the elapsed-time key.
            throw new AuthError(I18NMessageProperties.get("GovLogServiceProvider.no.right.query.elapslog"));
        }

        // Elapsed-time logs have their own module and no level filter.
        return queryLogsByModuleAndLevle(oContext,"trslogelapse",null);
    }

    /**
     * 根据模块名和级别查询日志
     * @throws BizError 
     * @throws ParseException 
     */
    private LogBodys queryLogsByModuleAndLevle(MethodContext oContext, String sModule, String level) throws ParseException, BizError
    {
        // The page index goes straight through as pageNo, which GovLogMgr treats as 1-based when
        // it computes the hit offset.
        int pageSize = oContext.getPageSize();
        int pageNo = oContext.getPageIndex();
        String dateStart = oContext.getValue(LOGOPTIMESTART);
        String dateEnd = oContext.getValue(LOGOPTIMEEND);
        String value = oContext.getValue(SEARCHVALUE);
        LogBodys govLogBodys;
        String logTime = oContext.getValue(LOGOPTIME);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // When LOGOPTIME is present, the first branch passes both dates through. The LOGOPTIME
        // value itself is not passed on, and if either date is missing the manager adds no time
        // range.
        if (logTime != null && !logTime.isEmpty()) {
            govLogBodys = newLogMgr.queryLogs(sModule, level, dateStart, dateEnd, value, pageSize, pageNo);

        } else if (dateStart != null && dateEnd != null) {
            //使用高级查询里的时间
            govLogBodys = newLogMgr.queryLogs(sModule, level, dateStart, dateEnd, value, pageSize, pageNo);

        } else {
            // Without LOGOPTIME and without both dates, any single date given is dropped.
            govLogBodys = newLogMgr.queryLogs(sModule, level, null, null, value, pageSize, pageNo);
        }
        return govLogBodys;
    }

    /**
     * Builds one placeholder per type and binds the values in the same order. For example, {1, 2,
     * 3} gives "LOGOPTYPE in (?,?,?)" with 1, 2 and 3 bound.
     */
    public WCMFilter buildLogOpTypeFilter(int[] logOpTypes)
    {
        WCMFilter oFilter = new WCMFilter("WCMLOG", "", "");

        StringBuilder oWhereBuilder = new StringBuilder();
        oWhereBuilder.append("LOGOPTYPE").append(" in (");
        for (int logOpType : logOpTypes)
        {
            oWhereBuilder.append("?,");
            oFilter.addSearchValues(logOpType);
        }
        // Removes the trailing comma left by the loop. This assumes at least one type was given.
        oWhereBuilder.deleteCharAt(oWhereBuilder.length() - 1);
        oWhereBuilder.append(")");
        oFilter.setWhere(oWhereBuilder.toString());

        return oFilter;
    }
    /**
     * Passes the LOGIDS text unchanged to LogServer.export. It returns a URL made of the WCM URL,
     * the configured export path and the file name, concatenated with no separators added.
     */
    public ApiResult exportLogs(MethodContext oContext) throws Throwable{
    	//待导出日志的id列表
    	String	logIds	=	oContext.getValue("LOGIDS");
    	String	fileName = LogServer.export(logIds);
    	
    	String	urlPrefix	=	WCMServiceHelper.getWCMURL() + ApplicationProperties.get(EXPORT_PATH);
    	return	new ApiResult().data(urlPrefix + fileName);
    }
    /**
     * 获取授权的目标模块
     * 
     * @return CMSObj
     * @throws WCMException
     */
    protected CMSObj getModuleRightObj() throws WCMException
    {
        // A new module object is created on each call and serves as the target of the
        // module-scoped right check.
        return RightOperationCenterObj.createNewInstance();
    }
}
