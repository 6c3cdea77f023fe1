/*
 * A collection of operation-type records that takes its table and key field from OperType's
 * constants, so both classes use the same table. It can be built from an ID string or opened with
 * a filter.
 */
package com.calbedor.infra.support.log;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 操作类型集合
 */
public class OperTypes extends BaseObjs
{
    protected String getDbTableName()
    {
        return OperType.DB_TABLE_NAME;
    }

    public String getIdFieldName()
    {
        return OperType.DB_ID_NAME;
    }

    public Class getElementClass()
    {
        return OperType.class;
    }

    public BaseObjs newInstance() throws Exception
    {
        return new OperTypes();
    }

    /**
     * 按给定的ID串构造集合
     */
    public final static OperTypes findByIds(String identity)
    {
        OperTypes groups = OperTypes.createNewInstance();

        // A null or empty ID string returns the collection as created. Otherwise the whole string
        // goes to addElement once.
        if (identity != null && identity.length() > 0)
        {
            groups.addElement(identity);
        }

        return groups;
    }

    /**
     * 按过滤条件打开操作类型集合
     */
    public final static OperTypes openWCMObjs(WCMFilter filter) throws WCMException
    {
        OperTypes objs = OperTypes.createNewInstance();
        objs.open(filter);
        return objs;
    }

    /**
     * 创建OperTypes实例
     */
    public static OperTypes createNewInstance()
    {
        return new OperTypes();
    }
}
