/*
 * Delete operation for a provider; it returns nothing, so failure can only be reported by
 * throwing.
 */
package com.calbedor.webframework.provider;

import com.calbedor.webframework.context.MethodContext;

/** 删除操作的ServiceProvider */
public interface IDeleteServiceProvider extends IServiceProvider {

	public void delete(MethodContext context) throws Throwable;

}
