/*
 * Reads table definitions from a SQL Server database through the jTDS driver and prints CREATE
 * TABLE statements for six target databases, plus the table's index statements, to stdout.
 * generateSql must run first: it loads /database.properties and the driver and opens the
 * connection. For each comma-separated table name it calls makeTableDDL once per target and
 * makeIndexDDL once. Property keys are the target name plus a dot plus a suffix, such as a type
 * name, useNull or getdate, and props is cleared after each generateSql call.
 */
package com.calbedor.database.util;

import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * 从MSSQLSERVER数据库表中查询对应表的建表语句
 * 导出文件中包括从MSSQLSERVER切换到其它数据库的脚本
 */
public class TableDDLMakerFromMsSql {
  //privates:
  private static final String CONF = "/database.properties";
  /**
   * Each entry, with a dot appended, prefixes the property keys read for that target; "mssql." and
   * "mysql." also switch off length doubling and switch the quote character.
   */
  private static final String[] DB_TYPES = { "mssql", "sybase","oracle","db2", "mysql","kingbase" };
  private String dbname, user, passwd;
  private Properties props;
  //publics:
  public TableDDLMakerFromMsSql(String dbname, String user, String passwd) {
    this.dbname = dbname;
    this.user = user;
    this.passwd = passwd;

    props = new Properties();
  }

  public void generateSql(String tabNames) throws Exception {
    loadAndInit();

    Connection conn = null;
    String url = "jdbc:jtds:sqlserver://127.0.0.1:1433/" + dbname;

    try {
      conn = DriverManager.getConnection(url, user, passwd);

      // Names are uppercased before lookup and split on commas, so "a,b" exports A and B.
      String[] tnames = tabNames.toUpperCase().split(",");
      String[] DB = DB_TYPES;

      for (String tname : tnames) {
        // This dbname is the target type and shadows the field, which was already used in url.
        for (String dbname : DB) {
          System.out.println("-- ddl for " + dbname);
          makeTableDDL(conn, tname, dbname + ".");
        }
        makeIndexDDL(conn, tname);
        System.out.println("----------------------");
        System.out.println();
      }
    } finally {
      if (conn != null)
        try {
          conn.close();
        } catch (Exception ex) {
        }
      props.clear();
    }
  }

  //privates:
  private void loadAndInit() throws Exception {
    InputStream is = null;
    try {
      Class clazz = this.getClass();
      is = clazz.getResourceAsStream(CONF);
      // Retries without the leading slash, which Class.getResourceAsStream resolves against the
      // class's package.
      if (is == null) is = clazz.getResourceAsStream(CONF.substring(1));
      props.load(is);
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (Exception ex) {
        }
      }
    }

