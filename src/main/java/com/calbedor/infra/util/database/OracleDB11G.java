/*
 * Reads and writes Oracle CLOB columns through JDBC. The read methods fetch a Clob by column index
 * or label and drain its character stream into a String. The write methods build an UPDATE
 * statement from a table name, column names and a WHERE fragment the caller supplies. They bind
 * each value as a character stream and commit. Each write turns off auto-commit while it runs and
 * puts the caller's setting back in finally. Failures are wrapped in CMyException with a localized
 * message: code 40 for SQLException and 0 for anything else.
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

/**
 * Overrides the CLOB operations of OracleDB and leaves the rest of that class as it is.
 */
public class OracleDB11G extends OracleDB {
	@Override
	public String getClob(ResultSet rs, boolean bUnicode, int index)
			throws CMyException {
		try {
			// A SQL NULL column yields a null Clob, which getStringFromClob turns into a null
			// String, not an empty one.
			return getStringFromClob(rs.getClob(index));
		} catch (SQLException e) {
			throw new CMyException(40,
					I18NMessage.get(OracleDB11G.class, "OracleDB11G.label1", "从当前记录集中读取CLOB字段时出错(COracleCLOB.getClob)"), e);
		} catch (Exception e) {
			throw new CMyException(0,
					I18NMessage.get(OracleDB11G.class, "OracleDB11G.label1", "从当前记录集中读取CLOB字段时出错(COracleCLOB.getClob)"), e);
		}
	}

	/**
	 * Reads the whole value in 8192-char chunks. For example, a 20000-char CLOB is read as 8192,
	 * 8192 and 3616 chars, and the fourth read returns -1 and ends the loop.
	 */
	private static String getStringFromClob(Clob clob) throws Exception {
		if (clob == null)
			return null;
		Reader clobReader = clob.getCharacterStream();

		char[] buf = new char[8192];
		int rd = -1;
		StringBuffer sb = new StringBuffer();
		while ((rd = clobReader.read(buf)) != -1) {
			sb.append(buf, 0, rd);
		}
		// The reader is closed only after a complete read; an exception during read propagates to
		// the caller's catch.
		clobReader.close();
		return sb.toString();
	}

	@Override
	public String getClob(ResultSet rs, boolean bUnicode, String name)
			throws CMyException {
		try {
			// Same path as the index overload, with the column looked up by its label in the
			// result set.
			return getStringFromClob(rs.getClob(name));
		} catch (SQLException e) {
			throw new CMyException(40,
					I18NMessage.get(OracleDB11G.class, "OracleDB11G.label1", "从当前记录集中读取CLOB字段时出错(COracleCLOB.getClob)"), e);
		} catch (Exception e) {
			throw new CMyException(0,
					I18NMessage.get(OracleDB11G.class, "OracleDB11G.label1", "从当前记录集中读取CLOB字段时出错(COracleCLOB.getClob)"), e);
		}
	}

	@Override
	public boolean setClob(Connection con, String tableName,
			String keyConditionSQL, String keyValue, String clobName,
			String clobValue) throws CMyException {
		// The four arguments are dereferenced here, so they must be non-null; an empty one raises
		// code 10 before any database work.
		if (clobName.length() < 1 || tableName.length() < 1
				|| keyConditionSQL.length() < 1 || keyValue.length() < 1) {
			throw new CMyException(10,
					I18NMessage.get(OracleDB11G.class, "OracleDB11G.label2", "参数无效(COracleCLOB.setClob)"));
		}
		// A null value counts as success and leaves the column untouched.
		if (clobValue == null) {
			return true;
		}
		StringBuffer sqlBuf = new StringBuffer(128);
		sqlBuf.append("update ").append(tableName); // UPDATE TableName
		sqlBuf.append(" set ").append(clobName); // SET ClobLabel
		// For example, tableName "T", clobName "C" and keyConditionSQL "ID=5" give "update T set
		// C=? where ID=5". The condition text is inserted verbatim, so it must be complete SQL.
		sqlBuf.append("=? where ").append(keyConditionSQL); // WHERE KeyCondition

		PreparedStatement pst = null;
		ResultSet rs = null;
		boolean orgAutoCommit = true;
		try {
			// The original mode is saved for the finally block. Auto-commit must be off for the
			// explicit commit below to be valid under JDBC.
			orgAutoCommit = con.getAutoCommit();
			con.setAutoCommit(false);
			pst = con.prepareStatement(sqlBuf.toString());
			Reader reader = new CharArrayReader(clobValue.toCharArray());
			// The length passed is the char count of the value, matching the CharArrayReader's
			// content.
			pst.setCharacterStream(1, reader, clobValue.length());
			pst.executeUpdate();
			con.commit();
		} catch (SQLException e) {
			throw new CMyException(40,
					I18NMessage.get(OracleDB11G.class, "OracleDB11G.label3", "写入CLOB字段时出错(COracleCLOB.setClob)"), e);
		} catch (Exception e) {
			throw new CMyException(0,
					I18NMessage.get(OracleDB11G.class, "OracleDB11G.label3", "写入CLOB字段时出错(COracleCLOB.setClob)"), e);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {
				}
			if (pst != null)
				try {
					pst.close();
				} catch (Exception e) {
				}
			// Restores the caller's auto-commit mode even when the update failed. Errors here are
			// swallowed so they never replace the CMyException already being thrown.
			try {
				con.setAutoCommit(orgAutoCommit);
			} catch (Exception e) {
			}
		}
		return true;
	}

