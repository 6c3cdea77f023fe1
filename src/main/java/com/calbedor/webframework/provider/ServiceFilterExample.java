/*
 * Sample filter that prints its configured MyName parameter to standard output and returns true,
 * whatever the method context holds.
 */
package com.calbedor.webframework.provider;

import com.calbedor.webframework.config.ServiceFilterConfig;
import com.calbedor.webframework.context.MethodContext;

public class ServiceFilterExample implements IServiceFilter {

	public boolean doFilter(ServiceFilterConfig sfcConfig,
			MethodContext methodContext) {
		System.out.println("MyName:["
				+ sfcConfig.getParameterValue("MyName") + "]");
		return true;
	}

}
