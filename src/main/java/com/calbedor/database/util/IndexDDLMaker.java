/*
 * Prints CREATE INDEX statements for the user tables of a SQL Server database, found through the
 * sysobjects catalog and the sp_helpindex procedure. Connection settings come from args[0] or from
 * database.properties on the classpath, and args[1], when given, redirects standard output to a
 * file in append mode until the run ends. Each index reported for a table is checked against a
 * run-wide set of table-and-key strings, primary keys are dropped, and the rest become uppercase
 * statements with names limited to 30 characters.
 */
package com.calbedor.database.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * 读取数据体的索引字段
 * 		第一个参数为*.properties设置文件内容，实例如下：
 * 				sql.dbdriver=com.microsoft.jdbc.sqlserver.SQLServerDriver
 * 				sql.dburl=jdbc:microsoft:sqlserver://localhost:1433;DatabaseName=wcm5
 * 				sql.dbuser=sa
 * 				sql.dbpwd=a
 * 
 * 		第二个参数为日志*.log文件地址。
 */
public class IndexDDLMaker {
	
	private static final String DB_CONF = "/database.properties";
    /**
     * 所有的程序入口
     * @param args args[0]程序的参数文件
     */
    public static void main(String[] args) {
        // The console stream is kept so the finally block can restore it after redirection.
        PrintStream out= System.out;
        try {
            // 读取配置文件内容
            InputStream is = null;
            if(args.length == 0){
                is  = IndexDDLMaker.class.getResourceAsStream(DB_CONF);
                if(is == null){
                    is = IndexDDLMaker.class.getResourceAsStream(DB_CONF.substring(1));
                }
            }else{
                is = new FileInputStream(args[0]);
            }
            //有定向参数时，定向输出
            if(args.length>1){
            	try{
                // If the log file cannot be opened the error is ignored and output stays on the
                // console.
                System.setOut(new PrintStream(new FileOutputStream(args[1], true)));
            	}catch(Exception e){}
            }
            	
            Properties props = new Properties();
            try{
                props.load(is);
            }finally{
                if(is != null){
                    try{ is.close(); }catch(Exception e){}
                }
            }
            String dbUser = props.getProperty("sql.dbuser"), // 数据库用户名
                   dbPwd = props.getProperty("sql.dbpwd"), // 数据库密码
                   dbURL = props.getProperty("sql.dburl"); // 数据库链接内容
            // 动态加载数据库驱动
            Class.forName(props.getProperty("sql.dbdriver"));
            // /连接数据库
            Connection ce = DriverManager.getConnection(dbURL, dbUser, dbPwd);
            // 查询表的sql语句
            final String tableSql="select name from sysobjects where upper(name) like '%WCM%' and xtype='U' order by name asc";
            String doubleLenTmp = props.getProperty("sql.tableNamePattern");
            // The filter is a LIKE on the uppercased name; a sql.tableNamePattern value replaces
            // WCM, so ABC gives like '%ABC%'.
            String sql = doubleLenTmp == null ? tableSql : tableSql.replaceAll("WCM", doubleLenTmp.toUpperCase());

            Statement st = ce.createStatement();
            // ////$$$$$$$$$$$$$$$$$$$$$$$$$$$ Step 2 取得数据库中所有主表的信息
            ResultSet tables = st.executeQuery(sql);
            // One callable statement serves every table, with only its parameter changing.
            CallableStatement cs = ce.prepareCall("sp_helpindex ?");
            
            String tn, index_name,index_description,index_keys,keyu;
            // Holds table(keys) strings across all tables so an index whose key list was already
            // seen on that table is written once.
            Set keys=new HashSet(100,0.2f);
            StringBuffer sb=new StringBuffer(128);
            //表的所有索引
            ResultSet rs;
            int x;
            // 处理查询出来的表列表
            while (tables.next()) {
                // 得到表名
                tn = tables.getString(1).toUpperCase();
                cs.setString(1, tn);

                try{
                	// A table whose sp_helpindex call throws is skipped and the loop moves on to
                	// the next table.
                	rs = cs.executeQuery();
                }catch(Exception e){
                	continue;
                }

                //遍历所有的索引内容
                while(rs.next()){
                    index_name = rs.getString(1).toUpperCase();
                    index_description = rs.getString(2).toUpperCase();
                    index_keys = rs.getString(3).toUpperCase();
                    keyu=tn+"("+index_keys+")";
                    if(keys.contains(keyu))
                    	continue;
                    // The key is recorded before the primary key check, so a later index with the
                    // same keys as the primary key is skipped too.
                    keys.add(keyu);
                    //主键不用输出
                    if(index_description.indexOf("PRIMARY KEY")!=-1)
                    	continue;
                    // 拼表结构
                    sb.setLength(0);
                    sb.append("create ");
                    if(index_description.indexOf("UNIQUE")!=-1)
                    	sb.append("UNIQUE ");
                    // NONCLUSTERED is tested first because it contains CLUSTERED; nonclustered
                    // indexes get no keyword.
                    if(index_description.indexOf("NONCLUSTERED")!=-1)
                    	;
                    else if(index_description.indexOf("CLUSTERED")!=-1)
                    	sb.append("CLUSTERED ");
                    sb.append("index ");
                    // Names without the IX_ prefix get it, e.g. CUST_ID becomes IX_CUST_ID.
                    if(!index_name.startsWith("IX_"))
                    	index_name = "IX_"+index_name;
                    //只能Id是30位
                    x=index_name.length()-30;
                    // Longer names are cut and end with the excess count: a 35-character name
                    // keeps 29 characters plus 5, and a 45-character name keeps 28 plus 15, both
                    // giving 30.
                    if(x>=10)
                    	index_name = index_name.substring(0, 28)+x;
                    else if(x>0)
                    	index_name = index_name.substring(0, 29)+x;
                    sb.append(index_name);
                    sb.append(" on ").append(tn);
                    sb.append('(');
                    // sp_helpindex marks a descending key with (-), which becomes desc, e.g. A,
                    // B(-) becomes A, B desc.
                    sb.append(index_keys.replaceAll("\\(-\\)", " desc"));
                    sb.append(')');
                    sb.append(';');
                    sb.append('\n');
                	// The whole statement, table name included, is uppercased before printing.
                	System.out.println(sb.toString().toUpperCase());
                }
                rs.close();
            }
            tables.close();
            st.close();
            cs.close();

            props.clear();
            ce.close();
        } catch (Exception e) {
        	e.printStackTrace();
        }finally{
        	try{
            // Restores the console stream whether the run ended normally or with an exception.
            System.setOut(out);
        	}catch(Exception e){}
        }
    }
}
