package com.calbedor.infra.util;

import java.net.URL;

/**
 * 在类路径中查找资源：先用当前线程的类装载器，再用本类的类装载器，最后是系统类装载器
 */
public class Loader {

	public static URL getResource(String _sResource) {
		if (_sResource == null) {
			return null;
		}
		// ClassLoader.getResource takes names without a leading slash, so "/a/b.xml" is looked up
		// as "a/b.xml".
		String sName = _sResource.startsWith("/") ? _sResource.substring(1) : _sResource;
		URL url = null;
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader != null) {
			url = loader.getResource(sName);
		}
		if (url == null && Loader.class.getClassLoader() != null) {
			url = Loader.class.getClassLoader().getResource(sName);
		}
		if (url == null) {
			url = ClassLoader.getSystemResource(sName);
		}
		// This is null when no loader finds the resource.
		return url;
	}
}
