/*
 * Drops every table and then every view whose name matches a pattern. main takes the driver class,
 * URL, user, password, table pattern, view pattern and an optional debug flag. drop asks
 * DatabaseMetaData.getTables for matching names of one type, batches a drop statement per name,
 * and runs the batch unless debug is set.
 */
package com.calbedor.tools;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * <p>Table群清空实用程序.
 * <p>根据表名模式和视图名称模式，批量删除相关的表和视图.
 * <p>注意：执行此类操作会产生不可恢复的后果.
 */
public class TablesCleaner {
	private static boolean isDebug = false;
	/**
	 * 
	 * @param args	arg0: 驱动类名.
	 * 				arg1：连接URL.
	 * 				arg2：连接数据库用户名.
	 * 				arg3：连接数据库密码.
	 * 				arg4：表名匹配模式.
	 * 				arg5：视图名匹配模式.
	 * 				arg6：是否调试模式，不执行删除操作.
	 */
	public static void main(String[] args) {
		if (args.length > 6) {
			// Boolean.valueOf yields true only for "true", in any case.
			isDebug = Boolean.valueOf(args[6]).booleanValue();
		}
		//-- 连接数据库
		Connection cn = getConnection(args[0], args[1], args[2], args[3]);
		//-- 删除表
		dropTables(cn, args[4]);
		//-- 删除视图
		dropViews(cn, args[5]);
		//-- Close
		closeConnection(cn);
	}
	
	/**
	 * 多个表删除
	 * @param sPattern
	 */
	private static void dropTables(Connection cn, String sPattern) {
		drop(cn, sPattern, new String[]{"TABLE"}, "drop table ");
	}
	
	/**
	 * 多个视图删除
	 * @param sPattern
	 */
	private static void dropViews(Connection cn, String sPattern) {
		drop(cn, sPattern, new String[]{"VIEW"}, "drop view ");
	}
	
	
	/**
	 * 删除
	 * @param cn
	 * @param sPattern
	 * @param sType
	 * @param sPrefix
	 */
	private static void drop(Connection cn, String sPattern, String[] sType, String sPrefix) {
		Statement statement = null;
		try {
			statement = cn.createStatement();
			//-- 批量删除表或视图
			DatabaseMetaData metadata = cn.getMetaData();
			// Null catalog and schema leave the search unrestricted by either, and the pattern
			// follows JDBC metadata matching.
			ResultSet resultSet = metadata.getTables(null, null, sPattern, sType);
			while (resultSet.next()) {
				//-- 一个表或视图的删除
				String sSQL = sPrefix + resultSet.getString("TABLE_NAME");
				// Each statement is printed even in debug mode, so debug works as a dry-run
				// listing.
				System.out.println(sSQL);
				statement.addBatch(sSQL);
			}
			// Statements are only batched up to this point, and nothing is dropped until
			// executeBatch runs.
			if (!isDebug) {
				statement.executeBatch();
			}
		} catch (SQLException e) {
			e.printStackTrace(System.err);
		} finally {
			// -- close the statement.
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					e.printStackTrace(System.err);
				}
			}
		}
	}
	
	/**
	 * 获取数据库连接
	 */
	private static Connection getConnection(String sDriverCls, String sUrl, String sUserName, String sPassWord) {
		try {
			// A failed class load is only reported, and the connection attempt still follows.
			Class.forName(sDriverCls);
		} catch (ClassNotFoundException e) {
			System.out.println("加载驱动相关类[" + sDriverCls + "]失败!");
			e.printStackTrace(System.err);
		}
		try {
			return DriverManager.getConnection(sUrl, 
					sUserName, 
					sPassWord);
		} catch (Exception e) {
			e.printStackTrace(System.err);
			return null;
		}
	}
	
	
	
	/**
	 * 关闭数据库连接
	 * 
	 * @param cn
	 */
	private static void closeConnection(Connection cn) {
		if (cn != null) {
			try {
				cn.close();
			} catch (SQLException e) {
				e.printStackTrace(System.err);
			}
		}
	}
}
