/*
 * Runs one configured web service call end to end. validateParameters checks required inputs, then
 * the global request filter and the per-method service filters can cancel the call, and a
 * configured JSP target short-circuits into a RedirectObject. Otherwise the provider is dispatched
 * by the method config's name code, with save, delete and reflective calls optionally wrapped in a
 * ServiceExcuteLogger. After a successful call, listeners run, and the result is returned raw,
 * turned into a JSP forward or redirect, or serialized to JSON or through toXML.
 */
package com.calbedor.webframework;

import com.calbedor.ajaxservice.JSONHelper;
import com.calbedor.ajaxservice.jsonconvertors.WCMJSONHelper;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.ContextParameters;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CMyUrl;
import com.calbedor.infra.util.CPager;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.config.ServiceConfigHelper;
import com.calbedor.webframework.config.ServiceFilterConfig;
import com.calbedor.webframework.config.ServiceListenerConfig;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.entity.RedirectObject;
import com.calbedor.webframework.exception.NoSuchServiceException;
import com.calbedor.webframework.exception.ServiceInvocationException;
import com.calbedor.webframework.provider.IDeleteServiceProvider;
import com.calbedor.webframework.provider.IFindByIdServiceProvider;
import com.calbedor.webframework.provider.IFindByIdsServiceProvider;
import com.calbedor.webframework.provider.IQueryServiceProvider;
import com.calbedor.webframework.provider.ISaveServiceProvider;
import com.calbedor.webframework.provider.IServiceProvider;
import com.calbedor.webframework.provider.RequestFilterHandler;
import com.calbedor.webframework.xmlserver.IXMLConvertor;
import com.calbedor.webframework.xmlserver.XMLConvertorFactory;
import com.calbedor.webframework.xmlserver.server.RequestParmasParseException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Web服务助手
 *
 */
public class WebServiceHelper {
    /**
     * Class-wide error logger; execute declares a local ServiceExcuteLogger with the same name, so
     * inside execute this one is reached as WebServiceHelper.logger.
     */
    private static Logger logger = Logger.getLogger(WebServiceHelper.class);

    /**
     * Convenience entry that always asks for the converted (JSP, JSON or XML) result rather than
     * the raw provider result.
     */
    public static Object execute(MethodConfig methodConfig, MethodContext methodContext) {
        return execute(methodConfig, methodContext, false);
    }

