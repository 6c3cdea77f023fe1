/*
 * Builds workflow notifications as Message objects, saves them as the sender and dispatches them
 * through MessageServer. A bit mask can first be turned into a comma-separated list of send types,
 * and an empty list means no message is created. Failures while building, saving or sending are
 * logged and never thrown to the caller.
 */
package com.calbedor.components.wcm.process;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.process.IFlowNotifyWorker;
import com.calbedor.components.common.message.Message;
import com.calbedor.components.common.message.MessageServer;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyBitsValue;
import com.calbedor.infra.util.CMyString;

import org.apache.log4j.Logger;

public class FlowNotifyWorkerImpl implements IFlowNotifyWorker {
	
	private static Logger logger =  Logger.getLogger(FlowNotifyWorkerImpl.class);
	
	public void addMsgEvent(User userSender,Users usersReceivers,String strTopic,String strBody,int nMsgTypeBits){
		// With none of the three recognised bits set, the conversion yields null, which is passed
		// on unchanged to the String overload.
		String sMsgType = convertToMsgTypes(nMsgTypeBits);
		addMsgEvent(userSender,usersReceivers,strTopic,strBody,sMsgType);
	}
	
	public void addMsgEvent(User userSender,Users usersReceivers,String strTopic,String strBody,String sMsgTypes){	
		if(CMyString.isEmpty(sMsgTypes))
			return;
		
		try {
			Message msg = new Message();
			msg.setCrUser(userSender);
			msg.setTitle(strTopic);
			msg.setBody(strBody);
			msg.setReceivers(User.OBJ_TYPE, usersReceivers.getIdListAsString());
			msg.setSendTypes(sMsgTypes);
			msg.setProperty("MsgType", 3L);
			// Saved as the sender before being handed to MessageServer.send; an exception from
			// either step ends in the catch below.
			msg.save(userSender);
			MessageServer.send(msg);
		} catch (Exception e) {
			logger.error(I18NMessage.get(FlowNotifyWorkerImpl.class, "FlowNotifyWorkerImpl.label1", "创建工作流消息失败！"), e);
		}
	}
	
	public void addMsgEvent(User userSender,User userReceiver,String strTopic,String strBody,String sMsgTypes){
		if(CMyString.isEmpty(sMsgTypes))
			return;
		
		try {
			Message msg = new Message();
			msg.setCrUser(userSender);
			msg.setTitle(strTopic);
			msg.setBody(strBody);
			// Same steps as the Users overload, but with one receiver given by its id as a string.
			msg.setReceivers(User.OBJ_TYPE, String.valueOf(userReceiver.getId()));
			msg.setSendTypes(sMsgTypes);
			msg.setProperty("MsgType", 3L);
			msg.save(userSender);
			MessageServer.send(msg);
		} catch (Exception e) {
			logger.error(I18NMessage.get(FlowNotifyWorkerImpl.class, "FlowNotifyWorkerImpl.label1", "创建工作流消息失败！"), e);
		}
	}
	
	// 位1: Email, 位2: SMS, 位0: 系统消息
	private String convertToMsgTypes(int nMsgTypeBits){
		// Types are appended in check order, not bit order: with bits 0 and 1 set the result is
		// "Email,Message"; null is returned when none of bits 0 to 2 is set.
		String sMsgTypes = null;
		if(CMyBitsValue.getBitOfInt(nMsgTypeBits, 1)){
			sMsgTypes = ((sMsgTypes != null) ? ( sMsgTypes+ ",") : "") + "Email";
		}
		if(CMyBitsValue.getBitOfInt(nMsgTypeBits, 2)){
			sMsgTypes = ((sMsgTypes != null) ? ( sMsgTypes+ ",") : "") + "SMS";
		}
		if(CMyBitsValue.getBitOfInt(nMsgTypeBits, 0)){
			sMsgTypes = ((sMsgTypes != null) ? ( sMsgTypes+ ",") : "") + "Message";
		}
		return sMsgTypes;
	}
}
