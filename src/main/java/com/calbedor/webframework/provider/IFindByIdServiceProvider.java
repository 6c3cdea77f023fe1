package com.calbedor.webframework.provider;

import com.calbedor.webframework.context.MethodContext;

/** 读取指定ID数据的ServiceProvider */
public interface IFindByIdServiceProvider extends IServiceProvider {

	/**
	 * 读取指定ID的数据
	 */
	public Object findById(MethodContext methodContext) throws Throwable;
	
}
