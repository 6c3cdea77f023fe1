/*
 * Generates one HTML page for each table whose name contains WCM. Each page lists every column's
 * name, a primary-key mark, a description, the default, nullability, type, length and a WCMUSER
 * link for CRUSER. The constructor loads the driver, opens the connection and reads the template
 * from the classpath. makeDic then walks the JDBC metadata and passes each table's rows to
 * write2File, which saves a UTF-8 page in the working directory.
 */
package com.calbedor.database.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Types;

public class DataDictionary 
{
	// The driver and the URL prefix are settings (system properties DataDictionary.driver and
	// DataDictionary.urlPrefix); the defaults are the jTDS SQL Server ones written here.
	private final static String DRIVER = System.getProperty("DataDictionary.driver", "net.sourceforge.jtds.jdbc.Driver"); 
	/**
	 * Looked up first as an absolute classpath resource, then relative to this class's package.
	 */
	private final static String FILE_NAME = "/template.html";
	private final static String[] TABLE = new String[]{"TABLE"};
	private final static int NCHAR = -15; //--NCHAR
	private final static int NVARCHAR = -9;//--NVARCHAR
	
	private Connection conn = null;
	/**
	 * Template text with the placeholders #t and <!-- tbody -->, filled per table by write2File.
	 */
	private String template = null;
	
	public DataDictionary(String url,String user,String pwd) throws Exception
	{
		Class.forName(DRIVER);
		conn = DriverManager.getConnection(url, user, pwd);
		load();
	}
	
	public void makeDic() throws Exception
	{
		// 开始着手处理表
		DatabaseMetaData dmd = conn.getMetaData();
		ResultSet rset = dmd.getTables(null, null, "%WCM%", TABLE);
		ResultSet rs = null;
		String tablename = null,pk_column = null;
		StringBuffer sb = new StringBuffer(256);
		String columnName = null;
		int type = 0;
		while(rset.next())
		{
			// 获取数据表
			tablename = rset.getString("TABLE_NAME");
			rs = dmd.getPrimaryKeys(null, null, tablename);
			// Only the first primary-key column returned is marked, so in a composite key the
			// other columns get no pk image.
			pk_column = rs.next() ? rs.getString("COLUMN_NAME").toUpperCase() : null;
			rs = dmd.getColumns(null, null, tablename, null);
			// 处理字段列
			while(rs.next())
			{
				columnName = rs.getString("COLUMN_NAME").toUpperCase();
				type = rs.getInt("DATA_TYPE");
				// <tr><td>字段名</td><td>说明</td></tr>
				sb.append("<tr>");
				sb.append("\n\t<td>").append(columnName);
				if(columnName.equals(pk_column))
					sb.append("<img src='css/pk.gif'/>");
				sb.append("</td>");
				// CRUSER, CRTIME and ATTRIBUTE get fixed descriptions; every other column gets a
				// --列说明-- placeholder.
				if("CRUSER".equals(columnName))
				{
					// 创建人固定项
					sb.append("\n\t<td>对象创建者</td>");
				}
				else if("CRTIME".equals(columnName))
				{
					// 创建时间固定项
					sb.append("\n\t<td>对象创建时间</td>");
				}
				else if("ATTRIBUTE".equals(columnName))
				{
					sb.append("\n\t<td>扩展属性</td>");
				}
				else
				{
					sb.append("\n\t<td>--"+"列说明"+"--</td>");
				}
				// showNull removes the outer wrapping from the reported default.
				sb.append("\n\t<td>").append(showNull(rs.getString("COLUMN_DEF")));
				sb.append("</td>");
				
				//<td>允许空</td>
				sb.append("\n\t<td>");
				if("YES".equals(rs.getString("IS_NULLABLE")))
					sb.append("<img src='css/yes.gif'/>");
				sb.append("</td>");
				
				// <td>数据类型</td>
				sb.append("\n\t<td>");
				sb.append(rs.getString("TYPE_NAME"));
				sb.append("</td>");
				
				// <td>长度</td>
				sb.append("\n\t<td>");
				
				// Only character types show a length; all others leave the cell empty.
				if(Types.VARCHAR==type||Types.CHAR==type||NCHAR==type||NVARCHAR==type)
					sb.append(rs.getInt("COLUMN_SIZE"));
				sb.append("</td>");
				// <td>关联</td>
				sb.append("\n\t<td>");
				// The WCMUSER link is left out on the WCMUSER table's own page.
				if("CRUSER".equals(columnName) && !"WCMUSER".equals(tablename.toUpperCase()))
					sb.append("<a href='wcmuser.htm'>WCMUSER</a>.USERNAME");
				sb.append("</td>");
				sb.append("</tr>\n");
			}
			rs.close();
			// 写入文件
			write2File(tablename, sb.toString());
			// The buffer is shared across tables, so it is cleared after each page.
			sb.setLength(0);
		}
	}
	
