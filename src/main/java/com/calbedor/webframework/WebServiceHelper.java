/*
 * Runs one configured web service call end to end. execute first validates the context's
 * parameters, then lets the global request filter and each per-method service filter veto the
 * call. It then either returns a redirect, when the method config names a URI or URL, or invokes
 * the provider. Basic save, delete, findById, findByIds and query calls go through typed provider
 * interfaces and any other name through reflection, optionally wrapped by an execution logger
 * whose log is closed in a finally block. Listeners then see the result, which is returned raw,
 * turned into a RedirectObject for JSP forwarding, or serialized to JSON or XML. A save also
 * publishes its id in ContextParameters slot 6 for the current thread.
 */
package com.calbedor.webframework;

import com.calbedor.ajaxservice.jsonconvertors.WCMJSONHelper;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.ContextParameters;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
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

import org.apache.log4j.Logger;

/**
 * 暴露的WebService执行Helper。不建议用户自行调用。
 * <p>
 * <b>执行顺序</b><p>
 * <ul>
 * <li>验证MethodContext参数</li>
 * <li>调用全局RequestFilter</li>
 * <li>调用局部的ServiceFilter</li>
 * <li>若配置了uri或url，则直接跳转</li>
 * <li>定义实际的服务提供者</li>
 * <li>根据MethdoConfig的配置信息，按一定的顺序查找对应的服务执行方法
 * <ul>
 * <li>1. 基本的增、删、改、查方法</li>
 * <li>2. ServiceProvider的实现类中定义的明确方法</li>
 * </ul>
 * </li>
 * <li>执行完毕后，调用ServiceListener</li>
 * <li>按配置的转换类型转发结果</li>
 * <li>否则按JSON或XML输出</li>
 * </ul>
 */
public class WebServiceHelper {
	private static Logger logger = Logger.getLogger(WebServiceHelper.class);
    /**
     * 执行Service，然后将返回的对象转换成XML文档，并调用Convertor进行处理
     * @param _methodConfig MethodConfig
     * @param _methodContext MethodContext 根据methodConfig来初始化的MethodContext实例
     * @return Object
     */
    public static Object execute(MethodConfig _methodConfig
                    , MethodContext _methodContext) throws Throwable{
        // Always asks for conversion, so the caller gets a redirect, a JSON value or an XML string
        // rather than the raw provider result.
        return execute(_methodConfig, _methodContext, false);
    }

