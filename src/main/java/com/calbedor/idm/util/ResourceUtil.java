package com.calbedor.idm.util;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

public class ResourceUtil {

	/**
	 * @return the file system path of a class path resource, or null when it is missing or not a
	 *         plain file (for example inside a jar)
	 */
	public static String getFullPath(Class clazz, String resourceName) {
		URL url = clazz.getResource(resourceName);
		// Only file: URLs map to a path; jar: and other URLs give null.
		if (url == null || !"file".equals(url.getProtocol())) {
			return null;
		}
		try {
			return new File(url.toURI()).getAbsolutePath();
		} catch (URISyntaxException e) {
			// Falls back to the raw URL path, which may keep %-escapes such as %20.
			return url.getPath();
		}
	}
}
