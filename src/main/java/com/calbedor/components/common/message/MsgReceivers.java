package com.calbedor.components.common.message;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 消息接收者的集合
 */
public class MsgReceivers extends BaseObjs {

	/**
	 * Unlike the other collections here, this one has no current user.
	 */
	protected String getDbTableName() {
		return MsgReceiver.DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return MsgReceiver.DB_ID_NAME;
	}

	public Class getElementClass() {
		return MsgReceiver.class;
	}

	public BaseObjs newInstance() throws Exception {
		return MsgReceivers.createNewInstance();
	}

	/**
	 * 获取指定条件下的接收者集合
	 */
	public static final MsgReceivers openWCMObjs(WCMFilter _filter)
			throws WCMException {
		// Opens immediately with the given filter; failures from the query propagate.
		MsgReceivers objs = MsgReceivers.createNewInstance();
		objs.open(_filter);
		return objs;
	}

	public static MsgReceivers createNewInstance() {
		return new MsgReceivers();
	}
}
