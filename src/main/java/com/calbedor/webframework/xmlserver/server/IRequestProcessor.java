package com.calbedor.webframework.xmlserver.server;

import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

/**
 * 一次服务请求的处理器
 */
public interface IRequestProcessor {
	/**
	 * 执行请求，返回结果(XML/JSON字符串或转向对象)
	 */
	public Object excute() throws Throwable;

	/**
	 * 当前(最近)执行的方法配置，未找到方法时为null
	 */
	public MethodConfig getCurrentMethodConfig();

	/**
	 * 当前(最近)执行的方法上下文
	 */
	public MethodContext getCurrentMethodContext();
}
