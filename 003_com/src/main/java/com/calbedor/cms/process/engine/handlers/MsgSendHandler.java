/*
 * Sends task messages as a flow action: it reads the action's parameters, resolves the Receiver
 * setting to users, then saves and sends one message per receiver with ${...} variables in the
 * title and body replaced. Receiver is matched against five keywords by the hash code of its
 * upper-cased text, and any other value is read as a comma-separated list of user names. Variable
 * values come first from an instance map seeded with content title, current time, sender name and
 * receiver name. Otherwise they are read from properties of the flow content's Document and cached
 * in the same map. Calls on one instance share that map.
 */
package com.calbedor.cms.process.engine.handlers;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.process.definition.FlowAction;
import com.calbedor.cms.process.engine.ExecuteContext;
import com.calbedor.cms.process.engine.FlowUserHelper;
import com.calbedor.cms.process.engine.IActionHandler;
import com.calbedor.components.common.message.Message;
import com.calbedor.components.common.message.MessageServer;
import com.calbedor.components.infoview.mad.InfoViewDataHelper;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.DiscoveryFactoryBuddy;

import java.util.HashMap;
import java.util.Map;

/**
 * 任务消息发送处理类，发送前解析消息标题和内容中的变量。
 */
public class MsgSendHandler implements IActionHandler {

	// 接收者变量名转大写后的 hashCode
	private static final int VAR_RECEIVER_CRUSER = 1996496058;
	private static final int VAR_RECEIVER_DEPTMGR = -2022387309;
	private static final int VAR_RECEIVER_SPDEPTMGR = 268620950;
	private static final int VAR_RECEIVER_PREDEALER = 1434819164;
	private static final int VAR_RECEIVER_CURRDEALER = -641375541;

	/**
	 * 实例化
	 */
	public MsgSendHandler() {
	}

	/**
	 * 执行流转动作处理器
	 * 
	 * @param context
	 *            执行上下文
	 * @param action
	 *            流转动作
	 * @return 是否执行成功
	 * @throws WCMException
	 *             执行发送消息的过程中出现任何异常都要将异常抛出，流程引擎会根据 所处的流转动作配置，对动作的错误进行相关的处理
	 */
	public boolean execute(ExecuteContext context, FlowAction action)
			throws WCMException {

		//如果对象已经被标记为删除，则不处理
		if( context.getCurrFlowDoc().getPropertyAsInt("isObjDeleted",0)==1 ){
			// Returning true here, and below for an empty MsgTypes or Receiver, counts the action
			// as successful with nothing sent.
			return true;
		}
		
		ActionParametersAnalyser paras = new ActionParametersAnalyser(action
				.getParams());
		String msgTypes = paras.getParameterValue("MsgTypes");
		if (CMyString.isEmpty(msgTypes)) {
			return true;
		}

		String msgTmplt = paras.getParameterValue("MsgTemplate");

		Users recivers = null;

		String tmpReceiver = paras.getParameterValue("Receiver");
		if (tmpReceiver == null || (tmpReceiver = tmpReceiver.trim()).length() == 0) {
			return true;
		}
		
		// Case-insensitive because the value is upper-cased before hashing; surrounding spaces
		// were already trimmed in the check above.
		switch (tmpReceiver.toUpperCase().hashCode()) {
		case VAR_RECEIVER_CRUSER:
			// 当前用户是开稿人
			recivers = new Users(null, 1, 1);
			User crUser = context.getFlowContent().getCrUser();
			if (crUser != null) {
				recivers.addElement(crUser);
			}
			break;
		case VAR_RECEIVER_DEPTMGR:
			recivers = FlowUserHelper.getDeptMgrsOfUserx(
					context.getPostUser());
			break;
		case VAR_RECEIVER_SPDEPTMGR:
			recivers = FlowUserHelper.getDeptMgrsByGrpName(
					context.getFlowContent().getProperty(
							I18NMessage.get(MsgSendHandler.class,"MsgSendHandler.label1","支持部门")));
			break;
		case VAR_RECEIVER_PREDEALER:
			recivers = new Users(null, 1, 1);
			User postUser = context.getCurrFlowDoc().getPostUser();
			if (postUser != null) {
				recivers.addElement(postUser);
			}
			break;
		case VAR_RECEIVER_CURRDEALER:
			recivers = new Users(null, 1, 1);
			User dealer = context.getCurrFlowDoc().getToUser();
			if (dealer != null) {
				recivers.addElement(dealer);
			}
			break;
		default:
			// 可能配置了一组用户名
			String[] userNames = tmpReceiver.split(",");
			recivers = new Users(null, userNames.length, 1);
			for (int i = 0; i < userNames.length; i++) {
				// 得到当前用户对象
				User currUser = User.findByName(userNames[i]);
				if (currUser != null) {
					recivers.addElement(currUser);
				}
			}
			break;
		}

		// Recreated on every call, which discards values cached by an earlier call; keys are
		// upper-cased because the parser upper-cases variable names before lookup.
		this.m_hVarValues = new HashMap(5);
		this.m_hVarValues.put("CONTENTTITLE".toUpperCase(), context
				.getFlowContent().getDesc());
		this.m_hVarValues.put("CurrDateTime".toUpperCase(), CMyDateTime.now()
				.toString());
		this.m_hVarValues.put("SenderName".toUpperCase(), context.getPostUser()
				.getName());

		User receiver = null;
		for (int i = 0, len = recivers.size(); i < len; i++) {
			receiver = (User) recivers.getAt(i);
			if (receiver != null) {
				// ReceiverName is overwritten for each receiver, and title and body are parsed
				// again inside the loop so ${ReceiverName} differs per message.
				this.m_hVarValues.put("ReceiverName".toUpperCase(), receiver
						.getName());
				// 发送消息
				Message msg = new Message();
				msg.setCrUser(context.getPostUser());
				msg.setTitle(doPageVariablesParse(paras
						.getParameterValue("MsgTitle"), context));
				msg.setBody(doPageVariablesParse(msgTmplt, context));
				msg.setReceivers(204, String
						.valueOf(receiver.getId()));
				msg.setSendTypes(msgTypes);
				msg.setProperty("MsgType", 1L);
				// The message is saved as the posting user before MessageServer is asked to
				// deliver it.
				msg.save(context.getPostUser());
				//发送消息
				MessageServer.send(msg);
			}
		}
		return true;
	}

