package com.calbedor.components.wcm.channel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 栏目导入时的虚拟栏目结点：由栏目列表文件解析得到的树（IVChannelParser），VChannelManager
 * 据此建站点和栏目。根结点没有属性，只作容器；有属性（名称等）的结点对应一个要新建的栏目。
 */
public class VChannel {
	/**
	 * Null for the root. addChild does not set this, so callers must call setParent themselves.
	 */
	private VChannel m_oParent = null;

	private List m_arChildren = new ArrayList();

	private Map m_mapProperties = new HashMap();

	public VChannel() {
	}

	/**
	 * 结点的属性（NAME、DESC）；为空时表示结点只是容器
	 */
	public Map getProperties() {
		// Returns the live map, so changes made through it show up in getName and getDesc.
		return m_mapProperties;
	}

	public String getName() {
		return (String) m_mapProperties.get("NAME");
	}

	public void setName(String _sName) {
		m_mapProperties.put("NAME", _sName);
	}

	/**
	 * 栏目描述，未设置时与名称相同
	 */
	public String getDesc() {
		String sDesc = (String) m_mapProperties.get("DESC");
		return (sDesc == null) ? getName() : sDesc;
	}

	public void setDesc(String _sDesc) {
		m_mapProperties.put("DESC", _sDesc);
	}

	public VChannel getParent() {
		return m_oParent;
	}

	public void setParent(VChannel _oParent) {
		m_oParent = _oParent;
	}

	/**
	 * 子结点（VChannel）
	 */
	public List getChildren() {
		return m_arChildren;
	}

	public void addChild(VChannel _oChild) {
		m_arChildren.add(_oChild);
	}

	public String toString() {
		// Prints "null" as the name for the root container.
		return "VChannel[" + getName() + ",children=" + m_arChildren.size() + "]";
	}
}