    /**
     * 执行Service
     * @param _methodConfig MethodConfig
     * @param _methodContext MethodContext
     * @param _bNotConvertor boolean 为true时不做转换，直接返回执行结果
     * @return Object
     */
    public static Object execute(MethodConfig _methodConfig
        , MethodContext _methodContext, boolean _bNotConvertor) throws Throwable{
        // The service id and the method name are the keys used to look up both the filter list and
        // the listener list for this call.
        String sServiceId = _methodConfig.getServiceConfig().getServiceId();

        MethodContext context = _methodContext;
		// A caller may pass no context; one is then built from the method config so that
		// validation and the filters still have something to inspect.
		if (context == null) {
			context = new MethodContext(_methodConfig);
		}

        //先验证一些参数合法性
        validateParameters(_methodConfig, context);

        //调用全局Filter
        RequestFilterHandler filterHandler = RequestFilterHandler.getInstance();
        try{
            // A false from the global filter ends the call with null before any provider runs.
            // Only WCMException is caught and logged here; any other throwable from the filter
            // propagates to the caller.
            if(!filterHandler.doFilter(context)){
                return null;
            }
        }catch(WCMException e1){
            logger.error("执行RequestFilter失败!", e1);
            return null;
        }

        //调用Filter
        if(logger.isDebugEnabled()){
            logger.debug("start ServiceFilterConfig...........");
        }
        ServiceFilterConfig[] pServiceFilterConfigs = ServiceConfigHelper.findServiceFilterConfigs(
                            sServiceId, _methodConfig.getName());
        // Service filters run in the order the config helper returns them. The first one that
        // answers false or throws stops the loop, marks the response with a CancelByFilter header
        // naming its class and method, and makes execute return null.
        for(int i = 0 ; i < pServiceFilterConfigs.length ; i++ ){
            ServiceFilterConfig config = pServiceFilterConfigs[i];
            try{
                if(!config.getServiceFilter().doFilter(config, context)){
                    context.getServiceContext().getResponse().setHeader("CancelByFilter ", config.getClassName() + ":" + config.getMethodName());
                    return null;
                }
            }catch(Throwable e){
				logger.error(I18NMessage.get(WebServiceHelper.class,"WebServiceHelper.label1","执行服务[") + config.getServiceId()
								+ "." + config.getMethodName()
								+ I18NMessage.get(WebServiceHelper.class,"WebServiceHelper.label2","]的Filter[")
								+ config.getClassName()
								+ I18NMessage.get(WebServiceHelper.class,"WebServiceHelper.label3","]失败！"), e);
                context.getServiceContext().getResponse().setHeader("CancelByFilter ", config.getClassName() + ":" + config.getMethodName());
                return null;
            }

        }
        // The provider is invoked only when neither uri nor url is configured. Otherwise the else
        // branch at the end forwards without running the service or any listener.
        if((_methodConfig.getUri() == null)
            && (_methodConfig.getUrl() == null)
            ){
                IServiceProvider service = _methodConfig.getProvider();
                //执行
                Object result = null;

                boolean zLogged = _methodConfig.isLogged();
                ServiceExcuteLogger executeLogger = null;
                if(zLogged){
                    try{
                        // The logger class named in the config is loaded and instantiated by
                        // reflection. Any failure, including a failed cast, only turns logging off
                        // for this call and does not stop the service.
                        Class clazz = Class.forName(_methodConfig.getLoggerName());
                        executeLogger = (ServiceExcuteLogger)clazz.newInstance();
                    }catch(Exception e){
                        zLogged = false;
                        logger.error("instance excuete logger fail", e);
                    }
                }

                // Zero means no log was started. The finally block ends a log only when startLog
                // has returned a positive id.
                int nLogId = 0;
                // slot 6 holds only the id this call's save makes: a pooled thread still holds the last call's
                ContextParameters.set(6, null);
                // Records the throwable from the provider so that the finally block can tell a
                // successful call from a failed one.
                Throwable executeFailure = null;
                String sLogObjClassName = _methodConfig.getLogObjClassName();

                try{
                    //按方法名的hashCode分派基本方法
					switch (_methodConfig.getMethdoNameHashCode()) {
				        case 3522941: // "save"
				        	// With no explicit logger configured but a log object class name
				        	// present, save falls back to DefaultSaveLogger. The delete case does
				        	// the same with DefaultDeleteLogger.
				        	if(!zLogged && !CMyString.isEmpty(sLogObjClassName)){
				        		executeLogger = new DefaultSaveLogger();
				        		zLogged = true;
				        	}
		                    if(executeLogger != null && executeLogger.isLogEnable()){
		                        nLogId = executeLogger.startLog(_methodConfig, context);
		                    }

				            // The int returned by the provider's save is boxed so it can flow
				            // through the same result path as the other methods.
				            result = new Integer(((ISaveServiceProvider)service).save(context));

				            // Only a save whose context carried object id 0 stores its returned
				            // value in slot 6. A save on an existing id leaves the slot null from
				            // the reset above.
				            if (context.getObjectId() == 0) {
				                ContextParameters.set(6, result);
					        }
					        break;
				        case -1335458389: // "delete"
				        	if (!zLogged && !CMyString.isEmpty(sLogObjClassName)) {
				        		executeLogger = new DefaultDeleteLogger();
				        		zLogged = true;
				        	}
		                    if(executeLogger != null && executeLogger.isLogEnable()){
		                        nLogId = executeLogger.startLog(_methodConfig, context);
		                    }
				        	((IDeleteServiceProvider)service).delete(context);

				            break;
				        case -678768405: // "findById"
				            result = ((IFindByIdServiceProvider)service).findById(context);
				            break;
				        case 433016040: // "findByIds"
				        	result = ((IFindByIdsServiceProvider)service).findByIds(context);
				        	break;
				        case 107944136: // "query"
				        		result = ((IQueryServiceProvider)service).query(context);
				        	break;
				     	default:
				    	    //直接用反射机制调用service方法
							Method method = _methodConfig.getMethod();
							if (method == null) {
								throw new NoSuchServiceException(
										"Cannot find '" + _methodConfig.getName()
												+ "' for invocation!");
							}
				    	    Object[] arParams = null;
				    	    // The method receives the context as its only argument when the config
				    	    // says it needs parameters. Otherwise invoke gets a null argument
				    	    // array, which reflection treats as a no-argument call.
				    	    if( _methodConfig.isParamsRequired()){
				    	        arParams = new Object[]{context};
				    	    }

		                    if(zLogged && executeLogger != null && executeLogger.isLogEnable()){
		                        nLogId = executeLogger.startLog(_methodConfig, context);
		                    }
							result = method.invoke(service, arParams);
							break;
				    }
                }catch(InvocationTargetException e){
                    // Reflection wraps what the service threw. The cause is unwrapped and rethrown
                    // so callers and the failure log see the service's own exception.
                    executeFailure = e.getCause();
                    throw executeFailure;
                }catch(Throwable e){
                    executeFailure = e;
                    throw e;
                }finally{
                    // The log ends only if startLog returned a positive id; a call that threw
                    // ends it as failed.
                    if(zLogged && executeLogger != null && executeLogger.isLogEnable()){
                        // When logging is enabled but nLogId is still 0, for example for a method
                        // whose case never called startLog, only an error line is written.
                        if(nLogId > 0){
                            if(executeFailure == null){
                                executeLogger.endLog(nLogId);
                            }else{
                                executeLogger.endLogWithFaliure(nLogId, executeFailure);
                            }
                        }else{
                            logger.error("fail to record a log[" + _methodConfig + "]");
                        }
                    }
                }


		        //调用Listener
		        if(logger.isDebugEnabled()){
                    logger.debug("start ServiceListenerConfig...........");
                }
		        ServiceListenerConfig[] pServiceListenerConfigs = ServiceConfigHelper.findServiceListenerConfigs(sServiceId, _methodConfig.getName());
		        // Listeners are reached only after the provider call succeeded. Each one receives
		        // the context and the result, and a failing listener is logged without stopping
		        // later listeners or changing the result.
		        for(int i = 0 ; i < pServiceListenerConfigs.length ; i++ ){
		            ServiceListenerConfig config = pServiceListenerConfigs[i];
		            if(config == null){
		                logger.error(I18NMessage.get(WebServiceHelper.class,"WebServiceHelper.label1","执行服务[") + sServiceId
								+ "." + _methodConfig.getName()
								+ I18NMessage.get(WebServiceHelper.class,"WebServiceHelper.label8","]的配置错误！"));
		            }else{
		                try{
		                    config.getServiceListener().afterServiceExecuted(config, context, result);
		                }catch(Throwable e){
		                    logger.error(I18NMessage.get(WebServiceHelper.class,"WebServiceHelper.label1","执行服务[") + sServiceId
									+ "." + _methodConfig.getName()
									+ I18NMessage.get(WebServiceHelper.class,"WebServiceHelper.label9","]的Listener[")
									+ config.getClassName()
									+ I18NMessage.get(WebServiceHelper.class,"WebServiceHelper.label3","]失败！"), e);
		                }
		            }
		        }

                if(logger.isDebugEnabled()){
                    logger.debug("before _bNotConvertor..........." + result);
                }

		        // With this flag set, the result goes back exactly as the provider returned it,
		        // after the listeners, with no redirect, JSON or XML step.
		        if(_bNotConvertor){
		            return result;
		        }

		        //调用转换器
		        switch(_methodConfig.getConvertorType()){
		            // Types 1 and 2 forward to a page. Type 1 treats the convertor value as a URI
		            // and type 2 as a URL. For example, type 1 with value /list.jsp gives
		            // RedirectObject("/list.jsp", null). Without a request object, the code falls
		            // out of the switch to the JSON or XML output below.
		            case 1:
	                case 2:
	                    //将context对象放入request中
	                    if(context.getServiceContext().getRequest() != null){
	                        context.getServiceContext().getRequest().setAttribute("MethodContext", context);
	                        //然后将结果放入request中
	                        context.getServiceContext().getRequest().setAttribute("RESULT", result);

	                        // A list result also gets a pager built from the context's page size
	                        // and index and the list's size. The pager is published as the PAGER
	                        // request attribute and as the Num, PageSize, PageCount and
	                        // CurrPageIndex response headers.
	                        if(result instanceof BaseObjs){
	                            BaseObjs resultBaseObjs = (BaseObjs)result;
	                            int nPageSize = context.getPageSize();
	                            int nPageIndex = context.getPageIndex();

	                            CPager currPager = new CPager(nPageSize);
	                            currPager.setCurrentPageIndex(nPageIndex);
	                            currPager.setItemCount(resultBaseObjs.size());

	                            //然后将pager放入进去
	                            context.getServiceContext().getRequest().setAttribute("PAGER", currPager);
	                            //然后放入Response的实例中去
	                            context.getServiceContext().getResponse().setHeader("Num",
	                                String.valueOf(currPager.getItemCount()));
	                            context.getServiceContext().getResponse().setHeader("PageSize",
	                                String.valueOf(currPager.getPageSize()));
	                            context.getServiceContext().getResponse().setHeader("PageCount",
	                                String.valueOf(currPager.getPageCount()));
	                            context.getServiceContext().getResponse().setHeader("CurrPageIndex",
	                                String.valueOf(currPager.getCurrentPageIndex()));
	                        }

	                        context.getServiceContext().getResponse().setContentType("text/html;charset=utf-8");
	                        // In default-URI mode the targets come from the request values _URI_
	                        // and _URL_. Both must pass validURL, where an empty value passes;
	                        // otherwise null is returned and no redirect happens.
	                        if(_methodConfig.isDefaultURI()){
	                            //则采用入参
	                            String sURI = _methodContext.getValue("_URI_");
	                            String sURL = _methodContext.getValue("_URL_");
	                            if(validURL(sURI) && validURL(sURL)){
	                                return new RedirectObject(sURI, sURL);
                            	}
	                            return null;
		                    }else{
		                        String sURI = _methodConfig.getConvertorType() == 1 ? _methodConfig.getConvertorValue() : null;
		                        String sURL = _methodConfig.getConvertorType() == 1 ? null : _methodConfig.getConvertorValue();
		                        return new RedirectObject(sURI, sURL);
		                    }
	                    }
		                break;
		            // type 4, convertor="json:" (MethodConfig): the result is answered as JSON below
		            case 4:
		            	// Only sets the JSON flag; the actual serialization happens in the default
		            	// handling below, which other types also reach when the context already
		            	// asks for JSON.
		            	context.setReturnJSON(true);
		            	break;
		            default:
		            	//直接调用默认的
		            	break;
		        }

		        //默认处理：直接调用：
		        if(logger.isDebugEnabled()){
                    logger.debug("in default..........." + result);
                }

		    	if(context.isReturnJSON()){
		        	// A String result is assumed to be JSON text already and is returned
		        	// unchanged. Any other object goes through WCMJSONHelper.
		        	if(result instanceof String){
		        		//如果是JSONObject类型字符串
		        		return result;
		        	}
		        	return WCMJSONHelper.toJSON(result);
		        }
		        //否则返回XML格式
		        return toXML(context, result);
		}else{
			//配置了uri或url，则直接跳转
			if(context.getServiceContext() != null && context.getServiceContext().getRequest() != null){
				// The context is stored on the request only when both the service context and the
				// request exist, so a forward works even without an HTTP request.
				context.getServiceContext().getRequest().setAttribute("MethodContext", context);
			}
			return new RedirectObject(_methodConfig.getUri(), _methodConfig.getUrl());
		}
    }

