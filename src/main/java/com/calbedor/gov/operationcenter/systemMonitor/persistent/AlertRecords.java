package com.calbedor.gov.operationcenter.systemMonitor.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 告警记录集合
 */
public class AlertRecords extends CMSBaseObjs {

	public AlertRecords() {
		super();
	}

	public AlertRecords(User _currUser) {
		super(_currUser);
	}

	@Override
	protected String getDbTableName() {
		return AlertRecord.DB_TABLE_NAME;
	}

	@Override
	public String getIdFieldName() {
		return AlertRecord.DB_ID_NAME;
	}

	@Override
	public Class getElementClass() {
		return AlertRecord.class;
	}

	@Override
	public BaseObjs newInstance() throws Exception {
		return new AlertRecords(currUser);
	}

	/**
	 * 指定级别的未处理告警记录
	 */
	public static AlertRecords findUnHandleByLevel(int _nLevel) throws WCMException {
		// Unhandled means STATUS 0.
		return findByStatusAndLevel(AlertRecord.STATUS_UNHANDLE, _nLevel);
	}

	/**
	 * 指定级别的已处理告警记录
	 */
	public static AlertRecords findHandleByLevel(int _nLevel) throws WCMException {
		return findByStatusAndLevel(AlertRecord.STATUS_HANDLE, _nLevel);
	}

	private static AlertRecords findByStatusAndLevel(int _nStatus, int _nLevel) throws WCMException {
		// Newest records come first, by descending ALERTRECORDID. Values are added in placeholder
		// order: status, then level.
		WCMFilter filter = new WCMFilter("", "STATUS=? AND ALERTLEVEL=?", AlertRecord.DB_ID_NAME + " DESC");
		filter.addSearchValues(_nStatus);
		filter.addSearchValues(_nLevel);
		AlertRecords records = new AlertRecords();
		records.open(filter);
		return records;
	}
}
