/*
 * Stand-in for com.jscape.inet.ftp.FtpException of a commercial FTP client library that no registry
 * serves: the error of a failed FTP operation.
 */
package com.jscape.inet.ftp;

public class FtpException extends Exception {

	private static final long serialVersionUID = 1L;

	public FtpException(String message) {
		super(message);
	}

	public FtpException(String message, Throwable cause) {
		super(message, cause);
	}
}
