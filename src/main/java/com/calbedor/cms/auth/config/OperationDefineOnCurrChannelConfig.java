/*
 * Holds, per site id, the OperationConfig list that RightConfigServer turns into an index array,
 * where site 0 serves as the fallback. The name accessors keep no state: getName always returns
 * null.
 */
package com.calbedor.cms.auth.config;

import com.calbedor.infra.config.persistent.IConfigElement;

import java.util.ArrayList;

public class OperationDefineOnCurrChannelConfig implements IConfigElement{

	private int m_nSiteId = 0;
	private ArrayList m_arOperations = new ArrayList(5);


	
	public OperationDefineOnCurrChannelConfig() {
	}
	
	public void setName(String name) {
		
	}

	public String getName() {
		return null;
	}
	
	

	public ArrayList getOperations() {
	
		return m_arOperations;
	}

	public void setOperations(ArrayList M_arOperations) {
		m_arOperations = M_arOperations;
	}

	public int getSiteId() {
		return m_nSiteId;
	}

	public void setSiteId(int mSiteId) {
		m_nSiteId = mSiteId;
	}


}
