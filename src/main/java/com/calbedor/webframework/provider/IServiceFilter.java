/*
 * Filter called with its registered configuration and the method context; it answers a boolean and
 * may throw WCMException.
 */
package com.calbedor.webframework.provider;

import com.calbedor.infra.common.WCMException;
import com.calbedor.webframework.config.ServiceFilterConfig;
import com.calbedor.webframework.context.MethodContext;

/** Service 过滤器接口 */
public interface IServiceFilter {

	public boolean doFilter(ServiceFilterConfig sfcConfig,
			MethodContext methodContext) throws WCMException;

}
