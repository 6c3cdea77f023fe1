/*
 * Describes a bean entry read from XML, with BeanId and Name properties and getBean, which has
 * DreamFactory create the object by that id. fromXMLFile parses a whole file and returns the root
 * element's children as entries, in list order.
 */
package com.calbedor.infra.util;

import com.calbedor.DreamFactory;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

import java.util.List;

public class CMyBeanConfig extends CMyXMLElement {
	public String getBeanId() {
		return this.getProperty("BeanId");
	}

	public String getName() {
		return this.getProperty("Name");
	}

	public String toString() {
		return "Class: " + this.getBeanId() + ", Name: " + this.getName();
	}

	public Object getBean() throws WCMException {
		try {
			return com.calbedor.DreamFactory.createObjectById(this.getBeanId());
		} catch (Exception e) {
			// Any creation failure becomes WCMException code 10, whose message wraps toString
			// between two localized labels that fall back to the Chinese text given.
			throw new WCMException(10,
					I18NMessage.get(CMyBeanConfig.class, "CMyBeanConfig.label1","实例化类[")
							+ this.toString()
							+ I18NMessage.get(CMyBeanConfig.class, "CMyBeanConfig.label2","]出现异常！请检查相关配置文件"));
		}
	}

	public static CMyBeanConfig[] fromXMLFile(String fileName)
			throws WCMException {
		CMyBeanConfig obj = (CMyBeanConfig) CMyXMLParser.fileToElement(
				fileName, CMyBeanConfig.class);
		List list = obj.getChildren();
		int size = list.size();
		CMyBeanConfig[] configs = new CMyBeanConfig[size];
		for (int i = 0; i < size; i++) {
			// Each child is cast, so a child of another element type throws ClassCastException;
			// the root itself is never returned.
			configs[i] = (CMyBeanConfig) list.get(i);
		}
		return configs;
	}

}
