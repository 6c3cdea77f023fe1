/*
 * Stand-in for the gateway server's client layer (com.calbedor.cis4, another product's code that no
 * registry serves): only the members the gateway client (012/013_client) calls. See README, part gateway.
 */
package com.calbedor.cis4.util;

/**
 * Checked error of a gateway call (no answer, or the gateway refused).
 */
public class ExceptionUtil extends Exception {

	public ExceptionUtil(String _sMessage) {
		super(_sMessage);
	}

	public ExceptionUtil(String _sMessage, Throwable _cause) {
		super(_sMessage, _cause);
	}
}
