/*
 * Sends an email notification from a workflow action when the flow content's subinstance is an
 * ApplyForm, optionally attaching that form's stored appendixes. execute reads the Receiver,
 * MsgTitle, MsgTemplate and NotifyFile action parameters and resolves the receiver to an address.
 * It then fills the per-instance variable map with title, time and sender, and expands ${...}
 * placeholders through doPageVariablesParse. sendEmail builds the message; when NotifyFile is set,
 * attachAppendixes has getAppendixFiles query the form's appendix records and getTrueFile map each
 * one to a local path. Attachment errors and CMyException from sending are logged rather than
 * propagated.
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
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.email.CMyEmail;
import com.calbedor.infra.util.email.CMySMTPServer;
import com.calbedor.infra.util.email.TRSMailer;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 *
 * <p>Description: 审核依申请公开信息工作流节点，附件通知接口</p>
 *
 */
public class ReplyAppendixNotifyHandler implements IActionHandler {
	
	/**
	 * Placeholder values keyed by upper-case name. execute replaces this map with a fresh one on
	 * each run, and doPageVariablesParse adds record properties to it as they are looked up. A
	 * property that was found is fetched once per run; a null result is fetched again at each
	 * occurrence.
	 */
	private Map m_hVarValues = null;

	private static Logger logger = Logger.getLogger(ReplyAppendixNotifyHandler.class);
	
	/**
	 * Returns true unless it throws. It skips sending by returning early in three cases: Receiver
	 * is blank, the subinstance is not an ApplyForm, or the resolved receiver has no '@'.
	 */
	@SuppressWarnings("unchecked")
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
        
        // Receiver is first treated as the name of an ApplyForm property holding the address. If
        // that property is empty, the parameter value itself is used, so a literal address also
        // works.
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
		
		// Keys are upper-cased to match the upper-cased names doPageVariablesParse looks up.
		// Because they are set before parsing, they take precedence over record properties of the
		// same name.
		this.m_hVarValues.put("CONTENTTITLE".toUpperCase(),_context.getFlowContent().getDesc());
		this.m_hVarValues.put("CurrDateTime".toUpperCase(),CMyDateTime.now().toString());
		this.m_hVarValues.put("SenderName".toUpperCase(),_context.getPostUser().getName());
		
        // NotifyFile is not expanded. getAppendixFiles reads it either as an appendix description
        // or as a value wrapped in '%' at both ends.
        String sNotifyFile = parameters.getParameterValue("NotifyFile");
        
	    // The title is parsed before the body, so any record property fetched for the title is
	    // already cached when the body is parsed.
	    String sMsgTitle = doPageVariablesParse(parameters.getParameterValue("MsgTitle"),_context);
        String sMsgBody = doPageVariablesParse(parameters.getParameterValue("MsgTemplate"),_context);
        
