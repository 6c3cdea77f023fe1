/*
 * Holds one listener registration: a service id, a method name, a class name and a
 * case-insensitive parameter map. It builds the listener object as soon as the class name is
 * given. The constructor hands the class name to setClassName, so a config either holds a live
 * listener instance or construction fails with WCMException.
 */
package com.calbedor.webframework.config;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.webframework.provider.IServiceListener;

import java.util.HashMap;
import java.util.Map;

public class ServiceListenerConfig{
	
	private IServiceListener m_oServiceListener=null;
	private String m_sServiceId=null;
	private String m_sMethodName=null;
	private String m_sClassName=null;	
	/**
	 * Created lazily by the first setParameter call. Keys are stored uppercased, so lookups ignore
	 * case: setParameter("Class", v) is found by getParameterValue("CLASS") or
	 * getParameterValue("class").
	 */
	private Map m_mapParameters=null;

	public ServiceListenerConfig(String p_sServiceId,String p_sMethodName,String p_sClassName) throws WCMException{
		m_sServiceId=p_sServiceId;
		m_sMethodName=p_sMethodName;
		setClassName(p_sClassName);
	}	
	
	public void setParameter(String p_sName,String p_sValue){
		//Uppercase the Attribute Name!!!
		if(m_mapParameters==null){
			m_mapParameters=new HashMap(1);
		}
		m_mapParameters.put(p_sName.toUpperCase(),p_sValue);
	}
	
	public String getParameterValue(String p_sName){
		if(m_mapParameters==null) return null;
		//Uppercase the Attribute Name!!!
		return (String)m_mapParameters.get(p_sName.toUpperCase());
	}	
	
	public IServiceListener getServiceListener(){return m_oServiceListener;}
	public String getClassName(){return m_sClassName;}
	public void setClassName(String p_sClassName) throws WCMException{
		//Process null ClassName
		if((p_sClassName==null)
		||((p_sClassName=p_sClassName.trim()).length()==0))
			throw new WCMException(I18NMessage.get(ServiceListenerConfig.class,"ServiceListenerConfig.label1","没有指定ServiceListener的ClassName"));
		
		m_sClassName=p_sClassName;
		//实例化为ServiceListener
		try{
			// Needs a public no-argument constructor. A class that is not an IServiceListener
			// fails the cast and lands in the generic catch with the cannot-initialize message. A
			// missing class gets the invalid message.
			m_oServiceListener=(IServiceListener)Class.forName(m_sClassName).newInstance();
		}
		catch(ClassNotFoundException ne){
			throw new WCMException(I18NMessage.get(ServiceListenerConfig.class,"ServiceListenerConfig.label2","指定的ServiceListener[")+m_sClassName+I18NMessage.get(ServiceListenerConfig.class,"ServiceListenerConfig.label3","]无效！"),ne);
		}
		catch(Exception ne){
			throw new WCMException(I18NMessage.get(ServiceListenerConfig.class,"ServiceListenerConfig.label2","指定的ServiceListener[")+m_sClassName+I18NMessage.get(ServiceListenerConfig.class,"ServiceListenerConfig.label4","]不能初始化！"),ne);
		}
	}
	public String getServiceId(){return m_sServiceId;}
	public String getMethodName(){return m_sMethodName;}
}
