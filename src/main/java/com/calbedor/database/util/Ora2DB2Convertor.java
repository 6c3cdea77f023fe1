/*
 * Converts Oracle SQL script statements to DB2 syntax. It reads the file named by the first
 * argument and prints to stdout, which main points at that name plus ".db2" unless the system
 * property std is "true". main joins trimmed lines into one statement until a line ends in ';' and
 * hands the statement to format, while blank lines and lines starting with '-' are echoed at once.
 * format sends statements not starting with create or alter through the SYSDATE and TO_DATE
 * replacements only. It tokenizes create and alter statements to rewrite Oracle column types, then
 * applies the SYSDATE, ADD_CALL and NOT NULL ENABLE rewrites to the result.
 */
package com.calbedor.database.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 将oracle的建表语句等转为DB2风格
 */
public class Ora2DB2Convertor {
  //privates:
  private static final Pattern SYSDATE = Pattern.compile(
      "sysdate",
      Pattern.CASE_INSENSITIVE);
  /**
   * The reluctant .+? spans from the first to_date( to the first ')' after it, the end of the call.
   */
  private static final Pattern TO_DATE = Pattern.compile(
      "to_date\\s*\\(.+?\\s*\\)",
      Pattern.CASE_INSENSITIVE);
  /**
   * The greedy .+ runs to the last ')' in the statement, so the match covers the whole ADD list,
   * e.g. ADD (X INTEGER ) in ALTER TABLE T ADD (X INTEGER );.
   */
  private static final Pattern ADD_CALL = Pattern.compile(
      "ADD\\s*\\(.+\\s*\\)",
      Pattern.CASE_INSENSITIVE);
  private static final String TYPEMAP_CONF = "/mapping.properties";

  public static void main(String[] args) {
    if(args.length == 0){
      System.out.println("No oracle sql provided.");
      System.exit(1);
    }

    String fname = args[0];
    InputStream in = null;
    InputStreamReader ir = null;
    BufferedReader reader = null;

    try{//输出重定向到文件,失败时忽略
      if (!"true".equals(System.getProperty("std")))
        System.setOut(new PrintStream(new FileOutputStream(fname + ".db2")));
    }catch(Exception ex){
      // When the redirect fails, output stays on the console and the conversion still runs.
      System.out.println("Can't print to file,ingnore."+ex);
    }
    try {
      in = new FileInputStream(fname);
      ir = new InputStreamReader(in);
      reader = new BufferedReader(ir);

      String str = reader.readLine();
      StringBuffer sb = new StringBuffer(128);

      while(str != null){
        str = str.trim();
        if (str.length() != 0 && str.charAt(0) != '-') {//不是空行，不是--注释行，继续
          // The space keeps the last word of one line apart from the first word of the next once
          // the lines are joined.
          sb.append(str).append(' ');
          if(str.charAt(str.length() - 1) == ';'){//语句结束
            System.out.println(format(sb.toString()));
            sb.setLength(0);
          }
        }else{//空行或注释
          // These lines print immediately, so a comment line inside a multi-line statement is
          // written before that statement.
          System.out.println(str);
        }
        str = reader.readLine();
      }

    } catch (Exception e) {
      e.printStackTrace();
    }finally{
      if(in != null) try{in.close();}catch(Exception ex){}
      if(ir != null) try{ir.close();}catch(Exception ex){}
      if(reader != null) try{reader.close();}catch(Exception ex){}
    }
  }

  //private statices:
  private static final String[] ORATYPES = {
    "NUMBER", "VARCHAR", "VARCHAR2", "DATE", "CLOB"
  };

  /**
   * format's switch uses the index into this list as its case label, so reordering ORATYPES
   * changes which conversion each type gets.
   */
  private static final List TYPES = Arrays.asList(ORATYPES);

