/*
 * Holds one permission definition read from configuration: its name, display name, type,
 * description, a numeric index and two related-operation lists (dependencies and included
 * operations). setIndex enforces the upper index bound, and RightConfigServer uses the index as a
 * row number in its fixed-size relation tables. toString and toMap give flattened views of these
 * fields for logging and for callers that want plain values.
 */
package com.calbedor.cms.auth.config;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.config.persistent.IConfigElement;

import java.util.HashMap;
import java.util.Map;

/**
 * 每个权限的定义对应一个OperationConfig
 */
public class OperationConfig implements IConfigElement {
	/**
	 * 定义权限索引的最大值
	 */
	public static int MAX_OPERATION_COUNT = 2000;
	/**
	 * 权限名称
	 */
	private String m_sName ;
	/**
	 * 权限显示名称
	 */
	private String m_sDispName;
	/**
	 * 权限类型
	 */
	private String m_sType;
	/**
	 * 权限的描述
	 */
	private String m_sDesc;
	/**
	 * 权限对应的索引
	 */
	private int m_nIndex;
	/**
	 * 依赖权限和包含权限标识
	 */
	private boolean hasRight = false;
	
	/**
	 * Operations this one includes; RightConfigServer.initSimilarIndex skips any dependency that
	 * also appears here.
	 */
	private OperationRelatedConfig m_oIncludeOperations;

	/**
	 * Operations this one depends on; these feed both the depend table and the similar table in
	 * RightConfigServer.
	 */
	private OperationRelatedConfig m_oDepends;

	/** 
	 * @return hasRight 是否有依赖权限和包含权限
	 */
	public boolean isHasRight() {
		return hasRight;
	}
	/**
	 * @desc 设置依赖权限和包含权限
	 * @param hasRight
	 * 
	 */
	public void setHasRight(boolean hasRight) {
		this.hasRight = hasRight;
	}

	/**
	 * 获得该权限对应的索引
	 * 
	 * @return 权限索引
	 */
	public int getIndex(){
		return this.m_nIndex;
	}
	/**
	 * 设置该权限的对应的索引
	 * 
	 * @param _nIndex
	 *            权限对应的索引
	 * @desc 设置该权限的对应的索引
	 */
	public void setIndex(int _nIndex) {

		// Only the upper bound is checked. With the limit 2000, index 1999 is accepted and 2000
		// throws. The message embeds the current name, so setting the name before the index gives
		// a readable error.
		if(_nIndex >= MAX_OPERATION_COUNT){
			throw new RuntimeException("["+this.m_sName+I18NMessage.get(OperationConfig.class,"OperationConfig.label1","]的权限索引[")+(_nIndex)+I18NMessage.get(OperationConfig.class,"OperationConfig.label2","]配置有误，超出了最大值[")+MAX_OPERATION_COUNT+"]！");
		}
		this.m_nIndex = _nIndex;
	}

	
	/**
	 * 获得该对应权限的说明文档
	 * 
	 * @return 权限说明
	 */
	public String getDesc() {
		return m_sDesc;
	}

	/**
	 * 设置该权限的说明文档
	 * 
	 * @param _sDesc
	 *            权限描述
	 */
	public void setDesc(String _sDesc) {
		this.m_sDesc = _sDesc;
	}

	/*
	 * @see com.calbedor.infra.config.persistent.IConfigElement#getName()
	 */
	public String getName() {
		return m_sName;
	}

	/*
	 * @see com.calbedor.infra.config.persistent.IConfigElement#setName(java.lang.String)
	 */
	public void setName(String _sName) {
		this.m_sName = _sName;

	}
	/**
	 * 获得权限依赖关系的XML节点
	 */
	public OperationRelatedConfig getDepends() {
		return m_oDepends;
	}

	/**
	 * 设置权限依赖关系的XML节点
	 */
	public void setDepends(OperationRelatedConfig m_oDepends) {
		this.m_oDepends = m_oDepends;
	}
	/**
	 * 获得包含关系XML节点
	 */
	public OperationRelatedConfig getIncludeOperations() {
		return m_oIncludeOperations;
	}
	/**
	 * 设置包含关系XML节点
	 */
	public void setIncludeOperations(OperationRelatedConfig m_oIncludeOperations) {
		this.m_oIncludeOperations = m_oIncludeOperations;
	}


	/**
	 * 获得权限配置对象的string描述
	 */
	public String toString(){
		// Example: name "A" with index 5 gives "A-5". RightConfigServer uses this form in its log
		// messages.
		return this.getName() +"-"+this.getIndex();
	}


	public String getDispName() {
		// Falls back to the name when the display name is null or empty. For example, name "X"
		// with display name "" returns "X".
		return (null == m_sDispName || m_sDispName.length() == 0) ? getName() : m_sDispName;
	}

	public void setDispName(String m_sDispName) {
		this.m_sDispName = m_sDispName;
	}


	public String getType() {
		return m_sType;
	}

	public void setType(String m_sType) {
		this.m_sType = m_sType;
	}
	
	/**
	 * @desc 将该权限的配置转换为map 
	 * @return Map
	 */
	public Map<String, Object> toMap(){
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("NAME", this.getName());
		// Stores the fallback value from getDispName rather than the raw field.
		map.put("DISPNAME", this.getDispName());
		map.put("TYPE", this.getType());
		map.put("DESC", this.getDesc());
		map.put("INDEX", this.getIndex());
		map.put("HASRIGHT", this.isHasRight());
		return map;
	}
}
