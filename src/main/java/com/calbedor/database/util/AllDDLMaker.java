/*
 * Reads a properties file, connects to a source database over JDBC, and writes a CREATE TABLE
 * statement for each table matching a name pattern, followed by CREATE INDEX statements built from
 * SQL Server's sp_helpindex. Output goes to a GBK-encoded file, or to standard output when no file
 * is open. The constructor only parses arguments. make() runs loadAndInit, then one of the two
 * table writers chosen by the target type, then makeIndexDDL, and finally closes the connection
 * and the writer. Target type names are mapped through properties keyed by a lowercased target
 * prefix that ends in a dot, and that same prefix selects the MySQL path.
 */
package com.calbedor.database.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/*
 * 通用制作表和索引；可为允许为空的列显式输出NULL
 * 一次性处理所有数据表
 * java AllDDLMaker media.properties mssql tables.sql
 */
public class AllDDLMaker 
{
	private String conf = null;																//配置文件路径
	private String dbtype = null;															//目标数据库类型
	private BufferedWriter writer = null;													//打印流，主要是行捕获写入文件
	private Connection conn = null;
	private String tableNamePattern = null;													//数据表匹配模式
	private boolean doublelen = false;														//是否让字符串长度加倍：默认不加倍
	private boolean useNull = true;															//是否为允许为空的列显式输出NULL
	/**
	 * Settings from the conf file; each table writer clears them when it finishes.
	 */
	private Properties props = new Properties();
	
