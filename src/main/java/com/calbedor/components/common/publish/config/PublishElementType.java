package com.calbedor.components.common.publish.config;

import com.calbedor.components.common.publish.config.persistent.PublishElementConfig;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.infra.common.WCMException;

/**
 * Describes one publish element type from configuration: the class that implements it, its numeric
 * type, and whether it counts as a folder.
 */
public class PublishElementType {
    /**
     * Folder/Document type
     */
    private int m_nType;
    /**
     * the name (a meaningful string) of the type
     */
    private String m_sName;
    /**
     * name of the class to be used to process the type
     */
    private String m_sClassName;
    /**
     * Is the type a folder or a document (technically speaking a publish element object)
     */
    private boolean m_bIsFolder;

    public PublishElementType() {
    }

    /**
     * 获取 IPublishElement的型
     * @return int
     */
    public int getType() {
        return m_nType;
    }

    /**
     * 设置 IPublishElement的型
     * @param nType int
     */
    private void setType(int nType) {
        // Private because the type number is never taken from configuration directly; it is read
        // from an instance of the configured class.
        m_nType = nType;
    }

    /**
     * 类型描述
     * @return String
     */
    public String getName() {
        return m_sName;
    }

    /**
     * 设置 类型描述
     * @param sName String
     */
    public void setName(String sName) {
        m_sName = sName;
    }

    /**
     * 获取类完全限定名
     * @return String
     */
    public String getClassName() {
        return m_sClassName;
    }

    /**
     * 设置类的完全限定名
     * @param sClassName String 类的完全限定名
     */
    public void setClassName(String sClassName) {
        m_sClassName = sClassName;
    }

    /**
     * 是否是文件夹
     * @return boolean
     */
    public boolean isFolder() {
        return m_bIsFolder;
    }

    /**
     * 设置是否是文件夹
     * @param bIsFolder boolean
     */
    public void setIsFolder(boolean bIsFolder) {
        m_bIsFolder = bIsFolder;
    }

    /**
     * 创建发布Bean的实例，用ClassName标识
     * @return IPublishElement
     * @throws WCMException
     */
    public IPublishElement createBean() throws WCMException {
        try {
            // Resolves the class by name on every call and needs a public no-argument constructor;
            // any failure, including a null class name, becomes code 21.
            return (IPublishElement) Class.forName(getClassName()).newInstance();
        } catch (Exception e) {
            throw new WCMException(21,
                                   "Failed to create new instance of " +
                                   m_sClassName, e);
        }
    }

    /**
     * 从相关的配置信息
     * @param config PublishElementConfig
     * @throws WCMException
     */
    public void fromConfigElement(PublishElementConfig config) throws WCMException {

        // The name and class are set before the bean is created, so after a failure part way
        // through the object keeps the values that were already set.
        try {
            setName(config.getName());
            setClassName(config.getClassName());
            // One throwaway instance is created only to learn the type number, which later serves
            // as the map key in the config mapper.
            setType(createBean().getType());
        } catch (Exception e) {
            throw new WCMException(1100,
                                   "Failed to read properties from publish element configuration.", e);
        }
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return "Type=" + m_nType +
            "&Name=" + m_sName +
            "&ClassName=" + m_sClassName;
    }
}
