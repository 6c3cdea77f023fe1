package com.calbedor.infra.util.jazzlib;

/**
 * This exception gets thrown when errors during decompression happen.
 */

public class DataFormatException extends Exception {
	/**
	 * Create a new DataFormatException.
	 */
	public DataFormatException() {
		// Carries no message.
		super();
	}

	/**
	 * Create a new DataFormatException.
	 * 
	 * @param s
	 *            the message.
	 */
	public DataFormatException(String s) {
		// s becomes the exception message.
		super(s);
	}
}
