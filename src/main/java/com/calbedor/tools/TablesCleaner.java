/*
 * Drops database tables and views whose names match JDBC metadata patterns, connecting with a
 * driver, URL, user and password taken from the first four arguments. The fifth and sixth
 * arguments are the table and view name patterns, and an optional seventh of true turns on debug
 * mode, where statements are only printed.
 */
package com.calbedor.tools;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class TablesCleaner {
	private static boolean isDebug = false;
	public static void main(String[] args) {
		if(args.length>6){
			// Boolean.valueOf yields true only for the text true in any letter case.
			isDebug = Boolean.valueOf(args[6]);
		}
		
		Connection conn = getConnection(
				args[0], args[1], args[2], args[3]);
		
		dropTables(conn, args[4]);
		dropViews(conn, args[5]);
		
		closeConnection(conn);
	}

	private static void dropTables(Connection conn, String pattern) {
		drop(conn, pattern, new String[] { "TABLE" }, "drop table ");
	}

	private static void dropViews(Connection conn, String pattern) {
		drop(conn, pattern, new String[] { "VIEW" }, "drop view ");
	}
		
	private static void drop(Connection conn, String pattern, String[] types, String prefix){
		Statement stat = null;
		try {
			stat = conn.createStatement();

			DatabaseMetaData meta = conn.getMetaData();
			// Patterns follow JDBC metadata rules, so % matches any run of characters; for example
			// WCM% lists every table whose name starts with WCM.
			ResultSet rs = meta.getTables(null, null, pattern, types);

			String sql;
			while (rs.next()) {
				sql = prefix + rs.getString("TABLE_NAME");
				System.out.println(sql);
				
				stat.addBatch(sql);		
			}
			
			// Statements are collected first and sent as one batch; a failing batch is only
			// printed.
			if(!isDebug)
				stat.executeBatch();

		} catch (SQLException e) {
			e.printStackTrace(System.err);
		} finally {
			if (stat != null)
				try {
					stat.close();
				} catch (Exception e) {
					e.printStackTrace(System.err);
				}
		}
	}

	private static Connection getConnection(String driver, String url, String user, String pwd){
		try {
			Class.forName(driver);
		} catch (ClassNotFoundException e) {
			System.out.println("加载驱动相关类[" + driver + "]失败!");
			e.printStackTrace(System.err);
		}

		Connection conn = null;
		try {
			conn = DriverManager.getConnection(url, user, pwd);
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
		return conn;
	}
	
	private static void closeConnection(Connection conn){
		if (conn != null)
			try {
				conn.close();
			} catch (SQLException e1) {
				e1.printStackTrace(System.err);
			}
	}
}
