/*
 * Handles each service request in one servlet: it sets no-cache and content-type headers, copies
 * the body of logged-in non-form POSTs, wraps the request in a ServiceContext and stops with a
 * not-logged-in header when login fails. It then runs a parameter-based or an XML-body processor,
 * forwards or redirects on a RedirectObject, and otherwise writes the string result. Any throwable
 * becomes an XML fault document, and ContextHelper is cleared when the request ends.
 */
package com.calbedor.webframework.controler.servlet;

import com.calbedor.cms.ContextHelper;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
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
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 服务请求处理Servlet
 * <p>
 * 处理服务请求
 */
public class ServiceControler extends HttpServlet {
	private static final long serialVersionUID = -6830625166991280397L;

	private static Logger logger = Logger.getLogger(ServiceControler.class);

	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		try {
			// A content type is set only when no SelfDefinedContentType header is present; JSON or
			// HTML results replace it later.
			if(!response.containsHeader("SelfDefinedContentType"))//自定义ContentType
				response.setContentType("text/xml;charset=UTF-8");
			// 不缓存任何内容
			response.setHeader("Cache-Control", "no-cache");
			// These headers and the past expiry ask clients and proxies not to cache the response.
			response.setHeader("Pragma", "no-cache");
			response.setDateHeader("Expires", -1);
			response.setDateHeader("max-age", 0);

			// 解析客户端请求参数
			String sRequestType = request.getMethod();
			// Parameters and body are decoded byte-for-byte as ISO-8859-1 from here on.
			request.setCharacterEncoding("ISO-8859-1");

			if(logger.isDebugEnabled()){
				logger.debug("============== service begin! ===========");
			}
			// 从Http请求中获取请求数据流参数
			InputStream in = null;
			if ("POST".equalsIgnoreCase(sRequestType)) {
				String sRequestContentType = CMyString.showNull(request.getContentType());
				if(logger.isDebugEnabled()){
					logger.debug("ContentType: " + sRequestContentType);
				}
				// Only non-form POST bodies of a logged-in caller are copied; form posts are left to the
				// servlet container, which consumes the body when parameters are read.
				if (sRequestContentType.toLowerCase().indexOf(
						"application/x-www-form-urlencoded") == -1
						&& LoginValidatorFactory.createLoginValidator().isLogin(request)) {//已登录用户的非URLEncoded的POST请求

					if(logger.isDebugEnabled()){
						logger.debug("============== copyRequestInputStream... ===========");
					}	
					
					in = StreamBuddy.copyRequestInputStream(request
							.getInputStream());
					
					if(logger.isDebugEnabled()){
						logger.debug("============== copyRequestInputStream end===========");
					}	
				}
			}

			// 初始化请求处理上下文
			ServiceContext context = new ServiceContext(request, response);
			// in stays null for GET, form POSTs and callers not logged in, so the wrapper may hold
			// no stream.
			context.setInputStreamWrapper(new ServletInputStreamWrapper(in));

			// Read before the login check; a non-blank ServiceId later selects the parameter-based
			// processor.
			String sServiceId = context.getParameterValue("ServiceId");
			
			if(logger.isDebugEnabled()){
				logger.debug("============== isLogin... ===========");
			}
			// A new validator is created for this check; with the default validator a successful
			// check also resets ContextHelper to the logged-in user.
			boolean bIsLogin = LoginValidatorFactory.createLoginValidator().isLogin(request);
			if (!bIsLogin) {
				// Not logged in: only the header is set and the body stays empty, while the
				// finally block still clears the context.
				response.setHeader("TRSNotLogin", "true");
				return;
			}
			
			if(logger.isDebugEnabled()){
				logger.debug("============== isLogin end! ===========");
			}
			IRequestProcessor methodValidatorInstance = null;
			// Example: ServiceId=save routes to RequestParamsProcessor; a blank or missing
			// ServiceId routes to RequestXMLDataProcessor with the copied body stream.
			if (sServiceId != null && sServiceId.trim().length() != 0) {
				methodValidatorInstance = new RequestParamsProcessor(context);
			} else {
				methodValidatorInstance = new RequestXMLDataProcessor(context, in);
			}
			
			if(logger.isDebugEnabled()){
				logger.debug("============== do[" + methodValidatorInstance + "] begin! ===========");
			}
			Object result = null;
			result = methodValidatorInstance.excute();
			// A RedirectObject ends the request after the forward or redirect, so no body is
			// written here.
			if (result != null && result instanceof RedirectObject) {
				forword((RedirectObject) result, request, response);
				return;
			}
			// JSON takes precedence over HTML when both flags are set.
			if(context.isReturnJSON()){//返回JSON
				response.setContentType("text/javascript;charset=UTF-8");
				response.setHeader("ReturnJSON", "true");
			}else if(context.isReturnHTML()){//返回HTML
				response.setContentType("text/html;charset=UTF-8");
				response.setHeader("ReturnHTML", "true");
			}
			
			Writer writer = response.getWriter();
			// Null writes an empty body; a result that is not a String writes an error element
			// naming its class.
			if (result == null) {
				writer.write("");
			} else if (result instanceof String) {
				writer.write((String)result);
			} else {
				writer.write(I18NMessage.get(ServiceControler.class,"ServiceControler.label1", "<result>不支持处理的类型[") + result.getClass()
						+ "]！</result>");
			}
			if(logger.isDebugEnabled()){
				logger.debug("============== do[" + methodValidatorInstance + "] end! ===========");
			}
		} catch (Throwable e) {
			// The content type is reset to XML because the fault is written as XML.
			response.setContentType("text/xml;charset=UTF-8");
			Writer writer = response.getWriter();
			response.setHeader("TRSException", "true");
			Throwable error = e;
			// Runtime wrappers other than ServiceInvocationException are unwrapped once to their
			// cause, then a ServletException is unwrapped to its root cause.
			if(error instanceof RuntimeException && !(error instanceof ServiceInvocationException) && error.getCause() != null){
				error = error.getCause() == null ? error : error.getCause();
			}
			if(error instanceof ServletException){
				error = (((ServletException)error).getRootCause() == null) ? error : ((ServletException)error).getRootCause();
			}
			// A ServiceInvocationException keeps its own code and suggestion; other errors use
			// code 5000 unless a CMyException supplies its error number.
			if(error instanceof ServiceInvocationException){
				ServiceInvocationException sie = ((ServiceInvocationException)error);
				writeFault(writer, sie.getErrorCode(), error.getMessage(), (sie.getCause() == null) ? sie : sie.getCause(), sie.getSuggestion());
			}else{
				String errCode = "5000";//错误编号
				if(error instanceof CMyException){
					errCode = String.valueOf(((CMyException)error).getErrNo());
				}
				writeFault(writer, errCode, error.getMessage(), error, "");
			}
			writer.flush();
			writer.close();
		} finally{
			// Clearing here keeps a user context from staying on this thread after the request,
			// whichever path ended it.
			ContextHelper.clear();
		}
	}

	/**
	 * Does nothing when there is no target; an out-of-domain target becomes a client redirect, an
	 * in-domain one a server-side forward through the servlet context.
	 */
	private void forword(RedirectObject rtobj, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		String objURI = null;
		if (rtobj == null || (objURI = rtobj.getTarget()) == null)
			return;
		if (!rtobj.isWithinDomain()) {
			try {
				response.sendRedirect(objURI);
				return;
			} catch (IOException re) {
				throw re;
			}
		} else {
			ServletContext ctx = this.getServletContext();
			RequestDispatcher dispatcher = ctx.getRequestDispatcher(objURI);
			if (dispatcher == null)
				throw new ServiceInvocationException(I18NMessage.get(ServiceControler.class,"ServiceControler.label2", "无法获取页面[") + objURI + "]!");
			try {
				dispatcher.forward(request, response);
			} catch (IOException ioe) {
				throw ioe;
			} catch (ServletException e) {
				throw e;
			} finally{
				// The context is cleared once the forward returns or fails; service clears it
				// again in its own finally.
				ContextHelper.clear();
			}
		}
	}
    /**
     * 拼装错误XML<br>
     * 格式：<br>
     * 	<fault>
     * 		<code><![CDATA[5000]]></code>
     * 		<message><![CDATA[参数验证发生异常]]></message>
     * 		<detail><![CDATA[错误详情]]></detail>
     *        <suggestion>suggestion</suggestion><!-- 错误处理建议 -->
     * 	</fault>
     * @param out
     * @param errorCode
     * @param message
     * @param detail
     * @param suggestion
     */
	private void writeFault(Writer out, String errorCode, String message, Object detail, String suggestion) throws IOException{
		// Builds the fault element in memory and writes it as one XML string; each child part is
		// added only when its value is non-null.
		Element eleFault = DocumentHelper.createElement("fault");
		eleFault.addCDATA(errorCode);
		if(errorCode != null)
			eleFault.addElement("code").addCDATA(errorCode);
		
		if(message != null){
			Element elmMessage = eleFault.addElement("message");
			// When CMyString.containsCDATAStr reports a match the text is added as escaped text
			// instead of a CDATA section.
			if(CMyString.containsCDATAStr(message))
				elmMessage.addText(message);
			else
				elmMessage.addCDATA(message);
		}
		if(detail != null){
			String detailStr = "";
			// Full stack traces are written only when the config server enables detailed error
			// info; otherwise the detail's toString is used.
			if(detail instanceof Throwable && ConfigServer.getServer().isShowDetailErrorInfo()){
				detailStr = CMyException.getStackTraceText((Throwable)detail);
			}else{
				detailStr = detail.toString();
			}
			Element elmDetail = eleFault.addElement("detail");
			if(CMyString.containsCDATAStr(detailStr))
				elmDetail.addText(detailStr);
			else
				elmDetail.addCDATA(detailStr);
			
		}
		if(suggestion != null){
			Element elmSuggestion = eleFault.addElement("suggestion");
			if(CMyString.containsCDATAStr(suggestion))
				elmSuggestion.addText(suggestion);
			else
				elmSuggestion.addCDATA(suggestion);
		}
		out.write(eleFault.asXML());
	}
}
