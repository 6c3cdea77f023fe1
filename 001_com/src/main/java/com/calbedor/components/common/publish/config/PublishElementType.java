package com.calbedor.components.common.publish.config;

import com.calbedor.components.common.publish.config.persistent.PublishElementConfig;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.infra.common.WCMException;

/**
 * One configured element kind. Its numeric type is not configured directly but is read from a bean
 * of the configured class.
 */
public class PublishElementType {
    /**
     * Element type.
     */
    private int m_nType;

    /**
     * Element name.
     */
    private String m_sName;

    /**
     * Element bean class name.
     */
    private String m_sClassName;


    /**
     * Whether this element is folder.
     */
    private boolean m_bIsFolder;

    /**
     * Get the element type.
     * @return The element type.
     */
    public int getType() { return m_nType; }
    
    /**
     * Set the element type.
     * @param type The element type.
     */
    private void setType(int type) { this.m_nType = type; }    

    /**
     * Get the element name.
     * @return The element name.
     */
    public String getName() { return m_sName; }

    /**
     * Set the element name.
     * @param _sName The element name.
     */
    public void setName(String _sName) { this.m_sName = _sName; }


    /**
     * Get the element bean class name.
     * @return The element bean class name.
     */
    public String getClassName() { return m_sClassName; }

    /**
     * Set the element bean class name.
     * @param _sClassName The element bean class name.
     */
    public void setClassName(String _sClassName) { this.m_sClassName = _sClassName; }
    
    /**
     * Return true if this element is folder; false otherwise.
     * @return true if this element is folder.
     */
    public boolean isFolder() { return m_bIsFolder; }
    
    /**
     * Set the folder sign for this element.
     * @param _isFolder
     */
    public void setIsFolder(boolean _isFolder) { this.m_bIsFolder = _isFolder; }
    
    /* ##################################  macro methods ########################################*/
    
    /**
     * Create a new element bean instance. 
     * @return IPublishElement	A new element bean instance. 
     * @throws WCMException
     */
    public IPublishElement createBean() throws WCMException {
    	try{
    		// Loads the class by name on every call; a missing class, no public no-arg constructor
    		// or a class that is not an IPublishElement all become error 21.
    		return (IPublishElement)Class.forName(this.getClassName()).newInstance();
    	}catch(Exception ex){
    		throw new WCMException(21, 
    								  "Failed to create new instance of " + this.m_sClassName, ex);
    	}
    }
    
    /**
     * Loading the element type configuration properties from configuration bean.
     * @param _properties	The configuration bean of PublishElementType.
     */
    public void fromConfigElement(PublishElementConfig _properties) throws WCMException {
    	try{
    		this.setName(_properties.getName());
    		this.setClassName(_properties.getClassName());
    		
    		// A throwaway bean is built only to learn the type number, so the configured class
    		// must be loadable when configuration is read.
    		IPublishElement factor = this.createBean();
    		this.setType(factor.getType());
    	}catch(Exception ex){
    		throw new WCMException(1100,
    								  "Failed to read properties from publish element configuration.", ex);
    	}
    	
    }
    
    public String toString(){
    	return "Type=" + this.m_nType
    			+ "&Name=" + this.m_sName
    			+ "&ClassName=" + this.m_sClassName;
    }
}
