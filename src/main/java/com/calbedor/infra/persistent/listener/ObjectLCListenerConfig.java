/*
 * Holds one configured lifecycle listener: its bean id, the comma-separated event types it
 * handles, and a usedInChildren value that ObjectLCMonitorServer reads to decide whether
 * subclasses inherit it. The listener instance is created from the bean id on the first getBean
 * call and then reused for every later call.
 */
package com.calbedor.infra.persistent.listener;

import com.calbedor.DreamFactory;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.config.domain.BeanConfigHelper;
import com.calbedor.infra.config.persistent.IConfigElement;

/**
 * 一个对象监听器的配置信息。
 */
public class ObjectLCListenerConfig implements IConfigElement
{
    /**
     * 监听器Bean名称
     */
    private String m_sBeanId;

    /**
     * 监听的事件类型，以逗号分隔。
     * 此监听器只监听某些事件，而不是所有事件。
     */
    private String m_sEventType;

    /**
     * 监听器对象
     */
    private IObjectLCListener m_oListener = null;

    /**
     * 该监听器是否在继承类中使用
     */
    private String m_sUsedInChildren = null;

    public String getBeanId()
    {
        return m_sBeanId;
    }

    public void setBeanId(String beanId)
    {
        // The id is checked before it is stored; the name passed along is always null because
        // getName ignores names.
        BeanConfigHelper.checkIsBeanValid(beanId, getName());
        this.m_sBeanId = beanId;
    }

    /**
     * Names are not used, so the value given is discarded.
     */
    public void setName(String name)
    {

    }

    public String getName()
    {
        // 不使用名称
        return null;
    }

    public String getEventType()
    {
        return this.m_sEventType;
    }

    public void setEventType(String eventType)
    {
        this.m_sEventType = eventType;
    }

    /**
     * Returns the cached instance once one exists; until then each call asks DreamFactory for the
     * bean id, so a null result is tried again on the next call.
     */
    public IObjectLCListener getBean()
    {
        if (m_oListener != null)
        {
            return m_oListener;
        }
        try
        {
            this.m_oListener = (IObjectLCListener) DreamFactory
                    .createObjectById(m_sBeanId);
        }
        catch (ClassCastException ex)
        {
            throw new RuntimeException((I18NMessage.get(
                            ObjectLCListenerConfig.class, "ObjectLCListenerConfig.label1", "无法将[beanId=")
                            + m_sBeanId
                            + I18NMessage.get(
                                    ObjectLCListenerConfig.class,
                                    "ObjectLCListenerConfig.label2",
                                    "]的实例转型为[")
                            + IObjectLCListener.class
                            + I18NMessage.get(
                                    ObjectLCListenerConfig.class,
                                    "ObjectLCListenerConfig.label3",
                                    "]，该类未实现此接口!")), ex);
        }

        return this.m_oListener;
    }

    public String getUsedInChildren()
    {
        return m_sUsedInChildren;
    }

    /**
     * ObjectLCMonitorServer treats only a case-insensitive "true" as inheritable; null or any
     * other value is not.
     */
    public void setUsedInChildren(String usedInChildren)
    {
        this.m_sUsedInChildren = usedInChildren;
    }
}
