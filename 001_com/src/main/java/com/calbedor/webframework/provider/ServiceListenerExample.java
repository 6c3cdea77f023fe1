/*
 * Example IServiceListener that, after a service runs, prints the configured MyName parameter and
 * the service result to standard output, changing neither the context nor the result.
 */
package com.calbedor.webframework.provider;

import com.calbedor.webframework.config.ServiceListenerConfig;
import com.calbedor.webframework.context.MethodContext;

/**
 * 服务监听器示例：输出配置参数MyName和服务执行结果<br>
 */
public class ServiceListenerExample implements IServiceListener{
	public void afterServiceExecuted(ServiceListenerConfig _oListenerConfig, MethodContext _oMethodContext, Object _oServiceResult){
		System.out.println("MyName:[" + _oListenerConfig.getParameterValue("MyName") + "]");
		System.out.println("Result On Service Executed:[" + _oServiceResult + "]");
	}
}
