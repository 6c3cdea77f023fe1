/*
 * Passes the raw request body to a new FileUploader and writes the bytes of the returned Result to
 * the response as they are; this code sets no content type or status.
 */
package com.calbedor.bigfile;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 接收上传的数据流，交给FileUploader处理并把结果写回响应。
 */
public class BigFileUploadServlet extends HttpServlet {

	public void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		FileUploader uploader = new FileUploader();
		Result result = uploader.readFileData(request.getInputStream());
		OutputStream os = response.getOutputStream();
		
		os.write(result.toByte());
		
	}

}
