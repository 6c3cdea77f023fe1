/*
 * Holds one monitored-class entry read from configuration: a name, the fully qualified class name
 * whose objects are watched, and the listener configs attached to it; toString joins the name and
 * class name after a localized label.
 */
package com.calbedor.infra.persistent.listener;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.config.persistent.IConfigElement;

import java.util.ArrayList;

/**
 * 对象监听器的基本配置单元
 * 可以有一个或者多个，每一个MonitorHostConfig表示一个被监听的对象
 */
public class MonitorHostConfig implements IConfigElement {

	public MonitorHostConfig() {
	}

	public void setName(String _sName) {
		m_sName = _sName;
	}

	public String getName() {
		return m_sName;
	}

	private String m_sName;
	/**
	 * ObjectLCMonitorServer casts every element to ObjectLCListenerConfig, and it skips a host
	 * whose list is empty.
	 */
	private ArrayList m_listListeners = new ArrayList(5);

	public ArrayList getListeners() {
		return m_listListeners;
	}

	public void setListeners(ArrayList listeners) {
		m_listListeners = listeners;
	}

	private String m_sClassName;

	public String getClassName() {
		return m_sClassName;
	}

	/**
	 * Used as the key prefix in the monitor server's index, so it must be the exact runtime class
	 * name, or interface name, of the watched objects.
	 */
	public void setClassName(String className) {
		m_sClassName = className;
	}

	@Override
	public String toString() {
		return I18NMessage.get(MonitorHostConfig.class,"MonitorHostConfig.label1","监听器信息：[Name=") +m_sName + "]@[class=" + m_sClassName + "]";
	}
}
