/*
 * Carries the state of one workflow transition: the acting and posting users, the content, its
 * flow, the current and next nodes, the branch between them, the notify types and the serial
 * numbers. The two argument-taking constructors prepare a first transition by placing the context
 * at the flow's start node and taking the next node from that node's first branch. Most other
 * values are computed lazily on the first get and cached in their fields. getBranch needs
 * getCurrNode and the next node, getNotifyTypes needs getBranch, and serial numbers need either a
 * current FlowDoc, the starting flag or the content.
 */
package com.calbedor.cms.process.engine;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.process.IFlowContent;
import com.calbedor.cms.process.definition.Flow;
import com.calbedor.cms.process.definition.FlowNode;
import com.calbedor.cms.process.definition.FlowNodeBranch;
import com.calbedor.cms.process.definition.FlowNodeBranchs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FlowContext
{
	/* 控制和执行数据 */
	private boolean m_bFromRule             = false;
	/**
	 * -1 marks the serial number as not yet computed, so a -1 passed to setSerialNum is also
	 * treated as unset and recomputed on the next get.
	 */
	private long 	m_nSerialNum            = -1;
	private long 	m_nBranchSerialNum		= -1;
	private FlowDoc m_oCurrFlowDoc          = null;
	
	/* 输入数据 */
	private User 	m_oPostUser             = null;
	/**
	 * Stays null at start unless the caller supplies a non-empty Users.
	 */
	private Users	m_oToUsers              = null;	
	private String  m_sPostDesc				= null;
	private FlowNode m_oNextNode			= null;
	private User    m_oCurrUser				= null;
	private Flow    m_oCurrFlow				= null;
	/**
	 * Only initFlowStartContext sets this to true, and there is no setter, so the default
	 * constructor always leaves it false.
	 */
	private boolean m_bIsStarting			= false;	
	
	/* 输出数据 */
	private IFlowContent m_oFlowContent			= null;
	private FlowNodeBranch m_oBranch			= null;
	private FlowNode m_oCurrNode				= null;
	private String m_sNotifyTypes				= null;

	/* 辅助数据 */
	private Map     m_hProperties           = new HashMap();

	/**
	 * 构造函数
	 */
	public FlowContext()
	{
	}

	/**
	 * 构造函数 用来开始一个流转，将生成业务轨迹前的数据准备好。
	 * 
	 * @param oCurrUser
	 *            当前操作的用户
	 * @param oContent
	 *            当前要进行流转的内容
	 * @throws WCMException
	 *             内容或用户为空、内容没有工作流属性、开始节点没有分支时
	 */
	public FlowContext(User oCurrUser, IFlowContent oContent, String sPostDesc, Users oToUsers, Flow oFlow) throws WCMException
	{
		// Validates the inputs and prepares the start of a flow, throwing before the context is
		// usable if content, user, flow or start branch is missing.
		initFlowStartContext(oCurrUser, oContent, sPostDesc, oToUsers, oFlow);
	}

	/**
	 * 构造函数
	 */
	public FlowContext(User oCurrUser, IFlowContent oContent) throws WCMException
	{
		// Passes null for the description, target users and flow, so the flow is taken from the
		// content.
		initFlowStartContext(oCurrUser, oContent, null, null, null);
	}
	
	/**
	 * 为开始流程创建上下文
	 * @param oCurrUser
	 * @param oContent
	 * @param sPostDesc
	 * @param oToUsers
	 * @param oFlow
	 * @throws WCMException
	 */
	private void initFlowStartContext(User oCurrUser, IFlowContent oContent, String sPostDesc, Users oToUsers, Flow oFlow) throws WCMException
	{
		// 对象不能为空...
		if (oContent == null)
		{
			throw new WCMException(10, I18NMessage.get(FlowContext.class, "FlowContext.label1", "没有指定待流转的内容"));
		}
		m_oFlowContent = oContent;
		
		// 用户不能为空...
		if (oCurrUser == null)
		{
			throw new WCMException(10, I18NMessage.get(FlowContext.class, "FlowContext.label2", "没有指定当前用户"));
		}
		m_oCurrUser = oCurrUser;
		// The poster defaults to the acting user, and setPostUser can replace it later.
		m_oPostUser = m_oCurrUser;
		// 判断是为第一次流转
		m_bIsStarting = true;
		// 流转意见
		m_sPostDesc = sPostDesc;
		// 根据内容获取流程
		if (oFlow == null)
		{
			// When no flow is supplied the content must own one, or construction fails.
			m_oCurrFlow = oContent.getOwnerFlow();
			if (m_oCurrFlow == null)
			{
				throw new WCMException(10, I18NMessage.get(FlowContext.class, "FlowContext.label3", "指定的内容[") + m_oFlowContent.getInfo() + I18NMessage.get(FlowContext.class, "FlowContext.label4", "]没有工作流属性"));
			}
		}
		else
		{
			m_oCurrFlow = oFlow;
		}
		// 起始节点
		
		m_oCurrNode = m_oCurrFlow.getStartNode();
		
		// The start node must have at least one branch because the next node is derived from it.
		FlowNodeBranchs oFlowBranchs = m_oCurrNode.getBranchs(null);
		if (oFlowBranchs == null || oFlowBranchs.isEmpty())
		{
			throw new WCMException(I18NMessage.get(FlowContext.class, "FlowContext.label5", "工作流设计得有问题，开始节点没有分支！"));
		}
		// Only the first branch is used at start, and any further branches of the start node are
		// ignored here.
		FlowNodeBranch oBranch = (FlowNodeBranch) oFlowBranchs.getAt(0);
		m_oNextNode = oBranch.getNextNode(null);
		
		// An empty Users is not stored, so callers only need a null check to know whether targets
		// were chosen.
		if (oToUsers != null && !oToUsers.isEmpty())
		{
			m_oToUsers = oToUsers;
		}
	}
	
	
	// --------------------------------------------------
	/**
	 * 得到当前正在处理的FlowDoc
	 * 
	 * @return FlowDoc
	 */
	public FlowDoc getCurrFlowDoc()
	{
		return m_oCurrFlowDoc;
	}

	/**
	 * 设置当前正在处理的FlowDoc
	 * 
	 * @param oCurrFlowDoc
	 *            FlowDoc
	 */
	public void setCurrFlowDoc(FlowDoc oCurrFlowDoc)
	{
		this.m_oCurrFlowDoc = oCurrFlowDoc;
	}

	/**
	 * 得到当前处理意见的发布用户
	 * 
	 * @return User
	 */
	public User getPostUser()
	{
		return m_oPostUser;
	}

	/**
	 * 设置当前处理意见的发布用户
	 * 
	 * @param oPostUser
	 *            User
	 */
	public void setPostUser(User oPostUser)
	{
		this.m_oPostUser = oPostUser;
	}

	/**
	 * 返回用户选择的下一个流程分支所走到的当前处理者（用于跳转）
	 * 
	 * @return Users
	 */
	public Users getToUsers()
	{
		return m_oToUsers;
	}

	/**
	 * 设置用户选择的下一个流程分支所走到的当前处理者（用于跳转）
	 * 
	 * @param oToUsers
	 *            Users
	 */
	public void setToUsers(Users oToUsers)
	{
		this.m_oToUsers = oToUsers;
	}

	/**
	 * 得到当前处理者发表的处理意见
	 * 
	 * @return String
	 */
	public String getPostDesc()
	{
		return m_sPostDesc;
	}

	/**
	 * 设置当前处理者发表的处理意见
	 * 
	 * @param sPostDesc
	 *            String
	 */
	public void setPostDesc(String sPostDesc)
	{
		this.m_sPostDesc = sPostDesc;
	}

	/**
	 * 校验上下文
	 * 
	 * @throws WCMException
	 *             工作流流转中提供的上下文数据不完整时
	 */
	public void validate() throws WCMException
	{
		// A starting context has no FlowDoc until setCurrFlowDoc is called, so validate fails for
		// it until then.
		if (m_oCurrUser == null)
		{
			throw new WCMException(10, I18NMessage.get(FlowContext.class, "FlowContext.label6", "没有指定当前操作用户"));
		}
		if (m_oPostUser == null)
		{
			throw new WCMException(10, I18NMessage.get(FlowContext.class, "FlowContext.label7", "没有指定当前处理人"));
		}
		if (m_oCurrFlowDoc == null)
		{
			throw new WCMException(10, I18NMessage.get(FlowContext.class, "FlowContext.label8", "没有指定当前处理的轨迹"));
		}
	}

	/**
	 * 返回用户选择的流程节点
	 * 
	 * @return FlowNode
	 */
	public FlowNode getNextNode()
	{
		return m_oNextNode;
	}

	/**
	 * 设置当用户选择的流程节点
	 * 
	 * @param oNextNode
	 *            FlowNode
	 */
	public void setNextNode(FlowNode oNextNode)
	{
		this.m_oNextNode = oNextNode;
	}

	/**
	 * 返回当前正在操作的用户...
	 * 
	 * @return User
	 */
	public User getCurrUser()
	{
		return m_oCurrUser;
	}

	/**
	 * 设置设置当前正在操作的用户...
	 * 
	 * @param oCurrUser
	 *            User
	 */
	public void setCurrUser(User oCurrUser)
	{
		this.m_oCurrUser = oCurrUser;
	}

	/**
	 * 判断是否是第一次流转
	 * 
	 * @return boolean
	 */
	public boolean isStarting()
	{
		return m_bIsStarting;
	}

	/**
	 * 取流转模式，在第一次进入流程时，流转模式默认为0
	 * 
	 * @return int
	 */
	public int getWorkModal()
	{
		// A non-starting context must have a FlowDoc set, or this dereferences null.
		if (isStarting())
		{
			return 0;
		}
		else
		{
			return m_oCurrFlowDoc.getWorkModal();
		}
	}

	public IFlowContent getFlowContent() throws WCMException
	{
		if (this.m_oFlowContent == null)
		{
			// Falls back to the FlowDoc's content, which requires a FlowDoc when no content was
			// set.
			this.m_oFlowContent = this.m_oCurrFlowDoc.getFlowContent();
		}
		return m_oFlowContent;
	}

	public void setFlowContent(IFlowContent oContentObject)
	{
		this.m_oFlowContent = oContentObject;
	}

	/**
	 * 得到本流转过程中的出通知的类型
	 * 
	 * @return String
	 */
	public String getNotifyTypes() throws WCMException
	{
		// An empty value is recomputed on every call until a branch supplies a non-empty one.
		if (CMyString.isEmpty(m_sNotifyTypes))
		{
			if (this.getCurrNode() == null) 
			{
				return null;
			}
			else if (this.m_oNextNode == null) 
			{
				return null;
			}
			if (this.getBranch() != null)
			{
				// Reads the field that getBranch has just filled or confirmed.
				this.m_sNotifyTypes = m_oBranch.getNotifyTypes();
			}
		}
		return m_sNotifyTypes;
	}

	public FlowNode getCurrNode() throws WCMException
	{
		if (this.m_oCurrNode == null)
		{
			// Without a FlowDoc the start node of the current flow is used, so a context from the
			// default constructor needs a flow or a FlowDoc first.
			if (m_oCurrFlowDoc == null)
			{
				this.m_oCurrNode = m_oCurrFlow.getStartNode();
			}
			else
			{
				this.m_oCurrNode = this.m_oCurrFlowDoc.getNode();
			}
		}
		return this.m_oCurrNode;
	}
	
	public void setCurrNode(FlowNode oCurrNode)
	{
		this.m_oCurrNode = oCurrNode;
	}
	
	/**
	 * 设置本流转过程中的出通知的类型
	 * 
	 * @param sNotifyTypes
	 *            String
	 */
	public void setNotifyTypes(String sNotifyTypes)
	{
		this.m_sNotifyTypes = sNotifyTypes;
	}

	/**
	 * 得到工作流的分支
	 * 
	 * @return FlowNodeBranch
	 */
	public FlowNodeBranch getBranch() throws WCMException
	{
		FlowNode oFlowNode = getCurrNode();
		if (oFlowNode == null)
		{
			return null;
		}
		if (m_oBranch == null)
		{
			// The branch is cached once found, so a later setNextNode does not change the branch
			// returned here.
			m_oBranch = oFlowNode.getBranchTo(null,m_oNextNode);
		}
		return m_oBranch;
	}

	/**
	 * 得到当前工作轨迹的流水号
	 * 
	 * @return long
	 */
	public long getSerialNum() throws WCMException
	{
		// A FlowDoc's serial wins, a starting context uses the current time in milliseconds, and
		// any other context takes the highest SerialNum stored for the content's type and id.
		if (m_nSerialNum == -1)
		{
			if (m_oCurrFlowDoc == null)
			{
				if (isStarting())
				{
					m_nSerialNum = System.currentTimeMillis();
				}
				else
				{
					ArrayList<Long> oParamList = new ArrayList<Long>(2);
					// The type and id fill the two placeholders of the query in that order.
					oParamList.add(new Long(getFlowContent().getType()));
					oParamList.add(new Long(getFlowContent().getId()));
					DBManager oDBM = DBManager.getDBManager();
					String strSQL = "select max(SerialNum) from WCMFlowDoc where ObjType=? and ObjId=?";
					// The current time is passed as the third argument alongside the query and its
					// parameters.
					m_nSerialNum = oDBM.sqlExecuteQuery(strSQL, oParamList, System.currentTimeMillis());
				}
			}
			else
			{
				this.m_nSerialNum = m_oCurrFlowDoc.getSerialNum();
			}
		}
		return m_nSerialNum;
	}

	/**
	 * 设置当前工作轨迹的流水号
	 * 
	 * @param nSerialNum
	 *            long
	 */
	public void setSerialNum(long nSerialNum)
	{
		this.m_nSerialNum = nSerialNum;
	}

	/**
	 * 得到当前工作分支轨迹的流水号
	 * 
	 * @return long
	 */
	public long getBranchSerialNum() throws WCMException
	{
		// Follows the same order as getSerialNum but reads BranchSerialNum, and since there is no
		// setter the -1 sentinel is only replaced here.
		if (m_nBranchSerialNum == -1)
		{
			if (m_oCurrFlowDoc == null)
			{
				if (isStarting())
				{
					m_nBranchSerialNum = System.currentTimeMillis();
				}
				else
				{
					ArrayList<Long> oParamList = new ArrayList<Long>(2);
					oParamList.add(new Long(getFlowContent().getType()));
					oParamList.add(new Long(getFlowContent().getId()));
					DBManager oDBM = DBManager.getDBManager();
					String strSQL = "select max(BranchSerialNum) from WCMFlowDoc where ObjType=? and ObjId=?";
					m_nBranchSerialNum = oDBM.sqlExecuteQuery(strSQL, oParamList, System.currentTimeMillis());
				}
			}
			else
			{
				this.m_nBranchSerialNum = m_oCurrFlowDoc.getBranchSerialNum();
			}
		}
		return m_nBranchSerialNum;
	}

	public Flow getCurrFlow()
	{
		return this.m_oCurrFlow;
	}
	
	public boolean isFromRule()
	{
		return this.m_bFromRule;
	}
	
	public void setFromRule(boolean bRule)
	{
		this.m_bFromRule = bRule;
	}
	
	/**
	 * Keys are upper-cased, so setProperty("status", v) followed by getProperty("Status") returns
	 * v, and a null name throws NullPointerException.
	 */
	public void setProperty(String sName,Object oValue)
	{
		m_hProperties.put(sName.toUpperCase(),oValue);
	}
	
	public Object getProperty(String sName)
	{
		return m_hProperties.get(sName.toUpperCase());
	}
	
}