    /**
     * Returns null when a filter rejects or fails, a RedirectObject for JSP targets, the raw
     * result when isForInterface is true, otherwise a JSON or XML string; provider failures are
     * rethrown as runtime exceptions.
     */
    public static Object execute(MethodConfig methodConfig, MethodContext methodContext, boolean isForInterface) {
        String strServiceId = methodConfig.getServiceConfig().getServiceId();
        // A missing context is built from the config alone, so callers without a request can still
        // run a service.
        if (methodContext == null) {
            methodContext = new MethodContext(methodConfig);
        }
        // Validation runs before any filter, so a call missing its id or fields fails with
        // RequestParmasParseException and no filter side effects.
        validateParameters(methodConfig, methodContext);
        //--1.处理所有注册的RequestFilter
        ServiceFilterConfig[] arrFilterCfgs;
        boolean isVaildStr = false;
        RequestFilterHandler filterHandler = RequestFilterHandler.getInstance();
        try {
            // A false result or a WCMException from the global filter ends the call with null, and
            // no service filter, provider or listener runs.
            isVaildStr = filterHandler.doFilter(methodContext);
            if (!isVaildStr)//如果RequestFilter没有通过直接返回
                return null;
        } catch (WCMException wcmEx) {
            logger.error("执行RequestFilter失败!", wcmEx);
            return null;
        }
        //--2.循环执行Filter，Filter未通过时直接返回
        arrFilterCfgs = ServiceConfigHelper.findServiceFilterConfigs(strServiceId, methodConfig.getName());
        // Filters run in the order ServiceConfigHelper returns them; the first one that rejects or
        // throws stops the chain.
        for (int i = 0; i < arrFilterCfgs.length; i++) {
            ServiceFilterConfig filterCfg = arrFilterCfgs[i];
            try {
                isVaildStr = filterCfg.getServiceFilter().doFilter(filterCfg, methodContext);
                if (isVaildStr == false) { //Filter未通过直接返回
                    // The response header names the rejecting filter's class and method so the
                    // client can tell why it got no result.
                    methodContext.getServiceContext().getResponse().setHeader("CancelByFilter ", filterCfg.getClassName() + ":" + filterCfg.getMethodName());
                    return null;
                }
            } catch (Throwable t) {
                logger.error(I18NMessage.get(WebServiceHelper.class, "WebServiceHelper.label1", "执行服务[") + filterCfg.getServiceId() + "." + filterCfg.getMethodName()
                        + I18NMessage.get(WebServiceHelper.class, "WebServiceHelper.label2", "]的Filter[") + filterCfg.getClassName()
                        + I18NMessage.get(WebServiceHelper.class, "WebServiceHelper.label3", "]失败！"), t);
                // Any throwable from a filter is only logged; the caller sees null, as for a
                // normal rejection.
                return null;
            }
        }
        //--3.根据需要调用不同的Service处理
        if ((methodConfig.getUri() != null) || (methodConfig.getUrl() != null)) { //重定向到JSP
            //把MethodContext放入request中，供JSP使用
            if ((methodContext.getServiceContext() != null) && (methodContext.getServiceContext().getRequest() != null))
                methodContext.getServiceContext().getRequest().setAttribute("MethodContext", methodContext);
            // Methods configured with a uri or url never reach the provider, logging or listeners;
            // the JSP reads the MethodContext from the request attribute set above.
            return new RedirectObject(methodConfig.getUri(), methodConfig.getUrl());
        }
        IServiceProvider provider = methodConfig.getProvider();
        Object result = null;
        //执行服务日志
        ServiceExcuteLogger logger = null;
        int logId = 0;
        // Logging is opt-in per method; the logger class is loaded by name and must have a
        // no-argument constructor, and any failure to create it just turns logging off.
        boolean logged = methodConfig.isLogged();
        if (logged) {
            try {
                Class<?> loggerCls = Class.forName(methodConfig.getLoggerName());
                logger = (ServiceExcuteLogger) loggerCls.newInstance();
            } catch (Exception e) {
                logged = false;
                WebServiceHelper.logger.error("instance excuete logger fail", e);
            }
        }
        Throwable failure = null;
        String logObjClassName = methodConfig.getLogObjClassName();
        try {
            // Each branch casts the provider to the interface for that operation, so the provider
            // configured for a name must implement the matching interface or a ClassCastException
            // is handled by the catch below.
            switch (methodConfig.getMethdoNameHashCode()) {
                case -678768405: // findById
                    //--根据Id获取对象
                    result = ((IFindByIdServiceProvider) provider).findById(methodContext);
                    break;
                case 433016040: // findByIds
                    //--根据Id批量获取对象
                    result = ((IFindByIdsServiceProvider) provider).findByIds(methodContext);
                    break;
                case 107944136: // query
                    //--查询操作
                    result = ((IQueryServiceProvider) provider).query(methodContext);
                    break;
                case 3522941: // save
                    // 保存服务日志
                    if (!logged && !CMyString.isEmpty(logObjClassName)) {
                        logger = new DefaultSaveLogger();
                        logged = true;
                    }
                    if (logger != null && logger.isLogEnable()) {
                        // 开始记录服务日志
                        logId = logger.startLog(methodConfig, methodContext);
                    }
                    //--保存操作
                    result = new Integer(((ISaveServiceProvider) provider).save(methodContext));
                    //新建时把保存结果放入上下文参数
                    if (methodContext.getObjectId() == 0)//新建
                    {
                        // Only a new object (context object id 0) stores its save result in
                        // context parameter slot 6; updates leave it untouched.
                        ContextParameters.set(6, result);
                    }
                    break;
                case -1335458389: // delete
                    // 保存服务日志
                    if (!logged && !CMyString.isEmpty(logObjClassName)) {
                        logger = new DefaultDeleteLogger();
                        logged = true;
                    }
                    if (logger != null && logger.isLogEnable()) {
                        // 开始记录服务日志
                        logId = logger.startLog(methodConfig, methodContext);
                    }
                    //--删除操作
                    ((IDeleteServiceProvider) provider).delete(methodContext);
                    break;
                default:
                    //--通过反射调用服务方法
                    Method method = methodConfig.getMethod();
                    if (method == null) {
                        throw new NoSuchServiceException("Cannot find '" + methodConfig.getName() + "' for invocation!");
                    }
                    Object[] args = null;
                    // Methods that take no parameters are invoked with a null argument array,
                    // which Method.invoke treats as zero arguments.
                    if (methodConfig.isParamsRequired()) {
                        args = new Object[]{methodContext};
                    }
                    // 开始记录服务日志
                    if (logged && logger != null && logger.isLogEnable()) {
                        logId = logger.startLog(methodConfig, methodContext);
                    }
                    result = method.invoke(provider, args);
                    break;
            }
        } catch (Throwable t) {
            // An Error whose message contains the localized registration-code text is a
            // registration error; it is not logged here and its stack trace is not passed on.
            boolean isRegError = (t instanceof Error) ?
                    ((t.getMessage() == null) ? false :
                            t.getMessage()
                                    .indexOf(I18NMessage.get(WebServiceHelper.class, "WebServiceHelper.label4", "注册码")) >= 0)
                    : false;
            // failure is set before rethrowing so the finally block closes the service log entry
            // as failed.
            failure = isRegError ? new Error(t.getMessage()) : t;
            StringBuffer logmsg = new StringBuffer(128);
            logmsg.append(t.getMessage());
            if (t instanceof InvocationTargetException) {//反射调用异常
                InvocationTargetException e = (InvocationTargetException) t;
                // Reflective calls wrap the provider's exception, so the target exception is
                // unwrapped and the registration check is repeated on it.
                t = e.getTargetException(); //提取目标异常
                isRegError = (t instanceof Error) ?
                        ((t.getMessage() == null) ? false :
                                t.getMessage()
                                        .indexOf(I18NMessage.get(WebServiceHelper.class, "WebServiceHelper.label4", "注册码")) >= 0)
                        : false;
                if (!isRegError)
                    WebServiceHelper.logger.error(logmsg.toString(), t);
                if (isRegError)
                    throw new ServiceInvocationException(t.getMessage());
                else {
                    ServiceInvocationException sie = new ServiceInvocationException(t);
                    // A WCMException target carries its error number into the
                    // ServiceInvocationException's error code.
                    if (t instanceof WCMException)
                        sie.setErrorCode(String.valueOf(((WCMException) t).getErrNo()));
                    throw sie;
                }
            } else {
                // CMyException is rethrown with its error number as the code and is not logged
                // here.
                if (t instanceof CMyException) {
                    CMyException e = (CMyException) t;
                    ServiceInvocationException sie = new ServiceInvocationException(e);
                    sie.setErrorCode(String.valueOf(e.getErrNo()));
                    throw sie;
                } else {
                    if (!isRegError)
                        WebServiceHelper.logger.error(logmsg.toString(), t);
                    // For a registration error the cause is dropped, so only the message reaches
                    // the caller.
                    throw new RuntimeException(logmsg.toString(), isRegError ? null : t);
                }
            }
        } finally {
            // The finally block runs whether or not the call threw; a logId of 0 means startLog
            // never ran or returned no id, which is reported as an error instead of closing an
            // entry.
            if (logged && logger != null && logger.isLogEnable()) {
                if (logId > 0) {
                    //记录服务日志
                    if (failure == null) {
                        logger.endLog(logId);
                    } else {
                        logger.endLogWithFaliure(logId, failure);
                    }

                } else {
                    WebServiceHelper.logger.error("fail to record a log[" + methodConfig + "]");
                }
            }

        }

        //--4.循环执行后置处理
        ServiceListenerConfig[] arrListenerCfgs;
        // Listeners are reached only after the provider returned normally, because every failure
        // above throws.
        arrListenerCfgs = ServiceConfigHelper.findServiceListenerConfigs(strServiceId, methodConfig.getName());
        for (int i = 0; i < arrListenerCfgs.length; i++) {
            ServiceListenerConfig listenerCfg = arrListenerCfgs[i];
            // A null listener entry is logged as a configuration error and skipped.
            if (listenerCfg == null) {
                WebServiceHelper.logger.error(I18NMessage.get(WebServiceHelper.class, "WebServiceHelper.label1", "执行服务[") + strServiceId + "." + methodConfig.getName()
                        + I18NMessage.get(WebServiceHelper.class, "WebServiceHelper.label8", "]的配置错误！"));
                continue;
            }
            try {
                // Each listener sees the same result; a listener's exception is logged and
                // swallowed so the others still run and the caller still gets its result.
                listenerCfg.getServiceListener().afterServiceExecuted(listenerCfg, methodContext, result);
            } catch (Throwable t) {
                WebServiceHelper.logger.error(I18NMessage.get(WebServiceHelper.class, "WebServiceHelper.label1", "执行服务[") + strServiceId + "." + methodConfig.getName()
                        + I18NMessage.get(WebServiceHelper.class, "WebServiceHelper.label9", "]的Listener[") + listenerCfg.getClassName()
                        + I18NMessage.get(WebServiceHelper.class, "WebServiceHelper.label3", "]失败！"), t);
            }
        }
        //--5.如果是需要返回接口结果的直接返回
        if (isForInterface)
            return result;
        //--6.根据需要的结果进行转换
        switch (methodConfig.getConvertorType()) {
            // Types 1 and 2 both need the servlet request; without one the switch is left and the
            // result falls through to JSON or XML output.
            case 1: // 转向到JSP
            case 2: //重定向到JSP
                if (methodContext.getServiceContext().getRequest() == null)
                    break; //JSP方式调用需要Request对象
                methodContext.getServiceContext().getRequest().setAttribute("MethodContext", methodContext); //供JSP从Request中取出MethodContext
                methodContext.getServiceContext().getRequest().setAttribute("RESULT", result);
                // For list results the pager uses the context's page size and index with
                // objs.size() as item count, and the same figures go out as response headers.
                if (result instanceof BaseObjs) { //分析分页信息
                    BaseObjs objs = (BaseObjs) result;
                    int nPageSize = methodContext.getPageSize();
                    int nCurrIndex = methodContext.getPageIndex();

                    CPager pager = new CPager(nPageSize);
                    pager.setCurrentPageIndex(nCurrIndex);
                    pager.setItemCount(objs.size());
                    methodContext.getServiceContext().getRequest().setAttribute("PAGER", pager);

                    methodContext.getServiceContext().getResponse().setHeader("Num", String.valueOf(pager.getItemCount()));
                    methodContext.getServiceContext().getResponse().setHeader("PageSize", String.valueOf(pager.getPageSize()));
                    methodContext.getServiceContext().getResponse().setHeader("PageCount", String.valueOf(pager.getPageCount()));
                    methodContext.getServiceContext().getResponse().setHeader("CurrPageIndex", String.valueOf(pager.getCurrentPageIndex()));
                }
                // 设置客户端页面的编码为UTF-8
                methodContext.getServiceContext().getResponse().setContentType("text/html;charset=UTF-8");
                //如果使用默认的jsp,从请求参数中取得转发地址
                if (methodConfig.isDefaultURI()) {
                    // With the default JSP, the targets come from the request values _URI_ and
                    // _URL_; both must pass validURL, and if either fails the method returns null.
                    String uri = methodContext.getValue("_URI_");
                    String url = methodContext.getValue("_URL_");
                    isVaildStr = (validURL(uri) && validURL(url));
                    if (isVaildStr)
                        return new RedirectObject(uri, url);
                } else {//如果是直接设定的jsp,则直接返回
                    // For type 1 the configured value is the forward uri; for type 2 it is the
                    // redirect url, with the other side null.
                    String uri = (methodConfig.getConvertorType() == 1) ?
                            methodConfig.getConvertorValue() : null;
                    String url = (methodConfig.getConvertorType() == 1) ?
                            null : methodConfig.getConvertorValue();
                    return new RedirectObject(uri, url);
                }
                return null;
        }
        //--7.返回JSON或XML字符流
        if (methodContext.isReturnJSON()) {
            // In JSON mode a String result is taken as ready-made JSON; maps and string arrays go
            // through JSONHelper, and anything else goes through WCMJSONHelper.
            if (result instanceof String) {
                return (String) result;
            } else if (result instanceof HashMap || result instanceof String[] || result instanceof String[][]) {
                return JSONHelper.toJSON(result, null, 0);
            } else {
                // other results (ApiResult, objects and lists of the gov services) as the 001 copy converts them
                return WCMJSONHelper.toJSON(result);
            }
        }
        // Any convertor type other than 1 or 2, with JSON not requested, ends in XML.
        return toXML(methodContext, result);
    }

