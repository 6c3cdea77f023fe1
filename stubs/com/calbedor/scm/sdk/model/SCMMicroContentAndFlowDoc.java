// Stands in for a model bean of the social-content server's client library (com.calbedor.scm.sdk.model).
package com.calbedor.scm.sdk.model;

import com.calbedor.cms.process.engine.FlowDocs;
import com.calbedor.scm.persistent.SCMMicroContent;

/**
 * A micro-content and its workflow documents.
 */
public class SCMMicroContentAndFlowDoc {

	private SCMMicroContent m_oSCMMicroContent;
	private FlowDocs m_oFlowDocs;

	public SCMMicroContent getoSCMMicroContent() { return m_oSCMMicroContent; }
	public void setoSCMMicroContent(SCMMicroContent _oMC) { m_oSCMMicroContent = _oMC; }
	public FlowDocs getoFlowDocs() { return m_oFlowDocs; }
	public void setoFlowDocs(FlowDocs _oFlowDocs) { m_oFlowDocs = _oFlowDocs; }
}
