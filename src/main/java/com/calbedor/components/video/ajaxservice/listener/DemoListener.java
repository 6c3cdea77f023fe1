/*
 * Logs each service call it is attached to, after the call runs: afterServiceExecuted builds a
 * text dump of the listener configuration and method context through AjaxServiceUtil, writes it to
 * the console and to log4j, and then logs the returned object.
 */
package com.calbedor.components.video.ajaxservice.listener;

import com.calbedor.components.video.ajaxservice.util.AjaxServiceUtil;
import com.calbedor.components.video.util.SimpleConsoleLogger;
import com.calbedor.webframework.config.ServiceListenerConfig;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IServiceListener;

import org.apache.log4j.Logger;

/**
 * @Description ajaxservice的demo监听器.
 */
public class DemoListener implements IServiceListener
{
	private static final Logger LOG = Logger.getLogger(DemoListener.class);

	/**
	 * 当方法执行后调用
	 * 
	 * @param serviceListenerConfig
	 *            监听器配置
	 * @param methodContext
	 *            方法上下文提供类
	 * @param retObj
	 *            本方法执行后返回的对象
	 */
	public void afterServiceExecuted(ServiceListenerConfig serviceListenerConfig, MethodContext methodContext,
			Object retObj)
	{
		SimpleConsoleLogger.log(dumpListenerConfig(serviceListenerConfig, methodContext));

		LOG.info(dumpListenerConfig(serviceListenerConfig, methodContext));
		// StringBuffer.append prints a null return value as obj: null.
		LOG.info(new StringBuffer("obj: ").append(retObj).toString());
	}

	/**
	 * @param serviceListenerConfig
	 *            监听器配置
	 * @param methodContext
	 *            方法上下文提供类
	 * @return String
	 */
	private static String dumpListenerConfig(ServiceListenerConfig serviceListenerConfig, MethodContext methodContext)
	{
		// The config dump comes first, then a newline, then the context dump; either part reads
		// null when its argument is null.
		StringBuffer sb = new StringBuffer(256);
		sb.append(AjaxServiceUtil.dumpConfig(serviceListenerConfig));
		sb.append('\n');
		sb.append(AjaxServiceUtil.dumpContext(methodContext));

		return sb.toString();
	}
}