	/**
	 * 本地的主方法，用于测试
	 * 
	 * @param args
	 *            运行参数
	 */
	public static void main(String[] args) {
		// Prints each receiver keyword in upper case together with its hash code, the form the
		// switch in execute compares against.
		String str = "CrUser,DeptMgr,SpDeptMgr,PreDealer,CurrDealer";
		String[] array = str.split(",");
		String tmp = null;
		for (int i = 0; i < array.length; i++) {
			tmp = array[i];
			System.out.println(tmp.toUpperCase());
			System.out.println(tmp.toUpperCase().hashCode());
		}
	}

	/**
	 * 解析字符串中的 ${变量名} 变量<br/>
	 * 
	 * @param _parseSrc
	 *            包含变量的字符串
	 * @param context
	 *            执行上下文
	 * @return 处理后的字符串
	 */
	public String doPageVariablesParse(String _parseSrc, ExecuteContext context)
			throws WCMException {
		// Scans the characters once: '${' opens a variable and '}' closes it. Example: 'Hi
		// ${SenderName}!' becomes 'Hi ' + the SENDERNAME value + '!'.
		if (_parseSrc == null) {
			return null;
		}

		String sParsedContent = null;
		try {
			char[] chs = _parseSrc.toCharArray();
			int cnt = 0;
			int len = chs.length;
			int i = 0;
			char ch = '\0';
			boolean bFoundEos = false;
			StringBuffer tmpVarName = null;
			Map hValues = null;
			StringBuffer oResult = new StringBuffer();
			while (i < chs.length) {
				ch = chs[(i++)];
				// 如果为以 '$' 开头，并且存在下一个字符
				// 并且下一个字符是 '{'
				if ((ch == '$') && (i < len) && (chs[i] == '{')) {
					// 条件满足以后直接跳过当前的字符，直接到下一个字符
					tmpVarName = new StringBuffer(16);
					bFoundEos = false;
					// 捕获 "}" 字符
					i++;
					cnt = 0;
					// The search for '}' stops after 20 characters or at the end of the text; in
					// either case bFoundEos stays false.
					while ((cnt++ < 20) && (i < len)) {
						if ((ch = chs[i++]) == '}') {
							bFoundEos = true;
							break;
						}
						tmpVarName.append(ch);
					}
					// 从已定义好的表中获取对应的变量值
					hValues = getVarValues();
					if (bFoundEos) {
						// 变量名转为大写
						String sVarKey = tmpVarName.toString()
								.toUpperCase();
						String sValue = (String) hValues
								.get(sVarKey);
						// A missing map entry falls back to a Document property, and the value
						// found is stored under the same upper-case key for later occurrences.
						if (sValue == null) {
							sValue = getSubstanceProperty(
									sVarKey, context );
							hValues.put(sVarKey, sValue);
						}
						if (sValue != null) {
							oResult.append(sValue);
						} else {
							// Unresolved variables are written back with their original case, e.g.
							// '${Foo}' stays '${Foo}'.
							oResult.append("${").append(tmpVarName)
									.append('}');
						}
					} else {
						// Unterminated: the consumed characters are emitted after '${' and
						// scanning resumes at the next unconsumed character, so '${abc' at the end
						// of the text is copied unchanged.
						oResult.append("${").append(tmpVarName);
						continue;
					}
				} else {
					oResult.append(ch);
				}
			}

			sParsedContent = oResult.toString();
		} catch (Exception e) {
			throw new WCMException(1100,
					I18NMessage.get(MsgSendHandler.class,"MsgSendHandler.label2","解析内容中的变量失败!"), e);
		}
		return sParsedContent;
	}

