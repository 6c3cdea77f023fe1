/*
 * Static helpers that put Documents and other CMS content into workflows, check a user's rights on
 * a workflow trace record, and build the parameter map and XML used for flow submission. No state
 * is shared between calls. Each start path ends by building a FlowContext and handing it to the
 * IFlowServer from DreamFactory through submitTo. The MethodContext entry points first decide
 * whether to start at all, then pass a null Flow to the overload that resolves the flow from
 * "FlowId" or from the content's own owner flow. The rights checks read a FlowDoc trace and its
 * FlowNode.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.content.CMSObj;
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
import java.util.StringTokenizer;

public class WCMProcessServiceHelper {

	/**
	 * 【只对文档】配置参数：是否强制为流转文档
	 */
	public static final String PARAM_FORCE_START = "force2start";

	/**
	 * 【只对文档】当这篇文档【符合】流转条件【自动】将该文档发送到流中
	 * @param user
	 * @param document
	 * @param context
	 * @throws WCMException
	 */
	public static void startDocumentInFlow(User user, Document document, MethodContext context) throws WCMException {
		// The request parameter counts only when it is exactly "true" (case-sensitive). Otherwise
		// the system setting DOCADD_INTO_FLOW decides, and it defaults to "true", so with no
		// setting the document moves on to the remaining checks.
		boolean bForce = "true".equals(context.getValue(PARAM_FORCE_START));
		if(!bForce) {
			bForce = "true".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("DOCADD_INTO_FLOW", "true"));
		}
		// A non-empty FLOWPREOPERATIONMARK together with WORKFLOW_REPEATCHECK equal to false
		// (compared ignoring case) ends the method here. This check comes before the force test,
		// so it also stops a forced start.
		String sMark = document.getPropertyAsString("FLOWPREOPERATIONMARK");
		String sCheck = ConfigServer.getServer().getSysConfigValue("WORKFLOW_REPEATCHECK", "TRUE");
		// 文档在送审、批准等环节中用到了工作流之后，不允许再次进入工作流
		if (!CMyString.isEmpty(sMark) && "FAlSE".equalsIgnoreCase(sCheck))
		{
			return;
		}
		if(!bForce) {
			return;
		}
		// 判断文档是否可以入流转，如果不可以流转，则不对文档进行流转处理
		IFlowContent content = FlowContentFactory.makeFlowContent(Document.OBJ_TYPE,document.getId());
		boolean canDealWithFlow = false;
		if(content!=null){
			IFlowServer oFS = (IFlowServer)DreamFactory.createObjectById("IFlowServer");
			ContentProcessInfo objInfo = oFS.getProcessInfoOfContent(content);
			// The document is eligible only when the process info allows entering or re-entering a
			// flow and its status id is not 1028. A null content leaves it ineligible.
			if(objInfo.canInFlow() || objInfo.canReInFlow()){
				if(document.getStatusId()!=1028){
					canDealWithFlow = true;
				}
			}
		}
		// 指定了工作流时仍然进入流转
		if(!canDealWithFlow){
			// A positive FlowId in the request starts the flow even when the document failed the
			// test above. For example, FlowId=7 proceeds although canInFlow and canReInFlow are
			// both false.
			if(context.getValue("FlowId", 0)>0)
			{
				canDealWithFlow = true;
			}
		}
		if(!canDealWithFlow){
			return;
		}
		// A null Flow makes the next overload resolve the flow from FlowId or fall back to the
		// content's owner flow.
		startDocumentInFlow(user, document, (Flow)null, context);
	}// end method document
	
	/**
	 * 【只对文档】指定流转文档的目标流
	 * @param user
	 * @param document
	 * @param pTargetFlow
	 * @param context
	 * @throws WCMException
	 */
	public static void startDocumentInFlow(User user, Document document, Flow pTargetFlow, MethodContext context) throws WCMException {
		IFlowServer oFS = (IFlowServer)DreamFactory.createObjectById("IFlowServer");
		IFlowContent content = FlowContentFactory.makeFlowContent(document);
		int flowId = context.getValue("FlowId", 0);
		// An explicit Flow argument takes priority over FlowId. When FlowId is used instead, the
		// id is written to the document's FlowId attribute and saved before submission.
		if(pTargetFlow == null && flowId>0){ 
			pTargetFlow = Flow.findById(flowId);
			document.setAttribute("FlowId", String.valueOf(flowId));
			document.save();
		}
		//指定流
		if(pTargetFlow!=null){
			// setFlow has to run before getOwnerFlow below, so that the owner-flow check sees the
			// chosen flow.
			content.setFlow(pTargetFlow);
		}		
		FlowContext sFC = null;
		
		//(0)检查参数是否合法
		String reflow = context.getValue("reflow");
		String startInFlow = context.getValue("startInFlow");
		// DefaultFlowModal defaults to true. Passing false ends in the "Not Implement!" exception.
		boolean bDefaultFlowModal = context.getValue("DefaultFlowModal",true);
		if(bDefaultFlowModal){
			//A、默认流转，不用定制流转用户，后台配置好
			//(1)检查文档是否在某个流中
			if(content.getOwnerFlow() == null){
				// When there is no owner flow, an explicit reflow or startInFlow request is an
				// error, while an automatic start returns silently without submitting.
				if((reflow!=null && reflow.equals("true")) || (startInFlow!=null && startInFlow.equals("true"))){
					throw new WCMException(I18NMessage.get(
							WCMProcessServiceHelper.class,
							"WCMProcessServiceHelper.label13",
							"文档所在的栏目没有配置工作流！")
					);
				}
				return;
			}
			
			String sToUserIdsTmp = context.getValue("ToUserIds");
			String postDesc = context.getValue("PostDesc");
			String sNotyfyTypesTmp = context.getValue("NotifyTypes");
			// The customised context, with receivers, description and notify types, is used only
			// when reflow or startInFlow is exactly "true".
			if((reflow!=null && reflow.equals("true")) || (startInFlow!=null && startInFlow.equals("true"))){
		        String[] arrTmpStr = null;
		        if(sToUserIdsTmp!=null && !sToUserIdsTmp.equals("")){ 
		          // ToUserIds is a comma-separated list of integer ids. For example, "12,15" adds
		          // User.findById(12) and User.findById(15). An entry that is not a plain integer,
		          // such as " 15" with a space, makes Integer.parseInt throw
		          // NumberFormatException.
		          arrTmpStr = sToUserIdsTmp.split(",");
		        }
		        Users uLstTmpUser = new Users(null);
		        if(arrTmpStr!=null){
		          for(int i=0; i<arrTmpStr.length; i++){
		       	   uLstTmpUser.addElement(User.findById(Integer.parseInt(arrTmpStr[i]))); 
		          }
		        }
				sFC = new FlowContext(user, content, postDesc, uLstTmpUser, null);
				sFC.setNotifyTypes(sNotyfyTypesTmp);
			}else{
				// Without those flags, the default context routes by the flow's own configuration
				// and uses the localized automatic post description.
				sFC = new FlowContext(user, content);
				sFC.setPostDesc(I18NMessage.get(
						WCMProcessServiceHelper.class,
						"WCMProcessServiceHelper.label1",
						"系统根据栏目工作流配置自动驱动流转！")
				);
				//(2)开始流转文档
			}
			oFS.submitTo(sFC);
		}else{
			throw new WCMException("Not Implement!");
		}
		
	}
	
	/**
	 * 【只对文档】当这篇文档【符合】流转条件【自动】将该文档发送到流中
	 * @param user
	 * @param document
	 * @param bForce 是否忽略流转参数设定、强制进入流转

	 * @throws WCMException
	 */
	public static void startDocumentInFlow(User user, Document document, boolean bForce) throws WCMException {
		
		// Only a forced start is supported. true delegates with an empty map, which selects the
		// default route in the Map overload.
		if(!bForce){
			throw new WCMException("Not Implement!");
		}
		Map pInfoMap = new HashMap(0);
		startDocumentInFlow(user, document, pInfoMap);
	}
	
	public static void startDocumentInFlow(User user, Document document, Map pInfoMap) throws WCMException {
		IFlowServer oFS = (IFlowServer)DreamFactory.createObjectById("IFlowServer");
		
		IFlowContent content = FlowContentFactory.makeFlowContent(document);
		FlowContext smth = null;
		//默认流转
		if(pInfoMap == null || pInfoMap.size()==0){
			// Default routing with no owner flow returns silently and submits nothing.
			if(content.getOwnerFlow() == null){
				return;
			}
			smth = new FlowContext(user, content);
			smth.setPostDesc(I18NMessage.get(
					WCMProcessServiceHelper.class,
					"WCMProcessServiceHelper.label1",
					"系统根据栏目工作流配置自动驱动流转！")
			);
		}else{
			//定制流转
			smth = createFlowContextFrom(pInfoMap, user, content);
		}
		oFS.submitTo(smth);
	}
	
	/**
	 * 从Map中取出各种参数，生成 FlowContext 入流转的参数集
	 * @param pInfoMap
	 * @param smhUser
	 * @param content
	 * @return
	 * @throws WCMException
	 */
	private static FlowContext createFlowContextFrom(Map pInfoMap, User smhUser, IFlowContent content) throws WCMException {
		
		Users toUses = null;
		// Here ToUserIds stays a string and goes to Users.findByIds, so no integer parsing happens
		// in this method. When the value is null or empty, toUses stays null.
		String sToUsers = (String)pInfoMap.get("ToUserIds");
		if(sToUsers!=null && sToUsers.length()!=0){
			toUses = Users.findByIds(null, sToUsers);
		}
		
		//提供参数
		FlowContext smth = new FlowContext(smhUser, content);
		// The caller is set as both current user and posting user of the context.
		smth.setCurrUser(smhUser);
		smth.setPostUser(smhUser);
		smth.setPostDesc((String)pInfoMap.get("PostDesc"));
		smth.setToUsers(toUses);
		smth.setNotifyTypes((String)pInfoMap.get("NotifyTypes"));
		return smth;
	}
	
	/**
	 * 校验用户对流转轨迹的操作权限
	 * @param user
	 * @param docObj
	 * @param flowDocId
	 * @param nodeRightType
	 * @param sRightName
	 * @throws WCMException
	 */
	public static void validateWorkFlowRight(User user, BaseObj docObj, int flowDocId, int nodeRightType, String sRightName) throws WCMException {
		// The checks run in a fixed order, and the first failure throws: the trace exists, the
		// content is given, the content matches the trace, the user is the receiver (or, for a
		// negative right type, the poster), the node exists, the start-node creator shortcut, and
		// then the node permission.
		FlowDoc flowDoc = FlowDoc.findById(flowDocId);
		
		if(flowDoc == null){
			throw new WCMException(200006,I18NMessage.get(
					WCMProcessServiceHelper.class,
					"WCMProcessServiceHelper.label3",
					"指定的轨迹不存在！[FlowDocId=")
							+ flowDocId + "]");
		}

		if(docObj == null){
			throw new WCMException(200006,I18NMessage.get(
					WCMProcessServiceHelper.class,
					"WCMProcessServiceHelper.label4",
					"指定的内容不存在！[FlowDocId=")
							+ flowDocId + "]");
		}
		// An id of 0 makes the method replace docObj with the content object loaded through the
		// trace, so the match check below passes for that content.
		if(docObj.getId() ==0){
			docObj = flowDoc.getFlowContent().getSubinstance();
		}
		
		// The trace must belong to this exact content, matching both the WCM type and the id.
		if(flowDoc.getContentType()!=docObj.getWCMType() || flowDoc.getContentId()!=docObj.getId()){
			throw new WCMException(I18NMessage.get(
					WCMProcessServiceHelper.class,
					"WCMProcessServiceHelper.label5",
					"您是搞鬼，那是不可能的！[FlowDocId=")
							+ flowDoc.getId() + ",Type=" + flowDoc.getContentType() + ",Id=" + flowDoc.getId() + "]"
							+ "[ContentType=" + docObj.getWCMType() + ", Id=" + docObj.getId() + "]");
		}
		
		// TODO：去掉对流转权限的限制
		if(flowDoc.getToUserId() != user.getId()){
			// A user who is not the trace's receiver is refused for any right type of 0 or more. A
			// negative right type is still allowed if the user's name equals the trace's post user
			// name.
			if(nodeRightType >= 0){
				throw new WCMException(I18NMessage.get(
						WCMProcessServiceHelper.class,
						"WCMProcessServiceHelper.label6",
						"事务已经被处理,您不能再进行【")
						+ sRightName
						+ I18NMessage.get(
						WCMProcessServiceHelper.class,
						"WCMProcessServiceHelper.label7",
						"】操作")
				);
			}else if(!flowDoc.getPostUserName().equals(user.getName())){
				throw new WCMException(I18NMessage.get(
						WCMProcessServiceHelper.class,
						"WCMProcessServiceHelper.label8",
						"这个事务不是您处理的！[")
						+ flowDoc.getToUserId()
						+ "]"
				);
			}
		}
		
		FlowNode pNode = flowDoc.getNode();
		if(pNode == null){
			throw new WCMException(200006,I18NMessage.get(
					WCMProcessServiceHelper.class,
					"WCMProcessServiceHelper.label9",
					"指定的节点不存在！[NodeId=")
							+ flowDoc.getNodeId() + "]");
		}
		// 流程的开始节点的特殊处理逻辑：判断是否是一般用户进行的送审操作
		try {
			// On a start node, when the content's CRUSER equals the trace's receiver names
			// (ignoring case), the method returns at once and skips the node permission check.
			if(pNode.isStartNode() && docObj.getPropertyAsString("CRUSER").equalsIgnoreCase(flowDoc.getToUserNames())){
				// 开始节点由创建者自己发出的操作，可以进行任何操作
				return;
			}
		} catch (Exception e) {
			// Any exception here, such as a missing CRUSER property, is only printed, and the node
			// permission check below still runs.
			e.printStackTrace();
		}
		
		// Negative right types skip the node permission check entirely.
		if(nodeRightType >= 0)
		{
			// TODO：去掉对流转节点权限的限制
			if(!pNode.isCanDoWithDoc(nodeRightType)){
				throw new WCMException(1002,I18NMessage.get(
						WCMProcessServiceHelper.class,
						"WCMProcessServiceHelper.label10",
						"您不能进行[")
								+ sRightName 
								+ I18NMessage.get(
								WCMProcessServiceHelper.class,
								"WCMProcessServiceHelper.label11",
								"]操作！")
				);
			}
		}
	}

	/**
	 * 判断对象在流转过程中的权限
	 * @param user 用户
	 * @param flowDocId 流转的Doc对象的ID
	 * @param actionType 操作类型
	 * @throws WCMException
	 */
	public static boolean hasFlowingActionRight(User user, int flowDocId, int actionType) throws WCMException {
		// This is the non-throwing counterpart of validateWorkFlowRight and returns false instead.
		// It has no content-match check and no start-node shortcut.
		FlowDoc flowDoc = FlowDoc.findById(flowDocId);
		
		if(flowDoc == null){
			return false;
		}
		
		// Action types map to node right types: 32 gives 0, 33 gives 1, 34 gives -1 and 39 gives
		// 2. Any other action returns false. For example, 34 gives -1, so the poster passes the
		// user check and the node check is skipped.
		int nodeRightType = -1;
		// 操作类型映射为节点权限类型
		switch(actionType){
		case 32:
			nodeRightType = 0;
			break;
		case 33:
			nodeRightType = 1;
			break;
		case 34:
			nodeRightType = -1;
			break;
		case 39:
			nodeRightType = 2;
			break;
		default:
			return false;
		}
		
		// TODO：去掉对流转权限的限制
		if(flowDoc.getToUserId() != user.getId()){
			if(nodeRightType >= 0){
				return false;
			}else if(!flowDoc.getPostUserName().equals(user.getName())){
				return false;
			}
		}
		
		FlowNode pNode = flowDoc.getNode();
		if(pNode == null){
			return false;
		}
		
		if(nodeRightType >= 0)
		{
			// TODO：去掉对流转节点权限的限制
			if(!pNode.isCanDoWithDoc(nodeRightType)){
				return false;
			}
		}
		return true;
	}
	/**
	 * Parses "key=value" items separated by ';' into a HashMap, and returns null for empty input.
	 * For example, "ToUserIds=3,4;PostDesc=ok;x;=y" gives {ToUserIds=3,4, PostDesc=ok}. A repeated
	 * key keeps its last value.
	 */
	public static Map makeFlowContextInfoMap(String sInfo){
		if(CMyString.isEmpty(sInfo)){
			return null;
		}
		Map pInfoMap = new HashMap(5);
		
		String sItem = null;
		int pos = 0;
		for(StringTokenizer st = new StringTokenizer(sInfo, ";"); st.hasMoreElements();){
			sItem = st.nextToken();

			pos = sItem.indexOf("=");
			// Items without '=', or with '=' as the first character (an empty key), are skipped.
			if(pos <=0){
				continue;
			}
			// The item is split at its first '=', so "a=b=c" gives key "a" and value "b=c".
			pInfoMap.put(sItem.substring(0, pos), sItem.substring(pos+1));
		}
		return pInfoMap;
	}
	/**
	 * 获取工作流第一个节点的Users
	 * @param flow
	 * @return
	 * @throws WCMException
	 */
	public static String makeFlowContextInfo(Flow flow) throws WCMException {
		
		if(flow==null){
			return "";
		}
		// The first receiving node is the first of the start node's next nodes.
		FlowNode currNode = FlowNode.findByName(flow.getId(), flow.getStartNodeName());
		FlowNodes nodeList = currNode.getNextNodes(null);
		FlowNode firstNode = null;
		// firstNode is assigned inside the condition, and an empty list or a null first entry
		// throws. If the start node itself is not found, currNode is null and getNextNodes fails
		// before this point.
		if(nodeList == null || nodeList.size()==0 || ((firstNode = (FlowNode)nodeList.getAt(0)) == null))
		{
			throw new WCMException(flow.toString()+ I18NMessage.get(
					WCMProcessServiceHelper.class,
					"WCMProcessServiceHelper.label12",
					"没有第一个接收节点，文档无法投入流转！")
			);
		}
		//获取第一个节点的接收用户
		StringBuffer sbXml = new StringBuffer();
		sbXml.append(makeXMLNode("FirstNodeName", firstNode.getName(), true));
		Users toUsers = firstNode.getOperUsers(null, true);
		if(toUsers!=null && toUsers.size()>0){
			String sUsers = "";
			User toUser = null;
			for(int i=0; i<toUsers.size(); i++){
				toUser = (User)toUsers.getAt(i);
				// User entries are built as raw markup, with the text attributes passed through
				// CMyString.filterForXML. The numeric id needs no filtering.
				sUsers += "<User TrueName=\"" + CMyString.filterForXML(toUser.getTrueName()) + "\" " 
						+ "UserName=\"" + CMyString.filterForXML(toUser.getName()) + "\" "
						+ "UserId=\"" + toUser.getId() + "\"/>";
			}
			
			// No CDATA wrap here, so the User elements stay real XML children of Users.
			sbXml.append(makeXMLNode("Users", sUsers, false));
		}
		FlowNodeBranch branch = currNode.getBranchTo(null, firstNode);
		if(branch!=null){
			sbXml.append(makeXMLNode("NotifyStyles", branch.getNotifyTypes(), true));
		}
		String sUsersCreator = firstNode.getPropertyAsString("ToUsersCreator");
		if(!CMyString.isEmpty(sUsersCreator)){
			sbXml.append(makeXMLNode("UsersCreator", sUsersCreator, true));
		}
		// The result looks like
		// <FlowContextInfo><FirstNodeName>…</FirstNodeName><Users>…</Users>…</FlowContextInfo>,
		// where the NotifyStyles and UsersCreator parts appear only when a branch or a creator
		// value exists.
		String sXml = makeXMLNode("FlowContextInfo", sbXml.toString(), false);
		sbXml.setLength(0);
		return sXml;
	}
	
	public static String makeXMLNode(String nodeName, String o){
		return makeXMLNode(nodeName, o, true);		
	}
	
	/**
	 * The text goes through CMyString.showNull before it is wrapped. For example, ("A","x",true)
	 * gives "<A><![CDATA[x]]></A>" and ("A","x",false) gives "<A>x</A>".
	 */
	public static String makeXMLNode(String nodeName, String o, boolean bWrapCDATA){
		 String sXml ="<" + nodeName + ">";
		 sXml += bWrapCDATA?("<![CDATA[" + CMyString.showNull(o) + "]]>"):CMyString.showNull(o);
		 sXml += "</" + nodeName + ">";
		 return sXml;
	}
	
	public static ContentProcessInfo makeContentProcessInfo(int objType, int objId) throws WCMException {
		// A zero type or zero id is rejected before any lookup. Negative values are not rejected
		// by this test.
		if (objType == 0 || objId == 0) {
			throw new WCMException("传入的参数无效！");
		}
		IFlowContent content = FlowContentFactory.makeFlowContent(objType,objId);
		if(content==null){
			throw new WCMException(200006, CMyString.format(LocaleServer.getString("document.detail.show.tracing", "指定的内容[Type={0} , Id={1},]没有找到"), new String[]{WCMTypes.getLowerObjName(objType), String.valueOf(objId)}));
		}
		IFlowServer fs = (IFlowServer)DreamFactory.createObjectById("IFlowServer");
		ContentProcessInfo pProcessInfo = fs.getProcessInfoOfContent(content);
		return pProcessInfo;
	}

	/**
	 * 判断是否允许在工作流运行状态中修改对象
	 */
	public static boolean validCanEditProcessObject(int objType, int objId, User user) throws WCMException
	{
		// When NEED_VALID_IFORNOT_IN_AUDIT is anything other than "true" (ignoring case), editing
		// is always allowed.
		String sPermission = ConfigServer.getServer().getSysConfigValue("NEED_VALID_IFORNOT_IN_AUDIT", "true");
		if(!"true".equalsIgnoreCase(sPermission))
		{
			return true;
		}

		ContentProcessInfo objStatus = makeContentProcessInfo( objType, objId);
		// Content with no process info, or whose process has ended, can be edited.
		if(objStatus==null || objStatus.isEnd()){
			return true;
		}
		// With CANEDITDOC_IF_IN_FIRST_FLOWNODE on (the default), content can be edited when the
		// trace's previous node is the start node.
		sPermission = ConfigServer.getServer().getSysConfigValue("CANEDITDOC_IF_IN_FIRST_FLOWNODE", "true");
		if("true".equalsIgnoreCase(sPermission))
		{
			IFlowContent content = objStatus.getContent();
			if(content==null)
			{
				throw new WCMException(200006, CMyString.format(LocaleServer.getString("document.detail.show.tracing", "指定的内容[Type={0} , Id={1},]没有找到"), new String[]{WCMTypes.getLowerObjName(objType), String.valueOf(objId)}));
			}
			FlowDoc flowDoc = content.getFlowDoc();
			if(flowDoc!=null)
			{
				FlowNode node = flowDoc.getPreNode();
				if(node!=null && node.isStartNode())
				{
					return true;
				}
			}
		}
		// Otherwise only a user in the process's current receivers may edit. A null receiver list
		// gives false.
		Users prcUsers = objStatus.getCurrToUses();
		return prcUsers!=null && prcUsers.getById(user.getId())!=null;
	}

	/**
	 * 【只对非文档内容】按指定的目标流开始流转
	 * @param user
	 * @param content
	 * @param pTargetFlow
	 * @throws WCMException
	 */
	public static void startContentInFlow(User user, CMSObj content, Flow pTargetFlow) throws WCMException {
		// An empty map selects default routing in the four-argument overload.
		Map pInfoMap = new HashMap(0);
		startContentInFlow(user, content, pTargetFlow, pInfoMap);
	}
	
	public static void startContentInFlow(User user, CMSObj content) throws WCMException {
		Map pInfoMap = new HashMap(0);
		startContentInFlow(user, content, (Flow)null, pInfoMap);
	}
	
	public static void startContentInFlow(User user, CMSObj content, Map pInfoMap) throws WCMException {
		startContentInFlow(user, content, (Flow)null, pInfoMap);
	}

	public static void startContentInFlow(User user, CMSObj content, Flow pTargetFlow, Map pInfoMap) throws WCMException {
		IFlowServer oFS = (IFlowServer)DreamFactory.createObjectById("IFlowServer");
		
		IFlowContent objContent = FlowContentFactory.makeFlowContent(content);
		//指定流
		if(pTargetFlow!=null){
			objContent.setFlow(pTargetFlow);
		}
		
		// Unlike the MethodContext overload, missing an owner flow here returns silently instead
		// of throwing.
		if(objContent.getOwnerFlow() == null){
			return;
		}
		FlowContext sFC = null;
		if(pInfoMap == null || pInfoMap.size()==0){
			//没有指定流转上下文信息，按照工作流设定默认流转
			sFC = new FlowContext(user, objContent);
			// This post description is a fixed literal, not an I18NMessage lookup as in the
			// document methods.
			sFC.setPostDesc("系统根据工作流配置自动驱动流转！");
		}else{
			//定制流转
			sFC = createFlowContextFrom(pInfoMap, user, objContent);
		}
		
		//开始流转对象
		oFS.submitTo(sFC);
	}
	
	/**
	 * 【只对通用对象】开始默认流转
	 * @param user
	 * @param content
	 * @param context
	 * @throws WCMException
	 */
	public static void startContentInFlow(User user, CMSObj content, MethodContext context) throws WCMException {
		// The same force rule as for documents applies, but the fallback setting is ADD_INTO_FLOW
		// (default "true"). There is no repeat-mark check and no eligibility check.
		boolean snowFlag = "true".equals(context.getValue(PARAM_FORCE_START));
		if(!snowFlag){
			snowFlag = "true".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("ADD_INTO_FLOW", "true"));
		}
		if(!snowFlag){
			return;
		}
		
		Flow pFlow = null;//默认，按照栏目获取
		startContentInFlow(user, content, pFlow, context);
	}
	
	public static void startContentInFlow(User user, CMSObj content, Flow pTargetFlow, MethodContext context) throws WCMException {
		IFlowServer oFS = (IFlowServer)DreamFactory.createObjectById("IFlowServer");
		
		IFlowContent objContent = FlowContentFactory.makeFlowContent(content);
		FlowContext sFC = null;
		
		// FlowId is resolved only when no Flow is passed. Unlike the document overload, the id is
		// not stored on the content.
		int flowId = context.getValue("FlowId", 0);
		if(pTargetFlow == null && flowId>0){ 
			pTargetFlow = Flow.findById(flowId);
		}
		//指定流
		if(pTargetFlow!=null){
			objContent.setFlow(pTargetFlow);
		}
		
		//(0)检查参数是否合法
		String reflow = context.getValue("reflow");
		String startInFlow = context.getValue("startInFlow");//"true"值的启动
		//(1)检查文档是否在某个流中
		if(objContent.getOwnerFlow() == null){
			// This path always throws when there is no owner flow, even for an automatic start,
			// whereas the document overload throws only on an explicit reflow or startInFlow.
			throw new WCMException("当前流转对象[type:"+ content.getWCMType() + ",id:" + content.getId() + "]没有设置工作流");
		}
		String sToUserIdsTmp = context.getValue("ToUserIds");
		String postDesc = context.getValue("PostDesc");
		String sNotyfyTypesTmp = context.getValue("NotifyTypes");
		// The receiver-list parsing follows the same rules as in the document overload, so a
		// non-integer id throws NumberFormatException.
		if((reflow!=null && reflow.equals("true")) || (startInFlow!=null && startInFlow.equals("true"))){
	        String[] arrTmpStr = null;
	        if(sToUserIdsTmp!=null && !sToUserIdsTmp.equals("")){ 
	          arrTmpStr = sToUserIdsTmp.split(",");
	        }
	        Users uLstTmpUser = new Users(null);
	        if(arrTmpStr!=null){
	          for(int i=0; i<arrTmpStr.length; i++){
	       	   uLstTmpUser.addElement(User.findById(Integer.parseInt(arrTmpStr[i]))); 
	          }
	        }
			sFC = new FlowContext(user, objContent, postDesc, uLstTmpUser, null);
			sFC.setNotifyTypes(sNotyfyTypesTmp);
		}else{
			sFC = new FlowContext(user, objContent);
			sFC.setPostDesc("系统根据工作流配置自动驱动流转！");
		}
		
		//开始流转对象
		oFS.submitTo(sFC);
	}

    /**
     * 返回当前文档是否可以加入流转
     * @param DocId
     * @return
     * @throws WCMException
     */
    public static boolean canDocumentIntoFlow(int DocId) throws WCMException{
	   // A non-positive id or a missing document gives false without any flow lookup.
	   if(DocId <= 0){
		   return false;
	   }
	   Document document = Document.findById(DocId);
	   if(document == null){
		   return false;
	   }
	   // The eligibility rule matches startDocumentInFlow: the content can enter or re-enter a
	   // flow and its status id is not 1028. No FlowId override applies here.
	   IFlowContent content = FlowContentFactory.makeFlowContent(Document.OBJ_TYPE, document.getId());
	   boolean canDealWithFlow = false;
	   if(content!=null){
			IFlowServer oFS = (IFlowServer)DreamFactory.createObjectById("IFlowServer");
			ContentProcessInfo objInfo = oFS.getProcessInfoOfContent(content);
			if(objInfo.canInFlow() || objInfo.canReInFlow()){
				if(document.getStatusId()!=1028){
					canDealWithFlow = true;
				}
			}
		}
	   return canDealWithFlow;
	   
   }
	   
}
