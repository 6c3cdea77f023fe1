/*
 * Runs statistics queries through connections from DBManager and turns each result row into a map
 * from column name to value. countTotalCount gives the row count of a raw SQL string. countPage
 * takes that count with a WCMFilter, fetches one page and returns it in a WOCountPageBean, while
 * countData fetches every row. pageBeanToJson turns a page bean into a JSON object with PAGER and
 * DATA parts. Each query method opens its own connection and closes the result set, statement and
 * connection in finally, so calls share no JDBC state.
 */
package com.calbedor.gov.operationcenter.workOrder.util;

import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * @ClassName: WOCountUtil
 * @Description: 统计相关工具类
 */

public class WOCountUtil {
    /**
     *
     * @Title countTotalCount
     * @Description 执行sql语句，返回结果的总数
     * @param sql 要执行的sql语句
     * @return  总数
     * @throws Exception
     */
    public static int countTotalCount(String sql) throws Exception {
        //记录数据库查询得到结果总数
        int totalCount = 0;
        // No parameters are bound here, so the SQL must be complete; any placeholder left in it
        // makes execution fail, and the method then returns 0.
        DBManager dbManager = DBManager.getDBManager();
        Connection oConn     = null;
        PreparedStatement oPreStmt   = null;
        ResultSet         rsData     = null;
        try {
            oConn = dbManager.getConnection();
            oPreStmt = oConn.prepareStatement(sql);
            rsData   = oPreStmt.executeQuery();
            // The count is the row number of the last row: for 25 matching rows getRow() gives 25,
            // and for an empty result last() finds no row and getRow() gives 0.
            rsData.last();
            totalCount = rsData.getRow();
        }catch (Exception e){
            /**出现异常，不抛出，直接返回当前的总数**/
            e.printStackTrace();
            // Any failure while connecting, executing or reading returns 0, because totalCount is
            // assigned only on the last step; errors raised while closing in finally are still
            // thrown.
            return totalCount;
        }finally {
            if (rsData != null) {
                rsData.close();
            }
            if (oPreStmt != null) {
                oPreStmt.close();
            }
            if (oConn != null) {
                oConn.close();
            }
        }
        return totalCount;
    }
    /**
     * 分页统计
     * @param wcmFilter 要统计的查询条件
     * @param itemCount 结果总数
     * @return  分页统计bean，包括分页信息和数据集合
     * @throws Exception
     */
    public static WOCountPageBean countPage(WCMFilter wcmFilter,int itemCount) throws Exception {
        //分页统计结果集合
        List<Map<String, Object>> pageData = new ArrayList<Map<String,Object>>();
        /** 获取要统计的sql语句 **/
        String sql = wcmFilter.toSQL();
        /** 分页对象 **/
        WOCountPageBean pageBean = new WOCountPageBean(wcmFilter.getCurrPage(), itemCount, wcmFilter.getPageSize());
        /** 存在符合条件的数据，则拼接分页参数到要统计的sql语句后 **/
        if(itemCount > 0){
            // The paging clause uses the offset,count form and is added only when rows exist, so
            // with itemCount 0 the query runs without a limit. The numbers are joined in as
            // literals, so the filter's placeholders keep their positions for the binding below.
            sql += " limit "+pageBean.getStartIndex()+","+pageBean.getPageSize();
        }
        DBManager dbManager = DBManager.getDBManager();
        Connection oConn     = null;
        PreparedStatement oPreStmt   = null;
        ResultSet         rsData     = null;
        try {
            oConn = dbManager.getConnection();
            oPreStmt = oConn.prepareStatement(sql);
            //设置值
            DBManager.setParameters(oPreStmt,wcmFilter.getSearchValues());
            rsData   = oPreStmt.executeQuery();
            // Keys come from metadata, so every row map has the same keys in select order; two
            // columns with the same name collapse into one key that holds the later value.
            ResultSetMetaData metaData = rsData.getMetaData();
            int count = metaData.getColumnCount();
            //将Resultset返回的数据存储在 Map<String,Object> 对象中，key为字段名,value为相应的值
            while (rsData.next()){
                Map<String,Object> map = new LinkedHashMap<String, Object>();
                for(int i=1;i<=count;i++){
                    map.put(metaData.getColumnName(i), rsData.getObject(i));
                }
                pageData.add(map);
            }
            pageBean.setData(pageData);
        }catch (Exception e){
            // Unlike countTotalCount, failures here are thrown on, wrapped as unchecked, so a bean
            // is returned only after setData has run.
            throw new RuntimeException(e);
        }
        finally {
            if (rsData != null) {
                rsData.close();
            }
            if (oPreStmt != null) {
                oPreStmt.close();
            }
            if (oConn != null) {
                oConn.close();
            }
        }
        return pageBean;
    }
    /**
     * 不分页统计
     * @param wcmFilter 要统计的查询条件
     * @return  List对象，数据集合
     * @throws Exception
     */
    public static List<Map<String, Object>> countData(WCMFilter wcmFilter) throws Exception {
        //统计结果集合
        List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
        /** 获取要统计的sql语句 **/
        String sql = wcmFilter.toSQL();
        // Same steps as countPage but with no limit clause, so the whole filtered result is loaded
        // into memory.
        DBManager dbManager = DBManager.getDBManager();
        Connection oConn     = null;
        PreparedStatement oPreStmt   = null;
        ResultSet         rsData     = null;
        try {
            oConn = dbManager.getConnection();
            oPreStmt = oConn.prepareStatement(sql);
            //设置值
            DBManager.setParameters(oPreStmt,wcmFilter.getSearchValues());
            rsData   = oPreStmt.executeQuery();
            ResultSetMetaData metaData = rsData.getMetaData();
            int count = metaData.getColumnCount();
            //将Resultset返回的数据存储在 Map<String,Object> 对象中，key为字段名,value为相应的值
            while (rsData.next()){
                Map<String,Object> map = new LinkedHashMap<String, Object>();
                for(int i=1;i<=count;i++){
                    map.put(metaData.getColumnName(i), rsData.getObject(i));
                }
                dataList.add(map);
            }
        }catch (Exception e){
            // Errors are rethrown as RuntimeException; an empty result gives an empty list rather
            // than null.
            throw new RuntimeException(e);
        }
        finally {
            if (rsData != null) {
                rsData.close();
            }
            if (oPreStmt != null) {
                oPreStmt.close();
            }
            if (oConn != null) {
                oConn.close();
            }
        }
        return dataList;
    }
    /**
     * 将分页统计bean转为json对象
     * @param pageBean countPage方法得到的分页统计bean
     * @return 包含PAGER（分页信息）和DATA（数据集合）的json对象
     */
    public static JSONObject pageBeanToJson(WOCountPageBean pageBean) {
        // Each row map becomes one JSON object in the DATA array, and PAGER carries the four
        // paging numbers under upper-case keys.
        JSONArray data = JSONArray.fromObject(pageBean.getData());
        JSONObject pager = new JSONObject();
        pager.put("CURRPAGE", pageBean.getCurrPage());
        pager.put("PAGESIZE", pageBean.getPageSize());
        pager.put("ITEMCOUNT", pageBean.getItemCount());
        pager.put("PAGECOUNT", pageBean.getPageCount());
        JSONObject result = new JSONObject();
        result.element("PAGER",pager);
        result.element("DATA",data);
        return result;
    }
}
