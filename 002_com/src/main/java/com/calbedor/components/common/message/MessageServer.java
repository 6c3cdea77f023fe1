package com.calbedor.components.common.message;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

/**
 * Static helpers for sending messages and managing inbox and outbox records. Inbox rows live in
 * WCMMsgQueue keyed by ObjId and ObjType=204; outbox rows are WCMMessage rows with CrUser equal to
 * the sender's name.
 */
public class MessageServer {
	private static Logger logger = Logger.getLogger(MessageServer.class);

	/**
	 * 发送消息
	 * 
	 * @param _currMessage
	 *            Message 已经设置好接收者，发送类型的消息
	 */
	public static void send(Message _currMessage) throws WCMException {
		if (_currMessage == null)
			throw new WCMException(10, I18NMessage.get(
					MessageServer.class, "MessageServer.label1", "要发送的消息无效[null]"));
		Users users = _currMessage.getReceivers();
		// 将Message插入数据库中,带进来的id被置成0，因此也可作为是否已经持久化了的判断依据
		if (_currMessage.isAddMode()) {
			_currMessage.insert(ContextHelper.getLoginUser());
		}
		sendTo(_currMessage, users);
	}// end public static void send(Message _currMessage)

	private static void sendTo(Message _currMsg, Users _users)
			throws WCMException {

		String sSendTypes = _currMsg.getSendType();
		User currUser = null;
		// A message can carry several send types separated by commas; each one is delivered to
		// every receiver in turn.
		String arSendTypeNames[] = CMyString.split(sSendTypes, ",");
		ISendWorker worker = null;
		// 按多种发送类型处理
		for (int i = 0; i < arSendTypeNames.length; i++) {
			String sBeanId = MessageSendingMapper.getInstance().getWorker(
					arSendTypeNames[i]);
			// An unmapped send type aborts the whole send. Receivers already handled by earlier
			// types are not rolled back.
			if (sBeanId == null)
				throw new WCMException(1354,
						"Unknown message send type: " + arSendTypeNames[i]);
			// 发送器对象
			worker = (ISendWorker) DreamFactory.createObjectById(sBeanId);
			for (int j = 0; j < _users.size(); j++) {
				currUser = (User) _users.getAt(j);
				if (currUser == null)
					continue;
				worker.send(_currMsg, currUser);
			}
		}
	}// end private static void sendTo(Message _currMsg,Users _users) throws
		// WCMException

	/**
	 * 获取未读信息
	 */
	public static Messages getUnreadMessages(User _currUser, WCMFilter _filter)
			throws WCMException {
		// 取未读信息就是要从消息消息队列中把记录筛选出来
		String sWhere = "EXISTS(SELECT MsgId FROM WCMMsgQueue WHERE ObjId="
				+ _currUser.getId() + " AND ObjType="
				+ 204
				+ " AND WCMMessage.MsgId=WCMMsgQueue.MsgId AND Readed="
				+ 0 + ")";
		WCMFilter aFilter = new WCMFilter("", sWhere, "CrTime desc");
		// The caller's filter is merged into this base condition and its "CrTime desc" order, so
		// callers can narrow the result but not drop the unread condition.
		aFilter.mergeWith(_filter);
		return Messages.openWCMObjs(_currUser, aFilter);
	}// end public static Messages getUnreadMessages(User
		// _currUser,WCMFilter _filter) throws WCMException

	public static boolean hasUnreadMessage(User _currUser) throws WCMException {
		return hasUnreadMessage(_currUser, null);
	}// end public static boolean hasUnreadMessage(User _currUser) throws
		// WCMException

