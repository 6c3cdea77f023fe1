/*
 * Self-defined provider whose only method, forword, takes a MethodContext and does nothing.
 */
package com.calbedor.webframework.provider;

import com.calbedor.webframework.context.MethodContext;

/** 默认的ServiceProvider实现 */
public class DefautlServiceProvider implements ISelfDefinedServiceProvider {

	public void forword(MethodContext context) {}

}
