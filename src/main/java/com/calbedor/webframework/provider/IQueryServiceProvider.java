/*
 * Query operation for a provider, reading its input from the MethodContext and returning any
 * object.
 */
package com.calbedor.webframework.provider;

import com.calbedor.webframework.context.MethodContext;

/** 查询操作的ServiceProvider */
public interface IQueryServiceProvider extends IServiceProvider {

	public Object query(MethodContext context) throws Throwable;

}