    Class.forName("net.sourceforge.jtds.jdbc.Driver");
  }

  private void makeTableDDL(Connection conn, String tname, String dbtype)
      throws Exception {
    DatabaseMetaData dbmd = conn.getMetaData();

    ResultSet tables = dbmd.getTables(null, null, tname, new String[] { "TABLE" });
    if (!tables.next()) {//not exist
      System.out.println("-- No such table: " + tname);
      return;
    }

    StringBuffer sb = new StringBuffer(128);
    String c = "mysql.".equals(dbtype) ? "`" : "\"";

    // Uses the name as the metadata returns it for the following primary key and column queries.
    tname = tables.getString(3).toUpperCase();
    sb.setLength(0);
    sb.append("CREATE TABLE ").append(c).append(tname).append(c).append("(\n");

    //hold primary key
    String pks = "";
    //1约束主键
    ResultSet rs = dbmd.getPrimaryKeys(null, null, tname);
    while (rs.next()) {
      // Each key is stored quoted with a leading comma, e.g. ,"ID","NO"; the first comma is
      // dropped when the PRIMARY KEY clause is written.
      pks += "," + c + rs.getString("COLUMN_NAME") + c;
    }
    rs.close();

    //2列信息
    rs = dbmd.getColumns(null, null, tname, null);
    boolean first = false;
    boolean hasChar64 = !"mssql.".equals(dbtype);
    boolean optNull = "true".equals(props.getProperty(dbtype + "useNull"));

    while (rs.next()) {
      // first turns true after the first column, so each later column is preceded by a comma and
      // newline.
      if (first){
        sb.append(",\n");
      }else
        first = true;

      String colname = rs.getString("COLUMN_NAME").toUpperCase();//列名

      sb.append("\t").append(c).append(colname).append(c).append(" ");

      //2.1数据类型
      String typename = rs.getString("TYPE_NAME").toUpperCase();
      // A key such as oracle.VARCHAR maps the source type; without it the SQL Server type name is
      // kept.
      typename = (String) props.get(dbtype + typename);

      if (typename == null)//已经是大写
        typename = rs.getString("TYPE_NAME").toUpperCase();

      sb.append(typename.toUpperCase());

      //2.2字符串了//数值
      int type = rs.getInt("DATA_TYPE");
      // DATA_TYPE 1, 12, -15 and -9 are java.sql.Types CHAR, VARCHAR, NCHAR and NVARCHAR; 2 and 3 are
      // NUMERIC and DECIMAL.
      boolean isChar = 1 == type || 12 == type || -15 == type || -9 == type;
      if (isChar) {
        sb.append("(");
        int length = rs.getInt("COLUMN_SIZE");
        // Lengths are doubled for every target but mssql and capped at 4000: 50 gives 100 and 3000
        // gives 4000; the long multiply avoids int overflow.
        if (hasChar64) length = (int) Math.min(length * 2L, 4000L);

        sb.append(length);
        sb.append(")");
      }else if(type == 2 || type == 3){
        sb.append("(");
        sb.append(rs.getInt("COLUMN_SIZE"));
        sb.append(',');
        sb.append(rs.getInt("DECIMAL_DIGITS"));
        sb.append(")");
      }

      //2.3默认值
      String def = rs.getString("COLUMN_DEF");//SQLServer中含有括号

      if (def != null) {
        // SQL Server wraps defaults in parentheses, so the outer pair is removed first.
        def = def.substring(1, def.length() - 1);

        // A numeric default such as ((0)) loses parentheses until none remain, giving 0, while one
        // starting with g, as getdate() does, becomes the target's getdate property; a character
        // default without a quote gets quoted.
        if (!isChar) {
          if (def.charAt(0) == 'g') //getdate
            def = props.getProperty(dbtype + "getdate");
          else {//(0)
            while (def.indexOf('(') != -1)
              def = def.substring(1, def.length() - 1);
          }
        } else {
          if (def.indexOf('\'') == -1) def = '\'' + def + '\'';
        }

        sb.append(" DEFAULT ").append(def);
      }

      //2.4可空，非空
      if (!"YES".equals(rs.getString("IS_NULLABLE"))) {
        sb.append(" NOT NULL");
      } else if (optNull && pks.indexOf(colname) == -1) {//不是主键
        sb.append(" NULL");
      }
    }
    rs.close();

    //1.0主键
    if(pks.length() > 1){
      sb.append(",\n\tPRIMARY KEY (");
      sb.append(pks.substring(1)).append(")");
    }

    sb.append("\n);\n");

    System.out.println(sb);

    tables.close();
  }

  private void makeIndexDDL(Connection conn, String tname) throws Exception {
    Set indexs = new HashSet(100,.2f);

    StringBuffer sb = new StringBuffer(128);

    CallableStatement cstmt = null;
    ResultSet rs = null;
    try {
      // The first three result columns are read as index name, description and key list.
      cstmt = conn.prepareCall("sp_helpindex ?");
      cstmt.setString(1, tname);
      rs = cstmt.executeQuery();

      while (rs.next()) {
        String index_name = rs.getString(1).toUpperCase();
        String index_desc = rs.getString(2).toUpperCase();
        String keys = rs.getString(3).toUpperCase();

        //check duplicate index of keys
        String tabKeys = tname + "(" + keys + ")";
        // This check runs before the primary key skip, so an index on the same keys as the primary
        // key is reported as a duplicate and not printed.
        if (indexs.contains(tabKeys)) {
          System.err.println("-- duplicate index on " + tabKeys);
          continue;
        }
        indexs.add(tabKeys);

        if (index_desc.indexOf("PRIMARY KEY") != -1) continue;// not add primary key

        sb.append("create ");//建其他类型索引

        if (index_desc.indexOf("UNIQUE") != -1) sb.append("UNIQUE ");
        // NONCLUSTERED contains CLUSTERED, so it is ruled out first.
        if (index_desc.indexOf("NONCLUSTERED") == -1
            && index_desc.indexOf("CLUSTERED") != -1) sb.append("CLUSTERED ");

        sb.append("index ");
        if(!index_name.startsWith("IX_")) index_name = "IX_" + index_name;

        //索引名最长30,超出时截断并附加超出的长度
        int i = index_name.length() - 30;
        // Names are kept at 30 characters with the overflow count appended: a 35-character name
        // keeps 29 characters plus 5, and a 45-character name keeps 28 plus 15.
        if(i >= 10){//可以截取
          index_name = index_name.substring(0, 28) + i;
        }else if(i > 0)
          index_name = index_name.substring(0, 29) + i;

        sb.append(index_name);
        sb.append(" on ").append(tname);
        sb.append('(');
        // A key written with (-) is turned into desc, e.g. COL(-) becomes COL desc.
        sb.append(keys.replaceAll("\\(-\\)", " desc"));
        sb.append(')');
        sb.append(';').append('\n');

        // The whole statement is uppercased, including the index name and desc.
        System.out.println(sb.toString().toUpperCase());
        sb.setLength(0);
      }
    } finally {
      if (rs != null)
        try {
          rs.close();
        } catch (Exception ex) {
        }
      if (cstmt != null)
        try {
          cstmt.close();
        } catch (Exception ex) {
        }
    }

  }
}
