/*
 * Configuration element that pairs a bean id with an event-type string and produces the listener
 * bean for ObjectLCMonitorServer. The name is ignored. The listener is created through
 * DreamFactory on the first getBean call and reused after that.
 */
package com.calbedor.infra.persistent.listener;

import com.calbedor.DreamFactory;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.config.domain.BeanConfigHelper;
import com.calbedor.infra.config.persistent.IConfigElement;

public class ObjectLCListenerConfig implements IConfigElement
{
	private String m_sBeanId;
	/**
	 * Comma-separated event codes read by ObjectLCMonitorServer; null or blank means its default
	 * set of events.
	 */
	private String m_sEventType;
	private IObjectLCListener m_oListener = null;
	
	/**
	 * @return Returns the beanId.
	 */
	public String getBeanId()
	{
		return m_sBeanId;
	}
	/**
	 * @param beanId The beanId to set.
	 */
	public void setBeanId(String beanId)
	{
		// The check receives getName(), which is always null here, and runs before the id is
		// stored.
		BeanConfigHelper.checkIsBeanValid(beanId,getName());
		this.m_sBeanId = beanId;
	}
	/**
	 * 忽略设置的Name
	 * 
	 * @param name
	 *            name to set.
	 * @see com.calbedor.infra.config.persistent.IConfigElement#setName(java.lang.String)
	 */
	public void setName(String name)
	{
	}
	/**
	 * 始终返回null
	 * 
	 * @see com.calbedor.infra.config.persistent.IConfigElement#getName()
	 */
	public String getName()
	{
		return null;
	}
	/**
	 * @return Returns the eventType.
	 */
	public String getEventType()
	{
		return m_sEventType;
	}
	/**
	 * @param eventType The eventType to set.
	 */
	public void setEventType(String eventType)
	{
		this.m_sEventType = eventType;
	}

	/**
	 * 返回真正的实例对象
	 */
	public IObjectLCListener getBean()
	{
		// The cached instance is shared by every index key this config is filed under.
		if (m_oListener != null)
		{
			return m_oListener;
		}
		
		try
		{
			// If the factory returns null the cast still succeeds, the cache stays empty and the
			// next call tries again.
			m_oListener = (IObjectLCListener) DreamFactory.createObjectById(m_sBeanId);
		}
		catch (ClassCastException e)
		{
			// Raised when the created bean does not implement IObjectLCListener, with the cast
			// failure kept as the cause.
			throw new RuntimeException(I18NMessage.get(ObjectLCListenerConfig.class, "ObjectLCListenerConfig.label1", "\u65e0\u6cd5\u5c06[beanId=")+m_sBeanId+I18NMessage.get(ObjectLCListenerConfig.class, "ObjectLCListenerConfig.label2", "]\u7684\u5b9e\u4f8b\u8f6c\u578b\u4e3a[")+IObjectLCListener.class+I18NMessage.get(ObjectLCListenerConfig.class, "ObjectLCListenerConfig.label3", "]\uff0c\u8be5\u7c7b\u672a\u5b9e\u73b0\u6b64\u63a5\u53e3!"),e);//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
		}
		return m_oListener;
	}

}
