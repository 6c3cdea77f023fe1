/*
 * Describes a class entry read from XML, with ClassName and Name properties and getBean, which
 * loads that class by name and calls its no-argument constructor. fromXMLFile parses a file and
 * returns the root element's children as entries, in list order.
 */
package com.calbedor.infra.util;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

import java.util.List;

public class CMyClassConfig extends CMyXMLElement {
	public String getClassName() {
		return this.getProperty("ClassName");
	}
	
	public String getName() {
		return this.getProperty("Name");
	}
	
	public String toString() {
		return "Class: " + this.getClassName() + ", Name: " + this.getName();
	}
	public Object getBean() throws WCMException {
		try {
			// An unknown class, an abstract class or one without an accessible no-argument
			// constructor fails here and is rethrown below as WCMException code 10.
			Class _class = Class.forName(this.getClassName());
			return _class.newInstance();
		} catch (Exception e) {
			throw new WCMException(10,
					I18NMessage.get(CMyClassConfig.class, "CMyClassConfig.label1","实例化类[")+this.toString()+I18NMessage.get(CMyClassConfig.class, "CMyClassConfig.label2","]出现异常！请检查相关配置文件"));
		}
	}
	public static CMyClassConfig[] fromXMLFile(String fileName)throws WCMException {
		CMyClassConfig obj = (CMyClassConfig)CMyXMLParser.fileToElement(fileName,CMyClassConfig.class);
		List list = obj.getChildren();
		int size = list.size();
		CMyClassConfig[] configs = new CMyClassConfig[size];
		for (int i=0;i<size;i++)
		{
			// The root element is excluded, and an empty child list yields an empty array.
			configs[i] = (CMyClassConfig)list.get(i);
		}
		return configs;
	}
	
}
