package com.calbedor.infra.config;

import java.io.File;
import java.net.URL;

/**
 * Where the program finds its settings: DIR_APPROOT is the class-path folder that holds
 * TRSWCMApp.ini (WEB-INF/classes/ in the web application), the config tree is its trsconfig/
 * folder, with one domain/<package>/config.xml per part.
 */
public class ConfigConstants {
	public static final String INI_FILENAME = "TRSWCMApp.ini";

	public static final String CONFIG_DIR = "trsconfig";

	public static final String DOMAIN_DIR = "domain";

	/**
	 * The root is worked out once when the class loads. Moving TRSWCMApp.ini afterwards has no
	 * effect.
	 */
	public static final String DIR_APPROOT = findAppRoot();

	private static String findAppRoot() {
		URL url = ConfigConstants.class.getClassLoader().getResource(INI_FILENAME);
		// If the ini is missing or not a plain file (for example inside a jar), the root is "".
		// All config paths then become relative to the working directory.
		if (url == null || !"file".equals(url.getProtocol())) {
			return "";
		}
		try {
			// toURI decodes escapes such as %20 in the path. The fallback uses the raw URL path
			// when the conversion fails.
			return new File(url.toURI()).getParentFile().getAbsolutePath() + File.separatorChar;
		} catch (Exception e) {
			return new File(url.getPath()).getParentFile().getAbsolutePath() + File.separatorChar;
		}
	}

	public static String getConfigRootPath() {
		return DIR_APPROOT + CONFIG_DIR + File.separatorChar;
	}

	public static String getDomainPath() {
		return getConfigRootPath() + DOMAIN_DIR + File.separatorChar;
	}
}