    /**
     * Checks a forward target taken from request input. An empty value passes. Any value
     * containing web-inf in any case fails, as does one that after trimming and turning
     * backslashes into slashes starts with // or with a scheme such as http:. Otherwise the
     * extracted file name must have the extension jsp, ignoring case. For example, /app/list.jsp
     * passes while //host/list.jsp and /WEB-INF/a.jsp fail.
     */
    private static boolean validURL(String sUrl){
        if(CMyString.isEmpty(sUrl)){
            return true;
        }
        if(sUrl.toLowerCase().indexOf("web-inf") != -1){
            logger.error("传入的转发路径非法！[" + sUrl
					+ "]");
            return false;
        }
        //只允许站内路径(不能带协议或以//开头)
        String sPath = sUrl.trim().replace('\\', '/');
        if(sPath.startsWith("//") || sPath.matches("(?s)^[a-zA-Z][a-zA-Z0-9+.\\-]*:.*")){
            logger.error("传入的转发路径非法！[" + sUrl
					+ "]");
            return false;
        }
        String sURLFileName = CMyUrl.extractFileName(sUrl);
        String sFileExt = CMyFile.extractFileExt(sURLFileName);
        if(!"jsp".equalsIgnoreCase(sFileExt)){
            logger.error("传入的转发路径非法！[" + sUrl
					+ "]");
            return false;
        }
        return true;
    }

