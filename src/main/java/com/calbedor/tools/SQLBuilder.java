/*
 * Builds one SQL script file from rows of the WCMDBUPDATELOG table. main opens a JDBC connection,
 * and getQuerySQL picks the product group and the start time from positional arguments: args[0]
 * equal to plugins selects the plugin group, args[1] names the output file and args[2] replaces
 * the start time. getUpdateSQLContent joins each row's SQLSERVER script and adds a closing INSERT,
 * and filterForSQLContent runs before writeFile saves the text. Errors are printed rather than
 * thrown, so a failed query still yields a file holding the closing INSERT.
 */
package com.calbedor.tools;

import com.calbedor.infra.util.CMyString;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SQLBuilder {
	/**
	 * Lower bound on CRTIME, compared as text in the WHERE clause; getQuerySQL overwrites it when
	 * a third argument is given.
	 */
	private static String dateFrom = "2009-10-21 16:45:18";
	
	private static String wcm = "('TRS.WCM.V6.1', 'TRS.WCM.V6.1.MetaData', 'TRS.WCM.V6.1.Pic', 'TRS.WCM.V6.1.Video')";
	private static String plugins = "('TRS.WCM.V6.1.Comment', 'TRS.WCM.V6.1.Poll', 'TRS.WCM.V6.1.Ad', 'TRS.WCM.V6.1.Infogate')";
	
	public static void main(String[] args) {
		Connection conn = getConnection();
		// A failed connection leaves conn null, so the tool exits without writing any file.
		if(conn==null) return ;
		
		String updateSQLContent = filterForSQLContent(getUpdateSQLContent(
				conn, getQuerySQL(args)));
		
		String file = "update.sql";
		if (args.length > 1) {
			file = args[1];
		}
		writeFile(file, updateSQLContent);
		closeConnection(conn);
	}

	private static String filterForSQLContent(String content){
		// Deletes every standalone word go in any letter case, so the GO line from getUpdateAppend
		// is removed too, as would be a go inside a title or script.
		return content.replaceAll("(?i)\\bGo\\b", "");
	}

	private static String getQuerySQL(String[] args) {
		String sql = "select * from WCMDBUPDATELOG where ";
		String where = "LogProductor in ";
		String productors = wcm;
		if(args.length>0 && args[0].equalsIgnoreCase("plugins"))
			productors = plugins;
		where += productors;
		
		if (args.length > 2) {
			dateFrom = args[2];
		}
		where += " and CRTIME > '" + dateFrom + "'";
		where = CMyString.filterForSQL2(where);
		
		// With no arguments the query ends in LogProductor in the four wcm names and CRTIME > the
		// default date, passed through CMyString.filterForSQL2, then ordered by CRTIME so scripts
		// are written in creation order.
		sql += where;
		//排序
		sql += " order by CRTIME";
		return sql;
	}

	private static String getUpdateSQLContent(
			Connection connection, String sql) {
		StringBuffer buf = new StringBuffer();
		try {
			Statement stat = connection.createStatement();
			ResultSet rs = stat.executeQuery(sql);
			while (rs.next()) {
				String title = rs.getString("LOGTITLE");
				String submitor = rs.getString("SUBMITOR");
				String crtime = rs.getString("CRTIME");
				String script = rs.getString("SQLSERVER");
				
				buf.append("-- ");
				// Header fields that are null are skipped; title A, submitor null and crtime T
				// give the line -- A-T-.
				if(title!=null) buf.append(title).append("-");
				if(submitor!=null) buf.append(submitor).append("-");
				if(crtime!=null) buf.append(crtime).append("-");
				buf.append("\n").append(script).append("\n\n");
			}
		} catch (SQLException e) {
			// Rows read before the failure stay in buf, and the closing INSERT is still appended.
			e.printStackTrace(System.err);
		}
		
		buf.append(getUpdateAppend());
		return buf.toString();
	}

	private static String getUpdateAppend(){
		Date now = new Date(System.currentTimeMillis());
		
		// The timestamp follows the JVM's default locale date-time format.
		String strDate = SimpleDateFormat.getDateTimeInstance().format(now);
		String value = "";
		value += "INSERT INTO WCMDBUPDATE (updversion, updinfo, upduser, updtime) \n";
		value += "VALUES (1030, 'WCM52的数据库脚本完全更新', 'WCM Team', '" + strDate + "');\n";
		value += "GO\n";
		return value;
	}

	private static void writeFile(String file, String content) {
		BufferedWriter writer = null;
		try {
			// Opening truncates any existing file, and the writer uses the platform default
			// charset.
			writer = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(file)));
			writer.write(content);
		} catch (Exception e) {
			e.printStackTrace(System.err);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e2) {
					e2.printStackTrace(System.err);
				}
				writer = null;
			}
		}
	}
	
	private static Connection getConnection(){
		// The database is a setting (system properties SQLBuilder.driver, .url, .user, .password);
		// the default is the address written here.
		String sDriver = System.getProperty("SQLBuilder.driver", "net.sourceforge.jtds.jdbc.Driver");
		try {
			// A missing driver class is only reported; the connection attempt still runs, and its
			// failure leaves a null result.
			Class.forName(sDriver);
		} catch (ClassNotFoundException e) {
			System.out.println("加载驱动相关类[" + sDriver + "]失败!");
			e.printStackTrace(System.err);
		}

		Connection conn = null;
		try {
			conn = DriverManager
					.getConnection(
							System.getProperty("SQLBuilder.url", "jdbc:jtds:sqlserver://203.0.113.145:1433/TRSWCM52_Developer"),
							System.getProperty("SQLBuilder.user", "trswcm"),
							System.getProperty("SQLBuilder.password", "PASSWORD"));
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
