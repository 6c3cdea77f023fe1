package com.calbedor.infra.config.domain;

import com.calbedor.infra.config.ConfigConstants;

import java.io.File;
import java.util.ArrayList;

/**
 * The folders the settings are read from. In the application it is the application root (the
 * class folder holding TRSWCMApp.ini); run from a development environment (RUN_IN_ECLISPE, as the
 * test bases set it) every class folder of the class path counts, so each module's trsconfig tree
 * is read.
 */
public class ConfigHelper {
	/**
	 * Read on every call, so a change takes effect at the next lookup.
	 */
	public static boolean RUN_IN_ECLISPE = false;

	/** The class folders, each ending with the separator. */
	public static ArrayList<String> getClassPaths() {
		ArrayList<String> result = new ArrayList<String>();
		if (!RUN_IN_ECLISPE) {
			result.add(ConfigConstants.DIR_APPROOT);
			return result;
		}
		// Jars and missing entries are not folders and are skipped. An empty class path gives an
		// empty list.
		String[] paths = System.getProperty("java.class.path", "").split(File.pathSeparator);
		for (int i = 0; i < paths.length; i++) {
			File file = new File(paths[i]);
			if (!file.isDirectory())
				continue;
			String sPath = file.getAbsolutePath();
			// An absolute path ends with the separator only for a file-system root, so one is
			// added otherwise.
			result.add(sPath.endsWith(File.separator) ? sPath : sPath + File.separator);
		}
		return result;
	}

	/** The config roots (trsconfig/ of each class folder that has one), each ending with the separator. */
	public static ArrayList<String> getServiceConfigPaths() {
		ArrayList<String> result = new ArrayList<String>();
		ArrayList<String> classPaths = getClassPaths();
		for (int i = 0; i < classPaths.size(); i++) {
			// Class folders without a trsconfig folder are left out, so the result may be empty.
			File dir = new File(classPaths.get(i), ConfigConstants.CONFIG_DIR);
			if (dir.isDirectory())
				result.add(dir.getAbsolutePath() + File.separator);
		}
		return result;
	}
}