	@Override
	public boolean setClob(Connection con, String tableName,
			String keyConditionSQL, String keyValue, String params[])
			throws CMyException {
		int nSize = params.length;
		// params alternates column name and value, so an odd length raises code 10.
		if ((nSize & 1) != 0) {
			throw new CMyException(
					10,
					I18NMessage.get(OracleDB11G.class, "OracleDB11G.label4", "CLOB字段名和字段值数组参数无效(COracleCLOB.setClob)"));
		}
		StringBuffer sqlBuf = new StringBuffer(128);
		sqlBuf.append("update ").append(tableName); // UPDATE TableName
		sqlBuf.append(" set ");

		// For example, params {"A","x","B",null} builds "update T set A=?,B=? where cond". The
		// values are bound in that order, with null sent as "".
		sqlBuf.append(params[0]).append("=?");
		for (int i = 2; i < nSize; i += 2) {
			sqlBuf.append(',').append(params[i]);
			sqlBuf.append("=?");
		}
		sqlBuf.append(" where ").append(keyConditionSQL); // WHERE KeyCondition

		PreparedStatement pst = null;
		ResultSet rs = null;
		boolean orgAutoCommit = true;
		try {
			orgAutoCommit = con.getAutoCommit();
			con.setAutoCommit(false);

			pst = con.prepareStatement(sqlBuf.toString());
			// p is the 1-based placeholder index and advances once per value, keeping values
			// aligned with the column order used in the SET list.
			int p = 1;
			for (int i = 1; i < nSize; i += 2) {
				String v = params[i];
				if (v == null)
					v = "";
				Reader reader = new CharArrayReader(v.toCharArray());
				pst.setCharacterStream(p++, reader, v.length());
			}
			pst.executeUpdate();
			con.commit();
		} catch (SQLException e) {
			throw new CMyException(40,
					I18NMessage.get(OracleDB11G.class, "OracleDB11G.label3", "写入CLOB字段时出错(COracleCLOB.setClob)"), e);
		} catch (Exception e) {
			throw new CMyException(0,
					I18NMessage.get(OracleDB11G.class, "OracleDB11G.label3", "写入CLOB字段时出错(COracleCLOB.setClob)"), e);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {
				}
			if (pst != null)
				try {
					pst.close();
				} catch (Exception e) {
				}
			try {
				con.setAutoCommit(orgAutoCommit);
			} catch (Exception e) {
			}
		}
		return true;
	}

	@Override
	public boolean setClob(Connection con, String tableName,
			String keyConditionSQL, int keyValue, String params[])
			throws CMyException {
		// Unlike the String overload, keyConditionSQL here is a bare key column name, and "=?" is
		// appended after it.
		int nSize = params.length;
		if ((nSize & 1) != 0) {
			throw new CMyException(
					10,
					I18NMessage.get(OracleDB11G.class, "OracleDB11G.label4", "CLOB字段名和字段值数组参数无效(COracleCLOB.setClob)"));
		}
		StringBuffer sqlBuf = new StringBuffer(128);
		sqlBuf.append("update ").append(tableName); // UPDATE TableName
		sqlBuf.append(" set ");
		sqlBuf.append(params[0]).append("=?");
		for (int i = 2; i < nSize; i += 2) {
			sqlBuf.append(',').append(params[i]);
			sqlBuf.append("=?");
		}
		sqlBuf.append(" where ").append(keyConditionSQL); // WHERE KeyLabel=
		// For example, keyConditionSQL "ID", params {"A","x"} and keyValue 7 give "update T set
		// A=? where ID=?", with "x" bound at 1 and 7 at 2.
		sqlBuf.append("=?");

		PreparedStatement pst = null;
		ResultSet rs = null;
		boolean orgAutoCommit = true;
		try {
			orgAutoCommit = con.getAutoCommit();
			con.setAutoCommit(false);

			pst = con.prepareStatement(sqlBuf.toString());
			int p = 1;
			for (int i = 1; i < nSize; i += 2) {
				String v = params[i];
				if (v == null)
					v = "";
				Reader reader = new CharArrayReader(v.toCharArray());
				pst.setCharacterStream(p++, reader, v.length());
			}
			// The key placeholder comes last, so its index is one past the number of values bound.
			pst.setInt(p++, keyValue); // where KeyLabel=?
			pst.executeUpdate();
			con.commit();
		} catch (SQLException e) {
			throw new CMyException(40,
					I18NMessage.get(OracleDB11G.class, "OracleDB11G.label3", "写入CLOB字段时出错(COracleCLOB.setClob)"), e);
		} catch (Exception e) {
			throw new CMyException(0,
					I18NMessage.get(OracleDB11G.class, "OracleDB11G.label3", "写入CLOB字段时出错(COracleCLOB.setClob)"), e);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {
				}
			if (pst != null)
				try {
					pst.close();
				} catch (Exception e) {
				}
			try {
				con.setAutoCommit(orgAutoCommit);
			} catch (Exception e) {
			}
		}
		return true;
	}
}