	/**
	 * 判断用户是否有未读的系统消息，
	 * 
	 * @param _currUser
	 *            运行该方法的用户，必须有消息屏幕查看权
	 * @param _pMsgType
	 *            int[] 要判断的消息类型，可以为null，此时考察所有类型的消息
	 */
	public static boolean hasUnreadMessage(User _currUser, int[] _pMsgType)
			throws WCMException {
		// 取未读信息就是要从消息消息队列中把记录筛选出来
		// 0. create SQL
		String SQL = "SELECT MsgId FROM WCMMsgQueue WHERE ObjId=?"
				+ " AND ObjType=204"
				+ " and Readed=0";
		// Each message type adds one "MsgType=?" placeholder, OR-ed together inside parentheses.
		// For example, two types give "and (MsgType=? or MsgType=?)".
		int nTypeCount = (_pMsgType == null) ? 0 : _pMsgType.length;
		StringBuffer sbSQL = new StringBuffer(SQL.length() + nTypeCount * 16);
		sbSQL.append(SQL);
		if (nTypeCount > 0) {
			sbSQL.append(" and (");
			sbSQL.append("MsgType=?"); // param 2
			for (int i = 1; i < nTypeCount; i++) {
				sbSQL.append(" or ");
				sbSQL.append("MsgType=?"); // param 3
			}// end for i
			sbSQL.append(")");
		}
		// 1. execute SQL
		Connection oConn = null;
		PreparedStatement oPreStmt = null;
		ResultSet result = null;
		DBManager dbManager = DBManager.getDBManager();
		try {
			oConn = dbManager.getConnection();
			oPreStmt = oConn.prepareStatement(sbSQL.toString());
			// Only existence matters, so at most one row is fetched.
			oPreStmt.setMaxRows(1);
			oPreStmt.setInt(1, _currUser.getId());
			// 参数要从2开始设
			for (int i = 0; i < nTypeCount; i++) {
				// Parameter 1 is the user id, so type i binds at index 2+i. For example, types
				// {5,7} bind at indexes 2 and 3.
				oPreStmt.setInt(2 + i, _pMsgType[i]);
			}// end for i
			result = oPreStmt.executeQuery();
			return result.next();
		} catch (Exception ex) {
			throw new WCMException(1100,
					"Failed to get unread messages!", ex);
		} finally {
			if (result != null)
				try {
					result.close();
				} catch (Exception e) {
					logger.error("Failed to close result", e);
				}
			if (oPreStmt != null)
				try {
					oPreStmt.close();
				} catch (Exception ex) {
					logger.error("Failed to close prepared statement", ex);
				}
			// The connection is returned to the pool even when the query or a close fails.
			if (oConn != null)
				dbManager.freeConnection(oConn);
		}// end finally
	}// end public static boolean hasUnreadMessage(User _currUser, int[]
		// _pMsgType) throws WCMException

	/**
	 * 获取已发消息
	 */
	public static Messages getSentMsgs(User _currUser, WCMFilter _currFiilter)
			throws WCMException {
		String sWhere = "CrUser=? AND DeletedBySender=0";
		WCMFilter aFilter = new WCMFilter("", sWhere, "CrTime desc");
		// The sender is matched by user name, not id, because CrUser stores the name.
		aFilter.addSearchValues(0, _currUser.getName());
		aFilter.mergeWith(_currFiilter);
		return Messages.openWCMObjs(_currUser, aFilter);
	}// end public static Messages getSentMsgs(User
		// _currUser,WCMFilter _currFiilter) throws WCMException

	/**
	 * 获取收到消息
	 */
	public static Messages getReceivedMsgs(User _currUser,
			WCMFilter _currFiilter) throws WCMException {
		// 收件箱里面除了包括未阅读的,也包含已阅读的,因此条件里面不含Readed=0
		String sWhere = "EXISTS(SELECT MsgId FROM WCMMsgQueue WHERE ObjId="
				+ _currUser.getId() + " AND ObjType="
				+ 204
				+ " AND WCMMessage.MsgId=WCMMsgQueue.MsgId)";
		WCMFilter aFilter = new WCMFilter("", sWhere, "CrTime desc");
		aFilter.mergeWith(_currFiilter);
		return Messages.openWCMObjs(_currUser, aFilter);
	}// end public static Messages getReceivedMsgs(User
		// _currUser,WCMFilter _currFiilter) throws WCMException

	/**
	 * 删除收件箱里面的记录 删除消息滤
	 * 
	 * @param _sDelMsgIds
	 *            要删除消息的id列表，由逗号（,）分隔
	 */
	public static void delete(User _currUser, String _sDelMsgIds)
			throws WCMException {
		Messages messages = Messages.findByIds(_currUser, _sDelMsgIds);
		delete(_currUser, messages);
	}// end public static void delete(User _currUser,String _sDelMsgIds) throws
		// WCMException

	/**
	 * 删除已发送
	 */
	private static void deleteBySender(User _currUser, Message _msgToDel)
			throws WCMException {
		// A message with no queue rows left is removed outright. Otherwise it is only flagged
		// DeletedBySender, so receivers still see it.
		if (isCanDrop(_currUser, _msgToDel)) {
			_msgToDel.delete(_currUser);
		}// end if
		else {
			_msgToDel.canEdit(_currUser);
			_msgToDel.setDeletedBySender();
			_msgToDel.update(_currUser);
		}// end else
	}// end private static void deleteBySender(User
		// _currUser,Message _msgToDel) throws WCMException