        sendEmail(sReceiverEmail, sMsgTitle, sMsgBody, sNotifyFile, applyForm);
		return true;
	}
	
	/**
	 * An empty address is logged and nothing is sent. A failure while attaching appendixes is
	 * logged and the mail still goes out without them; a CMyException raised while sending is
	 * logged and not rethrown.
	 */
	private static void sendEmail(String _sEmailAddr, String _sEmailTitle,String _sEmailBody, String sNotifyFile, ApplyForm applyForm) {
		
		if(CMyString.isEmpty(_sEmailAddr)){
			logger.error("邮件接受人不能为空！");
			return;
		}
		
		CMyEmail myEmail = new CMyEmail();
		User loginUser = getLoginUser(); 
		// The sender falls back through CMyString.showNull from the login user's email to the
		// nickname and then to the user name. The user comes from ContextHelper, not from the
		// workflow context.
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
			try {
				attachAppendixes(myEmail, sNotifyFile, applyForm);
			} catch (WCMException e) {
				e.printStackTrace();
				logger.error("追加附件出错!",e);
			}
		}
	
		TRSMailer currMailer = new TRSMailer();
		
		try {
			if (!currMailer.send(myEmail, CMySMTPServer.getDefaultSMTPServer())) {
				throw new WCMException("邮件发送失败!"+ currMailer.getMailLogString());
			}
		} catch (CMyException e) {
			e.printStackTrace();
			logger.error("邮件发送发生异常!",e);
		}
	}
	
	
	/**
	 * Each non-null row from getAppendixFiles is {source file name, absolute local path}. Rows
	 * with an empty source name are skipped, and the source name becomes the attachment's display
	 * name.
	 */
	private static void attachAppendixes(CMyEmail myEmail,String _sNotifyFile, ApplyForm applyForm) throws WCMException {

		String[][] arrTrueFiles = getAppendixFiles(_sNotifyFile, applyForm);
		for(int i=0; i<arrTrueFiles.length; i++){
			if(arrTrueFiles[i]==null){
				continue;
			}
			String sSrcFileName = arrTrueFiles[i][0]; 
			String sAbsoluteFileName = arrTrueFiles[i][1];
			if(!CMyString.isEmpty(sSrcFileName)){
				myEmail.addAttachedFile(sAbsoluteFileName, sSrcFileName);
			}
		}
	}
	
	public final static int ATTACH_ALL_APPENDIX = 36182121;
	public final static int ATTACH_FIRST_APPENDIX = 551880698;
	
	/**
	 * Returns an empty array for an empty notifyFile. The query matches AppDocId against the
	 * negated form id and excludes AppFlag 40. A notifyFile not wrapped in '%' at both ends adds
	 * an exact AppDesc match, so "Reply.doc" selects only appendixes described as "Reply.doc". A
	 * value like "%xyz%" keeps all of the form's appendixes.
	 */
	private static String[][] getAppendixFiles(String notifyFile, ApplyForm applyForm) throws WCMException{

		if(CMyString.isEmpty(notifyFile)){
			return new String[0][0];
		}

		String sWhere = "AppDocId=? and AppFlag != 40";
		WCMFilter filter = new WCMFilter("","","");
		filter.addSearchValues(-applyForm.getId());
		
		//不是%...%形式时按附件描述过滤
		if(!notifyFile.startsWith("%") || !notifyFile.endsWith("%")){
			sWhere += " and AppDesc=?";
			filter.addSearchValues(notifyFile);
		}
		
		filter.setWhere(sWhere);
		Appendixes appendixes = Appendixes.openWCMObjs(null, filter);
	
		String[][] arrResult = new String[0][0];
		// The String hashCode of the upper-cased notifyFile selects the branch. If it equals
		// ATTACH_ALL_APPENDIX, the result has one row per matching appendix in query order. Any
		// other value yields at most the first match, or an empty array when nothing matches.
		switch(notifyFile.toUpperCase().hashCode()){
			case ATTACH_ALL_APPENDIX:
				arrResult = new String[appendixes.size()][];
				for (int i = 0; i < arrResult.length; i++) {
					Appendix oAppendix = (Appendix) appendixes.getAt(i);
					// A row is null wherever getTrueFile rejects an appendix; attachAppendixes
					// skips such rows.
					arrResult[i] = getTrueFile(oAppendix);
				}
				break;
			default:
				if (appendixes.size() > 0) {
					arrResult = new String[1][];
					Appendix oAppendix = (Appendix) appendixes.getAt(0);
					arrResult[0] = getTrueFile(oAppendix);
				}
		}
		
		return arrResult;
	}
	
	/**
	 * Appendixes with flag 40 yield null. Otherwise the stored file name is reduced to its bare
	 * name and prefixed with the directory FilesMan maps it to, giving {source file name, absolute
	 * local path}.
	 */
	private static String[] getTrueFile(Appendix _oAppendix) throws WCMException{
		String sFileName = _oAppendix.getFile();

		String sAbsoluteFileName = null;//附件本地化存储的文件名
		int nFlag = _oAppendix.getFlag();
		if (nFlag != 40) {
			sFileName = CMyFile.extractFileName(sFileName);
			sAbsoluteFileName = FilesMan.getFilesMan().mapFilePath(sFileName, 0) + sFileName;
			return new String[]{_oAppendix.getSrcFile(), sAbsoluteFileName};
		}
		return null;
	}
	
	private static User getLoginUser(){
		return ContextHelper.getLoginUser(); 
	}
	
	/**
	 * Expands ${name} placeholders left to right. Each name is upper-cased and looked up first in
	 * the variable map, then as a property of the flow content's substance, so "${contenttitle}
	 * done" becomes the flow description followed by " done". An unresolved name is written back
	 * as ${name} in its original case. A '$' not followed by '{' is copied as is. Null content
	 * returns null, and any exception is wrapped in WCMException code 1100.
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
					// At most 20 characters after "${" are read while looking for '}'. If none is
					// found, "${" plus the characters read are output unchanged and scanning
					// resumes after them, so "${ABC" stays "${ABC". A name of 20 or more
					// characters is never substituted.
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
				    	String sKey = buffVarName.toString().toUpperCase();
				    	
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

     // Creates the map lazily, so doPageVariablesParse works even if execute has not initialised
     // it.
     if (this.m_hVarValues == null) {
         this.m_hVarValues = new HashMap(5);
     }
     return this.m_hVarValues;
   }
   
   
	/**
	 * Reads from getSubstance() of the flow content, whereas execute takes the ApplyForm from
	 * getSubinstance(). An empty key yields null, which leaves the placeholder unexpanded.
	 */
	private String getSubstanceProperty(String _sKey, ExecuteContext _context) throws WCMException{
		if(CMyString.isEmpty(_sKey)){
			return null;
		}
		CMSObj content = _context.getFlowContent().getSubstance();
		return content.getPropertyAsString(_sKey);
	}
	
	/**
	 * Prints each sample string with the hashCode of its upper-cased form, the same kind of value
	 * the switch in getAppendixFiles compares.
	 */
	public static void main(String [] args){
		String [] s = new String[]{"%First%","%All%"};
		for(int i=0; i<s.length; i++){
			System.out.println(s[i]+":"+s[i].toUpperCase().hashCode());
		}
	}

}
