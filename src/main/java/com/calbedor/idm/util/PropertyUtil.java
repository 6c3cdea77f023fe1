package com.calbedor.idm.util;

import com.calbedor.idm.exception.FileReadException;
import com.calbedor.idm.exception.NoSuchFileException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads settings; blank values count as missing and give the default.
 */
public class PropertyUtil {

	public static Properties assertAndLoadFromResource(Class clazz, String resourceName)
			throws NoSuchFileException, FileReadException {
		// A name starting with / is found from the class path root, otherwise relative to the
		// package of clazz.
		InputStream in = clazz.getResourceAsStream(resourceName);
		if (in == null) {
			throw new NoSuchFileException("resource not found in classpath: " + resourceName);
		}
		Properties props = new Properties();
		try {
			props.load(in);
		} catch (IOException e) {
			throw new FileReadException("fail to read resource: " + resourceName, e);
		} finally {
			// Closed in finally so a read failure does not leave the stream open; a close failure
			// cannot change the result and is ignored.
			try {
				in.close();
			} catch (IOException e) {
				// ignore
			}
		}
		return props;
	}

	public static String getTrimString(Properties props, String key, String defValue) {
		if (props == null) {
			return defValue;
		}
		String value = props.getProperty(key);
		if (value == null || value.trim().length() == 0) {
			return defValue;
		}
		return value.trim();
	}

	public static int getPropertyAsInt(Properties props, String key, int defValue) {
		String value = getTrimString(props, key, null);
		if (value == null) {
			return defValue;
		}
		try {
			// A non-integer such as "10s", or a value beyond the int range, gives the default.
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	public static boolean getPropertyAsBool(Properties props, String key, boolean defValue) {
		String value = getTrimString(props, key, null);
		if (value == null) {
			return defValue;
		}
		// Any set value that is not a true word gives false, not the default; the default is used
		// only when missing or blank.
		return StringHelper.parseBoolean(value);
	}

	public static String[] getPropertyAsStrAry(Properties props, String key, String delim) {
		return StringHelper.split(getTrimString(props, key, null), delim);
	}
}
