/*
 * Works out, for one flow doc, who handles the next step, who has already handled it, which status
 * change applies and which notification types to use. All of this is computed once by makeInfo
 * inside the constructor. Docs with work modal 1 are answered first, from their sibling docs or,
 * on resubmit, from worked child docs. Otherwise the next node is either the doc's previous node
 * (flag 2) or the given node ID, and the branch from the current node supplies the status and
 * notify types. Handlers come from the node's ToUsersCreator config when one is set and found,
 * else from the node's operator users.
 */
package com.calbedor.cms.process.engine;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.process.config.FlowConfigServer;
import com.calbedor.cms.process.config.ToUsersCreatorConfig;
import com.calbedor.cms.process.definition.FlowNode;
import com.calbedor.cms.process.definition.FlowNodeBranch;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

import org.apache.log4j.Logger;

public class FlowNextBranchInfo
{
    /** 日志 */
    private static Logger logger = Logger.getLogger(FlowNextBranchInfo.class);

    // FlowDoc
    private FlowDoc m_oCurrFlowDoc = null;

    // 当前用户
    private User m_currUser = null;

    // 下一处理节点
    private int m_nNextNodeId = 0;

    // 下一步的处理用户
    private Users m_oToUsers = null;

    // 已经处理过的用户
    private Users m_oUsersPassed = null;

    // 通知方式
    private String m_sNotifyTypes = null;

    /** 改变状态 */
    private Status m_oChangeStatus = null;

    /** 流程配置文件管理器 */
    private FlowConfigServer m_oFlowConfigServer = null;

    /** 当前流程上下文 */
    private FlowContext m_oCurrFlowContext = null;

    /** 是否重回 */
    private boolean m_bResubmit = false;

    /** 返回的授权用户组 */
    private Group m_oGroupRange = null;

    public FlowNextBranchInfo(User currUser, FlowDoc flowDoc, int nNextNodeId,
            boolean bResubmit) throws WCMException
    {
        // 保存是否是重回标志
        m_bResubmit = bResubmit;

        // The resubmit flag, doc, node ID and user must all be stored before makeInfo runs,
        // because makeInfo reads every one of them. A failure to create the config server is only
        // logged, so construction goes on with that field left null.
        try
        {
            m_oFlowConfigServer = (FlowConfigServer) DreamFactory
                    .createObjectById("FlowConfigServer");
        } catch (Throwable e)
        {
            logger.error(I18NMessage.get(FlowNextBranchInfo.class, "FlowNextBranchInfo.label1"
                    , "创建配置服务器失败！"), e);
        }
        
        // 保存工作流实例对象
        m_oCurrFlowDoc = flowDoc;
        // 保存指定的下一节点
        m_nNextNodeId = nNextNodeId;
        // 保存当前用户
        m_currUser = currUser;
        // 生成信息
        makeInfo();
    }

