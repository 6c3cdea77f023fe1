/*
 * Puts content, chiefly documents, into a workflow and checks what a user may do with content that
 * is already in one. Each start method builds an IFlowContent through FlowContentFactory and may
 * bind an explicit Flow. It then builds a FlowContext (post user, description, recipients, notify
 * types) from request values or a name/value Map and passes it to an IFlowServer from DreamFactory
 * through submitTo. System config values from ConfigServer and the ContentProcessInfo reported by
 * the flow server decide whether starting or editing is allowed. A separate builder emits an
 * XML-shaped string that describes the default first step of a flow. Every member is static and no
 * state is kept between calls.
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

/**
 * 流转配置辅助类
 */
public class WCMProcessServiceHelper {

    /**
     * Request parameter name. A value of exactly "true" (case-sensitive) makes the
     * MethodContext-based start methods skip the config on/off switch.
     */
    public static final String PARAM_FORCE_START = "force2start";

    /**
     * 将文档投入工作流的处理！
     * 如果不需要投入工作流，将直接返回。
     *
     * @param _postUser 提交的用户
     * @param _document 要提交工作流的文档
     * @param _oMethodContext 请求对象
     * @throws WCMException
     */
    public static void startDocumentInFlow(User _postUser, Document _document,
                                           MethodContext _oMethodContext) throws WCMException {
        //处理前置动作标记！！
        boolean bDocIntoFlow = "true".equals(_oMethodContext.getValue(PARAM_FORCE_START)); //另外的方式控制

        // Without the force flag, DOCADD_INTO_FLOW decides, compared ignoring case. Its default is
        // "true", so documents enter a flow unless the key is set to something else.
        if (!bDocIntoFlow){
            String sDocIntoFlow = ConfigServer.getServer().getSysConfigValue("DOCADD_INTO_FLOW", "true");
            bDocIntoFlow = "true".equalsIgnoreCase(sDocIntoFlow);
        }

        // A non-empty FLOWPREOPERATIONMARK plus WORKFLOW_REPEATCHECK equal to "false" in any
        // letter case stops the start. This check runs before the switch test, so even a forced
        // start returns here. The default "TRUE" keeps this path off unless configured.
        String mark = (String)_document.getPropertyAsString("FLOWPREOPERATIONMARK");
        String values = ConfigServer.getServer().getSysConfigValue("WORKFLOW_REPEATCHECK", "TRUE");
        if(!CMyString.isEmpty(mark) && "FAlSE".equalsIgnoreCase(values)){
            //有前置操作，并且是false，直接返回
            return;
        }
        // Neither the force flag nor the config switch allowed a start.
        if(!bDocIntoFlow)
        {
            return;
        }

        // Content is built from type code 605 and the document id. A null result leaves
        // bCanIntoFlow false, so only a request FlowId can still start the document.
        IFlowContent content = FlowContentFactory.makeFlowContent(605,_document.getId());

        boolean bCanIntoFlow = false;

        if (content!=null) //文档可以直接被驱动
        {
              //此方法会获取流程绑定关系
            IFlowServer m_oFlowServer = (IFlowServer) DreamFactory
                    .createObjectById("IFlowServer");
            ContentProcessInfo oProcessInfo = m_oFlowServer.getProcessInfoOfContent(content);
            // Entry is allowed when the process info permits a first entry or a re-entry, and only
            // while the document's status id is not 1028.
            bCanIntoFlow = (oProcessInfo.canInFlow() || oProcessInfo.canReInFlow())
                                && _document.getStatusId() != 1028;
        }

        if(!bCanIntoFlow){
            // A FlowId above 0 in the request overrides a negative result, including the case
            // where no flow content could be built.
            int nFlowId = _oMethodContext.getValue("FlowId", 0);
            if(nFlowId>0){
                bCanIntoFlow = true;
            }
        }

        if (bCanIntoFlow)
        {
            // Passes a null Flow so the overload below resolves the flow from the request FlowId
            // or from the content's own binding.
            startDocumentInFlow(_postUser, _document, null,_oMethodContext);
        }
    }