	/**
	 * args[0] is required; args[1] and args[2] are optional.
	 */
	public AllDDLMaker(String[] args)
	{
		conf = args[0];
		// 加载目标数据库类型
		if(args.length>1)
		{
			dbtype = args[1];
		}
		// 加载输出文件路径
		if(args.length>2)
		{
			// Missing parent directories are created so that the output stream can open.
			File file = new File(args[2]);
			if(file.getParentFile()!=null&&!file.getParentFile().exists())
				file.getParentFile().mkdirs();
			try 
			{
				// If opening fails, the exception is dropped and writer stays null, so every
				// writer method prints to standard output instead.
				writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file),"GBK"));
			}
			catch (Exception e) 
			{
			}
		}
	}
	
	/**
	 * 核心处理流程
	 * @throws Exception
	 */
	public void make() throws Exception
	{
		try
		{
			//加载配置文件和初始化连接
			loadAndInit();
			//执行DDL处理
			if("mysql.".equals(dbtype))
			{
				// loadAndInit has already lowercased dbtype and appended a dot, so a target of
				// mysql or MYSQL arrives here as mysql.
				makeTableDDL4MySql();
			}
			else
			{
				makeTableDDL();
			}
			// Index DDL runs for both targets and always queries SQL Server objects through the
			// source connection.
			makeIndexDDL();
		}
		finally
		{
			// Runs even when a step fails; close errors are swallowed, so the exception from the
			// failing step is the one that propagates.
			if(conn!=null)
			{
				try 
				{
					conn.close();
				} catch (Exception e) {}
			}
			if(writer!=null)
			{
				try 
				{
					writer.flush();
				} catch (Exception e) {}
				try 
				{
					writer.close();
				} catch (Exception e) {}
			}
		}
	}
	
	/**
	 * 加载配置文件和初始化连接
	 * @throws Exception
	 */
	@SuppressWarnings("resource")
	private void loadAndInit() throws Exception
	{
		InputStream fis = null;
		try
		{
			fis = new FileInputStream(conf);
			props.load(fis);
		}
		finally
		{
			if(fis!=null)
			{
				try 
				{
					fis.close();	
				} catch (Exception e) {}
			}
		}
		// 加载目标库
		if(dbtype==null||dbtype.trim().length()==0)
			dbtype = props.getProperty("media.sql.dbtarget");
		// 特殊处理，标记是否临时设置字段长度为原先两倍
		doublelen = "true".equals(props.getProperty("media.sql.doublelen"));
		// This test runs before lowercasing, so only the exact text mssql turns doubling off; any
		// other target keeps the configured value.
		doublelen &= !dbtype.equals("mssql");
		// 设置配置为特定模式：dbtype.
		dbtype = dbtype.toLowerCase() + ".";
		// 是否为允许为空的列显式输出NULL
		useNull = "true".equals(props.getProperty(dbtype+"useNull"));
		// 表名模式设置，主要是选择某些或全部表制作DDL
		tableNamePattern = props.getProperty("media.sql.tableNamePattern");
		// A pattern of % matches every table in getTables; makeIndexDDL also splices this value
		// into a LIKE clause.
		if(tableNamePattern==null)
			tableNamePattern = "%";
		// 配置源库并初始化连接
		String user = props.getProperty("media.sql.dbuser");
		String password = props.getProperty("media.sql.dbpwd");
		String url = props.getProperty("media.sql.dburl");
		// Loads the JDBC driver class by name before the connection is opened; make() closes the
		// connection later.
		Class.forName(props.getProperty("media.sql.dbdriver"));
		conn = DriverManager.getConnection(url, user, password);
	}
	
	/**
	 * 数据表DDL生成；并且对有主键表进行生成主键的句柄；也就是一次全部处理主键部分
	 * @throws Exception
	 */
	private void makeTableDDL() throws Exception
	{
		// 开始着手处理表
		DatabaseMetaData dmd = conn.getMetaData();
		// Tables are taken from every catalog and schema the connection can see; column 3 of
		// getTables is TABLE_NAME.
		ResultSet rset = dmd.getTables(null, null, tableNamePattern, new String[]{"TABLE"});
		ResultSet rs = null;
		String tablename = null;
		String columnname = null,typename = null;
		StringBuffer stringBuffer = new StringBuffer(128);
		boolean _and = false;
		int datatype = 0,size = 0,digits = 0;
		String defaultValue = null;
		String primaryKey = null;
		while(rset.next())
		{
			// 获取数据表
			tablename = rset.getString(3);
			// The buffer is reused for each table, so it is reset first.
			stringBuffer.setLength(0);
			stringBuffer.append("CREATE TABLE ");
			stringBuffer.append('\"');
			stringBuffer.append(tablename.toUpperCase());
			stringBuffer.append('\"');
			stringBuffer.append("(\n");
			// 处理主键列
			_and =  false;
			primaryKey = "";
			rs = dmd.getPrimaryKeys(null, null, tablename);
			while(rs.next())
			{
				// Builds a comma-led quoted list, e.g. ,"ID","CODE"; the leading comma is dropped
				// in the PRIMARY KEY clause, and the list also decides which columns skip the NULL
				// keyword.
				primaryKey += ",\"" + rs.getString("COLUMN_NAME").toUpperCase() + "\"";
			}
			rs.close();
			rs = dmd.getColumns(null, null, tablename, null);
			// 处理字段列
			while(rs.next())
			{
				if(_and)
					stringBuffer.append(",\n");
				columnname = rs.getString("COLUMN_NAME").toUpperCase();
				stringBuffer.append("\t");
				stringBuffer.append('\"');
				stringBuffer.append(columnname);
				stringBuffer.append('\"');
				stringBuffer.append(" ");
				typename = rs.getString("TYPE_NAME").toUpperCase();
				// The source type is mapped through the property <dbtype><TYPE>, e.g.
				// mssql.NVARCHAR; with no mapping, the source name is kept.
				typename =  (String)props.get(dbtype+typename);
				if(typename==null)
					typename =  rs.getString("TYPE_NAME").toUpperCase();
				stringBuffer.append(typename.toUpperCase());
				datatype = rs.getInt("DATA_TYPE");
				// JDBC types 1 and 12 are CHAR and VARCHAR; together with NVARCHAR and NCHAR,
				// these character types get a length and quoted defaults.
				boolean cts = 1==datatype || 12==datatype || Types.NVARCHAR==datatype || Types.NCHAR==datatype ? true:false;
				if(cts)
				{
					stringBuffer.append("(");
					size = rs.getInt("COLUMN_SIZE");
					// With doubling on, a length of 100 becomes 200 and 2500 is capped at 4000.
					if(doublelen)
					{
						// 加倍字符长度
						size = Math.min(size*2, 4000); // 最大4000
					}
					stringBuffer.append(size);
					stringBuffer.append(")");
				}
				else if(datatype==Types.NUMERIC || datatype==Types.DECIMAL)
				{
					stringBuffer.append("(");
					// NUMERIC and DECIMAL get precision and scale, e.g. (10,2); every other
					// non-character type gets no size.
					stringBuffer.append(rs.getInt("COLUMN_SIZE"));
					stringBuffer.append(',');
					stringBuffer.append(rs.getInt("DECIMAL_DIGITS"));
					stringBuffer.append(")");
				}
				// 处理默认值问题
				defaultValue = rs.getString("COLUMN_DEF");
				if(defaultValue!=null)
				{
					// The outer pair of characters is dropped: ('abc') becomes 'abc' and ((0))
					// becomes (0).
					if(defaultValue.length()>1)
						defaultValue = defaultValue.substring(1, defaultValue.length()-1);
					if(cts==false)
					{
						// A non-character default starting with g, such as getdate(), is replaced
						// by the property <dbtype>getdate; otherwise the remaining parentheses are
						// peeled away, so (0) becomes 0.
						if(defaultValue.charAt(0)=='g')
						{
							defaultValue = props.getProperty(dbtype+"getdate");
						}
						else
						{
							while(defaultValue.startsWith("(") && defaultValue.endsWith(")"))
							{
								defaultValue = defaultValue.substring(1, defaultValue.length()-1);
							}
						}
					}
					else
					{
						// A character default with no quote gets quoted, so abc becomes 'abc'.
						if(defaultValue.indexOf('\'')==-1)
							defaultValue = '\''+defaultValue+'\'';
					}
					// After the DEFAULT clause comes NOT NULL for non-nullable columns, or NULL
					// when useNull is on and the column name does not occur in the primary-key
					// text.
					stringBuffer.append(" DEFAULT ").append(defaultValue);
				}
				// 处理是否允许为空问题
				if(!"YES".equals(rs.getString("IS_NULLABLE")))
					stringBuffer.append(" NOT NULL");
				else if(useNull&&primaryKey.indexOf(columnname)==-1)
					stringBuffer.append(" NULL");
				// Set after the first column, so each later column is preceded by a comma and a
				// newline.
				_and = true;
			}
			rs.close();
			// 生成主键句柄
			if(primaryKey.length()>1)
			{
				// Emitted only when at least one key column was found, since an empty list has
				// length 0.
				stringBuffer.append(",\n\tPRIMARY KEY (");
				stringBuffer.append(primaryKey.substring(1));
				stringBuffer.append(")");
			}
			stringBuffer.append("\n);\n");
			// Flushed after each table, so the tables written so far stay on disk if a later table
			// fails.
			if(writer!=null)
			{
				writer.write(stringBuffer.toString());
				writer.flush();
			}
			else
			{
				System.out.println(stringBuffer);
			}
		}
		rset.close();
		// makeIndexDDL does not read props, so clearing them here does not affect the index step.
		props.clear();
	}
	
	
	/**
	 * mysql数据表建表语法
	 */
	private void makeTableDDL4MySql() throws Exception
	{
		// 开始着手处理表
		DatabaseMetaData dmd = conn.getMetaData();
		// Same steps as makeTableDDL, except that identifiers use backticks, key column names keep
		// their source case, and only the first getdate-style default in each table is kept.
		ResultSet rset = dmd.getTables(null, null, tableNamePattern, new String[]{"TABLE"});
		ResultSet rs = null;
		String tablename = null;
		String columnname = null,typename = null;
		StringBuffer stringBuffer = new StringBuffer(128);
		boolean _and = false;
		int datatype = 0,size = 0,digits = 0;
		String defaultValue = null;
		String primaryKey = null;
		// Reset per table; it becomes false after the first g default in the table.
		boolean getdate = true;
		while(rset.next())
		{
			// 获取数据表
			tablename = rset.getString(3);
			stringBuffer.setLength(0);
			stringBuffer.append("CREATE TABLE ");
			stringBuffer.append('`');
			stringBuffer.append(tablename.toUpperCase());
			stringBuffer.append('`');
			stringBuffer.append("(\n");
			// 处理主键列
			_and =  false;
			// 每张表只允许第一个日期默认值
			getdate = true;
			primaryKey = "";
			rs = dmd.getPrimaryKeys(null, null, tablename);
			while(rs.next())
			{
				primaryKey += ",`" + rs.getString("COLUMN_NAME") + "`";
			}
			rs.close();
			rs = dmd.getColumns(null, null, tablename, null);
			// 处理字段列
			while(rs.next())
			{
				if(_and)
					stringBuffer.append(",\n");
				columnname = rs.getString("COLUMN_NAME").toUpperCase();
				stringBuffer.append("\t");
				stringBuffer.append('`');
				stringBuffer.append(columnname);
				stringBuffer.append('`');
				stringBuffer.append(" ");
				typename = rs.getString("TYPE_NAME").toUpperCase();
				typename =  (String)props.get(dbtype+typename);
				if(typename==null)
					typename =  rs.getString("TYPE_NAME").toUpperCase();
				stringBuffer.append(typename.toUpperCase());
				datatype = rs.getInt("DATA_TYPE");
				boolean cts = 1==datatype || 12==datatype || Types.NVARCHAR==datatype || Types.NCHAR==datatype ? true:false;
				if(cts)
				{
					stringBuffer.append("(");
					size = rs.getInt("COLUMN_SIZE");
					if(doublelen)
					{
						// 加倍字符长度
						size = Math.min(size*2, 4000); // 最大4000
					}
					stringBuffer.append(size);
					stringBuffer.append(")");
				}
				else if(datatype==Types.NUMERIC || datatype==Types.DECIMAL)
				{
					stringBuffer.append("(");
					stringBuffer.append(rs.getInt("COLUMN_SIZE"));
					stringBuffer.append(',');
					stringBuffer.append(rs.getInt("DECIMAL_DIGITS"));
					stringBuffer.append(")");
				}
				// 处理默认值问题
				defaultValue = rs.getString("COLUMN_DEF");
				if(defaultValue!=null)
				{
					if(defaultValue.length()>1)
						defaultValue = defaultValue.substring(1, defaultValue.length()-1);
					if(cts==false)
					{
						if(defaultValue.charAt(0)=='g')
						{
							// The first g default maps to <dbtype>getdate; later ones become null,
							// and their DEFAULT clause is omitted.
							if(getdate)
								defaultValue = props.getProperty(dbtype+"getdate");
							else
								defaultValue = null;
							getdate = false;
						}
						else
						{
							while(defaultValue.startsWith("(") && defaultValue.endsWith(")"))
							{
								defaultValue = defaultValue.substring(1, defaultValue.length()-1);
							}
						}
					}
					else
					{
						if(defaultValue.indexOf('\'')==-1)
							defaultValue = '\''+defaultValue+'\'';
					}
					// Only the getdate branch can leave the value null here.
					if(defaultValue!=null)
						stringBuffer.append(" DEFAULT ").append(defaultValue);
				}
				// 处理是否允许为空问题
				if(!"YES".equals(rs.getString("IS_NULLABLE")))
					stringBuffer.append(" NOT NULL");
				else if(useNull&&primaryKey.indexOf(columnname)==-1)
					stringBuffer.append(" NULL");
				_and = true;
			}
			rs.close();
			// 生成主键句柄
			if(primaryKey.length()>1)
			{
				stringBuffer.append(",\n\tPRIMARY KEY (");
				stringBuffer.append(primaryKey.substring(1));
				stringBuffer.append(")");
			}
			stringBuffer.append("\n);\n");
			if(writer!=null)
			{
				writer.write(stringBuffer.toString());
				writer.flush();
			}
			else
			{
				System.out.println(stringBuffer);
			}
		}
		rset.close();
		props.clear();
	}
	
	
	
	/**
	 * 数据库索引处理，这里过滤了主键索引，这里以存储过程sp_helpindex执取为基础
	 */
	private void makeIndexDDL() throws Exception
	{
		// 随后处理索引
		String sql = "select name from sysobjects where upper(name) like '%WCM%' and xtype='U' order by name asc";
		// The pattern replaces WCM inside the LIKE clause, e.g. a pattern of abc gives like
		// '%ABC%'; xtype='U' limits sysobjects to user tables.
		sql = sql.replaceAll("WCM", tableNamePattern.toUpperCase());
		Statement stmt = conn.createStatement();
		ResultSet rset = stmt.executeQuery(sql);
		// sp_helpindex gives one row per index: its name, its description and its key columns. Any
		// failure of the call is reported on standard error as a table with no index, and that
		// table is skipped.
		CallableStatement cs = conn.prepareCall("sp_helpindex ?");
		ResultSet rs = null;
		String tablename = null;
		String indexname = null,indextyp = null,columnname = null,keyinfo = null;
		// Holds each table(columns) pair already seen, so a second index on the same columns is
		// reported and skipped.
		Set t_tables = new HashSet(100,0.2f);
		int datatype = 0;
		StringBuffer stringBuffer = new StringBuffer(128);
		while(rset.next())
		{
			tablename = rset.getString(1).toUpperCase();
			cs.setString(1, tablename);
			rs = null;
			try 
			{
				rs = cs.executeQuery();
			}
			catch (Exception e) 
			{
				System.err.println("-- table has no index:"+tablename+";");
				continue;
			}
			
			while(rs.next())
			{
				indexname = rs.getString(1).toUpperCase();
				indextyp = rs.getString(2).toUpperCase();
				columnname = rs.getString(3).toUpperCase();
				keyinfo = tablename+"("+columnname+")";
				if(t_tables.contains(keyinfo))
				{
					// 已经有了
					System.err.println("-- duplicate index on "+keyinfo);
					continue;
				}
				else
				{
					// The pair is recorded before the primary-key test, so a later index on the
					// key columns counts as a duplicate too.
					t_tables.add(keyinfo);
					// 跳过主键索引
					if(indextyp.indexOf("PRIMARY KEY")!=-1)
						continue;
				}
				stringBuffer.setLength(0);
				stringBuffer.append("create ");
				if(indextyp.indexOf("UNIQUE")!=-1)
					stringBuffer.append("UNIQUE ");
				// NONCLUSTERED contains CLUSTERED, hence the double test; only a clustered index
				// gets the CLUSTERED keyword.
				if(indextyp.indexOf("NONCLUSTERED")==-1&&indextyp.indexOf("CLUSTERED")!=-1)
					stringBuffer.append("CLUSTERED ");
				stringBuffer.append("index ");
				if(!indexname.startsWith("IX_"))
					indexname = "IX_"+indexname;
				// Names over 30 characters are cut so that they end with the excess count and
				// total 30 characters: 35 characters gives leng 5, so 29 characters plus 5; 42
				// gives leng 12, so 28 characters plus 12.
				int leng = indexname.length() - 30;
				if(leng>=10)
					indexname = indexname.substring(0,28)+leng;
				else if(leng>0)
					indexname = indexname.substring(0,29)+leng;
				stringBuffer.append(indexname);
				stringBuffer.append(" on ").append(tablename);
				stringBuffer.append('(');
					// Key columns listed as name(-) become name desc.
					columnname =columnname.replaceAll("\\(-\\)", " desc");
					stringBuffer.append(columnname);
					stringBuffer.append(')');
					stringBuffer.append(';');
					stringBuffer.append('\n');
					// 写
					if(writer!=null)
					{
						// The whole statement, desc included, is uppercased on output.
						writer.write(stringBuffer.toString().toUpperCase());
						writer.flush();
					}
					else
					{
						System.out.println(stringBuffer.toString().toUpperCase());
					}
			}
			rs.close();
		}
		rset.close();
		rset=null;
		stmt.close();
		stmt=null;
		cs.close();
		cs=null;
	}

	/**
	 * 输出脚本处理；或输出到文件
	 * java AllDDLMaker media.properties mssql tables.sql
	 * @param args
	 */
	public static void main(String[] args)
	{
		AllDDLMaker worker = new AllDDLMaker(args);
		try
		{
			// Any failure is printed here; make() has already closed the connection and the
			// writer.
			worker.make();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