    /**
     * 判断页面是否合法(1.空串合法+2.不能包含WEB-INF+3.后缀必须是.jsp后缀)
     */
    private static boolean validURL(String url) {
        // An empty target is accepted because the caller may supply only one of uri and url.
        if (CMyString.isEmpty(url))
            return true;
        // Checked case-insensitively anywhere in the string, so "/Web-Inf/x.jsp" is rejected.
        if (url.toLowerCase().indexOf("web-inf") != -1) {
            logger.error("传入的转发路径非法！[" + url + "]");
            return false;
        }
        //只允许站内路径(不能带协议或以//开头)
        String sPath = url.trim().replace('\\', '/');
        if (sPath.startsWith("//") || sPath.matches("(?s)^[a-zA-Z][a-zA-Z0-9+.\\-]*:.*")) {
            logger.error("传入的转发路径非法！[" + url + "]");
            return false;
        }
        String fileName = CMyUrl.extractFileName(url);
        String fileExt = CMyFile.extractFileExt(fileName);
        // The extension comparison ignores case, so "/a/b.JSP" is accepted, while "/a/b.html" or a
        // path with no extension is rejected.
        if ("jsp".equalsIgnoreCase(fileExt))
            return true;
        //non-jsp
        logger.error("传入的转发路径非法！[" + url + "]");
        return false;
    }

