package com.calbedor.webframework.xmlserver.server;

import com.calbedor.infra.I18NMessage;
import com.calbedor.webframework.FrameworkConstants;
import com.calbedor.webframework.WebServiceHelper;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.config.ServiceConfigHelper;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.context.ServiceContext;
import com.calbedor.webframework.controler.servlet.RequestParmasValidator;
import com.calbedor.webframework.exception.NoSuchServiceException;

/**
 * 以HTTP请求参数(ServiceId、MethodName及方法的参数)调用服务
 */
public class RequestParamsProcessor implements IRequestProcessor {
	private ServiceContext m_oServiceContext = null;

	private MethodConfig m_oCurrMethodConfig = null;

	private MethodContext m_oCurrMethodContext = null;

	public RequestParamsProcessor(ServiceContext _oServiceContext) {
		m_oServiceContext = _oServiceContext;
	}

	/**
	 * Steps must stay in this order: the validator needs the method config, and the context needs
	 * the service context before execution. If lookup or validation throws, the fields keep the
	 * values of the previous call.
	 */
	public Object excute() throws Throwable {
		String sServiceId = m_oServiceContext.getParameterValue(FrameworkConstants.NAME_PARAMETER_SERVICE_ID);
		String sMethodName = m_oServiceContext.getParameterValue(FrameworkConstants.NAME_PARAMETER_METHOD_NAME);
		m_oCurrMethodConfig = findMethodConfig(sServiceId, sMethodName);
		RequestParmasValidator oValidator = new RequestParmasValidator(m_oServiceContext, m_oCurrMethodConfig);
		m_oCurrMethodContext = oValidator.getMethodContext();
		m_oCurrMethodContext.setServiceContext(m_oServiceContext);
		return WebServiceHelper.execute(m_oCurrMethodConfig, m_oCurrMethodContext);
	}

	/**
	 * 按服务标识和方法名查找方法配置；服务标识不含"_"时加前缀"wcm6_"
	 */
	static MethodConfig findMethodConfig(String _sServiceId, String _sMethodName) {
		// A missing or blank id is rejected as a parameter error before any prefixing.
		if (_sServiceId == null || _sServiceId.trim().length() == 0)
			throw new RequestParmasParseException(I18NMessage.get(RequestParamsProcessor.class,
					"RequestParamsProcessor.label1", "没有传入服务标识(ServiceId)！"));
		String sServiceId = _sServiceId.trim();
		// Any underscore anywhere counts: "role" becomes "wcm6_role", while "wcm6_role" and
		// "my_svc" stay as they are.
		if (sServiceId.indexOf('_') == -1)
			sServiceId = "wcm6_" + sServiceId;
		// The service is checked before the method, so a wrong service id is reported with its
		// config file name.
		if (ServiceConfigHelper.findServiceConfig(sServiceId) == null) {
			throw new NoSuchServiceException(I18NMessage.get(RequestParamsProcessor.class, "RequestParamsProcessor.label2", "服务[")
					+ sServiceId + I18NMessage.get(RequestParamsProcessor.class, "RequestParamsProcessor.label3", "]的配置信息没有找到，是否是文件")
					+ ServiceConfigHelper.getSevicesConfigFileName(sServiceId)
					+ I18NMessage.get(RequestParamsProcessor.class, "RequestParamsProcessor.label4", "不存在!"));
		}
		// A null method name gives the same not-found error as an unknown one. The lookup uses the
		// trimmed name, but the message shows it untrimmed.
		MethodConfig oMethodCfg = _sMethodName == null ? null : ServiceConfigHelper.findMethodConfig(sServiceId, _sMethodName.trim());
		if (oMethodCfg == null) {
			throw new NoSuchServiceException(I18NMessage.get(RequestParamsProcessor.class, "RequestParamsProcessor.label5", "是否在文件[")
					+ ServiceConfigHelper.getSevicesConfigFileName(sServiceId)
					+ I18NMessage.get(RequestParamsProcessor.class, "RequestParamsProcessor.label6", "]中没有定义方法[")
					+ _sMethodName + "]?");
		}
		return oMethodCfg;
	}

	public MethodConfig getCurrentMethodConfig() {
		return m_oCurrMethodConfig;
	}

	public MethodContext getCurrentMethodContext() {
		return m_oCurrMethodContext;
	}
}
