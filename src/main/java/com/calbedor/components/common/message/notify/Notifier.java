package com.calbedor.components.common.message.notify;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.components.common.message.Message;
import com.calbedor.components.common.message.MessageServer;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一次事件通知：收集参数，在事件发生时以消息发给事件的订阅者（见NotificationServer）。
 */
public class Notifier {
	/**
	 * Insertion order is kept, so body lines follow the order in which each name was first set.
	 * Setting a name again replaces only its value.
	 */
	private Map m_mParameters = new LinkedHashMap();

	/**
	 * 设置通知的参数（写入通知内容）
	 */
	public void setParameter(String _sName, String _sValue) {
		// A null name is ignored. A null value is kept and printed as an empty string.
		if (_sName == null)
			return;
		m_mParameters.put(_sName, _sValue);
	}

	public String getParameter(String _sName) {
		return (String) m_mParameters.get(_sName);
	}

	/**
	 * 发送事件的通知；事件没有订阅者时什么也不做
	 * 
	 * @param _sEventName 事件名
	 * @throws WCMException 发送失败
	 */
	public void executeOnEvent(String _sEventName) throws WCMException {
		NotificationServer server = NotificationServer.getInstance();
		Users receivers = server.getReceivers(_sEventName);
		// Without subscribers, nothing is built or sent.
		if (receivers.isEmpty())
			return;
		StringBuffer sbBody = new StringBuffer(128);
		sbBody.append(I18NMessage.get(Notifier.class, "Notifier.label1", "事件"))
				.append(": ").append(_sEventName).append('\n');
		for (Iterator itr = m_mParameters.entrySet().iterator(); itr.hasNext();) {
			Map.Entry entry = (Map.Entry) itr.next();
			sbBody.append(entry.getKey()).append(": ").append(
					entry.getValue() == null ? "" : entry.getValue()).append('\n');
		}
		Message message = Message.createNewInstance();
		message.setTitle(I18NMessage.get(Notifier.class, "Notifier.label2", "系统通知")
				+ "[" + _sEventName + "]");
		message.setBody(sbBody.toString());
		message.setSendTypes(server.getSendTypes());
		message.setProperty("MSGTYPE", new Integer(3));
		message.setCrUser(User.getSystem());
		message.setReceivers(Message.RECEIVER_USER, receivers.getIdListAsString());
		MessageServer.send(message);
	}
}
