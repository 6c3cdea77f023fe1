package com.calbedor.infra.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the bean files (beans.xml, Spring "beans" documents) of the domain config folders; they
 * are read in folder-name order, a later bean of the same id replacing an earlier one.
 */
public class BeanConfigServer {
	public static final String BEAN_FILE = "beans.xml";

	private static final BeanConfigServer s_oInstance = new BeanConfigServer();

	public static BeanConfigServer getInstance() {
		return s_oInstance;
	}

	/** The full paths of the bean files. */
	public List getBeanConfigCollection() {
		List result = new ArrayList();
		// listFiles returns null when the domain folder is missing or cannot be read. The result
		// is then an empty list.
		File[] dirs = new File(ConfigConstants.getDomainPath()).listFiles();
		if (dirs == null)
			return result;
		// Sorting by path makes the folder-name order fixed. The rule that a later bean of the
		// same id replaces an earlier one depends on this order.
		Arrays.sort(dirs);
		for (int i = 0; i < dirs.length; i++) {
			File file = new File(dirs[i], BEAN_FILE);
			// Plain files and folders without beans.xml are skipped.
			if (file.isFile())
				result.add(file.getAbsolutePath());
		}
		return result;
	}
}
