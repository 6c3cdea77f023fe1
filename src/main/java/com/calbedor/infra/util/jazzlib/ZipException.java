package com.calbedor.infra.util.jazzlib;

import java.io.IOException;

/**
 * This Exception is thrown for Zip specific IOExceptions.
 */

public class ZipException extends IOException {
	/**
	 * Create new ZipException.
	 */
	public ZipException() {
		// Carries no message; as an IOException it can be caught with other I/O errors.
		super();
	}

	/**
	 * Create new ZipException.
	 * 
	 * @param msg
	 *            the message.
	 */
	public ZipException(String msg) {
		// msg becomes the exception message.
		super(msg);
	}
}
