/*
 * Reads Oracle CLOB columns from a result set into strings and writes strings into CLOB columns of
 * a row locked with SELECT ... FOR UPDATE. Both getClob overloads get the CLOB locator, one by
 * column name and one by position, and pass it to one private reader that drains its character
 * stream. The setClob overload that takes a table and a WHERE clause builds the locking query and
 * hands it to the overload that takes raw SQL. The array overload builds its own query and writes
 * several columns in one transaction. Each write turns auto-commit off so the lock and the writes
 * share one transaction, commits, and switches auto-commit back on in its finally block.
 */
package com.calbedor.infra.util.database;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyException;

import java.io.Reader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.jdbc.driver.OracleResultSet;
import oracle.sql.CLOB;

/**
 * 类功能描述：Oracle CLOB 字段访问接口，包括2方面：
 * 1）增加了读取 CLOB 字段的专门方法，
 * 2）封装了写入 CLOB 字段的方法  
 */

public class COracleCLOB
{
    // 从一个 CLOB 字段中取出指定的字符串内容
    private static String getStringFromClob(CLOB clob) throws Exception
    {
        // A null locator yields null, while a CLOB with no characters yields the empty string
        // because the first read already returns -1.
        if (clob == null)
            return null;
		Reader reader = clob.getCharacterStream();
		char buffer[] = new char[8192];
		int length = -1;
		StringBuffer contents = new StringBuffer();
		// Drains the stream in chunks of at most 8192 chars. Only the first length chars of each
		// read are appended, so stale chars left over from a longer earlier read never get in.
		while ((length = reader.read(buffer)) != -1)
			contents.append(buffer, 0, length);
		reader.close();
		return contents.toString();
    }
    

    /**
     * 读取 CLOB 字段，并以字符串返回
     * @param rs 
     * @param clobClobMethod 是否采用 OracleResultSet.getClob 方法获得 CLOB 对象
     * @param clobField 字段名
     * @return CLOB 字段的内容
     * @exception CMyException
     */
    public static String getClob(ResultSet rs,
                                 boolean clobClobMethod, String clobField)
        throws CMyException
    {
        try
        {
            CLOB clob = null;
            // True reads through the standard getClob and casts the result to the Oracle CLOB
            // class; false uses the Oracle-specific getCLOB. Either way rs must be an
            // OracleResultSet, or the cast throws ClassCastException, which reaches the generic
            // catch below with code 0.
            if (clobClobMethod)
                clob = (CLOB) ((OracleResultSet) rs).getClob(clobField);
            else
                clob = ((OracleResultSet) rs).getCLOB(clobField);
			return getStringFromClob(clob);
        }
        catch (SQLException ex)
        {
            // Driver errors are reported with code 40, and every other failure (cast, stream) with
            // code 0. Both carry the same message and keep the cause.
            throw new CMyException(40,
                I18NMessage.get(COracleCLOB.class,"COracleCLOB.label1","从当前记录集中读取CLOB字段时出错(COracleCLOB.getClob)")
                ,ex);
        }
        catch (Exception ex)
        {
            throw new CMyException(0,
                I18NMessage.get(COracleCLOB.class,"COracleCLOB.label1","从当前记录集中读取CLOB字段时出错(COracleCLOB.getClob)")
                ,ex);
        }
    }


    /**
     * 读取 CLOB 字段，并以字符串返回
     * @param rs 
     * @param clobClobMethod 是否采用 OracleResultSet.getClob 方法获得 CLOB 对象
     * @param colIndex 字段的索引号
     * @return CLOB 字段的内容
     * @exception CMyException
     */
    public static String getClob(ResultSet rs,
                                 boolean clobClobMethod, int colIndex)
        throws CMyException
    {
        try
        {
            CLOB clob = null;
            // Same choice as in the by-name overload, but the column is given by its 1-based
            // index.
            if (clobClobMethod)
                clob = (CLOB) ((OracleResultSet) rs).getClob(colIndex);
            else
                clob = ((OracleResultSet) rs).getCLOB(colIndex);
			return getStringFromClob(clob);
        }
        catch (SQLException ex)
        {
            throw new CMyException(40,
                I18NMessage.get(COracleCLOB.class,"COracleCLOB.label1","从当前记录集中读取CLOB字段时出错(COracleCLOB.getClob)")
                ,ex);
        }
        catch (Exception ex)
        {
            throw new CMyException(0,
                I18NMessage.get(COracleCLOB.class,"COracleCLOB.label1","从当前记录集中读取CLOB字段时出错(COracleCLOB.getClob)")
                ,ex);
        }
    }


