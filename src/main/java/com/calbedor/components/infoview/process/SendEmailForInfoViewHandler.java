/*
 * Workflow action that emails each resolved receiver a message built from a template file. execute
 * builds a placeholder map from default flow values plus the form fields named in Fields, then
 * reads the MailTemplateFile under WCM_PATH and replaces its ${name} placeholders. It resolves
 * receivers from the Receiver parameter, and sendMail then saves and sends one Message per
 * receiver. execute stores the current document in an instance field, and parsePageVariables reads
 * that field for placeholders missing from the map, so execute must run before that method.
 */
package com.calbedor.components.infoview.process;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.process.definition.FlowAction;
import com.calbedor.cms.process.engine.ExecuteContext;
import com.calbedor.cms.process.engine.FlowUserHelper;
import com.calbedor.cms.process.engine.IActionHandler;
import com.calbedor.cms.process.engine.handlers.ActionParametersAnalyser;
import com.calbedor.components.common.message.Message;
import com.calbedor.components.common.message.MessageServer;
import com.calbedor.components.infoview.InfoViewDataHelper;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SendEmailForInfoViewHandler implements IActionHandler {

	// 接收人变量名（大写）的哈希值
	private static final int VAR_RECEIVER_CRUSER = 1996496058; // 当前工作流文档的创建人

	/**
	 * These hash constants are compared in makeReceiverUsers with the hash of the trimmed,
	 * upper-cased Receiver parameter.
	 */
	private static final int VAR_RECEIVER_DEPTMGR = -2022387309; // 当前工作流文档的部门经理

	private static final int VAR_RECEIVER_SPDEPTMGR = 268620950; // 当前工作流文档的支持部门部门经理

	private static final int VAR_RECEIVER_PREDEALER = 1434819164; // 上一个工作流的处理人

	private static final int VAR_RECEIVER_CURRDEALER = -641375541; // 当期工作处理人

	private static Logger logger = Logger.getLogger(SendEmailForInfoViewHandler.class);

	/**
	 * Fallback source for placeholder values in parsePageVariables; it stays null until execute
	 * sets it.
	 */
	private Document m_oCurrDocument = null;

	/**
	 * Keyed by upper-case names: the content title, the current time, the sender name, and the
	 * receiver name, which sendMail rewrites for each receiver.
	 */
	private Map m_hVarValues = null;

	/*
	 * @param oContext
	 * 
	 * @param oAction FlowAction，其参数包括：Fields，MailTemplateFile，MailTitle，Receiver
	 */
	public boolean execute(ExecuteContext oContext, FlowAction oAction) throws WCMException {

		CMSObj cmsobj = oContext.getFlowContent().getSubinstance();

		if (!(cmsobj instanceof Document)) {
			return false;
		}

		Document oDocument = (Document) cmsobj;

		m_oCurrDocument = oDocument;

		ActionParametersAnalyser oAPA = new ActionParametersAnalyser(oAction.getParams());

		// Field values are gathered first because both the body and the title are substituted from
		// this map.
		Map fieldValues = makeProperties(oContext, oDocument, oAPA.getParameterValue("Fields"));

		// The body is substituted once, before receivers are known, so every receiver gets the
		// same text.
		String mailContent = makeEmailContent(oDocument, fieldValues, oAPA.getParameterValue("MailTemplateFile"));

		// 发送者
		User sender = oContext.getPostUser();

		// 接收者
		Users receivers = makeReceiverUsers(oAPA, oContext);

		m_hVarValues = new HashMap(5);
		m_hVarValues.put("CONTENTTITLE".toUpperCase(), oContext.getFlowContent().getDesc());
		m_hVarValues.put("CurrDateTime".toUpperCase(), CMyDateTime.now().toString());
		m_hVarValues.put("SenderName".toUpperCase(), oContext.getPostUser().getName());

		// Returns true even when no receiver was resolved and nothing was sent.
		sendMail(mailContent, sender, oAPA, fieldValues, receivers);

		return true;
	}

	/**
	 * 发送邮件
	 * 
	 * @param mailContent 邮件内容
	 * @param sender 发送者
	 * @param aa 流程参数解析器
	 * @param variables_c 动态字段值集合
	 * @param receivers 接收者
	 */
	private void sendMail(String mailContent, User sender, ActionParametersAnalyser aa, Map variables_c, Users receivers) throws WCMException {

		// 替换掉转义的字符串,&quot; -> "
		mailContent = mailContent.replaceAll("&quot;", "\"");
		// 替换掉转义的字符串,&lt; -> <
		mailContent = mailContent.replaceAll("&lt;", "<");
		// 替换掉转义的字符串,&gt; -> >
		mailContent = mailContent.replaceAll("&gt;", ">");
		// 替换掉转义的字符串,&amp; -> &
		mailContent = mailContent.replaceAll("&amp;", "&");

		// The unescaping above decodes &amp; last, so &amp;lt; ends up as &lt; and not <; a null
		// MailTitle value leaves the title null.
		String mailTitle = getActionParameterWithContent("MailTitle", aa, variables_c);

		// 未设置接收人时不发送
		if (receivers == null) {
			// A null collection means no Receiver parameter was set; an empty collection simply
			// skips the loop.
			return;
		}

		// 依次发送各个邮件
		for (int i = 0, size_c = receivers.size(); i < size_c; i++) {
			User receiver = (User) receivers.getAt(i);
			if (receiver != null) {

				m_hVarValues.put("ReceiverName".toUpperCase(), receiver.getName());

				Message oMsg = new Message();
				// 设定相关属性
				oMsg.setCrUser(sender);
				oMsg.setTitle(mailTitle);
				oMsg.setBody(mailContent);
				// Each message addresses only this receiver.
				Users oneReceiver = new Users(null, 1, 1);
				oneReceiver.addElement(receiver);
				// Receivers are passed as the user type plus the id list string of that one-user
				// collection.
				oMsg.setReceivers(User.OBJ_TYPE, oneReceiver.getIdListAsString());
				oMsg.setSendTypes("Email");
				oMsg.setProperty("MsgType", 1L);
				// Each message is saved as the sender before MessageServer.send is called for it.
				oMsg.save(sender);
				MessageServer.send(oMsg);
			}
		}
	}

	/**
	 * 生成要发送的用户的列表
	 * 
	 * @param aa 流程参数解析器
	 * @param oContext 工作流的上下文
	 * @return Users 接收者用户
	 * @throws WCMException 异常
	 */
	private Users makeReceiverUsers(ActionParametersAnalyser aa, ExecuteContext oContext) throws WCMException {

		String receiver = aa.getParameterValue("Receiver");
		Users receivers = null;

		// A null or blank Receiver returns null; otherwise the trimmed value selects a case by the
		// hash of its upper-cased form.
		if (receiver != null && (receiver = receiver.trim()).length() != 0) {

			switch (receiver.toUpperCase().hashCode()) {

			case VAR_RECEIVER_DEPTMGR:
				receivers = FlowUserHelper.getDeptMgrsOfUserx(oContext.getPostUser());
				break;
			case VAR_RECEIVER_PREDEALER: {
				// Single-user cases return an empty collection, not null, when the user is
				// missing, so sendMail sends nothing.
				receivers = new Users(null, 1, 1);
				User preUser = oContext.getCurrFlowDoc().getPostUser();
				if (preUser != null) {
					receivers.addElement(preUser);
				}
				break;
			}
			case VAR_RECEIVER_CRUSER: {
				receivers = new Users(null, 1, 1);
				User crUser = oContext.getFlowContent().getCrUser();
				if (crUser != null) {
					receivers.addElement(crUser);
				}
				break;
			}
			case VAR_RECEIVER_CURRDEALER: {

				receivers = new Users(null, 1, 1);
				User currentUser = oContext.getCurrFlowDoc().getToUser();
				if (currentUser != null) {
					receivers.addElement(currentUser);
				}
				break;
			}
			case VAR_RECEIVER_SPDEPTMGR:
				// The group name comes from a flow content property whose name is the localized
				// label for the support department.
				receivers = FlowUserHelper.getDeptMgrsByGrpName(oContext.getFlowContent().getProperty(I18NMessage.get(SendEmailForInfoViewHandler.class, "SendEmailForInfoViewHandler.label1", "支持部门")));

				break;
			default:
				// 指定接收人
				String[] accounts = receiver.split(",");
				// Any other value is read as a comma-separated list of account names; names are
				// not trimmed, so 'a, b' looks up ' b', and names that User.findByName cannot find
				// are skipped.
				receivers = new Users(null, accounts.length, 1);
				for (int i = 0; i < accounts.length; i++) {
					User user = User.findByName(accounts[i]);
					if (user != null) {
						receivers.addElement(user);
					}
				}
				break;
			}

			return receivers;
		} else {
			return null;
		}
	}

	private String getActionParameterWithContent(String strKey, ActionParametersAnalyser aa, Map variables_c) throws WCMException {

		String str = aa.getParameterValue(strKey);

		// A null parameter value stays null.
		str = parsePageVariables(str, variables_c);

		return str;
	}

	/**
	 * 根据指定的字段名称来获取当前的字段的值<br>
	 * 其生成的值按默认字段+传递的自定义字段顺序来进行
	 * 
	 * @param oContext 工作流的上下文
	 * @param oDocument 当前文档
	 * @param strFields 字段名称，以逗号分隔
	 * @return Map 动态字段值集合
	 */
	private Map makeProperties(ExecuteContext oContext, Document oDocument, String strFields) throws WCMException {

		Map variables_c = new HashMap();
		// Defaults go in first, so a listed field with the same key overwrites them.
		putDefaultValues(oContext, oDocument, variables_c);

		String[] items = new String[0];

		if (!CMyString.isEmpty(strFields)) {
			items = strFields.split(",");
		}

		String value = null;

		for (int i = 0; i < items.length; i++) {

			// The lookup uses the trimmed name but the map key is the item as written, so with 'a,
			// b' the key ' b' won't match a template placeholder ${b}, which then falls back to
			// the document lookups.
			value = InfoViewDataHelper.getProperty(oDocument, items[i].trim());

			if (!CMyString.isEmpty(value)) {
				variables_c.put(items[i], value);
			} else {
				// An empty value is stored as a single space, so its placeholder is blanked rather
				// than looked up again on the document.
				variables_c.put(items[i], " ");
			}

		}

		return variables_c;

	}

	/**
	 * 为邮件模板添加默认值
	 * 
	 */
	private void putDefaultValues(ExecuteContext oContext, Document oDocument, Map variables_c) {

		// 标题
		variables_c.put(I18NMessage.get(SendEmailForInfoViewHandler.class, "SendEmailForInfoViewHandler.label2", "标题"), oDocument.getTitle());

		// 当前时间
		variables_c.put(I18NMessage.get(SendEmailForInfoViewHandler.class, "SendEmailForInfoViewHandler.label3", "当前时间"), CMyDateTime.now().toString(I18NMessage.get(SendEmailForInfoViewHandler.class, "SendEmailForInfoViewHandler.label4", "yyyy年MM月dd日")));

		User puser = oContext.getPostUser();

		// 处理人
		if (puser != null) {

			// The handler's name and email are added only when there is a post user.
			variables_c.put(I18NMessage.get(SendEmailForInfoViewHandler.class, "SendEmailForInfoViewHandler.label5", "处理人"), puser.getTrueName());

			// 处理人邮箱
			variables_c.put(I18NMessage.get(SendEmailForInfoViewHandler.class, "SendEmailForInfoViewHandler.label6", "处理人邮件地址"), puser.getEmail());
		}

		Users toUsers = oContext.getFlowContext().getToUsers();

		// 接收人，接收人的邮件地址,用户多个的时候
		if (toUsers != null && !toUsers.isEmpty()) {

			StringBuffer emails = new StringBuffer();
			StringBuffer names = new StringBuffer();
			User user = null;

			for (int i = 0, j = toUsers.size(); i < j; i++) {
				user = (User) toUsers.getAt(i);

				if (user != null) {
					emails.append(user.getEmail());
					emails.append(";");
					names.append(user.getTrueName());
					names.append("、");
				}

			}

			// Cuts the one trailing separator, so names X and Y give 'X、Y'.
			emails.setLength(emails.length() - 1);
			names.setLength(names.length() - 1);

			variables_c.put(I18NMessage.get(SendEmailForInfoViewHandler.class, "SendEmailForInfoViewHandler.label7", "接收人"), names.toString());

			// 接收人邮箱
			variables_c.put(I18NMessage.get(SendEmailForInfoViewHandler.class, "SendEmailForInfoViewHandler.label8", "接收人邮件地址"), emails.toString());
		}

	}

	/**
	 * 生成邮件的内容
	 * 
	 * @param doc 当前文档
	 * @param variables_c 动态字段值集合
	 * @param param 邮件模板文件
	 * @return String 邮件内容
	 */
	private String makeEmailContent(Document doc, Map variables_c, String param) throws WCMException {

		String mailTemplate = getEmailTemplateContent(param);

		mailTemplate = parsePageVariables(mailTemplate, variables_c);

		return mailTemplate;
	}

	/**
	 * 取得邮件模板的内容
	 * 
	 * @param strConfigFile 相对于WCM_PATH的模板文件路径
	 * @return 当前内容
	 */
	private String getEmailTemplateContent(String strConfigFile) throws WCMException {

		// The root path is made to end with the file separator, and the configured relative path
		// is appended as given.
		String sRootPath = CMyString.setStrEndWith(ConfigServer.getServer().getInitProperty("WCM_PATH"), File.separatorChar);

		String strFileContent = null;
		String strFile = sRootPath + strConfigFile;

		// 不存在
		if (!CMyFile.fileExists(strFile)) {
			// A missing file and a read failure both raise WCMException carrying the full path and
			// the configured path.
			throw new WCMException(I18NMessage.get(SendEmailForInfoViewHandler.class, "SendEmailForInfoViewHandler.label9", "邮件模板不存在，请确认设置的时候正确！[File=") + strFile + "][ConfigFile=" + strConfigFile + "]");
		}

		try {

			strFileContent = CMyFile.readFile(strFile, "UTF-8");

		} catch (Exception e) {

			throw new WCMException(I18NMessage.get(SendEmailForInfoViewHandler.class, "SendEmailForInfoViewHandler.label10", "读取邮件模板失败！[File=") + strFile + "][ConfigFile=" + strConfigFile + "]", e);
		}

		return strFileContent;

	}

	/**
	 * 解析字符串并将页面变量转换为实际的值
	 * 
	 * @param str 需要解析的字符串
	 * @return 已经转换了页面变量的字符串
	 */
	public String parsePageVariables(String str, Map variables_c) throws WCMException {

		if (str == null) {
			return null;
		}

		char ch;
		StringBuffer result = null;
		try {
			char chs[] = str.toCharArray();
			int len = chs.length;
			int iATT;
			StringBuffer name = null;

			int i = 0;
			result = new StringBuffer();
			while (i < chs.length) {
				ch = chs[i++];
				// 查找标签开始符 ${
				if (ch == '$' && i < len && chs[i] == '{') {
					// A '$' directly followed by '{' starts a placeholder; up to 20 characters are
					// read until '}', so '${ title }' gives the key 'title' after trimming.
					name = new StringBuffer(16);
					i++; // skip '{'
					iATT = 0; // 变量名最多读取20个字符
					boolean bIsVarName = false; // 识别是否遇到结束符，如果遇到了，证明是一个完整的标签
					while (iATT++ < 20 && i < len) {
						if ((ch = chs[i++]) == '}') { // 遇到结束符
							bIsVarName = true;
							break;
						}
						name.append(ch);
					}

					if (bIsVarName) {
						String key = name.toString().trim();
						String value = "";
						// The lookup order is the given map, then InfoViewDataHelper.getProperty
						// on the current document, then the document's own property; a key found
						// in none of them becomes an empty string.
						Object otmp = variables_c.get(key);
						if (otmp == null) {
							otmp = InfoViewDataHelper.getProperty(m_oCurrDocument, key);
							if (otmp == null) {
								otmp = m_oCurrDocument.getProperty(key);
							}
						}

						if (otmp != null) {
							value = otmp.toString();
						}

						if (value != null) {
							result.append(value);
							continue; // 而不用在append了
						} else {
							result.append("${").append(name).append('}');
							continue; // 而不用在append了
						}
					} else {
						// Without a '}' within 20 characters or before the end, the '${' and the
						// characters read are copied unchanged and scanning resumes after them, so
						// a '$' among them is not scanned again.
						result.append("${").append(name);
						continue; // to next
					}
				}
				result.append(ch);
			}
		} catch (Exception e) {
			// Any failure during scanning is wrapped into a WCMException.
			throw new WCMException(1100, I18NMessage.get(SendEmailForInfoViewHandler.class, "SendEmailForInfoViewHandler.label11", "解析内容中的变量失败!"), e);
		}
		return (result.toString());
	}
}