    /**
     * 计算下一步的处理人、已处理用户、改变状态和通知方式
     */
    private void makeInfo() throws WCMException
    {
        // Work modal 1 is handled first. Its resubmit case always returns inside this block; its
        // other case returns only while some sibling doc is still unworked.
        if (m_oCurrFlowDoc.getWorkModal() == 1)
        {
            if (m_bResubmit)
            {
                // 指定下一的节点
                FlowNode nextNode = m_oCurrFlowDoc.getNode();
                // 所有处理人
                m_oToUsers = getDealers(nextNode);
                // 已经审批用户
                WCMFilter f = new WCMFilter(
                        "",
                        "exists(select WCMFlowDoc.ToUserId from WCMFlowDoc where WCMFlowDoc.Worked=1 and WCMFlowDoc.ParentId=? and WCMFlowDoc.ToUserId=WCMUser.UserId)",
                        "");
                // Passed users are those whose IDs appear as ToUserId on worked docs whose
                // ParentId is this doc's ID.
                f.addSearchValues(m_oCurrFlowDoc.getId());
                m_oUsersPassed = Users.openWCMObjs(null, f);

                // 处理状态
                FlowNodeBranch branch = m_oCurrFlowDoc.getPreNode().getBranchTo(
                        m_currUser, nextNode);
                // Status and notify types come from the branch leading from the previous node to
                // this node, for the current user; with no branch they stay null.
                if (branch != null)
                {
                    m_oChangeStatus = branch.getStatus();
                    m_sNotifyTypes = branch.getNotifyTypes();
                }
                return;
            } else
            {
                // 查找相关的流程工单对象，查出其中的所有处理人
                WCMFilter f = new WCMFilter("", "ParentId=? and FlowDocId<>?", "");
                // Siblings share this doc's ParentId but exclude the doc itself. For example,
                // three siblings with one of them worked give one passed user and two pending
                // handlers.
                f.addSearchValues(m_oCurrFlowDoc.getParentId());
                f.addSearchValues(m_oCurrFlowDoc.getId());
                FlowDocs docs = FlowDocs.openWCMObjs(m_currUser, f);
                // 初始化成员
                m_oToUsers = new Users(m_currUser, docs.size(), 1);
                m_oUsersPassed = new Users(m_currUser, docs.size(), 1);

                // 依次查找未处理的用户
                FlowDoc doc = null;
                User dealer = null;
                for (int i = 0, length = docs.size(); i < length; i++)
                {
                    doc = (FlowDoc) docs.getAt(i);
                    // A missing doc or a missing handler is skipped rather than counted in either
                    // list.
                    if (doc == null)
                        continue;

                    dealer = doc.getToUser();
                    if (dealer == null)
                        continue;

                    if (doc.isWorked())
                    {
                        m_oUsersPassed.addElement(dealer);
                    } else
                    {
                        m_oToUsers.addElement(dealer);
                    }
                }

                // 如果当前节点的处理人不为空，直接退出
                if (!m_oToUsers.isEmpty())
                {
                    // Returning here leaves status and notify types null; the code goes on to
                    // compute a next node only when no sibling is still pending.
                    return;
                }
            }
        }

        // 之前有执行的节点
        FlowNode curNode = m_oCurrFlowDoc.getNode();
        FlowNode nextNode = null;
        // Flag 2 sends the doc back to its previous node instead of the requested node ID;
        // findNodeById throws if that ID has no node.
        if (m_oCurrFlowDoc.getFlag() == 2)
        {
            // 如果是反回流转，得到当前工作流实例的前一节点
            nextNode = m_oCurrFlowDoc.getPreNode();
        } else
        {
            // 指定下一的节点
            nextNode = findNodeById(m_nNextNodeId);
        }
        // 如果是重回，得到当前工作流实例的前一节点
        if (m_bResubmit)
        {
            // On resubmit the branch is looked up starting from the previous node rather than the
            // doc's current node.
            curNode = m_oCurrFlowDoc.getPreNode();
        }
        // 获得分支
        FlowNodeBranch branch = curNode.getBranchTo(m_currUser, nextNode);

        if (m_oCurrFlowDoc.getFlag() == 2) // 反回流转
        {
            // 处理人只是一个
            m_oToUsers = new Users(m_currUser, 1, 1);
            // 如果是反回流转，找到并设置真实的发文处理人（由其父工单的处理人转换）
            // 如果没有找到该真实的处理人，则以文档的呈送人来代替
            FlowDoc preFlowDoc = m_oCurrFlowDoc.getPreFlowDoc();
            // The last condition both tests and replaces preFlowDoc with its parent, so the else
            // branch reads the parent's handlers. Any missing link in that chain falls back to the
            // doc's post user as the single handler.
            if (preFlowDoc == null || preFlowDoc.getWorkModal() != 1
                    || preFlowDoc.getParentId() == 0
                    || (preFlowDoc = preFlowDoc.getParent()) == null)
            {
                m_oToUsers.addElement(m_oCurrFlowDoc.getPostUser());
            } else
            {
                m_oToUsers = preFlowDoc.getToUsers(null);
            }
        } else
        {
            // 所有的处理人
            m_oToUsers = getDealers(nextNode);
            // 获取返回的组
            m_oGroupRange = getRangedGroup(nextNode);
        }

        // A null branch leaves status and notify types unset, which is null on this path.
        if (branch != null)
        {
            // 处理状态
            m_oChangeStatus = branch.getStatus();

            // 通知方式
            m_sNotifyTypes = branch.getNotifyTypes();
        }
    }

    /**
     * 根据指定的节点ID，得到相应的节点对象
     * 
     * @param nodeId
     *            节点ID
     * @return FlowNode 节点对象
     * @throws WCMException
     *             节点未找到时抛出异常
     */
    private FlowNode findNodeById(int nodeId) throws WCMException
    {
        // Throws with the ID in the message instead of returning null, so makeInfo never receives
        // a null next node from here.
        FlowNode nextNode = FlowNode.findById(nodeId);
        if (nextNode == null)
        {
            throw new WCMException(I18NMessage.get(FlowNextBranchInfo.class, "FlowNextBranchInfo.label4"
            		, "没有找到指定的工作流节点！[ID=") + nodeId + "]");
        }
        return nextNode;
    }

    /**
     * 取得成员属性 "ChangeStatus" 的值
     * 
     * @return ChangeStatus
     */
    public Status getChangeStatus()
    {
        return m_oChangeStatus;
    }

