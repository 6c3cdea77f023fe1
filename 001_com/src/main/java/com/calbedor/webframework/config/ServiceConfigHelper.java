/*
 * Resolves service configuration for the web framework and builds service providers from class
 * names. Each configuration lookup first fetches the config server registered under the id
 * "service" and casts it to ServiceConfigStartServer. When no such server is registered, single
 * lookups return null and the filter and listener lookups return empty arrays. Providers are
 * created by reflection and can be wrapped in a decorator whose constructor takes the provider.
 * validateProvider then checks the result against the interface that its method type requires. A
 * method type is the hash code of a lowercased method name, and isSelfDefinedMethodName tells the
 * built-in types in FrameworkConstants.METHOD_TYPES apart from custom ones.
 */
package com.calbedor.webframework.config;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.config.TRSConfigServer;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.webframework.FrameworkConstants;
import com.calbedor.webframework.exception.NoSuchServiceException;
import com.calbedor.webframework.exception.ServiceCreationFailException;
import com.calbedor.webframework.provider.IDeleteServiceProvider;
import com.calbedor.webframework.provider.IFindByIdServiceProvider;
import com.calbedor.webframework.provider.IFindByIdsServiceProvider;
import com.calbedor.webframework.provider.IQueryServiceProvider;
import com.calbedor.webframework.provider.ISaveServiceProvider;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;
import com.calbedor.webframework.provider.IServiceProvider;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Service 配置辅助库
 */
public class ServiceConfigHelper {
    /**
     * Used only by validateProvider, to log a provider that does not implement the interface its
     * method type needs.
     */
    private static Logger logger = Logger.getLogger(ServiceConfigHelper.class);

    /**
     * 得到Service配置文件的根目录
     * @return String
     */
    public static String getSeviceConfigRootPath() {
        // "service" is the same string that ServiceConfigStartServer assigns to m_sAppName in its
        // constructor. The cast fails with ClassCastException if a server of another type is
        // registered under this id.
        ServiceConfigStartServer configServer = (ServiceConfigStartServer) TRSConfigServer
                .findConfigServerById("service");
        // Null when no config server with that id is registered, so callers must handle a missing
        // root path.
        if (configServer == null) {
            return null;
        }
        return configServer.getConfigPath();
    }

    /**
     * 由ServiceId到配置文件名字的映象。
     * @param _sServiceId String
     * @return String
     */
    public static String getSevicesConfigFileName(String _sServiceId) {
        // Turns the service id into a relative file path, optionally prefixed by the config root
        // path.
        StringBuffer buff = new StringBuffer(256);
        //如果需要显示详细错误信息，那么把服务配置文件的完整名字显示出来。
        if (ConfigServer.getServer().isShowDetailErrorInfo())
            buff.append(getSeviceConfigRootPath());
        // Every underscore becomes the platform separator, so id "x_y" gives "x/y.xml" on a system
        // whose separator is '/'.
        buff.append(_sServiceId.replace('_', File.separatorChar));
        buff.append(".xml");
        return buff.toString();
    }

    /**
     * 根据Service的ID，方法名字，找到一个方法。
     * @param _sServiceId String
     * @param _sMethodName String
     * @return MethodConfig
     */
    public static MethodConfig findMethodConfig(String _sServiceId,
            String _sMethodName) {
        // Returns null both when the service is unknown and when it has no method of that name, so
        // the result alone does not tell the two apart.
        ServiceConfig serviceConfig = findServiceConfig(_sServiceId);
        if (serviceConfig == null)
            return null;
        return serviceConfig.findMethodByName(_sMethodName);
    }

    /**
     * 根据Service的ID，找到一个Service。
     * @param _sServiceId String
     * @return ServiceConfig
     */
    public static ServiceConfig findServiceConfig(String _sServiceId) {
        // ServiceConfigStartServer lowercases the id before the lookup, so ids match regardless of
        // case. The result is null when the server is missing or the id is not configured.
        ServiceConfigStartServer configServer = (ServiceConfigStartServer) TRSConfigServer
                .findConfigServerById("service");
        if (configServer == null)
            return null;
        ServiceConfig serviceConfig = configServer
                .findServiceConfigById(_sServiceId);
        if (serviceConfig == null) {
            return null;
        }
        return serviceConfig;
    }

