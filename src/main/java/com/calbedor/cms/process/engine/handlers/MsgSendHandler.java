/*
 * Workflow action that sends a templated message to one or more users. The MsgTypes and Receiver
 * parameters decide whether anything is sent and to whom; Receiver is either a keyword matched by
 * its upper-cased hashCode or a comma-separated list of user names. For each receiver, a Message
 * is built whose title and body come from MsgTitle and MsgTemplate after ${...} variables are
 * replaced. The message is then saved and sent. Variable values live in m_hVarValues, which
 * execute, doPageVariablesParse, getVarValues and getSubstanceProperty all share.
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
 * @功能：<f1>消息发送操作</f1>
 */
public class MsgSendHandler implements IActionHandler {
	// 变量名称（大写后的hashCode）
	private static final int VAR_RECEIVER_CRUSER = 1996496058;
	private static final int VAR_RECEIVER_DEPTMGR = -2022387309;
	private static final int VAR_RECEIVER_SPDEPTMGR = 268620950;
	private static final int VAR_RECEIVER_PREDEALER = 1434819164;
	private static final int VAR_RECEIVER_CURRDEALER = -641375541;

	/**
	 * Holds upper-cased variable names and their values. Execute refills it on each call and sets
	 * RECEIVERNAME for each receiver, while doPageVariablesParse adds values it resolves from the
	 * document, so those values are reused for the remaining receivers of the same call.
	 */
	private Map m_hVarValues = null;

	public boolean execute(ExecuteContext pm_oExecuteContext,FlowAction pm_oAction) throws WCMException {
		ActionParametersAnalyser oActionParams = new ActionParametersAnalyser(pm_oAction.getParams());

		String strMsgTypes = oActionParams.getParameterValue("MsgTypes");
		// With no message types, or no receiver, the action does nothing but still reports
		// success.
		if(CMyString.isEmpty(strMsgTypes))
			return true;

		String strReceiverSpec = oActionParams.getParameterValue("Receiver");
		// 1.获取消息接收人
		if (strReceiverSpec == null || (strReceiverSpec = strReceiverSpec.trim()).length() == 0) {
			return true;
		}//~if
		Users vUsers = null;
		// Keyword receivers are matched case-insensitively through the hashCode of the upper-cased
		// spec. Any value that matches no keyword constant falls to the default branch.
		switch (strReceiverSpec.toUpperCase().hashCode()) {
		case VAR_RECEIVER_CRUSER:// 创建者
			vUsers = new Users(null, 1, 1);
			User oCrUser = pm_oExecuteContext.getFlowContent().getCrUser();
			if (oCrUser != null) {
				vUsers.addElement(oCrUser);
			}//~if (oCrUser != null)
			break;
		case VAR_RECEIVER_PREDEALER:// 上一处理人
			vUsers = new Users(null, 1, 1);
			User oPostUser = pm_oExecuteContext.getCurrFlowDoc().getPostUser();
			if (oPostUser != null) {
				vUsers.addElement(oPostUser);
			}//~if (oPostUser != null)
			break;
		case VAR_RECEIVER_CURRDEALER:// 当前流程接收人
			vUsers = new Users(null, 1, 1);
			User oToUser = pm_oExecuteContext.getCurrFlowDoc().getToUser();
			if (oToUser != null) {
				vUsers.addElement(oToUser);
			}//~if (oToUser != null)
			break;

		case VAR_RECEIVER_DEPTMGR:// 相应部门经理
			// Department managers are resolved from the user who posted the current step, not from
			// the content's creator.
			vUsers = FlowUserHelper.getDeptMgrsOfUserx(pm_oExecuteContext.getPostUser());
			break;
		case VAR_RECEIVER_SPDEPTMGR:// 相应的支持部门经理
			vUsers = FlowUserHelper.getDeptMgrsByGrpName(pm_oExecuteContext.getFlowContent().getProperty(I18NMessage.get(MsgSendHandler.class,"MsgSendHandler.label1","支持部门")));
			break;
		default:
			// Names are split on commas without trimming, and names that findByName cannot resolve
			// are skipped. The list can therefore end up empty, in which case nothing is sent.
			String[] strReceivers = strReceiverSpec.split(",");
			vUsers = new Users(null,strReceivers.length, 1);
			for (int i = 0; i < strReceivers.length; ++i) {
				User oUsr = User.findByName(strReceivers[i]);
				if (oUsr != null) {
					vUsers.addElement(oUsr);
				}//~if (oUsr != null)
			}//~for(int i=0;i<strReceivers.length;++i)
			break;
		}/** End . 获取要消息对象 */

		// 2. 准备变量的值
		m_hVarValues = new HashMap(5);
		m_hVarValues.put("CONTENTTITLE".toUpperCase(), pm_oExecuteContext.getFlowContent().getDesc());
		m_hVarValues.put("CurrDateTime".toUpperCase(), CMyDateTime.now().toString());
		m_hVarValues.put("SenderName".toUpperCase(), pm_oExecuteContext.getPostUser().getName());

		// 3.发送消息
		for (int i = 0, iCount = vUsers.size(); i < iCount; ++i) {
			User receiver = (User) vUsers.getAt(i);
			if (receiver == null) {
				continue;
			}//~if (receiver == null)
			m_hVarValues.put("ReceiverName".toUpperCase(), receiver.getName());
			// 构造消息
			Message msg = new Message();
			msg.setCrUser(pm_oExecuteContext.getPostUser());
			// Title and body are parsed again for each receiver because ${ReceiverName} differs
			// between them.
			msg.setTitle(doPageVariablesParse(oActionParams.getParameterValue("MsgTitle"), pm_oExecuteContext));
			msg.setBody(doPageVariablesParse(oActionParams.getParameterValue("MsgTemplate"), pm_oExecuteContext));
			msg.setReceivers(User.OBJ_TYPE,String.valueOf(receiver.getId()));
			msg.setSendTypes(strMsgTypes);
			msg.setProperty("MsgType",1L);
			msg.save(pm_oExecuteContext.getPostUser());
			// 4. 开始消息的投递
			MessageServer.send(msg);
		}//~(int i=0,iCount=vUsers.size();i < iCount; ++i)

		return true;
	}

