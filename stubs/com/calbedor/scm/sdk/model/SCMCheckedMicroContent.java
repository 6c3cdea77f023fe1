// Stands in for a model bean of the social-content server's client library (com.calbedor.scm.sdk.model).
package com.calbedor.scm.sdk.model;

import com.calbedor.cms.process.engine.FlowDocs;
import com.calbedor.scm.persistent.Accounts;
import com.calbedor.scm.persistent.SCMMicroContent;

/**
 * A micro-content under audit: the content, the platform post it reposts, the accounts it is or will
 * be published to, the publishing group, and the audit status, time and workflow messages.
 */
public class SCMCheckedMicroContent {

	private SCMMicroContent m_oMicrocontent;
	private MicroContent m_oReMicrocontent;
	private boolean m_bHasReMC;
	private Accounts m_oPubAccounts;
	private Accounts m_oWaitPubAccounts;
	private int m_nPubGroupId;
	private String m_sPubGroup;
	private String m_sParentPath;
	private String m_sPlat;
	private String m_sSCMMCCrtime;
	private String m_sAuditStatus;
	private String m_sAuditTime;
	private FlowDocs m_oAuditMessage;

	public SCMMicroContent getsMicrocontent() { return m_oMicrocontent; }
	public void setsMicrocontent(SCMMicroContent _oMC) { m_oMicrocontent = _oMC; }
	public MicroContent getReMicrocontent() { return m_oReMicrocontent; }
	public void setReMicrocontent(MicroContent _oMC) { m_oReMicrocontent = _oMC; }
	public boolean getbHasReMC() { return m_bHasReMC; }
	public void setbHasReMC(boolean _bHasReMC) { m_bHasReMC = _bHasReMC; }
	public Accounts getpPubAccounts() { return m_oPubAccounts; }
	public void setpPubAccounts(Accounts _oAccounts) { m_oPubAccounts = _oAccounts; }
	public Accounts getpWaitPubAccounts() { return m_oWaitPubAccounts; }
	public void setpWaitPubAccounts(Accounts _oAccounts) { m_oWaitPubAccounts = _oAccounts; }
	public int getnPubGroupId() { return m_nPubGroupId; }
	public void setnPubGroupId(int _nId) { m_nPubGroupId = _nId; }
	public String getsPubGroup() { return m_sPubGroup; }
	public void setsPubGroup(String _sGroup) { m_sPubGroup = _sGroup; }
	public String getsParentPath() { return m_sParentPath; }
	public void setsParentPath(String _sPath) { m_sParentPath = _sPath; }
	public String getPlat() { return m_sPlat; }
	public void setPlat(String _sPlat) { m_sPlat = _sPlat; }
	public String getpSCMMCCrtime() { return m_sSCMMCCrtime; }
	public void setpSCMMCCrtime(String _sTime) { m_sSCMMCCrtime = _sTime; }
	public String getAuditStatus() { return m_sAuditStatus; }
	public void setAuditStatus(String _sStatus) { m_sAuditStatus = _sStatus; }
	public String getAuditTime() { return m_sAuditTime; }
	public void setAuditTime(String _sTime) { m_sAuditTime = _sTime; }
	public FlowDocs getAuditMessage() { return m_oAuditMessage; }
	public void setAuditMessage(FlowDocs _oFlowDocs) { m_oAuditMessage = _oFlowDocs; }
}