    /**
     * A registered converter for the result's class wins. Failing that, arrays are handled element
     * by element, and any other object without a converter is an error. A null result becomes
     * <null></null>.
     */
    private static  String toXML(MethodContext _methodcontext, Object _result){
        if(_result!= null){
            IXMLConvertor convertor = XMLConvertorFactory.createConvertor(_result.getClass());
            if(convertor != null){
                try{
                    return convertor.toXmlString(_methodcontext, _result);
                }catch(Exception e){
                    // Converter errors are rethrown as ServiceInvocationException, naming the
                    // converter and the object in the message.
                    throw new ServiceInvocationException(CMyString.format(I18NMessage.get(WebServiceHelper.class,"WebServiceHelper.label19","指定的XML转换器[{0}]]转换对象[{1}]失败！"),
                                new Object[]{convertor, _result}));
                }
            }
            Object resultObject = _result;
            //先验证是不是对象数组
            if(resultObject instanceof Object[]){
                Object[] pResult = (Object[])resultObject;
                // An empty array yields an empty string, and a one-element array yields that
                // element's XML with no MultiResult wrapper.
                if(pResult.length == 0){
                    //返回空的数据
                    return "";
                }else if(pResult.length == 1){
                    return toXML(_methodcontext, pResult[0]);
                }else{
                    // The buffer capacity is 100 plus the length of every element's XML. For
                    // example, two elements producing 30 and 40 characters give 170. Null elements
                    // are skipped and the surviving strings are packed at the front of pXML, so
                    // nXMLIndex counts only them.
                    int nMaxResultLength = 100;
                    String[] pXML = new String[pResult.length];
                    int nXMLIndex = 0;
                    //超过1个，则按多记录处理
                    //逐个转XML
                    for(int i = 0 ; i < pResult.length ; i++){
                        if(pResult[i] != null){
                            // Each element goes through toXML again, so nested arrays and
                            // per-element converters are handled the same way as the top-level
                            // result.
                            pXML[nXMLIndex++] = toXML(_methodcontext, pResult[i]);
                            nMaxResultLength += pXML[nXMLIndex - 1].length();
                        }
                    }
                    //合并字符串
                    StringBuffer sbResult = new StringBuffer(nMaxResultLength);
                    sbResult.append("<MultiResult>\n");
                    for(int i = 0 ; i < nXMLIndex ; i++){
                        if(pXML[i] != null){
                            sbResult.append(pXML[i]);
                            sbResult.append("\n");
                        }
                    }
                    sbResult.append("</MultiResult>");
                    return sbResult.toString();
                }
            }else{
                if(convertor == null){
                    throw new ServiceInvocationException(I18NMessage.get(WebServiceHelper.class,"WebServiceHelper.label12","指定的对象[") + _result.getClass().getName()
                                    + I18NMessage.get(WebServiceHelper.class,"WebServiceHelper.label13","]的Convertor没有定义！"));
                }
            }
        }
		return "<null></null>";
    }

