/*
 * Serves messages from one properties file chosen by language and country suffixes, which this
 * servlet listener can set from context init parameters. Fills {0},{1} placeholders from the
 * arguments.
 */
package com.calbedor.support;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * 国际化消息资源处理类。<br>
 * {@link AbstractProperties}
 *
 */
public class I18NMessageProperties extends AbstractProperties implements
		ServletContextListener {
	private static AbstractProperties instance;
	private static String lang = "_zh";
	private static String country = "_CN";

	/**
	 * With the default suffixes the name is i18nmessage/i18nmessage_zh_CN.properties. It is read
	 * only at the first lookup, so contextInitialized must run before then.
	 */
	String[] getPropertyFileNames() {
		return new String[] { "i18nmessage" + File.separator + "i18nmessage"
				+ lang + country + ".properties" };
	}

	private static synchronized AbstractProperties getInstance() {
		if (instance == null) {
			instance = new I18NMessageProperties();
		}
		return instance;
	}

	public static String get(String _nKey, Object... args) {
		String raw = getInstance().getValue(_nKey);
		try {
			// Properties reads bytes as ISO-8859-1, so re-encoding with it and then decoding as
			// UTF-8 recovers UTF-8 text.
			return MessageFormat.format(new String(raw.getBytes("ISO-8859-1"),
					"UTF-8"), args);
		} catch (UnsupportedEncodingException e) {
		}
		return "";
	}

	public void contextInitialized(ServletContextEvent sce) {
		String sLang = sce.getServletContext().getInitParameter("language");
		String sCountry = sce.getServletContext().getInitParameter("country");
		// A missing parameter keeps the current suffix, and a given value such as en becomes _en.
		if (sLang != null) {
			lang = "_" + sLang;
		}
		if (sCountry != null) {
			country = "_" + sCountry;
		}
	}

	public void contextDestroyed(ServletContextEvent sce) {
	}
}
