/*
 * Mails a reply about an apply form, optionally with the form's appendix files. execute resolves
 * the receiver from a form property or the literal parameter, fills the instance variable map, and
 * expands ${NAME} placeholders in the title and body. It passes the NotifyFile parameter on as the
 * attachment selector. getAppendixFiles turns the selector into a database filter and chooses all
 * matching appendixes or only the first; getTrueFile maps each one to a disk path, and
 * attachAppendixes adds them to the message.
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
 * 流程分发邮件
 */
public class ReplyAppendixNotifyHandler implements IActionHandler {
	private Map m_hVarValues = null;
	private static Logger logger = Logger.getLogger(ReplyAppendixNotifyHandler.class);
	/**
	 * Compared against the hash code of the upper-cased NotifyFile value in getAppendixFiles; a
	 * match attaches every selected appendix.
	 */
	public static final int ATTACH_ALL_APPENDIX = 36182121;
	/**
	 * A match with this hash attaches only the first selected appendix, the same as any value that
	 * matches neither constant.
	 */
	public static final int ATTACH_FIRST_APPENDIX = 551880698;

	public boolean execute(ExecuteContext ctx, FlowAction action) throws WCMException {

		ActionParametersAnalyser aps = new ActionParametersAnalyser(action.getParams());
		String strReceiver = aps.getParameterValue("Receiver");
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

		// Receiver names a form property; an empty value for it makes the parameter text itself
		// the address.
		String szReceiver = ((ApplyForm) content).getPropertyAsString(strReceiver);

		if (CMyString.isEmpty(szReceiver)) {
			szReceiver = strReceiver;
		}
		// Without an '@' the value is not treated as an address, and the action ends with true.
		int iMailIndex = szReceiver.indexOf("@");
		if (iMailIndex == -1) {
			return true;
		}

		// The upper-cased keys match the names doPageVariablesParse builds. The map is replaced on
		// each call, so it must be filled before parsing.
		m_hVarValues = new HashMap(5);
		m_hVarValues.put("CONTENTTITLE".toUpperCase(), ctx.getFlowContent().getDesc());
		m_hVarValues.put("CurrDateTime".toUpperCase(), CMyDateTime.now().toString());
		m_hVarValues.put("SenderName".toUpperCase(), ctx.getPostUser().getName());

		// Send e-mails...
		String attachedFile = aps.getParameterValue("NotifyFile");
		String strMsgTitle = doPageVariablesParse(aps.getParameterValue("MsgTitle"), ctx);
		String strMsgTemplate = doPageVariablesParse(aps.getParameterValue("MsgTemplate"), ctx);

		sendEmail(szReceiver, strMsgTitle, strMsgTemplate, attachedFile, (ApplyForm) content);

		return true;
	}

