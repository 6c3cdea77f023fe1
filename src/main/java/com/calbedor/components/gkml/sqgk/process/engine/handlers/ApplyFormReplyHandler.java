/*
 * Sends a notification e-mail about an apply form when a flow action runs. execute resolves the
 * receiver address from the form, fills the instance variable map with the content title, current
 * time and sender name, and expands ${NAME} placeholders in the title and body templates through
 * doPageVariablesParse. It then hands the results to sendEmail, which attaches the form's appendix
 * files found on disk and sends through the default SMTP server. execute replaces the variable map
 * on every call, so the map must be filled before parsing starts.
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

public class ApplyFormReplyHandler implements IActionHandler {

	/**
	 * Maps upper-cased variable names to values for doPageVariablesParse. Names looked up from the
	 * content are added here too, including null results.
	 */
	private Map m_hVarValues = null;
	private static Logger logger = Logger.getLogger(ApplyFormReplyHandler.class);

	public boolean execute(ExecuteContext ctx, FlowAction action)
			throws WCMException {

		ActionParametersAnalyser aps = new ActionParametersAnalyser(action
				.getParams());

		String strReceiver = aps.getParameterValue("Receiver");

		// A missing or blank Receiver parameter ends the action with true and sends nothing.
		if (strReceiver == null || (strReceiver = strReceiver.trim()).length() == 0) {
			return true;
		}
		IFlowContent fContent = null;
		CMSObj content = null;

		if (ctx != null && (fContent = ctx.getFlowContent()) != null) {
			content = fContent.getSubinstance();
			// 如果不是申请表类型文档，直接退出
			if (!(content instanceof ApplyForm)) {
				return true;
			}
		}

		// Receiver is first read as a property name of the form. If the form has a non-empty value
		// for it, that value is the address; otherwise the parameter text itself is used, so the
		// action can hold either a field name or a literal address.
		String szReceiver = ((ApplyForm) content).getPropertyAsString(strReceiver);
		if (CMyString.isEmpty(szReceiver)) {
			szReceiver = strReceiver;
		}
		// Only a value containing '@' counts as an address. Anything else ends the action quietly
		// with true.
		int iMailIndex = szReceiver.indexOf("@");
		if (iMailIndex == -1) {
			return true;
		}
		// Keys are upper-cased because doPageVariablesParse upper-cases each placeholder name
		// before the lookup, so ${SenderName} and ${sendername} both match SENDERNAME.
		m_hVarValues = new HashMap(5);	
		m_hVarValues.put("CONTENTTITLE".toUpperCase(),ctx.getFlowContent().getDesc());
        m_hVarValues.put("CurrDateTime".toUpperCase(), CMyDateTime.now().toString());
        m_hVarValues.put("SenderName".toUpperCase(),ctx.getPostUser().getName()); 
        
		// Send e-mails...
        String strMsgTitle =doPageVariablesParse(aps.getParameterValue("MsgTitle"),ctx); 
        // Title and body share one map, so a non-null content property read while parsing the
        // title is reused for the body.
        String strMsgTemplate = doPageVariablesParse(aps.getParameterValue("MsgTemplate"),ctx);
	       
        sendEmail(szReceiver, strMsgTitle, strMsgTemplate, (ApplyForm)content);

		return true;
	}

	/**
	 * The sender is the login user's e-mail from ContextHelper, not the flow's post user.
	 */
	private static void sendEmail(String szTo,String strMsgTitle, String strMsgTemplate , ApplyForm content) throws WCMException {
		if (CMyString.isEmpty(szTo)) {
			logger.error("邮件接受人不能为空！");
			return;
		}
		CMyEmail m = new CMyEmail();

		m.setMailFormat(1);
	    m.setFrom(getLoginUser().getEmail());		

		m.setTo(szTo);
		m.setSubject(strMsgTitle);
		// The template arrives HTML-escaped. &amp; is decoded last so that "&amp;lt;" becomes
		// "&lt;" and not "<".
		m.setBody(strMsgTemplate.replaceAll("&quot;", "\"").replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&amp;", "&"));
		
		//文档附件
        WCMFilter filter = new WCMFilter("","AppDocId=?","");
        // Appendixes are looked up by AppDocId equal to the negated form id, e.g. form 25 searches
        // AppDocId = -25.
        filter.addSearchValues(0,-content.getId());
		Appendixes appdoc = Appendixes.openWCMObjs(null,filter);
		
		for(int i=0;i<appdoc.size();i++){
			Appendix appendix = (Appendix)appdoc.getAt(i); 
			int iFlag = appendix.getFlag();
			// Appendixes with flag 40 are not attached.
			if(iFlag == 40)
				continue;
			String file = CMyFile.extractFileName(appendix.getFile());
			// The stored file name is cut to its base name and mapped to a directory through
			// FilesMan. A file missing on disk is logged and skipped, and the mail is still sent.
			String filePath = FilesMan.getFilesMan().mapFilePath(file, 0)+file;
			if(!CMyFile.fileExists(filePath)){
				logger.warn("在磁盘上没有找到文档("+content+")的附件["+file+"]");
				continue;
			}
			m.setAttachedFile(filePath,appendix.getSrcFile());
		}				

		TRSMailer mailer = new TRSMailer();
		try{
		// A false send result becomes a WCMException carrying the mailer log. A CMyException from
		// sending is logged and not passed on.
		if (!mailer.send(m,CMySMTPServer.getDefaultSMTPServer()))
			throw new WCMException("邮件发送失败!" + mailer.getMailLogString());
		}
		catch(CMyException ce)
		{
			logger.error("邮件发送发生异常!", ce);		
		}		
	}

	private static User getLoginUser() {
		return ContextHelper.getLoginUser();
	}
	
	/**
	 * Copies text outside placeholders unchanged. For each ${NAME}, the name is upper-cased and
	 * looked up in getVarValues, falling back to the flow substance's property. For example, "Dear
	 * ${SenderName}" with SENDERNAME mapped to Admin gives "Dear Admin". Any failure is wrapped in
	 * WCMException code 1100.
	 */
	public String doPageVariablesParse(String szPageSource,ExecuteContext ctx)
			throws WCMException 
	  {
	    if(szPageSource==null) return null;

		char[] chSource = null;
		try {
	      chSource = szPageSource.toCharArray();		
	      int nSourceLen = chSource.length; 
	      int nPos = 0;
	      StringBuffer sbParsed = new StringBuffer();
		
				        
	      while (nPos<chSource.length) {
	          char ch = chSource[nPos++];

	          //0,Check "${"
	          if (ch!='$' || nPos>=nSourceLen || (chSource[nPos])!='{') {
	        	  sbParsed.append(ch);
	        	  continue;
	          }

//	          1,Found "${", get variable name
	          StringBuffer sbVarName = new StringBuffer(16);
	          nPos++;

	          int nLoopCount = 0;
	          char chV;
	          boolean bFoundVarEnd = false;
	          // At most VAR_MAX_LENGTH characters are read after "${", counting the closing brace,
	          // so names of up to 19 characters resolve.
	          while (((nLoopCount++)<VAR_MAX_LENGTH) && nPos<nSourceLen) {
	            if ((chV=chSource[nPos++])=='}') {
	              bFoundVarEnd = true;
	              break;
	            }
	            else	{
	              sbVarName.append(chV);
	            }          
	          }
	          // Append variables...
	          Map hVarValues = getVarValues();
	          if(bFoundVarEnd) {
	            // Attention: Here, We only convert the variable to upper case to find in host map.
	            String szVarName = sbVarName.toString().toUpperCase();
	            String szVarValue = (String)hVarValues.get(szVarName);
	            // The result is cached even when null, so an unknown name is fetched again each
	            // time it recurs.
	            if (szVarValue==null) {
	              szVarValue = getSubstanceProperty(szVarName,ctx);
	              hVarValues.put(szVarName,szVarValue);
	            }
	            if (szVarValue != null)	{
	              sbParsed.append(szVarValue);
	            }
	            else	{
	              // An unresolved placeholder is written back with the name in its original case.
	              sbParsed.append("${").append(sbVarName).append('}');			
	            }          
	            continue;
	          }
	          // Append any chars if no PageVar end.
	          else {
	              // With no brace inside the limit, "${" and the characters read so far are
	              // emitted literally and scanning resumes after them; e.g. "${abc" at the end of
	              // input stays "${abc".
	              sbParsed.append("${").append(sbVarName);
	          }      
	      }
	      return sbParsed.toString();
		} catch (Exception exp) {
			throw new WCMException(1100,"解析内容中的变量失败!",exp);
		}
	}	
	
	/**
	 * 返回每一个页面的变量的值
	 */
	public Map getVarValues()
	{
		// Created lazily so parsing works even when execute has not filled the map.
		if (m_hVarValues == null)
		{
	    	m_hVarValues = new HashMap(5);
		}

		return m_hVarValues;
	}
    
    private String getSubstanceProperty(String szVarName,ExecuteContext ctx) throws WCMException
    {
      if (CMyString.isEmpty(szVarName)) {
        return null;
      }
      // The name arrives upper-cased and is read as a property of the flow content's substance.
      return ctx.getFlowContent().getSubstance().getPropertyAsString(szVarName);
    }
    
  /**
    * 字符最大长度
    */
   private static final int VAR_MAX_LENGTH = 20;		
}
