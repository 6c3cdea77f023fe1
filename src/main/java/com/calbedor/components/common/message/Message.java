package com.calbedor.components.common.message;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.domain.GroupMgr;
import com.calbedor.cms.auth.domain.RoleMgr;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 消息对象：标题、内容、发送方式和接收者（用户、组、角色）。
 * <p>
 * 接收者由setReceivers登记，消息插入数据库时写入接收者表（WCMMSGRECEIVER）；
 * getReceivers把登记（或已存入）的接收者解析为用户集合（组、角色展开为其中的用户）。
 * </p>
 */
public class Message extends CMSObj {
	private static Logger s_logger = Logger.getLogger(Message.class);

	/** 对象类型 */
	public static final int OBJ_TYPE = 311;

	/** 消息数据表 */
	public static final String DB_TABLE_NAME = "WCMMESSAGE";

	/** 消息数据表id字段 */
	public static final String DB_ID_NAME = "MSGID";

	/** 接收者类型：用户、组、角色 */
	public static final int RECEIVER_USER = 204;

	public static final int RECEIVER_GROUP = 201;

	public static final int RECEIVER_ROLE = 203;

	/**
	 * 登记的接收者：接收者类型 -> 以逗号分隔的Id序列（尚未写入数据库）
	 */
	private Map m_mReceivers = new LinkedHashMap(3);

	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	public int getWCMType() {
		return OBJ_TYPE;
	}

	/**
	 * 新消息必须有标题或内容
	 */
	public boolean isValid() throws WCMException {
		// Only new messages are checked; a message is rejected only when both title and body are
		// empty.
		if (isAddMode() && CMyString.isEmpty(getTitle())
				&& CMyString.isEmpty(getBody())) {
			throw new WCMException(1106, I18NMessage.get(Message.class,
					"Message.label2", "消息的标题和内容都为空(Message.isValid)"));
		}
		return true;
	}

	/**
	 * 消息标题
	 */
	public String getTitle() {
		return getPropertyAsString("MTITLE");
	}

	public boolean setTitle(String _sTitle) throws WCMException {
		return setProperty("MTITLE", _sTitle);
	}

	/**
	 * 消息内容
	 */
	public String getBody() {
		return getPropertyAsString("MBODY");
	}

	public boolean setBody(String _sBody) throws WCMException {
		return setProperty("MBODY", _sBody);
	}

	/**
	 * 发送方式，多种方式以逗号分隔（如"Message,Email"）
	 */
	public String getSendType() {
		return getPropertyAsString("SENDTYPES", "");
	}

	public boolean setSendTypes(String _sSendTypes) throws WCMException {
		return setProperty("SENDTYPES", _sSendTypes);
	}

	/**
	 * 消息类型（见MsgQueue.TYPE_*）
	 */
	public int getMsgType() {
		return getPropertyAsInt("MSGTYPE", MsgQueue.TYPE_NORMAL_MSG);
	}

	/**
	 * 消息标志
	 */
	public int getFlag() {
		return getPropertyAsInt("FLAG", 0);
	}

	public boolean setFlag(int _nFlag) throws WCMException {
		return setProperty("FLAG", new Integer(_nFlag));
	}

	/**
	 * 消息的有效期
	 */
	public CMyDateTime getValidTime() {
		return getPropertyAsDateTime("VALIDTIME");
	}

	public boolean setValidTime(CMyDateTime _dtValid) throws WCMException {
		return setProperty("VALIDTIME", _dtValid);
	}

	/**
	 * 发送者是否已经删除了消息（不再显示在发件箱中）
	 */
	public boolean isDeletedBySender() {
		return getPropertyAsBoolean("DELETEDBYSENDER", false);
	}

	public boolean setDeletedBySender() throws WCMException {
		return setProperty("DELETEDBYSENDER", true);
	}

	/**
	 * 登记接收者
	 * 
	 * @param _nReceiverType 接收者类型：204用户、201组、203角色
	 * @param _sIds 以逗号分隔的Id序列，为空时忽略
	 */
	public void setReceivers(int _nReceiverType, String _sIds)
			throws WCMException {
		if (CMyString.isEmpty(_sIds))
			return;
		// Checked after the empty test, so an empty list with an unknown type returns without
		// error.
		if (_nReceiverType != RECEIVER_USER && _nReceiverType != RECEIVER_GROUP
				&& _nReceiverType != RECEIVER_ROLE) {
			throw new WCMException(10, I18NMessage.get(Message.class,
					"Message.label1", "无效的消息接收者类型[") + _nReceiverType + "]");
		}
		Integer oKey = new Integer(_nReceiverType);
		String sOld = (String) m_mReceivers.get(oKey);
		// A second call for the same type appends, e.g. "1,2" then "3" gives "1,2,3"; duplicates
		// are kept. Types are iterated in the order they were first registered.
		m_mReceivers.put(oKey, sOld == null ? _sIds : sOld + "," + _sIds);
	}