	private static void sendEmail(String szTo, String strMsgTitle, String strMsgTemplate, String szAttachedFile, ApplyForm doc) {
		if (CMyString.isEmpty(szTo)) {
			logger.error("邮件接受人不能为空！");
			return;
		}
		CMyEmail m = new CMyEmail();
		User user = getLoginUser();
		// The sender falls back through CMyString.showNull from the user's e-mail to the nick
		// name, then to the plain name.
		m.setFrom(CMyString.showNull(user.getEmail(), CMyString.showNull(user.getNickName(), user.getName())));
		m.setTo(szTo);
		m.setSubject(strMsgTitle);
		m.setMailFormat(1);
		m.setBody(strMsgTemplate.replaceAll("&quot;", "\"").replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&amp;", "&"));
		
		// An attachment error is logged and the mail is still sent.
		if(!CMyString.isEmpty(szAttachedFile)){ 
			try {
				attachAppendixes(m,szAttachedFile,doc);
			} catch (WCMException e1) {
				e1.printStackTrace();
				logger.error("追加附件出错!", e1);
			}
		}
		
		TRSMailer mailer = new TRSMailer();
		try {
			// A false send result becomes a WCMException with the mailer log. A CMyException is
			// logged and not passed on.
			if (!mailer.send(m, CMySMTPServer.getDefaultSMTPServer()))
				throw new WCMException("邮件发送失败!" + mailer.getMailLogString());
		} catch (CMyException e) {
			e.printStackTrace();
			logger.error("邮件发送发生异常!", e);
		}
	}
	
	/**
	 * Each entry is {source name, disk path}. Null entries and entries without a source name are
	 * skipped.
	 */
	private static void attachAppendixes(CMyEmail email, String attachFlag, ApplyForm doc) throws WCMException {
		String[][] ret = getAppendixFiles(attachFlag, doc);
		for (int i = 0; i < ret.length; i++) {
			if(ret[i]==null)continue;
			String srcFile = ret[i][0];
			String trueFile = ret[i][1];
			if (CMyString.isEmpty(srcFile))
				continue;
			email.addAttachedFile(trueFile, srcFile);
		}
	}
	private static String[][] getAppendixFiles(String attachFlag , ApplyForm doc) throws WCMException {
		// An empty selector gives an empty array, so nothing is attached.
		String[][] files = new String[][]{};
		if(CMyString.isEmpty(attachFlag)){
			return files;
		}
		String szFilter = "AppDocId=? and AppFlag != 40";
		WCMFilter filter = new WCMFilter("", "", "");
		// The first search value is the negated form id, e.g. -25 for form 25. The SQL already
		// leaves out appendixes with flag 40.
		filter.addSearchValues(-doc.getId());
		// A selector wrapped in percent signs selects every appendix of the form. Any other value
		// is also matched against AppDesc; e.g. "Reply" adds AppDesc = 'Reply'.
		if(!(attachFlag.startsWith("%") && attachFlag.endsWith("%"))){
			szFilter += " and AppDesc=?";
			filter.addSearchValues(attachFlag);
		}
		filter.setWhere(szFilter);
		Appendixes appdoc = Appendixes.openWCMObjs(null,filter);
		
		// Only a match with ATTACH_ALL_APPENDIX keeps all rows. Every other selector, a plain
		// AppDesc value included, takes at most the first row and leaves the array empty when none
		// matched.
		switch(attachFlag.toUpperCase().hashCode()){
		case ATTACH_ALL_APPENDIX:
			files = new String[appdoc.size()][];
			for(int i=0;i<files.length;i++){
				String[] file = getTrueFile((Appendix)appdoc.getAt(i));
				files[i] = file;
			}
			break;
		case ATTACH_FIRST_APPENDIX:
		default:
			if(appdoc.size() >0){
				files = new String[1][];
				files[0] = getTrueFile((Appendix)appdoc.getAt(0));
			}
			break;
		}
		return files;
	}
	
	private static String[] getTrueFile(Appendix appendix) throws WCMException{
		String appFile = appendix.getFile();
		String filePath = null;
		// Returns {source file name, disk path built through FilesMan from the base file name}, or
		// null for flag 40.
		if (appendix.getFlag() != 40) {
			String file = CMyFile.extractFileName(appFile);
			filePath = FilesMan.getFilesMan().mapFilePath(file, 0) + file;
			return new String[]{ appendix.getSrcFile(),filePath};
		}else{
			return null;
		}
	}

	private static User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	/**
	 * Each ${NAME} of up to 19 characters is replaced by its upper-cased value from the variable
	 * map, or failing that by the substance property; e.g. "${CurrDateTime}" gives the time stored
	 * by execute. Unresolved names stay as written, and errors become WCMException 1100.
	 */
	public String doPageVariablesParse(String szPageSource, ExecuteContext ctx) throws WCMException {
		if (szPageSource == null)
			return null;

		char[] chSource = null;
		try {
			chSource = szPageSource.toCharArray();
			int nSourceLen = chSource.length;
			int nPos = 0;
			StringBuffer sbParsed = new StringBuffer();

			while (nPos < chSource.length) {
				char ch = chSource[nPos++];

				// 0,Check "${"
				if (ch != '$' || nPos >= nSourceLen || (chSource[nPos]) != '{') {
					sbParsed.append(ch);
					continue;
				}

				// 1,Found "${", get variable name
				StringBuffer sbVarName = new StringBuffer(16);
				nPos++;

				int nLoopCount = 0;
				char chV;
				boolean bFoundVarEnd = false;
				while (((nLoopCount++) < VAR_MAX_LENGTH) && nPos < nSourceLen) {
					if ((chV = chSource[nPos++]) == '}') {
						bFoundVarEnd = true;
						break;
					} else {
						sbVarName.append(chV);
					}
				}
				// Append variables...
				Map hVarValues = getVarValues();
				if (bFoundVarEnd) {
					// Attention: Here, We only convert the variable to upper
					// case to find in host map.
					String szVarName = sbVarName.toString().toUpperCase();
					String szVarValue = (String) hVarValues.get(szVarName);
					// Null results are cached too, so an unknown name is fetched again each time
					// it recurs.
					if (szVarValue == null) {
						szVarValue = getSubstanceProperty(szVarName, ctx);
						hVarValues.put(szVarName, szVarValue);
					}
					if (szVarValue != null) {
						sbParsed.append(szVarValue);
					} else {
						sbParsed.append("${").append(sbVarName).append('}');
					}
					continue;
				}
				// Append any chars if no PageVar end.
				else {
					sbParsed.append("${").append(sbVarName);
				}
			}
			return sbParsed.toString();
		} catch (Exception exp) {
			throw new WCMException(1100, "解析内容中的变量失败!", exp);
		}
	}

	/**
	 * 返回每一个页面的变量的值
	 */
	public Map getVarValues() {
		if (m_hVarValues == null) {
			m_hVarValues = new HashMap(5);
		}
		return m_hVarValues;
	}

	private String getSubstanceProperty(String szVarName, ExecuteContext ctx) throws WCMException {
		if (CMyString.isEmpty(szVarName)) {
			return null;
		}
		return ctx.getFlowContent().getSubstance().getPropertyAsString(szVarName);
	}
	
	/**
	 * Prints each sample flag's upper-cased hash code, the same computation getAppendixFiles
	 * switches on.
	 */
	public static void main(String[] args) {
		String[] tests = {"%First%","%All%"};
		for (int i = 0; i < tests.length; i++) {
			System.out.println(tests[i]+":"+tests[i].toUpperCase().hashCode());
		}
	}

	/**
	 * 字符最大长度
	 */
	private static final int VAR_MAX_LENGTH = 20;
}
