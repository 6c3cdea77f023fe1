/*
 * Turns scene XML into a linked graph of SceneNode and SceneConnector objects and returns the
 * single start node. parse reads the text with a reader that has external entity loading switched
 * off and takes the "root" child of the document element. It builds a node map keyed by id from
 * that child's Rect and Shape elements, then makeConnectors wires each Connector between its
 * source and target nodes. The start node is the one node that is never a connector target. Having
 * zero or several such nodes, no nodes, or no Connector elements raises WCMException.
 */
package com.calbedor.scene.parser;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 场景XML内容解析器
 */
public class SceneXMLParser 
{

	private static Logger logger =Logger.getLogger(SceneXMLParser.class);
	
	/**
	 * 场景中的第一个节点 
	 */
	private SceneNode m_oFirstNode=null;
	
	/**
	 * 场景的XML内容
	 */
	private String m_sXMLContent=null;
	
	/**
	 * 构造
	 * @param sXMLContent
	 */
	public SceneXMLParser(String sXMLContent)
	{
		m_sXMLContent=sXMLContent;
	}
	
	/**
	 * 开始解析
	 * @return SceneNode 返回链接的第一个节点
	 */
	public SceneNode parse() throws WCMException
	{
		Document document;
		Element rootElement = null;
		try
		{
			document = createReader().read(new StringReader(m_sXMLContent));
			rootElement = document.getRootElement().element("root");
		}
		catch(DocumentException e)
		{
			// The whole XML text is logged before rethrowing, so a failed parse can be reproduced
			// from the log.
			logger.error(I18NMessage.get(SceneXMLParser.class,"SceneXMLParser.label1","解析XML出现异常！"),e);// 解析XML出现异常！
			logger.info("==========XML Content===========");
			logger.info(m_sXMLContent);
			throw new WCMException(I18NMessage.get(SceneXMLParser.class,"SceneXMLParser.label1","解析XML出现异常！"),e);// 解析XML出现异常！
		}
		//生成节点对象列表
		HashMap htNodes=makeNodes(rootElement);
		if(htNodes.size()==0)
		{
			//， 数据错误，没有一个节点！
			throw new WCMException(I18NMessage.get(SceneXMLParser.class,"SceneXMLParser.label2","数据错误，没有一个节点！"));
		}
	
		//生成连线对象列表
		makeConnectors(rootElement,htNodes);
		return m_oFirstNode;
	}
	
