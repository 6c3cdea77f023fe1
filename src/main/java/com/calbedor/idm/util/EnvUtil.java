package com.calbedor.idm.util;

public class EnvUtil {

	public static String getJavaEnvInfo() {
		return new StringBuffer(64).append(System.getProperty("java.vendor", "unknown")).append(' ')
				.append(System.getProperty("java.version", "unknown")).append(" (")
				.append(System.getProperty("java.vm.name", "unknown")).append(')').toString();
	}

	public static boolean isJDK15OrHigher() {
		// Before Java 9 the value reads "1.x" ("1.8" gives 8); later ones such as "11" count as
		// higher. A missing property counts as 1.4.
		String version = System.getProperty("java.specification.version", "1.4");
		if (version.startsWith("1.")) {
			return Integer.parseInt(version.substring(2)) >= 5;
		}
		return true;
	}
}
