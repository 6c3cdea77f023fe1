/*
 * Maps whichever table and id column are passed to the constructor onto a CMSObj, and always
 * reports itself valid. Its type number is the table name's String hash code, so the same name
 * always gives the same type.
 */
package com.calbedor.cms.content;

/**
 * 按默认或指定方式实现的通用CMSObj对象（CMSObj抽象类的实现类）。
 * 调用者可使用本类，直接或继承，操作任意的数据库表对象。
 * 
 *
 */
public class CMSObjDefaultImpl extends CMSObj {
	private String m_sDbTableName = null;
	private String m_sIdFieldname = null;
	private int m_nWCMType = 0;
	private int m_nViewId = 0;
	
	public CMSObjDefaultImpl(String _sTableName, String _sIdFieldName) {
		m_sDbTableName = _sTableName;
		m_nWCMType = m_sDbTableName.hashCode();
		m_sIdFieldname = _sIdFieldName;
	}
	
	public String getDbTableName() {
		return m_sDbTableName;
	}
	
	public String getIdFieldName() {
		return m_sIdFieldname;
	}
	
	public int getWCMType() {
		return m_nWCMType;
	}
	
	public boolean isValid() {
    	return true;
    }
	
	public int getViewId() {
		return m_nViewId;
	}
	
	public void setViewId(int _nViewId) {
		m_nViewId = _nViewId;
	}
}
