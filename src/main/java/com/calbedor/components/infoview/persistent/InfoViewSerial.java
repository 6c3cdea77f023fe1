/*
 * Hands out serial numbers for one InfoView and one time period, reserving them in blocks of
 * CACHE_SIZE from the WCMInfoviewSerial table. The period key is computed once in the constructor
 * from the current date. getNextSerial serves numbers from the in-memory block and calls
 * reloadSerial when the block is used up. reloadSerial reads the stored next value, or starts at
 * the base serial when no row exists, then writes the block's end back and commits in one
 * transaction. Both counters start at 0, so the first call loads a block.
 */
package com.calbedor.components.infoview.persistent;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 用于自定义表单中的流水号生成
 *
 */
public final class InfoViewSerial
{
	
	/**
	 * 下一个流水号
	 */
	private int m_nNextSerial;
	
	/**
	 * 下一个预留流水号
	 */
	private int m_nMaxSerial;
	
	/**
	 * 所属InfoView的Id
	 */
	private int m_nInfoViewId;
	
	/**
	 * 基础流水号
	 */
	private int m_nBaseSerial;
	
	/**
	 * 时间范围标识
	 */
	private String m_sPeriodPart;
	
	/**
	 * 一次预留流水号的数量
	 */
	private static final int CACHE_SIZE = 5;
	
	public static final int SERIAL_PERIOD_DAY = 0;
	
	public static final int SERIAL_PERIOD_MONTH = 1;
	
	public static final int SERIAL_PERIOD_YEAR = 2;
	
	public static final int SERIAL_PERIOD_FORERVER = -1;
	
	/**
	 * 建立流水号关系
	 */
	private final String INSERT_SQL = "INSERT INTO WCMInfoviewSerial(PeriodPart,InfoViewId,NextSerial,BaseSerial) VALUES(?,?,?,?)";
	
	/**
	 * 更新流水号值
	 */
	private final String UPDATE_SQL = "UPDATE WCMInfoviewSerial SET NextSerial=? WHERE PeriodPart=? AND InfoViewId=?";
	
	/**
	 * 查询流水号
	 */
	private final String SELECT_SQL = "SELECT NextSerial FROM WCMInfoviewSerial WHERE PeriodPart=? AND InfoViewId=?";
	
	/**
	 * Rejects a base serial of zero or below. The period part is taken from the clock here, so it
	 * stays fixed for the life of the instance.
	 */
	InfoViewSerial(int nInfoViewId, int nPeriodAppLy, int nBaseSerial)
	{
		if (nBaseSerial <= 0)
			throw new IllegalArgumentException("The BaseSerial must be larger than zero!");
		
		this.m_nInfoViewId = nInfoViewId;
		this.m_nBaseSerial = nBaseSerial;
		this.m_sPeriodPart = getPeriodPart(nPeriodAppLy);
		// Equal counters (0 == 0) make the first getNextSerial call load a block from the table.
		this.m_nNextSerial = 0;
		this.m_nMaxSerial = 0;
	}
	
	/**
	 * Maps the period constant to a date string that partitions serials: day gives yyyyMMdd, month
	 * yyyyMM, year yyyy, and forever a constant string. Any other value falls back to the month
	 * form.
	 */
	private String getPeriodPart(int nPeriodAppLy)
	{
		CMyDateTime now = CMyDateTime.now();
		String sPeriodPart = null;
		switch(nPeriodAppLy)
		{
			case SERIAL_PERIOD_DAY:
	        {
	        	sPeriodPart = now.toString("yyyyMMdd"); 
	        	break;
	        }
	        case SERIAL_PERIOD_MONTH:
	        {
	        	sPeriodPart = now.toString("yyyyMM"); 
	        	break;
	    	}
	        case SERIAL_PERIOD_YEAR:
	        {
	        	sPeriodPart = now.toString("yyyy"); 
	        	break;
	        }
	        case SERIAL_PERIOD_FORERVER:
	        {
	        	sPeriodPart = "Forerver";
	        	break;
	        }
	        default:
	        {
	        	sPeriodPart = now.toString("yyyyMM"); 
	        }
		}
		return sPeriodPart;
	}
	public synchronized Integer getNextSerial() throws WCMException
	{
		// Example with base 10 and no row yet: the load sets next=10 and max=15 and stores 15.
		// Calls return 10 to 14, and the sixth call reloads, reading 15 and setting max to 20.
		if (this.m_nNextSerial == this.m_nMaxSerial)
		{//重新分配预留流水号
			reloadSerial();
		}
		// Post-increment returns the current value, then advances it; synchronized keeps two
		// threads of this instance from receiving the same number.
		return new Integer(this.m_nNextSerial++);
	}
	
