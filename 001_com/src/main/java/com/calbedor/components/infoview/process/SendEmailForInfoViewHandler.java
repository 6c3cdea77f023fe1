/*
 * Sends email notices about a document moving through an information-disclosure workflow step.
 * execute takes the flow's document and builds a placeholder map from fixed labels plus the fields
 * named in the Fields parameter. It then reads the MailTemplateFile template from under WCM_PATH
 * and fills its ${name} placeholders, resolves the Receiver parameter to users, and lets sendMail
 * save and send one email message per receiver. The instance field holding the current document
 * carries it from execute into the later helpers, so parsePageVariables relies on execute having
 * set it first.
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

/**
 * 在信息公开流程中，给处理人发送邮件
 * 
 */
public class SendEmailForInfoViewHandler implements IActionHandler {
	/**
	 * These five constants are compared in makeReceiverUsers with String.hashCode of the
	 * upper-cased Receiver parameter; a value whose hash equals none of them is read as a list of
	 * user names.
	 */
	private static final int VAR_RECEIVER_CRUSER = 1996496058;

	private static final int VAR_RECEIVER_DEPTMGR = -2022387309;

	private static final int VAR_RECEIVER_SPDEPTMGR = 268620950;

	private static final int VAR_RECEIVER_PREDEALER = 1434819164;

	private static final int VAR_RECEIVER_CURRDEALER = -641375541;

	/**
	 * TRSLogger
	 */
	private static Logger logger = Logger.getLogger(SendEmailForInfoViewHandler.class);

	/**
	 * Set by execute before any template is parsed; parsePageVariables falls back to this
	 * document's properties for placeholders the map does not hold.
	 */
	private Document m_oCurrDocument = null;
	private Map m_hVarValues = null;

	/**
	 * @throws WCMException
	 * 
	 */
	@Override
	public boolean execute(ExecuteContext _context, FlowAction _action) throws WCMException {

		// 1、获取流程对应的内容
		CMSObj content = _context.getFlowContent().getSubinstance();
		// 2、检查是否属于期望的对象
		if (!(content instanceof Document)) {
			// Do nothing
			return false;
		}
		Document document = (Document) content;
		// Assigned before makeProperties and makeEmailContent because both lead into
		// parsePageVariables, which reads this field.
		m_oCurrDocument = document;
		// 3、分析参数类型
		ActionParametersAnalyser parameters = new ActionParametersAnalyser(_action.getParams());

		// 4、获取邮件模板，构造邮件内容
		String sFields = parameters.getParameterValue("Fields"); // 邮件模板使用到的属性，用于属性替换
		Map hContentProperties = makeProperties(_context, document, sFields);
		String sMailTemplateFile = parameters.getParameterValue("MailTemplateFile");
		// Throws WCMException when the template file is missing or unreadable, so in that case no
		// mail is built or sent.
		String sContent = makeEmailContent(document, hContentProperties, sMailTemplateFile);

		// 5、获取邮件发件人
		User oPostUser = _context.getPostUser();

		// 6、获取邮件接收人：可以是“指定的用户名，由逗号分割”，“创建人”，“当前处理人”，“前一处理人”，“部门管理员”
		Users oUsers = makeReceiverUsers(parameters, _context);

		// 7、所有准备工作就绪，开始发送邮件
		m_hVarValues = new HashMap(5);
		m_hVarValues.put("CONTENTTITLE".toUpperCase(), _context.getFlowContent().getDesc());
		m_hVarValues.put("CurrDateTime".toUpperCase(), CMyDateTime.now().toString());
		m_hVarValues.put("SenderName".toUpperCase(), _context.getPostUser().getName());

		// A blank Receiver parameter gives a null receiver set, which sendMail treats as zero
		// receivers, yet execute still returns true.
		sendMail(sContent, oPostUser, parameters, hContentProperties, oUsers);
		return true;
	}

