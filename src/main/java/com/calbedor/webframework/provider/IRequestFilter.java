package com.calbedor.webframework.provider;

import com.calbedor.infra.common.WCMException;
import com.calbedor.webframework.context.MethodContext;

/**
 * 请求的过滤器 接口，可以对请求进行拦截
 * 在RequestFilterHandler中加载类，并在方法调用时处理
 */
public interface IRequestFilter {
	 /**
	  * 过滤用的key
	  * @return 用来过滤的key
	  */
	 public String[] getKeys() ;
	 
	 /**
	  * 执行过滤操作 
	  * @param _oMethodContext 方法调用的Context
	  * @return 能否继续执行
	  * @throws WCMException 
	  */
	 public boolean doFilter(MethodContext _oMethodContext) throws WCMException ;
}
