package com.calbedor.gov.operationcenter.systemMonitor.persistent;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.common.ExceptionNumber;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 告警记录：监控服务器上一条触发器告警（主机、描述、发生时间、持续时间、级别、通知方式）及其处理状态（0 未处理，1 已处理）
 */
public class AlertRecord extends CMSObj {

	public static final String DB_TABLE_NAME = "WCMALERTRECORD";

	public static final String DB_ID_NAME = "ALERTRECORDID";

	/** 状态：未处理 */
	public static final int STATUS_UNHANDLE = 0;

	/** 状态：已处理 */
	public static final int STATUS_HANDLE = 1;

	@Override
	public int getWCMType() {
		return 0;
	}

	@Override
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	@Override
	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	@Override
	public boolean isValid() throws WCMException {
		// HOSTNAME is checked only when adding. Updates of an existing record, such as setting
		// STATUS to handled, pass without it.
		if (isAddMode()) {
			if (getHostName() == null || getHostName().length() == 0) {
				throw new WCMException(ExceptionNumber.ERR_PARAM_INVALID, I18NMessage.get(AlertRecord.class,
						"AlertRecord.label1", "属性HOSTNAME没有设置(AlertRecord.isValid)"));
			}
		}
		return true;
	}

	public static AlertRecord createNewInstance() throws WCMException {
		return (AlertRecord) BaseObj.createNewInstance(AlertRecord.class);
	}

	public String getHostName() {
		return getPropertyAsString("HOSTNAME");
	}

	public boolean setHostName(String _sHostName) throws WCMException {
		return setProperty("HOSTNAME", _sHostName);
	}

	public int getStatus() {
		// A missing STATUS value reads as unhandled (0), so such rows count with the unhandled
		// ones.
		return getPropertyAsInt("STATUS", STATUS_UNHANDLE);
	}

	public boolean setStatus(int _nStatus) throws WCMException {
		return setProperty("STATUS", _nStatus);
	}

	public String getOccTime() {
		return getPropertyAsString("OCCTIME");
	}

	public boolean setOccTime(String _sOccTime) throws WCMException {
		return setProperty("OCCTIME", _sOccTime);
	}

	public String getDurTime() {
		return getPropertyAsString("DURTIME");
	}

	public boolean setDurTime(String _sDurTime) throws WCMException {
		return setProperty("DURTIME", _sDurTime);
	}

	public String getFaultDescr() {
		return getPropertyAsString("FAULTDESCR");
	}

	public boolean setFaultDescr(String _sFaultDescr) throws WCMException {
		return setProperty("FAULTDESCR", _sFaultDescr);
	}

	/**
	 * ALERTLEVEL has only a setter here. AlertRecords filters on this column, so a record saved
	 * without a level matches no level query.
	 */
	public boolean setLevel(int _nLevel) throws WCMException {
		return setProperty("ALERTLEVEL", _nLevel);
	}

	public String getNorifiMode() {
		return getPropertyAsString("NORIFIMODE");
	}

	public boolean setNorifiMode(String _sNorifiMode) throws WCMException {
		return setProperty("NORIFIMODE", _sNorifiMode);
	}
}
