/*
 * Resolves service configuration through the configuration server registered under the id
 * "service", which it casts to ServiceConfigStartServer and looks up afresh on every call, and
 * builds service providers by reflection. Lookups of services, methods, filters and listeners give
 * null or an empty array when that server is not registered. Providers are created from a class
 * name with a no-argument constructor and can be wrapped in a decorator whose constructor takes
 * the provider. validateProvider then checks a provider against the interface expected for a
 * method type code, the same code that isSelfDefinedMethodName derives from a method name.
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
import java.lang.reflect.Constructor;

import org.apache.log4j.Logger;

/**
 * 
 * ServiceConfig帮助类
 *
 */
public class ServiceConfigHelper {

	/**
	 * Used only by validateProvider to report a provider that does not match its method type.
	 */
	private static Logger logger = Logger.getLogger(ServiceConfigHelper.class);
	
	/**
	 * 取得ServiceConfig根配置路径
	 * @return ServiceConfig根配置路径
	 */
	public static String getSeviceConfigRootPath() {
		ServiceConfigStartServer oConfigServer = (ServiceConfigStartServer) TRSConfigServer.findConfigServerById("service");
		if (oConfigServer == null) {
			return null;
		}
		// The server sets this path once per configured root while starting, before checking that
		// the directory exists, so it holds the last root's service directory.
		return oConfigServer.getConfigPath();
	}
	
	/**
	 * 根据服务名称,返回服务配置文件名
	 * @param sServiceName 服务名称
	 * @return 服务配置文件名
	 */
	public static String getSevicesConfigFileName(String sServiceName) {
        StringBuffer buffer = new StringBuffer(256);

        // The root path is prepended only when the server's show-detail-error flag is on;
        // otherwise the result is a path relative to the service root.
        if (ConfigServer.getServer().isShowDetailErrorInfo()) {
            buffer.append(getSeviceConfigRootPath());
        }

        // Every underscore becomes a directory separator, so with '/' as separator "news_article"
        // gives "news/article.xml". This mirrors how ServiceConfigStartServer builds ids from a
        // group directory and a file name.
        buffer.append(sServiceName.replace('_', File.separatorChar));
        buffer.append(".xml");

        return buffer.toString();
    } 
	
	/**
	 * 根据服务名称以及方法名称,找到该方法的配置信息
	 * @param sServiceId 服务IID
	 * @param sMethodName 方法名称
	 * @return 配置信息的实体
	 */
	public static MethodConfig findMethodConfig(String sServiceId, String sMethodName) {
		ServiceConfig oServiceConfig = ServiceConfigHelper.findServiceConfig(sServiceId);
		if (oServiceConfig == null) {
			return null;
		}
		// Null when the server or the service is missing; otherwise the result is whatever
		// findMethodByName gives for this name.
		return oServiceConfig.findMethodByName(sMethodName);
	}
	
	/**
	 * 根据服务名称,GET到ServiceConfig(服务配置的实体)
	 * @param sServiceId 服务Id
	 * @return ServiceConfig(服务配置的实体)
	 */
	public static ServiceConfig findServiceConfig(String sServiceId) {
		ServiceConfigStartServer oConfigServer = (ServiceConfigStartServer)TRSConfigServer.findConfigServerById("service");
		if (oConfigServer == null) {
			return null;
		}
		// The start server lower-cases the id before the map lookup, so service ids match without
		// regard to case.
		ServiceConfig oServiceConfig = oConfigServer.findServiceConfigById(sServiceId);
		if(oServiceConfig == null) {
			return null;
		}
		return oServiceConfig;
	}