    /**
     * Serializes a result to XML using the convertor registered for its runtime class, with arrays
     * handled element by element.
     */
    private static String toXML(MethodContext context, Object obj) {
        IXMLConvertor xc;
        if (obj != null) {
            // The convertor is chosen by the object's exact class through XMLConvertorFactory;
            // null means none is registered.
            xc = XMLConvertorFactory.createConvertor(obj.getClass());
            if (xc != null) {
                try {
                    return xc.toXmlString(context, obj);
                } catch (Exception e) {
                    // A conversion failure is reported with the convertor and object in the
                    // message; the original exception is not attached.
                    throw new ServiceInvocationException(CMyString.format(I18NMessage.get(WebServiceHelper.class, "WebServiceHelper.label19", "指定的XML转换器[{0}]]转换对象[{1}]失败！"), new Object[]{xc, obj}));
                }
            } else {//没有指定converter
                if (obj instanceof Object[]) {
                    Object[] arrObjs;
                    arrObjs = (Object[]) obj;

                    if (arrObjs.length == 0) {
                        // An empty array yields an empty string rather than an XML element.
                        return "";
                    } else if (arrObjs.length == 1) {
                        // A single-element array is unwrapped, so no MultiResult wrapper appears;
                        // a lone null element becomes "<null></null>".
                        return toXML(context, arrObjs[0]);
                    } else {
                        // The buffer size is 100 plus the length of each converted element,
                        // leaving room for the wrapper tags and separators.
                        int nOutLength = 100;
                        String[] arrXMLObjs = new String[arrObjs.length];
                        // j counts only non-null elements, so nulls are skipped without leaving
                        // gaps; for [a, null, b] j ends at 2 and the output is "<MultiResult>\n" +
                        // A + "\n" + B + "\n</MultiResult>".
                        int j = 0;
                        for (int i = 0; i < arrObjs.length; i++) {
                            if (arrObjs[i] == null)
                                continue;
                            arrXMLObjs[j++] = toXML(context, arrObjs[i]);
                            nOutLength += arrXMLObjs[j - 1].length();
                        }
                        StringBuffer outStr = new StringBuffer(nOutLength);
                        outStr.append("<MultiResult>\n");
                        for (int i = 0; i < j; i++) {
                            if (arrXMLObjs[i] == null)
                                continue;
                            outStr.append(arrXMLObjs[i]);
                            outStr.append("\n");
                        }
                        outStr.append("</MultiResult>");
                        return outStr.toString();
                    }
                } else {
                    // A non-array object with no registered convertor cannot be serialized and
                    // fails with its class name in the message.
                    throw new ServiceInvocationException(I18NMessage.get(WebServiceHelper.class, "WebServiceHelper.label12", "指定的对象[")
                            + obj.getClass().getName() + I18NMessage.get(WebServiceHelper.class, "WebServiceHelper.label13", "]的Convertor没有定义！"));
                }
            }
        }
        // A null result still produces a well-formed element.
        return "<null></null>";
    }

