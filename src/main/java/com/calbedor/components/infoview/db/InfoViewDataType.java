/*
 * Holds one data type definition: an id, a description, a key, a java.sql SQL type code and a
 * maximum length, all fixed by the constructor.
 */
package com.calbedor.components.infoview.db;

public class InfoViewDataType {
   
	private int m_nDataType;
    
	private int m_nSqlDataType;
    
	private int m_nMaxLength;
 
    private String m_sDataTypeDesc;
   
    /**
     * appendDefaultFields uses this key as the column name for default fields.
     */
    private String m_sKey;
    
    public InfoViewDataType(int nDataType, String sDataTypeDesc, String sKey, int nSqlDataType, int nMaxLength)
    {
        m_nDataType = nDataType;
        m_sDataTypeDesc = sDataTypeDesc;
        m_sKey = sKey;
        m_nSqlDataType = nSqlDataType;
        m_nMaxLength = nMaxLength;
    }

    public int getDataType()
    {
        return m_nDataType;
    }

    public int getSqlDataType()
    {
        return m_nSqlDataType;
    }

    public String getDataTypeDesc()
    {
        return m_sDataTypeDesc;
    }

    public String getKey()
    {
        return m_sKey;
    }

    
    public int getMaxLength()
    {
        return m_nMaxLength;
    }
    
}