    /**
     * 根据指定的ClassName和DecoratorClassName创建一个Provider;
     * @param _sProviderClassName String
     * @param _sDecoratorClassName String
     * @return IServiceProvider
     */
    public static IServiceProvider makeProvider(String _sProviderClassName,
            String _sDecoratorClassName) {
        try {
            // Class.newInstance needs an accessible no-argument constructor. A class that does not
            // implement IServiceProvider fails the cast with a ClassCastException, which none of
            // the catch clauses below handle.
            IServiceProvider service = (IServiceProvider) Class.forName(
                    _sProviderClassName).newInstance();
            // A null, empty or all-blank decorator name returns the bare provider. Otherwise the
            // provider is passed to the decorator's constructor, and the decorator is returned in
            // its place.
            if ((_sDecoratorClassName == null)
                    || (_sDecoratorClassName.trim().length() == 0)) {
                return service;
            } else {
                IServiceProvider decorator = makeDecorator(
                        _sDecoratorClassName, service);
                return decorator;
            }
        } catch (InstantiationException ex) {
            // Abstract classes, interfaces and classes without a no-argument constructor end up
            // here and are reported as a creation failure.
            throw new ServiceCreationFailException(
                    I18NMessage.get(ServiceConfigHelper.class,
                            "ServiceConfigHelper.label1", "无法正确创建名为[")
                            + _sProviderClassName
                            + I18NMessage.get(ServiceConfigHelper.class,
                                    "ServiceConfigHelper.label2", "]的Provider"),
                    ex);
        } catch (IllegalAccessException ex) {
            // Raised when the class or its no-argument constructor cannot be accessed from here,
            // for example when it is not public.
            throw new ServiceCreationFailException(I18NMessage.get(
                    ServiceConfigHelper.class,
                    "ServiceConfigHelper.label3", "无法访问名为[")
                    + _sProviderClassName + I18NMessage.get(
                            ServiceConfigHelper.class,
                            "ServiceConfigHelper.label4", "]的Provider的构造器！"),
                    ex);
        } catch (ClassNotFoundException ex) {
            // An unknown class name is reported as NoSuchServiceException rather than as a
            // creation failure, so callers can tell a missing service apart from one that failed
            // to build.
            throw new NoSuchServiceException(I18NMessage.get(
                    ServiceConfigHelper.class,
                    "ServiceConfigHelper.label5", "指定的Provider[")
                    + _sProviderClassName + I18NMessage.get(
                            ServiceConfigHelper.class,
                            "ServiceConfigHelper.label6", "]没有找到！"),
                    ex);
        }
    }

    /**
     * 用指定的这个ID和方法名字，找到所有其对应的过滤器
     * @param _sServiceId String
     * @param _sMethodName String
     * @return ServiceFilterConfig[]
     */
    public static ServiceFilterConfig[] findServiceFilterConfigs(
            String _sServiceId, String _sMethodName) {
        ServiceConfigStartServer configServer = (ServiceConfigStartServer) TRSConfigServer
                .findConfigServerById("service");
        // An empty array rather than null lets callers loop over the result without a null check.
        if (configServer == null)
            return new ServiceFilterConfig[0];
        return configServer.findServiceFilterConfigs(_sServiceId, _sMethodName);
    }

    /**
     * 用指定的这个ID和方法名字，找到所有其对应的监听器
     * @param _sServiceId String
     * @param _sMethodName String
     * @return ServiceListenerConfig[]
     */
    public static ServiceListenerConfig[] findServiceListenerConfigs(
            String _sServiceId, String _sMethodName) {
        ServiceConfigStartServer configServer = (ServiceConfigStartServer) TRSConfigServer
                .findConfigServerById("service");
        // Same fallback as for filters: an empty array when no config server is registered.
        if (configServer == null)
            return new ServiceListenerConfig[0];
        return configServer.findServiceListenerConfigs(_sServiceId,
                _sMethodName);
    }

    /**
     * Builds the decorator through its public constructor whose single parameter type is exactly
     * IServiceProvider, because getConstructor matches parameter types exactly. The decoratee is
     * passed as the argument. The final catch turns every other failure into
     * NoSuchServiceException, with the cause's text in the message. Such failures include a
     * missing constructor (NoSuchMethodException), a constructor that throws
     * (InvocationTargetException) and a failed cast.
     */
    private static IServiceProvider makeDecorator(
            String _sDecoratorClassName, IServiceProvider _decoratee) {
        IServiceProvider decorator = null;
        try {
            Class[] classes = { IServiceProvider.class };

            Object[] params = { _decoratee };
            decorator = (IServiceProvider) Class.forName(_sDecoratorClassName)
                    .getConstructor(classes).newInstance(params);
            return decorator;
        } catch (InstantiationException ex) {
            throw new ServiceCreationFailException(
                    I18NMessage.get(ServiceConfigHelper.class,
                            "ServiceConfigHelper.label1", "无法正确创建名为[")
                            + _sDecoratorClassName
                            + I18NMessage.get(ServiceConfigHelper.class,
                                    "ServiceConfigHelper.label7", "]的Decorator"),
                    ex);
        } catch (IllegalAccessException ex) {
            throw new ServiceCreationFailException(I18NMessage.get(
                    ServiceConfigHelper.class,
                    "ServiceConfigHelper.label3", "无法访问名为[")
                    + _sDecoratorClassName + I18NMessage.get(
                            ServiceConfigHelper.class,
                            "ServiceConfigHelper.label8", "]的Decorator的构造器！"),
                    ex);
        } catch (ClassNotFoundException ex) {
            throw new NoSuchServiceException(I18NMessage.get(
                    ServiceConfigHelper.class,
                    "ServiceConfigHelper.label9", "指定的Decorator[")
                    + _sDecoratorClassName + I18NMessage.get(
                            ServiceConfigHelper.class,
                            "ServiceConfigHelper.label6", "]没有找到！"),
                    ex);
        } catch (Exception ex) {
            //InvocationTarget
            throw new NoSuchServiceException(I18NMessage.get(
                    ServiceConfigHelper.class,
                    "ServiceConfigHelper.label10", "构造[")
                    + _sDecoratorClassName + I18NMessage.get(
                            ServiceConfigHelper.class,
                            "ServiceConfigHelper.label11", "]时发生错误！Caused by: \n")
                    + ex, ex);
        }
    }