    /**
     * 将文档投入工作流的处理！
     * 如果不需要投入工作流，将直接返回。
     *
     * @param _postUser 提交的用户
     * @param _document 要提交工作流的文档
     * @param _oFlow 指定文档的流程
     * @param _oMethodContext 请求对象
     * @throws WCMException
     */
    public static void startDocumentInFlow(User _postUser, Document _document, Flow _oFlow,
                                           MethodContext _oMethodContext) throws WCMException {
        IFlowServer flowServer = (IFlowServer)DreamFactory.createObjectById("IFlowServer");
        IFlowContent flowContent =FlowContentFactory.makeFlowContent(_document);
        int nFlowId = _oMethodContext.getValue("FlowId", 0);
        // Only when no Flow was passed and FlowId is positive: the flow is loaded, and the id is
        // stored on the document as attribute FlowId and saved. For example, FlowId=12 saves the
        // attribute "12".
        if(_oFlow==null && nFlowId>0){
            _oFlow = Flow.findById(nFlowId);
            _document.setAttribute("FlowId", String.valueOf(nFlowId));
            _document.save();
        }
        // With no known flow, the content keeps whatever owner flow it resolves by itself.
        if(_oFlow!=null){
            flowContent.setFlow(_oFlow);
        }

        FlowContext flowContext = null;
        String reflow = _oMethodContext.getValue("reflow");
        String startInFlow = _oMethodContext.getValue("startInFlow");

        // DefaultFlowModal defaults to true. Passing false reaches the "Not Implement!" exception.
        if(_oMethodContext.getValue("DefaultFlowModal", true)) //使用的默认方式！
        {
            // With no owner flow, an explicit request (reflow or startInFlow equal to "true") is
            // an error with a localized message. An automatic start simply returns.
            if (flowContent.getOwnerFlow()==null) {
                if ((reflow != null && reflow.equals("true")) || (startInFlow != null && startInFlow.equals("true"))) {
                    throw new WCMException(I18NMessage.get(WCMProcessServiceHelper.class,"WCMProcessServiceHelper.label13","\u6587\u6863\u6240\u5728\u7684\u680f\u76ee\u6ca1\u6709\u914d\u7f6e\u5de5\u4f5c\u6d41\uff01"));
                }
                return;
            }

            String oToUserIds = _oMethodContext.getValue("ToUserIds");
            String _sPostDesc = _oMethodContext.getValue("PostDesc");
            String sNotifyTypes=_oMethodContext.getValue("NotifyTypes");

            // Explicit start: recipients come from the comma list in ToUserIds. For example, "3,7"
            // loads users 3 and 7. Integer.parseInt throws on entries such as " 7" or "x". An
            // absent or empty list yields an empty Users set.
            if ((reflow != null && reflow.equals("true")) || (startInFlow != null && startInFlow.equals("true"))) {
                String[] toUserId = null;
                if(oToUserIds != null && !oToUserIds.equals("")){
                    toUserId = oToUserIds.split(",");
                }
                Users oUsers = new Users(null);
                if(toUserId!=null){
                    for(int i=0;i<toUserId.length;i++){
                        User oUser = User.findById(Integer.parseInt(toUserId[i]));
                        oUsers.addElement(oUser);
                    }
                }
                // The explicit context carries the caller's PostDesc and the recipient set built
                // above.
                flowContext = new FlowContext(_postUser, flowContent, _sPostDesc, oUsers, null);
                flowContext.setNotifyTypes(sNotifyTypes);
            } else {
                // Automatic start: no recipients are named, and the description is a localized
                // default message.
                flowContext = new FlowContext(_postUser, flowContent);
                flowContext.setPostDesc(I18NMessage.get(WCMProcessServiceHelper.class,"WCMProcessServiceHelper.label1","\u7cfb\u7edf\u6839\u636e\u680f\u76ee\u5de5\u4f5c\u6d41\u914d\u7f6e\u81ea\u52a8\u9a71\u52a8\u6d41\u8f6c\uff01"));
            }

            flowServer.submitTo(flowContext);
        }
        else
        {
            throw new WCMException("Not Implement!");
        }
    }

    /**
     * Only the default mode is supported. The empty map makes the Map overload take its default
     * path.
     */
    public static void startDocumentInFlow(User _postUser, Document _document, boolean _bUseDefaultFlowMode) throws WCMException{
        if (_bUseDefaultFlowMode == true)
        {
            startDocumentInFlow(_postUser, _document, new HashMap(0));
        }
        else
        {
            throw new WCMException("Not Implement!");
        }
    }

