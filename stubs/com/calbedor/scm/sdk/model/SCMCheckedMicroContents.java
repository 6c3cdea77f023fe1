// Stands in for a model bean of the social-content server's client library (com.calbedor.scm.sdk.model).
package com.calbedor.scm.sdk.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of micro-contents under audit.
 */
public class SCMCheckedMicroContents {

	private List<SCMCheckedMicroContent> m_oList = new ArrayList<SCMCheckedMicroContent>();

	public void addMicroContent(SCMCheckedMicroContent _oMC) {
		m_oList.add(_oMC);
	}

	public List<SCMCheckedMicroContent> getList() {
		return m_oList;
	}
}
