/*
 * Stores one failed job run as a row in WCMJOBEXERESULT, keyed by RESULTID. The two-argument
 * constructor keeps the schedule id and a message taken from the exception. insert() copies both,
 * plus the current time, into properties and then calls BaseObj's insert. Rows can be read back by
 * id or key but not updated.
 */
package com.calbedor.infra.util.job;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyDateTime;

public class JobFailedResult extends BaseObj{
	
	private int m_nJobId = 0;
	
	private String m_sRootCauseMessage = null;
		
	public JobFailedResult(){		
	}
	
	/**
	 * For a WCMException the message is getMyMessage(), then a space and the root cause's message
	 * when a root cause exists; other exceptions use getMessage().
	 */
	public JobFailedResult(int scheduleId,Exception e) {
		m_nJobId = scheduleId;
		if(e instanceof WCMException){
			WCMException wcmException = (WCMException)e;
			m_sRootCauseMessage = wcmException.getMyMessage();
			if(wcmException.getRootCause() != null){
				m_sRootCauseMessage += (" "+wcmException.getRootCause().getMessage());
			} 
		}else {
			m_sRootCauseMessage = e.getMessage();
		}
		
		// Falls back to toString(), so a message-less exception still leaves a non-null text, such
		// as its class name.
		if(m_sRootCauseMessage == null){
			m_sRootCauseMessage = e.toString();
		}
	}

	public int getWCMType() {
		return -1;
	}

	public static final String DB_TABLE_NAME = "WCMJOBEXERESULT";

	public static final String DB_ID_NAME = "RESULTID";

	public String getDbTableName() {
		return JobFailedResult.DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return JobFailedResult.DB_ID_NAME;
	}

	/**
	 * The fields go into properties only here, so values set in the constructor reach the row only
	 * when insert is called.
	 */
	public void insert() throws WCMException {
		super.setProperty("JOBSCHEDULEID", m_nJobId);
		super.setProperty("JOBFAIELDROOTCAUSE", m_sRootCauseMessage);
		super.setProperty("CRTIME",CMyDateTime.now());
		super.insert();
	}
	
	public void update() throws WCMException {
		// Every update is refused with code 1100.
		throw new WCMException(1100,"unsupport!");
	}
	
	/**
	 * Only the two-argument constructor sets the message, so an instance made with no arguments is
	 * not valid.
	 */
	public boolean isValid() {
		return this.m_sRootCauseMessage != null;
	}	
	
	public static final JobFailedResult findById(final int _nId) throws WCMException {
		// Ids of zero or less return null without a lookup.
		if(_nId <= 0) return null;
		return (JobFailedResult)BaseObj.findById(JobFailedResult.class,_nId);
	}
	
	public static final JobFailedResult createNewInstance() throws WCMException{
		return (JobFailedResult)BaseObj.createNewInstance(JobFailedResult.class);
		
	}

	public static final JobFailedResult findByKey(final Object _oKey) throws WCMException {
		return (JobFailedResult)BaseObj.findByKey(JobFailedResult.class,_oKey);
	}

}
