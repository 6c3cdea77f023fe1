package com.calbedor.webframework.provider;

import com.calbedor.webframework.context.MethodContext;

/** 读取指定IDS数据的ServiceProvider */
public interface IFindByIdsServiceProvider extends IServiceProvider {

	/**
	 * 读取指定IDS的数据
	 */
	public Object findByIds(MethodContext methodContext) throws Throwable;
	
}
