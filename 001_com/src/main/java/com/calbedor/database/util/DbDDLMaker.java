/*
 * Prints a CREATE TABLE statement to standard output for each table the JDBC metadata reports,
 * using connection and mapping settings from a properties file. Settings come from a classpath
 * "/database.properties" (tried with and without the leading slash) when there are no arguments,
 * or else from the path in the first argument; a second argument overrides sql.dbtarget. The
 * lower-cased target name plus a dot, such as "oracle.", prefixes the lookup keys for type names,
 * "useNull" and "getdate". Each table's primary key columns are read before its columns, because
 * the column loop uses that list to decide on an explicit NULL and the closing PRIMARY KEY clause.
 */
package com.calbedor.database.util;

import com.calbedor.infra.util.store.FileService;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Properties;

/**
 * 数据库DDL生成工具。根据数据库元数据输出建表语句。
 */
public class DbDDLMaker {
  
  private static final String DB_CONF = "/database.properties";

  public static void main(String[] args) {
    try {
      InputStream ins = null;
      if(args.length == 0) {
        Class clazz = DbDDLMaker.class;
        ins = clazz.getResourceAsStream(DB_CONF);
        if(ins == null) {
          ins = clazz.getResourceAsStream(DB_CONF.substring(1));
        }
      }
      else {
        ins = new FileService(args[0]).getInputStream();
      }
      Properties props = new Properties();
      try {
        props.load(ins);
      }
      finally {
        if(ins != null) {
          try {
            ins.close();
          }
          catch(Exception ex) {
          }
        }
      }

      String username = props.getProperty("sql.dbuser");
      String password = props.getProperty("sql.dbpwd");
      String url = props.getProperty("sql.dburl");
      String driver = props.getProperty("sql.dbdriver");
      Class.forName(driver);
      // The target name selects the "<target>." key prefix, so it must be present either here or
      // as the second argument, since it is lower-cased below.
      String dbtype = props.getProperty("sql.dbtarget");
      if(args.length > 1) dbtype = args[1];
      dbtype = dbtype.toLowerCase() + ".";
      // Doubling applies only when sql.doublelen is "true" and the target is not "mssql".
      boolean doublelen = "true".equals(props.getProperty("sql.doublelen"));
      // 不是SQL SERVER的数据库,数据类型的长度自动乘2
      doublelen = (doublelen && (!dbtype.equals("mssql.")));
      
      Connection conn = DriverManager.getConnection(url, username, password);
      DatabaseMetaData dbMetaData = conn.getMetaData();
      String tableNamePattern = props.getProperty("sql.tableNamePattern");
      // With no sql.tableNamePattern configured, every table is matched.
      if(tableNamePattern == null) tableNamePattern = "%";
      ResultSet tables = dbMetaData.getTables(null, null, tableNamePattern, new String[]{"TABLE"});

      ResultSet columns = null;
      String tableName = null;
      String colName = null;
      int colType = 0;
      int colSize = 0;
      String def = null;
      ResultSet pks = null;
      String pk = null;
      StringBuffer buff = new StringBuffer(128);
      boolean notFirst = false;
      boolean charType = false;
      String typeName = null;
      boolean useNull = "true".equals(props.getProperty(dbtype + "useNull"));
      
      while(tables.next()) {
        // 最后只处理大写表名
        tableName = tables.getString(3);
        buff.setLength(0);
        buff.append("CREATE TABLE ");
        buff.append('\"');
        buff.append(tableName.toUpperCase());
        buff.append('\"');
        buff.append("(\n");
        
        // 取得主键
        pk = "";
        // pk builds up as a comma-prefixed list of quoted names, such as ,"ID","CODE"; the leading
        // comma is stripped when the PRIMARY KEY clause is written.
        pks = dbMetaData.getPrimaryKeys(null, null, tableName);
        while(pks.next()) {
          pk += ",\"" + pks.getString("COLUMN_NAME") + "\"";
        }
        pks.close();
        
        // 取得列
        columns = dbMetaData.getColumns(null, null, tableName, null);
        notFirst = false;
        while(columns.next()) {
          // The separator is written before every column except the first, so no trailing comma
          // appears before the PRIMARY KEY clause or the closing parenthesis.
          if(notFirst) buff.append(",\n"); 
          colName = columns.getString("COLUMN_NAME").toUpperCase();
          buff.append("\t");
          buff.append('\"');
          buff.append(colName);
          buff.append('\"');
          buff.append(" ");
          typeName = columns.getString("TYPE_NAME").toUpperCase();
          // Looks up "<target>.<TYPE_NAME>", for example "oracle.VARCHAR"; when no mapping exists,
          // the source type name is used unchanged.
          typeName = (String) props.get(dbtype + typeName);
          if(typeName == null) {
            typeName = columns.getString("TYPE_NAME").toUpperCase();
          }
          buff.append(typeName.toUpperCase());
          colType = columns.getInt("DATA_TYPE");
          charType = (Types.CHAR == colType) || (Types.VARCHAR == colType);
          if (charType) {
            buff.append("(");
            colSize = columns.getInt("COLUMN_SIZE");
            if (doublelen) {
              // Example with doubling on: VARCHAR(100) becomes VARCHAR(200), while VARCHAR(2500)
              // would give 5000 and is capped at 4000.
              colSize = Math.min(colSize * 2, 4000);
            }
            buff.append(colSize);
            buff.append(")");
          } else if (colType == Types.NUMERIC || colType == Types.DECIMAL) {
            buff.append("(");
            buff.append(columns.getInt("COLUMN_SIZE"));
            buff.append(',');
            buff.append(columns.getInt("DECIMAL_DIGITS"));
            buff.append(")");
          }
          
          // 是否有默认值
          def = columns.getString("COLUMN_DEF");
          if (def != null) {
            // Strips one outer character on each side, such as the parentheses the source reports
            // around "(0)". A default shorter than two characters is kept as it is.
            if (def.length() > 1) {
              def = def.substring(1, def.length() - 1);
            }
            if (!charType) {
              // 默认值以g开头时替换为目标库的取日期函数，否则去掉外层所有括号
              if (def.charAt(0) == 'g') {
                // For example "(getdate())" is first stripped to "getdate()", then replaced by the
                // target's "<target>.getdate" value.
                def = props.getProperty(dbtype + "getdate");
              } else {
                // Peels one character from each end while the value is wrapped in parentheses, so "((1))" becomes "1".
                while (def.startsWith("(") && def.endsWith(")")) {
                  def = def.substring(1, def.length() - 1);
                }
              }
            }
            else if (def.indexOf('\'') == -1) {
              // A character default with no quote is wrapped in quotes, so "(abc)" becomes 'abc',
              // while "('abc')" is stripped to 'abc' and kept.
              def = '\'' + def + '\'';
            }
            buff.append(" DEFAULT ").append(def);
          }
          
          if (!"YES".equals(columns.getString("IS_NULLABLE")) ) {
            buff.append(" NOT NULL");
          }
          else if (useNull && (pk.indexOf(colName) == -1)) {
            // 加上显示申明的NULL
            buff.append(" NULL");
          }
          notFirst = true;
        }
        columns.close();
        
        // 如果主键不为空，需要创建主键
        if(pk.length() > 1) {
          buff.append(",\n\tPRIMARY KEY (");
          buff.append(pk.substring(1).toUpperCase());
          buff.append(")");
        }
        buff.append("\n);\n");
        System.out.println(buff);
      }
      tables.close();
      props.clear();
      conn.close();
    } catch(Exception ex) {
      ex.printStackTrace();
    }
  }

}
