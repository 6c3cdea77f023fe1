/*
 * Reads table definitions from a JDBC source database and prints a CREATE TABLE script for another
 * dialect to standard output. Settings come from a properties file named by the first argument, or
 * from database.properties on the classpath, and a second argument overrides sql.dbtarget. The
 * target name, lowercased with a dot added, prefixes the lookup keys for type mappings, the
 * current-date default and useNull, so with target ora the type VARCHAR is looked up as
 * ora.VARCHAR. For each matching table the primary key columns are gathered first so the column
 * loop can consult them, then columns, defaults, nullability and the key clause are appended in
 * that order.
 */
package com.calbedor.database.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Properties;

/**
 * 读取数据库表的设计，输出不同类型数据库的表包括：字段、类型、默认值、主键、非空约束
 * /database.properties配置文件内容如：
 * sql.dbdriver=com.microsoft.jdbc.sqlserver.SQLServerDriver
 * sql.dburl=jdbc:microsoft:sqlserver://localhost:1433;DatabaseName=wcm
 * sql.dbuser=sa
 * sql.dbpwd=a
 * #目标类型ora,mssql
 * sql.dbtarget=ora
 * #对于ORA数据库，由于中文字符的特殊性，将根据系数来倍增列长度
 * sql.doublelen=true
 * #表名过滤
 * sql.tableNamePattern=WCM5_%
 */
public class DbDDLMaker {
	
