package com.calbedor.idm.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URL encoding, UTF-8 unless a charset is named
 */
public class UrlUtil {

	/**
	 * Form encoding: a space becomes "+", and decode turns "+" back into a space. Null in gives
	 * null out.
	 */
	public static String encode(String str) {
		return encode(str, "UTF-8");
	}

	public static String encode(String str, String charset) {
		if (str == null) {
			return null;
		}
		try {
			return URLEncoder.encode(str, charset);
		} catch (UnsupportedEncodingException e) {
			// An unknown charset name surfaces as an unchecked IllegalArgumentException.
			throw new IllegalArgumentException("unsupported charset: " + charset, e);
		}
	}

	public static String decode(String str) {
		return decode(str, "UTF-8");
	}

	public static String decode(String str, String charset) {
		if (str == null) {
			return null;
		}
		try {
			return URLDecoder.decode(str, charset);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException("unsupported charset: " + charset, e);
		}
	}
}
