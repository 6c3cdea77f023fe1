/*
 * Holds one field definition used to build metadata view fields. It stores the metadata type, JDBC
 * type, label, key, maximum length, optional group and related-view names, and display flags. The
 * constructor fixes the type codes, label, key, length, group and related view; the flags, the
 * enum string and the table restriction can be changed afterwards.
 */
package com.calbedor.components.metadata.definition.excel;

import java.sql.Types;

public class FieldInfo {
	
	private int 		m_nDataType;
	private int 		m_nSqlDataType;
	private int 		m_nMaxLength;
	private String		m_sDataTypeDesc;
	private String		m_sKey;
	private String 		m_sGroupName;
	private String 		m_sRelViewName;
	
	private String		m_sEnumValues = null;
	private boolean 	m_bNotNull = false;
	private boolean 	m_bHidden = false;
	/**
	 * This is the only flag that defaults to true.
	 */
	private boolean 	m_bInSerailMode = true;
	private boolean 	m_bInOutline = false;
	private boolean 	m_bTitle = false;
	private boolean 	m_bSearchField = false;
	
	/**
	 * Null or empty means the field applies to every table; see isForTableAnotherNames.
	 */
	private String[]	m_pForTableAnotherNames = null;
	
	public FieldInfo(int dataType, String dataTypeDesc, String sKey, int sqlDataType, int nMaxLength, String sGroupName, String sRelViewName) {
		m_nDataType = dataType;
		m_sDataTypeDesc = dataTypeDesc;
		m_sKey = sKey;
		m_nSqlDataType = sqlDataType;
		m_nMaxLength = nMaxLength;
		m_sGroupName = sGroupName;
		m_sRelViewName = sRelViewName;
	}
	public int getDataType() {
		return m_nDataType;
	}
	
	public int getSqlDataType() {
		return m_nSqlDataType;
	}
	public String getDataTypeDesc() {
		return m_sDataTypeDesc;
	}
	public String getKey() {
		return m_sKey;
	}
	public int getMaxLength() {
		return m_nMaxLength;
	}
	/**
	 * True only for VARCHAR; TIMESTAMP, INTEGER and every other JDBC type count as non-string.
	 */
	public boolean isString() {
		return m_nSqlDataType == Types.VARCHAR;
	}
	public String getGroupName() {
		return m_sGroupName;
	}
	public String getRelViewName() {
		return m_sRelViewName;
	}
	public String getEnumValues() {
		return m_sEnumValues;
	}
	public void setEnumValues(String enumValues) {
		m_sEnumValues = enumValues;
	}
	public boolean isNotNull() {
		return m_bNotNull;
	}
	public void setNotNull(boolean notNull) {
		m_bNotNull = notNull;
	}
	public boolean isHidden() {
		return m_bHidden;
	}
	public void setHidden(boolean hidden) {
		m_bHidden = hidden;
	}
	public boolean isInSerailMode() {
		return m_bInSerailMode;
	}
	public void setInSerailMode(boolean bInSerailMode) {
		m_bInSerailMode = bInSerailMode;
	}
	
	public boolean isInOutline() {
		return m_bInOutline;
	}
	public void setInOutline(boolean inOutline) {
		m_bInOutline = inOutline;
	}
	public boolean isTitle() {
		return m_bTitle;
	}
	public void setTitle(boolean title) {
		m_bTitle = title;
	}
	
	public boolean isSearchField() {
		return m_bSearchField;
	}
	public void setSearchField(boolean search) {
		m_bSearchField = search;
	}
	
	/**
	 * Matching is exact and case-sensitive: with the list {"FAQ"}, the name "faq" returns false.
	 * With no list, any name returns true, even null, because the argument is never read.
	 */
	public boolean isForTableAnotherNames(String sTableAnotherName){
		if(m_pForTableAnotherNames==null || m_pForTableAnotherNames.length==0)
			return true;
		
		for(int i=0;i<m_pForTableAnotherNames.length;i++)
			if(sTableAnotherName.equals(m_pForTableAnotherNames[i]))
				return true;
		return false;
		
	}
	public void setForTableAnotherNames(String[] forTableAnotherNames) {
		m_pForTableAnotherNames = forTableAnotherNames;
	}
}