    /**
     * 设置成员属性 "ChangeStatus" 的值
     * 
     * @param changeStatus
     *            The ChangeStatus to set.
     */
    public void setChangeStatus(Status changeStatus)
    {
        m_oChangeStatus = changeStatus;
    }

    /**
     * 取得成员属性 "ToUsers" 的值
     * 
     * @return ToUsers
     */
    public Users getToUsers()
    {
        return m_oToUsers;
    }

    /**
     * 设置成员属性 "ToUsers" 的值
     * 
     * @param toUsers
     *            The ToUsers to set.
     */
    public void setToUsers(Users toUsers)
    {
        m_oToUsers = toUsers;
    }

    /**
     * @return 取得成员属性 "NotifyTypes" 的值。
     */
    public String getNotifyTypes()
    {
        return m_sNotifyTypes;
    }

    /**
     * 设置成员属性 "NotifyTypes" 的值。
     * 
     * @param notifyTypes
     *            The notifyTypes to set.
     */
    public void setNotifyTypes(String notifyTypes)
    {
        this.m_sNotifyTypes = notifyTypes;
    }

    /**
     * 取得成员属性 "UsersPassed" 的值。
     * 
     * @return 取得成员属性 "UsersPassed" 的值。
     */
    public Users getUsersPassed()
    {
        return m_oUsersPassed;
    }

    /**
     * 获得所有处理人
     * 
     * @param nextNode
     *            - 下一个处理节点
     * @return 所有处理人
     */
    private Users getDealers(FlowNode nextNode) throws WCMException
    {
        // A null node yields an empty Users rather than an error.
        if (nextNode == null)
        {
            return new Users(null);
        }
        FlowContext context = getCurrFlowContext();
        // The shared context's next node is switched to the target while the creator config runs,
        // and is restored in finally. This keeps the earlier value even if the lookup throws.
        FlowNode preNode = context.getNextNode();
        context.setNextNode(nextNode);
        try
        {
            String config = nextNode.getPropertyAsString("ToUsersCreator");
            String params = nextNode.getPropertyAsString("ToUsersCreatorParams");
            // A named ToUsersCreator, together with its params, takes precedence when the config
            // server finds it. Otherwise, or when no name is set, the node's own operator users
            // are used.
            if (!CMyString.isEmpty(config))
            {
                ToUsersCreatorConfig cfg = m_oFlowConfigServer.getToUsersCreatorConfigByName(
                        config, params);
                if (cfg != null)
                {
                    return cfg.getToUsers(context);
                }
            }
            return nextNode.getOperUsers(null, true);
        } finally
        {
            context.setNextNode(preNode);
        }
    }

    private Group getRangedGroup(FlowNode nextNode) throws WCMException
    {
        if (nextNode == null)
        {
            return null;
        }
        Group m_oGroup = null;
        String config = nextNode.getPropertyAsString("ToUsersCreator");
        if (!CMyString.isEmpty(config))
        {
            // Looked up by name only, without the params that getDealers passes; with no creator
            // config the group range stays null.
            ToUsersCreatorConfig cfg = m_oFlowConfigServer.getToUsersCreatorConfigByName(config);
            if (cfg != null)
            {
                m_oGroup = cfg.getGroupRange(getCurrFlowContext());
            }
        }
        return m_oGroup;
    }

    /**
     * 返回当前流程上下文对象
     * 
     * @return FlowContext
     * @throws WCMException
     */
    public FlowContext getCurrFlowContext() throws WCMException
    {
        // Created once from the current user and the doc's flow content, then reused until
        // setCurrFlowContext replaces it.
        if (m_oCurrFlowContext == null)
        {
            m_oCurrFlowContext = new FlowContext(m_currUser, m_oCurrFlowDoc.getFlowContent());
        }
        return m_oCurrFlowContext;
    }

    public void setCurrFlowContext(FlowContext currFlowContext)
    {
        this.m_oCurrFlowContext = currFlowContext;
    }

    /**
     * @return Returns the resubmit.
     */
    public boolean isResubmit()
    {
        return m_bResubmit;
    }

    /**
     * @param resubmit
     *            The resubmit to set.
     */
    public void setResubmit(boolean resubmit)
    {
        this.m_bResubmit = resubmit;
    }

    /**
     * @return the groupRange
     */
    public Group getGroupRange()
    {
        return m_oGroupRange;
    }

    /**
     * @param groupRange
     *            the groupRange to set
     */
    public void setGroupRange(Group groupRange)
    {
        this.m_oGroupRange = groupRange;
    }
}
