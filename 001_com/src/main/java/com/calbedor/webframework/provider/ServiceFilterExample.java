/*
 * Example IServiceFilter that prints the configured MyName parameter to standard output and
 * returns true, so it never blocks a service call.
 */
package com.calbedor.webframework.provider;

import com.calbedor.webframework.config.ServiceFilterConfig;
import com.calbedor.webframework.context.MethodContext;

/**
 * 服务过滤器示例：输出配置参数MyName，并始终放行<br>
 */
public class ServiceFilterExample implements IServiceFilter{
	public boolean doFilter(ServiceFilterConfig _oFilterConfig, MethodContext _oMethodContext){
		System.out.println("MyName:[" + _oFilterConfig.getParameterValue("MyName") + "]");
		return true;
	}
}
