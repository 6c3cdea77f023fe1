package com.calbedor.cms.process.engine;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.process.IFlowContent;
import com.calbedor.cms.process.definition.FlowNode;
import com.calbedor.cms.process.definition.FlowNodeBranch;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

import org.apache.log4j.Logger;

/**
 * Parameter holder for a single flow transition; validate fills in defaults before the transition
 * is used.
 */
public class FlowParamers{
    /** Log */
    private static Logger logger = Logger.getLogger(FlowParamers.class);
    
    /**呈送人*/
    private User m_oPostUser = null;
    /**处理人列表*/
    private Users m_oToUsers = null;
    /**通知方式*/
    private int m_nNotifyType = -1;
    /**审批意见*/
    private String m_sOpinion = null;
    /**下一节点*/
    private FlowNode m_oNextNode = null;
    /**前一节点*/
    private FlowNode m_oPreNode = null;
    /**流转方向*/
    private int m_iDirection = 1;
    /**内容*/
    private IFlowContent m_oFlowContent = null;
    
    /** 分支 */
    private FlowNodeBranch m_oBranch = null;

    /** 当前处理的工作流文档 */
    private FlowDoc m_oCurrFlowDoc = null;
    
    public FlowParamers(){}

    /**
     * 取得成员属性 "FlowContent" 的值
     * @return FlowContent
     */
    public IFlowContent getFlowContent()
    {
        return m_oFlowContent;
    }
    /**
     * 设置成员属性 "FlowContent" 的值
     * @param flowContent The FlowContent to set.
     * @throws WCMException 
     */
    public void setFlowContent(IFlowContent flowContent)
        throws WCMException
    {
        // A null content is rejected here, but the id-based setter below stores whatever the
        // helper returns.
        if (flowContent == null)
        {
            throw new WCMException(I18NMessage.get(FlowParamers.class, "FlowParamers.label1"
            		, "没有指定内容对象！"));
        }
        m_oFlowContent = flowContent;
    }
    /**
     * 设置成员属性 "FlowContent" 的值
     * @param objType 内容对象的类型
     * @param objId 内容对象的id
     * @throws WCMException
     */
    public void setFlowContent(int objType,int objId) throws WCMException{
        m_oFlowContent = FlowContentHelper.createFlowContent(objType, objId);
    }
    /**
     * 取得成员属性 "NextNode" 的值
     * @return FlowNode
     */
    public FlowNode getNextNode()
    {
        return m_oNextNode;
    }
    /**
     * 设置成员属性 "NextNode" 的值
     * @param nextNode - 下一节点
     * @throws WCMException 
     */
    public void setNextNode(FlowNode nextNode) throws WCMException
    {
        if (nextNode == null)
        {
            throw new WCMException(I18NMessage.get(FlowParamers.class, "FlowParamers.label2"
            		, "没有指定下一个节点"));
        }
        m_oNextNode = nextNode;
    }
    /**
     * 设置成员属性 "NextNode" 的值
     * @param nextNodeId
     * @throws WCMException
     */
    public void setNextNode(int nextNodeId) throws WCMException{
        // An id with no matching node is rejected through the null check of the object setter.
        this.setNextNode(FlowNode.findById(nextNodeId));
    }
    /**
     * 取得成员属性 "PreNode" 的值
     * @return FlowNode
     */
    public FlowNode getPreNode()
    {
        return m_oPreNode;
    }
    /**
     * 设置成员属性 "PreNode" 的值
     * @param preNode The PreNode to set.
     * @throws WCMException 
     */
    public void setPreNode(FlowNode preNode) throws WCMException
    {
        if (preNode == null)
        {
            throw new WCMException(I18NMessage.get(FlowParamers.class, "FlowParamers.label3"
            		, "没有指定前一个节点"));
        }
        m_oPreNode = preNode;
    }
    /**
     * 设置成员属性 "PreNode" 的值
     * @param preNodeId
     * @throws WCMException
     */
    public void setPreNode(int preNodeId) throws WCMException{
        this.setPreNode(FlowNode.findById(preNodeId));
    }
    /**
     * 取得成员属性 "Direction" 的值
     * @return Direction
     */
    public int getDirection()
    {
        return m_iDirection;
    }
    /**
     * 设置成员属性 "Direction" 的值，只接受1或2
     * @param direction The Direction to set.
     */
    public void setDirection(int direction)
    {
        // Any value other than 1 or 2 is silently ignored, keeping the previous direction (default
        // 1).
        if (direction == 1 || direction == 2)
            m_iDirection = direction;
    }
    /**
     * 取得成员属性 "ToUsers" 的值
     * @return ToUsers
     */
    public Users getToUsers()
    {
        //如果toUsers为空，则找寻下一节点中的默认处理人
        if(m_oToUsers == null || m_oToUsers.isEmpty()){
            // An empty list is filled from the next node's operators; if no next node is set yet
            // the error is only logged and null or the empty list is returned.
            try{
                m_oToUsers = m_oNextNode.getOperUsers(User.getSystem(),true);
            }catch(Exception e){
                logger.error(I18NMessage.get(FlowParamers.class, "FlowParamers.label4"
                		, "获取处理用户失败！"),e);
            }
        }
        return m_oToUsers;
    }
    /**
     * 设置成员属性 "ToUsers" 的值
     * @param toUsers The ToUsers to set.
     */
    public void setToUsers(Users toUsers)
    {
        m_oToUsers = toUsers;
    }
    
