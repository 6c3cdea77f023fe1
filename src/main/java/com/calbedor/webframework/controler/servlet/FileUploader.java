/*
 * Accepts a raw request body as an uploaded file from a logged-in user, stores it under a
 * server-generated path and answers with an XML result that holds only the stored file's name.
 * service sets no-cache headers and checks the login first. It then checks the extension sent in
 * the FileExt header, asks FilesMan for the next path keyed by the FileFlag header and that
 * extension, and writes the bytes there. Any Throwable is turned into an XML fault document by
 * writeFault, with a marker header set. ContextHelper.clear runs in finally on every exit path.
 */
package com.calbedor.webframework.controler.servlet;

import com.calbedor.cms.ContextHelper;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.file.FileUploadHelper;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyFileX;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.exception.ServiceInvocationException;
import com.calbedor.webframework.xmlserver.parser.StreamBuddy;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 文件上传Servlet。不需要提供参数等。直接将文件以流的形式Post到此Servlet。
 */
public class FileUploader extends HttpServlet {

	private static final long serialVersionUID = -6116748461001338662L;
	/**
	 * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		try {
			// The XML content type is applied only when the response does not already carry the
			// SelfDefinedContentType header.
			if(!response.containsHeader("SelfDefinedContentType")) {
				response.setContentType("text/xml;charset=UTF-8");
			}
			response.setHeader("Cache-Control", "no-cache");
			response.setHeader("Pragma", "no-cache");
			response.setDateHeader("Expires", -1);
			response.setDateHeader("max-age", 0);
			request.setCharacterEncoding("ISO-8859-1");
			
			boolean bIsLogined = LoginValidatorFactory
					.createLoginValidator().isLogin(request);

			// An unauthenticated caller gets only a marker header and an empty body, not a fault
			// document.
			if (!bIsLogined) {
				response.setHeader("TRSNotLogin", "true");
				return;
			}
			
			// The whole body is buffered in memory before the extension header is checked.
			byte[] input = StreamBuddy.readFromInputStream(request
					.getInputStream());
			
			String clientFilePath = null;
			
			// 取得上传的文件的文件后缀
			String fileExt = request.getHeader("FileExt");
			// A rejected extension throws, and the message with the offending suffix is reported
			// through the catch block below.
			if (FileUploadHelper.isForbidFileExt(fileExt)) {
				throw new WCMException("不允许的文件后缀[" + fileExt + "]");
			}
			String FileFlag = request.getHeader("FileFlag"); // 此参数一般用于区分不同用户的上传，只需保证不同即可。

			if (CMyString.isEmpty(FileFlag)) {
				// Without a flag, all such uploads share the same default key when FilesMan
				// generates the path.
				FileFlag = "U0";
			}

			// 保存被传的文件
			FilesMan filesman = FilesMan.getFilesMan();
			String filePathName = filesman.getNextFilePathName(FileFlag,
					fileExt);

			CMyFileX.writeFile(filePathName, input);
			// Applied first with '/' and then with '\\' so that both separator styles are removed
			// from the returned name.
			clientFilePath = CMyFile.extractFileName(filePathName, "/");
			clientFilePath = CMyFile.extractFileName(clientFilePath, "\\");
			
			Object oResult = clientFilePath;
			
			Writer writer = response.getWriter();
			// A null result gives an empty body and a String gives a ShowName element inside
			// result. Any other type gives a localized error text naming its class.
			if(oResult == null) {
				writer.write("");
			} else if(oResult instanceof String) {
				writer.write("<result><ShowName><![CDATA[" + CMyString.encodeForCDATA((String)oResult) + "]]></ShowName></result>");
			} else {
				writer.write(I18NMessage.get(FileUploader.class,"FileUploader.label1",
								"<result>不支持处理的类型[") + oResult.getClass() + "]!</result>");
			}
		} catch (Throwable e) {
			response.setContentType("text/xml;charset=UTF-8");
			Writer writer = response.getWriter();
			response.setHeader("TRSException", "true");
			// Runtime exceptions other than ServiceInvocationException are unwrapped one level to
			// their cause, so the fault reports the underlying failure.
			if (e instanceof RuntimeException && !(e instanceof ServiceInvocationException)) {
				if(e.getCause() != null) {	
					e = (e.getCause() != null) ? e.getCause() : e; 
				}
			} 
			if (e instanceof ServiceInvocationException) {
				ServiceInvocationException sie = (ServiceInvocationException) e;
				// Business exceptions supply their own error code and suggestion, and the detail
				// is the cause when there is one.
				writeFault(writer, sie.getErrorCode(), e.getMessage(),
						sie.getCause() != null ? sie.getCause() : sie,
						sie.getSuggestion());
			} else { //非业务异常
				// All other failures share code 5000 and an empty suggestion.
				writeFault(writer,"5000",e.getMessage(),e,"");
			} 
			writer.flush();
			writer.close();
		} finally {
			ContextHelper.clear();
		}
	}

	/**
	 * Builds a fault element with optional code, message, detail and suggestion children and
	 * writes it as one XML string. Each text goes into CDATA unless it already contains a CDATA
	 * marker; such text is added as plain text, which dom4j escapes. For a Throwable, the detail
	 * is its toString followed by its stack trace.
	 */
	private void writeFault(Writer writer, String sErrCode, String sMessage,
			Object oDetail, String suggestion) throws IOException {
		Element root = DocumentHelper.createElement("fault");	
		root.addCDATA(sErrCode);
		if (sErrCode != null) {
			Element eaErrCode = root.addElement("code");
			eaErrCode.addCDATA(sErrCode);
		}
		if (sMessage != null) {
			Element eaMessage = root.addElement("message");
			if(CMyString.containsCDATAStr(sMessage)) {
				eaMessage.addText(sMessage);
			} else {
				eaMessage.addCDATA(sMessage);
			}
		}
		if (oDetail != null) {
			String sDetail = oDetail.toString();
			if (oDetail instanceof Throwable) {
				sDetail += CMyException.getStackTraceText((Throwable) oDetail);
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
		writer.write(root.asXML());
	}
}
