/*
 * Holds one filter entry for a service id and method: the filter class name, an instance of that
 * class created as soon as the name is set, and free-form parameters looked up by name without
 * regard to case.
 */
package com.calbedor.webframework.config;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.webframework.provider.IServiceFilter;

import java.util.HashMap;
import java.util.Map;

/**
 * ServiceFilter的配置信息
 */
public class ServiceFilterConfig {
	private IServiceFilter m_oServiceFilter = null;
	private String m_sServiceId = null;
	private String m_sMethodName = null;
	private String m_sClassName = null;
	/**
	 * Keys are upper-cased parameter names; the map is created on the first setParameter.
	 */
	private Map m_mapParameters = null;

	/**
	 * 构造函数
	 * @param sServiceId 服务的ID
	 * @param sMethodName 方法的名称
	 * @param sClassName 类属性
	 * @throws WCMException
	 */
	public ServiceFilterConfig(String sServiceId, String sMethodName, String sClassName) throws WCMException {
		m_sServiceId = sServiceId;
		m_sMethodName = sMethodName;
		// Goes through setClassName, so a blank or unusable class name makes construction itself
		// throw WCMException.
		setClassName(sClassName);
	}

	/**
	 * 设置参数
	 * @param sName
	 * @param sValue
	 */
	public void setParameter(String sName, String sValue) {
			if (m_mapParameters == null) {
				m_mapParameters = new HashMap(1);
			}
			// Upper-casing the key makes "maxSize" and "MAXSIZE" the same parameter; a later value
			// replaces an earlier one.
			m_mapParameters.put(sName.toUpperCase(), sValue);
	}

	/**
	 * 获取参数的值
	 * @param sName
	 *
	 * @return
	 */
	public String getParameterValue(String sName) {
		// Null both when no parameter was ever set and when this name is absent.
		if(m_mapParameters == null) {
			return null;
		}
		return (String)m_mapParameters.get(sName.toUpperCase());
	}

	public IServiceFilter getServiceFilter() {
		return m_oServiceFilter;
	}

	public String getClassName() {
		return m_sClassName;
	}

	/**
	 * 设置类型属性
	 * @param className
	 * @throws WCMException
	 */
	public void setClassName(String className) throws WCMException {
		// The name is trimmed before it is stored, so " a.B " is kept as "a.B".
		if (className == null || (className = className.trim()).length() == 0) {
			throw new WCMException(I18NMessage.get(ServiceFilterConfig.class,
                    "ServiceFilterConfig.label1", "没有指定ServiceFilter的ClassName"));
		}
		m_sClassName = className;
		try {
			// Each call replaces the earlier instance with a fresh one; the class needs a
			// no-argument constructor.
			m_oServiceFilter = (IServiceFilter) Class.forName(m_sClassName).newInstance();
		} catch (ClassNotFoundException e) {
			throw new WCMException(I18NMessage.get(ServiceFilterConfig.class,
                    "ServiceFilterConfig.label2", "指定的ServiceFilter[") + m_sClassName + I18NMessage.get(ServiceFilterConfig.class,
                            "ServiceFilterConfig.label3", "]无效！"), e);
		} catch (Exception e) {
			// Covers every other failure, including a class that does not implement
			// IServiceFilter, because the cast sits inside the try.
			throw new WCMException(I18NMessage.get(ServiceFilterConfig.class,
                    "ServiceFilterConfig.label2", "指定的ServiceFilter[") + m_sClassName + I18NMessage.get(ServiceFilterConfig.class,
                            "ServiceFilterConfig.label4", "]不能初始化！"), e);
		}
	}

	public String getServiceId() {
		return m_sServiceId;
	}

	public String getMethodName() {
		return m_sMethodName;
	}
}