	/**
	 * 发送邮件给指定的用户
	 * 
	 * @param _sMailContent
	 * @param oSendUser
	 * @param _parameters
	 * @param _hContentProperties
	 * @param oToUsers
	 * @throws WCMException
	 */
	private void sendMail(String _sMailContent, User oSendUser, ActionParametersAnalyser _parameters,
			Map _hContentProperties, Users oToUsers) throws WCMException {

		// Entity decoding runs &amp; last so that a literal "&amp;lt;" becomes "&lt;" rather than
		// "<".
		String sHtmlEmailBody = _sMailContent.replaceAll("&quot;", "\"").replaceAll("&lt;", "<").replaceAll("&gt;", ">")
				.replaceAll("&amp;", "&");
		// The title is resolved once from the MailTitle parameter with the same placeholder map,
		// so every receiver gets an identical title and body.
		String sHtmlEmailTitle = getActionParameterWithContent("MailTitle", _parameters, _hContentProperties);

		// 循环遍历所有的接收人，一箭一箭，发！
		int nSize = oToUsers == null ? 0 : oToUsers.size();
		// Null entries are skipped; each remaining user gets a separate Message that is saved and
		// then sent.
		for (int i = 0; i < nSize; i++) {
			User toUser = (User) oToUsers.getAt(i);
			if (toUser == null)
				continue;
			m_hVarValues.put("ReceiverName".toUpperCase(), toUser.getName());
			// 构建邮件
			Message newMsg = new Message();
			newMsg.setCrUser(oSendUser);
			newMsg.setTitle(sHtmlEmailTitle);
			newMsg.setBody(sHtmlEmailBody);
			// Each message in the loop addresses only toUser.
			Users oOneUser = new Users(null, 1, 1);
			oOneUser.addElement(toUser);
			newMsg.setReceivers(204, oOneUser.getIdListAsString());
			newMsg.setSendTypes("Email");
			newMsg.setProperty("MsgType", 1L);
			// 保存并发送邮件
			newMsg.save(oSendUser);
			MessageServer.send(newMsg);
		}// for
	}

	/**
	 * 根据动作参数，生成接收人的Users集合
	 * 
	 * @param parameters
	 * @param _context
	 * @return
	 * @throws WCMException
	 */
	private Users makeReceiverUsers(ActionParametersAnalyser parameters, ExecuteContext _context) throws WCMException {
		// Receiver holds either a keyword matched by hash below or comma-separated user names.
		String sReceiver = parameters.getParameterValue("Receiver");

		Users users = null;
		// Null or blank Receiver returns null rather than an empty set.
		if (sReceiver == null || (sReceiver = sReceiver.trim()).length() == 0)
			return null;

		// Matching is by hash only, so it ignores case, and any string with the same hash as a
		// constant is taken as that keyword.
		switch (sReceiver.toUpperCase().hashCode()) {
		// Single-user cases start with a one-slot Users and add the user only when non-null, so
		// they can return an empty set.
		case VAR_RECEIVER_CRUSER:
			users = new Users(null, 1, 1);
			User crUser = _context.getFlowContent().getCrUser();

			if (crUser != null) {
				users.addElement(crUser);
			}
			break;
		case VAR_RECEIVER_CURRDEALER:
			users = new Users(null, 1, 1);
			User currdealer = _context.getCurrFlowDoc().getToUser();

			if (currdealer != null) {
				users.addElement(currdealer);
			}
			break;
		case VAR_RECEIVER_DEPTMGR:
			// 处理人所在部门的管理员
			users = FlowUserHelper.getDeptMgrsOfUserx(_context.getPostUser());
			break;
		case VAR_RECEIVER_SPDEPTMGR:
			// 支持部门的管理员
			String sGroupName = _context.getFlowContent().getProperty(
					I18NMessage.get(SendEmailForInfoViewHandler.class, "SendEmailForInfoViewHandler.label1", "支持部门"));
			// The group name is read from a flow-content property whose name is the localized
			// label text, so it follows the active locale.
			users = FlowUserHelper.getDeptMgrsByGrpName(sGroupName);
			break;
		case VAR_RECEIVER_PREDEALER:
			users = new Users(null, 1, 1);
			User predealer = _context.getCurrFlowDoc().getPostUser();

			if (predealer != null) {
				users.addElement(predealer);
			}
			break;
		default:
			// 指定的接收用户名，逗号分割
			String[] pUserNames = sReceiver.split(",");
			// Names are split on commas without trimming; a name that User.findByName does not
			// resolve is dropped and the rest still receive mail.
			users = new Users(null, pUserNames.length, 1);
			for (int i = 0; i < pUserNames.length; i++) {
				User user = User.findByName(pUserNames[i]);
				if (user != null) {
					users.addElement(user);
				}
			}
		}

		return users;
	}

	/**
	 * 获取指定参数的值，如果有解析的值，则进行解析替换
	 * 
	 * @param _sParamName
	 * @param _parameters
	 * @param _hContentProperties
	 * @return
	 * @throws WCMException
	 */
	private String getActionParameterWithContent(String _sParamName, ActionParametersAnalyser _parameters,
			Map _hContentProperties) throws WCMException {

		// parsePageVariables passes a null parameter value through as null.
		String sMailFrom = _parameters.getParameterValue(_sParamName);
		sMailFrom = parsePageVariables(sMailFrom, _hContentProperties);

		return sMailFrom;
	}

