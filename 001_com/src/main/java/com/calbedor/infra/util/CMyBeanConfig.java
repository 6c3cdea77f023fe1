/*
 * Holds one XML element whose "BeanId" and "Name" properties describe an object to create.
 * fromXMLFile parses a file into a root element of this class and returns each direct child cast
 * to CMyBeanConfig. getBean asks DreamFactory.createObjectById to build the object from the
 * BeanId. Any exception during creation becomes a WCMException with code 10 whose message embeds
 * toString().
 */
package com.calbedor.infra.util;

import com.calbedor.DreamFactory;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

import java.util.List;

/**
 * 基于XML配置的类，通过getBean方法返回一个类的实例<br>
 */

public class CMyBeanConfig extends CMyXMLElement {
	/** 返回类名或Bean的ID*/
	public String getBeanId() {
		return getProperty("BeanId");
	}

	/** Bean类的描述名称	 */
	public String getName() {
		return getProperty("Name");
	}

	public String toString() {
		return "Class: " + getBeanId() + ", Name: " + getName();
	}

	/** 生成BeanId指定的Bean实例	 */
	public Object getBean() throws WCMException {
		Object returnObj = null;
		try {
			// The BeanId is passed unchanged to DreamFactory, so its meaning depends on that
			// factory rather than on a Java class name.
			returnObj = DreamFactory.createObjectById(getBeanId());
		} catch (Exception ex) {
			returnObj = null;
			throw new WCMException(10,I18NMessage.get(CMyBeanConfig.class,"CMyBeanConfig.label1","实例化类[")
					+ toString() + I18NMessage.get(CMyBeanConfig.class,"CMyBeanConfig.label2","]出现异常！请检查相关配置文件"));
		}
		return returnObj;
	}

	/** 从XML配置文件中生成CMyBeanConfig对象 	 */
	public static CMyBeanConfig[] fromXMLFile(String _sXMLFile)
			throws WCMException {
		CMyBeanConfig currConfig = (CMyBeanConfig) CMyXMLParser
				.fileToElement(_sXMLFile, CMyBeanConfig.class);
		List lChildren = currConfig.getChildren();
		int nCount = lChildren.size();

		// Only the root's direct children become configs. A root with no children gives an empty
		// array, not null.
		CMyBeanConfig[] arConfigs = new CMyBeanConfig[nCount];
		for (int i=0; i < nCount; i++)
			arConfigs[i] = (CMyBeanConfig) lChildren.get(i);
		return arConfigs;
	}
}
