/*
 * Walks a workflow from its start node along every branch and builds a text enumeration of
 * operation marks, framed as {start,marks,end}. arrangeOptMarkEnum recurses through each branch's
 * next node, sharing one list of visited node names across the whole walk so cycles stop and a
 * node reached twice contributes only once. Branches with marks enabled contribute their mark
 * followed by what the rest of the path yields; several branches are each wrapped in braces and
 * grouped in square brackets.
 */
package com.calbedor.cms.process.definition;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 解析工作流的操作标记枚举
 */
public class FlowOptMarkEnumParser {
	
	//禁止实例化本类
	private FlowOptMarkEnumParser(){
	}
	private static Logger logger = Logger.getLogger(FlowOptMarkEnumParser.class);
	/**
	 * 获取指定流程的节点完整枚举
	 * @param flow 流程对象
	 * @return 节点名称的完整枚举，包含所有分支内容
	 * @throws WCMException 
	 */
	public static String getFlowOptMarkEnum(Flow flow) throws WCMException{
		if(flow == null){
			return null;
		}
		FlowNode startNode = flow.getStartNode();
		FlowNode endNode = flow.getEndNode();
		StringBuffer em = new StringBuffer("{");
		em.append(startNode.getName()).append(",");//起始节点名称
		try{
			List list = new ArrayList(4);
			// A node without branches anywhere along the path aborts the whole enumeration: the
			// exception is logged with the flow id and name and null is returned.
			String arrangeOptMarkEnum = arrangeOptMarkEnum(startNode, list);//解析操作标记枚举
			em.append(arrangeOptMarkEnum).append(",");
			list.clear(); list = null;
		}catch(OptMarkParseException omp){
			logger.warn(I18NMessage.get(FlowOptMarkEnumParser.class, "FlowOptMarkEnumParser.label1", "解析工作流的操作标签时[ID=")+
					flow.getId() + " " + flow.getName() + I18NMessage.get(FlowOptMarkEnumParser.class, "FlowOptMarkEnumParser.label2", "]出现问题。")+omp.getMessage());
			return null;//出现问题
		}
		em.append(endNode.getName());//结束节点名称
		em.append("}");
		String finalStr = em.toString();
		em.setLength(0); em = null;
		return finalStr;
	}
	
	/**
	 * 对当前节点生成和处理操作标记枚举
	 * @param currNode 当前处理的节点对象
	 * @param set 已经处理过的节点集合，以保证节点之间的环形关系不会引起无限递归
	 * @return 本节点及其下级节点的枚举
	 * @throws WCMException 
	 */
	private static String arrangeOptMarkEnum(FlowNode currNode, List set) throws WCMException{
		
		// End nodes and already visited names return null, which the recursive callers skip as an
		// empty contribution.
		if(currNode == null || currNode.isEndNode()){
			return null;
		}
		
		if(set.contains(currNode.getName())){
			return null;
		}
		set.add(currNode.getName());

		//当前节点的分支
		FlowNodeBranchs branchs = currNode.getBranchs(getLoginUser());
		int intBranchCount = branchs.size();
		if(intBranchCount == 0){
			throw new OptMarkParseException(I18NMessage.get(FlowOptMarkEnumParser.class, "FlowOptMarkEnumParser.label3", "节点[")+currNode.getName()+
					I18NMessage.get(FlowOptMarkEnumParser.class, "FlowOptMarkEnumParser.label4","]没有定义任何支路！"));//错误的流程描述信息
		}
		
		String resultStr = "";
		
		ArrayList strList = new ArrayList();
		for(int i = 0;i < intBranchCount; i ++){
			FlowNodeBranch branch = (FlowNodeBranch) branchs.getAt(i);
			FlowNode nextNode = branch.getNode();
			String itemStr = "";
			if(!branch.isOperationMarkEnable()){//分支未启用操作标签
				//对下级节点进行递归操作
				itemStr = arrangeOptMarkEnum(branch.getNextNode(getLoginUser()),set);
			}else{//已启用操作标签

				String currMark = branch.getOperationMark();
				if(nextNode != null ){
					FlowNode nextCurrNode = branch.getNextNode(getLoginUser());
					String nextCurrNodeItemStr = null;
					// The recursion runs inside the condition, so a next node yielding null or
					// empty text leaves the mark unchanged; with mark "A" and next result "B" the
					// item becomes "A,B", with a null mark just "B".
					if(nextCurrNode != null && !CMyString.isEmpty(nextCurrNodeItemStr = arrangeOptMarkEnum(nextCurrNode,set))){//下级节点不能是环形指向
						currMark = (currMark == null ? nextCurrNodeItemStr : currMark + "," + nextCurrNodeItemStr);
					}
				}
				
				itemStr = currMark;
			}
			
			if(CMyString.isEmpty(itemStr)){
				continue;//支路未定义操作标签，那么跳过本支路
			}
			if(intBranchCount > 1){
				itemStr = "{" + itemStr + "}";//判断式加花括号
			}
			strList.add(itemStr);
		}

		// For example two branches with marks A and B give "[{A},{B}]", while a single branch with
		// mark A gives plain "A"; skipped branches leave no entry, so several branches that all
		// skip give "[]".
		if(intBranchCount == 1){//只有一条分支，使用","连接
			resultStr = CMyString.join(strList, ",");
		}else{//否则使用"[]"连接
			resultStr = "["+CMyString.join(strList, ",")+"]";
		}
		
		return resultStr;
	}
	private static User getLoginUser(){
		return ContextHelper.getLoginUser();
	}
}
