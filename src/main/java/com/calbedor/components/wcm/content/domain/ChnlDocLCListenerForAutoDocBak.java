/*
 * Backs up a document automatically after the status on one of its channel links changes. The work
 * goes ahead only when the object is a ChnlDoc, its DOCSTATUS changed, and its modal value is 1.
 * The new status must also appear in the auto-backup configuration of the site that owns the
 * link's channel. The backup itself is delegated to AutoDocBakMgr with the value 20.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.DreamFactory;
import com.calbedor.components.wcm.content.persistent.AutoBakConfig;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;

/**
 * 自动保存主监听器
 */
public class ChnlDocLCListenerForAutoDocBak implements
		IObjectLCListenerOnModify {

	private AutoDocBakMgr m_oAutoDocBakMgr = null;

	public ChnlDocLCListenerForAutoDocBak() {
		this.m_oAutoDocBakMgr = (AutoDocBakMgr) DreamFactory
				.createObjectById("AutoDocBakMgr");
	}

	/**
	 * 更新稿件状态之后备份稿件.
	 */
	public void notifyOnModifyObj(BaseObj objectChanged, int nEventType)
			throws WCMException {
		// isListening covers the type, the DOCSTATUS change and the modal check; needAutoBak then
		// checks the site configuration.
		if (!isListening(objectChanged)) {
			return;
		}

		ChnlDoc relation = (ChnlDoc) objectChanged;
		// 是否需要自动保存
		if (!needAutoBak(relation)) {
			return;
		}

		// 备份稿件
		m_oAutoDocBakMgr.autoBakDocument(relation.getDocument(),
				20);
	}

	/**
	 * 是否监听状态修改事件
	 * 
	 * @param objectChanged
	 * @return
	 */
	private boolean isListening(BaseObj objectChanged) {
		// A null object or any type other than ChnlDoc is ignored.
		if (objectChanged == null || objectChanged.getWCMType() != ChnlDoc.OBJ_TYPE) {
			return false;
		}

		ChnlDoc relation = (ChnlDoc) objectChanged;
		// 没有更新稿件状态
		if (!relation.isChangeProperty("DOCSTATUS")) {
			return false;
		}

		// 只有源稿需要备份
		if (relation.getModal() != 1) {
			return false;
		}

		return true;
	}

	private boolean needAutoBak(ChnlDoc relation) throws WCMException {
		String docStatus = relation.getNewPropertyAsString("DOCSTATUS");
		AutoBakConfig autoConfig = m_oAutoDocBakMgr
				.getAutoSaveConfig(relation.getChannel().getSite());
		if (autoConfig == null) {
			return false;
		}

		// The new status, as a string, is searched within the configured list of status ids; the
		// backup runs only when it is found.
		return autoConfig.getCanSavedDocStatusIds().indexOf(docStatus) != -1;
	}
}
