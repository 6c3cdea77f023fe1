package com.calbedor.idm.util;

import javax.servlet.http.HttpServletResponse;

/**
 * Lets browsers keep the agent's cookies when the application runs in a frame of another site.
 */
public class P3PUtil {

	public static void accept3rdPartyCookie(HttpServletResponse resp) {
		// A compact P3P policy; browsers that enforce P3P need it to keep cookies set inside a
		// frame.
		resp.setHeader("P3P", "CP=\"CURa ADMa DEVa PSAo PSDo OUR BUS UNI PUR INT DEM STA PRE COM NAV OTC NOI DSP COR\"");
	}
}
