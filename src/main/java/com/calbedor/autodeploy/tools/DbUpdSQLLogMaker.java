/*
 * Exports collected database update scripts into one .sql file per dialect (oracle, sqlserver,
 * sybase, db2, mysql) under a common directory. main or makeSQLLog reads log rows by creation time
 * over JDBC. write appends each row's five dialect scripts under a shared header. end appends a
 * version record insert to every file and closes the writers. The constructor must run first and
 * end last. The static end time is shared between main and end, so when started from main the
 * version row's time matches the query's upper bound.
 */
package com.calbedor.autodeploy.tools;

import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class DbUpdSQLLogMaker
{
	/**
	 * Set only by main; when it is null, end stamps the version row with the current time instead.
	 */
	private static String sEndTime = null;

	private static final String ENCODING = "GBK";
	/**
	 * 参数格式为： <br/>
	 * sql-save-directory start-time version info end-time <br/> 
	 * 
	 * @param args
	 */
	public static void main(String[] args)
	{
		try
		{
			System.out.println("Start making SQL files...");
			// Positional arguments are directory, start time, version number, info text and end
			// time; any missing one keeps its default below.
			int nParamNum = args.length;
			String sSQLFilePath = "/e:/work/tempfiles/";
			if(nParamNum > 0)
			{
				sSQLFilePath = args[0];
				// Forced to end with the separator because the constructor appends the dialect
				// folder name directly.
				sSQLFilePath = CMyString.setStrEndWith(sSQLFilePath, File.separatorChar);
			}
			String sStartTime = "2011-07-12 11:14:14";
			if(nParamNum > 1)
			{
				sStartTime = args[1];
			}
			
			int nVersion = 1096;
			if(nParamNum > 2)
			{
				// A non-numeric version throws NumberFormatException, which the catch below only
				// prints.
				nVersion = Integer.parseInt(args[2]);
			}
			String info = "1096.4update";
			if(nParamNum > 3)
			{
				info = args[3];
			}
			CMyDateTime now = CMyDateTime.now();
			sEndTime = now.toString();
			if(nParamNum > 4)
			{
				sEndTime = args[4];
			}

			// Driver class, URL, user and password come from DbUpdSQLLogMaker.* system properties,
			// falling back to built-in defaults.
			Class.forName(System.getProperty("DbUpdSQLLogMaker.driver", "net.sourceforge.jtds.jdbc.Driver"));
			
			String url = System.getProperty("DbUpdSQLLogMaker.url", "jdbc:jtds:sqlserver://203.0.113.10:1433/TRSWCM52_Developer");
			Connection conn = DriverManager.getConnection(url,System.getProperty("DbUpdSQLLogMaker.user", "your-username"),System.getProperty("DbUpdSQLLogMaker.password", "your-password"));
			DbUpdSQLLogMaker maker = new DbUpdSQLLogMaker(sSQLFilePath, "update");
			// Column order matters: columns 4, 5, 6, 7 and 9 hold the Oracle, SQL Server, Sybase,
			// DB2 and MySQL scripts, column 8 the creation time, and columns 1 to 3 the title, id
			// and submitter used in the header.
			String sql = "select logtitle,dbupdatelogid,submitor,oraclesql,sqlserver,sysbasesql,db2sql,crtime,mysql from WCMDBUPDATELOG where logproductor like 'TRS.WCM.V6.1%' and crtime>=? and crtime<=? and logproductor not in('TRS.WCM.V6.1.Infogate', 'TRS.WCM.V6.1.Interview','TRS.WCM.V6.1.Poll' )";
			PreparedStatement stmt = conn.prepareStatement(sql);
			stmt.setString(1, sStartTime);
			stmt.setString(2, sEndTime);
			ResultSet rs = stmt.executeQuery();
			StringBuffer buff = new StringBuffer(128);
			CMyDateTime crtime = new CMyDateTime();
			while(rs.next())
			{
				// Header example: title 'add column', id 42 and submitter 'admin' give '--add
				// column-42 by admin @' followed by the creation time.
				buff.append("--");
				buff.append(rs.getString(1));
				buff.append('-').append(rs.getInt(2));
				buff.append(" by ").append(rs.getString(3));
				crtime.setDateTimeWithTimestamp(rs.getTimestamp(8));
				buff.append(" @").append(crtime);
				
				maker.write(buff.toString(), rs.getString(4),rs.getString(5),rs.getString(6),rs.getString(7),rs.getString(9));
				// The buffer is reused for every row, so it is cleared after each write.
				buff.setLength(0);
			}
			maker.end(nVersion, info);
			
			System.out.println("Finish making SQL files");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private BufferedWriter oraWriter = null;
	private BufferedWriter sqlWriter = null;
	private BufferedWriter sybWriter = null;
	private BufferedWriter db2Writer = null;
	private BufferedWriter mysqlWriter = null;
	
	/**
	 * 
	 * @param dir Oracle,SqlServer等子目录所在的父目录
	 * @param name 	文件名
	 * @throws Exception
	 */
	public DbUpdSQLLogMaker(String dir, String name) throws Exception
	{
		// dir must end with a separator: 'out/' gives 'out/oracle/update.sql'. An empty file is
		// written first when the target is missing; the FileOutputStream opened afterwards
		// truncates any existing file, so earlier content is discarded.
		File file = new File(dir + "oracle", name+ ".sql");
		if (!file.exists())
		{
			CMyFile.writeFile(file.getAbsolutePath(), "", ENCODING);
		}
		oraWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), ENCODING));
		
		file = new File(dir + "sqlserver", name+ ".sql");
		if (!file.exists())
		{
			CMyFile.writeFile(file.getAbsolutePath(), "", ENCODING);
		}
		sqlWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), ENCODING));
		
		file = new File(dir + "sybase", name+ ".sql");
		if (!file.exists())
		{
			CMyFile.writeFile(file.getAbsolutePath(), "", ENCODING);
		}
		sybWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), ENCODING));
		
		file = new File(dir + "db2", name+ ".sql");
		if (!file.exists())
		{
			CMyFile.writeFile(file.getAbsolutePath(), "", ENCODING);
		}
		db2Writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), ENCODING));
		
		file = new File(dir + "mysql", name+ ".sql");
		if (!file.exists())
		{
			CMyFile.writeFile(file.getAbsolutePath(), "", ENCODING);
		}
		mysqlWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), ENCODING));
	}

	public void write(String title, String ora, String mssql, String sybase, String db2, String mysql) throws Exception
	{
		write(oraWriter, title, ora);
		write(sqlWriter, title, mssql);
		write(sybWriter, title, sybase);
		write(db2Writer, title, db2);
		write(mysqlWriter, title, mysql);
	}

	/**
	 * Each entry is the header line, the script (or a placeholder comment when it is null) and a
	 * blank line. Flushing per entry keeps completed entries on disk if a later row fails.
	 */
	private void write(BufferedWriter writer, String title, String sql) throws Exception
	{
		writer.write(title);
		writer.write("\n");
		writer.write(showNull(sql));
		writer.write("\n\n");
		writer.flush();
	}
	
	private String showNull(String string)
	{
		return string != null ? string : ("-- Not provided?");
	}

	/**
	 * Example with version 7 and info 'patch': every file gets 'INSERT INTO WCMDBUPDATE ... VALUES
	 * (7, 'patch',' plus a fixed user name and the time. Oracle wraps the time in to_date, and the
	 * other dialects use it as a quoted literal.
	 */
	public void end(int version, String info) throws Exception
	{
		String sUpdTime = sEndTime;
		if(sUpdTime == null)
		{
			CMyDateTime now = CMyDateTime.now();
			sUpdTime = now.toString();
		}
		
		String sql = "\nINSERT INTO WCMDBUPDATE (UPDVERSION, UPDINFO, UPDUSER, UPDTIME)\n";
		sql += "VALUES (" + version;
		sql += ", '"+info+"', 'WCM Team'," ;
		oraWriter.write(sql + "to_date('" + sUpdTime + "','yyyy-MM-dd HH24:MI:SS'));");
		
		sqlWriter.write(sql + "'" + sUpdTime + "');");
		sybWriter.write(sql +"'" + sUpdTime + "');");
		db2Writer.write(sql +"'" + sUpdTime + "');");
		mysqlWriter.write(sql +"'" + sUpdTime + "');");
		
		close(oraWriter);
		close(sqlWriter);
		close(sybWriter);
		close(db2Writer);
		close(mysqlWriter);
	}

	/**
	 * Close failures are ignored so that every writer still gets its close attempt.
	 */
	private void close(Writer writer)
	{
		try
		{
			writer.close();
		}
		catch (Exception e)
		{
			;
		}
	}

	/**
	 * 	
	 * @param _sStartTime 时间格式：2010-12-12 18:18:12
	 * @param _nVersion
	 * @param _sInfo
	 * @throws Exception
	 */
	public void makeSQLLog(String _sStartTime, int _nVersion, String _sInfo) throws Exception
	{
		// Unlike main, this query has no upper time bound, and every failure is rethrown wrapped
		// in a new Exception.
		try
		{
			System.out.println("Start making SQL files...");

			Class.forName(System.getProperty("DbUpdSQLLogMaker.driver", "net.sourceforge.jtds.jdbc.Driver"));

			String url = System.getProperty("DbUpdSQLLogMaker.url", "jdbc:jtds:sqlserver://203.0.113.10:1433/TRSWCM52_Developer");
			Connection conn = DriverManager.getConnection(url, System.getProperty("DbUpdSQLLogMaker.user", "your-username"), System.getProperty("DbUpdSQLLogMaker.password", "your-password"));

			//建立一个数据库语句对象
			String sql = "select logtitle,dbupdatelogid,submitor,oraclesql,sqlserver,sysbasesql,db2sql,crtime,mysql from WCMDBUPDATELOG where logproductor like 'TRS.WCM.V6.1%' and crtime>=?";
			PreparedStatement stmt = conn.prepareStatement(sql);
			stmt.setString(1, _sStartTime);
			
			//执行查询
			ResultSet rs = stmt.executeQuery();
			StringBuffer buff = new StringBuffer(128);
			CMyDateTime crtime = new CMyDateTime();
			//使用ResultSet返回数据
			while (rs.next())
			{
				buff.append("--");
				buff.append(rs.getString(1));
				buff.append('-').append(rs.getInt(2));
				buff.append(" by ").append(rs.getString(3));
				crtime.setDateTimeWithTimestamp(rs.getTimestamp(8));
				buff.append(" @").append(crtime);
				
				write(buff.toString(), rs.getString(4),rs.getString(5),rs.getString(6),rs.getString(7),rs.getString(9));
				buff.setLength(0);
				
			}

			end(_nVersion, _sInfo);
			System.out.println("Finish making SQL files");
		}
		catch (Exception e)
		{
			throw new Exception("获取SQL脚本失败", e);
		}
	}
}
