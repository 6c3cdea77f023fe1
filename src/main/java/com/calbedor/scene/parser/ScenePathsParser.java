/*
 * Lists every connector path reachable from a start node by a depth-first walk. The recursive
 * parser follows the first outgoing connector of each node and pushes each branching node, with
 * the path prefix before it, onto a shared stack. parse then resumes from the top entry at the
 * next connector index, adding one path per round until the stack empties. A connector id repeated
 * within one path aborts with a cycle exception.
 */
package com.calbedor.scene.parser;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

import java.util.ArrayList;

/**
 * 场景解析器
 */
public class ScenePathsParser 
{

	/**
	 * 场景中的第一个节点 
	 */
	private SceneNode m_oFirstNode=null;
	
	/**
	 * 节点的堆栈
	 */
	private ArrayList m_arNodeStack=new ArrayList();
	
	public ScenePathsParser(SceneNode oFirstNode)
	{
		m_oFirstNode=oFirstNode;
	}
	
	/**
	 * 开始解析
	 * @return SceneConnector[][]
	 */
	public SceneConnector[][] parse() throws WCMException
	{
		//开始第一次分析场景, 如果遇到多个节点的连接出现, 都记录到节点堆栈中, 因为是按方向解析的,
		//所以下一级的连接的第一个可以直接取0
		SceneConnector[][] oas=new SceneConnector[][]{parser(m_oFirstNode,new SceneConnector[0],0)};
		// Example: start node A with c1 to B and c2 to C yields [c1] and the entry (A, 0, []); one
		// resume yields [c2] and pops A, giving two paths.
		if(m_arNodeStack.isEmpty()==false)
		{
			StackNode oSNode=(StackNode)m_arNodeStack.get(m_arNodeStack.size()-1);
			for(int i=1;;i++)
			{
				if(oSNode==null)
				{
					break;
				}
				SceneConnector[] aSubPath=parser(oSNode.m_oNode,oSNode.m_path,oSNode.m_nConnectorIndex+1);
				//因为一个节点的下级对象不只是一个, 所以此处用堆栈
				SceneConnector[][] os=new SceneConnector[oas.length+1][];
				System.arraycopy(oas,0,os,0,oas.length);
				os[oas.length]=aSubPath;
				
				oas=os;
				// The top is re-read each round because parser may have popped this entry or
				// pushed deeper branching nodes, which are then handled first.
				if(m_arNodeStack.isEmpty())
				{
					break;
				}
				oSNode=(StackNode)m_arNodeStack.get(m_arNodeStack.size()-1);
			}
		}
		return oas;
	}
	
	/**
	 * 从节点往下解析场景
	 * @param oStartNode
	 * @param aPaths
	 * @param nStartConnector
	 * @return SceneConnector[]
	 */
	private SceneConnector[] parser(SceneNode oStartNode,SceneConnector[] aPaths,int nStartConnector) throws WCMException
	{
		if(oStartNode==null)
		{
			return aPaths;
		}
		//下级连接节点
		ArrayList arNextConnectors = oStartNode.getNextConnectors();
		if(arNextConnectors==null)
		{
			return aPaths;
		}
		int nConnectCount = arNextConnectors.size();
		// A node without outgoing connectors, or an index past the last one, ends the path and
		// returns it unchanged.
		if(nConnectCount==0||nStartConnector>=nConnectCount)
		{
			return aPaths;
		}
		//获得下一级连接点
		SceneConnector connectorNext=(SceneConnector)arNextConnectors.get(nStartConnector);
		//判断此连线是否与以前的连线重复
		//有可能死循环, 要排除, 判断一个连线是否重复
		for(int j=0;j<aPaths.length;j++)
		{
			if(aPaths[j].getId()==connectorNext.getId())
			{
				throw new WCMException(I18NMessage.get(ScenePathsParser.class,"ScenePathsParser.label1","当前的场景存在回路！连线信息为:Name=[")+connectorNext.getName()+"] ID=["+connectorNext.getId()
					+"] StartNode=["+connectorNext.getPreNode().getName()
					+"] EndNode=["+connectorNext.getNextNode().getName()+"]"); // 当前的场景存在回路！连线信息为:
			}
		}
		// A new array keeps the old prefix intact, since stack entries hold it as their resume
		// point.
		SceneConnector[] aPaths0=new SceneConnector[aPaths.length+1];
		aPaths0[aPaths.length]=connectorNext;
		if(aPaths.length>0)
		{
			System.arraycopy(aPaths,0,aPaths0,0,aPaths.length);
		}
		StackNode oStackTop=null;
		if(!m_arNodeStack.isEmpty())
		{//减去已经判断过根节点的连线
			oStackTop=(StackNode)m_arNodeStack.get(m_arNodeStack.size()-1);
		}
		if(oStackTop!=null&&oStackTop.m_oNode==oStartNode)
		{
			// With three connectors, resuming at 1 bumps the stored index to 1, and resuming at 2
			// removes the entry.
			if(nStartConnector+1==nConnectCount)
			{//如果是最后一个, 移除堆栈
				m_arNodeStack.remove(m_arNodeStack.size()-1);
			}
			else
			{
				oStackTop.m_nConnectorIndex++;
			}
		}
		else
		{//添加到堆栈
			if(nConnectCount>1)
			{
				StackNode oStackNode=new StackNode(oStartNode,nStartConnector,aPaths);
				m_arNodeStack.add(oStackNode);
			}
		}
		//递归调用
		return parser(connectorNext.getNextNode(),aPaths0,0);
	}
	
	/**
	 * 解析堆栈对象，因为下级节点只有一个的时候，可就可以不用到使用到堆栈判断场景
	 */
	private class StackNode
	{
		//上级Node
		public SceneNode m_oNode=null;
		
		//下级Node index值,判断到场景已经判断到哪一级
		public int m_nConnectorIndex=0;
		
		//已经判断SceneConnector路径,在此路径之前的点已经都相应的SceneConnector
		public SceneConnector[] m_path=null;

		public StackNode(SceneNode oNode,int nConnectorIndex,SceneConnector[] path)
		{
			m_oNode=oNode;
			m_nConnectorIndex=nConnectorIndex;
			m_path=path;
		}
		
	}
	
}
