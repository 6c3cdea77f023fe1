package com.calbedor.infra.persistent;

/**
 * 任意的对象继承本类之后就可以可以使用 BaseObj 和 BaseObjs 进行操作
 */
public class MyBaseObj extends BaseObj
{
    private String m_sDbTableName = "MYBASEOBJ";
    private String m_sIdFieldName = "MYID";
    
    /**
     * 仅用于提供外界设置一个对象的模式（即是否一个新添加的对象），其它情况不需要使用该方法
     * 
     * @param bIsAdding boolean；如果该对象是一个新增对象则需要设置为true，否则设置为false； 缺省为false（即一个已经存在的对象）
     */
    public void setAddMode(boolean bIsAdding)
    {
        this.bAddMode = bIsAdding;
    }

    public MyBaseObj()
    {
        // Property checks are switched off because the table's columns are not fixed by this
        // class.
        m_bCheckPropertyValid = false;
    }

    /**
     * 返回该对象的类型定义
     * 
     * @return int，该对象的类型定义
     */
    public int getWCMType()
    {
        // Always type 0; this class carries no registered type of its own.
        return 0;
    }

    /**
     * 返回该对象在DB里对应的表名称
     * 
     * @return String，表名称
     */
    public String getDbTableName()
    {
        return m_sDbTableName;
    }

    /**
     * 返回该对象表中ID字段名称
     * 
     * @return String，该对象表的主键名称
     */
    public String getIdFieldName()
    {
        return m_sIdFieldName;
    }

    /**
     * 判断是否为合法的对象，供派生类重载
     * 
     * @return boolean
     */
    public boolean isValid()
    {
        return true;
    }

    /**
     * 赋值新的表名，再使用Select是将从该表查询
     * 
     * @param dbTableName The dbTableName to set.
     */
    public void setDbTableName(String dbTableName)
    {
        this.m_sDbTableName = dbTableName;
    }

    /**
     * 赋值新的表主键ID名，再使用Select是将根据该Id名从表中查询
     * 
     * @param idFieldName The idFieldName to set.
     */
    public void setIdFieldName(String idFieldName)
    {
        this.m_sIdFieldName = idFieldName;
    }

    /**
     * 仅用于快速创建一个临时对象并定位到需要的对象时使用。正常情况下该方法不对外使用！！
     * 
     * @param Id int，指定的记录ID
     */
    public void setId(int Id)
    {
        this.id = Id;
    }
}
