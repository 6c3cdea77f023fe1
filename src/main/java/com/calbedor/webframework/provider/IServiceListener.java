package com.calbedor.webframework.provider;

import com.calbedor.webframework.config.ServiceListenerConfig;
import com.calbedor.webframework.context.MethodContext;

/** Service 监听器接口 */
public interface IServiceListener {

	/**
	 * 在Service执行完成后，做一些动作<br>
	 * 例如：保存系统日志，返回IService的返回结果
	 * 
	 * @param slcConfig
	 *            Listener 注册的时候的配置参数
	 * @param methodContext
	 *            方法调用时的上下文
	 * @param objReturned
	 *            Service 执行后的返回值
	 */
	public void afterServiceExecuted(ServiceListenerConfig slcConfig, MethodContext methodContext, Object objReturned);

}
