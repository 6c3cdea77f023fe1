// Stands in for a model bean of the social-content server's client library (com.calbedor.scm.sdk.model).
package com.calbedor.scm.sdk.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of micro-contents with their workflow documents.
 */
public class SCMMicroContentAndFlowDocs {

	private List<SCMMicroContentAndFlowDoc> m_oList = new ArrayList<SCMMicroContentAndFlowDoc>();

	public void addMicroContentAndFlowDoc(SCMMicroContentAndFlowDoc _oItem) {
		m_oList.add(_oItem);
	}

	public List<SCMMicroContentAndFlowDoc> getsList() {
		return m_oList;
	}
}
