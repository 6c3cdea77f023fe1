/*
 * Hands out integer IDs for database tables, with each table's next free ID and cache size kept in
 * the WCMID table. Each IdSeq holds a reserved block of IDs in memory, and hBuffer maps table
 * names to these blocks. When a block runs out, refreshIdSeqFromDB (which uses the table's
 * MAX(id)) or getNextIdFromDB (which uses the WCMID row) reserves a new block in WCMID and refills
 * the sequence. load fills in WCMID rows whose NEXTID is still 0. The public getNextId overloads
 * pass requests on to ClusterDBIdManager.
 */
package com.calbedor.infra.util.database;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyString;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 *Title:DBIdManager
 *Description:ID分配类
 */
public class DBIdManager
{
	private static Logger logger = Logger.getLogger(DBIdManager.class);
	/**
	 * When true, IdSeq.getNextId prints nextId and maxId to standard output on each call.
	 */
	public static boolean ISDEBUG = false;
	/**
	 * 序列
	 */
	public class IdSeq
	{
		public static final int CACHESIZE_DEFAULT = 5;
		/**
		 * The reserved block is nextId..maxId inclusive. maxId starts at 0, so a new sequence
		 * holds no IDs until setNextId is called.
		 */
		private int nextId;
		private int maxId = 0;

		private int cacheSize = CACHESIZE_DEFAULT;

		public IdSeq()
		{
			this(0, 0);
		}

		public IdSeq( int _nextId )
		{
			this(_nextId, 0);
		}

		public IdSeq( int _nextId, int _cacheSize )
		{
			setCacheSize(_cacheSize);
			nextId = _nextId;
		}

		public int getCacheSize()
		{
			return cacheSize;
		}

		public IdSeq setCacheSize( final int _cacheSize )
		{
			// Values below 1 become 1. Because the constructors pass 0 by default, a sequence
			// built with them gets cache size 1, not CACHESIZE_DEFAULT.
			cacheSize = (_cacheSize < 1) ? 1 : _cacheSize;
			return this;
		}

		public int getMaxId()
		{
			return maxId;
		}

		/**
		 * Returns 0 if no start was ever set, returns -1 once the block is used up, and otherwise
		 * returns nextId and advances it. For example, with nextId=10 and maxId=14, calls return
		 * 10 through 14 and then -1.
		 */
		public synchronized int getNextId()
		{
			if(ISDEBUG)
			{
				System.out.print("\n NextId="+nextId+" MaxId="+maxId);
			}			
			if (nextId < 1)
				return 0;
			if (nextId <= maxId)
			{
				return nextId++;
			}
			return -1;
		}

		public synchronized IdSeq setNextId( int _nextId )
		{
			// A new start is taken only when nextId has reached maxId and the new value lies
			// beyond maxId, so a block never moves backwards. For example, setNextId(20) with
			// cacheSize 5 gives the block 20..24.
			if (nextId >= maxId && _nextId > maxId)
			{
				nextId = _nextId;
				maxId = nextId + cacheSize - 1;
			}
			return this;
		}
	}

	/**
	 * Maps each table name to its IdSeq. Hashtable methods are synchronized on the table.
	 */
	private Hashtable hBuffer;
	/**
	 * When non-null, getNextIdFromDB calls this as a procedure with (table name, cache size, out
	 * next ID) instead of reading and updating WCMID itself.
	 */
	private String sqlGetNextId = null;

	/**
	 * 构造函数
	 */
	public DBIdManager()
	{
		hBuffer = new Hashtable(50);
	}

