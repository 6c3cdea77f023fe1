/*
 * A collection of log records read from the WCMLOG table, keyed by LOGID. It can be built from an
 * ID string or by opening a filter.
 */
package com.calbedor.infra.support.log;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 日志对象集合
 */
public class Logs extends BaseObjs
{
    protected String getDbTableName()
    {
        return "WCMLOG";
    }

    public String getIdFieldName()
    {
        return "LOGID";
    }

    public Class getElementClass()
    {
        return Log.class;
    }

    public BaseObjs newInstance() throws Exception
    {
        return null;
    }

    /**
     * 按给定的ID串构造集合
     */
    public final static Logs findByIds(String identity)
    {
        Logs groups = Logs.createNewInstance();

        // A null or empty string leaves the fresh collection untouched. Otherwise the whole string
        // is handed to addElement once.
        if (identity != null && identity.length() > 0)
        {
            groups.addElement(identity);
        }

        return groups;
    }

    /**
     * 按过滤条件打开日志集合
     */
    public final static Logs openWCMObjs(WCMFilter filter) throws WCMException
    {
        Logs objs = Logs.createNewInstance();
        // open runs the filter before the collection is returned, so callers receive it already
        // filled.
        objs.open(filter);
        return objs;
    }

    /**
     * 创建Logs实例
     */
    public static Logs createNewInstance()
    {
        return new Logs();
    }
}
