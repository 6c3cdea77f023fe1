/*
 * Sends a notice about a reply to a custom-form document, by email, by internal message, or both.
 * The constructor rejects null inputs. setSendEmail and setSendMessage must then be called before
 * sendNotice, because both flags start false and nothing is sent without them. sendNotice stops
 * unless the form has reply notice turned on and a notice field set. It parses the document
 * content as XML into m_oXmlDocument, which sendEmail later queries for the recipient address. The
 * message always goes to the document creator.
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

/**
 * 自定义表单回复后，通过邮件或消息向相关人员发送提醒。
 */
public class InfoViewReplyNoticeSender {
    /**
     * 系统记录对应的日志对象
     */
    private static Logger s_logger = Logger.getLogger(InfoViewReplyNoticeSender.class);

    private InfoView m_oInfoView;          //自定义表单
    private Document m_oDocument;          //所属文档
    private DocReply m_oDocReply;       //回复对象
    
    /**
     * Starts false, so sendNotice sends no email unless setSendEmail(true) was called before it.
     */
    private boolean m_zSendEmail;             //邮件通知标识
    
    private boolean m_zSendMessage;             //消息通知标识
    
    /**
     * Only sendNotice fills this field, and sendEmail reads it, so sendEmail works only after
     * sendNotice has parsed the content.
     */
    private org.dom4j.Document m_oXmlDocument = null;
    
    /**
     *  描述：构造函数
     *  
     * @param _oInfoView
     * @param _oDocument
     * @param _oInfoViewReply
     * @throws WCMException
     */
    public InfoViewReplyNoticeSender(InfoView _oInfoView, 
                                     Document _oDocument,                                      
                                     DocReply _oInfoViewReply) throws WCMException {
        // The checks run in order and throw code 10 at the first null, so an exception names only
        // one missing argument.
        if ( _oInfoView == null ) {
            throw new WCMException(10, I18NMessage.get(InfoViewReplyNoticeSender.class, "InfoViewReplyNoticeSender.label1", "无效的表单对象[null]!"));
        }
        if ( _oDocument == null ) {
            throw new WCMException(10, I18NMessage.get(InfoViewReplyNoticeSender.class, "InfoViewReplyNoticeSender.label2", "无效的表单文档对象[null]!"));
        }
        if ( _oInfoViewReply == null ) {
            throw new WCMException(10, I18NMessage.get(InfoViewReplyNoticeSender.class, "InfoViewReplyNoticeSender.label3", "无效的表单回复对象[null]!"));
        }
        m_oInfoView    = _oInfoView;
        m_oDocument    = _oDocument;
        m_oDocReply = _oInfoViewReply;
    }

    /**
     *  描述：发送通知！
     * @throws WCMException 
     * 
     */
    public void sendNotice() throws WCMException {
        //该自定义表单不启用回复提醒的功能
        if ( !m_oInfoView.isReplyNoticeRequired() ) return;
        // Holds either the literal ${::user} or an element name that sendEmail looks up in the
        // parsed content.
        String noticeTo = m_oInfoView.getNoticeRelatedField();
        //未设置提醒字段时不发送
        if( CMyString.isEmpty(noticeTo) ) return;
        
        //生成对应的文档Document方便解析并提取文档的内容
        try{
            SAXReader saxReader = new SAXReader();
            // 禁止解析外部实体
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // Any failure, including content that is not well-formed XML or a parser that rejects
            // one of the features above, becomes WCMException 154, and the cause is dropped.
            m_oXmlDocument = saxReader.read(new StringReader(m_oDocument.getContent()));
        }catch(Exception e){
            throw new WCMException(154, I18NMessage.get(InfoViewReplyNoticeSender.class, "InfoViewReplyNoticeSender.label4", "获取表单文档内容失败!"));
        }
       
        //表单文档的创建用户
        User currUser = m_oDocument.getCrUser();
        // The reply content is the body for both channels, and the reply title is the default
        // subject.
        String noticeContent = m_oDocReply.getContent();
        String subject = m_oDocReply.getTitle();
         
        String subjectPattern = m_oInfoView.getNoticeSubjectPattern();
        
        // The analyzer result replaces the subject only when it is non-empty. For example, if the
        // pattern yields empty text, the reply title stays as the subject.
        if (!CMyString.isEmpty(subjectPattern)) {
            PatternAnalyzer analyzer = new PatternAnalyzer(subjectPattern);
            analyzer.setDocument(m_oXmlDocument);
            analyzer.setCurrentUser(currUser);
          //解析后的内容继续保留为subject参数
            String result = analyzer.getAnalyzedResult();
            if( !CMyString.isEmpty(result) ) subject = result;
        }

        // The two flags are independent. Email is tried first, so an email failure throws before
        // any message is sent.
        if(isSendEmail()){
            sendEmail(noticeTo, noticeContent, subject);
        }
        if(isSendMessage()){
            // The message goes to the document creator whatever noticeTo says.
            sendMessage(currUser, subject, noticeContent);
        }
    }

