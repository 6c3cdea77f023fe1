/*
 * Unchecked exception for chart-building failures. ChartOption.validate throws it with a localized
 * message, and TimingChartBuilder.buildChart uses it to wrap a checked CMyException as the cause.
 */
package com.calbedor.components.wcm.stat.domain;

/**
 * <p>Title: 图表构建异常类</p>
 */
public class ChartBuildException extends RuntimeException
{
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
