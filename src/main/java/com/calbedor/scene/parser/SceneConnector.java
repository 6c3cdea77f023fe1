package com.calbedor.scene.parser;

/**
 * 场景连线对象
 */
public class SceneConnector 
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
	 * 连接的前一个节点
	 */
	private SceneNode m_oPreNode=null;
	
	/**
	 * 连接的后一个节点
	 */
	private SceneNode m_oNextNode=null;
	
	/**
	 * A connector's id is what ScenePathsParser compares to detect a repeated connector on one
	 * path, so ids must be unique within a scene.
	 */
	public SceneConnector(int nId,String sName)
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
	 * 获得连接的前一个节点
	 * @return SceneNode
	 */
	public SceneNode getPreNode()
	{
		return m_oPreNode;
	}
	
	/**
	 * 设置连接的前一个节点
	 * @param oPreNode
	 */
	public void setPreNode(SceneNode oPreNode)
	{
		// The pre and next nodes are filled in only by SceneXMLParser.makeConnectors, and the loop
		// error in ScenePathsParser reads both without a null check.
		m_oPreNode=oPreNode;
	}
	
	/**
	 * 获得连接的后一个节点
	 * @return
	 */
	public SceneNode getNextNode()
	{
		return m_oNextNode;
	}
	
	/**
	 * 设置连接的后一个节点
	 * @param oNextNode
	 */
	public void setNextNode(SceneNode oNextNode)
	{
		m_oNextNode=oNextNode;
	}
	
}
