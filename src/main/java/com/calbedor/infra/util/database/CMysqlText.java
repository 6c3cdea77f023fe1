/*
 * Reads and writes long text columns over JDBC, with the same method shapes as CDB2DBCLOB2.
 * Reading takes the column's character stream from the current row and drains it 8192 chars at a
 * time. A missing stream gives null and an empty one gives "". Writing binds each string through
 * setObject as LONGVARCHAR into an UPDATE that is either built from table, column and WHERE text
 * or passed in ready-made. Read errors all get code 40. Write errors get 40 for SQLException and 0
 * for anything else.
 */
package com.calbedor.infra.util.database;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyException;

import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class CMysqlText {
	/**
	 * The buffer is created on the first chunk and sized to it. If the stream ends at once it
	 * stays null and "" is returned, so null comes only from a null stream, which
	 * getCharacterStream gives for SQL NULL.
	 */
	private static String getClob(Reader clb1) throws Exception {
		if (clb1 == null)
			return null;
		StringBuffer resultString = null;
		char[] szBuffer = new char[8192];
		int len = -1;
		while ((len = clb1.read(szBuffer)) != -1) {
			if (resultString == null)
				resultString = new StringBuffer(len);

			resultString.append(szBuffer, 0, len); 
		}
		clb1.close();
		return resultString == null ? "" : resultString.toString();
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
			// Every failure, SQLException included, is wrapped with code 40.
			return getClob(rstSet.getCharacterStream(strColumn));
		} catch (Exception exp) {
			throw new CMyException(40,
					I18NMessage.get(CMysqlText.class, "CMysqlText.label1", "从当前记录集中读取Text字段时出错(CMysqlText.getText)"), exp);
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
			return getClob(rstSet.getCharacterStream(iColumn));
		} catch (Exception exp) {
			throw new CMyException(40,
					I18NMessage.get(CMysqlText.class, "CMysqlText.label1", "从当前记录集中读取Text字段时出错(CMysqlText.getText)"), exp);
		}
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
		// A null value leaves the column unchanged and still reports success.
		if (sValue == null)//清空数据库某字段的值为null时，不做处理
			return true;
		PreparedStatement prpdStmt = null;
		try {
			prpdStmt = conn.prepareStatement(sSQL);
			// The whole string is handed to the driver as LONGVARCHAR in one call, not as a
			// reader. Only placeholder 1 is bound, so it must hold the text value.
			prpdStmt.setObject(1, sValue, Types.LONGVARCHAR);
			prpdStmt.executeUpdate();
			prpdStmt.close();
		} catch (SQLException sqle) {
			throw new CMyException(40,
					I18NMessage.get(CMysqlText.class, "CMysqlText.label2", "写入CLOB字段时出错(CMysqlText.setClob)"), sqle);
		} catch (Exception exp) {
			throw new CMyException(0,
					I18NMessage.get(CMysqlText.class, "CMysqlText.label2", "写入CLOB字段时出错(CMysqlText.setClob)"), exp);
		} finally {
			prpdStmt = null;
		}
		return true;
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
		// Every name and the condition must be non-empty. A null argument throws
		// NullPointerException here instead.
		if (strColumn.length() < 1 || strTableName.length() < 1 || strWhere.length() < 1
				|| strExtraColumn.length() < 1)
			throw new CMyException(10,
					I18NMessage.get(CMysqlText.class, "CMysqlText.label3", "参数无效(CMysqlText.setClob)"));
		// For example, table "T", column "BODY" and where "ID=5" give "UPDATE T SET BODY=? WHERE
		// ID=5", with the parts inserted verbatim.
		String sSQL = "UPDATE " + strTableName + " SET " + strColumn + "=?" + " WHERE " + strWhere;
		return setClob(conn, sValue, sSQL, strColumn);
	}

	/**
	 * 写多个CLOB字段，sValues依次为成对的字段名和字段值
	 */
	public static boolean setClob(Connection conn, String strTableName, String strWhere,
			String strColumn, String[] sValues) throws CMyException {
		// Pairs are name then value. An empty or odd-length array is rejected: length 5 gives
		// valueLength 2, and 2*2 != 5.
		int valueLength = sValues.length / 2;
		if (valueLength <= 0 || valueLength * 2 != sValues.length)
			throw new CMyException(10,
					I18NMessage.get(CMysqlText.class, "CMysqlText.label4", "CLOB字段名和字段值数组参数无效(CMysqlText.setClob)"));
		// The first name goes in before the loop and the later names come from even indexes 2, 4
		// and so on. {"A","x","B","y"} yields "SET A=?,B=?".
		String sSQL = "UPDATE " + strTableName + " SET " + sValues[0] + "=?";
		for (int i = 1; i < valueLength; i++) {
			sSQL = sSQL + "," + sValues[i * 2] + "=?";
		}
		sSQL = sSQL + " WHERE " + strWhere;
		PreparedStatement prpdStmt = null;
		try {
			prpdStmt = conn.prepareStatement(sSQL);
			String sValue;
			for (int i = 0; i < valueLength; i++) {
				sValue = sValues[i * 2 + 1];
				// A null value here becomes "" instead of skipping the column as the single-value
				// write does.
				if (sValue == null)
					sValue = "";
				// The value at index 2i+1 fills placeholder i+1, matching its name's position in
				// the SET list.
				prpdStmt.setObject(i + 1, sValue, Types.LONGVARCHAR);
			}
			prpdStmt.executeUpdate();
			prpdStmt.close();
		} catch (SQLException sqle) {
			throw new CMyException(40,
					I18NMessage.get(CMysqlText.class, "CMysqlText.label2", "写入CLOB字段时出错(CMysqlText.setClob)"), sqle);
		} catch (Exception exp) {
			throw new CMyException(0,
					I18NMessage.get(CMysqlText.class, "CMysqlText.label5", "写入CLOB字段时出错2(CMysqlText.setClob)"), exp);
		} finally {
			prpdStmt = null;
		}
		// Every path that does not throw returns true.
		return true;
	}
}