	/**
	 * 获取指定TRSContent的指定属性名的属性值，封装到MAP
	 * 
	 * @param _context
	 * @param _document
	 * @param _sFields
	 * @return
	 * @throws WCMException
	 */
	private Map makeProperties(ExecuteContext _context, Document _document, String _sFields) throws WCMException {
		Map hContentVarValues = new HashMap();
		// Defaults go in first, so a Fields entry whose name equals a default label replaces that
		// value.
		putDefaultValues(_context, _document, hContentVarValues);

		String[] pFields = new String[0];
		// With Fields empty, only the default values are available to the template.
		if (!CMyString.isEmpty(_sFields)) {
			pFields = _sFields.split(",");
		}
		String textFeildValue = null;
		for (int i = 0; i < pFields.length; i++) {
			textFeildValue = InfoViewDataHelper.getProperty(_document, pFields[i].trim());
			// An empty value is stored as a single space, so the placeholder renders blank and
			// parsePageVariables never falls back to reading the document for that key.
			if (!CMyString.isEmpty(textFeildValue)) {
				hContentVarValues.put(pFields[i], textFeildValue);
			} else {
				// 邮件标签替换中，属性在内容中未取到的，将标签去除
				hContentVarValues.put(pFields[i], " ");
			}
		}// for

		return hContentVarValues;
	}

	/**
	 * 对预设的属性值进行放入
	 * 
	 * @param _context
	 * @param _document
	 * @param _hContentVarValues
	 */
	private void putDefaultValues(ExecuteContext _context, Document _document, Map _hContentVarValues) {
		// 内容标题
		_hContentVarValues.put(
				I18NMessage.get(SendEmailForInfoViewHandler.class, "SendEmailForInfoViewHandler.label2", "标题"),
				_document.getTitle());
		// 当前时间
		_hContentVarValues.put(
				I18NMessage.get(SendEmailForInfoViewHandler.class, "SendEmailForInfoViewHandler.label3", "当前时间"),
				CMyDateTime.now().toString(
						I18NMessage.get(SendEmailForInfoViewHandler.class, "SendEmailForInfoViewHandler.label4",
								"yyyy年MM月dd日")));
		// 处理人真实姓名
		User postUser = _context.getPostUser();
		// Keys are the localized label texts, so placeholders in a template must spell the labels
		// of the active locale; processor name and email are added only when a post user exists.
		if (postUser != null) {
			_hContentVarValues.put(
					I18NMessage.get(SendEmailForInfoViewHandler.class, "SendEmailForInfoViewHandler.label5", "处理人"),
					postUser.getTrueName());
			_hContentVarValues.put(
					I18NMessage.get(SendEmailForInfoViewHandler.class, "SendEmailForInfoViewHandler.label6",
							"处理人邮件地址"), postUser.getEmail());
		}
		// 为了下一步而准备的Users（也就是接受人对象）
		Users toUsers = _context.getFlowContext().getToUsers();
		// Receivers of the next step are joined into two values, emails separated by ';' and true
		// names by '、'; users A and B give the name value 'A、B'.
		if (toUsers != null && !toUsers.isEmpty()) {
			StringBuffer sbToUsersEmail = new StringBuffer();
			StringBuffer sbToUsersName = new StringBuffer();
			int nSize = toUsers.size();
			for (int i = 0; i < nSize; i++) {
				User toUser = (User) toUsers.getAt(i);
				if (toUser == null)
					continue;
				// 接受用户邮件地址
				sbToUsersEmail.append(toUser.getEmail());
				sbToUsersEmail.append(";");
				// 接受用户姓名
				sbToUsersName.append(toUser.getTrueName());
				sbToUsersName.append("、");
			}// for
			// Removes the trailing separator appended after the last user in the loop.
			sbToUsersEmail.setLength(sbToUsersEmail.length() - 1);
			sbToUsersName.setLength(sbToUsersName.length() - 1);

			_hContentVarValues.put(
					I18NMessage.get(SendEmailForInfoViewHandler.class, "SendEmailForInfoViewHandler.label7", "接收人"),
					sbToUsersName.toString());
			_hContentVarValues.put(
					I18NMessage.get(SendEmailForInfoViewHandler.class, "SendEmailForInfoViewHandler.label8",
							"接收人邮件地址"), sbToUsersEmail.toString());
		}// if
	}

	/**
	 * 获取邮件内容，读取模板，并进行属性替换
	 * 
	 * @param _document
	 * @param _hContentVarValues
	 * @param _sMailTemplateFile
	 * @return
	 * @throws WCMException
	 */
	private String makeEmailContent(Document _document, Map _hContentVarValues, String _sMailTemplateFile)
			throws WCMException {
		String _oContent = getEmailTemplateContent(_sMailTemplateFile);
		String oContent = parsePageVariables(_oContent, _hContentVarValues);

		return oContent;
	}