  //格式化由oracle产生的ddl
  private static String format(String str) {
    //去除头尾空字符，去除制表符
    str = str.trim().replace('\t', ' ');

    // Shorter text cannot start with create, and this check also keeps substring(0, 6) in range.
    if(str.length() < 6 ) return str;

    // Trimming lets "alter " with its trailing space compare equal to "alter".
    String s = str.substring(0, 6).trim().toLowerCase();
    if(!"create".equals(s) && !"alter".equals(s)){//非alter和create语句处理
      s = SYSDATE.matcher(str).replaceAll("current timestamp");
      Matcher m = TO_DATE.matcher(s);
      if(m.find()){
        String todate = m.group();
        // The date is the text between the first two single quotes, so to_date('X','fmt') becomes
        // 'X'; only the first to_date call in the statement is rewritten.
        String date = todate.split("'")[1];//取到日期
        int i = s.indexOf(todate);
        // The whole call, including its final ')', is replaced by the quoted date.
        s = s.substring(0,i) + "'"+date+"'" + s.substring(i+todate.length());
      }
      return s;
    }

    StringBuffer sb = new StringBuffer(128);
    StringBuffer col = new StringBuffer(32);
    char[] cs = str.toCharArray();

    int idx;
    boolean intoLeft = false, finish = false;//finish表示一个小节结束,如逗号,括号等
    char c = 0;
    String type = null;
    int typeidx = -1;
    int len = cs.length;

    // Each pass reads one token into col and leaves idx on the delimiter that ended it, held in c;
    // a token can begin with a delimiter left over from the previous pass, e.g. "(A" after "T (A".
    for(idx = 0; idx < len; idx++){
      c = cs[idx];

      //对定义语句进行解析，对于有的变量区分大小写的情况可能不适用
      while(!finish && ((idx + 1) < len)) {
        col.append(c);
        c = cs[++idx];
        finish = c == ' ' || c == '(' || c == ',' || c == ')' || c == ';';//发现一个小节结束
      }
      finish = false;//还原状态
      // Tokens are uppercased here and in the else branch below, which is why the case-sensitive
      // NOT NULL ENABLE replacement at the end still matches.
      type = col.toString().trim().toUpperCase();
      col.setLength(0);

      typeidx = TYPES.indexOf(type);
      if(typeidx != -1) switch(typeidx){
          // NUMBER with or without a precision is handled here: NUMBER(10) gives DECIMAL(10,0),
          // NUMBER(10,2) gives DECIMAL(10,2), and plain NUMBER gives DECIMAL(38,0).
          case 0://NUMBER(5,0)
            //跳过空格
            intoLeft = c == '(' || c == ',' || c == ')';
            while(!intoLeft && idx < len - 1){
              c =  cs[++idx];
              intoLeft = c != ' ';
            }
            intoLeft = false;

            if(c == '('){
              //try to find ',',or skip over it if it is few precision
              while(!intoLeft && idx < len - 1){
                c = cs[++idx];
                intoLeft = c == ')' || c == ',';
                if(!intoLeft) col.append(c);
              }
              intoLeft = false;

              //get number's precision
              if(c == ','){
                // Integer.parseInt throws NumberFormatException when the precision is not digits,
                // which ends main's reading loop through its catch.
                int precision = Integer.parseInt(col.toString().trim());
                col.setLength(0);

                //try find the second
                while(!intoLeft && idx < len - 1){
                  c = cs[++idx];
                  intoLeft = c == ')';
                  if(!intoLeft) col.append(c);
                }
                intoLeft = false;

                int slen = Integer.parseInt(col.toString().trim());
                col.setLength(0);

                // A nonzero scale keeps DECIMAL(p,s); with scale 0 the precision picks the type,
                // so NUMBER(5,0) gives INTEGER, NUMBER(12,0) gives BIGINT and NUMBER(20,0) gives
                // DECIMAL(20,0).
                if(slen != 0){
                  sb.append("DECIMAL(");
                  sb.append(precision).append(',').append(slen);
                  sb.append(") ");
                  break;
                }
                //若slen为0,precision就是数值的precision了
                if(precision < 10){
                  sb.append("INTEGER ");
                }else if(precision < 19){
                  sb.append("BIGINT ");
                }else{
                  sb.append("DECIMAL(").append(precision);
                  sb.append(",0) ");
                }
                break;
              }
              sb.append("DECIMAL(").append(col);
              sb.append(",0) ");
              break;
            }

            //处理DECIMAL
            sb.append("DECIMAL(38,0) ");

            //c == ','
            if(c == ','){
              // A comma after plain NUMBER is copied; any other character, such as ')' or the N of
              // NOT NULL, is handed back by stepping idx back so the next pass reads it as the
              // start of a token.
              sb.append(c);
              break;
            }
            //';'
            idx--;
            break;

          case 1:
          case 2://VARCHAR,VARCHAR2
            // Copies the delimiter and everything up to the closing ')' unchanged, so VARCHAR2(20)
            // becomes VARCHAR(20) and anything else inside the parentheses is kept.
            sb.append("VARCHAR");
            //复制到')'为止
            while(c != ')'){
              sb.append(c);
              c = cs[++idx];
            }
            sb.append(") ");
            break;

          case 3://DATE
            sb.append("TIMESTAMP");

            //跳过空格
            intoLeft = c == ',' || c == ')';
            while(!intoLeft && idx < len - 1){
              c = cs[++idx];
              intoLeft = c != ' ';
            }
            intoLeft = false;

            // Any other next character, such as the D of DEFAULT, is put back by idx-- for the
            // next pass; a ',' or ')' is appended directly so no space precedes it.
            if(c != ',' && c != ')') {
              sb.append(' ');
              idx--;
              break;
            }
            sb.append(c);
            break;

          case 4://CLOB
            sb.append("CLOB");

            //跳过空格
            intoLeft = c == ',' || c == ')';
            while(!intoLeft && idx < len - 1){
              c = cs[++idx];
              intoLeft = c != ' ';
            }
            intoLeft = false;

            // As for DATE, a following ',' or ')' is appended directly and anything else is
            // re-read by the next pass.
            if(c != ',' && c != ')') {
              sb.append(' ');
              idx--;
              break;
            }
            sb.append(c);
	          break;

          default :
      }else{
        // Tokens that are not Oracle types are copied uppercased, followed by the delimiter that
        // ended them.
        sb.append(type).append(c);
      }
    }

    s = sb.toString();
    s = SYSDATE.matcher(s).replaceAll("current timestamp");
    //处理ADD函数
    Matcher m = ADD_CALL.matcher(s);
    if(m.find()){
      String cord = m.group();//"ADD (CORDCODE VARCHAR,CORDLVL ROWTIME)"
      // Replacing the first '(' with a space and dropping the last character removes the
      // parentheses: ALTER TABLE T ADD (X INTEGER ); becomes ALTER TABLE T ADD  X INTEGER ;.
      String oral = cord.replaceFirst("\\(", " ");

      idx = s.indexOf(cord);
      s = s.substring(0,idx) + oral.substring(0,oral.length() - 1) + s.substring(idx + cord.length());
    }
    //NOT NULL ENABLE转为NOT NULL
    s = s.replaceAll("NOT NULL ENABLE", "NOT NULL");
    return s;
  }
}
