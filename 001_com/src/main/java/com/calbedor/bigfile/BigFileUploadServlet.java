/*
 * Answers every HTTP method the same way: the raw request body goes to a new FileUploader, and the
 * bytes of the Result it returns are written unchanged to the response.
 */
package com.calbedor.bigfile;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BigFileUploadServlet extends HttpServlet {

    @Override
    public void service(HttpServletRequest request,
    	HttpServletResponse response) throws ServletException, IOException {

    	FileUploader uploader = new FileUploader();
    	Result result = uploader.readFileData(request.getInputStream());

    	OutputStream output = response.getOutputStream();
    	output.write(result.toByte());
    }
}