	private void write2File(String tablename,String text) throws Exception
	{
		OutputStream stream = null;
		OutputStreamWriter writer = null;
		BufferedWriter buffer = null;
		try
		{
			// The file name is the lowercased table name plus .htm, e.g. WCMDOCUMENT gives
			// wcmdocument.htm.
			stream = new FileOutputStream(tablename.toLowerCase()+".htm");
			writer = new OutputStreamWriter(stream, "UTF-8");
			buffer = new BufferedWriter(writer);
			// Both substitutions are regex replaceAll calls: #t becomes the uppercased table name,
			// and the tbody marker becomes the generated rows.
			buffer.write((template.replaceAll("#t", tablename.toUpperCase())).replaceAll("<!-- tbody -->", text));
			buffer.flush();
		}
		finally
		{
			if(stream!=null)
			{
				try 
				{
					stream.close();
				} catch (Exception e) {}
			}
			if(writer!=null)
			{
				try 
				{
					writer.close();
				} catch (Exception e)  {}
			}
			if(buffer!=null)
			{
				try 
				{
					buffer.close();
				} catch (Exception e)  {}
			}
		}
	}
	
	/**
	 * 处理null
	 * @param text
	 * @return
	 */
	private String showNull(String text)
	{
		if(text==null)
			return "";
		// Drops the first and last character, e.g. ('x') becomes 'x' and ((0)) becomes (0).
		return text.substring(1, text.length()-1);
	}
	
	/**
	 * 加载模板从classpath
	 * @throws Exception
	 */
	private void load() throws Exception
	{
		InputStream stream = null;
		InputStreamReader reader = null;
		BufferedReader buffer = null;
		try
		{
			
			Class cs = DataDictionary.class;
			stream = cs.getResourceAsStream(FILE_NAME);
			if(stream==null)
				stream = cs.getResourceAsStream(FILE_NAME.substring(1));
			reader = new InputStreamReader(stream,"UTF-8");
			buffer = new BufferedReader(reader);
			StringBuffer sb = new StringBuffer(512);
			// Lines are joined again with \n, so every line ending in the template becomes \n.
			String line = buffer.readLine();
			while(line!=null)
			{
				sb.append(line).append('\n');
				line = buffer.readLine();
			}
			template = sb.toString();
		}
		finally
		{
			if(stream!=null)
			{
				try 
				{
					stream.close();
				} catch (Exception e) {}
			}
			if(reader!=null)
			{
				try 
				{
					reader.close();
				} catch (Exception e)  {}
			}
			if(buffer!=null)
			{
				try 
				{
					buffer.close();
				} catch (Exception e)  {}
			}
		}
	}
	
	/**
	 * java DataDictionary host:port/DBNAME user password
	 * @param args
	 */
	public static void main(String[] args) throws Exception
	{
		String url = System.getProperty("DataDictionary.urlPrefix", "jdbc:jtds:sqlserver://") + args[0];
		String user = args[1];
		String pwd = args[2];
		new DataDictionary(url, user, pwd).makeDic();
	}
}
