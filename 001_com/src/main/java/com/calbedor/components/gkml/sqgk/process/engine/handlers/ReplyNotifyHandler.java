/*
 * Sends an email notification from a workflow action for an ApplyForm subinstance, optionally
 * attaching one file from a configured notification directory. execute resolves the receiver,
 * seeds the per-instance variable map with title, time and sender, and expands ${...} placeholders
 * in MsgTitle and MsgTemplate through doPageVariablesParse. sendEmail builds the message and, when
 * NotifyFile is set, attaches the file at the APPLYFORM_NOTIFY_PATH root plus that name. The
 * receiver and content checks end quietly with true, but a failed send, or a missing root path
 * when NotifyFile is set, throws WCMException to the caller.
 */
package com.calbedor.components.gkml.sqgk.process.engine.handlers;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.process.IFlowContent;
import com.calbedor.cms.process.definition.FlowAction;
import com.calbedor.cms.process.engine.ExecuteContext;
import com.calbedor.cms.process.engine.IActionHandler;
import com.calbedor.cms.process.engine.handlers.ActionParametersAnalyser;
import com.calbedor.components.gkml.sqgk.persistent.ApplyForm;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.email.CMyEmail;
import com.calbedor.infra.util.email.CMySMTPServer;
import com.calbedor.infra.util.email.TRSMailer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 *
 * <p>Description: 审核依申请公开信息工作流节点，邮件通知接口</p>
 *
 */
public class ReplyNotifyHandler implements IActionHandler {

	/**
	 * Upper-case-keyed placeholder values. execute resets the map per run, and looked-up record
	 * properties are cached here for the rest of that run.
	 */
	private Map m_hVarValues = null;

	private static Logger logger = Logger.getLogger(ReplyNotifyHandler.class);

	/**
	 * Reads APPLYFORM_NOTIFY_PATH and throws if it is empty. Backslashes become '/', a trailing
	 * '/' is ensured, and then every '/' becomes the platform separator: "D:\notify" becomes
	 * "D:/notify/" and then "D:\notify\" on Windows. The result is meant to be prefixed directly
	 * to a file name.
	 */
	public static String getNotifyRootPath()throws WCMException{
		String sNotifyRootPath = getConfigServer().getSysConfigValue("APPLYFORM_NOTIFY_PATH", "");
		if (CMyString.isEmpty(sNotifyRootPath)) {
			throw new WCMException(
					"系统中未正确设置依申请公开工作流转中通知书存储的根路径。请在系统配置中增加APPLYFORM_NOTIFY_PATH的配置项。");
		}
		return CMyString.setStrEndWith(sNotifyRootPath.replace('\\', '/'), '/')
			.replace('/', File.separatorChar);
	}

	/**
	 * Cached on first use and shared by all instances; ConfigServer.getServer() is not called
	 * again once the field is set.
	 */
	private static ConfigServer m_oConfigServer = null;
	private static ConfigServer getConfigServer() {
		if (m_oConfigServer == null) {
			m_oConfigServer = ConfigServer.getServer();
		}
		return m_oConfigServer;
	}

	/**
	 * Returns true early in three cases: Receiver is blank, the subinstance is not an ApplyForm,
	 * or the resolved receiver has no '@'. Otherwise it returns true only after sendEmail
	 * completes without throwing.
	 */
	@SuppressWarnings("rawtypes")
	public boolean execute(ExecuteContext _context, FlowAction _action)
			throws WCMException {
		ActionParametersAnalyser parameters = new ActionParametersAnalyser(_action.getParams());
		
        String sReceiver = parameters.getParameterValue("Receiver");
        if ((sReceiver == null) || ((sReceiver = sReceiver.trim()).length() == 0))
            return true;
        
        IFlowContent flowContent = null;
        ApplyForm applyForm = null;
        if ((_context != null) && ((flowContent = _context.getFlowContent()) != null)) {
        	CMSObj oCMSObj = flowContent.getSubinstance();

			if (oCMSObj instanceof ApplyForm) {//源业务单据实例为依申请表单，在此基础上才能做相关操作
				applyForm = (ApplyForm) oCMSObj;
			} else {
				return true;
			}
        }
        
        // Receiver names an ApplyForm property holding the address. When that property is empty,
        // the parameter value itself is used as the address.
        String sReceiverEmail = applyForm.getPropertyAsString(sReceiver);
        if(CMyString.isEmpty(sReceiverEmail)){
        	sReceiverEmail = sReceiver;
        }
        
        if (sReceiverEmail.indexOf("@") == -1) {//表示采取的是用户ID的方式，不是邮箱
        	return true;
        }
        
		// 邮件内容中可替换的变量:
		// ${CONTENTTITLE} = 记录的标题
		// ${SenderName} = 发送的用户
		// ${CurrDateTime} = 分发的当前时间
		// 其他变量取记录的同名属性
        
		this.m_hVarValues = new HashMap(5);
		
		// Upper-cased to match lookup keys. Because they are set before parsing, they override
		// record properties of the same name.
		this.m_hVarValues.put("CONTENTTITLE".toUpperCase(),_context.getFlowContent().getDesc());
		this.m_hVarValues.put("CurrDateTime".toUpperCase(),CMyDateTime.now().toString());
		this.m_hVarValues.put("SenderName".toUpperCase(),_context.getPostUser().getName());
		
        // NotifyFile is used as a file name relative to the notification root, without placeholder
        // expansion.
        String sNotifyFile = parameters.getParameterValue("NotifyFile");
        
	    String sMsgTitle = doPageVariablesParse(parameters.getParameterValue("MsgTitle"),_context);
        String sMsgBody = doPageVariablesParse(parameters.getParameterValue("MsgTemplate"),_context);
        
        sendEmail(sReceiverEmail, sMsgTitle, sMsgBody, sNotifyFile);
		return true;
	}
	
