/*
 * Reads CLOB columns from a JDBC result set as Strings and writes String values into CLOB columns
 * through UPDATE statements built from caller-supplied table, column and WHERE text. Each failure
 * is wrapped in CMyException: code 40 for SQLException, 0 for anything else, with a localized
 * message looked up by key. The validating setClob overload builds the SQL and delegates to the
 * statement-level writer, while the array overload builds and runs its own multi-column statement.
 */
package com.calbedor.infra.util.database;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyException;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class CAS400CLOB {

	/**
	 * Returns null for a SQL NULL and "" for an empty CLOB; otherwise reads the whole value with
	 * getSubString, whose positions start at 1, casting the length to int.
	 */
	private static String getStringFromClob(Clob clob) throws Exception {

		if (clob == null) {

			return null;
		} else {

			long lLength = clob.length();
			if (lLength > 0) {

				return clob.getSubString(1, (int) lLength);
			} else {

				return "";
			}
		}
	}

	public static String getClob(ResultSet rset, String sColumnName)
			throws CMyException {

		try {

			Clob f = rset.getClob(sColumnName);

			return getStringFromClob(f);
		} catch (SQLException sqlEx) {

			throw new CMyException(
					40,
					I18NMessage.get(CAS400CLOB.class, "CAS400CLOB.label1",
							"从当前记录集中读取CLOB字段时出错(CAS400CLOB.getClob)"),
					sqlEx);
		} catch (Exception e) {

			throw new CMyException(0,
					I18NMessage.get(CAS400CLOB.class, "CAS400CLOB.label1",
							"从当前记录集中读取CLOB字段时出错(CAS400CLOB.getClob)"),
					e);
		}
	}

	public static String getClob(ResultSet rset, int nColumnIndex)
			throws CMyException {

		try {

			Clob f = rset.getClob(nColumnIndex);

			return getStringFromClob(f);
		} catch (SQLException sqlEx) {

			throw new CMyException(
					40,
					I18NMessage.get(CAS400CLOB.class, "CAS400CLOB.label2",
							"从当前记录集中读取CLOB字段时出错(CAS400CLOB2.getClob)"),
					sqlEx);
		} catch (Exception e) {

			throw new CMyException(
					0,
					I18NMessage.get(CAS400CLOB.class, "CAS400CLOB.label2",
							"从当前记录集中读取CLOB字段时出错(CAS400CLOB2.getClob)"),
					e);
		}
	}

	public static boolean setClob(Connection conn, String sTableName,
			String sWhere, String sNullValue, String sColumnName, String sValue)
			throws CMyException {

		// sNullValue is only checked for being non-empty and does not appear in the statement; the
		// WHERE text is concatenated as given, while the value is bound as a parameter.
		if ((sColumnName.length() < 1) || (sTableName.length() < 1)
				|| (sWhere.length() < 1) || (sNullValue.length() < 1)) {

			throw new CMyException(10,
				I18NMessage.get(CAS400CLOB.class, "CAS400CLOB.label3",
						"参数无效(CAS400CLOB.setClob)"));
		} else {

			return setClob(conn, sValue, "UPDATE " + sTableName + " SET "
					+ sColumnName + "=? WHERE " + sWhere, sColumnName);
		}
	}

	public static boolean setClob(Connection conn, String sValue, String sql,
			String sColumnName) throws CMyException {

		// Returns true without touching the database, so the column keeps its old content.
		if (sValue == null)           
			return true; // 如果Clob字段值为null，则不写入.

		try {

			PreparedStatement psmt = conn.prepareStatement(sql);
			String sValue1 = sValue;
			psmt.setObject(1, sValue1, Types.LONGVARCHAR);
			psmt.executeUpdate();
			psmt.close();

			return true;
		} catch (SQLException sqlEx) {

			throw new CMyException(
					40,
					I18NMessage.get(CAS400CLOB.class, "CAS400CLOB.label4",
							"写入CLOB字段时出错(CAS400CLOB.setClob)"), sqlEx);
		} catch (Exception e) {

			throw new CMyException(0,
				I18NMessage.get(CAS400CLOB.class, "CAS400CLOB.label4",
						"写入CLOB字段时出错(CAS400CLOB.setClob)"), e);
		}
	}

	// 表名，查询条件，空条件，欲修改的字段名,欲修改的字段Clob值
	public static boolean setClob(Connection conn, String sTableName,
			String sWhere, String sNullValue, String[] szColValues)
			throws CMyException {

		// szColValues holds name/value pairs: ["A","x","B",null] gives nColCount 2 and UPDATE T
		// SET A=?,B=? WHERE w, binding "x" and then "" for the null. An odd length such as 3 gives
		// nColCount 1, fails 2 != 3, and throws with sNullValue appended to the message.
		int nColCount = szColValues.length / 2;
		if ((nColCount <= 0) || ((nColCount * 2) != szColValues.length)) {

			throw new CMyException(10,
				I18NMessage.get(CAS400CLOB.class, "CAS400CLOB.label5",
						"CLOB字段名和字段值数组参数无效(CAS400CLOB.setClob)") + sNullValue);
		} else {

			PreparedStatement psmt = null;
			String sql = "UPDATE " + sTableName + " SET " + szColValues[0]
					+ "=?";
			for (int i = 1; i < nColCount; i++)
				sql += ("," + szColValues[2 * i] + "=?");
			sql += (" WHERE " + sWhere);
			try {

				psmt = conn.prepareStatement(sql);
				for (int i = 0; i < nColCount; i++) {

					String sValue = (szColValues[2 * i + 1] == null) ? ""
							: szColValues[2 * i + 1];
					String sValue1 = sValue;
					psmt.setObject(i + 1, sValue1, Types.LONGVARCHAR);
				}

				psmt.executeUpdate();
				return true;
			} catch (SQLException sqlEx) {

				throw new CMyException(
						40,
						I18NMessage.get(CAS400CLOB.class, "CAS400CLOB.label4",
								"写入CLOB字段时出错(CAS400CLOB.setClob)"), sqlEx);
			} catch (Exception e) {

				throw new CMyException(0,
					I18NMessage.get(CAS400CLOB.class, "CAS400CLOB.label6",
									"写入CLOB字段时出错2(CAS400CLOB.setClob)"), e);
			} finally {

				// Closed in finally so the statement is released whether the update succeeds or
				// throws; close errors are ignored.
				if (psmt != null) {

					try {

						psmt.close();
					} catch (Exception ig) {

					}// ignore
				}
			}
		}
	}
}
