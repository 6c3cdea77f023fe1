package com.calbedor.db.update;

import com.calbedor.DreamFactory;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;

/**
 * 生成针对SQLServer和Oracle的更新脚本.
 */
public class SQLServerUpdateSQL
{
	/**
	 * 生成针对SQL Server的更新脚本.
	 */
	public static void createSQLServerUpateSQL(CMyDateTime _dtStart)
	{
		// Every failure, from the factory or from the file write, is printed and swallowed, so the
		// caller always goes on to the next script.
		try
		{
			// 创建DBUpdateLogMgr对象，生成SQL语句。
			DBUpdateLogMgr currMgr = (DBUpdateLogMgr) DreamFactory.createObjectById("DBUpdateLogMgr");
			// 输出到文件。
			// The file is a setting (system property SQLServerUpdateSQL.sqlserverFile); the default
			// is the one written here.
			CMyFile.writeFile(System.getProperty("SQLServerUpdateSQL.sqlserverFile", "c:\\SQLServer_Update.sql"),currMgr.getUpdateSql(
				2, null,
				true,	/* 包括Process */
				true,	/* 包括Rights */
				true, // 包括功能权限
				_dtStart));
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * 生成针对Oracle的更新脚本.
	 */
	public static void createOracleUpateSQL(CMyDateTime _dtStart)
	{
		try
		{
			// 创建DBUpdateLogMgr对象，生成SQL语句。
			DBUpdateLogMgr currMgr = (DBUpdateLogMgr) DreamFactory.createObjectById("DBUpdateLogMgr");
			// 输出到文件。
			// The file is a setting (system property SQLServerUpdateSQL.oracleFile); the default is
			// the one written here.
			CMyFile.writeFile(System.getProperty("SQLServerUpdateSQL.oracleFile", "c:\\Oracle_Update.sql"),currMgr.getUpdateSql(
				1, null,
				true,	/* 包括Process */
				true,	/* 包括Rights */
				true, // 包括功能权限
				_dtStart));
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	/**
	 * 运行过程：无参数时，使用默认的起始时间；有参数时，直接使用此参数（值格式为"2006-10-04 11:11:21"）。
	 **/
	public static void main(String args[])
	{
		String sStartDateTime = "2006-10-04 11:11:21";
		// Only the first argument is read, and it must be in the same "yyyy-MM-dd HH:mm:ss" form
		// as the default.
		if (args!=null &&args.length>=1){
			sStartDateTime = args[0];
		}
		CMyDateTime dtStart = new CMyDateTime();
		// If parsing fails, the error is printed and both scripts are still generated with dtStart
		// left as constructed.
		try
		{
			dtStart.setDateTimeWithString(sStartDateTime);
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		// 生成针对SQL Server和Oracle的更新脚本。
		createSQLServerUpateSQL(dtStart);
		createOracleUpateSQL(dtStart);
	}
}
