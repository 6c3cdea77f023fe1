/*
 * Describes a persisted object whose table name and id column are given at construction. It
 * reports itself as always valid, and its type code is taken from the table name's hash.
 */
package com.calbedor.cms.content;

/**
 * 默认实现
 */
public class CMSObjDefaultImpl extends CMSObj {
  
  private String m_sDbTableName = null;
	private String m_sIdFieldname = null;
	private int m_nWCMType = 0;
	
	public CMSObjDefaultImpl(String dbTableName,String elemIdFieldName){
		this.m_sDbTableName = dbTableName;
		// Equal table names give equal type codes, and a null table name fails here.
		this.m_nWCMType = this.m_sDbTableName.hashCode();
		this.m_sIdFieldname = elemIdFieldName;
	}

	/**
	 * 必须要实现的方法
	 * @return 对象存放的目标表名.
	 */
  public String getDbTableName() {
    return this.m_sDbTableName;
  }
  
  public String getIdFieldName() {
    return this.m_sIdFieldname;
  }

  public int getWCMType() {
    return this.m_nWCMType;
  }

	public boolean isValid() {
		return true;
	}

}