	/**
	 * The leading slash resolves the name from the classpath root; the fallback drops it so the
	 * name is resolved against this class's package instead.
	 */
	private static final String DB_CONF = "/database.properties";
    /**
     * 所有的程序入口
     * @param args args[0]程序的参数文件
     */
    public static void main(String[] args) {
        try {
            // 读取配置文件内容
            InputStream is = null;
            // With no arguments the classpath copy is used; otherwise args[0] is a file path.
            if(args.length == 0){
                is  = DbDDLMaker.class.getResourceAsStream(DbDDLMaker.DB_CONF);
                if(is == null){
                    is = DbDDLMaker.class.getResourceAsStream(DbDDLMaker.DB_CONF.substring(1));
                }
            }else{
                is = new FileInputStream(args[0]);
            }

            Properties props = new Properties();
            // The stream is closed in finally whether or not loading succeeds, and a failing close
            // is ignored.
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
            
            String dbTarget = props.getProperty("sql.dbtarget"), // 目标数据库
                   dbTargetPrefix;
            if(args.length>1)
            	dbTarget = args[1];

            // For example, target ORA gives prefix ora., which starts every target-specific key
            // read below.
            dbTargetPrefix = dbTarget.toLowerCase()+".";
            String sDoubleLen = props.getProperty("sql.doublelen");
            
            // Length doubling applies only when sql.doublelen is exactly true and the target is
            // not mssql.
            boolean dDoubleLen = "true".equals(sDoubleLen)
                && !dbTargetPrefix.equals("mssql.");
        
            Connection ce = DriverManager.getConnection(dbURL, dbUser, dbPwd);
            DatabaseMetaData metaDate = ce.getMetaData();
            
            String tableNamePattern = props.getProperty("sql.tableNamePattern");
        	// Without a pattern every table is listed; the value uses JDBC metadata wildcards, so
        	// % matches any run of characters.
        	tableNamePattern = tableNamePattern == null ? "%" : tableNamePattern;
        
            // /获得表的信息
            ResultSet tables = metaDate.getTables(null, null, tableNamePattern, new String[] { "TABLE" });
            
            ResultSet columns = null, pkList = null;
            String name, sName, typeName, columnName, nullable;
            //////////////////////下面的变量是为处理默认值而用的
            StringBuffer sb = new StringBuffer(128);
            int length=0, dataType;
            boolean isString;
            String colDefault;
            // When <prefix>useNull is true, nullable columns outside the primary key get an
            // explicit NULL.
            boolean canBeNull = "true".equals(props.getProperty(dbTargetPrefix+"useNull"));

            // 处理查询出来的表列表
            while (tables.next()) {
                // 得到表名
                name = tables.getString(3);

                // 处理CREATE TABLE
                sb.setLength(0);
                sb.append("CREATE TABLE ");
                // Table and column names are quoted and uppercased, so the script uses uppercase
                // identifiers.
                sb.append('"').append(name.toUpperCase()).append('"');
                sb.append("(\n");
                
                // 找到该表的主键
                sName = "";
                // Key columns are collected as ,"A","B" with a leading comma that is dropped when
                // the PRIMARY KEY clause is written.
                pkList = metaDate.getPrimaryKeys(null, null, name);
                while(pkList.next())
                    sName += ",\""+pkList.getString("COLUMN_NAME")+"\"";
                pkList.close();

                columns = metaDate.getColumns(null, null, name, null);
                // 拼表结构
                for (int i = 0; columns.next(); ++i) {
                    // The separator goes before every column except the first, so no comma follows
                    // the last column.
                    if (i > 0)
                        sb.append(",\n");
                    
                    columnName = columns.getString("COLUMN_NAME").toUpperCase();

                    sb.append("\t");
                    // 拼字段名
                    sb.append('"').append(columnName).append('"');
                    sb.append(" ");

                    // 拼列的数据类型
                    typeName = columns.getString("TYPE_NAME").toUpperCase();
                    // The source type is mapped through <prefix><TYPE>; with no mapping the source
                    // name is kept, e.g. INT with no ora.INT entry stays INT.
                    typeName = (String)props.get(dbTargetPrefix+typeName);
                    if(typeName==null)
                    	typeName = columns.getString("TYPE_NAME").toUpperCase();
                    sb.append(typeName.toUpperCase()); // 输出数据类型
                    
                    // 下面处理的是数据类型后的参数,如：VARCHAR(12)
                    dataType = columns.getInt("DATA_TYPE");
                    // Only the four character types get a length and NUMERIC/DECIMAL get precision
                    // and scale; other types are written bare.
                    isString = Types.VARCHAR == dataType || Types.CHAR == dataType
                        || Types.NVARCHAR == dataType || Types.NCHAR == dataType;
                    if (isString) {
	                        sb.append("(");
	                        // Doubling is capped: 50 becomes 100, while 2500 becomes 4000 rather
	                        // than 5000.
	                        length = columns.getInt("COLUMN_SIZE");
	                        // 是否需要对长度进行加倍
	                        if (dDoubleLen)
	                        	length = Math.min(length<<1, 4000);
	                        sb.append(length);
	                        sb.append(")");
                    }else if(dataType==Types.NUMERIC || dataType==Types.DECIMAL){
                            sb.append("(");
                            // For example, precision 10 and scale 2 give (10,2).
                            sb.append(columns.getInt("COLUMN_SIZE"));
                            sb.append(',');
                            sb.append(columns.getInt("DECIMAL_DIGITS"));
                            sb.append(")");
                    }
                    // 找默认值
                     colDefault = columns.getString("COLUMN_DEF");
                    // The default text is assumed to be wrapped in one pair of parentheses, which
                    // is stripped. A default shorter than two characters is kept as it is.
                    if(colDefault!=null){
                        //去掉最两边的括号
                        if(colDefault.length()>1)
                        	colDefault = colDefault.substring(1,colDefault.length()-1);
                        // For non-character columns a default starting with g is replaced by the
                        // <prefix>getdate setting; any other default has its remaining parenthesis
                        // pairs peeled, e.g. ((0)) becomes (0) after the first strip and 0 after
                        // the loop.
                        if(!isString){
                        	if(colDefault.charAt(0) == 'g'){//getdate()
                        		colDefault = props.getProperty(dbTargetPrefix+"getdate"); // 获取默认值
                            }else{//(-1)  
                            	while(colDefault.startsWith("(") && colDefault.endsWith(")")){
                            		colDefault = colDefault.substring(1,colDefault.length()-1);
                            	}
                        	}
                        }else if(colDefault.indexOf('\'')==-1){//类似('')
                        	// A character default without any quote is wrapped in quotes, e.g.
                        	// (abc) becomes 'abc', while ('abc') keeps its own quotes.
                        	colDefault = '\''+colDefault+'\'';
                        }
                        sb.append(" DEFAULT ").append(colDefault);
                    }
                    // 是否为空
                    nullable = columns.getString("IS_NULLABLE");
                    // Anything other than YES, including an empty unknown value, is written as NOT
                    // NULL.
                    if (!"YES".equals(nullable))
                        sb.append(" NOT NULL");
                    //当允许为空时专用
                    else if(canBeNull && sName.indexOf(columnName) == -1)
                    	sb.append(" NULL");
                }
                columns.close();
                //写入主键
                if(sName.length()>1){
                    sb.append(",\n\tPRIMARY KEY (");
                    sb.append(sName.substring(1).toUpperCase());
                    sb.append(")");
                }
                // Each statement ends with a semicolon and a blank line and is printed as soon as
                // its table is done.
                sb.append("\n);\n");
            	System.out.println(sb);
            }
            tables.close();

            props.clear();
            ce.close();
        } catch (Exception e) {
        	// Any exception ends the run with a stack trace; statements already printed stay in
        	// the output.
        	e.printStackTrace();
        }
    }
}
