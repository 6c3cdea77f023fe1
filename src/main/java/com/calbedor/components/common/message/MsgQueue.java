/*
 * One WCMMSGQUEUE row links a message (MSGID) to a receiving object (OBJTYPE, OBJID) and carries
 * its read flag and message type. Setters check ranges or allowed values before setProperty and
 * throw WCMException otherwise. isValid requires all three link properties in add mode, and insert
 * stamps the creation time before the base insert. MessageServer reads these rows to decide read
 * state and whether a message can be dropped.
 */
package com.calbedor.components.common.message;

import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 消息队列类
 * 
 */
public class MsgQueue extends CMSObj {
	public static final int OBJ_TYPE = 310;
	/*
	 * 常量类属性
	 */
	/**
	 * 消息队列数据表
	 */
	public static final String DB_TABLE_NAME = "WCMMSGQUEUE";
	/**
	 * 消息队列数据表id字段
	 */
	public static final String DB_ID_NAME = "QUEUEID";
	/**
	 * 一般消息类型
	 */
	public static final int TYPE_NORMAL_MSG = 1;
	/**
	 * 流程消息类型
	 */
	public static final int TYPE_FLOW_MSG = 2;
	/**
	 * 警告消息类型
	 */
	public static final int TYPE_WARNING = 3;

	/** 
	 * @see com.calbedor.infra.persistent.BaseObj#getDbTableName() 
	 */
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	/** 
	 * @see com.calbedor.infra.persistent.BaseObj#getIdFieldName() 
	 */
	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	/** 
	 * @see com.calbedor.cms.content.CMSObj#getWCMType() 
	 */
	public int getWCMType() {
		return OBJ_TYPE;
	}

	public int getMessageId() {
		// Returns 0 when MSGID is unset, which getMessage treats as having no message.
		return getPropertyAsInt("MSGID", 0);
	}

	public Message getMessage(User currUser) throws WCMException {
		int nMsgID = getMessageId();
		if (nMsgID == 0)
			return null;
		// Loads at most one message with this id for the given user. A lookup failure is rethrown
		// as code 1100 with the cause kept.
		try {
			WCMFilter publishListFilter = new WCMFilter("", "MsgId="
					+ nMsgID, "");
			Messages msgs = new Messages(currUser, 1, 1);
			msgs.open(publishListFilter);
			return msgs.isEmpty() ? null : (Message) msgs.getAt(0);
		} catch (WCMException e) {
			throw new WCMException(
					1100,
					I18NMessage
							.get(
									MsgQueue.class,
									"MsgQueue.label1",
									"取消息队列中最新消息集合时出错(MsgQueue.getNewMsg)"),
					e);
		}
	}

	/**
	 * 设置消息的id
	 * 
	 * @param nMessageID 传入的消息id
	 * @return true 设置成功, false 设置失败
	 * @throws WCMException
	 */
	public boolean setMessage(int nMessageID) throws WCMException {
		// Only negative ids are rejected with 1104. A stored 0 reads back in getMessage as no
		// message.
		if (nMessageID < 0) {
			throw new WCMException(
					1104,
					I18NMessage
							.get(
									MsgQueue.class,
									"MsgQueue.label2",
									"无效的消息对象ID(MsgQueue.messageId)"));
		}
		return setProperty("MSGID", nMessageID);
	}

	/**
	 * 设置消息对象
	 * 
	 * @param pMessage 消息对象
	 * @return true 设置成功, false 设置失败
	 * @throws WCMException
	 */
	public boolean setMessage(Message pMessage) throws WCMException {
		// Both null and an instance that is not valid are rejected with code 10 before any id is
		// stored.
		if (pMessage == null || pMessage.isValidInstance() == false) {
			throw new WCMException(
					10,
					I18NMessage
							.get(
									MsgQueue.class,
									"MsgQueue.label3",
									"无效的消息对象(MsgQueue.setMessage)"));
		}
		return setMessage(pMessage.getId());
	}

	/**
	 * 获得对象类型
	 * 
	 * @return int 对象类型
	 */
	public int getObjType() {
		return getPropertyAsInt("OBJTYPE", 0);
	}

	/**
	 * 设置对象类型
	 * 
	 * @param nObjType 传入的对象类型
	 * @return true 设置成功, false 设置失败
	 * @throws WCMException
	 */
	public boolean setObjType(int nObjType) throws WCMException {
		// Only the object types of User, Group and Role are allowed. Anything else throws code
		// 1100 instead of returning false.
		if (nObjType != User.OBJ_TYPE && nObjType != Group.OBJ_TYPE
				&& nObjType != Role.OBJ_TYPE)
			throw new WCMException(
					1100,
					I18NMessage
							.get(
									MsgQueue.class,
									"MsgQueue.label4",
									"无效的类型设置（MsgQueue.setObjType）"));
		return setProperty("OBJTYPE", nObjType);
	}

	/**
	 * 设置消息关联的对象
	 * 
	 * @param pObj 对象
	 * @return true 设置成功, false 设置失败
	 * @throws WCMException
	 */
	public boolean setObj(CMSObj pObj) throws WCMException {
		if (pObj == null || pObj.isValidInstance() == false)
			throw new WCMException(
					10,
					I18NMessage
							.get(
									MsgQueue.class,
									"MsgQueue.label5",
									"无效对象（MsgQueue.setObj）"));
		// The type is set before the id, and the id is left unset if setting the type returns
		// false.
		if (setObjType(pObj.getWCMType()) == false) // 设置类型
			return false;
		return setObjId(pObj.getId()); // 设置对象id
	}

	/**
	 * 获取对象id
	 * 
	 * @return int 对象id
	 */
	public int getObjId() {
		return getPropertyAsInt("OBJID", 0);
	}