    public static void startDocumentInFlow(User _postUser, Document _document, Map _hFlowContextInfo) throws WCMException{
         IFlowServer flowServer = (IFlowServer)DreamFactory.createObjectById("IFlowServer");
         IFlowContent flowContent =FlowContentFactory.makeFlowContent(_document);

        FlowContext flowContext = null;
        // A non-empty map builds the context from its values and skips the owner-flow check made
        // in the else branch. A null or empty map returns when the content has no flow.
        if (_hFlowContextInfo != null && _hFlowContextInfo.size() != 0)
        {
            flowContext = createFlowContextFrom(_hFlowContextInfo,_postUser, flowContent);
        }
        else
        {
            //设置默认信息！
            if (flowContent.getOwnerFlow()==null) //没有设置工作流的！
                return ;

            flowContext = new FlowContext(_postUser, flowContent);
            flowContext.setPostDesc(I18NMessage.get(WCMProcessServiceHelper.class,"WCMProcessServiceHelper.label1","\u7cfb\u7edf\u6839\u636e\u680f\u76ee\u5de5\u4f5c\u6d41\u914d\u7f6e\u81ea\u52a8\u9a71\u52a8\u6d41\u8f6c\uff01"));
        }

        flowServer.submitTo(flowContext);
    }

    /**
     * Reads the keys ToUserIds, PostDesc and NotifyTypes, and casts each value to String, so a
     * non-String value throws ClassCastException. ToUsers stays null when ToUserIds is missing or
     * empty. The login user becomes both the current user and the post user.
     */
    private static FlowContext createFlowContextFrom(Map _hFlowContextInfo,User _loginUser, IFlowContent _content) throws WCMException {
        Users toUsers = null;
        String sToUserIds = (String)_hFlowContextInfo.get("ToUserIds");
        if (sToUserIds != null && sToUserIds.length() != 0) {
            toUsers = Users.findByIds(null, sToUserIds);
        }
        FlowContext context  = new FlowContext(_loginUser,_content);
        context.setCurrUser(_loginUser);
        context.setPostUser(_loginUser);
        context.setPostDesc((String)_hFlowContextInfo.get("PostDesc"));
        context.setToUsers(toUsers);
        context.setNotifyTypes((String) _hFlowContextInfo.get("NotifyTypes"));
        return context;
    }