	/**
	 * 此方法用于读取邮件模板文件
	 * 
	 * @param _sMailTemplateFile
	 * @return
	 * @throws WCMException
	 */
	private String getEmailTemplateContent(String _sMailTemplateFile) throws WCMException {
		// 1、读取邮件模板内容
		// 获取系统配置目录绝对路径
		String sWCMPath = ConfigServer.getServer().getInitProperty("WCM_PATH");
		// Ensures a separator between the configured directory and the relative template path.
		sWCMPath = CMyString.setStrEndWith(sWCMPath, File.separatorChar);

		// 取得邮件配置文件的绝对路径
		String sAbsoluteTemplateFile = sWCMPath + _sMailTemplateFile;
		// A missing file is reported with both the absolute path and the configured relative path.
		if (!CMyFile.fileExists(sAbsoluteTemplateFile))
			throw new WCMException(
					I18NMessage
							.get(SendEmailForInfoViewHandler.class, "SendEmailForInfoViewHandler.label9",
									"邮件模板不存在，请确认设置的时候正确！[File=")
							+ sAbsoluteTemplateFile + "][ConfigFile=" + _sMailTemplateFile + "]");
		try {
			// The template is decoded as UTF-8; any read error is wrapped in a WCMException that
			// keeps the cause.
			return CMyFile.readFile(sAbsoluteTemplateFile, "utf-8");
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(SendEmailForInfoViewHandler.class,
					"SendEmailForInfoViewHandler.label10", "读取邮件模板失败！[File=")
					+ sAbsoluteTemplateFile + "][ConfigFile=" + _sMailTemplateFile + "]", e);
		}
	}

	/**
	 * @param _sContent
	 * @param _variables
	 * @return
	 * @throws WCMException
	 */
	public String parsePageVariables(String _sContent, Map _variables) throws WCMException {
		// Null content returns null instead of failing.
		if (_sContent == null) {
			return null;
		}

		// 存放解析排版变量名称中变量值的缓冲区
		StringBuffer buffResult = null;

		try {
			// 待解析的样式内容的字符数组
			char[] chrArray = _sContent.toCharArray();

			// 分析解析样式内容的当前位置的下标
			int nPos = 0;

			// 待解析的样式内容字符数组的长度
			int nLength = chrArray.length;

			// 解析后的样式内容的缓冲区
			buffResult = new StringBuffer();

			// 当前分析字符的存储空间
			char aChar;

			// Single left-to-right scan: text outside ${...} is copied unchanged; 'Hi ${Title}!'
			// with Title mapped to Report gives 'Hi Report!'.
			while (nPos < chrArray.length) {
				// 取出当前字符
				aChar = chrArray[nPos++];

				if (aChar == '$' && nPos < nLength && chrArray[nPos] == '{') {

					// 排版变量编写规范开始符，需要从样式解析得到变量名称
					// 保存从样式得到的排版变量名称的缓冲区
					StringBuffer buffVarName = new StringBuffer(16);
					nPos++;

					// 用于记录从样式中取变量名称的结束符的计数器
					int iCount = 0;

					// 是否找到变量名称的结束符
					boolean zFound = false;

					// Reads at most 20 characters including the closing brace, so a name longer
					// than 19 characters is not substituted: '${' plus the 20 characters read are
					// copied and scanning resumes after them.
					while (iCount++ < 20 && nPos < nLength) {
						aChar = chrArray[nPos++];
						if (aChar == '}') {
							zFound = true;
							break;
						}
						buffVarName.append(aChar);
					}

					if (zFound) {
						// The key is trimmed, so '${ Title }' matches Title.
						String sKey = buffVarName.toString().trim();
						String sVal = "";

						// Lookup order is the map, then InfoViewDataHelper on the current
						// document, then the document's own property; if all give null the
						// placeholder becomes an empty string.
						Object oValue = _variables.get(sKey);
						if (oValue == null) {
							oValue = InfoViewDataHelper.getProperty(m_oCurrDocument, sKey);
							if (oValue == null) {
								oValue = m_oCurrDocument.getProperty(sKey);
							}
						}
						if (oValue != null) {
							sVal = oValue.toString();
						}

						if (sVal != null) {
							buffResult.append(sVal);
						} else// it is not a variable,append it easily
						{
							buffResult.append("${").append(buffVarName).append('}');
						}
					} else// it is not a variable,append it easily
					{
						buffResult.append("${").append(buffVarName);
					}
				} else {
					buffResult.append(aChar);
				}
			}
			return buffResult.toString();
		} catch (Exception ex) {
			// Any exception during the scan or the property lookups is wrapped as a WCMException
			// with code 1100.
			throw new WCMException(1100,
					I18NMessage.get(SendEmailForInfoViewHandler.class, "SendEmailForInfoViewHandler.label11",
							"解析内容中的变量失败!"), ex);
		}
	}
}
