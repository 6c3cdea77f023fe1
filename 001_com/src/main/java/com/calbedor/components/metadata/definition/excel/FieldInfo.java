/*
 * Holds the description of one field type: a numeric type id, a java.sql.Types code, a maximum
 * length, a description, a key, and an optional group and related view name, all fixed by the
 * constructor. Enum values and display flags (not-null, hidden, serial mode, outline, title,
 * search) are set afterwards. An optional list of table names limits which tables the type applies
 * to, and isForTableAnotherNames checks it.
 */
package com.calbedor.components.metadata.definition.excel;

import java.sql.Types;

public class FieldInfo
{

    private int m_nDataType;
    /**
     * A java.sql.Types code; isString compares it against VARCHAR.
     */
    private int m_nSqlDataType;
    private int m_nMaxLength;
    private String m_sDataTypeDesc;
    private String m_sKey;
    private String m_sGroupName;
    private String m_sRelViewName;
    /**
     * Stays null until setEnumValues is called.
     */
    private String m_sEnumValues = null;
    private boolean m_bNotNull = false;
    private boolean m_bHidden = false;
    /**
     * Serial mode starts switched on, while every other flag starts false.
     */
    private boolean m_bInSerailMode = true;
    private boolean m_bInOutline = false;
    // 是否为标题列
    private boolean m_bTitle = false;
    // 是否为搜索列
    private boolean m_bSearchField = false;
    // 该列专属于某些表
    private String[] m_pForTableAnotherNames = null;

    /**
     * The group name and related view name may be null; the shorter FieldInfos.register overload
     * passes null for both.
     */
    public FieldInfo(int _nDataType, String _sDataTypeDesc, String _sKey, int _nSqlDataType, int _nMaxLength, String _sGroupName, String _sRelViewName)
    {
        this.m_nDataType = _nDataType;
        this.m_sDataTypeDesc = _sDataTypeDesc;
        this.m_sKey = _sKey;
        this.m_nSqlDataType = _nSqlDataType;
        this.m_nMaxLength = _nMaxLength;
        this.m_sGroupName = _sGroupName;
        this.m_sRelViewName = _sRelViewName;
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

    public boolean isString()
    {
        // Only Types.VARCHAR counts, so codes such as CHAR or NVARCHAR give false.
        return m_nSqlDataType == Types.VARCHAR;
    }

    public String getGroupName()
    {
        return m_sGroupName;
    }

    public String getRelViewName()
    {
        return m_sRelViewName;
    }

    /**
     * 返回该数据类型的枚举值
     * 
     * @return
     */
    public String getEnumValues()
    {
        return m_sEnumValues;
    }

    public void setEnumValues(String m_sEnumValues)
    {
        this.m_sEnumValues = m_sEnumValues;
    }

    /**
     * 该列是否不允许为空
     */
    public boolean isNotNull()
    {
        return m_bNotNull;
    }

    public void setNotNull(boolean m_bNotNull)
    {
        this.m_bNotNull = m_bNotNull;
    }

    /**
     * 该列是否隐藏
     */
    public boolean isHidden()
    {
        return m_bHidden;
    }

    public void setHidden(boolean m_bHidden)
    {
        this.m_bHidden = m_bHidden;
    }

    /**
     * 是否采取连续模式，连续模式下如果某个单元格没有数据， 则跳过它（Excel 中左右的单元格之间不会出现空隙）
     * 
     * @return
     */
    public boolean isInSerailMode()
    {
        return m_bInSerailMode;
    }

    public void setInSerailMode(boolean _inSerailMode)
    {
        this.m_bInSerailMode = _inSerailMode;
    }

    public boolean isInOutline()
    {
        return m_bInOutline;
    }

    public void setInOutline(boolean _inOutline)
    {
        this.m_bInOutline = _inOutline;
    }

    public boolean isTitle()
    {
        return m_bTitle;
    }

    public void setTitle(boolean _title)
    {
        this.m_bTitle = _title;
    }

    public boolean isSearchField()
    {
        return m_bSearchField;
    }

    public void setSearchField(boolean _searchField)
    {
        this.m_bSearchField = _searchField;
    }

    /**
     * A null or empty name list means no restriction, so the result is true for any table.
     * Otherwise the name must equal one entry exactly, case-sensitively: with {"A","B"}, "B" gives
     * true and "C" gives false.
     */
    public boolean isForTableAnotherNames(String _sTableName)
    {
        if (this.m_pForTableAnotherNames == null || this.m_pForTableAnotherNames.length == 0)
            return true;
        for (int i = 0; i < this.m_pForTableAnotherNames.length; i++)
        {
            // _sTableName is dereferenced here, so it must be non-null whenever a non-empty list
            // has been set.
            if (_sTableName.equals(this.m_pForTableAnotherNames[i]))
                return true;
        }
        return false;
    }

    /**
     * Keeps a reference to the caller's array, so later changes to that array change what
     * isForTableAnotherNames returns.
     */
    public void setForTableAnotherNames(String[] _forTableAnotherNames)
    {
        this.m_pForTableAnotherNames = _forTableAnotherNames;
    }
}
