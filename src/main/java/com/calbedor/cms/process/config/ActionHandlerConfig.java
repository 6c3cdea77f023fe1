/*
 * Holds the configuration of one action handler: its name, description, class name and a growing
 * list of ParamConfig entries. setClassName checks the class at once, loading it and creating one
 * instance to confirm that it implements IActionHandler. Each failure is reported as a
 * WCMException with its own code. Parameter configs are appended by copying into an array one slot
 * longer.
 */
package com.calbedor.cms.process.config;

import com.calbedor.cms.process.engine.IActionHandler;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

/**
 * <p>Title: 动作句柄的配置组件</p>
 * <p>Description: </p>
 *
 */
public class ActionHandlerConfig
{

    private String m_sName = null;
    private String m_sDesc = null;
    private String m_sClassName = null;
    private Class m_oClass = null;

    /**
     * 返回ActionHandler配置的类名
     * @return String
     */
    public String getClassName()
    {
        return m_sClassName;
    }

    /**
     * 设置ActionHandler配置的类名
     * 同时做了可靠性的验证
     * @param sClassName String
     * @throws WCMException
     */
    public void setClassName(String sClassName) throws WCMException
    {
        if (sClassName == null || sClassName.length() == 0)
            throw new WCMException(1106, I18NMessage.get(ActionHandlerConfig.class,"ActionHandlerConfig.label1","没有指定ClassName！"));

        // The name is stored before the checks, so when loading or instantiating fails, the
        // rejected name remains as this config's class name.
        m_sClassName = sClassName;

        // 资源的正确性检查
        try
        {
            // Errors while loading the class, such as a name not on the classpath, are rethrown
            // with code 13.
            m_oClass = Class.forName(sClassName);
        }
        catch (Exception e)
        {
            throw new WCMException(13, sClassName + I18NMessage.get(ActionHandlerConfig.class,"ActionHandlerConfig.label2","-->Class有误！"), e);
        }

        try
        {
            // newInstance needs a public no-argument constructor, and the instance is only checked
            // and then discarded. Exceptions from construction are rethrown with code 12.
            Object obj = m_oClass.newInstance();
            if (! (obj instanceof IActionHandler))
                throw new WCMException(2, sClassName + I18NMessage.get(ActionHandlerConfig.class,"ActionHandlerConfig.label3","不是") + IActionHandler.class.getName() + I18NMessage.get(ActionHandlerConfig.class,"ActionHandlerConfig.label4","的实现！"));
        }
        catch (Exception e)
        {
            throw new WCMException(12, sClassName + I18NMessage.get(ActionHandlerConfig.class,"ActionHandlerConfig.label5",".newInstance有误！"), e);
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

    /**
     *
     * @param paramConfig ParamConfig
     */
    public void addParamConfig(ParamConfig paramConfig)
    {
        // For example, with two configs a length-3 array is made, indices 0 and 1 are copied, and
        // the new entry goes to index 2; each call copies the whole array. If setParamConfigs
        // stored null, reading length here throws.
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
        // Returns the internal array itself, so changes a caller makes to it change this config.
        return m_pParamConfigs;
    }

    /**
     * @param paramConfigs the paramConfigs to set
     */
    public void setParamConfigs(ParamConfig[] paramConfigs) {
        // Stores the given array as it is, and later addParamConfig calls copy from it.
        m_pParamConfigs = paramConfigs;
    }
}
