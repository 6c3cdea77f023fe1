package com.calbedor.webframework.xmlserver.server;

import com.calbedor.infra.I18NMessage;
import com.calbedor.webframework.WebServiceHelper;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.context.ServiceContext;
import com.calbedor.webframework.controler.servlet.XMLParamsValidator;
import com.calbedor.webframework.exception.ServiceInvocationException;
import com.calbedor.webframework.xmlserver.parser.StreamBuddy;
import com.calbedor.webframework.xmlserver.parser.XMLParsingInfoHolder;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;

/**
 * 以XML请求数据调用服务：请求体中的每个
 * &lt;post-data&gt;&lt;method type="方法名"&gt;服务标识&lt;/method&gt;&lt;parameters&gt;...&lt;/parameters&gt;&lt;/post-data&gt;
 * 在其参数解析完时执行，多个调用的结果合并为&lt;MultiResult&gt;
 */
public class RequestXMLDataProcessor implements IRequestProcessor, IObserver {
	private static Logger logger = Logger.getLogger(RequestXMLDataProcessor.class);

	private ServiceContext m_oServiceContext = null;

	private InputStream m_oInputStream = null;

	private MethodConfig m_oCurrMethodConfig = null;

	private MethodContext m_oCurrMethodContext = null;

	public RequestXMLDataProcessor(ServiceContext _oServiceContext, InputStream _oInputStream) {
		m_oServiceContext = _oServiceContext;
		m_oInputStream = _oInputStream;
	}

	public Object excute() throws Throwable {
		// With no stream there is nothing to parse, so the call is refused before the parser is
		// created.
		if (m_oInputStream == null) {
			throw new RequestParmasParseException(I18NMessage.get(RequestXMLDataProcessor.class,
					"RequestXMLDataProcessor.label1", "没有传入服务标识(ServiceId)，也没有传入XML请求数据！"));
		}
		// Attached before parsing, so each invocation runs from update() while the document is
		// still being read.
		XMLDataProcessingHandler handler = new XMLDataProcessingHandler();
		handler.attachObserver(this);
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// External general and parameter entities and external DTD loading are switched off, so
		// parsing never opens files or URLs that the request body names.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser parser = factory.newSAXParser();
		parser.parse(StreamBuddy.getInputSource(m_oInputStream, null), handler);
		// Whatever the handler collected from the invocations run during parsing.
		return handler.getResult();
	}

	/**
	 * 一个调用的参数解析完时执行该调用
	 */
	public void update(IObserverable _oNotifyFrom, Object _oArg) {
		XMLDataProcessingHandler handler = (XMLDataProcessingHandler) _oNotifyFrom;
		// Only status 3 triggers execution; every other status change is ignored.
		if (handler.getParsingStatus() != 3)
			return;
		XMLParsingInfoHolder info = handler.getParsingInfo();
		// An invocation without a service id is skipped and gives no result.
		if (info == null || info.getInvocationId() == null)
			return;
		Object oResult = null;
		try {
			// Cleared first so that, if lookup or validation fails, the getters do not report the
			// previous invocation's config or context.
			m_oCurrMethodConfig = null;
			m_oCurrMethodContext = null;
			m_oCurrMethodConfig = RequestParamsProcessor.findMethodConfig(info.getInvocationId(), info.getMethodName());
			XMLParamsValidator oValidator = new XMLParamsValidator(info.getNamedParams(), m_oCurrMethodConfig);
			m_oCurrMethodContext = oValidator.getMethodContext();
			m_oCurrMethodContext.setServiceContext(m_oServiceContext);
			oResult = WebServiceHelper.execute(m_oCurrMethodConfig, m_oCurrMethodContext);
		} catch (ServiceInvocationException e) {
			// Framework exceptions go to the handler unchanged. Anything else is logged and
			// wrapped, keeping its message.
			handler.stopOnParsingError(e);
		} catch (Throwable t) {
			logger.error("Fail to execute[" + info.getInvocationId() + "." + info.getMethodName() + "]", t);
			handler.stopOnParsingError(new ServiceInvocationException(t.getMessage(), t));
		}
		// Always reached; after a failure oResult is null.
		handler.stopOnParsingCompleted(oResult);
	}

	public void clear() {
	}

	public MethodConfig getCurrentMethodConfig() {
		return m_oCurrMethodConfig;
	}

	public MethodContext getCurrentMethodContext() {
		return m_oCurrMethodContext;
	}
}
