/*
 * Exposes two service methods: the current server time and whether the logged-in user is an
 * administrator.
 */
package com.calbedor.gov.editorcenter.systemTool;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.util.HashMap;
import java.util.Map;

public class GovSystemServiceProvider implements ISelfDefinedServiceProvider{

	public Map getCurrentTime(MethodContext methodContext){
		// One now() call feeds both entries, so TIMESTAMP (the numeric value of
		// getDateTime().getTime()) and CURRENTTIME agree.
		CMyDateTime nowDataTime = CMyDateTime.now();
		long nowTimeStamp = nowDataTime.getDateTime().getTime(); 
		Map result = new HashMap();
		result.put("TIMESTAMP", nowTimeStamp);
		result.put("CURRENTTIME", nowDataTime);
		return result;
	}
	
	public boolean isAdmin(MethodContext methodContext)throws WCMException{
		User user = ContextHelper.getLoginUser();
		// No logged-in user counts as not an administrator.
		if(user != null)
			return user.isAdministrator();
		 return false;
	}

}
