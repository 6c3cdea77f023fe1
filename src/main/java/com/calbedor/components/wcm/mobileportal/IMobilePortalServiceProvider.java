package com.calbedor.components.wcm.mobileportal;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyException;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

/**
 * 手机门户创建服务接口。
 */
public interface IMobilePortalServiceProvider extends
		ISelfDefinedServiceProvider {
	
	/**
	 * 创建手机门户。
	 * @param methodContext
	 * @throws CMyException 
	 */
	public void createMobilePortal(MethodContext methodContext)  throws WCMException, CMyException;
	
	/**
	 * 创建手机栏目。
	 * @param methodContext
	 */
	public void createMobileChannel(MethodContext methodContext) throws WCMException;
	
	/**
	 * 获取信息。
	 * @param methodContext
	 */
	public String getCurrMessage(MethodContext methodContext);
	
	/**
	 * 判断网站是否已经收创建过手机版。
	 * @param methodContext
	 * @throws WCMException 
	 */
	public boolean isCanCreateMobile(MethodContext methodContext) throws WCMException;
}
