/*
 * Holds one filter entry for a service method: the service id, the method name, the filter class
 * name and an instance of that class. The instance is created as soon as the class name is set, so
 * a bad class makes construction fail with WCMException. Parameters are kept in a map created on
 * first use, with uppercased keys so that names are case-insensitive.
 */
package com.calbedor.webframework.config;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.webframework.provider.IServiceFilter;

import java.util.HashMap;
import java.util.Map;

/**
 * Service的过滤器配置项
 *
 */
public class ServiceFilterConfig {

    /**
     * 过滤器
     */
    private IServiceFilter m_oServiceFilter = null;

    /**
     * 过滤器过滤的ServiceID
     */
    private String m_sServiceId          = null;

    /**
     * 过滤器过滤的方法Name
     */
    private String m_sMethodName         = null;

    /**
     * 过滤器对应的Java ClassName
     */
    private String m_sClassName          = null;

    /**
     * 过滤器的参数
     */
    private Map    m_mapParameters       = null;


    /**
     * 过滤器配置的初始化函数
     */
    public ServiceFilterConfig(String _sServiceId, String _sMethodName, String _sClassName) throws WCMException {
        m_sServiceId  = _sServiceId;
        m_sMethodName = _sMethodName;
        setClassName(_sClassName);
    }

    /**
     * 为拦截器添加一个参数, 参数名字最终的为大写
     * @param _sParameterName String
     * @param _sValue String
     */
    public void setParameter(String _sParameterName, String _sValue){
        if (m_mapParameters==null){
            m_mapParameters= new HashMap(1);
        }
        // Keys are uppercased, so "Timeout" and "TIMEOUT" name the same parameter, and setting it
        // again replaces the earlier value.
        m_mapParameters.put(_sParameterName.toUpperCase(), _sValue);
    }

    /**
     * 获取拦截器的参数
     * @param _sParameterName String
     * @return String
     */
    public String getParameterValue(String _sParameterName){
        if (m_mapParameters==null){
            return null;
        }
        // Null both when no parameter was ever set and when this name has no value.
        return (String)m_mapParameters.get(_sParameterName.toUpperCase());
    }
    /**
     * 得到初始化过的拦截器。
     * @return IServiceFilter
     */
    public IServiceFilter getServiceFilter() {
        // Returns the single instance made in setClassName, so every caller gets the same object.
        return m_oServiceFilter;
    }

    public String getClassName() {
        return m_sClassName;
    }

    public void setClassName(String _className) throws WCMException {
        // The name is trimmed before use, and null or blank names are rejected before any class
        // loading.
        if (_className == null || (_className=_className.trim()).length()==0)
        	throw new WCMException(I18NMessage.get(
        			ServiceFilterConfig.class,
        			"ServiceFilterConfig.label1", "没有指定ServiceFilter的ClassName"));
        m_sClassName = _className;
        try {
            // Needs an accessible no-argument constructor. A class that does not implement
            // IServiceFilter fails the cast, and the general catch below reports it as unable to
            // initialize.
            m_oServiceFilter = (IServiceFilter) Class.forName(m_sClassName).newInstance();
        }  catch (ClassNotFoundException e) {
        	throw new WCMException(I18NMessage.get(
        			ServiceFilterConfig.class,
        			"ServiceFilterConfig.label2", "指定的ServiceFilter[")+ m_sClassName + 
        			I18NMessage.get(
            					ServiceFilterConfig.class,
            					"ServiceFilterConfig.label3",  "]无效！"),e);
        } catch (Exception e) {
        	throw new WCMException(I18NMessage.get(
        			ServiceFilterConfig.class,
        			"ServiceFilterConfig.label2", "指定的ServiceFilter[")+ m_sClassName + 
        			I18NMessage.get(
            					ServiceFilterConfig.class,
            					"ServiceFilterConfig.label4",  "]不能初始化！"),e);
        }
    }

    public String getServiceId() {
        return m_sServiceId;
    }

    public String getMethodName() {
        return m_sMethodName;
    }
}
