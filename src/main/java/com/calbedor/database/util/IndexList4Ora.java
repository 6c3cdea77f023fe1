/*
 * Lists every column of every index owned by the connected Oracle user, one line per column, read
 * from USER_IND_COLUMNS in table, index and column position order. Credentials come from a
 * properties file after -f, with keys user, passwd and url, or from user, password and host
 * arguments, the host being appended to the thin driver URL prefix. Table and index names are
 * right-aligned to 30 characters and printed only when they change; repeats show as 28 spaces plus
 * two dots.
 */
package com.calbedor.database.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

/**
 * 按[INDEX]、表名、顺序，输出字段明细。
 */
public class IndexList4Ora {
	 public static void main(String[] args) {
		 	String user = null, passwd = null, url = null;
		 	// In file mode args[1] is the properties file path.
		 	if("-f".equals(args[0])){
		 		Properties props = new Properties();
		 		InputStream is = null;
		 		try{
		 			is = new FileInputStream(args[1]);
		 			props.load(is);
		 			user = props.getProperty("user");
		 			passwd = props.getProperty("passwd");
		 			url = props.getProperty("url");
		 		}catch(Exception e){
		 			e.printStackTrace();
		 			// A file that cannot be read ends the process with status -1.
		 			System.exit(-1);
		 		}finally{
		 			if(is != null){
		 				try{ is.close(); }catch(Exception e){}
		 			}
		 			props.clear();
		 		}
		 	}else{
		 		user = args[0];
		 		passwd = args[1];
		 		// For example, host:1521:orcl gives jdbc:oracle:thin:@host:1521:orcl.
		 		url = "jdbc:oracle:thin:@" + args[2];
		 	}

		 	String driverClass = "oracle.jdbc.driver.OracleDriver";

		 	String sql = "select TABLE_NAME,INDEX_NAME,COLUMN_NAME,DESCEND from USER_IND_COLUMNS order by TABLE_NAME asc,INDEX_NAME asc,COLUMN_POSITION asc";

		 	ResultSet cursor = null;
		 	Connection conn = null;
		 	Statement state = null;
		 	try {
		 		Class.forName(driverClass);
		 		conn = DriverManager.getConnection(url, user, passwd);
		 		
		 		state = conn.createStatement();
		 		cursor = state.executeQuery(sql);
		 		//查询的行已经成功地提取出来了
		 		String srcTableName=null,tableName,tabIndName=null,indIndName,descend;
		 		//统一缩进
		 		StringBuffer sb = new StringBuffer(64);
		 		int s=0,i,len=30;
		 		// Builds the 28-space filler that, with the two dots, fills the same 30 columns as
		 		// an aligned name.
		 		for(i=0;i<len-2;i++){//空位
		 			sb.append(' ');
		 		}
		 		s=0;
		 		String blankStr=sb.toString();
		 		sb.setLength(0);
		 		while (cursor.next()) {
		 			tableName= cursor.getString(1);
		 			// A new table name is padded on the left to width 30, e.g. EMP gets 27 spaces;
		 			// s restarts at 0 after each pad.
		 			if(!tableName.equals(srcTableName)){
		 				srcTableName=tableName;
		 				//左侧补空格，右对齐到统一宽度
		 				for(;s<len-tableName.length();s++)//补空格
		 					sb.append(' ');
		 				s=0;//复位
		 				sb.append(tableName);
		 			}else//统一缩进
		 				sb.append(blankStr).append("..");
		 			sb.append("\t");

		 			indIndName = cursor.getString(2);
		 			// The index name is compared with the previous row's index name on its own,
		 			// separately from the table check.
		 			if(!indIndName.equals(tabIndName)){
		 				tabIndName=indIndName;
		 				//左侧补空格，右对齐到统一宽度
		 				for(;s<len-tabIndName.length();s++)
		 					sb.append(' ');
		 				s=0;
		 				sb.append(tabIndName);
		 			}else//统一缩进
		 				sb.append(blankStr).append("..");
		 			sb.append("\t");
		 			
		 			//COLUMN_NAME
		 			sb.append(cursor.getString(3));
		 			//判断DESC
		 			descend = cursor.getString(4);
		 			// DESC rows are tagged (-) and all others (+).
		 			if("DESC".equals(descend))
		 				sb.append("(-)");
		 			else
		 				sb.append("(+)");
		 			
		 			System.out.println(sb);
		 			//reset
		 			sb.setLength(0);
		 		}
		 	} catch (Exception e) {
		 		e.printStackTrace();
		 	} finally {
		 		if (cursor != null)
		 			try {
		 				cursor.close();
		 			} catch (Exception e1) {
		 			}
		 		if (state != null)
		 			try {
		 				state.close();
		 			} catch (Exception e1) {
		 			}
		 		if (conn != null)
		 			try {
		 				conn.close();
		 			} catch (Exception e1) {
		 			}
		 	}
	 }
}
