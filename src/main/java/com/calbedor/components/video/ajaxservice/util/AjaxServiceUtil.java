/*
 * Formats a MethodContext or a ServiceListenerConfig as one line of text for logging: the object's
 * own toString, followed by its main properties in braces.
 */
package com.calbedor.components.video.ajaxservice.util;

import com.calbedor.webframework.config.ServiceListenerConfig;
import com.calbedor.webframework.context.MethodContext;

import java.util.Map;

/**
 * @Description ajax server通用工具.
 */
public class AjaxServiceUtil
{
	/**
	 * @param methodContext
	 *            方法上下文提供类
	 * @return String
	 */
	public static String dumpContext(MethodContext methodContext)
	{
		StringBuffer sb = new StringBuffer(256);
		// A null context appends the text null and skips the braces, so the result is just null.
		sb.append(methodContext);
		if(methodContext != null)
		{
			sb.append('{');
			// Labels run together with no separator, so an ObjectId of 5 yields
			// ObjectId:5ObjectIds: with the next value right after it.
			sb.append("ObjectId:").append(methodContext.getObjectId());
			sb.append("ObjectIds:").append(methodContext.getObjectIds());

			Map params = methodContext.getParams();
			sb.append("Params:").append(params);
			sb.append('}');
		}
		return sb.toString();
	}

	/**
	 * @param serviceListenerConfig
	 *            监听器配置
	 * @return String
	 */
	public static String dumpConfig(ServiceListenerConfig serviceListenerConfig)
	{
		StringBuffer sb = new StringBuffer(256);
		sb.append(serviceListenerConfig);
		// This follows the same pattern as dumpContext, so a null config prints null alone.
		if(serviceListenerConfig != null)
		{
			sb.append('{');
			sb.append("ClassName:").append(serviceListenerConfig.getClassName());
			sb.append("MethodName:").append(serviceListenerConfig.getMethodName());
			sb.append("ServiceId:").append(serviceListenerConfig.getServiceId());
			sb.append("ServiceListener:").append(serviceListenerConfig.getServiceListener());
			sb.append('}');
		}
		return sb.toString();
	}
}
