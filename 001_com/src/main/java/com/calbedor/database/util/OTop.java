/*
 * Prints the most resource-heavy statements in the Oracle shared SQL area, each followed by its
 * execution plan. Arguments give the account, password and host:port:sid, or "-f" and a properties
 * file, then an optional sort choice and row count. The sort column is inserted into the statement
 * text, and the top rows are fetched. For each row its address, hash value and child number select
 * the plan tree from v$sql_plan, and a reused Plan object gathers one Row per plan line. Each Plan
 * is reset per statement and appended to the output buffer.
 */
package com.calbedor.database.util;

import com.calbedor.infra.util.store.FileService;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

/**
 * 命令行工具，连接到数据库动态性能表中查询出最消耗资源的SQL语句执行计划。<p>
 * 目标数据库需要访问权限，有：v$sql,v$sql_plan权限
 */
public class OTop {
  private static final String SQL = "select sql_text ," +
                                    "rawtohex(address)," +
                                    "hash_value,child_number" +
                                    " from v$sql s " +
                                    "order by #topby# desc nulls last";
  /**
   * Walks the plan tree from its root (id 0), indenting each operation by two spaces per level;
   * the root row shows the cost in place of an object name.
   */
  private static final String SQL_PLAN = "select lpad(' ', 2*(level-1))||operation, " +
                                         "options ," +
                                         "decode(to_char(id), '0', 'Cost='||nvl(to_char(position), 'n/a'), object_name) ," +
                                         "cost,optimizer " +
                                         "from v$sql_plan sqlplan " +
                                         "start with address = hextoraw(?) and hash_value=? and child_number=? and id = 0 " +
                                         "connect by prior id = sqlplan.parent_id and prior sqlplan.address = sqlplan.address and prior sqlplan.hash_value = sqlplan.hash_value and prior sqlplan.child_number = sqlplan.child_number";
  /**
   * Sort expressions picked by the 1-based fourth argument; the last divides by rows processed
   * after replacing 0 with 1, so statements with no rows still sort.
   */
  private static final String[] TOPBYS = new String[] {"buffer_gets", "disk_reads", "cpu_time", "executions", "buffer_gets/nvl(replace(rows_processed,0,1),1)"};

  public static void main(String args[]) {
    // The check comes before "-f" handling, so file mode still needs at least three arguments.
    if(args.length < 3) {
      System.out.println("Usage:");
      System.out.println("\t1. UserName, account can access v$sql etc.");
      System.out.println("\t2. Password, password of account.");
      System.out.println("\t3. Link url,host:port:sid");
      System.out.println("\t4. OTop,order by(optional,default=1)");
      System.out.println("\t  1=buffer_gets");
      System.out.println("\t  2=disk_reads");
      System.out.println("\t  3=cpu_time");
      System.out.println("\t  4=executions");
      System.out.println("\t  5=buffer_gets/rows_processed");
      System.out.println("\t5. Lines Count(optional ,default=20)");
      System.exit(1);
    }
    String user = args[0];
    String passwd = args[1];
    String url = "jdbc:oracle:thin:@" + args[2];
    
    // With "-f", the second argument names a properties file whose user, passwd and url replace
    // the values taken from the arguments; the url is used as given, with no prefix added.
    if ("-f".equals(args[0])) {
      Properties props = new Properties();
      InputStream ins = null;
      try {
        ins = new FileService(args[1]).getInputStream();
        props.load(ins);
        user = props.getProperty("user");
        passwd = props.getProperty("passwd");
        url = props.getProperty("url");
      } catch (Exception ex) {
        ex.printStackTrace();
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
    }
    
    
    int topn = 20;
    int ix = 0;
    if(args.length > 3) {
      try{
        // Example: "3" gives index 2, cpu_time; non-numeric or out-of-range values fall back to
        // index 0, buffer_gets.
        ix = Integer.parseInt(args[3]) - 1;
      }catch(Exception e){
      }
      if(ix < 0 || ix >= TOPBYS.length){
        ix = 0;
      }
    }
    if(args.length > 4) {
      try{
        topn = Integer.parseInt(args[4]);
      }catch(Exception e){
      }
      // A negative count falls back to 20, while 0 is kept, and then the loop below prints
      // nothing.
      if(topn < 0) {
        topn = 20;
      }
    }
    
    String topby = TOPBYS[ix];
    // The chosen expression is pasted into the statement text, since ORDER BY columns cannot be
    // bound as parameters.
    String sql = SQL.replaceAll("#topby#", topby);

    Connection conn = null;
    Statement stmt = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    ResultSet temprs = null;
    try {
      Class.forName("oracle.jdbc.driver.OracleDriver");
      conn = DriverManager.getConnection(url, user, passwd);

      stmt = conn.createStatement();
      stmt.setFetchSize(topn);
      // Both the row limit and the count check in the loop cap the output at topn statements.
      stmt.setMaxRows(topn);
      rs = stmt.executeQuery(sql);

      String sqlstmt = null;
      String addr = null;
      long hash = 0L;
      long childNumber = 0L;
      StringBuffer buff = new StringBuffer(128);
      Plan plan = new Plan();
      Row row = null;
      int count = 0;
      
      pstmt = conn.prepareStatement(SQL_PLAN);
      while (rs.next() && count < topn) {
        count ++;
        // ix is reused here as a column cursor, which works because the sort choice was already
        // read from it above.
        ix = 1;
        plan.reset();
        // sql
        sqlstmt = rs.getString(ix++);
        buff.append(sqlstmt);
        buff.append('\n');
        
        //plan
        buff.append("\n---- execute plan ----\n");
        addr = rs.getString(ix++);
        hash = rs.getLong(ix++);
        childNumber = rs.getLong(ix++);
        // Binds address (hex text), hash value and child number in the placeholder order of
        // SQL_PLAN.
        pstmt.setString(1, addr);
        pstmt.setLong(2, hash);
        pstmt.setLong(3, childNumber);
        
        temprs = pstmt.executeQuery();
        while(temprs.next()) {
          ix = 1;
          // Each Row gets the plan query's five columns in select order: operation, options,
          // object or cost text, cost and optimizer.
          row = new Row(temprs.getString(ix ++),temprs.getString(ix ++),
                        temprs.getString(ix ++),temprs.getString(ix ++),
                        temprs.getString(ix ++));
          plan.addRow(row);
        }
        temprs.close();
        buff.append(plan);
        buff.append('\n');
        System.out.println(buff);
        // Clearing the buffer keeps each printed block limited to one statement and its plan.
        buff.setLength(0);
      }

    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      // release related database objects
      if (temprs != null) {
        try {
          temprs.close();
        } catch (Exception ex) {
        }
        temprs = null;
      }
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
      if (pstmt != null) {
        try {
          pstmt.close();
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
