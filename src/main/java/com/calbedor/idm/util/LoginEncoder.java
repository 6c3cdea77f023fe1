package com.calbedor.idm.util;

/**
 * Encodes the login info that the agent keeps in cookies for the automatic login.
 */
public class LoginEncoder {

	private static final String SEPARATOR = "\n";

	public static String encode(String str) {
		return Base64Util.encode(str);
	}

	public static String decode(String str) {
		return Base64Util.decode(str);
	}

	public static String encodeInfo(String userName, String password) {
		// Split at the first line break: the user name must not contain one, the password may. A
		// null password is stored as empty.
		return encode(userName + SEPARATOR + (password == null ? "" : password));
	}

	public static String decodeUser(String info) {
		String plain = decode(info);
		// null for a value that is not Base64 or has no separator.
		if (plain == null || plain.indexOf(SEPARATOR) < 0) {
			return null;
		}
		return plain.substring(0, plain.indexOf(SEPARATOR));
	}

	public static String decodePwd(String info) {
		String plain = decode(info);
		if (plain == null || plain.indexOf(SEPARATOR) < 0) {
			return null;
		}
		return plain.substring(plain.indexOf(SEPARATOR) + 1);
	}
}
