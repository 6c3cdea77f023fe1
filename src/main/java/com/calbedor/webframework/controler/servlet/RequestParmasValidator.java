/*
 * Fills a MethodContext from the HTTP request parameters of a ServiceContext, on top of what the
 * base validator built from the method configuration. Reserved names and parameters the context
 * already holds are skipped; the rest are copied as one value or as a value array.
 */
package com.calbedor.webframework.controler.servlet;

import com.calbedor.webframework.FrameworkConstants;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.context.ServiceContext;

import java.util.Enumeration;

/**
 * 基于HTTP请求参数的验证器
 *
 */
public class RequestParmasValidator extends BaseValidator {
	private ServiceContext m_requestContext = null;

	/**
	 * 
	 * @param requestContext
	 */
	public RequestParmasValidator(ServiceContext requestContext, MethodConfig oMethoConfig) {
		super(oMethoConfig);
		this.m_requestContext = requestContext;
	}

	public MethodContext getMethodContext() {
		// Reuses the base context when there is one, otherwise starts a fresh one for the
		// configured method.
		m_oMethodContext = super.getMethodContext();
		if (m_oMethodContext == null) {
			m_oMethodContext = new MethodContext(m_oMethoConfig);
		}
		Enumeration keyNames = this.m_requestContext.getParameterNames();
		while (keyNames.hasMoreElements()) {
			String name = (String) keyNames.nextElement();
			if (FrameworkConstants.isReserveParameterName(name)) //内置的保留参数
				continue;
			if (m_oMethodContext.containsParameter(name)) // 请求方法[接口定义文件中已经配置]获取到的参数列表
				continue;
			String[] values = this.getParameterValues(name);
			// A name with no values ends the whole scan, so names after it in the enumeration are
			// not copied.
			if (values == null || values.length == 0) {
				break;
			}
			// Example: ids=1&ids=2 gives a two-element array stored with setParamValues, while
			// ids=1 is stored as the plain string.
			if (values.length == 1) {
				m_oMethodContext.setValue(name, values[0]);
			} else {
				m_oMethodContext.setParamValues(name, values);
			}
		}

		return m_oMethodContext;
	}

	/**
	 * 根据参数名称返回参数值
	 * 
	 * @param name
	 *            String
	 * @return String
	 */
	protected String getParameterValue(String name) {
		return m_requestContext.getParameterValue(name);
	}

	/**
	 * 根据参数名称返回参数值列表
	 * 
	 * @param name
	 *            String
	 * @return String[]
	 */
	private String[] getParameterValues(String name) {
		return m_requestContext.getParameterValues(name);
	}

}