    /**
     * 判断指定的用户是否对于指定流程有权限！
     *
     * @param _loginUser 登陆用户
     * @param _content 指定的对象
     * @param _nFlowDocId
     * @param _nActionIndex 请求操作的编号
     * @param _sOperDesc 操作的描述
     * @throws WCMException
     */
    public static void validateWorkFlowRight(User _loginUser,BaseObj _content,
                                             int _nFlowDocId,int _nActionIndex,
                                             String _sOperDesc) throws WCMException {
        // Returns normally when the action is allowed and throws otherwise. It checks in order:
        // the flow doc exists, the content is given and matches it, the user is the recipient or
        // the poster, the node exists, the start-node creator shortcut, and finally the node's
        // action rights.
        FlowDoc flowDoc = FlowDoc.findById(_nFlowDocId);
        if(flowDoc==null)
        {
            throw new WCMException(200006,
                  I18NMessage.get(WCMProcessServiceHelper.class,"WCMProcessServiceHelper.label3","\u6307\u5b9a\u7684\u8f68\u8ff9\u4e0d\u5b58\u5728\uff01[FlowDocId=")+_nFlowDocId+"]");
        }
        if(_content==null)
        {
            throw new WCMException(200006,
                  I18NMessage.get(WCMProcessServiceHelper.class,"WCMProcessServiceHelper.label4","\u6307\u5b9a\u7684\u5185\u5bb9\u4e0d\u5b58\u5728\uff01[FlowDocId=")+_nFlowDocId+"]");
        }

        // For content with id 0, the flow doc's own content instance is used instead, so the
        // type/id comparison below is made against a real object.
        int nInId = _content.getId();
        if(nInId==0)
        {
            IFlowContent stContent = flowDoc.getFlowContent();
            _content = stContent.getSubinstance();
        }
        // Both the type and the id must equal those recorded on the flow doc. The exception
        // message lists both pairs.
        if(flowDoc.getContentType()!= _content.getWCMType() ||
            flowDoc.getContentId()!= _content.getId())
            throw new WCMException(I18NMessage.get(WCMProcessServiceHelper.class,"WCMProcessServiceHelper.label5","\u60a8\u662f\u641e\u9b3c\uff0c\u90a3\u662f\u4e0d\u53ef\u80fd\u7684\uff01[FlowDocId=")+flowDoc.getId()+",Type="+flowDoc.getContentType()+",Id="+flowDoc.getContentId()+"]"+
                                    "[ContentType="+_content.getWCMType()+", Id="+_content.getId()+"]");

        // A user who is not the recipient is refused any action index of 0 or more. A negative
        // index passes only if the user's name equals the post user name. For example, with
        // recipient 5 and poster user 9, user 9 passes with index -1 but fails with index 0.
        if(flowDoc.getToUserId()!=_loginUser.getId())
        {
              if(_nActionIndex>=0)
                throw new WCMException(I18NMessage.get(WCMProcessServiceHelper.class,"WCMProcessServiceHelper.label6","\u4e8b\u52a1\u5df2\u7ecf\u88ab\u5904\u7406,\u60a8\u4e0d\u80fd\u518d\u8fdb\u884c\u3010")+_sOperDesc+I18NMessage.get(WCMProcessServiceHelper.class,"WCMProcessServiceHelper.label7","\u3011\u64cd\u4f5c"));

            if(!flowDoc.getPostUserName().equals(_loginUser.getName()))
                throw new WCMException(I18NMessage.get(WCMProcessServiceHelper.class,"WCMProcessServiceHelper.label8","\u8fd9\u4e2a\u4e8b\u52a1\u4e0d\u662f\u60a8\u5904\u7406\u7684\uff01[")+flowDoc.getToUserId()+"]");
        }

        FlowNode currNode = flowDoc.getNode();
        if(currNode==null)
        {
            throw new WCMException(200006,
                  I18NMessage.get(WCMProcessServiceHelper.class,"WCMProcessServiceHelper.label9","\u6307\u5b9a\u7684\u8282\u70b9\u4e0d\u5b58\u5728\uff01[NodeId=")+flowDoc.getNodeId()+"]");
        }

        // At a start node whose ToUserNames equals the content's CRUSER (ignoring case), the node
        // action check is skipped. Any exception raised here is printed, and the node check below
        // still runs.
        try {
            //开始节点且接收人是创建者时，不再校验节点权限
            if (currNode.isStartNode() &&
                    _content.getPropertyAsString("CRUSER").equalsIgnoreCase(flowDoc.getToUserNames()) ){
               return;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

           //判断是否有权限，例如编辑
        if((_nActionIndex>=0)&& (!currNode.isCanDoWithDoc(_nActionIndex)))
             throw new WCMException(1002,
                    I18NMessage.get(WCMProcessServiceHelper.class,"WCMProcessServiceHelper.label10","\u60a8\u4e0d\u80fd\u8fdb\u884c[")+_sOperDesc+I18NMessage.get(WCMProcessServiceHelper.class,"WCMProcessServiceHelper.label11","]\u64cd\u4f5c\uff01"));
    }

    /**
     * 验证配合工作流，检查文档是否有指定权限。
     * @param _loginUser
     * @param _nFlowdocId 文档
     * @param _nRightIndex 权限索引
     * @return boolean
     */
    public static boolean hasFlowingActionRight(User _loginUser,int _nFlowdocId,int _nRightIndex) throws WCMException{
        // Boolean form of the recipient and node checks in validateWorkFlowRight. It has no
        // content matching and no start-node shortcut, and it returns false instead of throwing.
        FlowDoc flowDoc = FlowDoc.findById(_nFlowdocId);
        if(flowDoc==null)
        {
            return false;
        }
        // The right index is mapped to a node action index: 32→0, 33→1, 39→2, and 34→-1, which
        // means no node check. Any other index returns false. For example, 33 is checked through
        // isCanDoWithDoc(1).
        int nActionIndex = -1;
        // 将权限索引映射为节点操作索引
        switch(_nRightIndex){
        case 32: nActionIndex = 0;break;
        case 33:nActionIndex = 1; break;
        case 34: nActionIndex = -1; break;
        case 39: nActionIndex = 2;break;
        default: return false;
        }

        // Same rule as validateWorkFlowRight: a non-recipient gets only index -1, and only as the
        // poster.
        if(flowDoc.getToUserId()!=_loginUser.getId())
        {
            if(nActionIndex>=0)
               return false;

            if(!flowDoc.getPostUserName().equals(_loginUser.getName()))
                return false;
        }

        FlowNode currNode = flowDoc.getNode();
        if(currNode==null)
            return false;

          //判断是否有权限，例如编辑
        if((nActionIndex>=0)&& (!currNode.isCanDoWithDoc(nActionIndex)))
            return false;

        return true;

    }


    //////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////

	/* ************************************************
	* 功能：将字符串变成Map
	* 参数：_sFlowContextInfo 字符串
			将以；分割,使用 name=value ;name=value;... 的格式
	* 返回：map对象,如果出现任何问题，内部处理
	**************************************************/
	public static Map makeFlowContextInfoMap(String _sFlowContextInfo){
		// Empty input gives null, which the Map overloads treat like an empty map. For example,
		// "ToUserIds=3,7;PostDesc=ok" gives ToUserIds→"3,7" and PostDesc→"ok".
		if(CMyString.isEmpty(_sFlowContextInfo)) return null;
		Map result = new HashMap(5);
		StringTokenizer stAttributes = null;
		stAttributes = new StringTokenizer(_sFlowContextInfo,";");
		while (stAttributes.hasMoreElements())
        {
			String sTemp = stAttributes.nextToken();
			int nPose = sTemp.indexOf("=");
			// Tokens with no '=' or a leading '=' are dropped. The split is at the first '=', so
			// "a=b=c" maps a to "b=c". A later duplicate name overwrites an earlier one.
			if(nPose<=0) continue;
			String sName = sTemp.substring(0,nPose);
			String sValue = sTemp.substring(nPose+1);
			result.put(sName,sValue);
		}
		return result;
	}

    /**
     * 生成指定流程默认初始化配置!
     *
     * @param _flow 流程
     * @return String XML的结构的字符串
     * @throws WCMException
     */
    public static String makeFlowContextInfo(Flow _flow) throws WCMException{
        // A null flow gives "". Otherwise the start node is found by name and its first next node
        // is described. The output has the form <FlowContextInfo> with FirstNodeName, then the
        // optional Users, NotifyStyles and UsersCreator elements.
        if(_flow==null) return "";
        FlowNode stNode = FlowNode.findByName(_flow.getId(),_flow.getStartNodeName());
        FlowNodes nodes = stNode.getNextNodes(null);
        FlowNode firstNode = null;

        // The assignment inside the condition sets firstNode. The empty branch means the only
        // effect of a failed test is the exception when no next node exists.
        if (nodes != null && nodes.size() != 0 && (firstNode = ((FlowNode)nodes.getAt(0)))!=null)
        {
        }
        else
        {
            throw new WCMException(_flow.toString()+I18NMessage.get(WCMProcessServiceHelper.class,"WCMProcessServiceHelper.label12","\u6ca1\u6709\u7b2c\u4e00\u4e2a\u63a5\u6536\u8282\u70b9\uff0c\u6587\u6863\u65e0\u6cd5\u6295\u5165\u6d41\u8f6c\uff01"));
        }

        StringBuffer sb = new StringBuffer();

        sb.append(makeXMLNode("FirstNodeName", firstNode.getName()));
        // Each operator user becomes a User element with TrueName, UserName and UserId attributes,
        // inserted as the getters return them. The Users element is built without CDATA so these
        // elements stay markup.
        Users users = firstNode.getOperUsers(null,true);
        if (users != null && users.size() > 0)
        {
            String sUsersInfo = "";
            for (int i = 0; i < users.size(); i++)
            {
                User user = (User)users.getAt(i);
                sUsersInfo += "<User TrueName=\"" + user.getTrueName() + "\" UserName=\"" + user.getName() + "\" UserId=\"" + user.getId() + "\"/>";
            }

            sb.append(makeXMLNode("Users", sUsersInfo, false));
        }

        // NotifyStyles comes from the branch between the start node and the first node, and is
        // added only when that branch exists.
        FlowNodeBranch branch = stNode.getBranchTo(null, firstNode);
        if (branch != null)
            sb.append(makeXMLNode("NotifyStyles", branch.getNotifyTypes()));

        String sToUsersCreator = firstNode.getPropertyAsString("ToUsersCreator");
        if(!CMyString.isEmpty(sToUsersCreator))
            sb.append(makeXMLNode("UsersCreator",sToUsersCreator));

        // The outer element is not wrapped in CDATA, so the child elements stay parseable.
        String result = makeXMLNode("FlowContextInfo",sb.toString(),false);
        sb.setLength(0);
        return result;
    }

    /**
     * CDATA wrapping is the default. For example, ("A","x") gives "<A><![CDATA[x]]></A>".
     */
    public static String makeXMLNode(String _sNodeName, String _sVal)
    {
        return makeXMLNode(_sNodeName, _sVal, true);
    }

    public static String makeXMLNode(String _sNodeName, String _sVal, boolean _bWithCdata)
    {
        String result = "<" + _sNodeName + ">";
        // Without CDATA, ("A","x") gives "<A>x</A>". The value is passed through
        // CMyString.showNull either way.
        result += (_bWithCdata ? "<![CDATA[" + CMyString.showNull(_sVal ) + "]]>" : CMyString.showNull(_sVal));
        result += "</" + _sNodeName + ">";
        return result;
    }

    /**
     * 创建内容处理信息对象
     * @param _nObjType
     * @param _nObjId
     * @return
     * @throws WCMException
     */
    public static ContentProcessInfo makeContentProcessInfo(int _nObjType,int _nObjId) throws WCMException{
    	// A zero type or id throws at once. Content that cannot be built throws with code 200006
    	// and a message naming the lower-case type name and the id.
    	if(_nObjType==0 || _nObjId==0) throw new WCMException("\u4f20\u5165\u7684\u53c2\u6570\u65e0\u6548\uff01");
        IFlowContent content = FlowContentFactory.makeFlowContent(_nObjType,_nObjId);
        if (content==null) throw new WCMException(200006,CMyString.format(
                LocaleServer.getString("document.detail.show.tracing","\u6307\u5b9a\u7684\u5185\u5bb9[Type={0} , Id={1},]\u6ca1\u6709\u627e\u5230"),
                new String[]{WCMTypes.getLowerObjName(_nObjType),String.valueOf(_nObjId)}));

         //此方法会获取流程绑定关系
        IFlowServer m_oFlowServer = (IFlowServer)DreamFactory.createObjectById("IFlowServer");
        // The flow server's result is returned as is, and it carries the content's flow binding.
        ContentProcessInfo oProcessInfo = m_oFlowServer.getProcessInfoOfContent(content);
        return oProcessInfo;
    }

    /**
     * 验证指定的对象当前用户是否可以编辑！
     * 即提供了给在审核人员编辑自己驳回文档的能力
     * 追加判断
     * 1、是否配置了不验证在审核状态（NEED_VALID_IFORNOT_IN_AUDIT：false）
     * 2、是否是流程的驳回修改
     *
     * @param _nObjType
     * @param _nObjId
     * @param _currUser 当前用户
     * @return boolean 如果启动可编辑控制（NEED_VALID_IFORNOT_IN_AUDIT = true）时，
     * 如果当前内容是在审核过程中，将会验证是否可以编辑！否则直接退出
     * @throws WCMException
     */
    public static boolean validCanEditProcessObject(int _nObjType,int _nObjId,User _currUser) throws WCMException{
        // 如果不需要验证
        String sNeedValidAuditing=ConfigServer.getServer().getSysConfigValue("NEED_VALID_IFORNOT_IN_AUDIT", "true");
        // NEED_VALID_IFORNOT_IN_AUDIT defaults to "true". Any other value allows editing without
        // further checks.
        if (!"true".equalsIgnoreCase(sNeedValidAuditing))
        {
            return true;
        }
        // Throws, rather than returning false, for zero arguments or content that cannot be found.
        ContentProcessInfo processInfo = makeContentProcessInfo(_nObjType,_nObjId);
        //不在流程中
        if (processInfo == null || processInfo.isEnd())
        {
            return true;
        }
        // 在流程中的，判断是否处于第一个节点，如果是就可以编辑
        String sCanEdit = ConfigServer.getServer().getSysConfigValue("CANEDITDOC_IF_IN_FIRST_FLOWNODE", "true");

        // With CANEDITDOC_IF_IN_FIRST_FLOWNODE on (the default), a current flow doc whose previous
        // node is the start node allows editing.
        if ("true".equalsIgnoreCase(sCanEdit))
        {
            IFlowContent content = processInfo.getContent();
            if(content==null) throw new WCMException(200006,CMyString.format(
                LocaleServer.getString("document.detail.show.tracing","\u6307\u5b9a\u7684\u5185\u5bb9[Type={0} , Id={1},]\u6ca1\u6709\u627e\u5230"),
                new String[]{WCMTypes.getLowerObjName(_nObjType),String.valueOf(_nObjId)}));
            FlowDoc currFlowdoc=content.getFlowDoc();
            if (currFlowdoc!=null)
            {
                FlowNode oPreNode=currFlowdoc.getPreNode();
                if (oPreNode!=null && oPreNode.isStartNode())
                {
                    //是在第一个节点，就是打回
                    return true;
                }
            }        	
        }

        //验证是否是接收人
        Users toUsers = processInfo.getCurrToUses();
        // Otherwise editing is allowed only when the user is among the current recipients.
        if(toUsers!=null && toUsers.getById(_currUser.getId())!=null)
        {
            return true;
        }

        return false;
    }



    /**
     * The empty map sends the four-argument overload down its default-description path.
     */
    public static void startContentInFlow(User _currUser, CMSObj _currObj, Flow _oFlow) throws WCMException{
        startContentInFlow(_currUser,  _currObj,  _oFlow, new HashMap(0));
    }
    public static void startContentInFlow(User _currUser, CMSObj _currObj) throws WCMException{
        startContentInFlow(_currUser,  _currObj, null, new HashMap(0));
    }
    public static void startContentInFlow(User _currUser, CMSObj _currObj,Map _hFlowContextInfo) throws WCMException{
         startContentInFlow( _currUser,   _currObj,  null, _hFlowContextInfo);
    }

    /**
     * Unlike the document Map overload, the owner-flow check comes before the map branch, so even
     * a non-empty map returns silently when there is no flow.
     */
    public static void startContentInFlow(User _currUser, CMSObj _currObj,Flow _oFlow,Map _hFlowContextInfo) throws WCMException{
         IFlowServer flowServer = (IFlowServer)DreamFactory.createObjectById("IFlowServer");
         IFlowContent flowContent =FlowContentFactory.makeFlowContent(_currObj);
         if(_oFlow!=null){
        	 flowContent.setFlow(_oFlow);
         }
         if (flowContent.getOwnerFlow()==null) //没有设置工作流的！
             return ;

         FlowContext flowContext = null;
         if (_hFlowContextInfo != null && _hFlowContextInfo.size() != 0)
         {
             flowContext = createFlowContextFrom(_hFlowContextInfo,_currUser, flowContent);
         }
         else
         {
             //设置默认信息！
             flowContext = new FlowContext(_currUser, flowContent);
             // The default description here is a fixed literal and does not go through
             // I18NMessage.
             flowContext.setPostDesc("\u7cfb\u7edf\u6839\u636e\u5de5\u4f5c\u6d41\u914d\u7f6e\u81ea\u52a8\u9a71\u52a8\u6d41\u8f6c\uff01");
         }

         flowServer.submitTo(flowContext);
    }

    /**
     *
     * @param _postUser 当前用户
     * @param _currObj 当前工作流绑定的对象
     * @param _oMethodContext 请求对象
     * @throws WCMException
     */
    public static void startContentInFlow(User _postUser, CMSObj _currObj,
                                           MethodContext _oMethodContext) throws WCMException {
        // Same gating as the document version but with the config key ADD_INTO_FLOW. It has no
        // pre-operation mark check and no process-info test.
        boolean bDocIntoFlow = "true".equals(_oMethodContext.getValue(PARAM_FORCE_START)); //另外的方式控制
        if (!bDocIntoFlow){
            String sDocIntoFlow = ConfigServer.getServer().getSysConfigValue("ADD_INTO_FLOW", "true");
            bDocIntoFlow = "true".equalsIgnoreCase(sDocIntoFlow);
        }
        if(!bDocIntoFlow)
        {
            return;
        }

            startContentInFlow(_postUser, _currObj, null,_oMethodContext);

    }


    public static void startContentInFlow(User _postUser, CMSObj _currObj, Flow _oFlow,
            MethodContext _oMethodContext) throws WCMException {
        IFlowServer flowServer = (IFlowServer)DreamFactory.createObjectById("IFlowServer");
        IFlowContent flowContent =FlowContentFactory.makeFlowContent(_currObj);
        // The request FlowId resolves a flow only when none was passed. Unlike the document
        // version, nothing is saved on the object.
        int nFlowId = _oMethodContext.getValue("FlowId", 0);
        if(_oFlow==null && nFlowId>0){
            _oFlow = Flow.findById(nFlowId);
        }
        if(_oFlow!=null){
        	 flowContent.setFlow(_oFlow);
        }

        FlowContext flowContext = null;
        String reflow = _oMethodContext.getValue("reflow");
        String startInFlow = _oMethodContext.getValue("startInFlow");

        // A missing owner flow always throws here, whether or not reflow or startInFlow was
        // requested.
        if (flowContent.getOwnerFlow()==null) { //没有设置工作流的！
			throw new WCMException("\u5f53\u524d\u6d41\u8f6c\u5bf9\u8c61[type:"+_currObj.getWCMType()+",id:"+_currObj.getId()+"]"+"\u6ca1\u6709\u8bbe\u7f6e\u5de5\u4f5c\u6d41");
        }

        String oToUserIds = _oMethodContext.getValue("ToUserIds");
        String _sPostDesc = _oMethodContext.getValue("PostDesc");
        String sNotifyTypes=_oMethodContext.getValue("NotifyTypes");
        // Recipients are parsed from ToUserIds the same way as for documents, and parsing throws
        // on non-numeric entries.
        if((reflow != null && reflow.equals("true")) || (startInFlow != null && startInFlow.equals("true"))){
            String[] toUserId = null;
            if(oToUserIds != null && !oToUserIds.equals("")){
                toUserId = oToUserIds.split(",");
            }
            Users oUsers = new Users(null);
            if(toUserId!=null){
                for(int i=0;i<toUserId.length;i++){
                    User oUser = User.findById(Integer.parseInt(toUserId[i]));
                    oUsers.addElement(oUser);
                }
            }
            flowContext = new FlowContext(_postUser, flowContent, _sPostDesc, oUsers, null);
            flowContext.setNotifyTypes(sNotifyTypes);
        } else {
            flowContext = new FlowContext(_postUser, flowContent);
            flowContext.setPostDesc("\u7cfb\u7edf\u6839\u636e\u5de5\u4f5c\u6d41\u914d\u7f6e\u81ea\u52a8\u9a71\u52a8\u6d41\u8f6c\uff01");
        }

         flowServer.submitTo(flowContext);

    }
    
    
    /**
     * 判定文档是否可以投入工作流的处理！
     * 
     * @param _nDocumentId 要提交工作流的文档ID
     * @throws WCMException
     */
    public static boolean canDocumentIntoFlow(int _nDocumentId) throws WCMException {
        // Same test as the process-info gate in the first startDocumentInFlow, without the config
        // switches or the request FlowId override. A non-positive id or a missing document gives
        // false.
        if(_nDocumentId<=0)
        	return false;
        
        Document _document = Document.findById(_nDocumentId);
        if(_document==null)
        	return false;
        
        IFlowContent content = FlowContentFactory.makeFlowContent(605,_document.getId());

        boolean bCanIntoFlow = false;

        if (content!=null) //文档可以直接被驱动
        {
            //此方法会获取流程绑定关系
            IFlowServer m_oFlowServer = (IFlowServer) DreamFactory
                    .createObjectById("IFlowServer");
            ContentProcessInfo oProcessInfo = m_oFlowServer.getProcessInfoOfContent(content);
            bCanIntoFlow = (oProcessInfo.canInFlow() || oProcessInfo.canReInFlow())
                    && _document.getStatusId() != 1028;
        }
        
        return bCanIntoFlow;
    }
}
