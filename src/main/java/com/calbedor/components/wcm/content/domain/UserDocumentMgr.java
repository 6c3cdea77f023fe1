package com.calbedor.components.wcm.content.domain;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 当前登录用户自己的文档：他创建的文档、草稿箱中的草稿和回收站中的文档。
 * 由DreamFactory以"UserDocumentMgr"创建。
 */
public class UserDocumentMgr {

	/**
	 * Every query here needs a login user; without one it fails with error 20.
	 */
	private User getLoginUser() throws WCMException {
		User loginUser = ContextHelper.getLoginUser();
		if (loginUser == null) {
			throw new WCMException(20, I18NMessage.get(UserDocumentMgr.class,
					"UserDocumentMgr.label1", "用户没有登录!"));
		}
		return loginUser;
	}

	/**
	 * 当前用户创建的文档（回收站中的除外）
	 */
	public Documents getDocuments(WCMFilter _filter) throws WCMException {
		// Recycle-bin documents are the ones with DocStatus below 0, so >=0 leaves them out.
		return openMyDocuments("WCMDocument.DocStatus>=0", _filter);
	}

	/**
	 * 当前用户草稿箱（栏目Id为0）中的文档
	 */
	public Documents getDraft(WCMFilter _filter) throws WCMException {
		return openMyDocuments("WCMDocument.DocChannel="
				+ Channel.DRAFT_CHANNEL_ID + " and WCMDocument.DocStatus>=0",
				_filter);
	}

	/**
	 * 当前用户回收站中的文档
	 */
	public Documents getRecycleDocuments(WCMFilter _filter)
			throws WCMException {
		return openMyDocuments("WCMDocument.DocStatus<0", _filter);
	}

	private Documents openMyDocuments(String _sWhere, WCMFilter _filter)
			throws WCMException {
		User loginUser = getLoginUser();
		// Only documents whose creator is the login user's name are kept, newest first. The
		// caller's filter is merged on top of that.
		WCMFilter filter = new WCMFilter("", "WCMDocument.CrUser=? and "
				+ _sWhere, "WCMDocument.CrTime desc");
		filter.addSearchValues(loginUser.getName());
		filter.mergeWith(_filter);
		return Documents.openWCMObjs(loginUser, filter);
	}
}