	/**
	 * 消息的接收用户：登记的接收者，或（已登记的为空时）数据库中存入的接收者； 组和角色展开为其中的用户，重复的用户只出现一次。
	 */
	public Users getReceivers() throws WCMException {
		Users users = new Users(null);
		// Registered receivers take precedence; stored rows are read only when none are registered
		// on this object.
		if (!m_mReceivers.isEmpty()) {
			java.util.Iterator itr = m_mReceivers.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry entry = (Map.Entry) itr.next();
				int nType = ((Integer) entry.getKey()).intValue();
				int[] arIds = CMyString.splitToInt((String) entry.getValue(), ",");
				for (int i = 0; arIds != null && i < arIds.length; i++) {
					addReceiverUsers(users, nType, arIds[i]);
				}
			}
			return users;
		}
		// A message that is not yet inserted has no id, so there are no stored receivers to read.
		if (isAddMode())
			return users;
		WCMFilter filter = new WCMFilter("", "MsgId=?", "");
		filter.addSearchValues(getId());
		MsgReceivers receivers = MsgReceivers.openWCMObjs(filter);
		for (int i = 0; i < receivers.size(); i++) {
			MsgReceiver receiver = (MsgReceiver) receivers.getAt(i);
			if (receiver == null)
				continue;
			addReceiverUsers(users, receiver.getReceiverType(), receiver
					.getReceiverId());
		}
		return users;
	}

	private void addReceiverUsers(Users _users, int _nType, int _nId)
			throws WCMException {
		switch (_nType) {
		case RECEIVER_USER:
			User user = User.findById(_nId);
			// Users are deduplicated by id, so a user reached directly and through a group appears
			// once.
			if (user != null && _users.indexOf(user.getId()) < 0)
				_users.addElement(user);
			break;
		case RECEIVER_GROUP:
			Group group = Group.findById(_nId);
			if (group != null) {
				// Group and role members come from the managers created by DreamFactory; ids that
				// no longer resolve are skipped.
				GroupMgr groupMgr = (GroupMgr) DreamFactory
						.createObjectById("GroupMgr");
				addUsers(_users, groupMgr.getUsers(group, null));
			}
			break;
		case RECEIVER_ROLE:
			Role role = Role.findById(_nId);
			if (role != null) {
				RoleMgr roleMgr = (RoleMgr) DreamFactory
						.createObjectById("RoleMgr");
				addUsers(_users, roleMgr.getUsers(role, null));
			}
			break;
		default:
			// Unknown receiver types are logged and skipped, not thrown.
			s_logger.warn("Unknown receiver type of message[" + getId() + "]: "
					+ _nType);
		}
	}

	private void addUsers(Users _users, Users _toAdd) throws WCMException {
		for (int i = 0; _toAdd != null && i < _toAdd.size(); i++) {
			User user = (User) _toAdd.getAt(i);
			if (user != null && _users.indexOf(user.getId()) < 0)
				_users.addElement(user);
		}
	}

	/**
	 * 插入消息，并写入登记的接收者
	 */
	public void insert(User _currUser) throws WCMException {
		// Only a new message is inserted; calling this on a saved message does nothing and writes
		// no receivers.
		if (!isAddMode())
			return;
		// 后台线程中可能没有登录用户，此时以系统用户插入
		if (_currUser == null)
			_currUser = User.getSystem();
		// The creation time is set immediately before the row is inserted.
		setCrTime();
		super.insert(_currUser);
		// Receivers are written after super.insert because each row needs the message id. The
		// registered map is not cleared, so getReceivers on this object keeps using it.
		java.util.Iterator itr = m_mReceivers.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry entry = (Map.Entry) itr.next();
			int nType = ((Integer) entry.getKey()).intValue();
			int[] arIds = CMyString.splitToInt((String) entry.getValue(), ",");
			for (int i = 0; arIds != null && i < arIds.length; i++) {
				String sName = getReceiverName(nType, arIds[i]);
				// Ids that no longer resolve to a user, group or role get no receiver row.
				if (sName == null)
					continue;
				MsgReceiver receiver = MsgReceiver.createNewInstance();
				receiver.setMessageId(getId());
				receiver.setReceiver(nType, arIds[i], sName);
				receiver.insert();
			}
		}
	}

	private String getReceiverName(int _nType, int _nId) throws WCMException {
		switch (_nType) {
		case RECEIVER_USER:
			User user = User.findById(_nId);
			return user == null ? null : user.getName();
		case RECEIVER_GROUP:
			Group group = Group.findById(_nId);
			return group == null ? null : group.getName();
		case RECEIVER_ROLE:
			Role role = Role.findById(_nId);
			return role == null ? null : role.getName();
		default:
			return null;
		}
	}

	public static final Message findById(int _nId) throws WCMException {
		if (_nId <= 0)
			return null;
		return (Message) BaseObj.findById(Message.class, _nId);
	}

	public static final Message createNewInstance() throws WCMException {
		return (Message) BaseObj.createNewInstance(Message.class);
	}
}
