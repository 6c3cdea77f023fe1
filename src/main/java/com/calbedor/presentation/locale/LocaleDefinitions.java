/*
 * Scans the locale directory under the application root for .properties files and turns each file
 * name, cut at its first dot, into a key such as "presentation_zh_CN". Each key is then parsed
 * into a Locale by splitting the part after the base name on underscores. caculateLocales builds
 * the key-to-Locale map on its first call and keeps it in the instance, so later calls return that
 * same map without rescanning. Parsing expects every key to start with "presentation" followed by
 * one separator character.
 */
package com.calbedor.presentation.locale;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.config.ConfigConstants;
import com.calbedor.infra.util.CMyFilenameFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

final class LocaleDefinitions {
	private final static Logger logger = Logger.getLogger(LocaleDefinitions.class);

	private static final String PROPERTIES_SUFFIX = ".properties";
	private static final String RESOURCE = "locale";
	private static final String BASENAME = "presentation";
	private static final char UNDERSCORE = '_';
	private static final char DOT = '.';
    private Map m_cachedLocales;

	public LocaleDefinitions(){
	}
	
	/**
	 * @return Returns the allLocales.
	 */
	Map caculateLocales() {
		// The directory scan and parsing run only while the cache is empty; a scan that found
		// nothing still leaves an empty map here, so it is not repeated.
		if (this.m_cachedLocales==null){
			List lstLocaleList = this.caculateLocaleDefinitions();
			m_cachedLocales = new HashMap(lstLocaleList.size());
			Locale locObj = null;
			for(int i=0;i<lstLocaleList.size();i++){
				String strLocaleDefTmp = (String)lstLocaleList.get(i);
				locObj = this.createLocale(strLocaleDefTmp);
				m_cachedLocales.put(strLocaleDefTmp,locObj);
			}
		}
		return m_cachedLocales;
	}
	
	/**
	 * Example: "presentation_zh_CN" gives "zh_CN", then language "zh" and country "CN";
	 * "presentation_fr" gives language "fr" with empty country and variant.
	 */
	private Locale createLocale(String baseName){
		String locale_str = "";
		// A key equal in length to the base name is the plain "presentation" file and maps to a
		// Locale with empty language and country, whose toString is "".
		if(BASENAME.length()==baseName.length()){
			return new Locale("", "");
		}
		
		// Skips the base name plus one separator character, whatever that character is.
		locale_str = baseName.substring(BASENAME.length()+1); 
		int idx = locale_str.indexOf(UNDERSCORE);
		if(idx==-1){
			return new Locale(locale_str,"","");
		}
		String language = locale_str.substring(0,idx);
		String last_part = locale_str.substring(idx+1);		
		// Everything after the second underscore becomes the variant, so "en_US_POSIX" yields
		// "en", "US", "POSIX", and further underscores stay inside the variant.
		idx = last_part.indexOf(UNDERSCORE);
		if(idx==-1){
			return new Locale(language,last_part,"");
		}
		String country = last_part.substring(0,idx);
		String variant = last_part.substring(idx+1);
		return new Locale(language,country,variant);
	}

	public static File[] listFiles(String dir, String extension) {
		File parentDir = new File(dir);
		// A bare extension such as "properties" is turned into ".properties" before the filter is
		// built.
		if (extension.charAt(0) != DOT) {
			extension = "." + extension;
		}
		return parentDir.listFiles(new CMyFilenameFilter(extension));
	}

	private List caculateLocaleDefinitions() {
		String strSourceLocation = ConfigConstants.DIR_APPROOT + RESOURCE + File.separatorChar;
		File files[] = listFiles(strSourceLocation, PROPERTIES_SUFFIX);
		// File.listFiles returns null when the path is not a directory or cannot be read; the
		// error is logged and an empty list lets caculateLocales build an empty map.
		if(files == null){
			logger.error(I18NMessage.get(LocaleDefinitions.class, "LocaleDefinitions.label1", "读取多语种资源文件时出错！[访问目录为<")
					+ strSourceLocation
					+ I18NMessage.get(LocaleDefinitions.class, "LocaleDefinitions.label2", ">，要获取的资源文件格式为<*.")
					+ PROPERTIES_SUFFIX + ">]");
			return new ArrayList();
		}
		List lstReturn = new ArrayList(files.length);
		String locale_name = null;
		int idx;
		for (int i = 0; i < files.length; i++) {
			locale_name = files[i].getName();
			// Cuts at the first dot, so "presentation_zh_CN.properties" becomes
			// "presentation_zh_CN".
			idx = locale_name.indexOf('.');
			locale_name = locale_name.substring(0, idx);
			lstReturn.add(locale_name);
		}
		return lstReturn;
	}

}