    /** 
     * 根据指定的 SQL 语句，以及相关字段名和值，写入 CLOB 字段的内容
     * @param tableName 要操作的表名
     * @param whereStatement WHERE子句（不带WHERE）
     * @param primaryKeyField 主键名
     * @param clobField CLOB 字段名
     * @param clobValue CLOB 字段要写入的值
     * @return 该记录是否存在
     */
    public static boolean setClob(Connection conn, String tableName,
                                  String whereStatement,
                                  String primaryKeyField,
                                  String clobField, String clobValue
                                  )
        throws CMyException
    {
        // An empty name or WHERE clause is rejected with code 10 before any SQL is built. A null
        // argument fails here with NullPointerException, since length() is called on it.
        if (clobField.length() < 1 || tableName.length() < 1 ||
            whereStatement.length() < 1 || primaryKeyField.length() < 1)
            throw new CMyException(10,
                I18NMessage.get(COracleCLOB.class,"COracleCLOB.label2","参数无效(COracleCLOB.setClob)")
                );
        // The pieces are pasted in exactly as given: table T, where ID=5, key ID and field BODY
        // give " select ID,BODY from T where ID=5 for update ".
        StringBuffer buf = new StringBuffer(1024);
	buf.append(" select ").append(primaryKeyField).append(",");
	buf.append(clobField).append(" from ").append(tableName);
	buf.append(" where ").append(whereStatement).append(" for update ");
        return setClob(conn, clobValue, buf.toString(), clobField);
    }


    /** 
     * 根据指定的 SQL 语句，以及相关字段名和值，写入 CLOB 字段的内容
     * @param conn
     * @param clobField CLOB 字段名
     * @param clobValue CLOB 字段要写入的值
     * @param sqlStatement SQL 语句，用来取 CLOB 字段，
     *   注意，语句中的CLOB字段之前必须先访问记录的主标识，如id
     *   
     * @return 是否找到要处理的记录
     */
    public static boolean setClob(Connection conn,String clobValue,
                                  String sqlStatement, String clobField)
        throws CMyException
    {
        // A null value means there is nothing to write, so the method returns true without
        // touching the connection, even if no such row exists.
        if (clobValue == null)
            return true;
        PreparedStatement stat = null;
        ResultSet rs = null;
        try
        {
            // 采用事务处理（以实现对LOB的操作）
            conn.setAutoCommit(false);
            // 生成查询语句并获得记录集
            stat = conn.prepareStatement(sqlStatement);
            rs = stat.executeQuery();
            // When no row matches, the method returns false without writing. The finally block
            // still closes the cursor and statement and turns auto-commit back on.
            if (rs.next() == false)
                // 找不到要处理的记录
                return false;
            // 获得要操作的CLOB
            CLOB clob = ((OracleResultSet) rs).getCLOB(clobField);
            // Writing needs an existing locator, so the column must already hold empty_clob() and
            // not SQL NULL; otherwise this raises code 40.
            if (clob == null) {
            	throw new CMyException(40,
                    I18NMessage.get(COracleCLOB.class,"COracleCLOB.label4","clob对象为空：字段需要初始化为empty_clob()（COracleCLOB.setClob）")
                    );
            }
            clob.truncate(0);
            Writer writer = clob.getCharacterOutputStream();
            
            // Writing through the stream replaces content from the start; the old content is
            // truncated first, so no tail remains when clobValue is shorter.
            writer.write(clobValue);
            writer.close();

            // 关闭游标和语句
            rs.close();
            // Nulling each reference after closing it keeps the finally block from closing it a
            // second time.
            rs = null;
            stat.close();
            stat = null;
            // 使生效
            conn.commit();
        }
        catch (SQLException ex)
        {
            throw new CMyException(40,
                I18NMessage.get(COracleCLOB.class,"COracleCLOB.label5","写入CLOB字段时出错(COracleCLOB.setClob)")
                ,ex);
        }
        catch (Exception ex)
        {
            throw new CMyException(0,
                I18NMessage.get(COracleCLOB.class,"COracleCLOB.label5","写入CLOB字段时出错(COracleCLOB.setClob)")
                ,ex);
        }
        finally
        {
            // Runs on success, on the not-found return and on errors, so auto-commit is switched
            // back on for every path; failures to close or switch are ignored.
            if (rs != null)
                try {
                    rs.close();
                } catch (Exception ignored) {
                }
            if (stat != null)
                try {
                    stat.close();
                } catch (Exception ignored) {
                }
            try {
                conn.setAutoCommit(true);
            } catch (Exception ignored) {
            }
        }
        return true;
    }


