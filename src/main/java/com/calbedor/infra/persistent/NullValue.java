/*
 * Stands for a database null while holding the integer data type of the column, which can be read
 * or replaced later.
 */
package com.calbedor.infra.persistent;

/**
 * 用来表示数据库中的空值，类型由create table 中列的类型定义
 */

public class NullValue
{

    private int m_nDataType;

    /**
     * 构造函数
     *
     * @param nDataType 数据类型
     */
    public NullValue(int nDataType)
    {
        m_nDataType = nDataType;
    }

    public int getDataType()
    {
        return m_nDataType;
    }

    public void setDataType(int nDataType)
    {
        m_nDataType = nDataType;
    }

}