	/**
	 * 设置对象的id
	 * 
	 * @param nObjId 传入的对象id
	 * @return true 设置成功, false 设置失败
	 * 
	 * @throws WCMException
	 */
	public boolean setObjId(int nObjId) throws WCMException {
		// Negative ids throw code 1104, while 0 is accepted.
		if (nObjId < 0)
			throw new WCMException(
					1104,
					I18NMessage
							.get(
									MsgQueue.class,
									"MsgQueue.label6",
									"ObjId值无效(MsgQueue.setObjId)"));
		return setProperty("OBJID", nObjId);
	}

	/**
	 * 判断是否已经阅读
	 * 
	 * @return true 已经阅读, false 未读
	 */
	public boolean isReaded() {
		// An unset READED property reads as false, that is, unread.
		return getPropertyAsBoolean("READED", false);
	}

	/**
	 * 设置已读或未读的状态
	 * 
	 * @param bFlag 是否已读
	 * @return true 设置成功, false 设置失败
	 * @throws WCMException
	 */
	public boolean setReaded(boolean bFlag) throws WCMException {
		return setProperty("READED", bFlag);
	}

	/**
	 * 获取消息类型
	 * 
	 * @return int 消息类型
	 */
	public int getMsgType() {
		// An unset MSGTYPE reads as TYPE_NORMAL_MSG.
		return getPropertyAsInt("MSGTYPE", TYPE_NORMAL_MSG);
	}

	/**
	 * 设置消息的类型
	 * 
	 * @param nMsgType 传入消息的类型
	 * @return true 设置成功, false 设置失败
	 * @throws WCMException
	 */
	public boolean setMsgType(int nMsgType) throws WCMException {
		// Only the three TYPE_ constants are accepted; any other value throws code 10.
		if (nMsgType != TYPE_NORMAL_MSG && nMsgType != TYPE_FLOW_MSG
				&& nMsgType != TYPE_WARNING)
			throw new WCMException(
					10,
					I18NMessage
							.get(
									MsgQueue.class,
									"MsgQueue.label7",
									"MsgType值无效(Message.setMsgType)"));

		return setProperty("MSGTYPE", nMsgType);
	}

	/**
	 * 判断信息队列的属性是否合法
	 * 
	 * @return true 合法, false 非法
	 * @throws WCMException
	 */
	public boolean isValid() throws WCMException {
		Number nMessageID = null;
		Number nObjType = null;
		Number nObjID = null;
		// In add mode, MSGID, OBJTYPE and OBJID must each be present. Code 1106 reports the first
		// one missing, checked in that order.
		if (isAddMode())// 添加模式
		{
			nMessageID = (Number) getAllProperty().get("MSGID");
			nObjType = (Number) getAllProperty().get("OBJTYPE");
			nObjID = (Number) getAllProperty().get("OBJID");
			if (nMessageID == null)
				throw new WCMException(
						1106,
						I18NMessage
								.get(
										MsgQueue.class,
										"MsgQueue.label8",
										"属性MessageId没有设置(MsgQueue.isValid)"));
			if (nObjType == null)
				throw new WCMException(
						1106,
						I18NMessage
								.get(
										MsgQueue.class,
										"MsgQueue.label9",
										"属性ObjType没有设置(MsgQueue.isValid)"));
			if (nObjID == null)
				throw new WCMException(
						1106,
						I18NMessage
								.get(
										MsgQueue.class,
										"MsgQueue.label10",
										"属性ObjId没有设置(MsgQueue.isValid)"));
		} else {
			// For a row that already exists, an object with no changes fails with code 1107.
			if (isModified() == false)
				throw new WCMException(
						1107,
						I18NMessage
								.get(
										MsgQueue.class,
										"MsgQueue.label11",
										"对象属性没有更改(MsgQueue.isValid)"));
			nMessageID = (Number) getNewProperty("MSGID");
			nObjType = (Number) getNewProperty("OBJTYPE");
			nObjID = (Number) getNewProperty("OBJID");
			if (nMessageID == null)
				nMessageID = (Number) getAllProperty().get("MSGID");
			if (nObjType == null)
				nObjType = (Number) getAllProperty().get("OBJTYPE");
			if (nObjID == null)
				nObjID = (Number) getAllProperty().get("OBJID");
		}
		// Invalid state is reported only by exceptions, so a normal return is always true.
		return true;
	}

	/**
	 * 插入消息队列
	 * 
	 * @param currUser 当前登陆用户
	 * @throws WCMException
	 */
	public void insert(User currUser) throws WCMException {
		// Outside add mode, or with no properties, insert does nothing and reports nothing.
		if (isAddMode()) {
			if (getAllProperty() != null) {
				// The creation time is stamped just before the base insert.
				setCrTime();
				super.insert(currUser);
			}
		}
	}

	/**
	 * 通过id查找
	 * 
	 * @param pkValue 主键
	 * @return 返回对象
	 * @throws WCMException
	 */
	public static final MsgQueue findById(int pkValue) throws WCMException {
		// Keys of zero or below return null without a lookup.
		if (pkValue <= 0)
			return null;
		return (MsgQueue) BaseObj.findById(MsgQueue.class, pkValue);
	}

	/**
	 * 创建对象
	 * 
	 * @return
	 */
	public static final MsgQueue createNewInstance() throws WCMException {
		return (MsgQueue) BaseObj.createNewInstance(MsgQueue.class);
	}

	public static final MsgQueue findByKey(Object objKey) throws WCMException {
		return (MsgQueue) BaseObj.findByKey(MsgQueue.class, objKey);
	}
}
