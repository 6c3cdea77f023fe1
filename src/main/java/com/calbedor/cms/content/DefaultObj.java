/*
 * Gives a generic persisted object for any table and id column chosen at run time, with the fixed
 * type code 8888, reporting itself as never valid. findById builds one for a table and loads the
 * row by id.
 */
package com.calbedor.cms.content;

import com.calbedor.infra.common.WCMException;

/**
 * 非WCM内容管理对象通用的基类
 */
public class DefaultObj extends CMSObj {

  /** 对象类型 */
  public static final int OBJ_TYPE = 8888;

  private String m_sDbTableName = null;

  private String m_sIdFieldName = null;

	/**
	 * 不带参数使用时，只能是从数据库中取得对象
	 */
	public DefaultObj() {
		
	}
	
  public DefaultObj(String sDbTableName, String sIdFieldName) {
    this.m_sDbTableName = sDbTableName;
    this.m_sIdFieldName = sIdFieldName;
  }
  
  public int getWCMType() {
    return OBJ_TYPE;
  }

  public String getDbTableName() {
    return this.m_sDbTableName;
  }

  public String getIdFieldName() { 
    return this.m_sIdFieldName;
  }

  public boolean isValid() {
    return false;
  }
  
  /**
   * Lets callers set the inherited add-mode flag directly, which decides whether save inserts or
   * updates.
   */
  public void setAddMode(boolean bAddNew) {
  	this.bAddMode = bAddNew;
  }
  
  public void setDbTableName(String sTableName) {
  	this.m_sDbTableName = sTableName;
  }
  
  public void setIdFieldName(String sIdFieldName) {
  	this.m_sIdFieldName = sIdFieldName;
  }
  
/**
 * 
 * @param objId int
 * @param sTableName String
 * @param sKeyFieldName String
 * @return DefaultObj
 * @throws WCMException
 */
public final static DefaultObj findById(int objId, String sTableName
	, String sKeyFieldName) throws WCMException {
	// A non-positive id or a row that fails to load both give null.
	if ( objId <=0 ) {
		return null;
	}
	DefaultObj defaultObj = new DefaultObj(sTableName, sKeyFieldName);
	defaultObj.id = objId;
	
	if ( defaultObj.loadFromDB() == false ) {
		return null;
	} else {
		return defaultObj;
	}
    
}
}
