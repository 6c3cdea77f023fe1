package com.calbedor.dev4.jdk16.servlet24;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * 输出响应内容的工具
 */
public class ResponseUtil {

	/**
	 * 以UTF-8输出JSON文本
	 */
	public static void json(HttpServletResponse response, String json)
			throws IOException {
		// The encoding must be set before getWriter is first called, or the writer keeps the
		// container's default charset.
		response.setCharacterEncoding("UTF-8");
		response.setContentType("application/json; charset=UTF-8");
		response.getWriter().write(json == null ? "" : json);
		response.getWriter().flush();
	}

	/**
	 * 以给定的内容类型输出文件内容
	 */
	public static void responseStream(HttpServletResponse response,
			String contentType, File file) throws IOException {
		// The output stream is left open for the container to finish. Only the file stream is
		// closed, even when copying fails.
		response.setContentType(contentType);
		response.setContentLength((int) file.length());
		InputStream is = new FileInputStream(file);
		try {
			OutputStream os = response.getOutputStream();
			byte[] buf = new byte[8192];
			int nRead;
			// Copies in 8 KB chunks, so the whole file is never held in memory.
			while ((nRead = is.read(buf)) != -1) {
				os.write(buf, 0, nRead);
			}
			os.flush();
		} finally {
			is.close();
		}
	}

}