	/**
	 * 创建不加载外部实体的XML读取器
	 * @return SAXReader
	 */
	private SAXReader createReader()
	{
		// If the underlying parser rejects a feature, the remaining features in this block are
		// skipped, only a warning is logged, and the reader is returned with its other settings
		// unchanged.
		SAXReader reader=new SAXReader();
		try
		{
			reader.setFeature("http://xml.org/sax/features/external-general-entities",false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
		}
		catch(SAXException e)
		{
			//解析器不支持这些特性时按默认方式解析
			logger.warn(e.getMessage());
		}
		return reader;
	}
	
	/**
	 * 生成连线对象列表
	 * @param oRootElement
	 */
	private void makeConnectors(Element oRootElement,HashMap htNodes) throws WCMException
	{
		//所有非第一节点的ID列表
		ArrayList arNotFirstNodeIds=new ArrayList();
		
		// Only direct Connector children count, and an empty list is an error, so even a scene
		// with a single node needs a Connector element.
		List lstEles=oRootElement.elements("Connector");
		int nCount = lstEles.size();
		if(nCount==0)
		{
			//数据有误，连接对象在XML中都不存在？
			throw new WCMException(I18NMessage.get(SceneXMLParser.class,"SceneXMLParser.label3","数据有误，连接对象在XML中都不存在？"));
		}
		for(int i=0;i<nCount;i++)
		{
			Element cldEle=(Element)lstEles.get(i);
			SceneConnector oConnector=makeConnector(cldEle);
			// Some bad entries are skipped and others are fatal. A missing or non-numeric
			// connector id, a missing FDCell, a non-numeric source or target, or an id with no
			// matching node skips the connector. An empty or non-positive source or target, or a
			// source equal to the target, throws.
			if(oConnector==null)
			{
				continue;
			}
			Element nodeEle=cldEle.element("FDCell");
			if(nodeEle==null)
			{
				continue;
			}
			String sSourceId=nodeEle.attributeValue("source");
			if(CMyString.isEmpty(sSourceId))
			{
				throw new WCMException(I18NMessage.get(SceneXMLParser.class,"SceneXMLParser.label4","连线有误，没有起始节点![连线名称=")+oConnector.getName()+", ID="+oConnector.getId()+"]"); //连线有误，没有起始节点![连线名称=
			}
			int nSourceId=0;
			try 
			{
				nSourceId = Integer.parseInt(sSourceId);
			}
			catch(NumberFormatException e) 
			{
				continue;
			}
			if(nSourceId<=0)
			{
				throw new WCMException(I18NMessage.get(SceneXMLParser.class,"SceneXMLParser.label4","连线有误，没有起始节点![连线名称=")+oConnector.getName()+", ID="+oConnector.getId()+"]"); //连线有误，没有起始节点![连线名称=
			}
			
			SceneNode nodeSource=(SceneNode)htNodes.get(new Integer(nSourceId));
			if(nodeSource==null)
			{
				continue;
			}			
			// The previous node is set before the target is checked, so a connector skipped below
			// keeps this reference but is never attached to any node.
			oConnector.setPreNode(nodeSource);
			String sTargetId=nodeEle.attributeValue("target");
			if(CMyString.isEmpty(sTargetId))
			{
				throw new WCMException(I18NMessage.get(SceneXMLParser.class,"SceneXMLParser.label5","连线有误，没有目标节点![连线名称=")+oConnector.getName()+", ID="+oConnector.getId()+"]"); //连线有误，没有目标节点![连线名称=
			}
			int nTargetId=0;
			try 
			{
				nTargetId = Integer.parseInt(sTargetId);
			}
			catch(NumberFormatException e) 
			{
				continue;
			}			
			if(nTargetId<=0)
			{
				throw new WCMException(I18NMessage.get(SceneXMLParser.class,"SceneXMLParser.label5","连线有误，没有目标节点![连线名称=")+oConnector.getName()+", ID="+oConnector.getId()+"]"); //连线有误，没有目标节点![连线名称=
			}
			
			if(nSourceId==nTargetId)
			{
				throw new WCMException(I18NMessage.get(SceneXMLParser.class,"SceneXMLParser.label6","连线有误，起始和结束一样![连线名称=")+oConnector.getName()+", ID="+oConnector.getId()+"]"); //连线有误，起始和结束一样![连线名称=
			}
			
			Integer key=new Integer(nTargetId);

			SceneNode nodeTarget=(SceneNode)htNodes.get(key);
			if(nodeTarget==null)
			{
				continue;
			}
			oConnector.setNextNode(nodeTarget);
			
			// Recording the target key marks that node as reachable from another. A node targeted
			// several times is listed more than once, which the contains check below tolerates.
			arNotFirstNodeIds.add(key);
			
			// Only fully resolved connectors reach the source node's list, in document order,
			// which is the order ScenePathsParser walks them.
			nodeSource.addNextConnector(oConnector);
		}
		//判断第一个节点只能有一个
		int nUnsetNodeCount=0;
		// Example: nodes 1, 2 and 3 with connectors 1 to 2 and 2 to 3 leave only key 1 untargeted,
		// so node 1 becomes the first node. Adding an unconnected node 4 makes the count 2 and
		// raises the error below.
		for(Iterator its=htNodes.keySet().iterator();its.hasNext();)
		{
			Object key=its.next();
			if(arNotFirstNodeIds.contains(key))
			{//由于以前的节点肯定有一个相应的连接对象
			}
			else
			{//如果没有, 说明它没有相应的连接, 应该就是第一个节点
				nUnsetNodeCount++;
				m_oFirstNode=(SceneNode)htNodes.get(key);
			}
		}
		// A count of zero means every node is some connector's target, as in a pure cycle.
		if(nUnsetNodeCount==0)
		{//没有第一个节点
			throw new WCMException(I18NMessage.get(SceneXMLParser.class,"SceneXMLParser.label7","没有第一个节点有多个？[arNotFirstNodeIds=")+arNotFirstNodeIds+"]"); //没有第一个节点有多个？[arNotFirstNodeIds=
		}
		else if(nUnsetNodeCount>1)
		{//第一个节点有多个
			StringBuffer sMsg=new StringBuffer();
			int i=0;
			for(Iterator its=htNodes.keySet().iterator();its.hasNext();)
			{
				Object key=its.next();
				if(arNotFirstNodeIds.contains(key))
				{//由于以前的节点肯定有一个相应的连接对象
				}
				else
				{//如果没有, 说明它没有相应的连接, 应该就是第一个节点
					i++;
					SceneNode oNode=(SceneNode)htNodes.get(key);
					sMsg.append(I18NMessage.get(SceneXMLParser.class,"SceneXMLParser.label8","节点")+i+I18NMessage.get(SceneXMLParser.class,"SceneXMLParser.label9","名称=[")+oNode.getName()+"] Id=["+oNode.getId()+"]"); // 节点 名称=
				}
			}
			throw new WCMException(I18NMessage.get(SceneXMLParser.class,"SceneXMLParser.label10","第一个节点有多个？[Count=")+nUnsetNodeCount+"]"+sMsg); //第一个节点有多个？[Count=
		}
	}
	
	/**
	 * 生成节点对象列表
	 * @param oRootElement
	 * @return HashMap
	 */
	private HashMap makeNodes(Element oRootElement)
	{
		HashMap htNodes=null;
		//创建节点列表
		List lstElements=oRootElement.elements("Rect");
		//创建列表
		int nCount = lstElements.size();
		//创建HashMap
		htNodes=new HashMap(nCount+10);
		for(int i=0;i<nCount;i++)
		{
			Element cldEle=(Element)lstElements.get(i);
			SceneNode growNode=makeNode(cldEle);
			if(growNode!=null)
			{
				// A later element with the same id replaces the earlier node. Shape elements are
				// added after Rect ones, so a Shape wins over a Rect sharing its id.
				htNodes.put(growNode.getKey(),growNode);
			}
		}
		
		lstElements=oRootElement.elements("Shape");
		//创建列表
		nCount = lstElements.size();
		for(int i=0;i<nCount;i++)
		{
			Element cldEle=(Element)lstElements.get(i);
			SceneNode growNode=makeNode(cldEle);
			if(growNode!=null)
			{
				htNodes.put(growNode.getKey(),growNode);
			}
		}
		
		return htNodes;
	}
	
	/**
	 * 生成节点对象
	 * @param nodeEle
	 * @return SceneNode
	 */
	private SceneNode makeNode(Element nodeEle)
	{
		// Elements without a numeric id yield null and are left out of the map; a missing label
		// gives a node with a null name.
		String sID=nodeEle.attributeValue("id");
		if(CMyString.isEmpty(sID))
		{
			return null;
		}
		int nID=0;
		try 
		{
			nID = Integer.parseInt(sID);
		}
		catch(NumberFormatException e) 
		{
			return null;
		}
		String sName=nodeEle.attributeValue("label");
		return new SceneNode(nID,sName);
	}

	/**
	 * 生成连接对象
	 * @param nodeEle
	 * @return SceneConnector
	 */
	private SceneConnector makeConnector(Element nodeEle)
	{
		// Same id rules as makeNode; a null result makes makeConnectors skip the element.
		String sID=nodeEle.attributeValue("id");
		if(CMyString.isEmpty(sID))
		{
			return null;
		}
		int nID=0;
		try 
		{
			nID = Integer.parseInt(sID);
		}
		catch(NumberFormatException e) 
		{
			return null;
		}
		String sName=nodeEle.attributeValue("label");
		return new SceneConnector(nID,sName);
	}
	
}
