/*
 * Central point for messages. send stores a new message and then, for each comma-separated send
 * type, asks a worker resolved through MessageSendingMapper and DreamFactory to deliver it to
 * every receiver. The listing methods build WCMFilter conditions over WCMMESSAGE and the
 * WCMMsgQueue rows, one row per receiving object, and merge the caller's filter in. Deletion works
 * on both tables: a receiver removes its queue row, and a sender either drops the message or marks
 * it DeletedBySender. The message itself is dropped once no queue row refers to it. Read state
 * lives on the queue row, which getMsgQueue finds.
 */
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
 * 消息处理中心
 * 
 */
public class MessageServer {
	private static Logger logger = Logger.getLogger(MessageServer.class);

	/**
	 * 发送消息的API,根据消息接收者,根据消息的发送方式解析并发送 
	 * 
	 * @param msg Message 消息对象
	 * @throws WCMException
	 */
	public static void send(Message msg) throws WCMException {
		if (msg == null) {
			throw new WCMException(
					10,
					I18NMessage
							.get(
									MessageServer.class,
									"MessageServer.label1",
									"要发送的消息无效[null]"));
		}
		// 获取消息接受者
		Users receivers = msg.getReceivers();
		// The message is stored before sending, so workers get a saved message; a message not in
		// add mode is sent as it is. Receivers were read before this step.
		if (msg.isAddMode()) {
			// 保存消息对象
			msg.insert(ContextHelper.getLoginUser());
		}
		// 发送消息
		sendTo(msg, receivers);
	}

	/**
	 * 把消息发给用户，根据消息的发送方式进行发送
	 * 
	 * @param receivers
	 * @param msg
	 * @throws WCMException
	 * @see com.calbedor.components.common.message.ISendWorker
	 */
	private static void sendTo(Message msg, Users receivers)
			throws WCMException {
		// 取得消息的发送方式
		String sendTypes = msg.getSendType();
		// 支持多种发送方式
		String aSender[] = CMyString.split(sendTypes, ",");
		ISendWorker worker = null;
		String sWorker = null;
		// 按发送方式发送消息
		for (int i = 0; i < aSender.length; i++) {
			// 通过配置文件得到发送方式worker
			sWorker = MessageSendingMapper.getInstance().getWorker(
					aSender[i]);
			// An unknown type stops the whole send with code 1354. Types listed earlier in the
			// string have already been delivered to every receiver.
			if (sWorker == null)
				throw new WCMException(1354,
						"Unknown message send type: " + aSender[i]);
			// A new worker is requested for each send type, and that worker serves all receivers:
			// types "A,B" with three receivers make six worker.send calls.
			worker = (ISendWorker) DreamFactory.createObjectById(sWorker);
			// 每种方式对多用户发送消息
			for (int j = 0; j < receivers.size(); j++) {
				User user = (User) receivers.getAt(j);
				// Null entries in the receiver list are skipped rather than failing the send.
				if (user == null)
					continue;
				worker.send(msg, user);
			}
		}

	}

	/**
	 * 用户的未读消息
	 * 
	 * @param currUser User
	 * @return Messages
	 * @throws WCMException
	 */
	public static Messages getUnreadMessages(User currUser, WCMFilter filter)
			throws WCMException {
		// 查找当前用户的未读消息
		String where = "EXISTS(SELECT MsgId FROM WCMMsgQueue WHERE ObjId="
				+ currUser.getId() + " AND ObjType=" + 204
				+ " AND WCMMessage.MsgId=WCMMsgQueue.MsgId AND Readed="
				+ 0 + ")";
		// Unread means a queue row for this user id with object type 204 and Readed=0. Results
		// default to newest first, and mergeWith adds the caller's conditions on top.
		WCMFilter filterUnRead = new WCMFilter("", where, "CrTime desc");
		// 合并过滤条件
		filterUnRead.mergeWith(filter);
		return Messages.openWCMObjs(currUser, filterUnRead);
	}

	public static boolean hasUnreadMessage(User currUser) throws WCMException {
		return hasUnreadMessage(currUser, null);
	}

