package com.calbedor.scene.parser;

import java.util.ArrayList;

/**
 * 场景节点对象
 */
public class SceneNode 
{
	/**
	 * 名称
	 */
	private String m_sName=null;
	
	/**
	 * ID
	 */
	private int m_nId=0;
	
	/**
	 * 以此节点为起点的连接节点
	 */
	private ArrayList m_arNextConnectors=null;
	
	public SceneNode(int nId,String sName)
	{
		m_nId=nId;
		m_sName=sName;
	}
	
	/**
	 * 获得名称
	 * @return String
	 */
	public String getName()
	{
		return m_sName;
	}
	
	/**
	 * 设置名称
	 * @param sName
	 */
	public void setName(String sName)
	{
		m_sName=sName;
	}

	/**
	 * 获得ID
	 * @return int
	 */
	public int getId()
	{
		return m_nId;
	}
	
	/**
	 * 设置ID
	 * @param nId
	 */
	public void setId(int nId)
	{
		m_nId=nId;
	}
	
	/**
	 * 获得下一级连线对象
	 * @return ArrayList
	 */
	public ArrayList getNextConnectors()
	{
		return m_arNextConnectors;
	}

	/**
	 * 添加下级节点
	 * @param oConnector
	 */
	public void addNextConnector(SceneConnector oConnector)
	{
		// The list is created on the first add, so a node with no outgoing connectors returns null
		// from getNextConnectors, not an empty list.
		if(m_arNextConnectors==null)
		{
			m_arNextConnectors=new ArrayList();
		}
		m_arNextConnectors.add(oConnector);
	}
	
	/**
	 * 获得key值
	 * @return Integer
	 */
	public Integer getKey()
	{
		// This is the key used in the node map, so two nodes with the same id share one map entry
		// and the later one replaces the earlier.
		return new Integer(m_nId);
	}
	
}
