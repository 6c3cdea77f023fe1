/*
 * Default self-defined service provider whose forword method ignores its MethodContext and does
 * nothing.
 */
package com.calbedor.webframework.provider;

import com.calbedor.webframework.context.MethodContext;

/**
 * 默认的自定义服务提供者，forword不做任何处理。
 */
public class DefautlServiceProvider implements ISelfDefinedServiceProvider {
    public DefautlServiceProvider(){
    	super();
    }
	public void forword(MethodContext _methodContext) {
	}
}
