/*
 * Pulls SQL Server update scripts from the WCMDBUPDATELOG table and writes them to one SQL file.
 * main opens a jTDS connection and builds a query for one product set, either WCM or plugins,
 * limited to rows newer than a start time and ordered by CRTIME. It then turns each row into a
 * comment header plus its SQLSERVER text, appends a fixed WCMDBUPDATE insert stamped with the
 * current time, strips every standalone GO word, and writes the result. The connection is closed
 * only after the file is written.
 */
package com.calbedor.tools;

import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.store.FileService;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * <p>
 * DataBase Update SQL Builder.
 * 
 * 自动从SQLServer数据库的WCMDBUPDATELOG表中抽取出更新日志，并保存到一个SQL文件里.
 * 
 */
public class SQLBuilder {
	
	//-- 时间
	private static String		dateFrom	= "2009-10-21 16:45:18";
	//-- WCM的产品类型匹配的列表
	private static String		wcm			= "('TRS.WCM.V6.1', 'TRS.WCM.V6.1.MetaData', 'TRS.WCM.V6.1.Pic', 'TRS.WCM.V6.1.Video')";
	//-- 插件的产品类型匹配的列表
	private static String		plugins		= "('TRS.WCM.V6.1.Comment', 'TRS.WCM.V6.1.Poll', 'TRS.WCM.V6.1.Ad', 'TRS.WCM.V6.1.Infogate')";
	//-- LOG
	private static Logger		logger		= Logger.getLogger(SQLBuilder.class);

