package com.calbedor.gov.operationcenter.workOrder.persistent;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.common.ExceptionNumber;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;

/**
 * 工单操作记录：对一个工单做的一次操作（操作名、说明、操作人、时间）
 */
public class OperRecord extends CMSObj {

	public static final String DB_TABLE_NAME = "WCMWOOPERRECORD";

	public static final String DB_ID_NAME = "OPERRECORDID";

	public OperRecord() {
		super();
	}

	/**
	 * 新操作记录（添加模式），操作人、时间和工单由 IOperRecordMgr.saveRecord 填写
	 */
	public OperRecord(String _sOperName, String _sOperDesc) throws WCMException {
		super();
		setProperty("OPERNAME", _sOperName);
		// A null description is stored as an empty string, but a null name is passed through.
		// WORKORDERID must be set before saving, or isValid fails.
		setProperty("OPERDESC", _sOperDesc == null ? "" : _sOperDesc);
	}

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
		// Only new records need a positive WORKORDERID. Existing rows are updated without this
		// check.
		if (isAddMode() && getPropertyAsInt("WORKORDERID", 0) <= 0) {
			throw new WCMException(ExceptionNumber.ERR_PARAM_INVALID, I18NMessage.get(OperRecord.class,
					"OperRecord.label1", "属性WORKORDERID没有设置(OperRecord.isValid)"));
		}
		return true;
	}

	public boolean setOperName(String _sOperName) throws WCMException {
		return setProperty("OPERNAME", _sOperName);
	}

	public boolean setOperDesc(String _sOperDesc) throws WCMException {
		return setProperty("OPERDESC", _sOperDesc);
	}

	public boolean setOperUserName(String _sOperUserName) throws WCMException {
		return setProperty("OPERUSERNAME", _sOperUserName);
	}

	public boolean setOperTime(CMyDateTime _dtOperTime) throws WCMException {
		return setProperty("OPERTIME", _dtOperTime);
	}

	public boolean setOrderId(int _nOrderId) throws WCMException {
		return setProperty("WORKORDERID", _nOrderId);
	}
}
