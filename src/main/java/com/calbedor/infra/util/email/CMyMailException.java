/*
 * Mail error type extending CMyException, created either with code 1100 or with a message.
 */
package com.calbedor.infra.util.email;

import com.calbedor.infra.util.CMyException;

public class CMyMailException extends CMyException {
	public CMyMailException() {
		super(1100);
	}
	
	public CMyMailException(String text) {
		super(text);
	}
}
