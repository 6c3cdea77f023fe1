package com.calbedor.components.common.job;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;

/**
 * 日程计划（WCMSCHEDULE）：由发送对象（SENDERTYPE/SENDERID）提交，
 * 在执行时间（ETIME）交给类型为OPTYPE的定时任务（WCMOPER）执行
 */
public class Schedule extends CMSObj {
	public static final int OBJ_TYPE = 1701;

	public static final String DB_TABLE_NAME = "WCMSCHEDULE";

	public static final String DB_ID_NAME = "SCHID";

	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	public int getWCMType() {
		return OBJ_TYPE;
	}

	/**
	 * 日程计划须指定执行它的定时任务
	 */
	public boolean isValid() throws WCMException {
		// Unlike the other objects here, a missing worker type makes this return false instead of
		// throwing.
		return getPropertyAsInt("OPTYPE", 0) > 0;
	}

	public boolean setName(String _sName) throws WCMException {
		return setProperty("SCHNAME", _sName);
	}

	public boolean setMode(int _nMode) throws WCMException {
		return setProperty("SCHMODE", _nMode);
	}

	public boolean setExeTime(CMyDateTime _dtExeTime) throws WCMException {
		return setProperty("ETIME", _dtExeTime);
	}

	public int getMode() {
		return getPropertyAsInt("SCHMODE", 0);
	}

	public boolean setDesc(String _sDesc) throws WCMException {
		return setProperty("SCHDESC", _sDesc);
	}

	public CMyDateTime getExeTime() {
		return getPropertyAsDateTime("ETIME");
	}

	/**
	 * 按间隔执行（模式2）时每天的开始、结束时间和间隔（PARAM）
	 */
	public CMyDateTime getStartTime() {
		return getPropertyAsDateTime("STARTTIME");
	}

	public boolean setStartTime(CMyDateTime _dtStartTime) throws WCMException {
		return setProperty("STARTTIME", _dtStartTime);
	}

	public CMyDateTime getEndTime() {
		return getPropertyAsDateTime("ENDTIME");
	}

	public boolean setEndTime(CMyDateTime _dtEndTime) throws WCMException {
		return setProperty("ENDTIME", _dtEndTime);
	}

	public int getParam() {
		return getPropertyAsInt("PARAM", 0);
	}

	public boolean setParam(int _nParam) throws WCMException {
		return setProperty("PARAM", _nParam);
	}

	public boolean setWorkerType(int _nWorkerTypeId) throws WCMException {
		return setProperty("OPTYPE", _nWorkerTypeId);
	}

	public boolean setSender(int _nSenderType, int _nSenderId) throws WCMException {
		// Short-circuit: SENDERID is only set when setting SENDERTYPE returned true.
		return setProperty("SENDERTYPE", _nSenderType) && setProperty("SENDERID", _nSenderId);
	}

	public String getName() {
		return getPropertyAsString("SCHNAME");
	}

	/**
	 * 执行状态：一次性计划（模式3）执行完或被停止后不小于7
	 */
	public int getStatus() {
		return getPropertyAsInt("SCHSTATUS", 0);
	}

	/**
	 * 交给定时任务的参数（属性串，如"MESSAGEID=12"）
	 */
	public String getOperArgs() {
		return getPropertyAsString("OPARGS");
	}

	public boolean setOperArgs(String _sOperArgs) throws WCMException {
		return setProperty("OPARGS", _sOperArgs);
	}

	/**
	 * 上次执行的时间
	 */
	public CMyDateTime getLastExeTime() {
		return getPropertyAsDateTime("LASTETIME");
	}

	public int getSenderType() {
		return getPropertyAsInt("SENDERTYPE", 0);
	}

	public int getSenderId() {
		return getPropertyAsInt("SENDERID", 0);
	}

	public boolean setSender(BaseObj _oSender) throws WCMException {
		// The sender is identified by its object type and id, the same pair findBySender matches
		// on.
		return setSender(_oSender.getWCMType(), _oSender.getId());
	}

	public int getWorkerTypeId() {
		return getPropertyAsInt("OPTYPE", 0);
	}

	/**
	 * 执行本计划的定时任务，无效时返回null
	 */
	public JobWorkerType getWorkerType() throws WCMException {
		// The stored OPTYPE is passed as is, which is 0 when unset.
		return JobWorkerType.findById(getWorkerTypeId());
	}

	public static Schedule findById(int _nId) throws WCMException {
		// Non-positive ids return null without a lookup.
		if (_nId <= 0) {
			return null;
		}
		return (Schedule) BaseObj.findById(Schedule.class, _nId);
	}

	public static Schedule createNewInstance() throws WCMException {
		return (Schedule) BaseObj.createNewInstance(Schedule.class);
	}

	/**
	 * 发送对象提交给指定定时任务的日程计划，没有时返回null
	 */
	public static Schedule findBySender(int _nWorkerTypeId, BaseObj _oSender) throws WCMException {
		// Values are bound in placeholder order: sender id, sender type, then worker type id.
		WCMFilter filter = new WCMFilter(DB_TABLE_NAME, "SENDERID=? and SENDERTYPE=? and OPTYPE=?", "", DB_ID_NAME);
		filter.addSearchValues(_oSender.getId());
		filter.addSearchValues(_oSender.getWCMType());
		filter.addSearchValues(_nWorkerTypeId);
		int nId = DBManager.getDBManager().sqlExecuteIntQuery(filter);
		// A non-positive result means no plan matched.
		if (nId <= 0) {
			return null;
		}
		return (Schedule) BaseObj.findById(Schedule.class, nId);
	}
}
