/*
 * Describes one right-host class by name. Setting the class name loads the class and keeps one
 * prototype instance, whose type RightConfigServer uses as the map key. makeNewHostInstance then
 * builds further instances by reflection.
 */
package com.calbedor.cms.auth.config;

import com.calbedor.cms.auth.domain.IRightHost;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.config.persistent.IConfigElement;

import org.apache.log4j.Logger;

public class RightHostConfig implements IConfigElement{
	private static Logger logger = Logger.getLogger(RightHostConfig.class);
	
	/**
	 * 子类类型namme
	 */
	private String m_sName = null;

	/**
	 * 类文件的全路径名
	 */
	private String m_sClassName = null;

	private Class m_oObjClass = null;

	private IRightHost m_oRightHost = null;

	public RightHostConfig() {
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
		// The error messages embed m_sName, so setName should run first or they show null.
		m_sClassName = className;
		try {
			// An unknown class is logged and rethrown unchecked, which stops config loading at
			// this element.
			m_oObjClass = Class.forName(m_sClassName);
		} catch (ClassNotFoundException e) {
			logger.error("["+m_sName+I18NMessage.get(RightHostConfig.class,"RightHostConfig.label1","]设置的Class[")+m_sClassName+I18NMessage.get(RightHostConfig.class,"RightHostConfig.label2","]无效"),e);
			throw new RuntimeException("["+m_sName+I18NMessage.get(RightHostConfig.class,"RightHostConfig.label1","]设置的Class[")+m_sClassName+I18NMessage.get(RightHostConfig.class,"RightHostConfig.label2","]无效"),e);
		}
		// The prototype is built immediately, so a class that cannot be instantiated also fails
		// here.
		m_oRightHost = makeNewHostInstance();
	}
	
	/**
	 * Requires an accessible no-argument constructor and a prior setClassName. Instantiation and
	 * access failures are logged, then rethrown as RuntimeException.
	 */
	public IRightHost makeNewHostInstance(){
		try {
			return (IRightHost)m_oObjClass.newInstance();
		} catch (InstantiationException e) {
			logger.error("["+m_sName+I18NMessage.get(RightHostConfig.class,"RightHostConfig.label1","]设置的Class[")+m_sClassName+I18NMessage.get(RightHostConfig.class,"RightHostConfig.label3","]实例化失败"),e);
			throw new RuntimeException("["+m_sName+I18NMessage.get(RightHostConfig.class,"RightHostConfig.label1","]设置的Class[")+m_sClassName+I18NMessage.get(RightHostConfig.class,"RightHostConfig.label4","]实例化失败！"),e);
		} catch (IllegalAccessException e) {
			logger.error("["+m_sName+I18NMessage.get(RightHostConfig.class,"RightHostConfig.label1","]设置的Class[")+m_sClassName+I18NMessage.get(RightHostConfig.class,"RightHostConfig.label5","]无法访问"),e);
			throw new RuntimeException("["+m_sName+I18NMessage.get(RightHostConfig.class,"RightHostConfig.label1","]设置的Class[")+m_sClassName+I18NMessage.get(RightHostConfig.class,"RightHostConfig.label6","]无法访问！"),e);
		}
	}

	/**
	 * Returns the prototype built in setClassName, or null before that call.
	 */
	public IRightHost getRightHost(){
		return m_oRightHost;
	}
}
