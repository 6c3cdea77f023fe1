/*
 * Configuration entry that names an update commander and builds it as soon as its class name is
 * set. setCommanderClassName loads the class, creates an instance with the no-argument constructor
 * and keeps it for getCommander. Each reflection failure becomes a RuntimeException with a message
 * naming the class. Until a class name has been set successfully, getCommander returns null.
 */
package com.calbedor.infra.update;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.config.persistent.IConfigElement;

/**
 * 升级指令配置信息
 * 
 */
public class UpdateCommanderConfig implements IConfigElement {
	/**
	 * 配置名
	 */
	private String m_sName;

	/**
	 * 执行升级指令的类
	 */
	private String m_sCommanderClassName;

	/**
	 * 执行升级的实例
	 */
	private IUpdateCommander m_oCommander;

	/**
	 * 执行升级指令的类
	 */
	public String getCommanderClassName() {
		return this.m_sCommanderClassName;
	}

	/**
	 * 执行升级指令的类，同时创建其实例
	 */
	public void setCommanderClassName(String _sCommanderClassName) {
		// The name is stored before the instance is built. If building fails,
		// getCommanderClassName reports the new name while m_oCommander keeps its previous value.
		this.m_sCommanderClassName = _sCommanderClassName;
		try {
			// The cast to IUpdateCommander happens in this statement, so a class that does not
			// implement the interface is caught as ClassCastException below.
			this.m_oCommander = (IUpdateCommander) Class.forName(
					_sCommanderClassName).newInstance();
		} catch (ClassNotFoundException e1) {
			throw new RuntimeException(I18NMessage.get(UpdateCommanderConfig.class, "UpdateCommanderConfig.label1", "找不到指定的Class[")+ _sCommanderClassName
					+ "]");
		} catch (IllegalAccessException ex) {
			throw new RuntimeException(I18NMessage.get(UpdateCommanderConfig.class, "UpdateCommanderConfig.label2", "非法获取指定的Class[")+ _sCommanderClassName
					+ "]");
		} catch (InstantiationException ex) {
			throw new RuntimeException(I18NMessage.get(UpdateCommanderConfig.class, "UpdateCommanderConfig.label3", "实例化指定的Class[")
					+ _sCommanderClassName + I18NMessage.get(UpdateCommanderConfig.class, "UpdateCommanderConfig.label4", "]失败!"));
		} catch (ClassCastException cce) {
			throw new RuntimeException(I18NMessage.get(UpdateCommanderConfig.class, "UpdateCommanderConfig.label5", "指定的Class[") + _sCommanderClassName
					+ I18NMessage.get(UpdateCommanderConfig.class, "UpdateCommanderConfig.label6", "]没有实现IUpdateCommander!"));
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.calbedor.infra.config.persistent.IConfigElement#setName(java.lang.String)
	 */
	public void setName(String _sName) {
		m_sName = _sName;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.calbedor.infra.config.persistent.IConfigElement#getName()
	 */
	public String getName() {
		return m_sName;
	}

	/**
	 * 返回执行升级指令的实例
	 */
	public IUpdateCommander getCommander() {
		return m_oCommander;
	}
}