    /**
     * Runs before any filter. It looks only at the basic method names and throws
     * RequestParmasParseException with a localized message when a required input is missing; other
     * names pass unchecked.
     */
    private static void validateParameters(MethodConfig _methodconfig, MethodContext _context){
        String sInvalidationMsg = null;
        //验证参数是否合法
        switch(_methodconfig.getMethdoNameHashCode()){
            // delete and findByIds need an id sequence, so they fail when the context's ObjectIds
            // is null.
            case -1335458389: // "delete"
                //进行删除，则进行以下验证：
            	sInvalidationMsg = _context.getObjectIds() == null ?
                            CMyString.format(I18NMessage.get(WebServiceHelper.class,"WebServiceHelper.label20","没有传入[{0}]方法所需要的id序列[{1}]!"), new Object[]{
                                _methodconfig, "ObjectIds"
                            }) : null;
                break;
            // findById needs a single id and fails when the context reports its object id as not
            // valid.
            case -678768405: // "findById"
            	sInvalidationMsg = !_context.isValidObjectId() ? CMyString.format(I18NMessage.get(WebServiceHelper.class,"WebServiceHelper.label21","没有传入[{0}]方法所需要的id[{1}]!"), new Object[]{
                            _methodconfig, "ObjectId"
                        }) : null;
                break;
            case 433016040: // "findByIds"
            	sInvalidationMsg = _context.getObjectIds() == null ?
                    CMyString.format(I18NMessage.get(WebServiceHelper.class,"WebServiceHelper.label20","没有传入[{0}]方法所需要的id序列[{1}]!"), new Object[]{
                        _methodconfig, "ObjectIds"
                    }) : null;
            	break;
            case 3522941: // "save"
            	sInvalidationMsg = !_context.isValidObjectId() ? CMyString.format(I18NMessage.get(WebServiceHelper.class,"WebServiceHelper.label21","没有传入[{0}]方法所需要的id[{1}]!"), new Object[]{
                            _methodconfig, "ObjectId"
                        }) : null;
                //进行保存的修改部分，则继续下面的验证：
                sInvalidationMsg = _context.getValues() == null ? CMyString.format(I18NMessage.get(WebServiceHelper.class,"WebServiceHelper.label22","没有传入任何[{0}]操作需要的字段信息!"), new Object[]{
                                _methodconfig
                            }) : null;
            	break;
            default:
            	break;
        }
        // A null message means the checks passed and execute goes on to the filters.
        if(sInvalidationMsg != null){
            throw new RequestParmasParseException(sInvalidationMsg);
        }
	}
}
