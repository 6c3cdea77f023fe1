// Stands in for a model bean of the social-content server's client library (com.calbedor.scm.sdk.model).
package com.calbedor.scm.sdk.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of micro-contents and the total the platform reports.
 */
public class MicroContentWrapper extends ExtraAttributes {

	private List<MicroContent> m_oMicroContents;
	private long m_lTotalNumber;

	public MicroContentWrapper() {
		this(new ArrayList<MicroContent>(), 0L);
	}

	public MicroContentWrapper(List<MicroContent> _oMicroContents, long _lTotalNumber) {
		m_oMicroContents = _oMicroContents == null ? new ArrayList<MicroContent>() : _oMicroContents;
		m_lTotalNumber = _lTotalNumber;
	}

	public List<MicroContent> getMicroContents() { return m_oMicroContents; }
	public void setMicroContents(List<MicroContent> _oMicroContents) { m_oMicroContents = _oMicroContents == null ? new ArrayList<MicroContent>() : _oMicroContents; }
	public long getTotalNumber() { return m_lTotalNumber; }
	public void setTotalNumber(long _lTotalNumber) { m_lTotalNumber = _lTotalNumber; }
}
