package com.calbedor.components.common.publish.config;

import com.calbedor.components.common.publish.config.persistent.TargetTypeConfig;
import com.calbedor.components.common.publish.domain.distribute.IFileDistristributor;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.AttributesString;

/**
 * This class is designed to encapsulate the target type configuration data loading from
 * the configuration system.
 *
 */
public class PublishDistributionTargetType {

    /**
     * The target type name.
     */
    private String m_sName = null;
    
    /**
     * The distribution description.
     */
    private String m_sDesc;

    /**
     * The name of the distributor class.
     */
    private String m_sDistributorClassName = null;

    /**
     * The parameters string.
     */
    private AttributesString m_parameters = null;
    
    /**
     * The <tt>Class</tt> object for the distributor class.
     */
    private Class m_classDistributor = null;

    /**
     * Constructor.
     */
    public PublishDistributionTargetType() {
    }

    /**
     * Return the name of this target type.
     *
     * @return The name of this target type.
     */
    public String getName() { return m_sName; }

    /**
     * Set the name of this target type.
     *
     * @param _sName	The name of this target type.
     */
    public void setName(String _sName) throws WCMException {
	// A null or blank name is rejected; otherwise the trimmed value is stored.
	if (_sName == null || (_sName = _sName.trim()).length() == 0)
	    throw new WCMException(10,
				      "Valid name required!");
	else
	    this.m_sName = _sName;
    }
    
    /**
     * Get the description of this distribution target type.
     * @return	The description of this target type.
     */
    public String getDesc() { return m_sDesc; }

    /**
     * Set the description of this distribution target type.
     */
    public void setDesc(String _sDesc) { this.m_sDesc = _sDesc; }

    /**
     * Get the distributor class name for this type.
     * @return String The distributor class name for this target type.
     */
    public String getDistributorClassName() { return m_sDistributorClassName; }

    /**
     * Set the parameters for this distribution target type.
     *
     * @param _sParameters The parameters in a string.
     */
    public void setParameters(String _sParameters) {
	// Reuses the existing AttributesString after the first call instead of creating a new one.
	if (m_parameters == null) m_parameters = new AttributesString(_sParameters);
	else m_parameters.setAttributes(_sParameters);
    }
    
    /**
     * Get the parameters of this target type.
     * @return AttributesString	The parameters
     */
    public AttributesString getParameters() { return m_parameters; }
    

    /**
     * Set the distributor class name.
     *
     * @param _sClassName The class name of the distributor for this target type.
     */
    public void setDistributorClassName(String _sClassName)
	throws WCMException {
	// The class name is trimmed before the comparison and lookup, so surrounding spaces never
	// reach Class.forName.
	if (_sClassName == null || (_sClassName = _sClassName.trim()).length() == 0)
	    throw new WCMException(10,
				      "Distributor class name required!");
	else {
	    // Skips reloading when the same class is already resolved; m_classDistributor is only
	    // non-null after a successful load, so m_sDistributorClassName is set here.
	    if (m_classDistributor != null && m_sDistributorClassName.equals(_sClassName))
		return;

	    // The name is stored before loading, so after a failed load it names the bad class while
	    // m_classDistributor keeps any earlier class.
	    this.m_sDistributorClassName = _sClassName;
	    try {
		this.m_classDistributor = Class.forName(_sClassName);
	    }catch(Exception ex) {
		throw new WCMException(11,
					  "Invalid distributor class: " + _sClassName, ex);
	    }
	}
    }

    /**
     * Create a new instance of the IFileDistristributor
     *
     * @return IFileDistristributor
     */
    public IFileDistristributor createDistributor() throws WCMException {
	// Each call returns a new instance; if no distributor class was ever set, the null class
	// causes an exception that is rethrown as error 11.
	try {
	    return (IFileDistristributor)m_classDistributor.newInstance();
	}
	catch (Exception ex) {
	    throw new WCMException(11,
				      "Failed to create distributor instance for " + this.m_sDistributorClassName, ex);
	}
    }


    /**
     * Loading the distribution target-type configuration properties from the configuration object.
     * @param _element The distribution target-type configuration object.
     */
    public void fromConfigElement(TargetTypeConfig _element) throws WCMException {
	if (_element == null) {
	    throw new WCMException(10,
				      "Valid CMyXMLElement object required!");
	}

	// Name is set first, so a blank name stops before the distributor class is resolved; every
	// failure is rethrown as error 1100 with the cause kept.
	try {
	    setName(_element.getName());
	    setDesc(_element.getDesc());
	    setDistributorClassName(_element.getDistributor());
	    setParameters(_element.getParameters());
	} catch (Exception ex) {
	    throw new WCMException(1100,
				      "Failed to read from CMyXMLElement.", ex);
	}
    }


    /**
     * Throws a NullPointerException if setParameters was never called, because m_parameters is
     * still null.
     */
    public String toString() {
	    return "Name=" + this.m_sName
	    	+ "&Desc=" + this.m_sDesc
	            + "&Distributor=" + this.m_sDistributorClassName
	            + "&Parameters=" + this.m_parameters.toString();
    }

}
