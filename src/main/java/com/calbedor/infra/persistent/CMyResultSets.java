/*
 * Manages a collection of records from the WCMRESULTSET table, keyed by WCMRESULTSETID, whose
 * elements are CMyResultSet objects. open() narrows the caller's filter to rows with SelfId = 1,
 * then restores the filter afterwards. openAndPrepare runs caller-supplied SQL as a prepared
 * statement, binding positional parameters through setParameters. It keeps only each loaded row's
 * key in the id list. Because the keys are gathered up front, ensurePageLoaded has no loading left
 * to do.
 */
package com.calbedor.infra.persistent;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.database.CDBText;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

public class CMyResultSets extends CMyResultObjs
{

    public CMyResultSets()
    {
    }

    public CMyResultSets(int iSiteId, int iUserId)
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
        return "WCMRESULTSET";
    }

    /**
     * 返回该对象表中ID字段名称
     *
     * @return String，该对象表的主键名称
     */
    public String getIdFieldName()
    {
        return "WCMRESULTSETID";
    }

    /**
     * 返回执行该集合的open/refresh方法的所返回的对象的类型
     *
     * @return Class，该对象的类定义（注意是类，而不是类的实例）
     */
    public Class getElementClass()
    {
        return CMyResultSet.class;
    }

    /**
     * 生成一个空的本类对象
     *
     * @return BaseObjs，一个空的本类对象
     * @throws Exception
     */
    public BaseObjs newInstance() throws Exception
    {
        return new CMyResultSets();
    }

    /**
     * 确保指定索引的数据加载完成，并返回是否加载成功。 内部在预先加载数据的情况下，应该简单地返回true而不用任何动作。
     *
     * @param iIndex int，要确保加载完成的数据索引
     * @return boolean，如果加载成功，则返回true，否则为false
     */
    protected boolean ensurePageLoaded(int iIndex)
    {
        // Always reports success: the keys were all collected when the collection was opened, so
        // code indexing into it goes ahead without a paging step.
        return true;
    }

    /**
     * 打开一个此类的集合，以便对该集合里的对象进行操作
     *
     * @param oFilter Filter，该对象集合的过滤对象
     * @throws WCMException
     */
    public synchronized void open(WCMFilter oFilter) throws WCMException
    {
        // Every open is limited to rows whose SelfId column equals 1, qualified with the table
        // name, giving "WCMRESULTSET.SelfId = 1".
        String sWhere = getDbTableName() + ".SelfId = 1";
        String sFilterWhere = oFilter.getWhere();
        // A null or blank caller condition is replaced by the SelfId clause alone. Otherwise the
        // caller's condition is wrapped in parentheses so an OR inside it stays under the AND:
        // "a=1 or b=2" becomes "WCMRESULTSET.SelfId = 1 and (a=1 or b=2)".
        if (sFilterWhere == null || sFilterWhere.trim().length() == 0)
            oFilter.setWhere(sWhere);
        else
            oFilter.setWhere(sWhere + " and (" + sFilterWhere + ")");
        try
        {
            super.open(oFilter);
        }
        finally
        {
            // The caller's where text is put back even when super.open throws, so the same filter
            // can be reused without the SelfId clause piling up.
            oFilter.setWhere(sFilterWhere);
        }
    }

    /**
     * Fills the collection from caller SQL with placeholders bound from oParams in list order;
     * properties are upper-cased and passed to loadAObjFromRs for each row. With a null parameter
     * list it hands off to the plain open(sql, properties).
     */
    public synchronized void openAndPrepare(String sSql, String sProperties,
                                            List oParams) throws WCMException
    {
        if (oParams == null)
        {
            this.open(sSql, sProperties);
            return;
        }

        Connection oConn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ResultSetMetaData oRsMetaData = null;
        String sSQL = sSql;

        try
        {
            // 编辑模式下不允许刷新数据集！
            if (currMode == 2)
            {
                // The refresh is refused in mode 2 before clear() runs, so the current contents
                // are left intact when this is thrown.
                throw new WCMException("编辑模式下不允许刷新集合！"
                        + this.getClass().getName());
            }
            // 将数据集清空
            this.clear();
            // A null property list fails here and reaches the generic catch, which rethrows it as
            // a WCMException.
            sProperties = sProperties.toUpperCase();
            oConn = DBManager.getDBManager().getConnection();
            stmt = oConn.prepareStatement(sSQL);

            // 设置最大ROWS
            if (this.maxSize > 0)
            {
                // A positive maxSize caps both the number of rows returned and the driver fetch
                // size; zero or a negative value leaves the driver defaults.
                stmt.setMaxRows(maxSize);
                stmt.setFetchSize(maxSize);
            }

            this.setParameters(stmt, oParams);

            // 执行查询并获取返回结果集
            rs = stmt.executeQuery();
            while (rs.next()) // 先取出ID列表
            {
                // Metadata is read once, on the first row, and reused for every later row; with no
                // rows it is never fetched.
                if (oRsMetaData == null)
                {
                    oRsMetaData = rs.getMetaData();
                }

                BaseObj oObj = loadAObjFromRs(rs, oRsMetaData, sProperties,
                        0);
                // Only the key of each loaded object is kept.
                vIdList.addElement(oObj.getKey());
            }
            // After reading, currIndex points to the first element, or is -2 when the query
            // returned no rows.
            rs.close();

            // 指定集合当前索引值
            currIndex = (size() > 0) ? 0 : -2;
        }
        catch (SQLException e)
        {
            // Driver errors and any other failure are both wrapped with the SQL text in the
            // message, under the method name refresh.
            throw new WCMException("刷新集合数据时失败（" + this.getClass().getName()
                    + ".refresh)：SQL=" + sSQL, e);
        }
        catch (Exception e2)
        {
            throw new WCMException("刷新集合数据时失败（" + this.getClass().getName()
                    + ".refresh)：SQL=" + sSQL, e2);
        }
        finally
        {
            // On every path the statement is closed and the connection is handed back to
            // DBManager. An error while closing is printed, not thrown, so it cannot replace the
            // exception already in flight.
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (Exception eee)
                {
                    eee.printStackTrace();
                }
            }
            if (oConn != null)
            {
                DBManager.getDBManager().freeConnection(oConn);
            }
        }
    }

    /**
     * Binds each list element to the placeholder at its index plus one, picking the JDBC setter by
     * runtime type: CMyDateTime becomes a timestamp and CDBText its text. For example, [5L, "abc"]
     * gives setLong(1, 5) and setString(2, "abc").
     */
    private void setParameters(PreparedStatement stat, List oParams)
            throws WCMException
    {
        if (stat == null || oParams == null)
        {
            return;
        }
        List oSqlParams = oParams;
        if (oSqlParams == null)
        {
            return;
        }

        try
        {
            Object oParam;
            int iParamNum = oSqlParams.size();
            for (int i = 0; i < iParamNum; i++)
            {
                oParam = oSqlParams.get(i);
                // A null element is skipped, so nothing is bound at that position; later elements
                // keep their own positions.
                if (oParam == null)
                {
                    continue;
                }
                if (oParam instanceof Long)
                {
                    stat.setLong(i + 1, ((Long) oParam).longValue());
                    continue;
                }
                else if (oParam instanceof Double)
                {
                    stat.setDouble(i + 1, ((Double) oParam).doubleValue());
                    continue;
                }
                else if (oParam instanceof Integer)
                {
                    stat.setInt(i + 1, ((Integer) oParam).intValue());
                    continue;
                }
                else if (oParam instanceof String)
                {
                    stat.setString(i + 1, (String) oParam);
                    continue;
                }
                else if (oParam instanceof CMyDateTime)
                {
                    stat.setTimestamp(i + 1,
                            ((CMyDateTime) oParam).toTimestamp());
                    continue;
                }
                else if (oParam instanceof CDBText)
                { // 只考虑CDBText的类型，暂不考虑CDBInt或CDBLong
                    stat.setString(i + 1, ((CDBText) oParam).getText());
                    continue;
                }
                else
                {
                    // An element of any other type stops binding, with code 1103 and the element's
                    // 1-based position in the message.
                    throw new WCMException(1103,
                            "未知的对象" + (i + 1) + "属性类型：("
                                    + this.getClass().getName()
                                    + ".setParameters)");
                }
            }
        }
        catch (SQLException e)
        {
            // A driver error while binding is reported with code 40, anything else with code 0.
            throw new WCMException(40,
                    "查询数据库，填写PreparedStatement参数时出错（"
                            + this.getClass().getName() + ".setParameters"
                            + "）", e);
        }
        catch (Exception e2)
        {
            throw new WCMException(0,
                    "查询数据库，填写PreparedStatement参数时出错（"
                            + this.getClass().getName() + ".setParameters"
                            + "）", e2);
        }
    }
}
