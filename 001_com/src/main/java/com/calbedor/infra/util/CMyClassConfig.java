/*
 * Holds one XML element whose "ClassName" and "Name" properties describe a class to instantiate.
 * fromXMLFile parses a file into a root element of this class and returns each direct child cast
 * to CMyClassConfig. getBean loads the class by name and calls its no-argument constructor through
 * reflection. Any exception from loading or constructing becomes a WCMException with code 10 whose
 * message embeds toString().
 */
package com.calbedor.infra.util;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

import java.util.List;

/**
 * 基于XML配置的类，通过getBean方法返回一个类的实例<br>
 */

public class CMyClassConfig extends CMyXMLElement {
	/** 返回类名 */
	public String getClassName() {
		return getProperty("ClassName");
	}

	/** 描述 */
	public String getName() {
		return getProperty("Name");
	}

	public String toString() {
		return "Class: " + getClassName() + ", Name: " + getName();
	}

	/** 生成ClassName指定的Bean实例 */
	public Object getBean() throws WCMException {
		Object returnObj = null;
		try {
			// The class is resolved with Class.forName, so ClassName must be a fully qualified
			// name visible to this class's loader.
			Class currClass = Class.forName(getClassName());
			// newInstance needs an accessible no-argument constructor, otherwise an exception
			// reaches the catch below.
			returnObj = currClass.newInstance();
		} catch (Exception ex) {
			returnObj = null;
			throw new WCMException(10, I18NMessage.get(CMyClassConfig.class,"CMyClassConfig.label1","实例化类[")
					+ toString() + I18NMessage.get(CMyClassConfig.class,"CMyClassConfig.label2","]出现异常！请检查相关配置文件"));
		}
		return returnObj;
	}

	/** 从XML配置文件中生成CMyClassConfig对象 */
	public static CMyClassConfig[] fromXMLFile(String _sXMLFile)
			throws WCMException {
		CMyClassConfig currConfig = (CMyClassConfig) CMyXMLParser
				.fileToElement(_sXMLFile, CMyClassConfig.class);
		List lChildren = currConfig.getChildren();
		int nCount = lChildren.size();

		// An element without children yields an empty array.
		CMyClassConfig[] arConfigs = new CMyClassConfig[nCount];
		for (int i = 0; i < nCount; i++)
			arConfigs[i] = (CMyClassConfig) lChildren.get(i);
		return arConfigs;
	}

}
