package com.calbedor.components.common.message;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 消息队列（收件箱中的条目）的集合
 */
public class MsgQueues extends CMSBaseObjs {
	public MsgQueues(User currUser) {
		super(currUser);
	}

	/**
	 * Only rows within the given range are loaded; the range is handled by the base class.
	 */
	public MsgQueues(User currUser, int nMinRow, int nMaxRow) {
		super(currUser, nMinRow, nMaxRow);
	}

	protected String getDbTableName() {
		return MsgQueue.DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return MsgQueue.DB_ID_NAME;
	}

	public Class getElementClass() {
		return MsgQueue.class;
	}

	/**
	 * The new collection keeps the user but not the row range.
	 */
	public BaseObjs newInstance() throws Exception {
		return new MsgQueues(currUser);
	}

	/**
	 * 获取指定条件下的消息队列集合
	 */
	public static final MsgQueues openWCMObjs(User currUser, WCMFilter filter)
			throws WCMException {
		return (MsgQueues) openWCMObjs(currUser, MsgQueues.class, filter);
	}
}
