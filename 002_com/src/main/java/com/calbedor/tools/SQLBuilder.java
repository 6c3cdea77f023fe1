/*
 * Command-line tool that builds an incremental SQL Server update script. main opens a jTDS
 * connection and queries WCMDBUPDATELOG rows for one product group newer than a date. It joins
 * each row's SQLSERVER column under a "--" header, removes whole-word GO, appends an INSERT into
 * WCMDBUPDATE and writes the result to a file. args[0] "plugins" selects the plugin list, args[1]
 * names the output file (default update.sql) and args[2] replaces the start date.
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

/**
 * 根据WCMDBUPDATELOG表创建增量更新sql语句
 * 仅在更新脚本的过程中使用
 * 
 * 1.创建数据库连接（在getConnection方法中写死）
 * 2.查询sql（"select * from WCMDBUPDATELOG where ..."，具体哪些字段等需要，看getUpdateSQLContent方法。
 * 其中WhereSQL需要在getQuerySQL方法中写死，还有查询的空间也需要在此方法中写死）
 * 3.写文件（writeFile方法，content的最后几个语句在getUpdateAppend方法中写死）
 */
public class SQLBuilder {
	
	/**
	 * Default lower bound for CRTIME; getQuerySQL overwrites it when args[2] is given.
	 */
	private static String dateFrom = "2009-10-21 16:45:18";	//此时间只是假设值，最好每次指定
	
	//wcm6.1的ｗｃｍ更新语句
	private static String wcm = "('TRS.WCM.V6.1', 'TRS.WCM.V6.1.MetaData', 'TRS.WCM.V6.1.Pic', 'TRS.WCM.V6.1.Video')";
	//wcm6.1的插件更新语句
	private static String plugins = "('TRS.WCM.V6.1.Comment', 'TRS.WCM.V6.1.Poll', 'TRS.WCM.V6.1.Ad', 'TRS.WCM.V6.1.Infogate')";

	public static void main(String[] args) {
		Connection conn = getConnection(); 
		// Without a connection the tool stops and writes no file.
		if(conn==null) return ;
		
		String strSQL = getQuerySQL(args);
		String sContent = getUpdateSQLContent(conn,strSQL);
		sContent =filterForSQLContent(sContent);
		String sFileName = "update.sql";
		if(args.length>1) {
			sFileName = args[1];
		}
		writeFile(sFileName,sContent);
		
		closeConnection(conn);
	}

	/**
	 * Removes every standalone "go" in any case, including the "GO" that getUpdateAppend adds, so
	 * "GO\n" becomes "\n"; a word such as "good" is kept because of the \b boundaries.
	 */
	private static String filterForSQLContent(String sContent) {
		//去掉go
		return sContent.replaceAll("(?i)\\bGo\\b","");
	}
	private static String getQuerySQL(String[] args) {
		String strSQL = "select * from WCMDBUPDATELOG where ";
		String sWhere = "LogProductor in ";
		String sProductType = wcm;
		// Any other args[0] value, or no argument at all, keeps the wcm product list.
		if(args.length>0&&args[0].equalsIgnoreCase("plugins")) {
			sProductType = plugins;
		}
		sWhere +=sProductType;
		if(args.length>2) {
			dateFrom = args[2];
		}
		sWhere += " and CRTIME > \'"+dateFrom+"\'";
		// The whole condition, including the product list and the quoted date, passes through
		// CMyString.filterForSQL2 before "order by CRTIME" is added.
		strSQL += CMyString.filterForSQL2(sWhere);
		strSQL += " order by CRTIME";
		return strSQL;
	}
	
	/**
	 * On SQLException the loop stops, rows already read stay in the buffer and the closing INSERT
	 * is still appended.
	 */
	private static String getUpdateSQLContent(Connection conn, String strSQL) {
		StringBuffer sb = new StringBuffer();
		try {
			Statement statement = conn.createStatement();
			ResultSet resultSet = statement.executeQuery(strSQL);
			while (resultSet.next()) {
				// 获取数据库字段值
				String sTitle = resultSet.getString("LOGTITLE");
				String submitor = resultSet.getString("SUBMITOR");
				String sCrtime = resultSet.getString("CRTIME");
				String sSQLServerContent = resultSet.getString("SQLSERVER");
				
				
				// Header example: title "A", submitor "B", crtime "C" gives "-- A-B-C-"; null
				// fields are skipped, and a null SQLSERVER value is appended as the text "null".
				sb.append("-- ");
				if(sTitle!=null) {
					sb.append(sTitle).append("-");
				}
				if(submitor!=null) {
					sb.append(submitor).append("-");
				}
				if(sCrtime!=null) {
					sb.append(sCrtime).append("-");
				}
				sb.append("\n").append(sSQLServerContent).append("\n\n");
				
			}
		} catch (SQLException e) {
			e.printStackTrace(System.err);
		}
		sb.append(getUpdateAppend());
		return sb.toString();
	}

	private static String getUpdateAppend() {
		//创建执行时间Date
		Date date = new Date(System.currentTimeMillis());
        // Formatted with the default locale's date-time style, so the updtime text depends on the
        // machine that runs the tool.
        String sFormatDate = SimpleDateFormat.getDateTimeInstance().format(date);
        //日志信息
        String updateLog = "";
		updateLog+="INSERT INTO WCMDBUPDATE (updversion, updinfo, upduser, updtime) \n"
			+"VALUES (1030, 'WCM52的数据库脚本完全更新', 'WCM Team', '"+ sFormatDate +"');\n";
		updateLog += "GO\n";
		return updateLog;
	}
	
	/**
	 * OutputStreamWriter uses the platform default charset; a write error is only printed, so the
	 * file may be partial or missing.
	 */
	private static void writeFile(String sFileName, String sContent) {		
		BufferedWriter os =null;
		try {
			os = new BufferedWriter(new OutputStreamWriter(
					new FileService(sFileName).getOutputStream()));
	
			os.write(sContent);
		}catch (Exception e) {
			e.printStackTrace(System.err);
		}finally{
			if(os!=null) {
				try {
					os.close();
				} catch (Exception e) {
					e.printStackTrace(System.err);
				}
			}
		}
	}
	
	private static Connection getConnection() {
		Connection con = null;

		try {
			// A failed driver load is only printed; the connect attempt below then fails, and the
			// method returns null.
			Class.forName("net.sourceforge.jtds.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			System.out
					.println("加载驱动相关类[net.sourceforge.jtds.jdbc.Driver]失败!");
			e.printStackTrace(System.err);
		}
		try {
			con = DriverManager
			.getConnection(
					"jdbc:jtds:sqlserver://203.0.113.10:1433/TRSWCM52_Developer",
					"<DB_USER>", "<DB_PASSWORD>");
			
		} catch (Exception e) {
			e.printStackTrace(System.err);
			return null;
		}
		return con;
	}

	private static void closeConnection(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				e.printStackTrace(System.err);
			}
		}
	}

}