	/**
	 * 根据类名初始化,创建IServiceProvider
	 * @param serviceClassName 类名
	 * @param decoratorClassName 装饰器类名,为空时不使用装饰器
	 * @return IServiceProvider
	 */
	public static IServiceProvider makeProvider(String serviceClassName,
			String decoratorClassName) {
		try {
			// The class needs a no-argument constructor that newInstance can call; a class that
			// does not implement IServiceProvider fails the cast with a ClassCastException that
			// propagates.
			IServiceProvider serviceProvider = (IServiceProvider)Class.forName(serviceClassName).newInstance();
			// Null, empty or whitespace-only decorator names all mean no decorator, which is how
			// the one-argument overload is served.
			if(decoratorClassName == null || decoratorClassName.trim().length() == 0) {
				return serviceProvider;
			} else {
				return makeDecorator(decoratorClassName, serviceProvider);
			}
		} catch (InstantiationException e) {
			throw new ServiceCreationFailException(I18NMessage.get(ServiceConfigHelper.class,
                    "ServiceConfigHelper.label1", "无法正确创建名为[") + serviceClassName + I18NMessage.get(ServiceConfigHelper.class,
                            "ServiceConfigHelper.label2", "]的Provider"), e);
		} catch (IllegalAccessException e) {
			throw new ServiceCreationFailException(I18NMessage.get(ServiceConfigHelper.class,
                    "ServiceConfigHelper.label3", "无法访问名为[") + serviceClassName + I18NMessage.get(ServiceConfigHelper.class,
                            "ServiceConfigHelper.label4", "]的Provider的构造器！"), e);
		} catch (ClassNotFoundException e) {
			// A missing class is reported as NoSuchServiceException, unlike the two creation
			// failures above.
			throw new NoSuchServiceException(I18NMessage.get(ServiceConfigHelper.class,
                    "ServiceConfigHelper.label5", "指定的Provider[") + serviceClassName + I18NMessage.get(ServiceConfigHelper.class,
                            "ServiceConfigHelper.label6", "]没有找到！"), e);
		}
	}

	/**
	 * Delegates to the start server, which returns service-wide filters followed by those for this
	 * method; with no server registered the result is an empty array, not null.
	 */
	public static ServiceFilterConfig[] findServiceFilterConfigs(String sServiceId, String sMethodName) {
		ServiceConfigStartServer oConfigServer = (ServiceConfigStartServer)TRSConfigServer.findConfigServerById("service");
		if (oConfigServer == null) {
			return new ServiceFilterConfig[0];
		}
		return oConfigServer.findServiceFilterConfigs(sServiceId, sMethodName);
	}

	/**
	 * Same pattern for listeners: an empty array when no server is registered.
	 */
	public static ServiceListenerConfig[] findServiceListenerConfigs(
			String sServiceId, String sMethodName) {
		ServiceConfigStartServer oConfigServer = (ServiceConfigStartServer)TRSConfigServer.findConfigServerById("service");
		if (oConfigServer == null) {
			return new ServiceListenerConfig[0];
		}
		return oConfigServer.findServiceListenerConfigs(sServiceId, sMethodName);
	}

	/**
	 * Wraps the provider in an instance of the named decorator class, passing the provider as the
	 * single constructor argument.
	 */
	private static IServiceProvider makeDecorator(String decoratorClassName,
			IServiceProvider serviceProvider) {
		IServiceProvider decorator = null;
		try {
			Class[] args = new Class[] {IServiceProvider.class};
			Object[] argValues = new Object[] {serviceProvider};
			Class<?> decoratorClass = Class.forName(decoratorClassName);
			// getConstructor searches only public constructors and needs parameter types that
			// match exactly; a missing one throws NoSuchMethodException, which falls to the last
			// catch.
			Constructor<?> constructor = decoratorClass.getConstructor(args);
			decorator = (IServiceProvider) constructor.newInstance(argValues);
		} catch (InstantiationException e) {
			throw new ServiceCreationFailException(I18NMessage.get(ServiceConfigHelper.class,
                    "ServiceConfigHelper.label1", "无法正确创建名为[") + decoratorClassName + I18NMessage.get(ServiceConfigHelper.class,
                            "ServiceConfigHelper.label7", "]的Decorator"), e);
		} catch (IllegalAccessException e) {
			throw new ServiceCreationFailException(I18NMessage.get(ServiceConfigHelper.class,
                    "ServiceConfigHelper.label3", "无法访问名为[") + decoratorClassName + I18NMessage.get(ServiceConfigHelper.class,
                            "ServiceConfigHelper.label8", "]的Decorator的构造器！"), e);
		} catch (ClassNotFoundException e) {
			throw new NoSuchServiceException(I18NMessage.get(ServiceConfigHelper.class,
                    "ServiceConfigHelper.label9", "指定的Decorator[") + decoratorClassName + I18NMessage.get(ServiceConfigHelper.class,
                            "ServiceConfigHelper.label6", "]没有找到！"), e);
		} catch (Exception e) {
			// Catches what the earlier clauses do not, such as NoSuchMethodException, an
			// InvocationTargetException from the decorator's own constructor, or a failed cast.
			// The cause's text is appended to the message.
			throw new NoSuchServiceException(I18NMessage.get(ServiceConfigHelper.class,
                    "ServiceConfigHelper.label10", "构造[") + decoratorClassName + I18NMessage.get(ServiceConfigHelper.class,
                            "ServiceConfigHelper.label11", "]时发生错误！Caused by: \n") + e, e);
		}
		return decorator;
	}
	/**
	 * 非装饰器的模式
	 * @param serviceClassName
	 * @return
	 */
	public static IServiceProvider makeProvider(String serviceClassName) {
		return makeProvider(serviceClassName, null);
	}

