/*
 * Request filter registered under the key "INFOVIEW.DO". doFilter returns true only when the
 * called service id is "wcm6_infoview", compared case-insensitively.
 */
package com.calbedor.components.infoview.filter;

import com.calbedor.infra.common.WCMException;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IRequestFilter;

public class InfoviewServiceRequestFilter implements IRequestFilter {

	@Override
	public boolean doFilter(MethodContext methodContext) throws WCMException {
		String sServiceId = methodContext.getMethodConfig().getServiceConfig().getServiceId();
		if (!"wcm6_infoview".equalsIgnoreCase(sServiceId)) {
			return false;
		}
		return true;
	}

	@Override
	public String[] getKeys() {
		return new String[]{"INFOVIEW.DO"};
	}

}