	public static void main(String[] args){
		String[] datans = new String[]{"CrUser","DeptMgr","SpDeptMgr","PreDealer","CurrDealer"};
		for(int i=0;i<datans.length;i++){
			String dataname = datans[i];
			System.out.println(dataname.toUpperCase());
			System.out.println(dataname.toUpperCase().hashCode());
		}
	}

	/**
	 * @功能：<f1>页面代码解析，替换其中的${变量名}</f1>
	 * @参数：<ul>
	 *        <li>strContent String 要解析页面代码</li>
	 *        </ul>
	 * @返回：String 解析后的字符串
	 */
	public String doPageVariablesParse(String strContent,ExecuteContext pm_oExecuteContext) throws WCMException {
		// Scans the text character by character. "${" starts a variable whose closing brace must
		// fall within the next 20 characters, so a name can have at most 19 characters. For
		// example, with RECEIVERNAME=Bob, "Hi ${receivername}!" becomes "Hi Bob!".
		if (strContent == null)
			return null;

		try {
			char[] chrContent = strContent.toCharArray();
			int iCurrentPosition = 0;
			int iContentLength = chrContent.length;
			StringBuffer sbResult = new StringBuffer();
			while (iCurrentPosition < chrContent.length) {
				char chrCurrent = chrContent[iCurrentPosition++];
				// 判断是否是开始符号
				if (chrCurrent == '$' && iCurrentPosition < iContentLength
						&& chrContent[iCurrentPosition] == '{') {
					// 开始提取
					iCurrentPosition++;
					StringBuffer sbVarName = new StringBuffer(16);
					int iElementLength = 0;
					boolean bFoundEndChar = false;
					// 变量名最多查找20个字符
					while (((iElementLength++) < 20)
							&& iCurrentPosition < iContentLength) {
						chrCurrent = chrContent[iCurrentPosition++];
						if (chrCurrent == '}') {
							bFoundEndChar = true;
							break;
						} else {
							sbVarName.append(chrCurrent);
						}
					}// end of while

					Map hVarValues = getVarValues();
					if (bFoundEndChar) {
						// 找到结束符号
						String strTheVarName_U = sbVarName.toString().toUpperCase();
						String strVarValue = (String) hVarValues.get(strTheVarName_U);
						// Names that are not among the prepared variables are looked up on the
						// document and stored in the map, so later receivers reuse the result.
						if ( strVarValue == null)
						{
							strVarValue = getSubstanceProperty(strTheVarName_U
									, pm_oExecuteContext);
							hVarValues.put(strTheVarName_U, strVarValue);
						}
						
						if (strVarValue != null) {
							sbResult.append(strVarValue);
						} else {
							// An unresolved variable is written back as it was, so ${Unknown}
							// stays ${Unknown} with its original case.
							sbResult.append("${").append(sbVarName).append('}');
						}
					} else {
						// When no closing brace appears in range, "${" and the consumed characters
						// are copied and scanning resumes after them, so no text is dropped.
						sbResult.append("${").append(sbVarName);
					}
				} else {
					sbResult.append(chrCurrent);
				}// end of if else
			}// end while

			return sbResult.toString();

		} catch (Exception ex) {
			// Any failure during parsing, including one from the document lookup, is rethrown
			// wrapped in a WCMException.
			throw new WCMException( 1100
							, I18NMessage.get(MsgSendHandler.class,"MsgSendHandler.label2","解析内容中的变量失败!"), ex);
		}
	}