	public static boolean hasUnreadMessage(User currUser, int[] types)
			throws WCMException {
		// A null types array queries unread rows of any message type.
		int nlen = types == null ? 0 : types.length;
		// Capacity is the base query length plus 16 characters per type. That covers " and
		// (MsgType=?)" for the first type and " or MsgType=?" (13 characters) for each further
		// type.
		StringBuffer sql = new StringBuffer(("SELECT MsgId FROM WCMMsgQueue"
				+ " WHERE ObjId=? AND ObjType=204"
				+ " and Readed=0").length() + 16 * nlen);
		sql.append("SELECT MsgId FROM WCMMsgQueue");
		sql.append(" WHERE ObjId=? AND ObjType=204 and Readed=0");
		// For types {1, 3} this appends " and (MsgType=? or MsgType=?)", one placeholder per type.
		if (nlen > 0) {
			sql.append(" and (");
			sql.append("MsgType=?");
			for (int i = 1; i < nlen; i++) {
				sql.append(" or ");
				sql.append("MsgType=?");
			}
			sql.append(")");
		}
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DBManager dbm = DBManager.getDBManager();
		try {
			conn = dbm.getConnection();
			stmt = conn.prepareStatement(sql.toString());
			// Only existence matters, so at most one row is fetched and rs.next() gives the
			// answer.
			stmt.setMaxRows(1);
			stmt.setInt(1, currUser.getId());
			// Placeholder 1 holds the user id, so type i binds at 2 + i: types {1, 3} go to
			// parameters 2 and 3.
			for (int i = 0; i < nlen; i++) {
				stmt.setInt(2 + i, types[i]);
			}
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception exc) {
			// Any failure, from getting the connection to reading the result, is rethrown as code
			// 1100 with the cause kept.
			throw new WCMException(1100,
					"Failed to get unread messages!", exc);
		} finally {
			// The result set, statement and connection are released in that order. A close failure
			// is only logged, so the connection still goes back through freeConnection.
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				} catch (Exception exc) {
					logger.error("Failed to close result", exc);
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
					stmt = null;
				} catch (Exception exc) {
					logger.error("Failed to close prepared statement", exc);
				}
			}
			if (conn != null) {
				dbm.freeConnection(conn);
			}
		}
	}

	/**
	 * 用户的已发消息
	 * 
	 * @param currUser User
	 * @return Messages
	 * @throws WCMException
	 */
	public static Messages getSentMsgs(User currUser, WCMFilter filter)
			throws WCMException {
		// 只取自己发出的消息
		WCMFilter filterSent = new WCMFilter("",
				"CrUser=? AND DeletedBySender=0", "CrTime desc");
		// Search value 0 fills the CrUser placeholder with the user's name, because sent messages
		// are matched by creator name, not by id.
		filterSent.addSearchValues(0, currUser
				.getName());
		// 合并过滤条件
		filterSent.mergeWith(filter);
		return Messages.openWCMObjs(currUser, filterSent);
	}

	/**
	 * 用户的收件箱消息
	 * 
	 * @param currUser User
	 * @return Messages
	 * @throws WCMException
	 */
	public static Messages getReceivedMsgs(User currUser, WCMFilter filter)
			throws WCMException {
		// Same as the unread condition but without Readed, so both read and unread received
		// messages appear.
		String where = "EXISTS(SELECT MsgId FROM WCMMsgQueue WHERE ObjId="
				+ currUser.getId() + " AND ObjType=" + 204
				+ " AND WCMMessage.MsgId=WCMMsgQueue.MsgId)";
		WCMFilter filterReceived = new WCMFilter("", where, "CrTime desc");
		// 合并过滤条件
		filterReceived.mergeWith(filter);
		return Messages.openWCMObjs(currUser, filterReceived);
	}

	public static void delete(User currUser, String idsMessage)
			throws WCMException {
		// Ids are resolved through Messages.findByIds, which yields an empty collection for a null
		// or empty string; in that case nothing is deleted.
		delete(currUser, Messages.findByIds(currUser, idsMessage));
	}

	/**
	 * <p>
	 * 作如下处理:
	 * <ul>
	 * <li>没有被接收且已被发送者删除的消息的线上信息将被删除</li>
	 * <li>没有被接收用户删除的消息,设置为发送者已删除(不显示在发送箱)</li>
	 * </ul>
	 * </p>
	 * 
	 * @param currUser
	 *            User
	 * @param currObj
	 *            Message
	 * @throws WCMException
	 */
	private static void deleteBySender(User currUser, Message currObj)
			throws WCMException {
		// If no queue row still references the message, it is deleted outright. Otherwise, after
		// canEdit, it is only flagged, so receivers keep it while it leaves the sender's sent
		// list.
		if (isCanDrop(currUser, currObj)) {
			currObj.delete(currUser);
		} else {
			currObj.canEdit(currUser);
			currObj.setDeletedBySender();
			currObj.update(currUser);
		}
	}

	/**
	 * 接收者删除消息后需要做的工作
	 * 
	 * @param currUser User
	 * @param currObj Message
	 * @throws WCMException
	 */
	private static void deleteByReceiver(User currUser, Message currObj)
			throws WCMException {
		// The user's own queue row is removed first. The message is then dropped only if the
		// sender already deleted it and no queue row remains.
		MsgQueue currQueue = getMsgQueue(currObj.getId(), currUser);
		if (currQueue != null)
			currQueue.delete(currUser);
		if (currObj.isDeletedBySender() && isCanDrop(currUser, currObj)) {
			currObj.delete(currUser);
		}
	}

	/**
	 * 是否可以删除消息本身（如果线上没有没有可以删除的消息了，则删除消息）
	 * 
	 * @param currUser User
	 * @param currObj Message
	 * @return boolean
	 * @throws WCMException
	 */
	private static boolean isCanDrop(User currUser, Message currObj)
			throws WCMException {
		// True only when no WCMMSGQUEUE row, for any receiver, has this MsgId.
		return MsgQueues.openWCMObjs(
				currUser,
				new WCMFilter("WCMMSGQUEUE"
						, "MsgId=" + currObj.getId()
						, "")).isEmpty();
	}

	/**
	 * 清空收件箱
	 * 
	 * @param currUser User
	 * @throws WCMException
	 */
	public static void emptyInbox(User currUser) throws WCMException {
		// Removes every queue row for this user. Unlike delete, the messages themselves are not
		// checked or dropped here.
		MsgQueues msgQueues = MsgQueues.openWCMObjs(currUser, new WCMFilter(
				"WCMMSGQUEUE"
						,"ObjId=" + currUser.getId() + " AND "
								+ "ObjType="
								+ 204
						, ""));
		msgQueues.removeAll();
	}

	/**
	 * 清空发件箱
	 * 
	 * @param currUser User
	 * @throws WCMException
	 */
	public static void emptyOutbox(User currUser) throws WCMException {
		// Passes DeletedBySender=0 again as the merged filter, then applies the same per-message
		// deletion as delete.
		delete(currUser, getSentMsgs(currUser, new WCMFilter("",
				"DeletedBySender=0", "")));
	}

	/**
	 * 删除消息集合
	 * 
	 * @param currUser User
	 * @param msgs Messages
	 * @throws WCMException
	 */
	private static void delete(User currUser, Messages msgs)
			throws WCMException {
		Message currMsg = null;
		for (int i = 0; i < msgs.size(); i++) {
			currMsg = (Message) msgs.getAt(i);
			// Null entries in the collection are skipped.
			if (currMsg == null) {
				continue;
			}
			// 如果当前用户是消息发送者，消息接收者都要删除
			if (currMsg.getCrUserName().equals(currUser.getName()))
				deleteBySender(currUser, currMsg);
			// Runs for every message, also right after deleteBySender. When the sender is also a
			// receiver, deleteBySender still saw the sender's own queue row and only flagged the
			// message; this call then removes that row and drops the message if it was the last
			// one.
			deleteByReceiver(currUser, currMsg);
		}
	}

	/**
	 * 消息是否被阅读
	 * 
	 * @param msg Message
	 * @param user User
	 * @return boolean
	 * @throws WCMException
	 */
	public static boolean isMessageReaded(Message msg, User user)
			throws WCMException {
		// A user with no queue row for the message is reported as not having read it.
		MsgQueue queue = getMsgQueue(msg.getId(), user);
		if (queue == null)
			return false;
		return queue.isReaded();
	}

	/**
	 * 设置消息阅读标志
	 * 
	 * @param msg Message
	 * @param user User
	 * @param bFlag boolean
	 * @throws WCMException
	 */
	public static void setMessageReaded(Message msg, User user, boolean bFlag)
			throws WCMException {
		MsgQueue queue = getMsgQueue(msg.getId(), user);
		if (queue == null)
			return;
		// Returns without locking or updating when the row already has the requested state.
		if (bFlag && queue.isReaded() || !bFlag && !queue.isReaded())
			return;
		try {
			// The row is checked for edit rights and locked before the flag is changed and saved.
			queue.validCanEditAndLock(user);
			queue.setReaded(bFlag);
			queue.update(user);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private static MsgQueue getMsgQueue(int msgId, User user)
			throws WCMException {
		// Matches this user's queue row for the message; the filter limits the result to one row.
		String where = "MsgId=" + msgId + " AND "
				+ "ObjId=" + user.getId() + " AND "
				+ "ObjType=" + 204;
		WCMFilter filter = new WCMFilter("", where, "");
		filter.setMaxRowNumber(1);
		MsgQueues pQueues = MsgQueues.openWCMObjs(user, filter);
		if (pQueues.isEmpty())
			return null;
		return (MsgQueue) pQueues.getAt(0);
	}

	/**
	 * 根据消息类型,用户和其它相关信息获得消息列表
	 * <p>
	 * <ul>
	 * <li>若是未读消息（类型为：0）,则取当前用户未读的邮件</li>
	 * <li>若是已发消息（类型为：1）,则取当前用户发出的消息</li>
	 * <li>若是收件箱的消息（类型为：2）,则取当前用户接收到的消息</li>
	 * <li>其余类型无效</li>
	 * </ul>
	 * </p>
	 * 
	 * @param nMsgType int
	 * @param currUser User
	 * @param filter WCMFilter(可以传入where、order或pageSize等限制查询结果的指示)
	 * @return Messages
	 * @throws WCMException
	 */
	public static Messages getMessages(int nMsgType, User currUser,
			WCMFilter filter) throws WCMException {
		// 0, 1 and 2 select unread, sent and inbox lists. Any other value returns null, so callers
		// must check the result.
		switch (nMsgType) {
		case 0: // 未读消息
			return getUnreadMessages(currUser, filter);
		case 1: // 已发消息
			return getSentMsgs(currUser, filter);
		case 2: // 收件箱的消息
			return getReceivedMsgs(currUser, filter);
		default:
			break;
		}
		return null;
	}

	public static String getReceiverNames(Message pMsg, int nRT)
			throws WCMException {
		if (pMsg == null)
			throw new WCMException(
					10,
					I18NMessage
							.get(
									MessageServer.class,
									"MessageServer.label2",
									"无效的消息对象!"));
		// Loads only the receivers of the given receiver type for this message id.
		MsgReceivers receivers = MsgReceivers.openWCMObjs(new WCMFilter(
				"WCMMSGRECEIVER"
						, "MsgId=" + pMsg.getId()
								+ " AND " + "RECEIVERTYPE"
								+ "=" + nRT, ""
						// 排个序
						, "ReceiverName"));
		// 根据消息收件人类型填充传入的数据
		String sTmp = ",";
		MsgReceiver currReceiver = null;
		// 如果接受者是用户，则返回用户名，或接收者是用户组，则返回用户组名
		for (int i = 0; i < receivers.size(); i++) {
			currReceiver = (MsgReceiver) receivers.getAt(i);
			if (currReceiver == null)
				continue;
			// Each name gets a trailing comma after a leading one, and substring(1) drops the
			// leading comma. Names a and b give "a,b,", and no receivers give an empty string.
			sTmp += currReceiver.getReceiverName() + ",";
		}
		sTmp = sTmp.substring(1);
		return sTmp;
	}

	public static Message findById(User user, int nMsgId) throws WCMException {
		// A message is visible if the user created it (matched by name) or has a queue row for it
		// (matched by id). The three placeholders bind in order as message id, user name, user id.
		String where = "MSGID=? and (CrUser=? "
				+ " or EXISTS(SELECT MsgId FROM WCMMsgQueue WHERE ObjId=?"
				+ " AND ObjType=204 AND WCMMessage.MsgId=WCMMsgQueue.MsgId))";
		WCMFilter filter = new WCMFilter("", where, "CrTime desc");
		filter.addSearchValues(0, nMsgId);
		filter.addSearchValues(1, user.getName());
		filter.addSearchValues(2, user.getId());
		filter.setMaxRowNumber(1);
		// The row range 1 to 1, max size 1 and the filter's row limit each cap the result at one
		// message; null means none is visible.
		Messages msgs = new Messages(user, 1, 1);
		msgs.setMaxSize(1);
		msgs.open(filter);
		return msgs.isEmpty() ? null : (Message) msgs.getAt(0);
	}

	/**
	 * 查找指定的消息集合
	 * 
	 * @param user User
	 * @param sMsgIDs String
	 * @return Messages
	 * @throws WCMException
	 */
	public static Messages findByIds(User user, String sMsgIDs)
			throws WCMException {
		// The id list is spliced into the SQL text, so it is first checked to hold only digits,
		// commas and spaces. "3, 7,12" passes, while "3;7" throws code 10.
		assertValidIdSequence(sMsgIDs);
		String where = new StringBuilder()
				.append("MSGID in(")
				.append(sMsgIDs)
				.append(") ")
				// 或者是发给当前用户的消息
				.append("and (CrUser=? ")
				.append(" or ")
				.append("EXISTS(SELECT MsgId FROM WCMMsgQueue ")
				.append("WHERE ObjId=? AND ObjType=204 AND WCMMessage.MsgId=WCMMsgQueue.MsgId)")
				.append(")").toString();
		WCMFilter filter = new WCMFilter("", where, "CrTime desc");
		filter.addSearchValues(0, user.getName());
		filter.addSearchValues(1, user.getId());
		Messages msgs = new Messages(user);
		msgs.open(filter);
		return msgs;
	}
	
	/**
	 * Rejects a string CMyString.isEmpty reports as empty, and any other character than a digit,
	 * comma or space after trimming.
	 */
	private static void assertValidIdSequence(String id) throws WCMException {
		if(CMyString.isEmpty(id))throw new WCMException(10, "无效的ID序列.");
		char[] cs = id.trim().toCharArray();
		for(char c : cs) {
			if(c==','||c==' ')continue;
			if(!Character.isDigit(c)) {
				throw new WCMException(10, "无效的ID序列.");
			}
		}
	}

	/**
	 * 删除流程消息
	 * 
	 * @param nDocId
	 * @param loginUser
	 */
	public static void deleteMessage(int nDocId, User loginUser)
			throws WCMException {
		// Flow messages are found by the document link in their body, for example FlowDocId=12
		// matches "%...FlowDocId=12%"; bodies where the id goes on with more digits, such as 123,
		// are excluded.
		String sURL = "app/flowdoc/workflow_process_render.jsp?FlowDocId="
				+ nDocId;
		// Conditions and search values go into an empty filter; the where text is set only after
		// all values are added.
		WCMFilter filter = new WCMFilter("", "", "");
		StringBuffer sWhere = new StringBuffer();
		sWhere.append("MSGTYPE=? AND MBODY LIKE ?");
		// Ten NOT LIKE conditions, one for each trailing digit 0 to 9.
		for (int i = 0; i <= 9; i++) {
			sWhere.append(" AND MBODY NOT LIKE ?");
		}
		sWhere.append(" AND MSGID in(");
		sWhere.append("SELECT MSGID FROM WCMMSGRECEIVER WHERE RECEIVERTYPE=204 AND RECEIVERID=?");
		sWhere.append(")");
		// Search values bind in order: message type 3, the body pattern, the ten excluded
		// patterns, then the receiver user id.
		filter.addSearchValues(3);
		filter.addSearchValues("%" + sURL
				+ "%");
		for (int i = 0; i <= 9; i++) {
			filter.addSearchValues("%" + sURL + i + "%");
		}
		filter.addSearchValues(loginUser
				.getId());
		filter.setWhere(sWhere.toString());
		Messages msgs = Messages.openWCMObjs(loginUser, filter);
		// Only the first matching message is deleted; if none matches, nothing happens.
		if (msgs.size() == 0)
			return;
		Message message = (Message) msgs.getAt(0);

		if (message != null) {
			// Deleting by id string applies the same sender and receiver rules as any other
			// delete.
			delete(loginUser, String.valueOf(message.getId()));
		}
	}
}