	/**
	 * 获取当前解析用的变量值表
	 * 
	 * @return 变量名（大写）到变量值的哈希表对象
	 */
	public Map getVarValues() {
		// Lazily created so getSubstanceProperty lookups can be cached even when the parser is
		// called without execute having set up the map.
		if (this.m_hVarValues == null) {
			this.m_hVarValues = new HashMap(5);
		}
		return this.m_hVarValues;
	}

	/**
	 * 获取流转内容对应的 Document 对象的属性，支持 document. 和 infoview. 前缀
	 * 
	 * @param propertyName
	 *            属性名
	 * @param context
	 *            执行上下文
	 * @return 属性值，取不到时返回 null
	 * @throws WCMException
	 */
	private String getSubstanceProperty(String propertyName,
			ExecuteContext context) throws WCMException {
		
		if (CMyString.isEmpty(propertyName)) {
			return null;
		}
		CMSObj cmsObj = context.getFlowContent()
				.getSubstance();
		if (cmsObj == null || !(cmsObj instanceof Document)) {
			return null;
		}
		Document document = (Document) cmsObj;
		String prefix = null;
		int idx = -1;
		int dotIdx = -1;
		// The text before the first dot becomes the prefix, e.g. 'INFOVIEW.TITLE' gives prefix
		// INFOVIEW and name TITLE; a dot at position 0 is not treated as a prefix.
		if ((dotIdx = propertyName.indexOf('.')) > 0) {
			prefix = propertyName.substring(0, dotIdx).toUpperCase();
			propertyName = propertyName.substring(dotIdx + 1);
		} else {
			propertyName = propertyName.toUpperCase();
		}

		// No prefix, or 'document', reads the Document's own property; names after a prefix keep
		// their case.
		if (prefix == null || prefix.equalsIgnoreCase("document")) {
			return document.getPropertyAsString(propertyName);
		}
		// InfoView values come from whatever implementor DiscoveryFactoryBuddy returns; when there
		// is none, the result is null and the variable stays unreplaced.
		if (prefix.equalsIgnoreCase("infoview")) { // InfoView
			InfoViewDataHelper oDataHelper = (InfoViewDataHelper) DiscoveryFactoryBuddy
					.getImplementor(InfoViewDataHelper.class);
			if (oDataHelper == null) {
				return null;
			}
			String sDataValue = oDataHelper.getFieldValue(
					document, propertyName);
			return sDataValue;
		}
		// Any other prefix yields null.
		return null;
	}

	// 解析文档内容时的变量哈希表
	private Map m_hVarValues = null;
}
