package com.calbedor.components.common.message;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

import org.apache.log4j.Logger;

/**
 * 站内消息的发送器：把（已保存的）消息放入接收用户的消息队列（WCMMsgQueue，未读），
 * 用户登录后在站内消息中看到它。
 */
public class MsgSendWorker implements ISendWorker {

	private static Logger s_logger = Logger.getLogger(MsgSendWorker.class);

	public void send(Message _currMessage, User _currReceiver) throws WCMException {
		if (_currMessage == null || _currReceiver == null) {
			throw new WCMException(10, I18NMessage.get(MsgSendWorker.class, "MsgSendWorker.label1",
					"要发送的站内消息或接收用户无效[null]!"));
		}
		// A new message is saved first so that the queue entry can refer to its id. A null login
		// user is replaced by the system user in Message.insert.
		if (_currMessage.isAddMode()) {
			_currMessage.insert(ContextHelper.getLoginUser());
		}
		MsgQueue oQueue = MsgQueue.createNewInstance();
		oQueue.setMessage(_currMessage);
		// Each call adds one unread entry for one receiving user.
		oQueue.setObjType(User.OBJ_TYPE);
		oQueue.setObjId(_currReceiver.getId());
		oQueue.setReaded(false);
		oQueue.setMsgType(_currMessage.getMsgType());
		oQueue.insert(ContextHelper.getLoginUser());
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("message[" + _currMessage.getId() + "] queued for user[" + _currReceiver.getName() + "]");
		}
	}
}
