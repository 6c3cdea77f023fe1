/*
 * Reads and writes CLOB columns for the DB2 app JDBC driver: reads cast to the driver's
 * DB2ResultSet and DB2Clob types and stream the text through a Reader, and writes bind each value
 * with setCharacterStream. UPDATE statements are built from caller-supplied table, column and
 * WHERE text, with values bound as parameters. Errors are wrapped in CMyException with code 40 for
 * SQLException and 0 otherwise.
 */
package com.calbedor.infra.util.database;

import COM.ibm.db2.jdbc.app.DB2Clob;
import COM.ibm.db2.jdbc.app.DB2ResultSet;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyException;

import java.io.CharArrayReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CDB2DBCLOB {

	private static String getStringFromClob(COM.ibm.db2.jdbc.app.DB2Clob clob)
			throws Exception {

		if (clob == null) {
			return null;
		} else {
			// Reads in chunks of up to 8192 chars; a 20000-char value takes reads of 8192, 8192
			// and 3616 before -1 ends the loop, and an empty CLOB yields "".
			Reader reader = clob.getCharacterStream();
			char[] tempChar = new char[8192];
			int l = -1;
			StringBuffer valueBlock = new StringBuffer();
			while ((l = reader.read(tempChar)) != -1) {
				valueBlock.append(tempChar, 0, l);
			}
			reader.close();
			return valueBlock.toString();
		}
	}

	public static String getClob(ResultSet rset, String sColumnName)
			throws CMyException {

		try {
			DB2Clob f = null;
			// The casts need a result set from the DB2 app driver; any other ResultSet raises
			// ClassCastException, which the generic catch turns into CMyException code 0.
			f = (DB2Clob) ((DB2ResultSet) rset).getClob(sColumnName);

			return getStringFromClob(f);
		} catch (SQLException sqlEx) {

			throw new CMyException(
					40,
					I18NMessage.get(CDB2DBCLOB.class, "CDB2DBCLOB.label1",
							"从当前记录集中读取CLOB字段时出错(CDB2DBCLOB.getClob)"),
					sqlEx);
		} catch (Exception e) {

			throw new CMyException(0,
				I18NMessage.get(CDB2DBCLOB.class, "CDB2DBCLOB.label1",
						"从当前记录集中读取CLOB字段时出错(CDB2DBCLOB.getClob)"), e);
		}
	}

	public static String getClob(ResultSet rset, int nColumnIndex)
			throws CMyException {

		try {

			DB2Clob f = null;
			f = (DB2Clob) ((DB2ResultSet) rset).getClob(nColumnIndex);

			return getStringFromClob(f);
		} catch (SQLException sqlEx) {

			throw new CMyException(
					40,
					I18NMessage.get(CDB2DBCLOB.class, "CDB2DBCLOB.label1",
							"从当前记录集中读取CLOB字段时出错(CDB2DBCLOB.getClob)"),
					sqlEx);
		} catch (Exception e) {

			throw new CMyException(0,
				I18NMessage.get(CDB2DBCLOB.class, "CDB2DBCLOB.label1",
						"从当前记录集中读取CLOB字段时出错(CDB2DBCLOB.getClob)"), e);
		}
	}

	public static boolean setClob(Connection conn, String sTableName,
			String sWhere, String sNullValue, String sColumnName, String sValue)
			throws CMyException {

		// sNullValue must be non-empty but is not used in the statement; the WHERE clause is
		// concatenated as given.
		if ((sColumnName.length() < 1) || (sTableName.length() < 1)
				|| (sWhere.length() < 1) || (sNullValue.length() < 1))

			throw new CMyException(10,
				I18NMessage.get(CDB2DBCLOB.class, "CDB2DBCLOB.label2",
						"参数无效(CDB2DBCLOB.setClob)"));
		else
			return setClob(conn, sValue, "UPDATE " + sTableName + " SET "
					+ sColumnName + "=? WHERE " + sWhere, sColumnName);
	}

	public static boolean setClob(Connection conn, String sValue, String sql,
			String sColumnName) throws CMyException {

		// A null value skips the update and reports success.
		if (sValue == null)
		// 如果Clob字段值为null,则不写入.
			return true;

		{
			try {

				PreparedStatement psmt = conn.prepareStatement(sql);
				// The length passed is sValue.length() in chars, matching the CharArrayReader
				// built over the same characters.
				psmt.setCharacterStream(1, new CharArrayReader(sValue
						.toCharArray()), sValue.length());
				psmt.executeUpdate();
				psmt.close();

				return true;
			} catch (SQLException sqlEx) {

				throw new CMyException(
						40,
						I18NMessage.get(CDB2DBCLOB.class, "CDB2DBCLOB.label4",
								"写入CLOB字段时出错(CDB2DBCLOB.setClob)"), sqlEx);
			} catch (Exception e) {

				throw new CMyException(0,
					I18NMessage.get(CDB2DBCLOB.class, "CDB2DBCLOB.label4",
							"写入CLOB字段时出错(CDB2DBCLOB.setClob)"), e);
			}
		}
	}

	// 表名，查询条件，空条件，欲修改的字段名,欲修改的字段Clob值
	public static boolean setClob(Connection conn, String sTableName,
			String sWhere, String sNullValue, String[] szColValues)
			throws CMyException {

		int nColCount = szColValues.length / 2;
		// Needs an even, non-zero count of name/value entries; a length of 3 gives nColCount 1 and
		// 2 != 3, so it throws. The block below has no else and runs only because the throw leaves
		// the method otherwise.
		if ((nColCount <= 0) || ((nColCount * 2) != szColValues.length))
			throw new CMyException(10,
				I18NMessage.get(CDB2DBCLOB.class, "CDB2DBCLOB.label5",
						"CLOB字段名和字段值数组参数无效(CDB2DBCLOB.setClob)"));
		{
			PreparedStatement psmt = null;
			String sql = "UPDATE " + sTableName + " SET " + szColValues[0]
					+ "=?";
			for (int i = 1; i < nColCount; i++)
				sql += ("," + szColValues[2 * i] + "=?");
			sql += (" WHERE " + sWhere);
			try {

				psmt = conn.prepareStatement(sql);
				for (int i = 0; i < nColCount; i++) {

					// A null value is written as an empty string, streamed from an empty array
					// with length 0.
					String sValue = (szColValues[2 * i + 1] == null) ? ""
							: szColValues[2 * i + 1];

					psmt.setCharacterStream(i + 1, new CharArrayReader(sValue
							.toCharArray()), sValue.length());
				}

				psmt.executeUpdate();
				psmt.close();

				return true;
			} catch (SQLException sqlEx) {

				throw new CMyException(
						40,
						I18NMessage.get(CDB2DBCLOB.class, "CDB2DBCLOB.label4",
								"写入CLOB字段时出错(CDB2DBCLOB.setClob)"), sqlEx);
			} catch (Exception e) {

				throw new CMyException(0,
					I18NMessage.get(CDB2DBCLOB.class, "CDB2DBCLOB.label6",
									"写入CLOB字段时出错2(CDB2DBCLOB.setClob)"), e);
			}
		}
	}
}
