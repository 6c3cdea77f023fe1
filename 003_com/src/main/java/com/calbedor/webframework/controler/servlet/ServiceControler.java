/*
 * Serves as the single servlet entry point for business requests. It sets no-cache headers and an
 * XML default type, copies a raw POST body for logged-in users, and builds a ServiceContext. It
 * then picks a processor by whether a ServiceId parameter is present. The result is written as
 * text, turned into a forward or redirect, or, on any Throwable, replaced by an XML fault
 * document. ContextHelper.clear runs in the finally block on every exit, including early returns.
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
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 所有的业务总入口，{@link IRequestProcessor}表示当前请求的处理
 */
public class ServiceControler extends HttpServlet {
	private static Logger logger = Logger.getLogger(ServiceControler.class); 
	private static final long serialVersionUID = -6830625166991280397L;

	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		
		try {
			//响应头中已有SelfDefinedContentType时，不再默认设置为XML
			if(!response.containsHeader("SelfDefinedContentType")) {
				response.setContentType("text/xml;charset=UTF-8");
			}
			response.setHeader("Cache-Control", "no-cache");
			response.setHeader("Pragma", "no-cache");
			response.setDateHeader("Expires", -1);
			response.setDateHeader("max-age", 0);

			String sMethod = request.getMethod();
			
			// Set before any parameter is read, so parameters are decoded with ISO-8859-1, which
			// maps each byte to exactly one character.
			request.setCharacterEncoding("ISO-8859-1"); // 编码
			
			if (logger.isDebugEnabled()) {
				logger.debug("============== service begin! ===========");
			}
			
			// 通过FORMDATA判断，是POST提交过来的正常FORM数据，还是客户端把整个XML放到POST请求中。
			// 如果是正常的FORM数据,数据都通过 parameter 传递
			// 因此在这种情况下,禁止再读流( copyRequestInputStream()方法 )
			String sFormData = request.getHeader("formdata");

			ServiceContext ctx = null;
			InputStream inputStream = null;
			// The body is copied only for a POST whose formdata header is not "1" from a logged-in
			// user. For example, a form POST sending formdata: 1 leaves inputStream null, so the
			// wrapper below receives null and the request stream is never consumed.
			if ("POST".equalsIgnoreCase(sMethod)
					&& !"1".equals(sFormData)
					&& LoginValidatorFactory.createLoginValidator().isLogin(request)) {
				if (logger.isDebugEnabled()) {
					logger.debug("============== copyRequestInputStream... ===========");
				}
				// 重新构建一个字节流提供给程序员操作，不要直接操作request的流
				inputStream = StreamBuddy.copyRequestInputStream(request
						.getInputStream());
				if (logger.isDebugEnabled()) {
					logger.debug("============== copyRequestInputStream end===========");
				}
			}

			ctx = new ServiceContext(request, response);
			// 为ServiceContext设置输入流
			ctx.setInputStreamWrapper(new ServletInputStreamWrapper(inputStream));

			// 取得服务ID值
			String sServiceId = ctx.getParameterValue("ServiceId");

			// Login is checked again even when the copy step already passed it. A request that is
			// not logged in gets the TRSNotLogin header and an empty body under the headers set
			// above.
			if (logger.isDebugEnabled()) {
				logger.debug("============== isLogin... ===========");
			}
			// 验证用户是否登录
			boolean bIsLogined = LoginValidatorFactory
						.createLoginValidator().isLogin(request);

			// 没有登录，设置标识后返回
			if (!bIsLogined) {
				// ajax session过期进行检查
				response.setHeader("TRSNotLogin", "true");
				return;
			}
			if (logger.isDebugEnabled()) {
				logger.debug("============== isLogin end! ===========");
			}

			IRequestProcessor processor = null;
			// A blank ServiceId such as " " counts as absent, so the XML data processor runs with
			// the copied stream, which is null for a GET.
			if (sServiceId != null && (sServiceId.trim()).length() != 0) {
				processor = new RequestParamsProcessor(ctx);
			} else {
				processor = new RequestXMLDataProcessor(ctx, inputStream);
			}
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuffer("============== do[").append(
						processor).append("] begin! ===========").toString());
			}

			// A RedirectObject result leaves before the content type switch and before the writer
			// is opened, so the forward or redirect owns the response.
			Object oResult = processor.excute();
			// 如果oResult为RedirectObject，进行Servlet转向
			if (oResult != null && oResult instanceof RedirectObject) {
				forword((RedirectObject) oResult, request, response);
				return;
			}
			
			// If both flags are set, JSON wins.
			if(ctx.isReturnJSON()) {
				response.setContentType("text/javascript;charset=UTF-8");
			    response.setHeader("ReturnJSON", "true");
			} else if(ctx.isReturnHTML()) {
				response.setContentType("text/html;charset=UTF-8"); 
				response.setHeader("ReturnHTML", "true");
			}
			
			// The writer is obtained only after the final content type is chosen, because the
			// servlet API ignores charset changes once getWriter has been called.
			Writer writer = response.getWriter();
			if (oResult == null) {
				writer.write("");
			} else if (oResult instanceof String) { // 返回的是一xml或json字符串
				writer.write((String) oResult);
			}else{
				// Any result type other than String, such as a Map, is answered with a message
				// naming its class instead of its content.
				writer.write(I18NMessage.get(ServiceControler.class,"ServiceControler.label1",
				"<result>不支持处理的类型[") + oResult.getClass() + "]！</result>");
			}
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuffer("============== do[").append(
						processor).append("] end! ===========").toString());
			}
			
		} catch (Throwable e) {
			// Failures are logged only at debug level; the client sees them through the
			// TRSException header and the fault body.
			logger.debug("Failt to execute", e);
			response.setContentType("text/xml;charset=UTF-8");
			Writer writer = response.getWriter();
			response.setHeader("TRSException", "true");
			// A RuntimeException other than a business exception is unwrapped one level. For
			// example, a RuntimeException wrapping an SQLException is reported as the SQLException
			// with code 5000.
			if (e instanceof RuntimeException && !(e instanceof ServiceInvocationException)) {
				if(e.getCause() != null) {	
					e = (e.getCause() != null) ? e.getCause() : e; 
				}
			}
			// This runs after the step above, so a ServletException exposed by the first unwrap is
			// unwrapped again to its root cause.
			if (e instanceof ServletException) {
				ServletException ex = (ServletException) e; 
				if(ex.getRootCause() != null) {
					e = ex.getRootCause();
				}
			}
			// A business exception supplies its own code and suggestion; the detail is its cause,
			// or the exception itself when there is no cause.
			if (e instanceof ServiceInvocationException) { //业务异常
				ServiceInvocationException sie = (ServiceInvocationException) e;
				writeFault(writer, sie.getErrorCode(), e.getMessage(),
						sie.getCause() != null ? sie.getCause() : sie,
						sie.getSuggestion());
			} else { //非业务异常
				// The code is 5000 unless a CMyException supplies its error number. The empty
				// suggestion still produces an empty suggestion element.
				String sErrCode = "5000";
				if (e instanceof CMyException) {
					sErrCode = String.valueOf(((CMyException) e).getErrNo());
				}
				writeFault(writer,sErrCode,e.getMessage(),e,"");
			} 
			writer.flush();
			writer.close();
		} finally {
			ContextHelper.clear();
		}
	}

	private void forword(RedirectObject ro, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		// A null RedirectObject or target writes nothing, so service returns with an empty
		// response.
		if (ro == null) {
			return;
		}
		String sTarget = ro.getTarget();
		if (sTarget == null) {
			return;
		}
		// External targets go through a client redirect; all others are forwarded inside this web
		// application.
		if (ro.isWithinDomain() == false) {
			try {
				response.sendRedirect(sTarget);
			} catch (IOException e) {
				throw e;
			}
			return;
		}
		RequestDispatcher dispatcher = getServletContext()
				.getRequestDispatcher(sTarget);
		if (dispatcher == null) {
			// This is thrown back into service's catch block and written there as a fault
			// document.
			throw new ServiceInvocationException(
					I18NMessage.get(ServiceControler.class,
							"ServiceControler.label2", "无法获取页面[")
							+ sTarget + "]!");
		}
		try {
			dispatcher.forward(request, response);
		}catch (IOException ex) {
			throw ex;
		}catch (ServletException ex) {
			throw ex;
		} finally {
			// The context is cleared here as well; service clears it again in its own finally
			// block.
			ContextHelper.clear();
		}
	}

	
	private void writeFault(Writer writer, String sErrCode, String sMessage,
			Object oDetail, String suggestion) throws IOException {
		Element root = DocumentHelper.createElement("fault");
		// The code is written both as bare CDATA directly under fault and inside a code child. For
		// example, "5000" gives <fault><![CDATA[5000]]><code><![CDATA[5000]]></code>…
		root.addCDATA(sErrCode);
		if (sErrCode != null) {
			Element eaErrCode = root.addElement("code");
			eaErrCode.addCDATA(sErrCode);
		}
		if (sMessage != null) {
			Element eaMessage = root.addElement("message");
			// Text that CMyString reports as holding CDATA markup is added as escaped text,
			// because CDATA sections cannot nest.
			if(CMyString.containsCDATAStr(sMessage)) {
				eaMessage.addText(sMessage);
			} else {
				eaMessage.addCDATA(sMessage);
			}
		}
		if (oDetail != null) {
			String sDetail = "";
			// A full stack trace is sent only when the configuration allows detailed errors;
			// otherwise the detail is the object's toString, such as
			// "java.lang.IllegalStateException: msg".
			if (oDetail instanceof Throwable && ConfigServer.getServer().isShowDetailErrorInfo()) {
				sDetail = CMyException.getStackTraceText((Throwable) oDetail);
			}else{
				sDetail= oDetail.toString() ;
			}
			Element eaDetail = root.addElement("detail");
			if(CMyString.containsCDATAStr(sDetail)) {
				eaDetail.addText(sDetail);
			} else {
				eaDetail.addCDATA(sDetail);
			}
		}
		if (suggestion != null) {
			Element eaSuggestion = root.addElement("suggestion");
			if(CMyString.containsCDATAStr(suggestion)) {
				eaSuggestion.addText(suggestion);
			} else {
				eaSuggestion.addCDATA(suggestion);
			}
		}
		// Only writes the XML; the caller flushes and closes the writer.
		writer.write(root.asXML());
	}

}
