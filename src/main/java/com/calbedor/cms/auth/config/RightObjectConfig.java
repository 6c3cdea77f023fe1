/*
 * Describes one right-object class by name. Setting the class name loads the class and keeps a
 * prototype instance, whose type RightConfigServer uses as its map key. makeNewHostInstance
 * creates fresh instances by reflection for each request.
 */
package com.calbedor.cms.auth.config;

import com.calbedor.cms.auth.domain.IRightObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.config.persistent.IConfigElement;

import org.apache.log4j.Logger;

public class RightObjectConfig implements IConfigElement{
	private static Logger logger = Logger.getLogger(RightObjectConfig.class);
	/**
	 * 子类类型namme
	 */
	private String m_sName = null;

	/**
	 * 类文件的全路径名
	 */
	private String m_sClassName = null;

	private Class m_oObjClass = null;

	private IRightObj m_oRightObject = null;

	public RightObjectConfig() {
	}

	/**
	 * @param name the m_sName to set
	 */
	public void setName(String name) {
		m_sName = name;
	}
	/**
	 * @return the m_sName
	 */
	public String getName() {
		return m_sName;
	}

	/**
	 * @return the m_sClassName
	 */
	public String getClassName() {
		return m_sClassName;
	}

	/**
	 * @param className the m_sClassName to set
	 */
	public void setClassName(String className) {
		// Messages include m_sName, so setName should come first or they show null.
		m_sClassName = className;
		try {
			// An unknown class is rethrown as RuntimeException without being logged, unlike
			// instantiation failures.
			m_oObjClass = Class.forName(m_sClassName);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("["+m_sName+I18NMessage.get(RightObjectConfig.class,"RightObjectConfig.label1","]设置的Class[")+m_sClassName+I18NMessage.get(RightObjectConfig.class,"RightObjectConfig.label2","]无效"),e);
		}
		// The prototype is created immediately, so a class lacking a usable no-argument
		// constructor fails while loading.
		m_oRightObject = makeNewHostInstance();
	}

	/**
	 * Needs setClassName to have run first. It logs, then rethrows instantiation and access
	 * failures as RuntimeException.
	 */
	public IRightObj makeNewHostInstance(){
		try {
			return (IRightObj)m_oObjClass.newInstance();
		} catch (InstantiationException e) {
			logger.error("["+m_sName+I18NMessage.get(RightObjectConfig.class,"RightObjectConfig.label1","]设置的Class[")+m_sClassName+I18NMessage.get(RightObjectConfig.class,"RightObjectConfig.label3","]实例化失败"),e);
			throw new RuntimeException("["+m_sName+I18NMessage.get(RightObjectConfig.class,"RightObjectConfig.label1","]设置的Class[")+m_sClassName+I18NMessage.get(RightObjectConfig.class,"RightObjectConfig.label4","]实例化失败！"),e);
		} catch (IllegalAccessException e) {
			logger.error("["+m_sName+I18NMessage.get(RightObjectConfig.class,"RightObjectConfig.label1","]设置的Class[")+m_sClassName+I18NMessage.get(RightObjectConfig.class,"RightObjectConfig.label5","]无法访问"),e);
			throw new RuntimeException("["+m_sName+I18NMessage.get(RightObjectConfig.class,"RightObjectConfig.label1","]设置的Class[")+m_sClassName+I18NMessage.get(RightObjectConfig.class,"RightObjectConfig.label6","]无法访问！"),e);
		}
	}

	/**
	 * Returns the prototype from setClassName, or null if the class was never set.
	 */
	public IRightObj getRightObject(){
		return m_oRightObject;
	}
}
