package com.calbedor.cms.process;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.process.definition.Flow;
import com.calbedor.cms.process.definition.FlowNode;
import com.calbedor.cms.process.definition.FlowNodes;
import com.calbedor.cms.process.engine.ContentProcessInfo;
import com.calbedor.cms.process.engine.FlowContext;
import com.calbedor.cms.process.engine.FlowDoc;
import com.calbedor.cms.process.engine.FlowDocs;
import com.calbedor.infra.IServer;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CPager;

/**
 * 工作流服务接口，提供工作流流转和查询的操作。
 *
 */
public interface IFlowServer extends IServer {
	/**
	 * 提交工作流
	 *
	 * @param fcontext
	 *            流转上下文
	 * @return
	 * @throws WCMException
	 */
	public boolean submitTo(FlowContext fcontext) throws WCMException;

    /**
	 * 回退工作流
	 *
	 * @return
	 * @throws WCMException
	 */
	public boolean backTo(FlowContext flowcontext) throws WCMException;

	/**
	 * 拒绝工作流
	 *
	 * @return
	 * @throws WCMException
	 */
	public boolean refuse(FlowContext flowcontext) throws WCMException;


	/**
	 * 强制回收流程
	 *
	 * @return
	 * @throws WCMException
	 */
    public boolean forceEnd(FlowContext flowContext) throws WCMException;

	/**
	 * 重新提交工作流
	 *
	 * @return
	 * @throws WCMException
	 */
	public boolean resubmitTo(FlowContext fcontext) throws WCMException;

	/**
	 * 接收工作流
	 *
	 * @param flowcontext
	 * @return
	 * @throws WCMException
	 */
	public boolean doReceive(FlowContext flowcontext) throws WCMException;


	/**
	 * 签收工作流
	 *
	 * @param flowcontext
	 * @return
	 * @throws WCMException
	 */
	public boolean doAccept(FlowContext flowcontext) throws WCMException;

	/**
	 * 获得该用户在所有流程中所有待办工作流(跟工作表中的用户相等)
	 *
	 * @param user
	 * @return
	 * @throws WCMException
	 */
	public IFlowContent[] getFlowContentsOfUser(User user) throws WCMException;

	/**
	 * 获得该用户在所有流程中所有待办工作流(跟工作表中的用户相等),如果cpager!=null则表示分页查询
	 *
	 * @param user
	 * @param cpager
	 * @return
	 * @throws WCMException
	 */
	public IFlowContent[] getFlowContentsOfUser(User user, CPager cpager)
			throws WCMException;

	/**
	 * 获得该用户在所有流程中所有待办工作流(跟工作表中的用户相等)
	 *
	 * @param param  查询参数
	 * @return IFlowContent[] 工作流内容
	 * @throws WCMException
	 */
	public IFlowContent[] getFlowContentsOfUser(QueryFlowDocContext param) throws WCMException;

	/**
	 * 获得该用户在所有流程中所有处理过的工作流
	 *
	 * @param user
	 * @return
	 * @throws WCMException
	 */
	public IFlowContent[] getFlowContentsDoneByUser(User user)
			throws WCMException;

	/**
	 * 获得该用户在所有流程中所有处理过的工作流(可分页)
	 *
	 * @param user
	 * @param cpager
	 * @return
	 * @throws WCMException
	 */
	public IFlowContent[] getFlowContentsDoneByUser(User user, CPager cpager)
			throws WCMException;

	/**
	 * 获得该用户在所有流程中所有处理过的工作流(可分页)
	 *
	 * @param param  查询参数
	 * @return IFlowContent[] 工作流内容
	 * @throws WCMException
	 */
	public IFlowContent[] getFlowContentsDoneByUser(QueryFlowDocContext param)
			throws WCMException;

	/**
	 * 获取用户开始的的工作流(仅流程启动的节点记录)
	 *
	 * @param user
	 * @return
	 * @throws WCMException
	 */
	public IFlowContent[] getFlowContentsStartByUser(User user)
			throws WCMException;

	/**
	 * 获取用户开始的的工作流(仅流程启动的节点记录,可分页)
	 *
	 * @param user
	 * @param pg
	 * @return IFlowContent[] 工作流内容
	 * @throws WCMException
	 */
	public IFlowContent[] getFlowContentsStartByUser(User user, CPager pg)
			throws WCMException;
	  
	/**
	 * 获取用户开始的的工作流(仅流程启动的节点记录,可分页)
	 *
	 * @param param  查询参数
	 * @return IFlowContent[] 工作流内容
	 * @throws WCMException
	 */
	public IFlowContent[] getFlowContentsStartByUser(QueryFlowDocContext param) 
			throws WCMException;
	  
	  
	/**
	 * 获得该流程中所有处理的工作流内容
	 *
	 * @param flow
	 * @return
	 * @throws WCMException
	 */
	public IFlowContent[] getFlowContentsInFlow(Flow flow) throws WCMException;

	/**
	 * 获取该工作流 内容所经过的流转文档历史记录
	 *
	 * @param flowcontent
	 * @param filter
	 * @return
	 * @throws WCMException
	 */
	public FlowDocs getFlowDocs(IFlowContent flowcontent, WCMFilter filter)
			throws WCMException;

	/**
	 * 获得该流转中的下一个节点(下一节点被限制(过滤)后的)
	 *
	 * @param flowdoc
	 * @param includeSepretorNode
	 * @return
	 * @throws WCMException
	 */
	public FlowNodes getNextFlowNodes(FlowDoc flowdoc, boolean includeSepretorNode)
			throws WCMException;

	/**
	 * 获得该流转中的已经处理过的节点
	 *
	 * @param currFlowDoc
	 * @return
	 * @throws WCMException
	 */
	public FlowNodes getProcessedFlowNodes(FlowDoc currFlowDoc)
			throws WCMException;

	/**
	 * 工作交互模式下，获取当前分离器可以到达的所有结尾节点
	 *
	 * @param flowDoc
	 * @return
	 * @throws WCMException
	 */
	public FlowNodes getWorkModalSepretorEndNodes(FlowDoc flowDoc)
			throws WCMException;

	/**
	 *
	 * 获得该流程文档的在流程中的执行情况( 流程里所有用户 处理了后的状态)
	 *
	 * @return ContentProcessInfo instance
	 * @throws WCMException
	 */
	public ContentProcessInfo getProcessInfoOfContent(IFlowContent flowContent)
			throws WCMException;

	/**
	 * 通知并建立下一节点流转文档耦合
	 *
	 * @param currFlowContext
	 * @param nextNode
	 * @return
	 * @throws WCMException
	 */
	public FlowDoc autoToNextNode(FlowContext currFlowContext,
			FlowNode nextNode) throws WCMException;

	/**
	 *
	 * <p>Description:负责在分离器上通知到于该分离器上的流转</p>
	 *
	 * @param currFlowContext 流转上下文
	 * @param nextNode 下一节点
	 * @param selectUser 对下一节点的处理人进行干预
	 * @return FlowDoc 新生成的流转文档
	 * @throws WCMException
	 */
	public FlowDoc autoToNextNode(FlowContext currFlowContext,
			FlowNode nextNode, Users selectUser) throws WCMException;
}
