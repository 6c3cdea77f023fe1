/*
 * Servlet in front of service-method calls. It sets no-cache headers, buffers a POST body, and
 * then checks either a normal login or, when the AllowNotLogin init parameter is true, an IP,
 * method and user whitelist. It then runs the call through a parameter-based or XML-body
 * processor. A RedirectObject result is redirected or forwarded, and a String is written as the
 * body. Any Throwable is logged to log4j and to the simple log, then answered with a JSON fault
 * through writeError; ContextHelper.clear runs in a finally block on every path.
 */
package com.calbedor.gov.common.servlet;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.IExpectError;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;
import com.calbedor.support.ApplicationProperties;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.context.ServiceContext;
import com.calbedor.webframework.controler.servlet.LoginValidatorFactory;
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

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 服务调用控制器.
 */
public class GovServiceControler extends HttpServlet {
	private static Logger logger = Logger.getLogger(GovServiceControler.class);
	public static boolean RETURN_JSON_ON_FAULT = true; // 缺省异常情况返回JSON
	private static final long serialVersionUID = -6830625166991280396L;

	/**
	 * 处理服务请求：校验登录或白名单，执行服务方法并输出结果
	 */
	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		IRequestProcessor processor = null;
		String sServiceId = null;
		try {
			// A response that already carries the SelfDefinedContentType header keeps its type.
			// Otherwise JSON is the default until a result is written, when the type is set again
			// from the context flags.
			if (!response.containsHeader("SelfDefinedContentType"))// 如果以及定义了contentType就不使用缺省设置
			{
				response.setContentType("application/json;charset=utf-8");
			}
			// Disables caching so every call reaches the service again.
			response.setHeader("Cache-Control", "no-cache");
			response.setHeader("Pragma", "no-cache");
			response.setDateHeader("Expires", -1);
			response.setDateHeader("max-age", 0);
			// 获取请求方法
			String sMethodName = request.getMethod();
			if (logger.isDebugEnabled()) {
				logger.debug("============== service begin! ===========");
			}
			// The body is copied only for POST requests that don't send header formdata=1; for GET
			// or form-data posts reqStream stays null and the wrapper receives null. This copy is
			// the stream the XML processor reads when no ServiceId is given.
			String isFormData = request.getHeader("formdata");
			InputStream reqStream = null;
			if ("POST".equalsIgnoreCase(sMethodName)// 如果是数据流的形式则不需要copy
					&& !"1".equals(isFormData)) {
				if (logger.isDebugEnabled()) {
					logger
							.debug("============== copyRequestInputStream... ===========");
				}
				reqStream = StreamBuddy.copyRequestInputStream(request
						.getInputStream());
				if (logger.isDebugEnabled()) {
					logger
							.debug("============== copyRequestInputStream end===========");
				}
			}
			ServiceContext oServiceContext = new ServiceContext(request,
					response);
			oServiceContext
					.setInputStreamWrapper(new ServletInputStreamWrapper(
							reqStream));
			// the editor centre answers JSON (WCMJSONHelper's ISSUCCESS/MSG/DATA, set up by its providers)
			oServiceContext.setReturnJSON(true);
			// ServiceId is read before authentication because the no-login whitelist check needs
			// it.
			sServiceId = oServiceContext.getParameterValue("ServiceId");
			String sAllowNotLogin = getInitParameter("AllowNotLogin");
			// Only the init value "true" (any case, trimmed) selects no-login mode; any other
			// value, or no value, requires a normal login.
			if (!CMyString.isEmpty(sAllowNotLogin) && Boolean.TRUE.toString().equalsIgnoreCase(sAllowNotLogin.trim())) {
				// On failure validateOnNotLogin has already written the error response, so the
				// method just stops.
				if(!validateOnNotLogin(request, response, sServiceId, oServiceContext.getParameterValue("MethodName"), oServiceContext)) {
					return;
				}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("============== isLogin... ===========");
				}
				if (!LoginValidatorFactory.createLoginValidator().isLogin(
						request)) {
					// A missing login returns an empty body with only this header set, not an
					// error JSON.
					response.setHeader("TRSNotLogin", "true");
					return;
				}
				if (logger.isDebugEnabled()) {
					logger.debug("============== isLogin end! ===========");
				}
			}
			// A null or blank ServiceId means the call is described in the XML request body;
			// otherwise it comes from request parameters. The trimmed value is assigned back, so
			// error logs later show the trimmed id.
			if (sServiceId == null
					|| (sServiceId = sServiceId.trim()).length() == 0) {
				InputStream streamTmp = reqStream;
				processor = new RequestXMLDataProcessor(oServiceContext,
						streamTmp);
			} else {
				processor = new RequestParamsProcessor(oServiceContext);
			}

