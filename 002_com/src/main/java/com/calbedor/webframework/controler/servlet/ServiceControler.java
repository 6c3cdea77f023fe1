/*
 * Serves every HTTP method through one service entry point and answers with XML by default, or
 * with JSON or HTML content types when the service context asks for them. After a login check, the
 * request becomes a processor: an XML-body processor when no ServiceId parameter is given, or a
 * request-parameter processor otherwise. A RedirectObject result goes to forword for an external
 * redirect or an in-container forward. Any other result is written to the response. Any throwable
 * is logged with the failing method and its parameters and is answered with a fault document built
 * by writeFault, and ContextHelper is cleared in a finally block.
 */
package com.calbedor.webframework.controler.servlet;

import com.calbedor.cms.ContextHelper;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.IExpectError;
import com.calbedor.infra.persistent.InjectSQLHelper;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.context.ServiceContext;
import com.calbedor.webframework.entity.RedirectObject;
import com.calbedor.webframework.exception.ServiceInvocationException;
import com.calbedor.webframework.xmlserver.parser.ServletInputStreamWrapper;
import com.calbedor.webframework.xmlserver.parser.StreamBuddy;
import com.calbedor.webframework.xmlserver.server.IRequestProcessor;
import com.calbedor.webframework.xmlserver.server.RequestParamsProcessor;
import com.calbedor.webframework.xmlserver.server.RequestXMLDataProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Servlet implementation class ServiceControler
 */
