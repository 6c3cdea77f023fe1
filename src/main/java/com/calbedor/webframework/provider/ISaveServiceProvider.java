package com.calbedor.webframework.provider;

import com.calbedor.webframework.context.MethodContext;

/** 保存操作的ServiceProvider */
public interface ISaveServiceProvider extends IServiceProvider {

	/**
	 * @return 0,表示创建数据；1，表示更新；其他表示不适用
	 */
	public int save(MethodContext context) throws Throwable;

}
