/*
 * A concrete CMSObj for any table chosen at construction. It stores the table and id column names
 * as given, derives the type code from the table name's hashCode, always reports itself valid, and
 * holds a view id for callers.
 */
package com.calbedor.cms.content;

/**
 * 提供一个通用的CMSObj对象类
 */
public class CMSObjDefaultImpl extends CMSObj
{
    private String m_sDbTableName = null;

    private String m_sIdFieldname = null;

    private int m_nWCMType = 0;

    private int m_nViewId = 0;

    public CMSObjDefaultImpl(String sDbTableName, String sIdFieldname)
    {
        m_sDbTableName = sDbTableName;
        // Every instance for the same table gets the same type code; a null table name throws
        // NullPointerException here.
        m_nWCMType = m_sDbTableName.hashCode();
        m_sIdFieldname = sIdFieldname;
    }

    @Override
    public String getDbTableName()
    {
        return m_sDbTableName;
    }

    @Override
    public String getIdFieldName()
    {
        return m_sIdFieldname;
    }

    @Override
    public int getWCMType()
    {
        return m_nWCMType;
    }

    /**
     * 当前对象始终有效
     */
    @Override
    public boolean isValid()
    {
        return true;
    }

    /**
     * @return m_nViewId
     */
    public int getViewId()
    {
        return m_nViewId;
    }

    /**
     * @param nViewId
     *            要设置的 m_nViewId
     */
    public void setViewId(int nViewId)
    {
        m_nViewId = nViewId;
    }
}