public class ServiceControler extends HttpServlet {
	private static Logger logger = Logger.getLogger(ServiceControler.class);
	private static final long serialVersionUID = -6830625166991280397L;

	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {

		IRequestProcessor processor = null;
		String sServiceId = null;
		ServiceContext oServiceContext = null;
		InputStream reqStream = null;
		try {
			// The XML type is only a default and is skipped when a SelfDefinedContentType header
			// is already present; JSON or HTML results replace it further down.
			if (!response.containsHeader("SelfDefinedContentType")) {// 未自定义ContentType时使用默认值
				response.setContentType("text/xml;charset=UTF-8");
			}
			// These four headers are set before any early return, so even the not-logged-in answer
			// is not cached.
			response.setHeader("Cache-Control", "no-cache");
			response.setHeader("Pragma", "no-cache");
			response.setDateHeader("Expires", -1L);
			response.setDateHeader("max-age", 0L);
			String sMethodName = request.getMethod();
			// The servlet API applies a request encoding only if it is set before parameters or
			// the body are read, so this must come before ServiceContext reads ServiceId.
			request.setCharacterEncoding("ISO-8859-1");
			if (logger.isDebugEnabled()) {
				logger.debug("============== service begin! ===========");
			}
			//判断request的数据是否经过表单转化
			String isFormData = request.getHeader("formdata");
			// The body is copied only for a POST that is not flagged formdata=1 from a logged-in
			// user. In every other case reqStream stays null, and that null reaches the wrapper
			// and the XML processor.
			if ("POST".equalsIgnoreCase(sMethodName) && !"1".equals(isFormData)
					&& LoginValidatorFactory.createLoginValidator().isLogin(request)) {
				// 将 POST 请求的输入流备份到ServiceContext， 以便动态解析请求信息
				if (logger.isDebugEnabled()) {
					logger.debug("============== copyRequestInputStream... ===========");
				}
				reqStream = StreamBuddy.copyRequestInputStream(request.getInputStream());
				if (logger.isDebugEnabled()) {
					logger.debug("============== copyRequestInputStream end===========");
				}
			}
			oServiceContext = new ServiceContext(request, response);
			oServiceContext.setInputStreamWrapper(new ServletInputStreamWrapper(reqStream));
			// 一、由请求信息在中创建处理器
			sServiceId = oServiceContext.getParameterValue("ServiceId");
			// 验证用户是否已登录，如果未登录，返回错误
			if (logger.isDebugEnabled()) {
				logger.debug("============== isLogin... ===========");
			}
			// An unauthenticated request gets only the TRSNotLogin header and an empty body with
			// the status unchanged, so clients must test that header.
			if (!LoginValidatorFactory.createLoginValidator().isLogin(request)) {
				response.setHeader("TRSNotLogin", "true");
				return;
			}
			if (logger.isDebugEnabled()) {
				logger.debug("============== isLogin end! ===========");
			}
			// Trimming inside the test makes a blank ID count as missing and keeps the trimmed
			// value for logging; for example, " abc " becomes "abc" and selects
			// RequestParamsProcessor.
			if ((sServiceId == null) || ((sServiceId = sServiceId.trim()).length() == 0)) { // 当无服务ID提供时，假设为XML格式的数据输入流,该流为原始的request流
				InputStream streamTmp = reqStream;
				processor = new RequestXMLDataProcessor(oServiceContext, streamTmp);
			} else { // 当提供服务ID，假设采用HTTP REQUEST参数方式传参
				processor = new RequestParamsProcessor(oServiceContext);
			}
			// 二、执行处理
			if (logger.isDebugEnabled()) {
				logger.debug("============== do[" + processor + "] begin! ===========");
			}
			Object result = null;
			result = processor.excute();
			// A redirect result bypasses the JSON/HTML headers and writes no body here; forword
			// decides what the client receives.
			if ((result != null) && (result instanceof RedirectObject)) {
				forword((RedirectObject) result, request, response);
				return;
			} else{
				// JSON wins if the context reports both JSON and HTML.
				if(oServiceContext.isReturnJSON()){//json格式
					response.setContentType("text/javascript;charset=UTF-8");
					response.setHeader("ReturnJSON", "true");
				}else if(oServiceContext.isReturnHTML()){//html格式 
					response.setContentType("text/html;charset=UTF-8");
					response.setHeader("ReturnHTML", "true");
				}
				Writer wirter = response.getWriter();
				// A null result still yields a successful empty response with the chosen content
				// type.
				if (result == null) {
					wirter.write("");
				} else if (result instanceof String) {
					wirter.write((String) result);
				} else {
					// A result that is neither null, String nor RedirectObject is reported inside
					// the normal response as a localized result element naming its class, not as a
					// fault.
					wirter.write(
							I18NMessage.get(ServiceControler.class, "ServiceControler.label1", "<result>不支持处理的类型[")
									+ result.getClass() + "]！</result>");
				}
			}
			if (logger.isDebugEnabled()) {
				logger.debug("============== do[" + processor + "] end! ===========");
			}
		} catch (Throwable ex) {
			// The processor is still null when the failure happened before it was built, for
			// example while copying the stream or creating ServiceContext; then only the service
			// ID, possibly null, is logged.
			String sMethodName = null;
			String sParameters = null;
			if (processor != null) {
				MethodConfig oMethodConfig = processor.getCurrentMethodConfig();
				if (oMethodConfig != null) {
					sMethodName = oMethodConfig.getName();
				}
				MethodContext oMethodContext = processor.getCurrentMethodContext();
				if (oMethodContext != null) {
					sParameters = oMethodContext.getValues().toString();
				}
				logger.error("Failt to execute[" + sServiceId + "." + sMethodName + "]Parameters=" + "[" + sParameters
						+ "]" + "User=" + "[" + ContextHelper.getLoginUser() + "]", ex);
			} else {
				logger.error("Failt to execute[" + sServiceId + "]", ex);
			}
			// The content type is reset to XML even if JSON or HTML had been chosen, and
			// TRSException marks the body as a fault.
			response.setContentType("text/xml;charset=utf-8");
			Writer wirter = response.getWriter();
			response.setHeader("TRSException", "true");
			// Only IExpectError exceptions expose their own code and message. All others get code
			// 5000 and a fixed text, so their message never reaches the client.
			if (ex instanceof IExpectError) {
				writeFault(wirter, ((IExpectError) ex).getErrorCode(), ex.getMessage(), null, "");
			} else {
				writeFault(wirter, "5000", "系统错误！请和管理员联系！", null, "");
			}
			wirter.flush();
			wirter.close();
			return;
		} finally {
			// Runs on normal completion, on each early return and after a fault.
			ContextHelper.clear();
		}
	}

