/*
 * A generic CMSObj over a table named at runtime. The table and id column can be given at
 * construction or set later, and the type number is always the fixed 8888. findById builds an
 * instance for a table, sets its id and loads the row from the database.
 */
package com.calbedor.cms.content;

import com.calbedor.infra.common.WCMException;

/**
 * 默认的CMSObj对象实现类。
 * 系统可使用本类，直接或继承，操作任意的数据库表对象。
 * 
 */
public class DefaultObj extends CMSObj {
	public static final int OBJ_TYPE = 8888;
	private String m_sDbTableName = null;
	private String m_sIdFieldName = null;

	public DefaultObj() {}
	
	public DefaultObj(String _sDbTableName, String _sIdFieldName) {
		m_sDbTableName = _sDbTableName;
		m_sIdFieldName = _sIdFieldName;
	}
	
	public int getWCMType() {
		return OBJ_TYPE;
	}
	
	public String getDbTableName() {
		return m_sDbTableName;
	}
	
	public String getIdFieldName() {
		return m_sIdFieldName;
	}
	
	public boolean isValid() {
		return false;
	}
	
	/**
	 * 设置当前对象的状态（添加或修改）
	 * @param _bAddMode - isAddMode
	 */
	public void setAddMode(boolean _bAddMode) {
		bAddMode = _bAddMode;
	}
	
	public void setDbTableName(String dbTableName) {
		m_sDbTableName = dbTableName;
	}

	public void setIdFieldName(String idFieldName) {
		m_sIdFieldName = idFieldName;
	}

	public final static DefaultObj findById(int _nId, String _sTableName, String _sIdFieldName) throws WCMException {
		// An id of zero or below returns null without a query, and a row that fails to load also
		// gives null.
		if (_nId <= 0) return null;
		
		DefaultObj obj = new DefaultObj(_sTableName, _sIdFieldName);
		obj.id = _nId;
		if (obj.loadFromDB()) {
			return obj;
		}
		
		return null;
	}
}