	/**
	 * 从DB中载入所有ID信息
	 * 
	 * @param _oConn
	 * @param _sGetNextIdSQL
	 *            获取NEXTID的SQL_PROCEDURE，如非过程则为空表示直接取值, <BR>
	 * @return DBIdManager
	 * @throws WCMException
	 */
	public synchronized DBIdManager load( Connection _oConn,
			String _sGetNextIdSQL ) throws WCMException
	{
		// Rows with NEXTID=0 are tables registered without a starting ID, and these are the only
		// rows load fills in.
		String sql = "select TABLENAME,IDFIELDNAME from WCMID where NEXTID=0";
		Statement stmt = null;
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		try
		{
			stmt = _oConn.createStatement();
			// Invalid rows are deleted first, so they are never picked up by the query below.
			removeInvalidData(stmt);
			rs = stmt.executeQuery(sql);
			// The map is keyed by table name, so if a table has two such rows, only the last row's
			// ID field is used.
			Map tables = new HashMap(20, 1);
			while (rs.next())
			{
				tables.put(rs.getString(1), rs.getString(2));
			}
			rs.close();
			if (tables.isEmpty())
				return this;
			// The NEXTID=0 guard makes the update change only rows that are still unset.
			sql = "update WCMID set NEXTID=? where TABLENAME=? and NEXTID=0";
			pstmt = _oConn.prepareStatement(sql);
			int id;
			String tablename;
			for (Iterator itrTabs = tables.entrySet().iterator(); itrTabs
					.hasNext();)
			{
				Map.Entry table = (Map.Entry) itrTabs.next();
				tablename = (String) table.getKey();
				StringBuffer buff = new StringBuffer(256);
				buff.setLength(0);
				buff.append("select max(");
				buff
						.append(CMyString.filterForSQL2((String) table
								.getValue()));
				buff.append(")+1 from ");
				buff.append(CMyString.filterForSQL2(tablename));
				// The value is reset for each table. max(...)+1 on an empty table is NULL, getInt
				// reads that as 0, and the 0 becomes 1 below.
				id = 0;
				try
				{
					rs = stmt.executeQuery(buff.toString());
					if (rs.next())
						id = rs.getInt(1);
					if (id == 0)
						id = 1;
				}
				catch (SQLException _e)
				{
					if(logger.isDebugEnabled())
					{
						logger.fatal("warn:",_e);
					}else
					logger.fatal("warn: execute sql failed."+buff);
				}
				finally
				{
					if(rs!=null)
					{
						rs.close();
					}
				}

				pstmt.setInt(1, id);
				pstmt.setString(2, tablename);
				pstmt.executeUpdate();
			}
			tables.clear();
		}
		catch (Exception ex)
		{
			throw new WCMException(
					1100,
					I18NMessage.get(DBIdManager.class, "DBIdManager.label1", "获取数据表ID值信息失败（DBIdManager.load）"),
					ex);
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (Exception ex2)
				{
				}
			}
			if (pstmt != null)
			{
				try
				{
					pstmt.close();
				}
				catch (Exception ex2)
				{
				}
			}
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (Exception ex2)
				{
				}
			}
		}
		return this;
	}
	
	private void removeInvalidData(Statement stmt)throws SQLException
	{
		// Also removes any row describing WCMID itself.
		String sql = "delete from WCMID where tablename='WCMID' or IDFIELDNAME is null";
		stmt.executeUpdate(sql);
	}

	/**
	 * Finds MAX(id)+1 in the data table. It starts a block there, creating and registering the
	 * sequence with an inserted WCMID row if none exists, or updating the row otherwise. WCMID
	 * then stores the first ID after the block. For example, with max 41 and cache size 1, the
	 * block is 42..42, WCMID gets 43, and 42 is returned.
	 */
	private int refreshIdSeqFromDB( IdSeq _idSeq, Connection _oConn,
			final String _sTableName, final String _sIdField )
			throws WCMException
	{
		Statement oStmt = null;
		ResultSet rsMax = null;
		String strSQL = null;
		try
		{
			strSQL = "select MAX(" + _sIdField + ") from " + _sTableName;
			oStmt = _oConn.createStatement();
			rsMax = oStmt.executeQuery(strSQL);
			// MAX on an empty table yields NULL, which getInt reads as 0, so the first ID is 1.
			int nNextId = rsMax.next() ? rsMax.getInt(1) + 1 : 1;
			rsMax.close();
			rsMax = null;
			if (_idSeq == null)
			{
				_idSeq = new IdSeq();
				_idSeq.setNextId(nNextId);
				hBuffer.put(_sTableName, _idSeq);
				strSQL = "insert into WCMID(TABLENAME,NEXTID,CACHESIZE) values('"
						+ _sTableName + "'," + (_idSeq.getMaxId() + 1) + ","
						+ _idSeq.getCacheSize() + ")";
			}
			else
			{
				_idSeq.setNextId(nNextId);
				strSQL = "update WCMID set NEXTID=" + (_idSeq.getMaxId() + 1)
						+ " where TABLENAME='" + _sTableName + "'";
			}
			oStmt.executeUpdate(strSQL);
			return _idSeq.getNextId();
		}
		catch (Exception ex)
		{
			logger.error("==============strSQL============" );
			logger.error(strSQL );
			logger.error("==============hBuffer============" );
			logger.error(hBuffer );
			throw new WCMException(
					1100,
					I18NMessage.get(DBIdManager.class, "DBIdManager.label2", "为数据表") + _sTableName
							+ I18NMessage.get(DBIdManager.class, "DBIdManager.label3", "更新ID信息记录时失败（DBIdManager.refreshIdSeqFromDB）"),
					ex);
		}
		finally
		{
			if (rsMax != null)
			{
				try
				{
					rsMax.close();
				}
				catch (Exception ex2)
				{
					ex2.printStackTrace();
				}
			}
			if (oStmt != null)
			{
				try
				{
					oStmt.close();
				}
				catch (Exception ex3)
				{
					ex3.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reserves the next block of cacheSize IDs from WCMID. For example, with NEXTID 100 and cache
	 * size 5, WCMID becomes 105, the block is 100..104, and 100 is returned. If setNextId rejects
	 * the value, the result comes from the sequence's existing state.
	 */
	private int getNextIdFromDB( IdSeq _idSeq, Connection _oConn,
			final String _sTableName ) throws WCMException
	{
		CallableStatement oCallStmt = null;
		Statement oStmt = null;
		ResultSet rsData = null;
		try
		{
			int nNextId;
			if (sqlGetNextId != null)
			{
				oCallStmt = _oConn.prepareCall(sqlGetNextId);
				oCallStmt.setString(1, _sTableName);
				oCallStmt.setInt(2, _idSeq.getCacheSize());
				oCallStmt.registerOutParameter(3, Types.INTEGER);
				oCallStmt.executeUpdate();
				nNextId = oCallStmt.getInt(3);
			}
			else
			{
				String strSQL = "select NEXTID from WCMID where TABLENAME='"
						+ _sTableName + "'";
				oStmt = _oConn.createStatement();
				rsData = oStmt.executeQuery(strSQL);
				// If the table has no WCMID row, getInt throws, and the error is rethrown as
				// WCMException.
				rsData.next();
				nNextId = rsData.getInt(1);
				rsData.close();
				rsData = null;
				strSQL = "update WCMID set NEXTID=NEXTID+"
						+ _idSeq.getCacheSize() + " where TABLENAME='"
						+ _sTableName + "'";
				oStmt.executeUpdate(strSQL);
			}
			_idSeq.setNextId(nNextId);
			return _idSeq.getNextId();
		}
		catch (Exception ex)
		{
			throw new WCMException(
					1100,
					I18NMessage.get(DBIdManager.class, "DBIdManager.label4", "从数据库中获取表")
							+ _sTableName
							+ I18NMessage.get(DBIdManager.class, "DBIdManager.label5", "的下一个ID值时失败（DBIdManager.getNextIdFromDB）"),
					ex);
		}
		finally
		{
			if (oCallStmt != null)
			{
				try
				{
					oCallStmt.close();
				}
				catch (Exception ex2)
				{
					ex2.printStackTrace();
				}
			}
			if (rsData != null)
			{
				try
				{
					rsData.close();
				}
				catch (Exception ex2)
				{
					ex2.printStackTrace();
				}
			}
			if (oStmt != null)
			{
				try
				{
					oStmt.close();
				}
				catch (Exception ex3)
				{
					ex3.printStackTrace();
				}
			}
		}
	}

	/**
	 * 取得对象（记录）ID号
	 * 
	 * @param _obj对象
	 * @param _oConn
	 * @param _bAddIfNotExist
	 *            指定当新的数据表时是否自动增加到维护表中
	 * @return
	 * @throws WCMException
	 */
	public synchronized int getNextId( BaseObj _obj, Connection _oConn,
			boolean _bAddIfNotExist ) throws WCMException
	{
		// A null object is rejected before its table name or ID field is read.
		if (_obj == null)
			throw new WCMException(
					10,
					I18NMessage.get(DBIdManager.class, "DBIdManager.label6", "无效参数:WCMObj对象为空（DBIdManager.getNextId）")
			);
		String sTableName = _obj.getDbTableName();
		return getNextId(sTableName, _obj.getIdFieldName(), _oConn,
				_bAddIfNotExist);
	}

	/**
	 * 获取指定表(sTableName)的下一个可用的ID值号.
	 * 
	 * @param _sTableName
	 *            数据表名称
	 * @param _sIdFieldName
	 *            数据表主ID字段名称
	 * @param _oConn
	 * @param _bAddIfNotExist
	 *            指定当新的数据表时自动增加到维护表中
	 * @return 需要使用的id
	 * @throws WCMException
	 */
	public int getNextId( final String _sTableName, final String _sIdFieldName,
			Connection _oConn, boolean _bAddIfNotExist ) throws WCMException
	{
		// Only the table and field names are passed on; the connection and _bAddIfNotExist are not
		// used here.
		return ClusterDBIdManager.getNextId(_sTableName, _sIdFieldName);
	}
}