	private void reloadSerial() throws WCMException
	{
		PreparedStatement stm_Query = null;
		PreparedStatement stm_Update = null;
		Connection con = null;
		DBManager dbm = DBManager.getDBManager();
		try
		{
			con = dbm.getConnection();
			// Autocommit is off so the select and the following insert or update commit together.
			con.setAutoCommit(false);
			stm_Query = con.prepareStatement(SELECT_SQL);
			stm_Query.setString(1, m_sPeriodPart);
			stm_Query.setInt(2, m_nInfoViewId);
			stm_Query.executeQuery();
			ResultSet rs = stm_Query.getResultSet();
			boolean bCreatedSerial = false;
			if (rs != null && rs.next())
			{
				// The stored NextSerial is the end of the previously reserved block, so the new
				// block starts after every number already handed out.
				this.m_nNextSerial = rs.getInt(1);
				rs.close();
			}
			else
			{
				// No row exists for this period and InfoView, so the block starts at the base
				// serial and a row is inserted below instead of updated.
				this.m_nNextSerial = this.m_nBaseSerial;
				bCreatedSerial = true;
			}
			// The block's end is what gets stored, so the next reload, in this or another
			// instance, starts past this block.
			this.m_nMaxSerial = this.m_nNextSerial + CACHE_SIZE;
			if (bCreatedSerial)
			{
				stm_Update = con.prepareStatement(INSERT_SQL);
				stm_Update.setString(1, this.m_sPeriodPart);
				stm_Update.setInt(2, this.m_nInfoViewId);
				stm_Update.setInt(3, this.m_nMaxSerial);
				stm_Update.setInt(4, this.m_nBaseSerial);
			}
			else
			{
				stm_Update = con.prepareStatement(UPDATE_SQL);
				stm_Update.setInt(1, this.m_nMaxSerial);
				stm_Update.setString(2, this.m_sPeriodPart);
				stm_Update.setInt(3, this.m_nInfoViewId);
			}
			stm_Update.executeUpdate();
			con.commit();
		}
		catch (SQLException ex)
		{
			// SQL errors are wrapped; commit is not reached on this path.
			throw new WCMException("Reload SerialNum failed!", ex);
		}
		finally
		{
			freeStatment(stm_Query);
			freeStatment(stm_Update);
			try
			{
				// Restores autocommit before the connection is returned to the manager; errors
				// here are ignored so freeConnection still runs.
				con.setAutoCommit(true);
			}
			catch (Exception ex)
			{}
			dbm.freeConnection(con);
		}
	}
	
	/**
	 * Closes a statement if present, ignoring close errors so the remaining cleanup in
	 * reloadSerial continues.
	 */
	private void freeStatment(Statement stm)
	{
		try
		{
			if (stm != null)
				stm.close();
		}
		catch (Exception ex)
		{}
	}
	
	public String toString()
	{
		StringBuffer strBuffer = new StringBuffer(64);
		strBuffer.append("[SerialNum:");
		strBuffer.append("InfoViewId=").append(this.m_nInfoViewId).append(";");
		strBuffer.append("NextSerial=").append(this.m_nNextSerial).append(";");
		strBuffer.append("PeriodPart=").append(this.m_sPeriodPart).append(";");
		strBuffer.append("BaseSerial=").append(this.m_nBaseSerial);
		strBuffer.append("]");
		return strBuffer.toString();
	}
	
	/**
	 * Demo: eight calls with a block size of 5 cross a block boundary and force a second reload.
	 */
	public static void main(String args[])
	{
		try
		{
			InfoViewSerial s1 = new InfoViewSerial(1, SERIAL_PERIOD_MONTH, 10);
			for (int i = 0; i < 8; i++)
			{
				System.out.println(s1.getNextSerial());
			}
			InfoViewSerial s2 = new InfoViewSerial(1, SERIAL_PERIOD_FORERVER, 1);
			for (int i = 0; i < 7; i++)
			{
				System.out.println(s2.getNextSerial());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
