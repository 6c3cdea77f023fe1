package com.calbedor.webframework.controler;

import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.controler.servlet.RequestParmasValidator;

/**
 * 页面内(JSPRequestProcessor)调用服务时的参数验证器：参数取自JSPServiceContext
 * （请求参数或页面传入的参数表）
 */
public class JSPRequestParmasValidator extends RequestParmasValidator {
	/**
	 * All validation is done by the parent; this class only accepts the JSP service context.
	 */
	public JSPRequestParmasValidator(JSPServiceContext _oServiceContext, MethodConfig _oMethodConfig) {
		super(_oServiceContext, _oMethodConfig);
	}
}