	public Map getVarValues() {
		// Creates the map on first use so that doPageVariablesParse also works when it is called
		// before execute has filled the map.
		if (m_hVarValues == null) {
			m_hVarValues = new HashMap(5);
		}
		return m_hVarValues;
	}

	private String getSubstanceProperty(String propertyNamePath
			, ExecuteContext pm_oExecuteContext) throws WCMException
	{
		if ( CMyString.isEmpty(propertyNamePath))
		{
			return null;
		}
		
		// Only a Document substance can supply values. Any other content type, or no substance,
		// yields null and leaves the variable unreplaced.
		CMSObj oSubstance = pm_oExecuteContext.getFlowContent().getSubstance();
		if ( oSubstance == null 
				|| ((oSubstance instanceof Document) == false) )
		{
			return null;
		}
		//让我们获取属性值
		Document theFlowDocSubstance = (Document)oSubstance;
		int iStartProperty = -1;
		String strPropName = null;
		String strPrefix = null;
		// A prefix exists only when a dot appears after the first character. "DOCUMENT.TITLE"
		// splits into DOCUMENT and TITLE, while ".TITLE" or "TITLE" keeps the whole text as the
		// property name.
		if ( (iStartProperty = propertyNamePath.indexOf('.')) > 0 )
		{
			strPrefix = propertyNamePath.substring( 0 , iStartProperty)
				.toUpperCase();
			strPropName = propertyNamePath.substring( iStartProperty + 1);
		}
		else
		{
			strPropName = propertyNamePath.toUpperCase();
		}
		// A missing or "document" prefix reads the document's own property. "infoview" reads the
		// field through an InfoViewDataHelper implementation, if one is found. Any other prefix
		// gives null.
		if ( strPrefix != null &&( strPrefix.equalsIgnoreCase("document") == false))
		{
			if ( strPrefix.equalsIgnoreCase("infoview") )
			{
				InfoViewDataHelper helper = (InfoViewDataHelper)DiscoveryFactoryBuddy.getImplementor(InfoViewDataHelper.class);
				if ( helper == null )
				{
					return null;
				}
				return helper.getFieldValue(theFlowDocSubstance , strPropName);
			}
			else
			{
				return null;
			}
		}
		return theFlowDocSubstance.getPropertyAsString(strPropName);
	}
}
