package com.calbedor.cms.auth.config;

import com.calbedor.infra.config.persistent.IConfigElement;

import java.util.ArrayList;

/**
 *
 *  <p>Title: 操作权限依赖关系配置类</p>
 */
public class OperationRelatedConfig implements IConfigElement{

	/**
	 * Holds OperationConfig entries; it starts empty, not null, so callers can read its size
	 * without a null check.
	 */
	private ArrayList m_arOperations = new ArrayList(5);

	/**
	 * the default constructor
	 */
	public OperationRelatedConfig() {
	}

	/* (non-Javadoc)
	 * @see com.calbedor.infra.config.persistent.IConfigElement#setName(java.lang.String)
	 */
	public void setName(String name) {
	}

	/* (non-Javadoc)
	 * @see com.calbedor.infra.config.persistent.IConfigElement#getName()
	 */
	public String getName() {
	
		return null;
	}
    /**
     * @return the m_arOperations
     */
    public ArrayList getOperations() {
    	return m_arOperations;
    }
	/**
     * @param operations the m_arOperations to set
     */
    public void setOperations(ArrayList operations) {
    	// May be set to null, which would make the size() calls in RightConfigServer fail.
    	m_arOperations = operations;
    }
}
