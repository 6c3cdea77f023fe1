/*
 * Starts apply forms in a workflow and checks whether a user may act on a flow record. getFlow
 * reads the configured flow name through a cached ConfigServer and returns the first flow with
 * that name. The three startApplyFormInFlow overloads wrap the form as flow content and build a
 * FlowContext, either from the node defaults or from a parameter map, then pass it to
 * IFlowServer.submitTo. The boolean overload leads into the map overload with an empty map.
 * validateWorkFlowRight checks, in order, the flow record, the content, that they match, who
 * handles it, the node, and the node's operation rule.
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
import com.calbedor.cms.process.definition.Flows;
import com.calbedor.cms.process.engine.FlowContext;
import com.calbedor.cms.process.engine.FlowDoc;
import com.calbedor.components.gkml.sqgk.persistent.ApplyForm;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;

import java.util.HashMap;
import java.util.Map;

/**
 * 流程服务辅助
 */
public class WCMApplyFormProcessServiceHelper {

    /**
     * Set from ConfigServer.getServer on the first getConfigServer call and reused after that; it
     * is public, so it can also be assigned directly.
     */
    public static ConfigServer m_oConfigServer = null;

    public static ConfigServer getConfigServer() {
        if (m_oConfigServer == null) {
            m_oConfigServer = ConfigServer.getServer();
        }
        return m_oConfigServer;
    }
    public static Flow getFlow() throws WCMException{
    	   // Reads APPLYFORM_FLOWNAME with a built-in default name; an empty value is an error.
    	   String flowName = getConfigServer().getSysConfigValue(
                   "APPLYFORM_FLOWNAME","依申请公开流程");

           if (CMyString.isEmpty(flowName)) {
               throw new WCMException("系统中未给依申请公开配置工作流Name.请在系统配置中增加APPLYFORM_FLOWNAME"
                       + "的配置.");
           }
           // Flows are opened with a null user and a FlowName=? bound filter. The first match is
           // returned, or null when no flow has that name.
           Flows flows = Flows.createNewInstance(null);
           WCMFilter filter = new WCMFilter("", "FlowName=?", "");
           filter.addSearchValues(0, flowName);
           flows.open(filter);
           if (flows.size()>0) {
               return 	(Flow)flows.getAt(0);
           }

           return null;
    }
    /**
     * 启动内容流程
     *
     * @param wcmlogin
     *            指定流程的启动者
     * @param content
     *            指定与之绑定的流程内容
     * @param oCntxt
     *            请求上下文,DefaultFlowModal(缺省为true)为true时按流程节点的缺省配置启动,否则不支持
     * @exception WCMException
     *                启动过程失败
     */
    public static void startApplyFormInFlow(User wcmlogin,
            ApplyForm content, MethodContext oCntxt) throws WCMException {
        // 启动流程
        IFlowServer server = (IFlowServer) DreamFactory
                .createObjectById("IFlowServer");

        IFlowContent flowcontent = FlowContentFactory.makeFlowContent(content);

        FlowContext fcntxt = null; // 启动上下文

        // DefaultFlowModal缺省为true,此时采用流程节点的缺省设置
        int bDefaultFlowModal = oCntxt.getValue("DefaultFlowModal", true ) ? 1 : 0;
        if (bDefaultFlowModal == 1) {
            // 内容没有所属流程则不启动流程
            if (flowcontent.getOwnerFlow() == null) {
                return;
            }
            fcntxt = new FlowContext(wcmlogin, flowcontent);
            fcntxt.setPostDesc("系统根据栏目工作流配置自动驱动流转！");
        } else {
            throw new WCMException("Not Implement!");
        }

        server.submitTo(fcntxt);
    }

    /**
     * 启动流程
     *
     * @param wcmlogin
     *            启动者
     * @param content
     *            指定与之绑定的流程内容
     * @param bStartInFlowEngine
     *            为true时按流程节点的缺省配置启动流程,为false时不支持
     * @exception WCMException
     */
    public static void startApplyFormInFlow( User wcmlogin, ApplyForm content,
            boolean bStartInFlowEngine) throws WCMException {
        if (!bStartInFlowEngine) {
            throw new WCMException("Not Implement!");
        }
        // An empty map makes the map overload take its default branch, the same path as
        // DefaultFlowModal=true.
        startApplyFormInFlow(wcmlogin, content, new HashMap(0));
    }