			if (logger.isDebugEnabled()) {
				logger.debug("============== do[" + processor
						+ "] begin! ===========");
			}
			Object oRetValue = null;

			// Runs the configured service method; the type of the result decides the output below.
			oRetValue = processor.excute();

			// Redirect results skip body writing entirely.
			if (oRetValue != null && (oRetValue instanceof RedirectObject)) {
				forword((RedirectObject) oRetValue, request, response);
				return;
			}

			// setReturnJSON(true) was set earlier, so the JSON branch is taken unless the
			// processor cleared that flag; the HTML branch is reached only then.
			if (oServiceContext.isReturnJSON()) {
				response.setContentType("text/javascript;charset=utf-8");
				response.setHeader("ReturnJSON", "true");
			} else if (oServiceContext.isReturnHTML()) {
				response.setContentType("text/html;charset=utf-8");
				response.setHeader("ReturnHTML", "true");
			}
			Writer wirter = response.getWriter();

			// A null result gives an empty body. A result that is neither null nor a String is not
			// serialized; an error text naming its class is written instead.
			if (oRetValue == null)
				wirter.write("");
			else if (oRetValue instanceof String) {
				wirter.write((String) oRetValue);
			} else
				wirter.write(I18NMessage
						.get(GovServiceControler.class,
								"ServiceControler.label1",
								"<result>不支持处理的类型[")
						+ oRetValue.getClass() + "]！</result>");
			if (logger.isDebugEnabled()) {
				logger.debug("============== do[" + processor
						+ "] end! ===========");
			}
		} catch (Throwable ex) {
			// Once a processor exists, the log names the service, method and parameter values.
			// Failures before that, for instance while copying the stream or building the context,
			// log only the service id, which may still be null.
			if (processor != null) {
				MethodConfig oMethodConfig = processor
						.getCurrentMethodConfig();
				String sMethodName = null;
				if (oMethodConfig != null) {
					sMethodName = oMethodConfig.getName();
				}
				MethodContext oMethodContext = processor
						.getCurrentMethodContext();
				String sParameters = null;
				if (oMethodContext != null && oMethodContext.getValues() != null)
					sParameters = oMethodContext.getValues().toString();
				String logDesc = "Failt to execute["
						+ CMyString.showNull(sServiceId) + "."
						+ sMethodName + "]Parameters=["
						+ CMyString.showNull(sParameters) + "]";
				logger.error(logDesc, ex);
				SimpleLogServer.error(LogConstant.Module.OTHERMODULE.desc, LogUserUtil.getLogUser(), "请求", "请求失败", logDesc, ex);
			} else {
				String logDesc = "Failt to execute["
						+ CMyString.showNull(sServiceId) + "]";
				logger.error(logDesc, ex);
				SimpleLogServer.error(LogConstant.Module.OTHERMODULE.desc, LogUserUtil.getLogUser(), "请求", "请求失败", logDesc, ex);
			}
			// Only exceptions marked IExpectError send their own message to the client; all others
			// get a generic system-error message.
			String sErrorMsg = "系统错误，请和管理员联系！";
			if (ex instanceof IExpectError)
				sErrorMsg = ex.getMessage();
			writeError(response, sErrorMsg);
		} finally { // remove Current context
			// Runs after the early returns too, so no context set for this request stays on the
			// thread.
			ContextHelper.clear();
		}
	}
	// 免登录访问时校验IP白名单、方法白名单和指定用户，并初始化上下文
	private boolean validateOnNotLogin(HttpServletRequest request, HttpServletResponse response, String sServiceId, String sMethodName, ServiceContext oServiceContext) throws IOException {
		// Checks run in a fixed order, and each failure writes a JSON error with its own code: 1
		// no IP whitelist configured, 2 caller IP not listed, 3 no AllowMethod init parameter, 4
		// method not listed, 5 unknown user.
		String sAllowIP = ApplicationProperties.get("opendata.ip.whitelist");
		if(CMyString.isEmpty(sAllowIP)) {
			logger.error("没有设置AllowIP属性");
			writeError(response, "非法访问！[ErrorCode=1]");
			return false;
		}
		if(!CMyString.isAllowIP(sAllowIP.split(","), request.getRemoteAddr())) {
			logger.error("IP[" + request.getRemoteAddr() + "] not allow!");
			writeError(response, "非法访问！[ErrorCode=2]");
			return false;
		}
		String sAllowMethod = this.getInitParameter("AllowMethod");
		if(CMyString.isEmpty(sAllowMethod)) {
			logger.error("没有设置AllowMethod属性");
			writeError(response, "非法访问！[ErrorCode=3]");
			return false;
		}
		// The method whitelist reuses the IP matcher against the text ServiceId.MethodName, e.g.
		// "docService.save". A null ServiceId becomes the text "null" in that string.
		if(!CMyString.isAllowIP(sAllowMethod.split(","), sServiceId + "." + sMethodName)) {
			logger.error("Method[" + sServiceId + "." + sMethodName + "] not allow!");
			writeError(response, "非法访问！[ErrorCode=4]");
			return false;
		}
		// The acting user comes from the CurrUserName parameter and must exist. The request then
		// runs in that user's context, which service clears in its finally block.
		String sCurrUserName = oServiceContext.getParameterValue("CurrUserName");
		User user = User.findByName(sCurrUserName);
		if(user == null) {
			logger.error("User[" + sCurrUserName + "] not exists!");
			writeError(response, "非法访问！[ErrorCode=5]");
			return false;
		}
		ContextHelper.initContext(user);
		return true;
	}
	
	/**
	 * Sets ISSUCCESS false and MSG, marks the response with an exception header and closes the
	 * writer, so nothing more can be written to the body.
	 */
	private void writeError(HttpServletResponse _response, String _sErrorMsg) throws IOException {
		_response.setContentType("application/json;charset=utf-8");
		Writer wirter = _response.getWriter();
		_response.setHeader("TRSException", "true");
		writeFaultForApiJson(wirter, _sErrorMsg, null);
		wirter.flush();
		wirter.close();
	}

	/**
	 * @param oRedirectObj
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws ServletException
	 */
	private void forword(RedirectObject oRedirectObj,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// A null object or null target does nothing and leaves the response body empty.
		String sRedirectUri = null;
		if (oRedirectObj != null
				&& ((sRedirectUri = oRedirectObj.getTarget()) != null)) {
			// Targets outside the web application get a client redirect; in-domain targets are
			// forwarded on the server.
			if (!oRedirectObj.isWithinDomain()) {
				try {
					response.sendRedirect(sRedirectUri);
				} catch (IOException ex) {
					throw ex;
				}
				return;
			}
			RequestDispatcher dispatcher = getServletContext()
					.getRequestDispatcher(sRedirectUri);
			// A missing dispatcher surfaces as ServiceInvocationException, which service's catch
			// block handles like any other failure.
			if (dispatcher == null) {
				throw new ServiceInvocationException(
						I18NMessage.get(
								GovServiceControler.class,
								"ServiceControler.label2",
								"无法获取页面[")
								+ sRedirectUri + "]!");
			}
			try {
				dispatcher.forward(request, response);
			} catch (IOException ex) {
				throw ex;
			} catch (ServletException ex) {
				throw ex;
			} finally {
				// The context is cleared right after forwarding; service clears it again in its
				// own finally block.
				ContextHelper.clear();
			}
			return;
		}
	}

	@Deprecated
	public void writeFault(java.io.Writer _wirter, String _sCode,
			String _sMessage, Object _detail, String _sSuggestion)
			throws java.io.IOException {
		Element root = DocumentHelper.createElement("fault");
		root.addCDATA(_sCode);
		if (_sCode != null) {
			Element element = root.addElement("code");
			element.addCDATA(_sCode);
		}
		if (_sMessage != null) {
			Element element = root.addElement("message");
			// Text that already contains CDATA markup is added as escaped text instead of being
			// wrapped in another CDATA section.
			if (CMyString.containsCDATAStr(_sMessage))
				element.addText(_sMessage);
			else
				element.addCDATA(_sMessage);
		}
		if (_detail != null) {
			String sDetail = "";
			// A stack trace is emitted only for a Throwable detail while the server is set to show
			// detailed errors; otherwise toString is used.
			if ((_detail instanceof Throwable)
					&& ConfigServer.getServer().isShowDetailErrorInfo()) {
				sDetail = CMyException.getStackTraceText((Throwable) _detail);
			} else {
				sDetail = _detail.toString();
			}
			Element element = root.addElement("detail");
			if (CMyString.containsCDATAStr(sDetail))
				element.addText(sDetail);
			else
				element.addCDATA(sDetail);
		}
		if (_sSuggestion != null) {
			Element element = root.addElement("suggestion");
			if (CMyString.containsCDATAStr(_sSuggestion))
				element.addText(_sSuggestion);
			else
				element.addCDATA(_sSuggestion);
		}
		_wirter.write(root.asXML());
	}

	private void writeFaultForJson(java.io.Writer _wirter, String _sCode,
			String _sMessage, Object _detail, String _sSuggestion)
			throws java.io.IOException {
		JSONObject oFaultJson = new JSONObject();
		oFaultJson.put("isSuccess", "false");
		oFaultJson.put("errorCode", _sCode);
		oFaultJson.put("resultMsg", _sMessage);
		oFaultJson.put("status", "-1");
		if (_sCode != null) {
			oFaultJson.put("code", _sCode);
		}
		if (_sMessage != null) {
			oFaultJson.put("message", _sMessage);
		}
		if (_detail != null) {
			String sDetail = "";
			// Unlike the XML variant, a Throwable detail in show-detail mode leaves sDetail empty
			// instead of adding a stack trace.
			if (!(_detail instanceof Throwable)
					|| !ConfigServer.getServer().isShowDetailErrorInfo()) {
				sDetail = _detail.toString();
			}
			if(!sDetail.equals(_sMessage)){//如果detail和message相同，则输出空串
				oFaultJson.put("detail", sDetail);				
			}else{
				oFaultJson.put("detail", "");				
			}			
		}
		if (_sSuggestion != null) {
			oFaultJson.put("suggestion", _sSuggestion);
		}
		_wirter.write(oFaultJson.toString());
	}
	
	// 专门对第三方提供的接口请求报错
	private void writeFaultForApiJson(java.io.Writer _wirter, String _sMessage,
			Object _detail) throws java.io.IOException {
		// Builds the ISSUCCESS/MSG/DATA shape used for third-party callers. A Throwable detail
		// contributes only its message; writeError always passes a null detail.
		JSONObject oFaultJson = new JSONObject();
		oFaultJson.put("ISSUCCESS", false);
		oFaultJson.put("MSG", _sMessage);
		if ((_detail instanceof Throwable)) {
			oFaultJson.put("DATA", ((Throwable) _detail).getMessage());
		} else {
			oFaultJson.put("DATA", _detail);
		}
		_wirter.write(oFaultJson.toString());
	}
}
