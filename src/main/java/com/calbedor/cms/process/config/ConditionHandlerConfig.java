/*
 * Keeps the settings of one condition handler: its name, description, class name and ParamConfig
 * list. Setting the class name loads the class and builds a throwaway instance to confirm that it
 * implements IConditionHandler. Each failure becomes a WCMException with a distinct code.
 * addParamConfig grows the list one entry at a time by copying into a larger array.
 */
package com.calbedor.cms.process.config;

import com.calbedor.cms.process.engine.IConditionHandler;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

/**
 * <p>Title: 条件句柄的配置组件</p>
 * <p>Description: </p>
 *
 */
public class ConditionHandlerConfig
{
    private String m_sName = null;
    private String m_sDesc = null;
    private String m_sClassName = null; // 要注意用反射来构建

    private Class m_oClass = null;

    /**
     * 得到ConditionHandler的类名
     * @return String
     */
    public String getClassName()
    {
        return m_sClassName;
    }

    /**
     * 设置ConditionHandler的类名
     * 同时做了可靠性的验证
     * @param sClassName String
     * @throws WCMException
     */
    public void setClassName(String sClassName) throws WCMException
    {
        if (sClassName == null || sClassName.length() == 0)
            throw new WCMException(1106, I18NMessage.get(ConditionHandlerConfig.class,"ConditionHandlerConfig.label1","没有指定ClassName！"));

        // Assigned before validation, so a rejected class name is still what getClassName returns
        // afterwards.
        m_sClassName = sClassName;
        // 资源的正确性检查
        try
        {
            // Any exception while loading, for example from an unknown class name, becomes code
            // 13.
            m_oClass = Class.forName(sClassName);
        }
        catch (Exception e)
        {
            throw new WCMException(13, sClassName + I18NMessage.get(ConditionHandlerConfig.class,"ConditionHandlerConfig.label2","-->Class有误！"), e);
        }

        try
        {
            // Needs a public no-argument constructor. A construction failure becomes code 12, and
            // the created object is not kept.
            Object obj = m_oClass.newInstance();
            if (! (obj instanceof IConditionHandler))
                throw new WCMException(2, sClassName + I18NMessage.get(ConditionHandlerConfig.class,"ConditionHandlerConfig.label3","不是") + IConditionHandler.class.getName() + I18NMessage.get(ConditionHandlerConfig.class,"ConditionHandlerConfig.label4","的实现！"));
        }
        catch (Exception e)
        {
            throw new WCMException(12, sClassName + I18NMessage.get(ConditionHandlerConfig.class,"ConditionHandlerConfig.label5",".newInstance有误！"), e);
        }
    }

    /**
     * @return the desc
     */
    public String getDesc() {
            return m_sDesc;
    }

    /**
     * @param desc the desc to set
     */
    public void setDesc(String desc) {
            m_sDesc = desc;
    }

    /**
     * @return the name
     */
    public String getName() {
            return m_sName;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
            m_sName = name;
    }

    private ParamConfig[] m_pParamConfigs = new ParamConfig[0];

public void addParamConfig(ParamConfig paramConfig)
{
    // Copies all existing entries into an array one longer and puts the new entry last: three
    // entries give a length-4 array with the new one at index 3. Reading length fails if
    // setParamConfigs stored null.
    int count = m_pParamConfigs.length;
    ParamConfig[] paramConfigs = new ParamConfig[count + 1];
    if (count > 0)
        System.arraycopy(m_pParamConfigs, 0, paramConfigs, 0, count);
    paramConfigs[count] = paramConfig;

    m_pParamConfigs = paramConfigs;
}

/**
     * @return the paramConfigs
     */
    public ParamConfig[] getParamConfigs() {
            // Returns the internal array, not a copy, so callers can alter this config through it.
            return m_pParamConfigs;
    }

    /**
     * @param paramConfigs the paramConfigs to set
     */
    public void setParamConfigs(ParamConfig[] paramConfigs) {
            // Keeps the given array by reference, and it becomes the base for later appends.
            m_pParamConfigs = paramConfigs;
    }
}