	/**
	 * Does nothing when the object or its target is null, and service then returns with no body.
	 * Exceptions thrown here, including ServletException, reach the Throwable catch in service and
	 * become fault responses.
	 */
	private void forword(RedirectObject oRedirectObj, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		String sRedirectUri = null;
		if ((oRedirectObj != null) && ((sRedirectUri = oRedirectObj.getTarget()) != null)) {
			if (!oRedirectObj.isWithinDomain()) {
				try {
					response.sendRedirect(sRedirectUri);
				} catch (IOException ex) {
					throw ex;
				}
				return;
			}
			// An in-domain target is resolved as a context-relative path through the servlet
			// context.
			RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(sRedirectUri);
			if (dispatcher == null) {
				throw new ServiceInvocationException(
						I18NMessage.get(ServiceControler.class, "ServiceControler.label2", "无法获取页面[") + sRedirectUri + "]!");
			}
			try {
				dispatcher.forward(request, response);
			} catch (IOException ex) {
				throw ex;
			} catch (ServletException ex) {
				throw ex;
			} finally {
				// Clears ContextHelper once the forward ends; service clears it again in its own
				// finally block.
				ContextHelper.clear();
			}
			return;
		}
	}

	/**
	 * 当出现系统错误时，输出错误信息到输出流
	 * 
	 * @param _wirter
	 * @param _sCode
	 * @param _sMessage
	 * @param _detail
	 * @param _sSuggestion
	 * @throws IOException
	 */
	private void writeFault(Writer _wirter, String _sCode, String _sMessage, Object _detail, String _sSuggestion)
			throws IOException {
		// Stays false when the config lookup fails, so a broken configuration keeps details
		// hidden.
		boolean bShowDetailInfo = false;
		
		try {
			bShowDetailInfo = "true".equalsIgnoreCase(
					ConfigServer.getServer().getSysConfigValue("SHOW_ERROR_DETAILINFO", "false"));
		} catch (Exception e) {
			logger.error("Fail to get config value[SHOW_ERROR_DETAILINFO]", e);
		}
		
		Element root = DocumentHelper.createElement("fault");
		root.addCDATA(_sCode);
		if (_sCode != null) {
			Element element = root.addElement("code");
			element.addCDATA(_sCode);
		}
		if (_sMessage != null) {
			// 对于非系统显示详细异常信息时，将可能出现的与SQL相关的信息隐藏掉
			if (!bShowDetailInfo && InjectSQLHelper.containsInjectInfoSQL(_sMessage)) {
				_sMessage = "系统出现错误，请和技术运维人员联系!";
			}
			Element element = root.addElement("message");
			// Text that CMyString reports as containing CDATA markup is added as escaped text,
			// because a CDATA section cannot hold its own closing sequence.
			if (CMyString.containsCDATAStr(_sMessage)) {
				element.addText(_sMessage);
			} else {
				element.addCDATA(_sMessage);
			}
		}
		// A Throwable detail becomes a stack trace only if isShowDetailErrorInfo also agrees;
		// otherwise its toString is used. service always passes null here, so its faults carry no
		// detail element.
		if ((_detail != null) && bShowDetailInfo) {
			String sDetail = "";
			if ((_detail instanceof Throwable) && ConfigServer.getServer().isShowDetailErrorInfo()) {
				sDetail = CMyException.getStackTraceText((Throwable) _detail);
			} else {
				sDetail = _detail.toString();
			}
			Element element = root.addElement("detail");

			if (CMyString.containsCDATAStr(sDetail)) {
				element.addText(sDetail);
			} else {
				element.addCDATA(sDetail);
			}
		}
		// service passes an empty string, so its faults always contain an empty suggestion
		// element.
		if (_sSuggestion != null) {
			Element element = root.addElement("suggestion");
			if (CMyString.containsCDATAStr(_sSuggestion)) {
				element.addText(_sSuggestion);
			} else {
				element.addCDATA(_sSuggestion);
			}
		}
		// Writes only the element's markup with no XML declaration; the caller flushes and closes
		// the writer.
		_wirter.write(root.asXML());
	}
}
