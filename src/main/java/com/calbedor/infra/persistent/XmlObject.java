/*
 * Models a tree node holding one BaseObj and, for each tag name, an array of child nodes. Tag
 * names are upper-cased on every put and lookup, so access ignores case. The map is created on the
 * first put or lookup by tag, while the size checks read it without creating it.
 */
package com.calbedor.infra.persistent;

import java.util.HashMap;

public class XmlObject {
	private HashMap m_hChildrenMap = null;

	private BaseObj m_obj = null;

	/**
	 * 添加一种Tag名称
	 */
	public void addChild(String _sTagName, XmlObject[] _currChildren) {
		// Another call with the same tag replaces the earlier array.
		getChildrenMap().put(_sTagName.toUpperCase(), _currChildren);
	}
	
	/**
	 * 设置当前对象 
	 */
	public void setCurrentObj(BaseObj _currObj) {
		m_obj = _currObj;
	}

	/**
	 * 取得对应TagName中的所有子对象
	 */
	public XmlObject[] getChild(String _sTagName) {
		Object object = getChildrenMap().get(_sTagName.toUpperCase());
		// An unknown tag gives an empty array, never null.
		if (object == null)
			return new XmlObject[0];
		return (XmlObject[]) object;
	}
	
	/**
	 * 取得当前对象
	 */
	public BaseObj getCurrentObj(){
		return m_obj;
	}

	/**
	 * 取得所有 TagName
	 */
	public String[] getChildTagNames() {
		return (String[]) getChildrenMap().keySet().toArray(new String[0]);
	}

	/**
	 * 是否有指定的Child
	 */
	public boolean hasChild(String _sTagName) {
		if (!hasChildren())
			return false;
		return getChildrenMap().containsKey(_sTagName.toUpperCase());
	}

	public int getChildrenSize() {
		// Reads the map without creating it, so a size check on a leaf node allocates nothing.
		if (getChildrenMap(false) == null)
			return 0;
		return getChildrenMap().size();
	}

	/**
	 * 是否有子节点
	 */
	public boolean hasChildren() {
		return getChildrenSize() > 0;
	}

	protected HashMap getChildrenMap() {
		return getChildrenMap(true);
	}

	protected HashMap getChildrenMap(boolean _bInit) {
		if (_bInit && m_hChildrenMap == null) {
			m_hChildrenMap = new HashMap();
		}
		return m_hChildrenMap;
	}

}
