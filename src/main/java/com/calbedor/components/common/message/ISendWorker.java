package com.calbedor.components.common.message;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;

/**
 * 一种消息发送方式（站内消息、邮件、短信...）的发送器；MessageSendingMapper按发送方式名
 * 给出其工厂Id，由DreamFactory创建。
 */
public interface ISendWorker {
	/**
	 * 把消息发送给一个接收用户
	 * 
	 * @param _currMessage 要发送的消息
	 * @param _currReceiver 接收用户
	 * @throws WCMException 发送失败
	 */
	public void send(Message _currMessage, User _currReceiver)
			throws WCMException;
}