    /**
     * 启动流程内容
     *
     * @param wcmlogin
     *            启动者
     * @param content
     *            指定与之绑定的流程内容
     * @param oFCParams
     *            指定流程启动的参数,为空时按流程节点的缺省配置启动
     * @exception WCMException
     *                失败
     */
    public static void startApplyFormInFlow(com.calbedor.cms.auth.persistent.User wcmlogin,
            ApplyForm content, Map oFCParams) throws WCMException {
        // 启动流程
        IFlowServer server = (IFlowServer) DreamFactory
                .createObjectById("IFlowServer");

        IFlowContent flowcontent = FlowContentFactory.makeFlowContent(content);

        FlowContext fcntxt = null; // 启动上下文

        // A null or empty map uses the node defaults; any entries at all switch to
        // createFlowContextFrom, which requires ToUserIds.
        if (oFCParams == null || oFCParams.size() == 0) {
            // 内容没有所属流程则不启动流程
            if (flowcontent.getOwnerFlow() == null) {
                return;
            }
            fcntxt = new FlowContext(wcmlogin, flowcontent);
            fcntxt.setPostDesc("系统根据栏目工作流配置自动驱动流转！");
        } else {
            fcntxt = createFlowContextFrom(oFCParams, wcmlogin, flowcontent);
        }

        server.submitTo(fcntxt);
    }

    private static FlowContext createFlowContextFrom(Map map,
            User wcmlogin, IFlowContent flowcontent) throws WCMException {
        FlowContext oFCntxt = null;

        // 指定下一节点的处理人
        String toUserIds = (String) map.get("ToUserIds");
        // A null or empty ToUserIds is rejected before any context is built.
        if (toUserIds == null || toUserIds.length() == 0) {
            throw new WCMException("没有指定文档流转的处理人员！");
        }
        // Resolves the id string with a null user, then makes the starter both current and posting
        // user. PostDesc and NotifyTypes are null when the map lacks them.
        Users tousers = Users.findByIds(null, toUserIds);
        oFCntxt = new FlowContext(wcmlogin, flowcontent);
        oFCntxt.setCurrUser(wcmlogin);
        oFCntxt.setPostUser(wcmlogin);
        oFCntxt.setPostDesc((String) map.get("PostDesc"));
        oFCntxt.setToUsers(tousers);
        oFCntxt.setNotifyTypes((String) map.get("NotifyTypes"));
        return oFCntxt;
    }


    /**
     * <br>
     * 功能简述:校验当前用户是否具有流程操作权限 <br>
     * 功能详细描述: <br>
     * 输入参数: <br>
     * 返回类型:
     *
     * @param oPubUser
     * @param oDoc
     * @param pnFlowDocId
     * @param pnOperation
     * @param psOperationTitle
     * @throws WCMException
     */
    public static void validateWorkFlowRight(User oPubUser, BaseObj oDoc, int pnFlowDocId, int pnOperation,
            String psOperationTitle) throws WCMException {
        //取得当前文档对象流转对象
        FlowDoc flowdoc = FlowDoc.findById(pnFlowDocId);
        if (flowdoc == null) {
            throw new WCMException(200006, "指定的轨迹不存在！[FlowDocId=" + pnFlowDocId + "]");
        }
        if (oDoc == null) {
            throw new WCMException(200006, "指定的内容不存在！[FlowDocId=" + pnFlowDocId + "]");
        }

        // The flow record must point at the same content type and id as oDoc, so a record cannot
        // be used with other content.
        if ((flowdoc.getContentType() != oDoc.getWCMType())
                || (flowdoc.getContentId() != oDoc.getId())) {
            throw new WCMException("您是搞鬼，那是不可能的！");
        }

        // 流程流转状态为己处理后不能在处理了.
        if ((flowdoc.getToUserId() != oPubUser.getId())) {

            if (pnOperation >= 0) {
                throw new WCMException("事务已经被处理,您不能再进行【"
                        + psOperationTitle + "】操作");
            } else {
                // 否则当前用户必须是该事务的发送者
                if (!flowdoc.getPostUserName().equals(oPubUser.getName())) {
                    throw new WCMException("这个事务不是您处理的！["
                            + flowdoc.getToUserId() + "]");
                }
            }
        }

        // 取得当前节点.
        FlowNode oNode = flowdoc.getNode();
        // A record whose node cannot be loaded fails with code 200006.
        if (oNode == null) {
            throw new WCMException(200006, "指定的节点不存在！[NodeId=" + flowdoc.getNodeId() + "]");
        }
        // 开始节点且内容创建者即处理人时不再校验操作权限
        try {
            // At a start node whose handler names equal the content's CRUSER (ignoring case), the
            // operation check is skipped. An exception here is printed and the check below still
            // runs.
            if (oNode.isStartNode() && oDoc.getPropertyAsString("CRUSER").equalsIgnoreCase(flowdoc.getToUserNames())) {
                return;
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        // 判断节点是否允许进行该操作
        if ((pnOperation >= 0) && (!oNode.isCanDoWithDoc(pnOperation))) {
            throw new WCMException(1002, "您不能进行[" + psOperationTitle + "]操作！");
        }
    }
}
