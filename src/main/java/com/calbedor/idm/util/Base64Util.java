package com.calbedor.idm.util;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

import org.apache.log4j.Logger;

/**
 * Base64 for the agent's URL parameters, headers and packets. Strings are taken as UTF-8 unless a
 * charset is named; decoding returns null for a value that is not Base64.
 */
public class Base64Util {
	private static final Logger LOG = Logger.getLogger(Base64Util.class);

	private static final String DEFAULT_CHARSET = "UTF-8";

	/**
	 * Standard alphabet with '=' padding and no line breaks.
	 */
	public static String encode(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		return Base64.getEncoder().encodeToString(bytes);
	}

	public static String encode(String str) {
		return encode(str, DEFAULT_CHARSET);
	}

	public static String encode(String str, String charset) {
		if (str == null) {
			return null;
		}
		try {
			return encode(str.getBytes(charset));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException("unsupported charset: " + charset, e);
		}
	}

	public static byte[] decodeBytes(String str) {
		if (str == null) {
			return null;
		}
		try {
			// The MIME decoder skips line breaks and other characters outside the alphabet, so
			// wrapped values decode; wrong padding still throws and gives null.
			return Base64.getMimeDecoder().decode(str.trim());
		} catch (IllegalArgumentException e) {
			LOG.warn("not a base64 value: " + str);
			return null;
		}
	}

	public static String decode(String str) {
		return decode(str, DEFAULT_CHARSET);
	}

	public static String decode(String str, String charset) {
		byte[] bytes = decodeBytes(str);
		if (bytes == null) {
			return null;
		}
		try {
			// A blank charset falls back to UTF-8 here; encode(str, charset) has no such fallback.
			return new String(bytes, StringHelper.isEmpty(charset) ? DEFAULT_CHARSET : charset);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException("unsupported charset: " + charset, e);
		}
	}

	/**
	 * whether the value consists of Base64 characters with correct length and padding
	 */
	public static boolean isBase64Encoded(String str) {
		if (StringHelper.isEmpty(str)) {
			return false;
		}
		String s = str.trim();
		// Stricter than decodeBytes: line breaks inside or URL-safe '-' and '_' fail. E.g. "abcd"
		// passes, "abc" fails on length, "ab=c" fails because '=' is only allowed at the end.
		return s.length() % 4 == 0 && s.matches("[A-Za-z0-9+/]*={0,2}");
	}
}
