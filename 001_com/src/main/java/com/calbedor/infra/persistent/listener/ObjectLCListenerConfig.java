/*
 * Describes one listener entry: the container bean id, the comma-separated event codes it reacts
 * to, and whether subclasses of the monitored class inherit it. getBean creates the listener
 * through DreamFactory on its first call and returns that same instance afterwards, so every event
 * code the entry lists shares one listener object. setName ignores its argument and getName always
 * returns null.
 */
package com.calbedor.infra.persistent.listener;

import com.calbedor.DreamFactory;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.config.domain.BeanConfigHelper;
import com.calbedor.infra.config.persistent.IConfigElement;

/**
 * 监听器配置类,配置监听器信息时应该指定其beanId，然后由这个类使用DreamFactory创建监听器实例
 *
 */
public class ObjectLCListenerConfig implements IConfigElement {
	private String m_sBeanId;
	private String m_sEventType;
	private IObjectLCListener m_oListener = null;
	/**
	 * 是否可以在子类中使用
	 */
	private String m_sUsedInChildren = null;
	
	
	/**
	 * getBeanId:(监听器类在容器中的id)
	 * @return 监听器类在容器中的id
	 */
	public String getBeanId() {
		return m_sBeanId;
	}

	/**
	 * setBeanId:(设置监听器类在容器中的id).
	 * @param beanId 监听器类在容器中的id
	 */
	public void setBeanId(String beanId) {
		BeanConfigHelper.checkIsBeanValid(beanId,getName());
		m_sBeanId = beanId;
	}

	@Override
	public void setName(String _sName) {
	}

	@Override
	public String getName() {
		return null;
	}

	/**
	 * getEventType:
	 * 监听事件类型，可以是一个或多个，只要其中任意一个事件发生，监听器的方法就将被调用<br/>
	 * 具体取值请参见 com.calbedor.infra.persistent.listener.ObjectLCMonitorServer中的
	 *            public static final int EVENT_TYPE_XXXXXX
	 */
	public String getEventType() {
		return m_sEventType;
	}

	/**
	 * setEventType:
	 * 设置监听事件类型，可以是一个或多个，只要其中任意一个事件发生，监听器的方法就将被调用<br/>
	 * 具体取值请参见 com.calbedor.infra.persistent.listener.ObjectLCMonitorServer中的
	 *            public static final int EVENT_TYPE_XXXXXX
	 * @param eventType 监听事件类型
	 */
	public void setEventType(String eventType) {
		// Parsed by the monitor server as comma-separated integer codes, so "1,3" registers the
		// listener for add and delete-before; null or blank falls back to codes 1, 2 and 3.
		m_sEventType = eventType;
	}

	/**
	 * getBean:
	 * 根据beanId使用DreamFactory创建监听器实例，创建后缓存复用
	 * @return 监听器实例；如果该bean未实现IObjectLCListener接口，将抛出RuntimeException
	 */
	public IObjectLCListener getBean() {
		// Returns the cached instance, so the bean is created at most once per config.
		if (m_oListener != null) {
			return m_oListener;
		}
		try {
			m_oListener = (IObjectLCListener) DreamFactory
					.createObjectById(m_sBeanId);
		} catch (ClassCastException ex) {
			// When the bean has the wrong type, m_oListener stays null, because the cast fails
			// before the assignment, so the next call tries the creation again.
			throw new RuntimeException(
					I18NMessage.get(ObjectLCListenerConfig.class,"ObjectLCListenerConfig.label1","无法将[beanId=") + m_sBeanId
					+ I18NMessage.get(ObjectLCListenerConfig.class,"ObjectLCListenerConfig.label2","]的实例转型为[") + IObjectLCListener.class
					+ I18NMessage.get(ObjectLCListenerConfig.class,"ObjectLCListenerConfig.label3","]，该类未实现此接口!"),
					ex);
		}
		return m_oListener;
	}
	
	
	public String getUsedInChildren() {
		return m_sUsedInChildren;
	}

	
	public void setUsedInChildren(String usedInChildren) {
		m_sUsedInChildren = usedInChildren;
	}
}
