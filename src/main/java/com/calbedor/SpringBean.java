/*
 * Wraps a Spring XmlBeanFactory built from the bean configuration and exposes bean lookup, class
 * and scope queries. Every query goes through getXMLlBeanFactory, which builds the factory on
 * first use from the XML stream that BeanConfigHelper makes out of BeanConfigServer's
 * configuration collection. destroy tears down the singletons and drops the factory, so the next
 * query builds a new one.
 */
package com.calbedor;

import com.calbedor.infra.config.BeanConfigServer;
import com.calbedor.infra.config.domain.BeanConfigHelper;
import com.calbedor.infra.util.CMyException;

import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.xml.XmlBeanFactory;

/**
 * 获取Spring中Bean的Factory
 * <BR>
 */
public class SpringBean
{
	private XmlBeanFactory m_oXMLlBeanFactory = null;
	
	/**
	 * @param beanName
	 * @return 
	 * @throws CMyException
	 * <BR>
	 */
	public Object getBean(String beanName) throws CMyException
	{
		return getXMLlBeanFactory().getBean(beanName);
	}
	
	/**
	 * 根据beanName返回BeanClass名字
	 * @param beanName
	 * @return
	 * @throws CMyException
	 * <BR>
	 */
	public String getBeanClassName(String beanName) throws CMyException 
	{
		return ((AbstractBeanDefinition)getXMLlBeanFactory().getBeanDefinition(beanName)).getBeanClassName();
	}
	
    /**
	 * 返回beanName对应的Class
	 * @param beanName
	 * @return
	 * @throws CMyException
	 * <BR>
	 */
	public Class getBeanClass(String beanName) throws CMyException 
	{
		return ((AbstractBeanDefinition)getXMLlBeanFactory().getBeanDefinition(beanName)).getBeanClass();
	}

	/**
	 * 判断beanName是否为单态模式的类
	 * @param beanName
	 * @return
	 * @throws CMyException
	 * <BR>
	 */
	public boolean isSinglton(String beanName) throws CMyException
	{
		return getXMLlBeanFactory().isSingleton(beanName);
	}
	
	/**
	 * 返回IOC容器中所有的Bean name.
	 * @return
	 * @throws CMyException
	 * <BR>
	 */
	public String[] getBeanDefinitionNames() throws CMyException
	{
		return getXMLlBeanFactory().getBeanDefinitionNames();
	}
	
	/**
	 * 销毁所有的bean
	 * <BR>
	 */
	public void destroy()
	{
		// Nothing has been built yet, so there is nothing to tear down.
		if(m_oXMLlBeanFactory == null)
		{
			return;
		}
		
		m_oXMLlBeanFactory.destroySingletons();
		m_oXMLlBeanFactory = null;
	}
	
	private XmlBeanFactory getXMLlBeanFactory() throws CMyException
	{
		if(m_oXMLlBeanFactory == null)
		{
			initFactory();
		}
		return m_oXMLlBeanFactory;
	}
	
	/**
	 * It is synchronized and repeats the null check inside, so callers that arrive together build
	 * the factory once and later callers return early.
	 */
	private synchronized void initFactory() throws CMyException
	{
		if(m_oXMLlBeanFactory != null)
		{
			return;
		}
		
		BeanConfigHelper oHelper = new BeanConfigHelper(BeanConfigServer.getInstance().getBeanConfigCollection());
		m_oXMLlBeanFactory = new XmlBeanFactory(oHelper.getBeanConfigXmlInputStream());
	}
}
