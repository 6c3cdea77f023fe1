/*
 * Sends a stored message at a set time through the scheduling framework. createSchedule saves a
 * Schedule whose arguments carry MESSAGEID=<id>. When that schedule runs, execute reads the id
 * back through getMessageId, loads the Message under the system user's context and hands it to
 * MessageServer. The key written by createSchedule and the key parsed by getMessageId must stay
 * the same.
 */
package com.calbedor.components.common.reminder;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.job.BaseScheduleWorker;
import com.calbedor.components.common.job.Schedule;
import com.calbedor.components.common.message.Message;
import com.calbedor.components.common.message.MessageServer;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;

import org.apache.log4j.Logger;

public class Reminder extends BaseScheduleWorker {
	private static Logger s_logger = Logger.getLogger(Reminder.class);

	public Reminder() {
		super();
	}

	protected int getMessageId() {
		// Reads back the argument written by createSchedule, so operArgs MESSAGEID=42 gives 42; a
		// non-numeric value makes Integer.parseInt throw NumberFormatException, which execute does
		// not catch.
		return Integer.parseInt(getArgAsString("MESSAGEID"));
	}

	protected void execute() {
		try {
			// Lookup and sending run under the system user's context rather than any caller's.
			ContextHelper.initContext(User.getSystem());
			Message message = Message.findById(getMessageId());
			MessageServer.send(message);
		} catch (WCMException e) {
			// A failure is logged with the message id between two localized labels and not
			// rethrown, so the schedule run itself ends normally.
			s_logger.error(I18NMessage.get(Reminder.class,"Reminder.label1","\u5b9a\u65f6\u53D1\u9001\u6D88\u606F\u005B")
					+ getMessageId() +
					I18NMessage.get(Reminder.class,"Reminder.label2","\u005D\u5931\u8D25\uFF01"), e);
		}

	}

	/**
	 * 根据消息以及指定的提醒时间，创建一个job
	 * 
	 * @param _newMessage
	 *            刚刚创建的消息对象
	 * @param _dtRemind
	 *            提醒的时间
	 */
	public static void createSchedule(Message _newMessage, CMyDateTime _dtRemind)
			throws WCMException {
		// Both arguments are required; a null gives WCMException code 10 before any schedule is
		// built.
		if (_newMessage == null || _dtRemind == null) {
			// 非法对象
			throw (new WCMException(10,
					I18NMessage.get(Reminder.class,"Reminder.label3","\u65E0\u6548\u7684\u5BF9\u8C61\u53C2\u6570\u0028Reminder\u002EcreateJob\u0029")));
		}
		// The message's creator, not the system user, is the user passed to insert.
		User crUser = _newMessage.getCrUser();
		try {
			Schedule newSchedule = new Schedule();
			newSchedule.setWorkerType(1);
			// This key=value text is exactly what getMessageId parses when the job fires.
			newSchedule.setOperArgs("MESSAGEID=" + _newMessage.getId());
			newSchedule.setExeTime(_dtRemind);
			newSchedule.setSender(_newMessage);
			newSchedule.setMode(3);
			// For message 42 the name is the localized label followed by "42]".
			newSchedule.setName(I18NMessage.get(Reminder.class,"Reminder.label1","\u5B9A\u65F6\u53D1\u9001\u6D88\u606F\u005B") + _newMessage.getId()
					+ "]");
			newSchedule.insert(crUser);
		} catch (Exception e) {
			// Any exception from building or inserting the schedule is wrapped as WCMException
			// code 1100 with the cause kept.
			throw (new WCMException(
					1100,
					I18NMessage.get(Reminder.class,"Reminder.label4","\u521B\u5EFAJob\u5931\u8D25\u0028Reminder\u002EcreateJob\u0029"), e));
		}
	}

	public static void main(String[] args) {
	}
}
