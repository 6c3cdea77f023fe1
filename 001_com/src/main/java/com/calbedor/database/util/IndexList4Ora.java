/*
 * Lists every index column of the connected Oracle user as aligned text rows, ordered by table,
 * index and column position from USER_IND_COLUMNS. Connection values come from a properties file
 * when the first argument is "-f", or else from the account, password and host part of a
 * thin-driver URL given as three arguments. The output loop keeps the previous table and index
 * names so repeated values print as "..", and a pad counter shared by both columns right-aligns
 * names in a 30-character field.
 */
package com.calbedor.database.util;

import com.calbedor.infra.util.store.FileService;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

/**
 * 输出当前ORACLE用户下各表的索引信息，每个索引列占一行：表名、索引名、列名，
 * 列名后以(+)表示升序，(-)表示降序；与上一行相同的表名或索引名以".."代替。<p>
 * 命令行参数：第一个参数为"-f"时，第二个参数为连接参数文件路径，文件中需包含 user , passwd , url 三个键值对。<p>
 * 否则依次为连接账号、连接密码以及"HOST:SID"或"HOST:PORT:SID"，
 * 最终构造成数据库URL，如：jdbc:oracle:thin:@host:port:sid。
 */
public class IndexList4Ora {

  public static void main(String[] args) {
    String user = null;
    String pwd = null;
    String url = null;

    // Either way, at least one argument is required, because args[0] is read without a length
    // check.
    if ("-f".equals(args[0])) {
      Properties props = new Properties();
      InputStream ins = null;
      try {
        ins = new FileService(args[1]).getInputStream();
        props.load(ins);
        user = props.getProperty("user");
        pwd = props.getProperty("passwd");
        // In file mode the url value is used as given, with no "jdbc:oracle:thin:@" prefix added.
        url = props.getProperty("url");
      } catch (Exception ex) {
        ex.printStackTrace();
        // A file that cannot be read ends the program with status -1 before any connection is
        // tried.
        System.exit(-1);
      } finally {
        if (ins != null) {
          try {
            ins.close();
          } catch (Exception ex) {
          }
        }
        props.clear();
      }
    } else {
      user = args[0];
      pwd = args[1];
      url = "jdbc:oracle:thin:@" + args[2];
    }
    String driver = "oracle.jdbc.driver.OracleDriver";
    String sql = "select TABLE_NAME,INDEX_NAME,COLUMN_NAME,DESCEND from USER_IND_COLUMNS order by TABLE_NAME asc,INDEX_NAME asc,COLUMN_POSITION asc";
    
    Connection conn = null;
    Statement stmt = null;
    ResultSet rs = null;
    try {
      Class.forName(driver);
      conn = DriverManager.getConnection(url, user, pwd);
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      String tableName = null;
      String indexName = null;
      String lastTab = null;
      String lastInd = null;
      StringBuffer buff = new StringBuffer(64);
      int LEN = 30;
      int count = 0;
      // 初始化空格
      for(count = 0 ;count < LEN-2; count ++) {
        buff.append(' ');
      }
      count = 0;
      // Twenty-eight spaces, so that space plus ".." fills the same 30 columns as a padded name.
      String space = buff.toString();
      buff.setLength(0);

      while (rs.next()) {
        // Table Name
        tableName = rs.getString(1);
        if (!tableName.equals(lastTab)) {
          lastTab = tableName;
          // fill space
          for (; count < LEN - tableName.length(); count++) {
            buff.append(' ');
          }
          // count is shared with the index-name padding, so it has to be reset to zero after each
          // use.
          count = 0;
          buff.append(tableName);
        } else {
          buff.append(space).append("..");
        }
        buff.append("\t");
        // Index Name
        indexName = rs.getString(2);
        // The index name is compared only with the previous row, not per table, so a matching name
        // right after a table change still prints "..".
        if (!indexName.equals(lastInd)) {
          lastInd = indexName;
          // fill space
          for (; count < LEN - indexName.length(); count++) {
            buff.append(' ');
          }
          count = 0;
          buff.append(indexName);
        } else {
          buff.append(space).append("..");
        }
        buff.append("\t");
        buff.append(rs.getString(3));
        // Only the exact value "DESC" is marked "(-)"; any other value, null included, prints
        // "(+)".
        if("DESC".equals(rs.getString(4))) {
          buff.append("(-)");
        }else {
          buff.append("(+)");
        }
        System.out.println(buff);
        buff.setLength(0);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      // release related database objects
      if (rs != null) {
        try {
          rs.close();
        } catch (Exception ex) {
        }
        rs = null;
      }
      if (stmt != null) {
        try {
          stmt.close();
        } catch (Exception ex) {
        }
      }
      if (conn != null) {
        try {
          conn.close();
        } catch (Exception ex) {
        }
      }
    }
  }
}