	/**
	 * Main
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// -- 连接SQLServer, 若连接时出错, 则直接退出.
		Connection cn = getConnection();
		// getConnection returns null when the driver or the connect call fails, so in that case no
		// file is written.
		if (cn == null) {
			return;
		}
		// Arguments are positional: args[0] picks the product set, args[1] names the output file
		// and args[2] overrides the start time.
		String strSQL = getQuerySQL(args);
		// -- 拼文件内容
		String sContent = getUpdateSQLContent(cn, strSQL);
		// The filter runs after the trailer is appended, so the trailer's own GO line also ends up
		// empty. The \b boundaries remove "go" only as a whole word, in any case, including inside
		// quoted text, but leave "GOTO" untouched.
		sContent = filterForSQLContent(sContent);
		String sFileName = "update.sql";
		if (args.length > 1) {
			sFileName = args[1];
		}
		writeFile(sFileName, sContent);
		// -- 关闭连接
		closeConnection(cn);
	}
	
	private static String filterForSQLContent(String sContent) {
		sContent = sContent.replaceAll("(?i)\\bGo\\b", "");
		return sContent;
	}
	
	private static String getQuerySQL(String[] args) {
		//-- SQL查询语句字符串
		String strSQL = "select * from WCMDBUPDATELOG where ";
		String sWhere = "LogProductor in ";
		String sProductType = wcm;
		//-- 区分插件和WCM的SQL
		if (args.length > 0 && args[0].equalsIgnoreCase("plugins")) {
			sProductType = plugins;
		}
		sWhere += sProductType;
		//-- 更新的时间
		if (args.length > 2) {
			// Overwriting the static field keeps the new date for any later call in the same JVM.
			dateFrom = args[2];
		}
		// The date goes in as a quoted literal, so the server does the comparison against CRTIME.
		sWhere += " and CRTIME > '" + dateFrom + "'";

		// -- 进行SQL注入式的过滤
		strSQL += CMyString.filterForSQL2(sWhere);
		// -- 按照创建时间从小到大排序
		strSQL += " order by CRTIME";
		return strSQL;
	}

	/**
	 * 生成需要更新的内容.
	 * 
	 * @param cn
	 * @param strSQL
	 * @return
	 */
	private static String getUpdateSQLContent(Connection cn, String strSQL) {
		// If a SQLException occurs, the rows read before it are kept and the trailer is still
		// appended.
		StringBuffer sb = new StringBuffer();
		Statement statement = null;
		ResultSet resultSet = null;
		try {
			// -- 创建一条语句
			statement = cn.createStatement();

			// -- 执行查询, 获取游标到此次查询的所有纪录
			resultSet = statement.executeQuery(strSQL);
			while (resultSet.next()) {
				// Each non-null field is followed by "-", so title T, submitor S and time C give
				// the header "-- T-S-C-". A null SQLSERVER value is appended as the text "null".
				String sTitle = resultSet.getString("LOGTITLE");
				String submitor = resultSet.getString("SUBMITOR");
				String sCrtime = resultSet.getString("CRTIME");
				String sSQLServerContent = resultSet.getString("SQLSERVER");
				// -- 拼SQL注释
				sb.append("-- ");
				if (sTitle != null) {
					sb.append(sTitle).append("-");
				}
				if (submitor != null) {
					sb.append(submitor).append("-");
				}
				if (sCrtime != null) {
					sb.append(sCrtime).append("-");
				}
				// -- SQL主体拼接
				sb.append("\n").append(sSQLServerContent).append("\n\n");
			}
		} catch (SQLException e) {
			// -- 错误处理块
			logger.error(e.getMessage(), e);
		} finally {
			// -- 分别关闭, 防止在关闭resultSet对象的时候抛出异常而导致statement无法关闭
			if (resultSet != null) {
				// Each close has its own try, so a failure on the result set still lets the
				// statement close.
				try {
					resultSet.close();
				} catch (SQLException e) {
					logger.error(e.getMessage(), e);
				}
			}
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
		// -- 附上最近的更新号, 更新人, 更新时间等
		sb.append(getUpdateAppend());
		return sb.toString();
	}

	
	/**
	 * 获取附加的更新信息
	 * @return
	 */
	private static String getUpdateAppend() {
		// -- 如: INSERT INTO WCMDBUPDATE (updversion, updinfo, upduser, updtime) 
		// --	VALUES (1030, 'WCM52的数据库脚本完全更新', 'WCM Team', '2009-1-20 11:30:00');GO
		Date date = new Date(System.currentTimeMillis());
		// The default date-time format depends on the JVM locale, so the time text differs between
		// machines.
		String sFormatDate = SimpleDateFormat.getDateTimeInstance().format(date);
		String updateLog = "";
		updateLog += "INSERT INTO WCMDBUPDATE (updversion, updinfo, upduser, updtime) \n"
			+ "VALUES (1030, 'WCM52的数据库脚本完全更新', 'WCM Team', '" + sFormatDate + "');\n";
		updateLog += "GO\n";
		return updateLog;
	}
	
	/**
	 * 生成文件.
	 * @param sFileName - 文件名
	 * @param sContent - 文件内容
	 */
	private static void writeFile(String sFileName, String sContent) {
		BufferedWriter os = null;
		try {
			// No charset is given, so the platform default encoding is used.
			os = new BufferedWriter(new OutputStreamWriter(new FileService(sFileName).getOutputStream()));
			os.write(sContent);
		} catch (Exception e) {
			// Errors are printed and not rethrown, so main still goes on to close the connection.
			e.printStackTrace(System.err);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
					e.printStackTrace(System.err);
				}
			}
		}
	}

	/**
	 * 获取SQLServer连接
	 */
	private static Connection getConnection() {
		try {
			// A failed class load is only reported, and the connection attempt below still runs.
			Class.forName("net.sourceforge.jtds.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			System.out.println("加载驱动相关类[" + "net.sourceforge.jtds.jdbc.Driver" + "]失败!");
			e.printStackTrace(System.err);
		}
		try {
			return DriverManager.getConnection("jdbc:jtds:sqlserver://203.0.113.10:1433/TRSWCM52_Developer", 
					"<db-user>", 
					"<db-password>");
		} catch (Exception e) {
			e.printStackTrace(System.err);
			return null;
		}
	}

	/**
	 * 关闭SQLServer连接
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