    /**
     * Checks that the inputs a built-in operation needs are present and throws
     * RequestParmasParseException with a localized message if not.
     */
    private static void validateParameters(MethodConfig methodConfig, MethodContext methodContext) {
        //--验证输入的各个字段
        String errMsg = null;
        switch (methodConfig.getMethdoNameHashCode()) {
            case -678768405: // findById
                // findById requires a valid object id in the context.
                if (!methodContext.isValidObjectId()) {
                    errMsg = CMyString.format(I18NMessage.get(WebServiceHelper.class, "WebServiceHelper.label21", "没有传入[{0}]方法所需要的id[{1}]!"), new Object[]{methodConfig, "ObjectId"});
                }
                break;
            case 433016040: // findByIds
                // findByIds and delete only require an id sequence to be present; an empty one is
                // not rejected here.
                if (methodContext.getObjectIds() == null) {
                    errMsg = CMyString.format(I18NMessage.get(WebServiceHelper.class, "WebServiceHelper.label20", "没有传入[{0}]方法所需要的id序列[{1}]!"), new Object[]{methodConfig, "ObjectIds"});
                }
                break;
            case 3522941: // save
                String idErrMsg = !methodContext.isValidObjectId()
                        ? CMyString.format(I18NMessage.get(WebServiceHelper.class, "WebServiceHelper.label21", "没有传入[{0}]方法所需要的id[{1}]!"), new Object[]{methodConfig, "ObjectId"})
                        : null;
                // A save is rejected when the context carries no field values at all.
                errMsg = methodContext.getValues() == null
                        ? CMyString
                        .format(I18NMessage.get(WebServiceHelper.class, "WebServiceHelper.label22",
                                "没有传入任何[{0}]操作需要的字段信息!"), new Object[]{methodConfig})
                        : null;
                break;
            case -1335458389: // delete
                if (methodContext.getObjectIds() == null) {
                    errMsg = CMyString.format(I18NMessage.get(WebServiceHelper.class, "WebServiceHelper.label20", "没有传入[{0}]方法所需要的id序列[{1}]!"), new Object[]{methodConfig, "ObjectIds"});
                }
                break;
            default:
                // Reflective and query methods have no built-in input checks.
                return;
        }
        if (errMsg == null) {
            return;
        }
        throw new RequestParmasParseException(errMsg);
    }
}
