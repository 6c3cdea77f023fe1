/*
 * Workflow action handler that emails a notice about an ApplyForm. execute resolves the receiver
 * address from a form field or from the literal parameter. It fills the shared map m_hVarValues
 * with the content description, the current time and the posting user's name. It then expands
 * ${...} placeholders in the title and template through doPageVariablesParse, and sendEmail builds
 * and sends the message, attaching a file from the configured notify root when one is named.
 * Placeholders not already in the map are looked up as properties of the flow content's substance.
 * execute returns true on every path that does not throw, including those that send nothing.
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

public class ReplyNotifyHandler implements IActionHandler {

	/**
	 * Placeholder values shared between execute and doPageVariablesParse, keyed by upper-case
	 * variable name.
	 */
	private Map m_hVarValues = null;

	private static Logger logger = Logger.getLogger(ReplyNotifyHandler.class);

	/**
	 * Reads APPLYFORM_NOTIFY_PATH from the system config and throws when it is empty. Backslashes
	 * become '/', the path is made to end in '/', then '/' becomes the platform separator; e.g.
	 * "D:\notify" becomes "D:/notify/" and, on Windows, "D:\notify\".
	 */
	public static String getNotifyRootPath() throws WCMException {
		String strRootPath = getConfigServer().getSysConfigValue(
				"APPLYFORM_NOTIFY_PATH", "");
		if (CMyString.isEmpty(strRootPath)) {
			throw new WCMException(
					"系统中未正确设置依申请公开工作流转中通知书存储的根路径。请在系统配置中增加"
							+ "APPLYFORM_NOTIFY_PATH的配置项。");
		}

		strRootPath = strRootPath.replace('\\', '/');
		strRootPath = CMyString.setStrEndWith(strRootPath, '/');
		strRootPath = strRootPath.replace('/', File.separatorChar);

		return strRootPath;
	}

	/**
	 * Static, so one ConfigServer reference is shared by every handler instance once
	 * getConfigServer has fetched it.
	 */
	private static ConfigServer m_oConfigServer = null;

	private static ConfigServer getConfigServer() {
		if (m_oConfigServer == null) {
			m_oConfigServer = ConfigServer.getServer();
		}
		return m_oConfigServer;
	}

	public boolean execute(ExecuteContext context, FlowAction action) throws WCMException {
		ActionParametersAnalyser analyser = new ActionParametersAnalyser(action.getParams());
		// An absent or blank Receiver parameter means the action sends nothing; the value is
		// trimmed before it is used.
		String strReceiver = analyser.getParameterValue("Receiver");
		if (strReceiver == null || ((strReceiver = strReceiver.trim()).length() == 0)) {
			return true;
		}

		String oReceiver = null;
		ApplyForm form = null;
		IFlowContent content = null;
		if (context == null || ((content = context.getFlowContent()) == null)) {
			oReceiver = null;
		} else {
			CMSObj oSubstance = content.getSubinstance();
			// Only ApplyForm substances are notified; any other content type ends the action
			// without sending.
			if (!(oSubstance instanceof ApplyForm)) {
				return true;
			}
			form = (ApplyForm) oSubstance;
		}

		// The receiver parameter names a form field holding the address, or is the address itself
		oReceiver = form.getPropertyAsString(strReceiver);
		if (CMyString.isEmpty(oReceiver)) {
			oReceiver = strReceiver;
		}

		// A resolved receiver without '@' is not treated as an address. E.g. Receiver="EMAIL" with
		// an empty EMAIL field falls back to the literal "EMAIL", which has no '@', so no mail
		// goes out.
		if (oReceiver.indexOf("@") == -1) {
			return true;
		}

		// The map is replaced on each execute, so values cached by an earlier action on this
		// instance are dropped. Keys are upper-cased because doPageVariablesParse upper-cases
		// names before it looks them up.
		this.m_hVarValues = new HashMap(5);
		this.m_hVarValues.put("CONTENTTITLE".toUpperCase(), context.getFlowContent().getDesc());
		this.m_hVarValues.put("CurrDateTime".toUpperCase(), CMyDateTime.now().toString());
		this.m_hVarValues.put("SenderName".toUpperCase(), context.getPostUser().getName());

		// NotifyFile is a name relative to the notify root path; when it is empty, no attachment
		// is added.
		String strNotifyFile = analyser.getParameterValue("NotifyFile");
		sendEmail(oReceiver, 
				doPageVariablesParse(analyser.getParameterValue("MsgTitle"), context), 
				doPageVariablesParse(analyser.getParameterValue("MsgTemplate"), context),
				strNotifyFile);

		return true;
	}

	/**
	 * An empty receiver is only logged, not thrown. A send that the mailer reports as failed
	 * throws WCMException with the mailer's log appended.
	 */
	private static void sendEmail(String receiver, String strTitle, String strContent, String file)
			throws WCMException {
		if (CMyString.isEmpty(receiver)) {
			logger.error("邮件接受人不能为空！");
			return;
		}
		CMyEmail oEmail = new CMyEmail();

		// The sender is the login user's email, with showNull falling back to the nickname and
		// then to the user name.
		User loginUser = getLoginUser();
		String strUserEmail = CMyString.showNull(loginUser.getEmail(),
				CMyString.showNull(loginUser.getNickName(), loginUser.getName()));
		oEmail.setFrom(strUserEmail);

		oEmail.setTo(receiver);
		oEmail.setSubject(strTitle);
		oEmail.setMailFormat(1);
		// Un-escapes HTML entities in the body. "&amp;" goes last so that "&amp;lt;" becomes
		// "&lt;" and not "<".
		strContent = strContent.replaceAll("&quot;", "\"");
		strContent = strContent.replaceAll("&lt;", "<");
		strContent = strContent.replaceAll("&gt;", ">");
		strContent = strContent.replaceAll("&amp;", "&");
		oEmail.setBody(strContent);
		if (!CMyString.isEmpty(file)) {
			oEmail.setAttachedFile(getAppendixFile(file));
		}

		TRSMailer trsMailer = new TRSMailer();
		// Sends through the default SMTP server.
		if (!trsMailer.send(oEmail, CMySMTPServer.getDefaultSMTPServer()))
			throw new WCMException("邮件发送失败!" + trsMailer.getMailLogString());
	}

	/**
	 * Appends the name to the notify root, which already ends in a separator; e.g. root
	 * "/data/notify/" and "a.doc" give "/data/notify/a.doc".
	 */
	private static String getAppendixFile(String strFile) throws WCMException {
		return getNotifyRootPath() + strFile;
	}

	private static User getLoginUser() {
		// 获取登陆用户。
		return ContextHelper.getLoginUser(); // 参见ContextHelper类的描述。
	}

	/**
	 * Scans the text once, copying characters and replacing each ${NAME} with its value. A name is
	 * matched upper-cased, so ${senderName} and ${SENDERNAME} both resolve. Any failure is wrapped
	 * as WCMException code 1100.
	 */
	public String doPageVariablesParse(String content, ExecuteContext context) throws WCMException {
		if (content == null)
			return null;

		String varName = null;
		try {
			char[] cChunk = content.toCharArray();
			int length = cChunk.length;
			int i = 0;
			StringBuffer oResult = new StringBuffer();

			while (i < cChunk.length) {
				char c = cChunk[(i++)];
				// A '$' not followed by '{', including one at the very end, is copied unchanged.
				if ((c == '$') && (i < length) && (cChunk[i] == '{')) {
					StringBuffer oVarName = new StringBuffer(16);
					int j = 0;
					boolean bComplete = false;
					// At most 20 characters are read after "${", and the closing '}' counts among
					// them. So a name of up to 19 characters completes; with 20 name characters
					// the loop stops before the '}', and that '}' is later copied as plain text.
					for (i++; (j++ < 20) && (i < length);) {
						c = cChunk[(i++)];
						if (c == '}') {
							bComplete = true;
							break;
						}
						oVarName.append(c);
					}

					Map hVarValues = getVarValues();
					if (bComplete) {
						varName = oVarName.toString().toUpperCase();
						String varValue = (String) hVarValues.get(varName);
						if (varValue == null) {
							// A name not in the map is read as a substance property. A null result
							// is stored too, so a later occurrence queries the property again.
							varValue = getSubstanceProperty(varName, context);
							hVarValues.put(varName, varValue);
						}
						// An unresolved name is written back as "${name}" in its original case,
						// leaving the placeholder visible in the output.
						if (varValue != null)
							oResult.append(varValue);
						else
							oResult.append("${").append(oVarName).append('}');
					} else {
						// An unterminated "${..." is copied without a closing brace, and scanning
						// resumes after the characters already read.
						oResult.append("${").append(oVarName);
					}
				} else {
					oResult.append(c);
				}
			}

			return oResult.toString();
		} catch (Exception e) {
			throw new WCMException(1100, "解析内容中的变量失败!", e);
		}
	}

	/**
	 * Creates the map on demand, so parsing works even when execute has not filled it.
	 */
	public Map getVarValues() {
		if (this.m_hVarValues == null)
			this.m_hVarValues = new HashMap(5);
		return this.m_hVarValues;
	}

	/**
	 * An empty name yields null, which keeps the placeholder text in the output.
	 */
	private String getSubstanceProperty(String varName, ExecuteContext context) throws WCMException {
		if (CMyString.isEmpty(varName))
			return null;

		return context.getFlowContent().getSubstance().getPropertyAsString(varName);
	}

}