	/**
	 * 删除收件箱里面的记录 删除消息队列里面相应的记录
	 */
	private static void deleteByReceiver(User _currUser, Message _msgToDel)
			throws WCMException {
		// Removes only this user's queue row. The message row itself is deleted only once the
		// sender has also deleted it and no queue row remains for anyone.
		MsgQueue msgQueue = getMsgQueue(_msgToDel.getId(), _currUser);
		if (msgQueue != null)
			msgQueue.delete(_currUser);
		// 删除消息记录（DeletedBySender=true并且消息队列中不存在了才删除该记录）
		if (_msgToDel.isDeletedBySender()) {
			if (isCanDrop(_currUser, _msgToDel)) {
				_msgToDel.delete(_currUser);
			}
		}
	}// end private static void deleteByReceiver(User
		// _currUser,Message _msgToDel) throws WCMException

	/**
	 * 判断是否能删除 判断消息队列里是否有此消息的关联记录
	 */
	private static boolean isCanDrop(User _currUser, Message _msgToDel)
			throws WCMException {
		// 判断消息队列里是否有此消息的关联记录
		WCMFilter aFilter = new WCMFilter("WCMMSGQUEUE", "MsgId="
				+ _msgToDel.getId(), "");
		MsgQueues msgQueues = MsgQueues.openWCMObjs(_currUser, aFilter);
		return msgQueues.isEmpty();
	}// end private static boolean isCanDrop (User _currUser, Message
		// _msgToDel) throws WCMException

	/**
	 * 清空收件箱
	 * <P>
	 * 收件箱里面的记录是指消息队列中 ObjId=_currUser.Id 并且 ObjType=OBJTYPE_USER的记录
	 * </p>
	 */
	public static void emptyInbox(User _currUser) throws WCMException {
		// 清空消息队列中 ObjId=_currUser.Id 并且 ObjType=OBJTYPE_USER的记录
		WCMFilter aFilter = new WCMFilter("WCMMSGQUEUE", "ObjId="
				+ _currUser.getId() + " AND ObjType="
				+ 204, "");
		MsgQueues msgQueues = MsgQueues.openWCMObjs(_currUser, aFilter);
		msgQueues.removeAll();
	}// end public static void emptyInbox(User _currUser) throws WCMException

	/**
	 * 清空发件箱
	 */
	public static void emptyOutbox(User _currUser) throws WCMException {
		// 已发送的为... CrUser=? AND DeletedBySender=0
		WCMFilter aFilter = new WCMFilter("", "DeletedBySender=0", "");
		Messages messages = getSentMsgs(_currUser, aFilter);
		delete(_currUser, messages);
	}// end public static void emptyOutbox(User _currUser) throws WCMException

	/**
	 * 清空一批消息
	 * 
	 * @param _msgsToDel
	 *            要删除的消息队列
	 */
	private static void delete(User _currUser, Messages _msgsToDel)
			throws WCMException {
		Message msg = null;
		for (int i = 0; i < _msgsToDel.size(); i++) {
			msg = (Message) _msgsToDel.getAt(i);
			if (msg == null)
				continue;
			// When the user is both sender and receiver of a message, sender-side deletion runs
			// first. The queue-row deletion that follows can then drop the message once it is
			// flagged.
			if (msg.getCrUserName().equals(_currUser.getName())) {
				// 先从已发送中删除
				deleteBySender(_currUser, msg);
			}
			// 再从已收到的中删除
			deleteByReceiver(_currUser, msg);
		}// end for
	}// end private static void delete(User _currUser, Messages _msgsToDel)
		// throws WCMException

	/**
	 * 获得消息是否被_currUser指定的用户已经阅读了
	 * 
	 * @param _currMessage
	 *            Message
	 * @param _currUser
	 *            User
	 * @throws WCMException
	 * @return boolean
	 */
	public static boolean isMessageReaded(Message _currMessage, User _currUser)
			throws WCMException {
		MsgQueue msgQueue = getMsgQueue(_currMessage.getId(), _currUser);
		if (msgQueue == null)
			return false;
		return msgQueue.isReaded();
	}// end public static boolean isMessageReaded(Message _currMessage, User
		// _currUser) throws WCMException

