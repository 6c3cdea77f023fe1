package com.calbedor.infra.persistent.db;

/**
 * The password of a database connection setting as the driver needs it. The settings shipped
 * here hold the password as written, so it is passed on unchanged.
 */
public class ConnectPasswordEncrypter {
	/**
	 * Returns the argument unchanged, null included.
	 */
	public static String deEncrypt(String _sPassword) {
		return _sPassword;
	}
}