    /**
     * 根据指定的ClassName创建一个Provider;
     * @param _sProviderClassName String
     * @return IServiceProvider
     */
    public static IServiceProvider makeProvider(String _sProviderClassName) {
        // Same as the two-argument form with no decorator, so the provider comes back unwrapped.
        return makeProvider(_sProviderClassName, null);
    }

    /**
     * 根据配置的方法类型，验证Provider的合法性;
     * 方法类型为小写方法名字的hashCode，其余类型均视为自定义方法。
     * @param _nMethodType int methodType
     * @param _service IServiceProvider
     * @return IServiceProvider
     */
    public static IServiceProvider validateProvider(int _nMethodType,
            IServiceProvider _service) {
        // The class name is read only to build the error messages below.
        String sProviderClassName = _service.getClass().getName();
        // Java jumps to the matching case regardless of where it is written. The default branch
        // listed first therefore handles only values that match none of the case constants, and
        // those values need ISelfDefinedServiceProvider.
        switch (_nMethodType) {
        default:
            if (!(_service instanceof ISelfDefinedServiceProvider)) {
                logger.error(I18NMessage.get(
                        ServiceConfigHelper.class,
                        "ServiceConfigHelper.label17",
                        "Service类型不匹配! 没有实现 IWebServiceUserDefine [Class=")
                        + sProviderClassName + "]");
                // A mismatched provider yields null, not an exception, so callers must check the
                // result before use.
                return null;
            }
            return _service;
        case 107944136:
            if (!(_service instanceof IQueryServiceProvider)) {
                logger.error(I18NMessage.get(
                        ServiceConfigHelper.class,
                        "ServiceConfigHelper.label12",
                        "Service类型不匹配! IQueryServiceProvider [Class=")
                        + sProviderClassName + "]");
                return null;
            }
            return _service;
        case 3522941:
            if (!(_service instanceof ISaveServiceProvider)) {
                logger.error(I18NMessage.get(
                        ServiceConfigHelper.class,
                        "ServiceConfigHelper.label13",
                        "Service类型不匹配! 没有实现 ISaveServiceProvider [Class=")
                        + sProviderClassName + "]");
                return null;
            }
            return _service;
        case 433016040:
            if (!(_service instanceof IFindByIdsServiceProvider)) {
                logger.error(I18NMessage.get(
                        ServiceConfigHelper.class,
                        "ServiceConfigHelper.label15",
                        "Service类型不匹配! 没有实现 IFindByIdsServiceProvider [Class=")
                        + sProviderClassName + "]");
                return null;
            }
            return _service;
        case -678768405:
            if (!(_service instanceof IFindByIdServiceProvider)) {
                logger.error(I18NMessage.get(
                        ServiceConfigHelper.class,
                        "ServiceConfigHelper.label16",
                        "Service类型不匹配! 没有实现 IFindByIdServiceProvider [Class=")
                        + sProviderClassName + "]");
                return null;
            }
            return _service;
        case -1335458389:
            if (!(_service instanceof IDeleteServiceProvider)) {
                logger.error(I18NMessage.get(
                        ServiceConfigHelper.class,
                        "ServiceConfigHelper.label14",
                        "Service类型不匹配! 没有实现 IDeleteServiceProvider [Class=")
                        + sProviderClassName + "]");
                return null;
            }
            return _service;
        }
    }
     
    /**
     * Lowercases before hashing, the same scheme as method types, so "Foo" and "foo" give the same
     * answer. The name must not be null.
     */
    public static boolean isSelfDefinedMethodName(String _sMethodName){
    	return isSelfDefinedMethodName(_sMethodName.toLowerCase().hashCode());
    }
    
    /**
     * Scans FrameworkConstants.METHOD_TYPES in order and returns false as soon as the hash equals
     * a listed type. It returns true when none matches, including when the array is empty.
     */
    public static boolean isSelfDefinedMethodName(int _nMethodNameHashCode){
    	for(int i=0;i<FrameworkConstants.METHOD_TYPES.length;i++){
    		if (_nMethodNameHashCode == FrameworkConstants.METHOD_TYPES[i]){
    			return  false;
    		}    		
    	}
    	return true;
    }
}
