/*
 * Saves an alert record for the logged-in user by taking that user from the context helper and
 * passing it to the record's own save method.
 */
package com.calbedor.gov.operationcenter.systemMonitor.service;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.gov.operationcenter.systemMonitor.persistent.AlertRecord;
import com.calbedor.infra.common.WCMException;

public class AlertRecordMgr implements IAlertRecordMgr{

	@Override
	public void saveRecord(AlertRecord alertRecord) throws WCMException {
		User loginUser = ContextHelper.getLoginUser();
		alertRecord.save(loginUser);
	}
}
