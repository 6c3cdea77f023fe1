/*
 * Unchecked exception for invalid chart settings, thrown for example by ChartOption.validate; each
 * constructor passes its message and cause straight to RuntimeException.
 */
package com.calbedor.components.wcm.stat.domain;

public class ChartBuildException extends RuntimeException {
	private static final long serialVersionUID = 4360361344146148196L;

	public ChartBuildException() {
		super();
	}

	public ChartBuildException(String message) {
		super(message);
	}

	public ChartBuildException(Throwable cause) {
		super(cause);
	}

	public ChartBuildException(String message, Throwable cause) {
		super(message, cause);
	}
}
