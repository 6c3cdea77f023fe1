/*
 * Delivers a titled message to one contact over one or more comma-separated send types. send
 * checks its arguments and then routes the contact in one of two ways. A system-user contact goes
 * to MessageServer with that user as receiver. Any other contact goes to sendTo, which resolves
 * each type to a worker through MessageSendingMapper and DreamFactory and passes the contact to it
 * wrapped as a User by ContactAdapter. Each call builds its own Message, and nothing is shared
 * between calls.
 */
package com.calbedor.components.common.address;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.message.ISendWorker;
import com.calbedor.components.common.message.Message;
import com.calbedor.components.common.message.MessageSendingMapper;
import com.calbedor.components.common.message.MessageServer;
import com.calbedor.components.common.message.MsgSendWorker;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

/**
 * 
 * 功能: 将消息发送给联系人
 *
 */
public class ContactMsgSender {

	/**
	 * 发送消息
	 * @param title 消息标题
	 * @param body 消息内容
	 * @param sendTypes 发送类型
	 * @param contact 联系人
	 * @throws WCMException
	 */
	public static void send(String title, String body, String sendTypes,Contact contact) throws WCMException {
		// 校验发送类型
		if(sendTypes == null || sendTypes.length() == 0) {
			// The type list is checked before the contact, so a null contact with no types reports
			// the missing-type error.
			throw new WCMException(10, I18NMessage.get(ContactMsgSender.class, "ContactMsgSender.label1", "没有指定发送类型!"));
		}
		// 校验联系人
		if(contact == null) {
			throw new WCMException(10,I18NMessage.get(ContactMsgSender.class, "ContactMsgSender.label2", "无效的联系人对象[null]!"));
		}
		// 发送
		if(contact.isSystemUser()) {
			sendToSystemUser(title,body,sendTypes,contact);
		} else {
			sendTo(title,body,sendTypes,contact);
		}
	}
	
	/**
	 * 将消息发送给联系人
	 * @param title
	 * @param body
	 * @param sendTypes
	 * @param contact
	 * @throws WCMException
	 */
	private static void sendTo(String title, String body, String sendTypes,Contact contact) throws WCMException {
		Message message = Message.createNewInstance();
		message.setTitle(title);
		message.setBody(body);
		message.setCrUser(contact.getCrUser());
		// Types are handled in the order given. For example, with types A,B where B has no
		// mapping, A's worker has already sent its message by the time error 1354 is thrown.
		String[] aTypes = CMyString.split(sendTypes,",");
		ISendWorker worker = null;
		String workerId = null;
		for (int i = 0; i < aTypes.length; i++) {
			workerId = MessageSendingMapper.getInstance().getWorker(aTypes[i]);
			if (workerId == null)
				throw new WCMException(1354, "Unknown message send type: " + aTypes[i]);
			// A worker that is a MsgSendWorker is skipped, so non-system contacts are reached only
			// by the other workers.
			worker = (ISendWorker)DreamFactory.createObjectById(workerId);
			// 遇到站内消息发送器时跳过该发送器
			if (worker instanceof MsgSendWorker)
				continue;
			// A new ContactAdapter is built for each worker, which then sees the contact's name,
			// mobile and email through the User getters.
			worker.send(message,new ContactAdapter(contact));
		}
	}

	/**
	 * 将消息发送给系统用户
	 * @param title
	 * @param body
	 * @param sendTypes
	 * @param contact
	 * @throws WCMException
	 */
	private static void sendToSystemUser(String title, String body, String sendTypes,Contact contact) throws WCMException {
		Message message = Message.createNewInstance();
		message.setTitle(title);
		message.setBody(body);
		message.setCrUser(contact.getCrUser());
		// 接收者类型: 系统用户
		message.setReceivers(User.OBJ_TYPE,contact.getSystemUserId());
		message.setSendTypes(sendTypes);
		MessageServer.send(message);
	}

	
	/**
	 * 创建一个代理对象， 以便通过User接口获取邮件、短信等通知所需的信息
	 */
	private static class ContactAdapter extends User {

		/**
		 * The wrapped contact. Only name, mobile and email are redirected to it; every other User
		 * method keeps its inherited behavior.
		 */
		private Contact m_contact;
		
		public ContactAdapter(Contact contact) {
			super();
			this.m_contact = contact;
		}

		public String getName() {
			return m_contact.getUserName();
		}

		public String getMobile() {
			return m_contact.getMobile();
		}

		public String getEmail() {
			return m_contact.getEmail();
		}
	}
}
