package com.calbedor.components.common.message;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 消息的一个接收者（用户、组或角色），消息插入时写入。
 */
public class MsgReceiver extends BaseObj {
	/** 消息接收者数据表 */
	public static final String DB_TABLE_NAME = "WCMMSGRECEIVER";

	/** 消息接收者数据表id字段 */
	public static final String DB_ID_NAME = "MSGRECEIVERID";

	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	/** 对象类型 */
	public static final int OBJ_TYPE = 312;

	public int getWCMType() {
		return OBJ_TYPE;
	}

	/**
	 * 新的接收者必须有所属消息、接收者类型和Id
	 */
	public boolean isValid() throws WCMException {
		// Only new rows are checked. The message id, type and receiver id must all be positive, so
		// the message must be inserted before its receivers.
		if (isAddMode()
				&& (getMessageId() <= 0 || getReceiverType() <= 0 || getReceiverId() <= 0)) {
			throw new WCMException(1106, I18NMessage.get(MsgReceiver.class,
					"MsgReceiver.label1", "消息接收者的属性没有设置(MsgReceiver.isValid)"));
		}
		return true;
	}

	/**
	 * 所属消息的Id
	 */
	public int getMessageId() {
		return getPropertyAsInt("MSGID", 0);
	}

	public boolean setMessageId(int _nMsgId) throws WCMException {
		// This is the same MSGID column that setMsgId writes.
		return setProperty("MSGID", new Integer(_nMsgId));
	}

	/**
	 * 接收者类型：204用户、201组、203角色
	 */
	public int getReceiverType() {
		return getPropertyAsInt("RECEIVERTYPE", 0);
	}

	/**
	 * 接收者（用户、组或角色）的Id
	 */
	public int getReceiverId() {
		return getPropertyAsInt("RECEIVERID", 0);
	}

	/**
	 * 接收者的名称
	 */
	public String getReceiverName() {
		return getPropertyAsString("RECEIVERNAME");
	}

	/**
	 * 设置接收者
	 */
	public void setReceiver(int _nType, int _nId, String _sName)
			throws WCMException {
		// The results of setProperty are ignored, so this reports no change status.
		setProperty("RECEIVERTYPE", new Integer(_nType));
		setProperty("RECEIVERID", new Integer(_nId));
		setProperty("RECEIVERNAME", _sName);
	}

	/**
	 * Alias of setMessageId.
	 */
	public boolean setMsgId(int _nMsgId) throws WCMException {
		return setMessageId(_nMsgId);
	}

	public boolean setReceiverType(int _nType) throws WCMException {
		return setProperty("RECEIVERTYPE", _nType);
	}

	public boolean setReceiverId(int _nId) throws WCMException {
		return setProperty("RECEIVERID", _nId);
	}

	public boolean setReceiverName(String _sName) throws WCMException {
		return setProperty("RECEIVERNAME", _sName);
	}

	public static final MsgReceiver findById(int _nId) throws WCMException {
		if (_nId <= 0)
			return null;
		return (MsgReceiver) BaseObj.findById(MsgReceiver.class, _nId);
	}

	public static final MsgReceiver createNewInstance() throws WCMException {
		return (MsgReceiver) BaseObj.createNewInstance(MsgReceiver.class);
	}
}
