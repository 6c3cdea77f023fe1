/*
 * Sends one Message to one User by email, filling a mail template with the receiver name, body and
 * sender name. A system setting picks the sender: either the default SMTP server account or the
 * message creator's own address. Failures while building the body or sending are logged instead of
 * being passed to the caller.
 */
package com.calbedor.components.common.message;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.process.MailContentHelper;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.email.CMyEmail;
import com.calbedor.infra.util.email.CMySMTPServer;
import com.calbedor.infra.util.email.TRSMailer;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class EmailSendWorker implements ISendWorker {

	private static Logger logger = Logger.getLogger(EmailSendWorker.class);

	/**
	 * 邮件发送方法
	 */
	@SuppressWarnings("unchecked")
	public void send(Message _currMessage, User _currReceiver) {
		// 构造邮件内容
		HashMap hParamValues = new HashMap(3);
		hParamValues.put("TO_USER", _currReceiver.getName());
		hParamValues.put("CONTENT", _currMessage.getBody());
		hParamValues.put("FROM_USER", _currMessage.getCrUserName());
		// 获得参数配置，判断是否使用WCM的邮件服务器账号
		CMySMTPServer cMySMTPServer = CMySMTPServer.getDefaultSMTPServer();
		// If reading the setting fails this stays empty, and the check below then falls through to
		// the creator's own address.
		String sUseSMTPServerUsername = "";
		try {
			sUseSMTPServerUsername = ConfigServer
					.getServer()
					.getSysConfigValue("USE_WCM_SMTPSERVER_USERNAME", "false");
		} catch (WCMException e) {
			logger.error(I18NMessage.get(EmailSendWorker.class,
			        "EmailSendWorker.label4","获取系统配置项发生异常!"), e);
		}
		// 构造邮件
		CMyEmail myEmail = new CMyEmail();
		myEmail.setTo(_currReceiver.getEmail());
		myEmail.setSubject(_currMessage.getTitle());
		try {
			// 邮件内容
			myEmail.setBody(MailContentHelper.makeEmailContent(hParamValues));
		} catch (Exception e) {
			logger.error(I18NMessage.get(EmailSendWorker.class,
			        "EmailSendWorker.label1","构造邮件内容失败!"), e);
		}

		myEmail.setMailFormat(1);
		// 获取FROM信息
		String sFromEmail = _currMessage.getCrUser().getEmail();
		logger.debug("FromEmail:" + sFromEmail);
		if (sUseSMTPServerUsername.equalsIgnoreCase("true")) {
			// 使用WCM的邮件服务账号
			//获取邮件服务器账号做为邮件From
			String sSMTPUserName = cMySMTPServer.getUserName();

			
			String checkMail="^([a-zA-Z0-9\\.\\_])+\\@(([a-zA-Z0-9\\_])+\\.)+([a-zA-Z0-9]{2,4})+$";
			Pattern regex=Pattern.compile(checkMail);
			Matcher matcher=regex.matcher(sSMTPUserName);
			if(matcher.matches())
				myEmail.setFrom(sSMTPUserName);
			else{
				//账号不是邮件地址时，取邮件服务器名第一个点之后的部分作为后缀
				String sSMTPServerName=cMySMTPServer.getServerName();
				myEmail.setFrom(sSMTPUserName+"@"+sSMTPServerName.substring(sSMTPServerName.indexOf(".")+1));
			}
			myEmail.setFromUser(sSMTPUserName);
		} else {
			// 使用发送人账号
			myEmail.setFrom(sFromEmail);
			myEmail.setFromUser(_currMessage.getCrUserName());
		}

		// 发送邮件
		TRSMailer currMailer = new TRSMailer();
		try {
			// A false result from the mailer becomes an exception whose message includes the
			// mailer log.
			if (!currMailer.send(myEmail, cMySMTPServer))
				throw new WCMException(
				        I18NMessage.get(EmailSendWorker.class,
				                "EmailSendWorker.label2","邮件发送失败!")
				        + currMailer.getMailLogString());
		} catch (CMyException e) {
			logger.error(I18NMessage.get(EmailSendWorker.class,
			        "EmailSendWorker.label3","邮件发送发生异常!"), e);
		} finally {
			if (myEmail != null)
				myEmail = null;
		}

	}

}
