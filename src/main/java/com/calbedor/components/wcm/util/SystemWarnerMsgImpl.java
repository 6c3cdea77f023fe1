/*
 * Sends a system warning as a stored message plus a queue entry: sendWarning first saves a Message
 * built from the title and body, then saves a MsgQueue record that links that message to the
 * sender user. The steps must run in this order because the queue entry takes the Message object
 * created by the first step. A failure in either step is wrapped in a WCMException with code 1100
 * and a localized text naming the step that failed.
 */
package com.calbedor.components.wcm.util;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.message.Message;
import com.calbedor.components.common.message.Messages;
import com.calbedor.components.common.message.MsgQueue;
import com.calbedor.components.common.message.MsgQueues;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;

/**
 * 系统提醒功能，以消息队列方式实现
 */
public class SystemWarnerMsgImpl implements ISystemWarner
{
	/**
	 * 本类名
	 */
	public final static String CLASS_NAME = SystemWarnerMsgImpl.class.getName();	
	
	public SystemWarnerMsgImpl()
	{
	}
	
	/**
	 * 发送消息
	 * @param title 消息标题
	 * @param content 消息正文
	 * @param senderUser 发送者，同时作为消息队列的对象
	 * @param receiverModel 备用
	 * @param othersTel 备用
	 * @throws WCMException
	 */
	public void sendWarning(String title, String content, User senderUser,
			Object receiverModel, String othersTel) throws WCMException
	{
		// A null sender sends nothing and raises no error, since the sender is both the creator
		// and the queue target.
		if (senderUser == null)
		{
			return;
		}
		// ---send message
		Message msgObj = null;
		Messages msgs = null;
		try
		{
			msgs = new Messages(senderUser, 1, 1);
			msgObj = (Message)msgs.addNew();
			// A null title falls back to the localized default label, while a null body is passed
			// on unchanged.
			msgObj.setTitle(title == null ?  I18NMessage.get(SystemWarnerMsgImpl.class, "SystemWarnerMsgImpl.label1", "系统警告") : title);
			msgObj.setBody(content);
			msgObj.setFlag(0);
			msgObj.setCrUser(senderUser);
			msgObj.setValidTime((CMyDateTime.now()).dateAdd(2, 1));
			msgs.update();
		}
		catch (Exception ex)
		{
			throw new WCMException(1100, I18NMessage.get(SystemWarnerMsgImpl.class, "SystemWarnerMsgImpl.label2", "创建Message对象时失败(") + CLASS_NAME
					+ ".sendWarning)", ex);
		}
		finally{
			// The Messages collection is cleared only after addNew has produced a message; msgObj
			// stays set afterwards and is linked into the queue entry below.
			if(msgObj!=null)
				msgs.clear();
		}

		// ---send message into msgqueue
		MsgQueue msgQObj = null;
		MsgQueues msgQs = null;
		try
		{
			msgQs = new MsgQueues(senderUser, 1, 1);
			msgQObj = (MsgQueue)msgQs.addNew();
			// The queue entry points at the message saved above and starts unread, so the sender
			// user is the one who receives the warning.
			msgQObj.setMessage(msgObj);
			msgQObj.setObj(senderUser);
			msgQObj.setReaded(false);
			msgQObj.setMsgType(3);
			msgQs.update();
			msgQs.clear();
		}
		catch (Exception ex)
		{
			throw new WCMException(1100, I18NMessage.get(SystemWarnerMsgImpl.class, "SystemWarnerMsgImpl.label3", "添加MsgQueue对象时失败(") + CLASS_NAME
					+ ".sendWarning)", ex);
		}
		finally{
			if(msgQs!=null)
				msgQs.clear();
		}
	}

}
