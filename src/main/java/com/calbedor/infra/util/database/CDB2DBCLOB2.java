/*
 * Copies text between Java strings and CLOB columns over JDBC. Reading takes the Clob from the
 * current row of a ResultSet and drains its character stream into a string; a SQL NULL column
 * yields null. Writing either builds an UPDATE from table, column and WHERE text or takes a ready
 * statement, then binds each value as a character stream sized to the string's length. Errors
 * raised while reading or writing come back as CMyException with a localized message: code 40
 * wraps a SQLException and code 0 wraps anything else. The class keeps no state, and the caller
 * owns the connection and any transaction.
 */
package com.calbedor.infra.util.database;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyException;

import java.io.CharArrayReader;
import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CDB2DBCLOB2 {
	/**
	 * Reads up to 8192 chars per call until the stream ends. A null Clob, which JDBC returns for a
	 * SQL NULL column, gives null, and an empty Clob gives "".
	 */
	private static String getStringFromClob(Clob clb1) throws Exception {
		if (clb1 == null)
			return null;
		Reader rdr = clb1.getCharacterStream();
		char[] szBuffer = new char[8192];
		int len = -1;
		StringBuffer resultString = new StringBuffer();
		// read reports how many chars it filled this time, which can be fewer than 8192, so only
		// the first len are appended; -1 marks the end.
		while ((len = rdr.read(szBuffer)) != -1)
			resultString.append(szBuffer, 0, len); 
		rdr.close();
		return resultString.toString();
	}

	/**
	 * 从数据集中获取CLOB字段内容（字段名）
	 * @param rstSet 数据集
	 * @param strColumn CLOB字段名
	 * @return String CLOB字段内容
	 * @throws CMyException
	 */
	public static String getClob(ResultSet rstSet, String strColumn) throws CMyException {
		try {
			// The driver resolves the column by name. An IOException raised while draining the
			// stream is not a SQLException, so it reaches the second catch and gets code 0.
			return getStringFromClob(rstSet.getClob(strColumn));
		}
		catch (SQLException sqle) {
			throw new CMyException(40,
					I18NMessage.get(CDB2DBCLOB2.class, "CDB2DBCLOB2.label1", "\u4ece\u5f53\u524d\u8bb0\u5f55\u96c6\u4e2d\u8bfb\u53d6CLOB\u5b57\u6bb5\u65f6\u51fa\u9519(CDB2DBCLOB.getClob)")+"", sqle);
		}
		catch (Exception exp) {
			throw new CMyException(0,
					I18NMessage.get(CDB2DBCLOB2.class, "CDB2DBCLOB2.label1", "\u4ece\u5f53\u524d\u8bb0\u5f55\u96c6\u4e2d\u8bfb\u53d6CLOB\u5b57\u6bb5\u65f6\u51fa\u9519(CDB2DBCLOB.getClob)"), exp);
		}
	}

	/**
	 * 从数据集中获取CLOB字段内容（索引）
	 * @param rstSet 数据集
	 * @param iColumn CLOB字段索引
	 * @return String CLOB字段内容
	 * @throws CMyException
	 */
	public static String getClob(ResultSet rstSet, int iColumn) throws CMyException {
		try {
			// iColumn follows JDBC numbering, which starts at 1.
			return getStringFromClob(rstSet.getClob(iColumn));
		}
		catch (SQLException sqle) {
			throw new CMyException(40,
					I18NMessage.get(CDB2DBCLOB2.class, "CDB2DBCLOB2.label2", "\u4ece\u5f53\u524d\u8bb0\u5f55\u96c6\u4e2d\u8bfb\u53d6CLOB\u5b57\u6bb5\u65f6\u51fa\u9519(CDB2DBCLOB2.getClob)")+"", sqle);
		}
		catch (Exception exp) {
			throw new CMyException(0,
					I18NMessage.get(CDB2DBCLOB2.class, "CDB2DBCLOB2.label2", "\u4ece\u5f53\u524d\u8bb0\u5f55\u96c6\u4e2d\u8bfb\u53d6CLOB\u5b57\u6bb5\u65f6\u51fa\u9519(CDB2DBCLOB2.getClob)"), exp);
		}
	}

	/**
	 * 写一个CLOB字段
	 * @param conn 数据库连接
	 * @param strTableName 表名称
	 * @param strWhere 更新条件
	 * @param strExtraColumn 附加字段名（仅校验非空）
	 * @param strColumn CLOB字段名
	 * @param sValue CLOB字段中待写入的值
	 * @return 是否写入成功
	 * @throws CMyException
	 */
	public static boolean setClob(Connection conn, String strTableName, String strWhere,
			String strExtraColumn, String strColumn, String sValue) throws CMyException {
		// Every name and the WHERE text must be non-empty. A null argument fails here with
		// NullPointerException rather than CMyException.
		if (strColumn.length() < 1 || strTableName.length() < 1 || strWhere.length() < 1
				|| strExtraColumn.length() < 1)
			throw new CMyException(10,
					I18NMessage.get(CDB2DBCLOB2.class, "CDB2DBCLOB2.label3", "\u53c2\u6570\u65e0\u6548(CDB2DBCLOB.setClob)"));
		// For example, table "T", column "BODY" and where "ID=5" give "UPDATE T SET BODY=? WHERE
		// ID=5". Names and the condition are inserted verbatim, so they must already be valid SQL
		// for this database.
		String sSQL = "UPDATE " + strTableName + " SET " + strColumn + "=?" + " WHERE " + strWhere;
		return setClob(conn, sValue, sSQL, strColumn);
	}

	/**
	 * 写CLOB字段
	 * @param conn 数据库连接
	 * @param sValue CLOB字段中待写入的值
	 * @param sSQL UPDATE的SQL语句，例如：update <表名> set logo=? where id=?，这里logo是CLOB字段，对应SQL中的第一个问号
	 * @param strColumn CLOB字段名
	 * @return 是否写入成功
	 * @throws CMyException
	 */
	public static boolean setClob(Connection conn, String sValue, String sSQL, String strColumn)
			throws CMyException {
		// A null value leaves the column as it is and still reports success. Pass "" to store
		// empty text.
		if (sValue == null)//清空数据库某字段的值为null时，不做处理
			return true;
		PreparedStatement prpdStmt = null;
		try {
			// Only placeholder 1 is bound, so it must be the CLOB value and the rest of the
			// statement must be literal.
			prpdStmt = conn.prepareStatement(sSQL);
			CharArrayReader clobIs = new CharArrayReader(sValue.toCharArray());
			// The length argument is the string's char count, which is exactly what the
			// CharArrayReader will supply.
			prpdStmt.setCharacterStream(1, clobIs, sValue.length());
			prpdStmt.executeUpdate();
			prpdStmt.close();
		}
		catch (SQLException sqle) {
			throw new CMyException(40,
					I18NMessage.get(CDB2DBCLOB2.class, "CDB2DBCLOB2.label4", "\u5199\u5165CLOB\u5b57\u6bb5\u65f6\u51fa\u9519(CDB2DBCLOB.setClob)")+"", sqle);
		}
		catch (Exception exp) {
			throw new CMyException(0,
					I18NMessage.get(CDB2DBCLOB2.class, "CDB2DBCLOB2.label4", "\u5199\u5165CLOB\u5b57\u6bb5\u65f6\u51fa\u9519(CDB2DBCLOB.setClob)"), exp);
		}
		finally {
			prpdStmt = null;
		}
		// Every path that does not throw returns true.
		return true;
	}

	/**
	 * 写多个CLOB字段，sValues依次为成对的字段名和字段值
	 */
	public static boolean setClob(Connection conn, String strTableName, String strWhere,
			String strColumn, String[] sValues) throws CMyException {
		// sValues alternates name and value, so {"A","x","B","y"} gives valueLength 2. An empty or
		// odd-length array is rejected: length 3 gives valueLength 1, and 1*2 != 3.
		int valueLength = sValues.length / 2;
		if (valueLength <= 0 || valueLength * 2 != sValues.length)
			throw new CMyException(10,
					I18NMessage.get(CDB2DBCLOB2.class, "CDB2DBCLOB2.label5", "CLOB\u5b57\u6bb5\u540d\u548c\u5b57\u6bb5\u503c\u6570\u7ec4\u53c2\u6570\u65e0\u6548(CDB2DBCLOB.setClob)"));
		// Names sit at even indexes. The first name is written before the loop, so the loop starts
		// at pair 1, and the example builds "UPDATE T SET A=?,B=? WHERE ...".
		String sSQL = "UPDATE " + strTableName + " SET " + sValues[0] + "=?";
		for (int i = 1; i < valueLength; i++) {
			sSQL = sSQL + "," + sValues[i * 2] + "=?";
		}
		sSQL = sSQL + " WHERE " + strWhere;
		PreparedStatement prpdStmt = null;
		try {
			prpdStmt = conn.prepareStatement(sSQL);
			String sValue;
			CharArrayReader clobIs;
			// The value of pair i sits at index 2i+1 and binds to placeholder i+1, in the same
			// order as the SET list. Unlike the single-value write, a null value here is stored as
			// "" rather than skipped.
			for (int i = 0; i < valueLength; i++) {
				sValue = sValues[i * 2 + 1];
				if (sValue == null)
					sValue = "";
				clobIs = new CharArrayReader(sValue.toCharArray());
				prpdStmt.setCharacterStream(i + 1, clobIs, sValue.length());
			}
			// All pairs are written by this one UPDATE.
			prpdStmt.executeUpdate();
			prpdStmt.close();
		}
		catch (SQLException sqle) {
			throw new CMyException(40,
					I18NMessage.get(CDB2DBCLOB2.class, "CDB2DBCLOB2.label4", "\u5199\u5165CLOB\u5b57\u6bb5\u65f6\u51fa\u9519(CDB2DBCLOB.setClob)")+"", sqle);
		}
		catch (Exception exp) {
			throw new CMyException(0,
					I18NMessage.get(CDB2DBCLOB2.class, "CDB2DBCLOB2.label6", "\u5199\u5165CLOB\u5b57\u6bb5\u65f6\u51fa\u95192(CDB2DBCLOB.setClob)"), exp);
		}
		finally {
			prpdStmt = null;
		}
		return true;
	}
}
