/*
 * Checked exception for gateway client failures, holding a message and, optionally, an underlying
 * cause; getErrorMessage returns getMessage().
 */
package com.calbedor.gateway.client;

/**
 * 异常
 */
public class GWException extends Exception {

	private static final long serialVersionUID = 7540944496566818151L;

	public GWException() {

	}

	public GWException(String errorMessage) {

		super(errorMessage);
	}

	public GWException(String errorMessage, Exception e) {

		super(errorMessage, e);
	}

	public String getErrorMessage() {

		return super.getMessage();
	}

}
