package com.calbedor.scm.publish.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.persistent.SCMMicroContent;

/**
 * One publishing of a micro-content to one account, queued for the publishing thread.
 * Status: 1 scheduled and waiting, 20 waiting for audit, 30 ready, 8 expired, 9 failed (retried
 * while ATTEMPTS is below the retry limit).
 */
public class SCMMCPublishTask extends CMSObj {

	public static final int OBJ_TYPE = 506481439;

	public static final String DB_TABLE_NAME = "XWCMSCMMCPUBLISHTASK";

	public static final String DB_ID_NAME = "SCMMCPUBLISHTASKID";

	public SCMMCPublishTask() {
	}

	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	public int getWCMType() {
		return OBJ_TYPE;
	}

	public int getSCMMCID() {
		return getPropertyAsInt("SCMMCID", 0);
	}

	public boolean setSCMMCID(int _nSCMMCID) throws WCMException {
		return setProperty("SCMMCID", _nSCMMCID);
	}

	public int getAccountId() {
		return getPropertyAsInt("ACCOUNTID", 0);
	}

	public boolean setAccountId(int _nAccountId) throws WCMException {
		return setProperty("ACCOUNTID", _nAccountId);
	}

	public int getPublishStatus() {
		return getPropertyAsInt("PUBLISHSTATUS", 0);
	}

	public boolean setPublishStatus(int _nStatus) throws WCMException {
		return setProperty("PUBLISHSTATUS", _nStatus);
	}

	public int getPriority() {
		return getPropertyAsInt("PRIORITY", 0);
	}

	public boolean setPriority(int _nPriority) throws WCMException {
		return setProperty("PRIORITY", _nPriority);
	}

	public int getAttempts() {
		return getPropertyAsInt("ATTEMPTS", 0);
	}

	public boolean setAttempts(int _nAttempts) throws WCMException {
		return setProperty("ATTEMPTS", _nAttempts);
	}

	public CMyDateTime getScheduleTime() {
		return getPropertyAsDateTime("SCHEDULETIME");
	}

	public boolean setScheduleTime(CMyDateTime _dtTime) throws WCMException {
		return setProperty("SCHEDULETIME", _dtTime);
	}

	/**
	 * A task with a schedule time is published at that time, not at once.
	 */
	public boolean isScheduledTask() {
		CMyDateTime dtSchedule = getScheduleTime();
		return dtSchedule != null && !dtSchedule.isNull();
	}

	public CMyDateTime getStartTime() {
		return getPropertyAsDateTime("STARTTIME");
	}

	public boolean setStartTime(CMyDateTime _dtTime) throws WCMException {
		return setProperty("STARTTIME", _dtTime);
	}

	public CMyDateTime getEndTime() {
		return getPropertyAsDateTime("ENDTIME");
	}

	public boolean setEndTime(CMyDateTime _dtTime) throws WCMException {
		return setProperty("ENDTIME", _dtTime);
	}

	public String getErrorMsg() {
		return getPropertyAsString("ERRORMSG");
	}

	public boolean setErrorMsg(String _sErrorMsg) throws WCMException {
		return setProperty("ERRORMSG", _sErrorMsg);
	}

	public Account getAccount() throws WCMException {
		return Account.findById(getAccountId());
	}

	public SCMMicroContent getSCMMicroContent() throws WCMException {
		return SCMMicroContent.findById(getSCMMCID());
	}

	public boolean isValid() throws WCMException {
		if (getProperty("SCMMCID") == null || getProperty("ACCOUNTID") == null) {
			throw new WCMException("发布任务的微博或账号为空！");
		}
		return true;
	}

	public void insert(User _currUser) throws WCMException {
		if (this.isAddMode() && this.isModified()) {
			super.insert(_currUser);
		}
	}

	public static final SCMMCPublishTask findById(int _nId) throws WCMException {
		if (_nId <= 0) {
			return null;
		}
		return (SCMMCPublishTask) BaseObj.findById(SCMMCPublishTask.class, _nId);
	}

	public static final SCMMCPublishTask createNewInstance() throws WCMException {
		return (SCMMCPublishTask) BaseObj.createNewInstance(SCMMCPublishTask.class);
	}
}
