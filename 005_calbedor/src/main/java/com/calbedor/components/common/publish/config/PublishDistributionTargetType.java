/*
 * Describes one configured publish distribution target: a trimmed, non-blank name, a description,
 * a distributor class and a parameter string. setDistributorClassName loads the named class once
 * and caches it, and createDistributor later makes a fresh instance from that cached class for
 * each call. fromConfigElement fills every field from a TargetTypeConfig. Because of this, a
 * distributor can only be created after a class name has been set successfully.
 */
package com.calbedor.components.common.publish.config;

import com.calbedor.components.common.publish.config.persistent.TargetTypeConfig;
import com.calbedor.components.common.publish.domain.distribute.IFileDistristributor;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.AttributesString;

/**
 * Instances are built empty and filled by fromConfigElement or the setters; the name is the key
 * callers use to find this target type.
 */
public class PublishDistributionTargetType {
    /**
     * 类型? Used to assign IDocument, or IWebsite and so on.
     */
    private String	m_sName;
    /**
     * Description
     */
    private String	m_sDesc;
    /**
     * name of the distributor class to be invoked to publish the content
     */
    private String	m_sDistributorClassName;
    /**
     * 特定参数设置
     */
    private AttributesString m_parameters;
    /**
     * Stays null until a class name has been loaded successfully; createDistributor depends on it.
     */
    private Class	m_classDistributor = null;

    /**
     * Constructor
     */
    public PublishDistributionTargetType() {
    }

    /**
     * 获取属性config name
     * @return String: 属性, 结果类似于IDocument，or IWebsite and so on
     */
    public String getName() {
        return m_sName;
    }

    /**
     * 设置属性config name
     * @param sTMType String: 属性, 结果类似于IDocument，or IWebsite and so on
     */
    public void setName(String sTMType) throws WCMException {
        // The trimmed value is what gets stored, so " Txt " is kept as "Txt"; null, empty or
        // all-space input fails with code 10.
        if (sTMType == null || (sTMType = sTMType.trim()).length() == 0){
            throw new WCMException(10, "Valid name required!");
        }
        m_sName = sTMType;
    }

    /**
     * 获取类型描述
     * @return String
     */
    public String getDesc() {
        return m_sDesc;
    }

    /**
     * 设置类型描述
     * @param sDesc String
     */
    public void setDesc(String sDesc) {
        m_sDesc = sDesc;
    }

    /**
     * 获取分发Bean的class对象的name
     * @return String
     */
    public String getDistributorClassName() {
        return m_sDistributorClassName;
    }

    /**
     * 设置特定参数
     * @param sParameters String
     */
    public void setParameters(String sParameters){
    	// The first call creates the attributes holder; later calls reuse the same object and
    	// replace its contents through setAttributes.
    	if(m_parameters == null){
    		m_parameters = new AttributesString(sParameters);
    	}else{
    		m_parameters.setAttributes(sParameters);
    	}
    }
    
    /**
     * 获取发布参数对象
     * @return AttributesString
     */
    public AttributesString getParameters(){
        return m_parameters;
    }
    
    /**
     * 设置class对象的name
     * @param sDistributorClassName String
     */
    public void setDistributorClassName(String sDistributorClassName)
        throws WCMException {
        // The name is trimmed before the equality check and before the class is loaded.
        if (sDistributorClassName == null || (sDistributorClassName = sDistributorClassName.trim()).length() == 0){
            throw new WCMException(10, "Distributor class name required!");
        }

        // When a class is already loaded under the same name, the method returns without calling
        // Class.forName again.
        if ((m_classDistributor != null) && m_sDistributorClassName.equals(sDistributorClassName)){
            return;
        }

        m_sDistributorClassName = sDistributorClassName;
        try{
            // Any failure to resolve the class, such as a class that is not on the classpath, is
            // rethrown as code 11 with the original cause.
            m_classDistributor = Class.forName(sDistributorClassName);
        }
        catch (Exception e){
            throw new WCMException(11, "Invalid distributor class: " + sDistributorClassName, e);
        }
    }

    /**
     * 创建分发Bean的实例，我们实例直接操作该类的实例
     * @return IFileDistristributor
     * @throws WCMException
     */
    public IFileDistristributor createDistributor() throws WCMException{
        try{
            // The class needs an accessible no-argument constructor; a failure to instantiate or
            // to cast to IFileDistristributor is rethrown as code 11.
            return (IFileDistristributor) m_classDistributor.newInstance();
        }
        catch (Exception e){
            throw new WCMException(11, "Failed to create distributor instance for " + m_sDistributorClassName, e);
        }
    }

    /**
     * 读取配置信息，封装该类
     * @param config TargetTypeConfig
     * @throws WCMException
     */
    public void fromConfigElement(TargetTypeConfig config)
        throws WCMException{
        if (config == null){
            throw new WCMException(10, "Valid CMyXMLElement object required!");
        }

        try{
            // The setters run in this order, so if the distributor class cannot be loaded, the
            // parameters are never set.
            setName(config.getName());
            setDesc(config.getDesc());
            setDistributorClassName(config.getDistributor());
            setParameters(config.getParameters());

        }
        catch (Exception e){
            // Every failure inside the block, including the code 10 and 11 errors from the
            // setters, is rewrapped here as code 1100 with the original cause kept.
            throw new WCMException(1100,
                                   "Failed to read from CMyXMLElement.", e);
        }
    }

    public String toString() {
        return "Name=" + m_sName +
            "&Desc=" + m_sDesc +
            "&Distributor=" + m_sDistributorClassName + 
            "&Parameters=" + m_parameters.toString();
    }
}