	/**
	 * 给消息设置已阅读标志
	 * 
	 * @param _currMessage
	 *            Message
	 * @param _currUser
	 *            User
	 * @param _bMessageReaded
	 *            boolean
	 * @throws WCMException
	 */
	public static void setMessageReaded(Message _currMessage, User _currUser,boolean _bMessageReaded)
			throws WCMException {
		MsgQueue msgQueue = getMsgQueue(_currMessage.getId(), _currUser);
		if (msgQueue == null)
			return;
		// 如果已经是把它设置为已阅读的了，就不要再重新进行设置了
		if (_bMessageReaded && msgQueue.isReaded())
			return;
		// 如果已经是把它设置为未阅读的了，也不要再重新进行设置了
		if (!_bMessageReaded && !msgQueue.isReaded())
			return;
		try {
			msgQueue.validCanEditAndLock(_currUser);
			msgQueue.setReaded(_bMessageReaded);
			msgQueue.update(_currUser);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}// end public static void setMessageReaded(Message _currMessage, User
		// _currUser, boolean _bMessageReaded) throws WCMException

	/**
	 * 获取指定用户与指定消息对应的消息队列记录
	 * 
	 * @param _nMsgId
	 *            int
	 * @param _currUser
	 *            User
	 * @throws WCMException
	 * @return MsgQueue
	 * @see MsgQueue
	 */
	private static MsgQueue getMsgQueue(int _nMsgId, User _currUser)
			throws WCMException {
		String sWhere = "MsgId=" + _nMsgId + " AND ObjId="
				+ _currUser.getId() + " AND ObjType="
				+ 204;
		WCMFilter aFilter = new WCMFilter("", sWhere, "");
		// At most one queue row per message and user is read.
		aFilter.setMaxRowNumber(1);
		MsgQueues msgQueues = MsgQueues.openWCMObjs(_currUser, aFilter);
		if (msgQueues.isEmpty())
			return null;
		return (MsgQueue) msgQueues.getAt(0);
	}// end private static MsgQueue getMsgQueue(int _nMsgId, User _currUser)
		// throws WCMException

	/**
	 * 根据消息类型(未阅读，已发送，已接受),取得符合条件的Messages
	 * 
	 * @param _loginUser
	 *            User
	 * @param _aFilter
	 *            WCMFilter
	 * @return Messages
	 * @throws WCMException
	 */
	public static Messages getMessages(int _nReadFlag, User _loginUser,
			WCMFilter _aFilter) throws WCMException {
		// 0 means unread, 1 means sent, 2 means received; any other flag returns null.
		switch (_nReadFlag) {
		case 0:
			return getUnreadMessages(_loginUser, _aFilter);
		case 1:
			return getSentMsgs(_loginUser, _aFilter);
		case 2:
			return getReceivedMsgs(_loginUser, _aFilter);
		default:
			break;
		}
		return null;
	}// end public static Messages getMessages(int, User, WCMFilter)

	/**
	 * 获取收件人列表
	 * 
	 * @param _currMsg
	 *            Message
	 * @param _nReceiverType
	 *            int 接收者类型
	 * @throws WCMException
	 * @return String
	 */
	public static String getReceiverNames(Message _currMsg, int _nReceiverType)
			throws WCMException {
		if (_currMsg == null)
			throw new WCMException(10, I18NMessage.get(
					MessageServer.class, "MessageServer.label2", "无效的消息对象!"));

		WCMFilter aFilter = new WCMFilter("WCMMSGRECEIVER", "MsgId="
				+ _currMsg.getId() + " AND RECEIVERTYPE=" + _nReceiverType, "",
				"ReceiverName");
		MsgReceivers receivers = MsgReceivers.openWCMObjs(aFilter);
		// The leading comma keeps each append uniform and is stripped at the end. For example,
		// receivers A and B give "A,B,", and no receivers give "".
		String sReceiverNames = ",";
		MsgReceiver receiver = null;
		for (int i = 0; i < receivers.size(); i++) {
			receiver = (MsgReceiver) receivers.getAt(i);
			if (receiver == null)
				continue;
			sReceiverNames += receiver.getReceiverName() + ",";
		}
		return sReceiverNames.substring(1);
	}// end public static String getReceiverNames(Message _currMsg, int
		// _nReceiverType) throws WCMException

	public static Message findById(User _currUser, int _nMsgId)
			throws WCMException {
		String sWhere = "MSGID=? and"
				+ " (CrUser=?  or EXISTS(SELECT MsgId FROM WCMMsgQueue WHERE"
				+ " ObjId=? AND ObjType=204"
				+ " AND WCMMessage.MsgId=WCMMsgQueue.MsgId))";
		WCMFilter aFilter = new WCMFilter("", sWhere, "CrTime desc");
		aFilter.addSearchValues(0, _nMsgId);
		aFilter.addSearchValues(1, _currUser.getName());
		aFilter.addSearchValues(2, _currUser.getId());
		aFilter.setMaxRowNumber(1);
		Messages messages = new Messages(_currUser, 1, 1);
		messages.setMaxSize(1);
		messages.open(aFilter);
		if (messages.isEmpty())
			return null;
		return (Message) messages.getAt(0);
	}// end public static Message findById(User _currUser, int _nMsgId) throws
		// WCMException

	/**
	 * 
	 * @param _currUser
	 *            User
	 * @param _sMsgIds
	 *            String
	 * @return Messages
	 * @throws WCMException
	 */
	public static Messages findByIds(User _currUser, String _sMsgIds)
			throws WCMException {
		// The id list is spliced directly into the SQL, so it is first restricted to digits,
		// commas and spaces.
		assertValidIdSequence(_sMsgIds);
		String sWhere = "MSGID in(" + _sMsgIds + ") "
				+ "and (CrUser=? "
				+ " or "
				+ "EXISTS(SELECT MsgId FROM WCMMsgQueue "
				+ "WHERE ObjId=? AND ObjType=204"
				+ " AND WCMMessage.MsgId=WCMMsgQueue.MsgId)"
				+ ")";
		// Only messages the user sent or has a queue row for are returned, even if other ids are
		// listed.
		WCMFilter aFilter = new WCMFilter("", sWhere, "CrTime desc");
		aFilter.addSearchValues(0, _currUser.getName());
		aFilter.addSearchValues(1, _currUser.getId());
		Messages messages = new Messages(_currUser);
		messages.open(aFilter);
		return messages;
	}// end public static Messages findByIds(User _currUser, String _sMsgIds)
		// throws WCMException

	private static void assertValidIdSequence(String _sMsgIds)
			throws WCMException {
		// 检查输入是否合法，用于防止Hack
		if (CMyString.isEmpty(_sMsgIds))
			throw new WCMException(10, "无效的ID序列.");
		char[] ids = _sMsgIds.trim().toCharArray();
		int len = ids.length;
		for (int i = 0; i < len; i++) {
			char id = ids[i];
			// Empty segments such as "1,,2" pass this check and reach the SQL unchanged.
			if (id == ',' || id == ' ' || Character.isDigit(id))
				continue;
			throw new WCMException(10, "无效的ID序列.");
		}
	}// end private static void assertValidIdSequence(String _sMsgIds) throws
		// WCMException

	/**
	 * 删除根据flowDocId匹配过来的消息
	 * @param nFlowDocId
	 * @param currUser
	 * @throws WCMException
	 */
	public static void deleteMessage(int nFlowDocId, User currUser) throws WCMException {
		// 删除匹配到的消息，删除条件是，收信人为当前登录的用户、消息内容中包含该文档信息
		String messageBodyInfo = "app/flowdoc/workflow_process_render.jsp?FlowDocId=" + nFlowDocId;
		WCMFilter filter = new WCMFilter("", "","");
		StringBuffer strWhere = new StringBuffer();
		strWhere.append("MSGTYPE=? AND MBODY LIKE ? AND MSGID in(");
		strWhere.append("SELECT MSGID FROM WCMMSGRECEIVER WHERE RECEIVERTYPE=204 AND RECEIVERID=?");
		strWhere.append(")");
		// Message type 3 together with a body containing the flow document link identifies
		// workflow notices sent to this user.
		filter.addSearchValues(3);
		filter.addSearchValues("%" + messageBodyInfo + '%');
		filter.addSearchValues(currUser.getId());
		filter.setWhere(strWhere.toString());
		Messages messages = Messages.openWCMObjs(currUser, filter);
		if(messages.size() == 0) 
			return;
		
		// Only the first matching message is deleted, even if several match.
		Message message = (Message) messages.getAt(0);
		if(message != null)
			delete(currUser, String.valueOf(message.getId()));
	}// end public static void deleteMessage(int nFlowDocId, User currUser)

}
