/*
 * Serves a numeric image check: init finds the digit bitmap on the classpath and builds a
 * four-digit VerifyCode with noise level 3, and each request draws a random number, stores it as
 * text in the session under "rand" and streams its BMP image. If setup fails, m_oVerifyCode stays
 * null and requests get 404.
 */
package com.calbedor.weblet.util.verfiycode;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class VerifyCodeServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private final static String SYS_VERIFY_DIGIT = "/digit.24x32.bmp";
	private VerifyCode m_oVerifyCode;
	private Random m_oRandomMake;
	private int m_iDigitLimit;

	public void init() throws ServletException {
		String sFilePath = getDigitImagePath();
		if (sFilePath == null)
			return;
		File oImageFile = new File(sFilePath);
		// A path that names no file on disk leaves the generator unset, so every request answers
		// 404.
		if (!oImageFile.exists())
			return;
		sFilePath = oImageFile.getAbsolutePath();
		int iDigitCount = 4;
		int iNoiseLevel = 3;
		m_oVerifyCode = new VerifyCode(sFilePath, iDigitCount);
		m_oVerifyCode.setNoiseLevel(iNoiseLevel);
		if (m_oVerifyCode.getErrMessage() != null) {
			m_oVerifyCode = null;
			return;
		}
		// Holds ten to the digit count, so four digits give 10000.
		m_iDigitLimit = 1;
		for (int i = 0 ; i < iDigitCount ; ++i)
			m_iDigitLimit *= 10;
		m_oRandomMake = new SecureRandom();
	}

	private String getDigitImagePath() {
		URL url = getClass().getResource(SYS_VERIFY_DIGIT);
		if (url == null) {
			throw new RuntimeException("验证码所需图片源["+SYS_VERIFY_DIGIT+"]在当前应用环境下没有找到！");
		}
		return url.getPath();
	}
	
	public void destroy() {
		m_iDigitLimit = 10000;
		m_oVerifyCode = null;
		m_oRandomMake = null;
	}

	protected void service(HttpServletRequest request, HttpServletResponse response) 
	throws ServletException, IOException {
		response.addHeader("P3P","CP=CAO PSA OUR");
		if (m_oVerifyCode == null) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		int iNumber = makeVerifyNumber();
		// The session is created if absent, and its value is set before the image is written.
		request.getSession(true).setAttribute("rand", String.valueOf(iNumber));
		response.setContentType("image/bmp");
		response.setContentLength(m_oVerifyCode.getCommonSize());
		response.setHeader("Cache-control", "no-cache");
		m_oVerifyCode.writeImageTo(iNumber, response.getOutputStream());
	}

	// Picks a random number and lifts it so it has no leading zero digit.
	private int makeVerifyNumber() {
		// Clearing the sign bit keeps the value non-negative, so the remainder falls in 0 to 9999.
		int iNumber = (m_oRandomMake.nextInt() & 0x7FFFFFFF) % m_iDigitLimit;
		if (iNumber < 0) iNumber = 1;
		// For example, 437 gives 4370, which is below 10000, so 1000 is added to make 1437.
		if ((iNumber * 10) < m_iDigitLimit)
			iNumber += (m_iDigitLimit / 10);
		return iNumber;
	}
}