	/**
	 * An empty address is logged and nothing is sent. Errors from resolving the attachment root or
	 * from sending propagate as WCMException.
	 */
	private static void sendEmail(String _sEmailAddr, String _sEmailTitle,String _sEmailBody, String sNotifyFile)
			throws WCMException {
		
		if(CMyString.isEmpty(_sEmailAddr)){
			logger.error("邮件接受人不能为空！");
			return;
		}
		
		CMyEmail myEmail = new CMyEmail();
		User loginUser = getLoginUser(); 
		myEmail.setFrom(CMyString.showNull(loginUser.getEmail(),
								CMyString.showNull(loginUser.getNickName(),loginUser.getName())));

		myEmail.setTo(_sEmailAddr);
		myEmail.setSubject(_sEmailTitle);
		myEmail.setMailFormat(1);

		// The body is HTML-unescaped before sending; &amp; is replaced last so that "&amp;lt;"
		// becomes "&lt;" and is not decoded a second time.
		String sHtmlEmailBody = _sEmailBody.replaceAll("&quot;", "\"").replaceAll("&lt;", "<")
															 .replaceAll("&gt;", ">").replaceAll("&amp;", "&");
		myEmail.setBody(sHtmlEmailBody);

		if(!CMyString.isEmpty(sNotifyFile)){
			// Only one attachment is set; its path is the root from getNotifyRootPath followed
			// directly by NotifyFile.
			String sTrueFile = getAppendixFile(sNotifyFile);
			myEmail.setAttachedFile(sTrueFile);
		}
		
		TRSMailer currMailer = new TRSMailer();
		// A false result from send becomes an exception carrying the mailer's log text.
		if (!currMailer.send(myEmail, CMySMTPServer.getDefaultSMTPServer())) {
			throw new WCMException("邮件发送失败!"+ currMailer.getMailLogString());
		}
	}
	
	private static String getAppendixFile(String notifyFile) throws WCMException{
		return getNotifyRootPath() + notifyFile;
	}
	
	private static User getLoginUser(){
		return ContextHelper.getLoginUser(); 
	}
	
	/**
	 * Replaces each ${name} with its value from the variable map or, failing that, with the
	 * substance property of the upper-cased name, caching the value for the rest of the run.
	 * Unresolved names stay as ${name}. Errors are wrapped in WCMException code 1100.
	 */
	public String doPageVariablesParse(String _sContent, ExecuteContext _context) throws WCMException {

		if(_sContent == null){
			return null;
		}
		StringBuffer buffResult = null;
		try{
			char[] chrArray = _sContent.toCharArray();
			int nLength = chrArray.length;
			int nPos = 0;
			buffResult = new StringBuffer();
			while ( nPos < chrArray.length) {
				char aChar = chrArray[nPos++];
				if ((aChar == '$')&& (nPos < nLength)&& (chrArray[nPos] == '{')) {
					StringBuffer buffVarName = new StringBuffer(16);
					nPos++;
					int iCount = 0;
					boolean zFound = false; // 表示是否找到了结束符
					// A '}' must appear within 20 characters, so names are limited to 19. If input
					// ends first, as in "${X", the loop stops with zFound false and "${X" is
					// copied unchanged.
					while ((iCount++ < 20) && (nPos < nLength)) {
						// 假定变量名最多为20个字符
						aChar = chrArray[nPos++];
						if (aChar == '}') {
							zFound = true;
							break;
						}
						buffVarName.append(aChar);
					}
					// 如果没找到结束的'}',原样输出已读取的内容
					Map hVarValues = getVarValues();
					if (zFound) {
				    	String sKey = buffVarName.toString().toUpperCase(); // 变量名转大写
				    	
				        String sVal = (String)hVarValues.get(sKey);
				        if (sVal == null) {
				        	sVal = getSubstanceProperty(sKey,_context);
				            hVarValues.put(sKey, sVal);
				        }
				        if (sVal != null) {
				          buffResult.append(sVal);
				        }
				        else {
				          buffResult.append("${").append(buffVarName).append('}');
				        }
					}
					else {
						buffResult.append("${").append(buffVarName);
					}
				}
				else {
					buffResult.append(aChar);
				}
			}
			return buffResult.toString();
		}catch(Exception ex){
			throw new WCMException(1100, "解析内容中的变量失败!", ex);
		}
	}
	/**
	 *
	 * @return Map
	 */
  public Map getVarValues() {

     // Lazily created so parsing works even when execute has not initialised the map.
     if (this.m_hVarValues == null) {
         this.m_hVarValues = new HashMap(5);
     }
     return this.m_hVarValues;
   }
   
   
	/**
	 * Uses getSubstance() of the flow content, not the ApplyForm subinstance. An empty key returns
	 * null and leaves the placeholder unexpanded.
	 */
	private String getSubstanceProperty(String _sKey, ExecuteContext _context) throws WCMException{
		if(CMyString.isEmpty(_sKey)){
			return null;
		}
		CMSObj content = _context.getFlowContent().getSubstance();
		return content.getPropertyAsString(_sKey);
	}

}