    /**
     *  描述：发送消息 sendMessage
     *  
     * @param messageReciver 
     * @param subject
     * @param noticeContent
     * @throws WCMException
     */
    private void sendMessage(User messageReciver, String subject, String noticeContent)throws WCMException{
        // A document without a creator gets no message, and no error is raised.
        if(messageReciver == null){
            return;
        }
        Message message = new Message();
        message.setTitle(subject);
        message.setBody(noticeContent);
        // The receiver is given as kind 204 together with the user id as text.
        message.setReceivers(204, String.valueOf(messageReciver.getId()));
        message.setSendTypes("Message");
        MessageServer.send(message);
    }

    /**
     * 发送邮件
     * 
     */
    private void sendEmail(String noticeTo, String mailContent, String mailSubject) throws WCMException {

        //邮件发送对象
        String noticeEmail = "";
        User currUser = m_oDocument.getCrUser();
        
        //${::user}表示发给文档创建人，否则从表单文档中取对应字段的值
        if("${::user}".equals(noticeTo)){
            if(currUser==null) return;
            noticeEmail = currUser.getEmail();
        }else{
            // Builds a descendant search. For example, noticeTo "email" selects the first element
            // named email anywhere in the form, and if there is none, no mail is sent and no error
            // is raised.
            Node relatedNode = m_oXmlDocument.selectSingleNode("//" + noticeTo);
            if(relatedNode == null){
                return ;
            }            
            // The element text is used as the address exactly as found; empty text is not checked.
            noticeEmail = relatedNode.getText();
        }
              
        
        String mailContentPattern = m_oInfoView.getNoticeContentPattern();
       
        //邮件主体内容可以有相应的模板，使用占位符来做！
        if (!CMyString.isEmpty(mailContentPattern)) {
            // With a template set, the ${mailcontent} placeholder is filled with the reply content
            // after CMyString.transDisplay. Without a template, the raw reply content is the body.
            mailContent = CMyString.replaceStr(mailContentPattern,
                                               "${mailcontent}", CMyString.transDisplay(mailContent));
        }

        String mailFrom = "";
        //发件人，目前为全局的配置！
        try {
            // If the config lookup fails, the error is logged and the sender stays empty, but
            // sending still goes ahead.
            mailFrom = ConfigServer.getServer().getSysConfigValue("MAIL_SENDER", "");
        }catch( Exception e ) {
            s_logger.error("failed to get mail sender config!", e);
        }
        
        CMyEmail email = new CMyEmail();
        email.setFrom(mailFrom);
        email.setTo(noticeEmail);
        email.setSubject(mailSubject);

        email.setBody(mailContent);
        email.setMailFormat(1);

        TRSMailer mailer = new TRSMailer();
        try {
            // A send failure is rethrown as code 1100 with the original exception kept as the
            // cause.
            mailer.send(email);
        } catch (CMyException e) {
            throw new WCMException(1100, I18NMessage.get(InfoViewReplyNoticeSender.class, "InfoViewReplyNoticeSender.label5", "发送邮件失败!"), e);
        }        
    }

    public static void main(String[] args) {

    }

    /**
     *  描述：返回是否需要进行Email发送！
     *  
     * @return 邮件通知标识
     */
    public final boolean isSendEmail() {
        return m_zSendEmail;
    }

    /**
     * Must be set before sendNotice is called to have any effect.
     */
    public final void setSendEmail(boolean sendEmail) {
        m_zSendEmail = sendEmail;
    }

    /**
     *  描述：返回是否需要进行消息发送！
     *  
     * @return 消息通知标识
     */
    public final boolean isSendMessage() {
        return m_zSendMessage;
    }

    /**
     * Must be set before sendNotice is called to have any effect.
     */
    public final void setSendMessage(boolean sendMessage) {
        m_zSendMessage = sendMessage;
    }
    
    
}
