package com.calbedor.infra.util;

/**
 * Java 虚拟机内存使用情况
 */
public class CMyMemory {

	private static final long MB = 1024L * 1024;

	/**
	 * 如 "[Memory: Max=1024M, Total=256M, Free=100M, Used=156M]"
	 */
	public static String toMemoryInfo() {
		Runtime runtime = Runtime.getRuntime();
		long lTotal = runtime.totalMemory();
		long lFree = runtime.freeMemory();
		// Used is total minus free, not measured against max. Integer division truncates, so 1.9M
		// shows as 1M.
		return "[Memory: Max=" + runtime.maxMemory() / MB + "M, Total=" + lTotal / MB + "M, Free=" + lFree / MB
				+ "M, Used=" + (lTotal - lFree) / MB + "M]";
	}
}
