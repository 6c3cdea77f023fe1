/*
 * Holds one field data type: an internal type id, a description, a key, a java.sql.Types code and
 * a maximum length. All five are set in the constructor and have no setters.
 */
package com.calbedor.components.metadata.definition;

import java.sql.Types;

/**
 * 
 * 
 * 元数据的类型定义
 */

public class MetaDataType {
	
	private int m_nDataType;
    private int m_nSqlDataType;
	private String m_sDataTypeDesc ;
	private String m_sKey;//关键字显示名称
	private int m_nMaxLength;
	public MetaDataType(int theDataType, String theDataTypeDesc,
			String theKey,// CodeType
			int dbDataType, int theMaxLen)// SQL数据类型
	{
		m_nDataType = theDataType;
		m_sDataTypeDesc = theDataTypeDesc;
		m_sKey = theKey;
        m_nSqlDataType = dbDataType;
        m_nMaxLength = theMaxLen;
	}
	/**
	 * @return 内部定义的数据类型
	 * */
	public int getDataType() {
		return m_nDataType;
	}
        /**
	 * @return 数据库字段的类型
	 * */
	public int getSqlDataType() {
		return m_nSqlDataType;
	}
	/**
	 * @return 数据类型的中参考名称
	 * */
	public String getDataTypeDesc() {
		return m_sDataTypeDesc;
	}
	/**
	 * @return 关键字显示名称
	 * */
	public String getKey() {
		return m_sKey;
	}
	
	public int getMaxLength(){
		return m_nMaxLength;
	}
	public boolean isString() {
		// Only VARCHAR counts as a string; CHAR, CLOB and other text codes return false.
		return (m_nSqlDataType == Types.VARCHAR);
	}
}
