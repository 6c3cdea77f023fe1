/*
 * Collection whose table and key column can be changed at runtime, defaulting to MYBASEOBJ and
 * MYID, with MyBaseObj elements. newInstance carries the current names into the new collection, so
 * a copy queries the same table.
 */
package com.calbedor.infra.persistent;

public class MyBaseObjs extends BaseObjs
{
    /**
     * These defaults apply until setDbTableName or setIdFieldName is called.
     */
    private String m_sDbTableName = "MYBASEOBJ";
    private String m_sIdFieldName = "MYID";

    public MyBaseObjs()
    {
    }

    public MyBaseObjs(int iSiteId, int iUserId)
    {
        super(iSiteId, iUserId);
    }

    /**
     * 返回该对象在DB里对应的表名称
     * 
     * @return String，表名称
     */
    protected String getDbTableName()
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
     * 返回执行该集合的open/refresh方法的所返回的对象的类型
     * 
     * @return Class，该对象的类定义（注意是类，而不是类的实例）
     */
    public Class getElementClass()
    {
        return MyBaseObj.class;
    }

    /**
     * 生成一个空的本类对象
     * 
     * @return BaseObjs，一个空的本类对象
     * @throws Exception
     */
    public BaseObjs newInstance() throws Exception
    {
        // Both names are copied over; without this the new collection would fall back to MYBASEOBJ
        // and MYID.
        MyBaseObjs myBaseObjs = new MyBaseObjs();
        myBaseObjs.setDbTableName(m_sDbTableName);
        myBaseObjs.setIdFieldName(m_sIdFieldName);
        return myBaseObjs;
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
}
