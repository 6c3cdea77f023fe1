/*
 * Sample listener that, after a service runs, prints its configured MyName parameter and the
 * service's return value to standard output; the context is not read.
 */
package com.calbedor.webframework.provider;

import com.calbedor.webframework.config.ServiceListenerConfig;
import com.calbedor.webframework.context.MethodContext;

public class ServiceListenerExample implements IServiceListener {

	public void afterServiceExecuted(ServiceListenerConfig slcConfig, MethodContext methodContext, Object objReturned) {
		System.out.println("MyName:["+slcConfig.getParameterValue("MyName")+"]");
		System.out.println("Result On Service Executed:["+objReturned+"]");
	}

}
