/*
 * Notifies the creator of a form document that a reply was posted, by email, by internal message,
 * or both. The constructor rejects a null form, document or reply. Both send flags start false and
 * must be set through the setters before sendNotice, or nothing is sent. sendNotice parses the
 * document content into m_oXmlDocument, and sendEmail reads the receiver address from it, so
 * sendEmail depends on that parse having run.
 */
package com.calbedor.components.infoview;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.message.Message;
import com.calbedor.components.common.message.MessageServer;
import com.calbedor.components.infoview.persistent.InfoView;
import com.calbedor.components.wcm.content.persistent.DocReply;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.email.CMyEmail;
import com.calbedor.infra.util.email.TRSMailer;

import java.io.StringReader;

import org.apache.log4j.Logger;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class InfoViewReplyNoticeSender {
	private static Logger s_logger = Logger.getLogger(InfoViewReplyNoticeSender.class); 
	private InfoView m_oInfoView = null;
	private Document m_oDocument = null;
	private DocReply m_oDocReply = null;
	private boolean m_zSendEmail = false;
	private boolean m_zSendMessage = false;
	private org.dom4j.Document m_oXmlDocument = null;
	
	public InfoViewReplyNoticeSender(InfoView oInfoView, Document oDoc, DocReply oReply) throws WCMException{
		if(oInfoView == null){
			throw new WCMException(10, 
					I18NMessage.get(InfoViewReplyNoticeSender.class, "InfoViewReplyNoticeSender.label1",
							"无效的表单对象[null]!"));
		}
		if(oDoc == null){
			throw new WCMException(10, 
					I18NMessage.get(InfoViewReplyNoticeSender.class, "InfoViewReplyNoticeSender.label2",
							"无效的表单文档对象[null]!"));
		}
		if(oReply == null){
			throw new WCMException(10, 
					I18NMessage.get(InfoViewReplyNoticeSender.class, "InfoViewReplyNoticeSender.label3",
							"无效的表单回复对象[null]!"));
		}
		m_oInfoView = oInfoView;
		m_oDocument = oDoc;
		m_oDocReply = oReply;
	}
	
	/**
	 * Returns quietly when the form needs no reply notice or names no notice field, even if the
	 * flags are set. A parse failure becomes a WCMException without the original cause attached.
	 */
	public void sendNotice() throws WCMException{
		if(!m_oInfoView.isReplyNoticeRequired()){
			return;
		}
		String sNoticeRelatedField = m_oInfoView.getNoticeRelatedField();
		if(CMyString.isEmpty(sNoticeRelatedField)){
			return;
		}
	
		try {
			SAXReader oXmlReader = new SAXReader();
			// 禁止解析外部实体
			oXmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			oXmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			oXmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			m_oXmlDocument = oXmlReader.read(new StringReader(m_oDocument.getContent()));
		} catch(Exception err){
			throw new WCMException(
					154, 
					I18NMessage.get(InfoViewReplyNoticeSender.class, "InfoViewReplyNoticeSender.label4",
							"获取表单文档内容失败!"));
		}
			
		User oLoginUser = m_oDocument.getCrUser();
		String sContent = m_oDocReply.getContent();
		String sSubject = m_oDocReply.getTitle();
		// The subject pattern is evaluated against the parsed content and the document creator. An
		// empty result keeps the reply title as the subject.
		String sSubjectPattern = m_oInfoView.getNoticeSubjectPattern();
		if(!CMyString.isEmpty(sSubjectPattern)){
			PatternAnalyzer oSubjectAnalyzer = new PatternAnalyzer(sSubjectPattern);
			oSubjectAnalyzer.setDocument(m_oXmlDocument);
			oSubjectAnalyzer.setCurrentUser(oLoginUser);
			String sResult = oSubjectAnalyzer.getAnalyzedResult();
			if(!CMyString.isEmpty(sResult)){
				sSubject = sResult;
			}
		}
		if(isSendEmail()){
			sendEmail(sNoticeRelatedField, sContent, sSubject);
		}
		if(isSendMessage()){
			sendMessage(oLoginUser, sSubject, sContent);
		}
	}
	
	/**
	 * Sends only to the document's creator, and a document without a creator sends nothing. The
	 * message carries the raw reply content, never the email content pattern.
	 */
	private void sendMessage(User oLoginUser, String sSubject, String sContent)  throws WCMException {
		if(oLoginUser == null){
			return;
		}
		Message oMSG = new Message();
		oMSG.setTitle(sSubject);
		oMSG.setBody(sContent);
		oMSG.setReceivers(User.OBJ_TYPE, 
				String.valueOf(oLoginUser.getId()));
		oMSG.setSendTypes("Message");
		MessageServer.send(oMSG);
	}

	private void sendEmail(String sNoticeRelatedField, String sContent,
			String sSubject) throws WCMException {
		String sReceiverAddress = null;
		User oLoginUser = m_oDocument.getCrUser();
		// The value "${::user}" sends to the creator's email address. Any other value is used as
		// an element name, and the text of the first element with that name anywhere in the
		// content is the address. No matching element means no email.
		if("${::user}".equals(sNoticeRelatedField)){
			if(oLoginUser == null){
				return;
			}
			sReceiverAddress = oLoginUser.getEmail();
		}else{
			Node oSingleNode = m_oXmlDocument.selectSingleNode("//" + sNoticeRelatedField);
			if(oSingleNode == null){
				return;
			}
			sReceiverAddress = oSingleNode.getText();
		}
		
		String sContentPattern = m_oInfoView.getNoticeContentPattern();
		// With a pattern, "${mailcontent}" is replaced by the reply content run through
		// transDisplay; without one, the raw content is sent.
		if(!CMyString.isEmpty(sContentPattern)){
			sContent = CMyString.replaceStr(sContentPattern, 
					"${mailcontent}",
					CMyString.transDisplay(sContent));
		}

		String sSender = "";
		try {
			// A failed config lookup is logged, and the mail then goes out with an empty sender.
			sSender = ConfigServer.getServer().getSysConfigValue("MAIL_SENDER", "");
		} catch (Exception error){
			s_logger.error("failed to get mail sender config!", error);
		}
		
		CMyEmail oMail = new CMyEmail();
		oMail.setFrom(sSender);
		oMail.setTo(sReceiverAddress);
		oMail.setSubject(sSubject);
		oMail.setBody(sContent);
		oMail.setMailFormat(1);
		TRSMailer oMailer = new TRSMailer();
		try {
			// Send failures are rethrown as WCMException with the cause attached.
			oMailer.send(oMail);
		} catch (CMyException error) {
			throw new WCMException(
					1100,
					I18NMessage.get(InfoViewReplyNoticeSender.class, "InfoViewReplyNoticeSender.label5",
							"发送邮件失败!"),
					error);
		}
	}

	public static void main(String[] args) {
	}

	public final boolean isSendEmail() {
		return m_zSendEmail;
	}

	public final void setSendEmail(boolean zSendEmail) {
		this.m_zSendEmail = zSendEmail;
	}

	public final boolean isSendMessage() {
		return m_zSendMessage;
	}

	public final void setSendMessage(boolean zSendMessage) {
		this.m_zSendMessage = zSendMessage;
	}

}