	/**
	 * 验证Provider与方法类型是否匹配
	 * @param nMethodType
	 * @param oServiceProvider
	 * @return
	 */
	public static IServiceProvider validateProvider(int nMethodType, IServiceProvider oServiceProvider) {
		// A null provider throws NullPointerException here, before any type check.
		String className = oServiceProvider.getClass().getName();
		// A code that matches one of the fixed case values requires the matching standard provider
		// interface. Every other code, including those of self-defined methods, requires
		// ISelfDefinedServiceProvider.
		boolean bRet = true;
		// 方法类型为方法名小写后的hashCode
		switch (nMethodType) {
			case -678768405:
					bRet = (oServiceProvider instanceof IFindByIdServiceProvider);
					if (!bRet) {
						logger.error(I18NMessage.get(ServiceConfigHelper.class,
                                "ServiceConfigHelper.label16", "Service类型不匹配! 没有实现 IFindByIdServiceProvider [Class=") + className + "]");
					}
				break;
			case 433016040:
					bRet = (oServiceProvider instanceof IFindByIdsServiceProvider);
					if (!bRet) {
						logger.error(I18NMessage.get(ServiceConfigHelper.class,
                                "ServiceConfigHelper.label15", "Service类型不匹配! 没有实现 IFindByIdsServiceProvider [Class=") + className + "]");
					}
				break;
			case 3522941:
					bRet = (oServiceProvider instanceof ISaveServiceProvider);
					if (!bRet) {
						logger.error(I18NMessage.get(ServiceConfigHelper.class,
                                "ServiceConfigHelper.label13", "Service类型不匹配! 没有实现 ISaveServiceProvider [Class=") + className + "]");
					}
				break;
			case -1335458389:
					bRet = (oServiceProvider instanceof IDeleteServiceProvider);
					if (!bRet) {
						logger.error(I18NMessage.get(ServiceConfigHelper.class,
                                "ServiceConfigHelper.label14", "Service类型不匹配! 没有实现 IDeleteServiceProvider [Class=") + className + "]");
					}
				break;
			case 107944136:
					bRet = (oServiceProvider instanceof IQueryServiceProvider);
					if (!bRet) {
						logger.error(I18NMessage.get(ServiceConfigHelper.class,
                                "ServiceConfigHelper.label12", "Service类型不匹配! IQueryServiceProvider [Class=") + className + "]");
					}
				break;
			default:
					bRet = (oServiceProvider instanceof ISelfDefinedServiceProvider);
					if (!bRet) {
						logger.error(I18NMessage.get(ServiceConfigHelper.class,
                                "ServiceConfigHelper.label17", "Service类型不匹配! 没有实现 IWebServiceUserDefine [Class=") + className + "]");
					}
		}
		// A mismatch is only logged and answered with null, not with an exception, so callers have
		// to check the result before using it.
		return bRet ? oServiceProvider : null;
	}
	
	/**
	 * 根据方法名称确定是否是自定义方法名称
	 * @param sMethodName
	 * @return boolean
	 */
	public static boolean isSelfDefinedMethodName(String sMethodName) {
        // Lower-cases the name before hashing, so "Query" and "query" give the same code; a null
        // name throws NullPointerException.
        return isSelfDefinedMethodName(sMethodName.toLowerCase().hashCode());
    }
	
	/**
	 * 根据方法类型CODE确定是否是自定义方法名称
	 * @param nMethodTypeCode
	 * @return boolean
	 */
	public static boolean isSelfDefinedMethodName(int nMethodTypeCode) {
        // Linear scan of the preset codes: found means a framework method, not found means
        // self-defined. Only hash codes are compared, so a custom name whose lower-case hash
        // equals a preset code counts as preset.
        for (int i = 0; i < FrameworkConstants.METHOD_TYPES.length; i++) {
        	//如果存在于预设方法类型代码集合中，则非用户自定义方法名
            if (nMethodTypeCode == FrameworkConstants.METHOD_TYPES[i]) {
            	return false;
            }
        }
        return true;
	}
}
