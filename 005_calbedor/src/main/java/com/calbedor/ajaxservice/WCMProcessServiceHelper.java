/*
 * Decides whether a document enters a workflow and submits it to the flow server, checks whether a
 * user may act on a flow trace, and builds the XML and key/value strings that carry flow context.
 * The request-based startDocumentInFlow reads a force flag or the DOCADD_INTO_FLOW setting. It
 * asks the flow server whether the content can enter or re-enter a flow, then delegates to the
 * overload taking a Flow, which builds a FlowContext from request values and calls submitTo. The
 * boolean and Map overloads form a second path, where a map such as one from
 * makeFlowContextInfoMap supplies recipients, note and notify types. validateWorkFlowRight throws
 * on failure while hasFlowingActionRight answers false for similar checks, and
 * makeContentProcessInfo feeds validCanEditProcessObject.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.process.FlowContentFactory;
import com.calbedor.cms.process.IFlowContent;
import com.calbedor.cms.process.IFlowServer;
import com.calbedor.cms.process.definition.Flow;
import com.calbedor.cms.process.definition.FlowNode;
import com.calbedor.cms.process.definition.FlowNodeBranch;
import com.calbedor.cms.process.definition.FlowNodes;
import com.calbedor.cms.process.engine.ContentProcessInfo;
import com.calbedor.cms.process.engine.FlowContext;
import com.calbedor.cms.process.engine.FlowDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;
import com.calbedor.presentation.locale.LocaleServer;
import com.calbedor.webframework.context.MethodContext;

import java.util.HashMap;
import java.util.Map;

public class WCMProcessServiceHelper
{
	/**
	 * Request parameter that starts the flow regardless of the DOCADD_INTO_FLOW setting, but only
	 * when its value is exactly "true".
	 */
	public static final String PARAM_FORCE_START = "force2start";

	/**
	 * 根据上下文参数或系统配置，判断是否需要将文档投入流转，需要时投入流转
	 */
	public static void startDocumentInFlow(User user, Document doc,
			MethodContext tntctx) throws WCMException {
		// 此处的主要的目的是用来判断是否需要投入工作流的处理
		boolean bEnableFlowWhenCreate = "true".equals(tntctx
				.getValue(PARAM_FORCE_START));

		// 未强制投入时参考系统配置
		if (!bEnableFlowWhenCreate) {
			// Configuration is read only when the request did not force the start; a missing
			// setting defaults to "true", compared case-insensitively, so documents enter the flow
			// unless it is set to something else.
			bEnableFlowWhenCreate = "true".equalsIgnoreCase(ConfigServer
					.getServer().getSysConfigValue("DOCADD_INTO_FLOW", "true"));
		}
		if (!bEnableFlowWhenCreate){
			return;
		}
		
		// 605: 文档类型
		IFlowContent flowContent = FlowContentFactory.makeFlowContent(605,doc.getId());
		// Stays false when no flow content could be made, when the flow server reports the content
		// can neither enter nor re-enter a flow, or when the document status is 1028.
		boolean bFlowStart=false;
		if(flowContent != null)
		{
			IFlowServer flowServer=(IFlowServer)DreamFactory.createObjectById("IFlowServer");
			ContentProcessInfo contentInfo=flowServer.getProcessInfoOfContent(flowContent);
			// 判断是否可以投入流转
			if(contentInfo.canInFlow() || contentInfo.canReInFlow()){
				// 状态为1028的文档不投入流转
				bFlowStart = !(doc.getStatusId() == 1028);
			}
		}
		if(bFlowStart)
		{
			// A null Flow makes the overload take the flow from the FlowId request value, or leave
			// the content's own flow in place.
			startDocumentInFlow(user, doc, null, tntctx);
		}
	}

	public static void startDocumentInFlow(User user, Document doc, Flow flow,
			MethodContext tntctx) throws WCMException
	{
		// 获取流转Server接口
		IFlowServer flowServer = (IFlowServer) DreamFactory
				.createObjectById("IFlowServer");
		// 拿到docid的信息，让他和流转扯上关系
		IFlowContent flowContent = FlowContentFactory
				.makeFlowContent(doc);
		
		// FlowId defaults to 0, so an absent value skips the lookup; a positive id is also written
		// to the document as an attribute and the document is saved before submission.
		int nFlowId = tntctx.getValue("FlowId", 0);
		//如果从外面传递过来的flow是空而且上下文中把flowid传递过来了，就去找一下流转
		if(flow == null && nFlowId > 0){
			flow = Flow.findById(nFlowId);
			doc.setAttribute("FlowId",String.valueOf(nFlowId));
			doc.save();
		}

		if (flow != null) {
			flowContent.setFlow(flow);
		}

		// 消息接收人
		String sToUserIds = null;
		// 消息类型
		String sNotifyTypes = null;
		// 处理意见调整
		String sPostDesc = null;
		// 是否退回重新投入或手动投入流转
		String bBackChannel = tntctx.getValue("reflow");
		// Both flags count only when exactly "true" and are handled the same below: either one
		// turns a missing owner flow into an error and takes recipients and note from the request.
		String bStartInFlow = tntctx.getValue("startInFlow");

		// 增加判断，如果当前上下文是默认流转方式
		boolean bDefaultFlowModel = tntctx
				.getValue("DefaultFlowModal", true);
		// DefaultFlowModal defaults to true; an explicit false makes the method throw "Not
		// Implement!".
		if (bDefaultFlowModel) {
			// 获取流程定义对象
			Flow ownerFlow = flowContent.getOwnerFlow();

			// Without an owner flow the document silently stays out of the flow, unless the caller
			// asked for reflow or manual start, which raises the missing-workflow error instead.
			if (ownerFlow == null) {
				// 如果是需要，我还要额外判断一个是不是由投退文进来的
				if (("true").equals(bBackChannel) || ("true").equals(bStartInFlow))
					throw new WCMException(I18NMessage.get(WCMProcessServiceHelper.class, "WCMProcessServiceHelper.label13", "文档所在的栏目没有配置工作流！"));
				else
					return;
			}

			FlowContext context;
			// 现考虑是不是退回来的或者是投入的
			if (("true").equals(bBackChannel) || ("true").equals(bStartInFlow)) {
				sToUserIds = tntctx.getValue("ToUserIds");
				sPostDesc = tntctx.getValue("PostDesc");
				sNotifyTypes = tntctx.getValue("NotifyTypes");
				String[] arUserIds = null;
				// A missing or empty ToUserIds means no recipients.
				if (sToUserIds != null && !sToUserIds.equals(""))
					arUserIds = sToUserIds.split(",");
				// Created even when there are no recipients, so the context in this branch never
				// receives a null user collection.
				Users ToUsers = new Users(null);
				if (arUserIds != null) {

					// ToUserIds is a comma-separated id list; "3,7" looks up two users and adds
					// them in that order, and a non-numeric entry makes parseInt throw
					// NumberFormatException.
					for (int i = 0; i < arUserIds.length; i++) {
						ToUsers.addElement(User.findById(Integer
								.parseInt(arUserIds[i])));
					}
				}

				context = new FlowContext(user, flowContent, sPostDesc, ToUsers, null);
				context.setNotifyTypes(sNotifyTypes);
			} else {
				// 直接投入工作流
				context = new FlowContext(user, flowContent);
			}
			// Set after the context is built, only when no PostDesc was given in the reflow or
			// manual-start case.
			if (CMyString.isEmpty(sPostDesc))
				context.setPostDesc(I18NMessage.get(
						WCMProcessServiceHelper.class, "WCMProcessServiceHelper.label1",
						"系统根据栏目工作流配置自动驱动流转！"));
			// The context, including the default note when none was supplied, is submitted once
			// and the method ends.
			flowServer.submitTo(context);
			return;
		} else
			throw new WCMException("Not Implement!");
	}

	/**
	 * Only true is handled: it passes an empty map, which sends the Map overload down its
	 * automatic path; false throws.
	 */
	public static void startDocumentInFlow(User user, Document doc,
			boolean bEnableFlowWhenCreate) throws WCMException {
		if (bEnableFlowWhenCreate) {
			startDocumentInFlow(user, doc, new HashMap(0));
		} else
			throw new WCMException("Not Implement!");
	}

	public static void startDocumentInFlow(User user, Document doc,
			Map mapFlowInfo) throws WCMException {

		IFlowServer flowServer = (IFlowServer) DreamFactory
				.createObjectById("IFlowServer");
		IFlowContent flowContent = FlowContentFactory
				.makeFlowContent(doc);

		FlowContext flowContext = null;
		// 判断是引导投入流转
		if (mapFlowInfo == null || mapFlowInfo.size() == 0) {
			// 获取流程定义对象
			Flow ownerFlow = flowContent.getOwnerFlow();
			// Unlike the request-based overload, a missing owner flow here never throws; the
			// document is simply not submitted.
			if (ownerFlow == null) {
				return;
			}
			// 直接投入工作流
			flowContext = new FlowContext(user, flowContent);
			flowContext.setPostDesc(I18NMessage.get(
					WCMProcessServiceHelper.class, "WCMProcessServiceHelper.label1",
					"系统根据栏目工作流配置自动驱动流转！"));
		} else {
			// 引导投入流转的情况
			flowContext = createFlowContextFrom(mapFlowInfo, user, flowContent);

		}
		flowServer.submitTo(flowContext);
	}

	/**
	 * 从流转参数Map中构造FlowContext
	 */
	private static FlowContext createFlowContextFrom(Map mapFlowInfo,
			User user, IFlowContent flowContent) throws WCMException {
		// 消息接收人
		Users toUsers = null;
		// Keys match those makeFlowContextInfoMap produces; a missing or empty ToUserIds leaves
		// toUsers null, and PostDesc and NotifyTypes are passed on as found, possibly null.
		String sToUserIds = (String) mapFlowInfo.get("ToUserIds");
		if (sToUserIds != null && sToUserIds.length() != 0) {
			toUsers = Users.findByIds(null, sToUserIds);
		}
		FlowContext result = new FlowContext(user, flowContent);
		// The acting user is set as both the current and the posting user of the context.
		result.setCurrUser(user);
		result.setPostUser(user);
		result.setPostDesc((String) mapFlowInfo.get("PostDesc"));
		result.setToUsers(toUsers);
		result.setNotifyTypes((String) mapFlowInfo.get("NotifyTypes"));
		return result;
	}

	/**
	 * 校验用户是否可以对流转轨迹进行指定操作
	 * 
	 * @param user
	 * @param bo
	 * @param flowDocId
	 * @param opCode
	 * @param opDisplayName
	 * @throws WCMException
	 */
	public static void validateWorkFlowRight(User user, BaseObj bo,
			int flowDocId, int opCode, String opDisplayName)
			throws WCMException {
		// Checks run in order: trace exists, content exists, trace matches content, trace
		// ownership, node exists, start-node shortcut, node operation; the first failure throws.
		FlowDoc flowDoc = FlowDoc.findById(flowDocId);
		if (flowDoc == null) {
			throw new WCMException(
					200006,
					I18NMessage.get(WCMProcessServiceHelper.class,
							"WCMProcessServiceHelper.label3",
							"指定的轨迹不存在！[FlowDocId=")
							+ flowDocId + "]");
		}
		if (bo == null) {
			throw new WCMException(
					200006,
					I18NMessage.get(WCMProcessServiceHelper.class,
							"WCMProcessServiceHelper.label4",
							"指定的内容不存在！[FlowDocId=")
							+ flowDocId + "]");
		}
		// A content object with id 0 is replaced by the content the trace points to, so the match
		// check below runs against that content.
		if (bo.getId() == 0 ){
			bo = flowDoc.getFlowContent().getSubinstance();
		}
		// Both the content type and the id must equal those recorded on the trace, otherwise the
		// request is rejected.
		if (flowDoc.getContentType() != bo.getWCMType() 
				|| flowDoc.getContentId() != bo.getId()) {
			throw new WCMException(
					I18NMessage.get(WCMProcessServiceHelper.class, "WCMProcessServiceHelper.label5", "您是搞鬼，那是不可能的！[FlowDocId=")
					+ flowDoc.getId() + ",Type=" + flowDoc.getContentType()
					+ ",Id=" + flowDoc.getId() + "][ContentType="
					+ bo.getWCMType() + ", Id=" + bo.getId() + "]");
		}
		// 判断用户本人是否有此轨迹
		if (flowDoc.getToUserId() != user.getId()) {
			// 检查是否有转发权限
			if (opCode >= 0) {
				// When the trace is addressed to someone else, a non-negative opCode is refused
				// outright; a negative opCode is allowed only for the user who posted the trace,
				// matched by user name.
				throw new WCMException(
						I18NMessage.get(WCMProcessServiceHelper.class,
								"WCMProcessServiceHelper.label6", "事务已经被处理,您不能再进行【")
						+ opDisplayName
						+ I18NMessage.get(WCMProcessServiceHelper.class,
								"WCMProcessServiceHelper.label7", "】操作"));
			} else if (!flowDoc.getPostUserName().equals(user.getName())) {
				throw new WCMException(
						I18NMessage.get(WCMProcessServiceHelper.class,
								"WCMProcessServiceHelper.label8", "这个事务不是您处理的！[") + flowDoc.getToUserId()
								+ "]");
			}
		}
		FlowNode flowNode = flowDoc.getNode();
		if (flowNode == null) {
			throw new WCMException(
					200006,
					I18NMessage.get(WCMProcessServiceHelper.class,
							"WCMProcessServiceHelper.label9", "指定的节点不存在！[NodeId=")
							+ flowDoc.getNodeId() + "]");
		}

		// 如果是投稿节点，投稿人拥有投稿转发权限
		try {
			// On a start node the document's creator, compared case-insensitively with the trace's
			// recipient names, is granted the operation without the node check. Any exception
			// here, including one from a null CRUSER value, is only printed and the node check
			// still runs.
			if (flowNode.isStartNode()) {
				String sCrUser = bo.getPropertyAsString("CRUSER");
				if (sCrUser.equalsIgnoreCase(flowDoc.getToUserNames())) {
					// 对于这种投稿转发的情况，我们就直接按有权限处理了，后面不判断了
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 检查目标节点是否允许此类操作
		if (opCode >= 0 && !flowNode.isCanDoWithDoc(opCode)) {
			// Negative opCodes skip the node permission check entirely.
			throw new WCMException(
					1002,
					I18NMessage.get(WCMProcessServiceHelper.class,
							"WCMProcessServiceHelper.label10", "您不能进行[")
							+ opDisplayName
							+ I18NMessage.get(WCMProcessServiceHelper.class,
									"WCMProcessServiceHelper.label11", "]操作！"));
		}
	}

	/**
	 * 进行流转操作前，判断是否有权限
	 * 
	 * @param user
	 *            用户
	 * @param sFlowDocId
	 *            流转轨迹ID
	 * @param nActionCode
	 *            操作码
	 * @return true:允许，false：不允许
	 */
	public static boolean hasFlowingActionRight(User user, int sFlowDocId,
			int nActionCode) throws WCMException {
		// 获取流转轨迹
		FlowDoc oFlowDoc = FlowDoc.findById(sFlowDocId);
		// Follows the same ownership and node checks as validateWorkFlowRight but answers false
		// instead of throwing, with no content match or start-node shortcut.
		if (oFlowDoc == null) {
			return false;
		}
		// 操作码转换为节点操作类型，负数表示不检查节点权限
		int nOperType;
		// Only action codes 32, 33, 34 and 39 are accepted. For example 33 becomes node operation
		// 1, so a recipient passes only if the node allows operation 1. 34 becomes -1, which skips
		// the node check but limits a non-recipient to the original poster.
		switch (nActionCode) {
		case 32:
			nOperType = 0;
			break;
		case 33:
			nOperType = 1;
			break;
		case 34:
			nOperType = -1;
			break;
		case 39:
			nOperType = 2;
			break;
		default:
			return false;
		}

		// 检查是否有转发权限
		if (oFlowDoc.getToUserId() != user.getId()) {			
			if (nOperType >= 0) {
				return false;
			}
			if (!oFlowDoc.getPostUserName().equals(user.getName())) {
				return false;
			}
		}

		FlowNode oFlowNode = oFlowDoc.getNode();
		// 存放当前的节点，检查节点是否存在
		if (oFlowNode == null) {
			return false;
		}

		// 检查节点权限
		if (nOperType >= 0 && !oFlowNode.isCanDoWithDoc(nOperType)) {
			return false;
		}
		return true;
	}

	/**
	 * Parses "key=value;key=value" text; entries without "=" or beginning with "=" are skipped, a
	 * later duplicate key replaces an earlier one, and only the first "=" splits, so
	 * "PostDesc=a=b" gives "a=b". Empty input returns null, not an empty map.
	 */
	public static Map makeFlowContextInfoMap(String contextinfo) {
		if (CMyString.isEmpty(contextinfo))
			return null;
		Map map = new HashMap(5);
		int indexOf_Equal = -1;
		java.util.StringTokenizer token = new java.util.StringTokenizer(
				contextinfo, ";");
		String detail = null;
		while (token.hasMoreElements()) {
			detail = token.nextToken();
			indexOf_Equal = detail.indexOf("=");
			if (indexOf_Equal <= 0) {
				continue;
			}
			map.put(detail.substring(0, indexOf_Equal), detail
					.substring(indexOf_Equal + 1));
		}
		return map;
	}

	/**
	 * Describes the first node after the flow's start node: its name, its operator users, the
	 * notify types of the start-to-first branch and its ToUsersCreator property when set. Only the
	 * first entry of the next-node list is used, a flow with no next node throws, and a null flow
	 * gives an empty string.
	 */
	public static String makeFlowContextInfo(Flow flow) throws WCMException {
		if (flow == null)
			return "";

		FlowNode start = FlowNode.findByName(flow.getId(), flow
				.getStartNodeName());
		FlowNodes nextNodes = start.getNextNodes(null);
		FlowNode firstNode = null;
		if (nextNodes == null || nextNodes.size() == 0 || (firstNode = (FlowNode) nextNodes.getAt(0)) == null) {
			throw new WCMException(flow.toString()
					+ I18NMessage.get(WCMProcessServiceHelper.class, "WCMProcessServiceHelper.label12",  "没有第一个接收节点，文档无法投入流转！"));
		}

		StringBuffer resBuffer = new StringBuffer();
		resBuffer.append(makeXMLNode("FirstNodeName", firstNode.getName()));
		Users users = firstNode.getOperUsers(null, true);
		if (users != null && users.size() > 0) {
			String sUsers = "";
			User user = null;
			for (int i = 0; i < users.size(); i++) {
				user = (User) users.getAt(i);
				// User fields are XML-escaped before they are inserted into attributes.
				sUsers += "<User TrueName=\"" + escapeXMLAttr(user.getTrueName())
						+ "\" UserName=\"" + escapeXMLAttr(user.getName()) + "\" UserId=\""
						+ user.getId() + "\"/>";
			}
			// The users markup is already XML, so it goes in without CDATA, while the other values
			// are wrapped in CDATA sections.
			resBuffer.append(makeXMLNode("Users", sUsers, false));
		}

		FlowNodeBranch branch = start.getBranchTo(null, firstNode);
		if (branch != null) {
			resBuffer.append(makeXMLNode("NotifyStyles", branch
					.getNotifyTypes()));
		}
		String sToUsersCreator = firstNode
				.getPropertyAsString("ToUsersCreator");
		if (!CMyString.isEmpty(sToUsersCreator)) {
			resBuffer.append(makeXMLNode("UsersCreator", sToUsersCreator));
		}
		String sFlowContextInfo = makeXMLNode("FlowContextInfo", resBuffer
				.toString(), false);
		resBuffer.setLength(0);
		return sFlowContextInfo;
	}

	/**
	 * String.valueOf turns null into the text "null" instead of failing; "&" is replaced first so
	 * the entities added by the later replacements are not escaped a second time.
	 */
	private static String escapeXMLAttr(String s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	public static String makeXMLNode(String sNodeName, String sNodeContent) {
		return makeXMLNode(sNodeName, sNodeContent, true);
	}

	/**
	 * For ("A", "x") with CDATA the result is <A><![CDATA[x]]></A>, and without it <A>x</A>; null
	 * content passes through CMyString.showNull.
	 */
	public static String makeXMLNode(String sNodeName, String nodeContent,
			boolean bHasCDATA) {
		String sXMLTagItem = "<" + sNodeName + ">";
		String sXMLData = sXMLTagItem
				+ (bHasCDATA ? (("<![CDATA[" + CMyString.showNull(nodeContent) + "]]>"))
						: (CMyString.showNull(nodeContent)));
		String sXMLEndItem = "</" + sNodeName + ">";
		return sXMLData + sXMLEndItem;
	}

	public static ContentProcessInfo makeContentProcessInfo(int processObjType,
			int processObjId) throws WCMException {
		// Zero for either argument is rejected before any lookup; content that cannot be made
		// raises error 200006 with a localized message naming the type and id.
		if (processObjType == 0 || processObjId == 0)
			throw new WCMException("传入的参数无效！");
		IFlowContent flowContent = FlowContentFactory.makeFlowContent(
				processObjType, processObjId);
		if(flowContent == null){
			throw new WCMException(200006,
					CMyString.format(LocaleServer.getString("document.detail.show.tracing",
					"指定的内容[Type={0} , Id={1},]没有找到"), 						
					new String[] {WCMTypes.getLowerObjName(processObjType),
							String.valueOf(processObjId) })); 
		}
		IFlowServer flowServer = (IFlowServer) DreamFactory
				.createObjectById("IFlowServer");
		return flowServer.getProcessInfoOfContent(flowContent);
	}

	public static boolean validCanEditProcessObject(int processObjType,
			int processObjId, User currUser) throws WCMException {
		// 获取流程相关状态的信息
		ContentProcessInfo procInfo = makeContentProcessInfo(processObjType,
				processObjId);
		// Editing is allowed when there is no process info or the process has ended. Otherwise,
		// with CANEDITDOC_IF_IN_FIRST_FLOWNODE true (its default), content whose previous node is
		// the start node is editable. In all other cases only a user among the current recipients
		// may edit.
		if (procInfo == null || procInfo.isEnd())
			return true;
		// 配置允许时，上一节点为开始节点（刚投入流转）的内容可以编辑
		if (("true").equalsIgnoreCase(ConfigServer
				.getServer().getSysConfigValue("CANEDITDOC_IF_IN_FIRST_FLOWNODE",
						"true"))) {
			IFlowContent content = procInfo.getContent();
			if(content == null){
				throw new WCMException(200006,
						CMyString.format(LocaleServer.getString("document.detail.show.tracing",
						"指定的内容[Type={0} , Id={1},]没有找到"), 						
						new String[] {WCMTypes.getLowerObjName(processObjType),
								String.valueOf(processObjId) })); 
			}
			FlowDoc flowDoc = content.getFlowDoc();
			if(flowDoc != null){
				FlowNode preNode = flowDoc.getPreNode();
				if(preNode != null && preNode.isStartNode()){
					return true;
				}				
			}
		}
		Users currUsers = procInfo.getCurrToUses();
		// 检测当前用户是否为当前的处理人
		return (currUsers != null && currUsers.getById(currUser.getId()) != null);

	}
}
