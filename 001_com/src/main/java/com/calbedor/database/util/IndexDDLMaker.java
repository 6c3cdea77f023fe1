/*
 * Writes CREATE INDEX statements for SQL Server user tables, reading settings the same way as the
 * table DDL tool: a classpath "/database.properties" or the file named in the first argument. A
 * second argument redirects standard output to that file in append mode, and the finally block
 * restores the original stream. Tables are selected from sysobjects by a name pattern, and each
 * table's indexes come from sp_helpindex through one reused callable statement. A shared set of
 * table-plus-key strings suppresses repeats across the whole run.
 */
package com.calbedor.database.util;

import com.calbedor.infra.util.store.FileService;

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
 * 创建索引的DDL生成工具。从SQLServer数据库中读取索引信息并输出建索引语句。
 */
public class IndexDDLMaker {

  private static final String DB_CONF = "/database.properties";

  public static void main(String[] args) {
    PrintStream oldOut = System.out;

    try {
      InputStream ins = null;
      if (args.length == 0) {
        Class clazz = IndexDDLMaker.class;
        ins = clazz.getResourceAsStream(DB_CONF);
        if (ins == null) {
          ins = clazz.getResourceAsStream(DB_CONF.substring(1));
        }
      } else {
        ins = new FileService(args[0]).getInputStream();
      }
      
      // 是否将SQL语句保存到文件中
      if(args.length > 1) {
        try {
          // If the file cannot be opened, the failure is ignored and output stays on the console.
          System.setOut(new PrintStream(new FileOutputStream(args[1], true)));
        }catch(Exception ex) {
        }
      }
      
      Properties props = new Properties();
      try {
        props.load(ins);
      } finally {
        if (ins != null) {
          try {
            ins.close();
          } catch (Exception ex) {
          }
        }
      }

      String user = props.getProperty("sql.dbuser");
      String pwd = props.getProperty("sql.dbpwd");
      String url = props.getProperty("sql.dburl");
      String driver = props.getProperty("sql.dbdriver");
      Class.forName(driver);
      Connection conn = DriverManager.getConnection(url, user, pwd);

      // 查询表名的SQL。这里查询出来的表需要添加索引
      String sql = "select name"
        + " from sysobjects "
        + " where upper(name) like '%WCM%' and xtype='U'"
        + " order by name asc";
      String tableNamePattern = props.getProperty("sql.tableNamePattern");
      if(tableNamePattern != null) {
        // The configured pattern replaces WCM inside '%…%', so "abc" turns the filter into
        // upper(name) like '%ABC%'.
        sql = sql.replaceAll("WCM",tableNamePattern.toUpperCase());
      }
      Statement stmt = conn.createStatement();
      ResultSet rs = stmt.executeQuery(sql);
      CallableStatement callableStmt = conn.prepareCall("sp_helpindex ?");
      
      ResultSet temprs = null;
      String tableName = null;
      String indexName = null;
      String indexDesc = null;
      String indexKeys = null;
      String entryKey = null;
      // Keys look like TABLE(COL1, COL2), so two indexes on the same table with the same key list
      // produce only one statement.
      Set indexSet = new HashSet(100, 0.2f);
      StringBuffer buff = new StringBuffer(128);
      
      while(rs.next()) {
        tableName = rs.getString(1).toUpperCase();
        callableStmt.setString(1, tableName);
        try {
          temprs = callableStmt.executeQuery();
        } catch(Exception ex) {
          // A table for which sp_helpindex fails, for example one without indexes, is skipped and
          // the loop continues with the next table.
          continue;
        }
        while(temprs.next()) {
          indexName = temprs.getString(1).toUpperCase();
          indexDesc = temprs.getString(2).toUpperCase();
          indexKeys = temprs.getString(3).toUpperCase();
          entryKey = tableName + "(" + indexKeys + ")";
          // 排除掉重复的索引
          if(indexSet.contains(entryKey)) {
            continue;
          }
          else {
            // The key is recorded before the primary key check, so a primary key's column list
            // also suppresses a later index with the same columns.
            indexSet.add(entryKey);
          }
          // 排除掉主键索引
          if(indexDesc.indexOf("PRIMARY KEY") != -1) continue;
          
          buff.setLength(0);
          buff.append("create ");
          // unique
          if(indexDesc.indexOf("UNIQUE") != -1) {
            buff.append("UNIQUE ");
          }
          // clustered or nonclustered
          if(indexDesc.indexOf("NONCLUSTERED") != -1) {
          }
          else if(indexDesc.indexOf("CLUSTERED") != -1) {
            buff.append("CLUSTERED ");
          }
          buff.append("index ");
          if(!indexName.startsWith("IX_")) {
            indexName = "IX_" + indexName;
          }
          // Names are limited to 30 characters: a 35-character name (dif 5) keeps 29 characters
          // plus "5", and a 45-character name (dif 15) keeps 28 characters plus "15".
          int dif = indexName.length() - 30;
          if(dif >= 10) {
            indexName = indexName.substring(0, 28) + dif;
          }
          else if(dif > 0) {
            indexName = indexName.substring(0, 29) + dif;
          }
          buff.append(indexName);
          
          buff.append(" on ").append(tableName);
          buff.append('(');
          // Descending key columns are reported with a "(-)" suffix, which is turned into " desc"
          // for the statement.
          indexKeys = indexKeys.replaceAll("\\(-\\)", " desc");
          buff.append(indexKeys);
          buff.append(')');
          buff.append(';');
          buff.append('\n');
          
          // The whole statement, including the key list, is upper-cased before printing.
          System.out.println(buff.toString().toUpperCase());
        }
        temprs.close();
      }
      rs.close();
      stmt.close();
      callableStmt.close();
      conn.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }finally {
      try {
        System.setOut(oldOut);
      }catch(Exception e) {
      }
    }
  }

}