    /**
     * 设置成员属性 "ToUsers" 属性的值(用户ID的以逗号分隔的字符串)
     * @param ids
     * @throws WCMException
     */
    public void setToUsers(String ids) throws WCMException{
        this.setToUsers(Users.findByIds(User.getSystem(),ids));
    }
    /**
     * 取得成员属性 "NotifyType" 的值
     * @return NotifyType
     */
    public int getNotifyType()
    {
        return m_nNotifyType;
    }
    /**
     * 设置成员属性 "NotifyType" 的值
     * @param notifyType The NotifyType to set.
     */
    public void setNotifyType(int notifyType)
    {
        m_nNotifyType = notifyType;
    }
    /**
     * 取得成员属性 "Opinion" 的值
     * @return Opinion
     */
    public String getOpinion()
    {
        return m_sOpinion;
    }
    /**
     * 设置成员属性 "Opinion" 的值
     * @param opinion The Opinion to set.
     */
    public void setOpinion(String opinion)
    {
        m_sOpinion = opinion;
    }
    /**
     * 取得成员属性 "PostUser" 的值
     * @return PostUser
     */
    public User getPostUser()
    {
        return m_oPostUser;
    }
    /**
     * 设置成员属性 "PostUser" 的值
     * @param postUser The PostUser to set.
     */
    public void setPostUser(User postUser)
    {
        m_oPostUser = postUser;
    }
    /**
     * 检查各项参数容量是否合法
     * 当有错误产生时，抛出一个异常
     * @throws WCMException
     */
    public void validate() throws WCMException{
        
        if(m_oFlowContent == null){
            throw new WCMException(I18NMessage.get(FlowParamers.class, "FlowParamers.label5"
            		, "没有指定处理的内容！"));
        }
        if(m_oPostUser == null){
            throw new WCMException(I18NMessage.get(FlowParamers.class, "FlowParamers.label6"
            		, "没有指定呈送者！"));
        }
        //下一节点与前一节点与处理人
        if(m_oNextNode == null){
            throw new WCMException(I18NMessage.get(FlowParamers.class, "FlowParamers.label7"
            		, "没有指定下一个节点！"));
        }
        // 下一节点为开始节点时，前一节点可以为空
        if (!m_oNextNode.isStartNode() && m_oPreNode == null)
        {
            throw new WCMException(I18NMessage.get(FlowParamers.class, "FlowParamers.label8"
            		, "没有指定前一个节点！"));
        }
        //用户列表
        if(m_oToUsers == null || m_oToUsers.isEmpty()){
            // Defaults to the next node's operators, resolved for the poster.
            m_oToUsers = m_oNextNode.getOperUsers(m_oPostUser,true);
        }
        //如果有"第一次自己处理"或者是“此类节点为结束节点”，需要将内容的创建者加入
        if(m_oNextNode.isToFirst() || m_oNextNode.isEndNode())
            m_oToUsers.addElement(m_oFlowContent.getCrUser());
        
        //当通知方式为-1时，直接从分支中取出
        if(m_nNotifyType == -1 && m_oPreNode != null){
            // This local shadows the field, so the branch found here is not cached for getBranch.
            FlowNodeBranch m_oBranch = m_oPreNode.getBranchTo(User.getSystem(),m_oNextNode);
            if(m_oBranch != null)
                m_nNotifyType = m_oBranch.getNotify();
        }
    }

	/**
	 * 得到分支
	 * 
	 * @return
	 * @throws WCMException
	 */
	public FlowNodeBranch getBranch() throws WCMException
	{
		if (m_oBranch != null)
		{
			return m_oBranch;
		}
		// Without a previous node there is no branch; a null result is not cached, so it is looked
		// up again on the next call.
		if (this.getPreNode() == null)
		{
			return null;
		}
		m_oBranch = getPreNode().getBranchTo(User.getSystem(), this.getNextNode());
		return m_oBranch;
	}

	/**
	 * @param oBranch set branch
	 */
	protected void setBranch(FlowNodeBranch oBranch)
	{
		m_oBranch = oBranch;
	}

	/**
	 * 取得成员属性 "CurrFlowDoc" 的值
	 * 
	 * @return CurrFlowDoc
	 */
	public FlowDoc getCurrFlowDoc()
	{
		return m_oCurrFlowDoc;
	}
	/**
	 * 设置成员属性 "CurrFlowDoc" 的值
	 * 
	 * @param currFlowDoc
	 *            The CurrFlowDoc to set.
	 */
	public void setCurrFlowDoc(FlowDoc currFlowDoc)
	{
		m_oCurrFlowDoc = currFlowDoc;
	}

}
