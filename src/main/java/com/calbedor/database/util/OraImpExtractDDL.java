/*
 * Extracts CREATE and ALTER statements from an Oracle imp log, read as UTF-8 from the first
 * argument or a default path, and writes them to that name plus ".sql". Lines accumulate in buf,
 * with a leading "REM  " stripped, until a line that starts another statement. Then buf is
 * flushed: it is cut at PCTFREE and ended with ';', and CREATE TABLE bodies get one column per
 * line.
 */
package com.calbedor.database.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * 从ORACLE的imp文件日志中提取表的ddl
 */
public class OraImpExtractDDL {
  public static void main(String[] args) {
    String fname = "/E:/index.log";
    if(args.length > 0) fname = args[0];
    try{
      System.setOut(new PrintStream(new FileOutputStream(fname+".sql")));
      BufferedReader reader = new BufferedReader(new InputStreamReader(
          new FileInputStream(fname),"UTF-8"));
      String str = reader.readLine();
      StringBuffer buf = new StringBuffer(128);

      int idx = -1;//没有PCTFREE
      while(str != null) {
        str = str.trim();

        //当前的字符串为REM  ...或者是create,若是表或索引的建表语句，则结束
        boolean isNewCreate = str.startsWith("REM  ...") ||
              str.startsWith("REM  CREATE TABLE") ||
              str.startsWith("CREATE ") ||
              str.startsWith("REM  ALTER TABLE");
        if(isNewCreate){//表或索引的建表语句结束时对ddl进行过滤补充
          //1.去除"PCTFREE"以及以后的content
          idx = buf.indexOf("PCTFREE");
          if(idx != -1){
            buf.delete(idx,buf.length());
            ///2.创建表添加换行符
            if(buf.indexOf("CREATE TABLE") != -1){
              // Breaks after the first '(' and before the last ')', then after each ", \"", so "A"
              // NUMBER, "B" DATE puts "B" on its own tab-indented line.
              buf.insert(buf.indexOf("(")+1,"\n\t");
              buf.insert(buf.lastIndexOf(")"),'\n');
              System.out.print(buf.toString().replaceAll(", \"", ", \n\t\""));
            }else
              System.out.print(buf);

            System.out.println(';');
          }else if(buf.length() > 0){
            System.out.println(buf);
          }
          buf.setLength(0);

          // Marker lines containing "..." carry no DDL, so they start an empty buffer.
          if(str.indexOf("...") != -1) str = "";
        }

        //REM  CREATE UNIQUE INDEX "XT_LINK_HIS_PK" ON "XT_LINK_HIS" ("LINKID",
        if(str.startsWith("REM  ")) str = str.substring(5);

        buf.append(str).append(' ');
        str = reader.readLine();
        // At end of file a synthetic marker flushes the last statement; the next pass appends only
        // a space, so the loop then ends.
        if(str == null && buf.toString().trim().length() > 0) str = "REM  ...";
      }
    }catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