    /** 
     * 根据指定的 SQL 语句，以及相关字段名和值，写入多个 CLOB 字段的内容
     * @param conn
     * @param tableName 主表名
     * @param whereStatement WHERE 子句，不带 WHERE
     * @param primaryKeyField 主键名
     * @param clobNameAndValue 字段名及值对，数组结构：clob1 name, clob1 value, clob2 name, clob2 value,...
     * @return 是否找到主表名处理记录
     * @exception CMyException
     */
    public static boolean setClob(Connection conn, String tableName,
                                  String whereStatement,
                                  String primaryKeyField,
                                  String clobNameAndValue[])
        throws CMyException
    {
        // length counts name/value pairs. An empty or odd-length array fails the check: 5 entries
        // give 5/2 = 2 and 2*2 != 5, so code 10 is thrown.
        int length = clobNameAndValue.length / 2;
        String value = null;
        if (length <= 0 || length * 2 != clobNameAndValue.length)
            throw new CMyException(10,
                I18NMessage.get(COracleCLOB.class,"COracleCLOB.label6","CLOB字段名和字段值数组参数无效(COracleCLOB.setClob)")
                );
        // CLOB columns come first, in pair order, and the key comes last, so pair ii sits at
        // column ii+1. For example, {"A","x","B","y"} with key ID gives "select A,B,ID from ..."
        // with A at 1 and B at 2.
        StringBuffer buf = new StringBuffer("select ").append(clobNameAndValue[0]);
        for (int ii = 1; ii < length; ii++)
            buf.append(",").append(clobNameAndValue[ii * 2]);
        buf.append(",").append(primaryKeyField);
        buf.append(" from ").append(tableName);
        buf.append(" where ").append(whereStatement).append(" for update ");
        PreparedStatement stat = null;
        ResultSet rs = null;
        try
        {
            // 采用事务处理（以实现对LOB的操作）
            conn.setAutoCommit(false);
            // 生成查询语句并获得记录集
            stat = conn.prepareStatement(buf.toString());
            rs = stat.executeQuery();
            boolean hasRecord = rs.next();
            if (hasRecord)
            {
                // 把每个字段依次写入
                for (int ii = 0; ii < length; ii++)
                {
                    // A null value skips that pair and leaves its column unchanged; the other
                    // pairs are still written.
                    value = clobNameAndValue[ii * 2 + 1];
                    if (value != null) {
                	    CLOB clob = ((OracleResultSet) rs).getCLOB(ii + 1);
                	    // Each written column is emptied first, so a shorter new value leaves none
                	    // of the old characters behind.
                	    clob.truncate(0);
                	    Writer writer = clob.getCharacterOutputStream();
                        writer.write(value);
                        writer.close();
                	}
                }
            }
            // 关闭游标和语句，使生效
            rs.close();
            rs = null;
            stat.close();
            stat = null;
            // The commit also runs when no row matched, which ends the transaction the FOR UPDATE
            // query opened. The caller learns of the missing row only from the false return.
            conn.commit();
            return hasRecord;
        }
        catch (SQLException ex)
        {
            throw new CMyException(40,
                I18NMessage.get(COracleCLOB.class,"COracleCLOB.label5","写入CLOB字段时出错(COracleCLOB.setClob)")
                ,ex);
        }
        catch (Exception ex)
        {
            throw new CMyException(0,
                I18NMessage.get(COracleCLOB.class,"COracleCLOB.label5","写入CLOB字段时出错(COracleCLOB.setClob)")
                ,ex);
        }
        finally
        {
            if (rs != null)
                try {
                    rs.close();
                } catch (Exception ignored) {
                }
            if (stat != null)
                try {
                    stat.close();
                } catch (Exception ignored) {
                }
            try {
                // After a successful commit there is nothing left to undo. On an error path this
                // discards any columns already written, so a partial multi-column write is not
                // kept.
                conn.rollback();
            } catch (Exception ignored) {
            }
            try {
                conn.setAutoCommit(true);
            } catch (Exception ignored) {
            }
        }
    }

}
