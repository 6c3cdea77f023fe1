package com.calbedor.cms.auth.config;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.config.persistent.IConfigElement;

/**
 *
 *  <p>Title: 操作权限定义类</p>
 */
public class OperationConfig implements IConfigElement{
	/**
	 * 最大操作个数
	 */
	public static final int MAX_OPERATION_COUNT = 100;

	/**
	 * 操作权限索引
	 */
	private int m_nIndex;

	/**
	 * 操作权限名称
	 */
	private String m_sName;
	/**
	 * Optional label; getDispName falls back to the name when this is null or empty.
	 */
	private String m_sDispName;

	/**
	 * Grouping key; RightConfigServer files operations under the upper-cased type, and an
	 * operation without one is left out of that lookup.
	 */
	private String m_sType;

	/**
	 * 操作权限描述
	 */
	private String m_sDesc;

	/**
	 * 操作权限依赖关系配置，指定该操作权限在扩展权限中的包含关系
	 */
	private OperationRelatedConfig m_oIncludeOperations;

	/**
	 * 操作权限依赖关系配置，定义该操作权限需要依赖的其他操作
	 */
	private OperationRelatedConfig m_oDepends;

	/**
	 * the default constructor
	 */
	public OperationConfig() {
	}

	/**
	 * @return the m_nIndex
	 */
	public int getIndex() {
		return m_nIndex;
	}
	/**
	 * @param index the m_nIndex to set
	 */
	public void setIndex(int index) {
		// Indexes at or above MAX_OPERATION_COUNT are refused because RightConfigServer sizes its
		// similar and depend tables to exactly this many rows; a larger index would overflow those
		// arrays. Negative values are not checked here.
		if(index >= MAX_OPERATION_COUNT){
			// The message uses m_sName, so if the index is set before the name the text shows
			// "null".
			throw new RuntimeException("["+m_sName+I18NMessage.get(OperationConfig.class,"OperationConfig.label1","]的权限索引[") +index+I18NMessage.get(OperationConfig.class,"OperationConfig.label2","]配置有误，超出了最大值[") + MAX_OPERATION_COUNT+"]！");
		}
		m_nIndex = index;
	}

	/**
	 * @return the m_sDesc
	 */
	public String getDesc() {
		return m_sDesc;
	}

	/**
	 * @param desc the m_sDesc to set
	 */
	public void setDesc(String desc) {
		m_sDesc = desc;
	}

	/**
	 * @return the m_sName
	 */
	public String getName() {
		return m_sName;
	}

	/**
	 * @param name the m_sName to set
	 */
	public void setName(String name) {
		m_sName = name;
	}

    /**
     * @return the m_oDepends
     */
	public OperationRelatedConfig getDepends() {
    	return m_oDepends;
    }

	/**
     * @param depends the m_oDepends to set
     */
    public void setDepends(OperationRelatedConfig depends) {
    	m_oDepends = depends;
    }

	/**
     * @return the m_oIncludeOperations
     */
    public OperationRelatedConfig getIncludeOperations() {
    	return m_oIncludeOperations;
    }
	/**
     * @param includeOperations the m_oIncludeOperations to set
     */
    public void setIncludeOperations(OperationRelatedConfig includeOperations) {
    	m_oIncludeOperations = includeOperations;
    }

    public String toString(){
    	// Used in log messages, giving output such as "EDIT-3" for name EDIT and index 3.
    	return getName() + "-" +getIndex();
    }

    /**
	 * @return 返回 dispName。
	 */
	public String getDispName() {
		// An empty display name counts as unset, so the name is shown instead.
		if (m_sDispName==null || m_sDispName.length()==0){
			return getName();
		}
		return m_sDispName;
	}
	/**
	 * @param dispName 要设置的 dispName。
	 */
	public void setDispName(String dispName) {
		m_sDispName = dispName;
	}
	/**
	 * @return 返回 type。
	 */
	public String getType() {
		return m_sType;
	}
	/**
	 * @param type 要设置的 type。
	 */
	public void setType(String type) {
		m_sType = type;
	}

	/**
	 * Whether the current operator holds this operation (set while building the option tree).
	 */
	private boolean m_bHasRight = false;

	public boolean isHasRight() {
		return m_bHasRight;
	}

	public void setHasRight(boolean _bHasRight) {
		m_bHasRight = _bHasRight;
	}

	/**
	 * The operation as a map (NAME, DISPNAME, TYPE, DESC, INDEX, HASRIGHT) for the JSON answers.
	 */
	public java.util.Map<String, Object> toMap() {
		java.util.Map<String, Object> map = new java.util.HashMap<String, Object>();
		map.put("NAME", getName());
		map.put("DISPNAME", getDispName());
		map.put("TYPE", getType());
		map.put("DESC", getDesc());
		map.put("INDEX", getIndex());
		map.put("HASRIGHT", isHasRight());
		return map;
	}
}
