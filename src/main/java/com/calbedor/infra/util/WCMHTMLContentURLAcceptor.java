/*
 * Returns true exactly when the media URL contains read_image.jsp or read_file.jsp anywhere in it,
 * and ignores the current page and parent URLs.
 */
package com.calbedor.infra.util;

/**
 * WCM的特定URL处理方式.
 * @Description 接受经由read_image.jsp或read_file.jsp动态读取的URL.
 *
 */
public class WCMHTMLContentURLAcceptor implements IURLAcceptor{
	public boolean accept(String currentPageURL,
			String parentMediaURL, String mediaURL) {
		if (mediaURL.indexOf("read_image.jsp") >= 0){
			return true;
		}else if (mediaURL.indexOf("read_file.jsp") >= 0){
			return true;
		}
		return false;
	}
}
