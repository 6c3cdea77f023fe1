/*
 * Exports per-dialect upgrade SQL from a database log table into four text files. main reads the
 * log rows created on or after a cutoff time, and for each row write appends a title line plus the
 * Oracle, SQL Server, Sybase and DB2 statements to the matching file. end must come last: it
 * appends a version-record INSERT to each file and closes all four writers.
 */
package com.calbedor.infra.util.upgrade.sql;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 根据WCM的版本更新日志生成各数据库的更新SQL文件
 */
public class DbUpdSqlLogMaker {
	public static void main(String[] args) {
		try {
			Class.forName(System.getProperty("DbUpdSqlLogMaker.driver", "net.sourceforge.jtds.jdbc.Driver"));
			Connection conn = DriverManager.getConnection(
					System.getProperty("DbUpdSqlLogMaker.url", "jdbc:jtds:sqlserver://203.0.113.10:1433/TRSWCM52_Developer")
					, System.getProperty("DbUpdSqlLogMaker.user", "dbuser"), System.getProperty("DbUpdSqlLogMaker.password", "<db-password>"));
			int targetVersion = 1091;
			String info = "TRSWCMV65.1091(2).sp2更新";
			String filterDate = "2010-06-01 15:00:28";
			final String PRODUCTS_SQL = "select logtitle,dbupdatelogid,submitor,oraclesql,sysbasesql,sqlserver,db2sql from WCMDBUPDATELOG where logproductor like 'TRS.WCM.V6.1%' and crtime>='#t'";
			DbUpdSqlLogMaker m = new DbUpdSqlLogMaker(System.getProperty("DbUpdSqlLogMaker.outdir", "/f:/tempfiles"), "trswcmv65.1091.sp2");
			ResultSet rs = conn.createStatement().executeQuery(PRODUCTS_SQL.replaceAll("#t", filterDate));
			StringBuffer title = new StringBuffer(128);
			while (rs.next()) {
				// Builds a SQL comment title from logtitle, dbupdatelogid and submitor, e.g.
				// "--Add index-42 by admin".
				title.append("--");
				title.append(rs.getString(1));
				title.append('-').append(rs.getInt(2));
				title.append(" by ").append(rs.getString(3));
				// Columns 6 and 5 are passed in that order because the select lists sysbasesql
				// before sqlserver, while write expects SQL Server before Sybase.
				m.write(title.toString(), rs.getString(4), rs.getString(6), rs.getString(5), rs.getString(7));
				title.setLength(0);
			}
			m.end(targetVersion, info);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static final String ENCODING = "GBK";
	private BufferedWriter oraWriter = null;
	private BufferedWriter sqlWriter = null;
	private BufferedWriter sybWriter = null;
	private BufferedWriter db2Writer = null;

	/**
	 * Creates or overwrites outDir/fileSuffix with the .ora, .mssql, .sybase and .db2 extensions,
	 * each written as GBK text.
	 */
	DbUpdSqlLogMaker(String outDir, String fileSuffix) throws Exception {
		/* 输出到文件中 */
		File f = new File(outDir, fileSuffix + ".ora");
		oraWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), ENCODING));
		f = new File(outDir, fileSuffix + ".mssql");
		sqlWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), ENCODING));
		f = new File(outDir, fileSuffix + ".sybase");
		sybWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), ENCODING));
		f = new File(outDir, fileSuffix + ".db2");
		db2Writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), ENCODING));
	}

	public void write(String title, String oraSql, String sqlSql, String sybSql, String db2Sql) throws Exception {
		write(oraWriter, title, oraSql);
		write(sqlWriter, title, sqlSql);
		write(sybWriter, title, sybSql);
		write(db2Writer, title, db2Sql);
	}

	private void write(BufferedWriter writer, String title, String sql) throws Exception {
		writer.write(title);
		writer.write("\n");
		writer.write(showNull(sql));
		writer.write("\n");
		// Flushing after every entry puts each row on disk even if end is never reached.
		writer.flush();
	}

	private String showNull(String s) {
		// A null dialect statement becomes a SQL comment line, so the file shows which entry lacks
		// that dialect's SQL.
		return s != null ? s : "-- Not provided?";
	}

	/**
	 * 写入版本记录的INSERT语句并关闭所有输出文件
	 */
	public void end(int targetVersion, String info) throws Exception {
		String crtime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		String header = "\nINSERT INTO WCMDBUPDATE (updversion, updinfo, upduser, updtime)\n" +
				"VALUES (" + targetVersion;
		// For targetVersion 1091 and info "sp2", pre ends "VALUES (1091, 'sp2', ...," and each
		// dialect appends only updtime and its own terminator.
		String pre = header + ", '" + info + "', 'WCM Team',";
		// Oracle gets to_date with an HH24 mask and commit;. SQL Server and Sybase get a plain
		// timestamp literal ended by go, and DB2 gets a plain literal with commit;.
		oraWriter.write(pre + "to_date('" + crtime + "','yyyy-MM-dd HH24:MI:SS'));\ncommit;");
		sqlWriter.write(pre + "'" + crtime + "');\ngo");
		sybWriter.write(pre + "'" + crtime + "');\ngo");
		db2Writer.write(pre + "'" + crtime + "');\ncommit;");

		close(oraWriter);
		close(sqlWriter);
		close(sybWriter);
		close(db2Writer);
	}

	private void close(Writer w) {
		// Exceptions on close are ignored so one failing writer does not keep the rest open.
		try {
			w.close();
		} catch (Exception ignore) {}
	}
}
