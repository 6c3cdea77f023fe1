/*
 * Builds one update script from the stored update logs for a chosen database type. getUpdateSql
 * loads the logs, optionally filtered by a creation-time cutoff and ordered by a chosen field. It
 * then joins each log's platform SQL, with optional comment headers and commit separators. A
 * script built without a cutoff also begins with a fixed migration block from getWCM51UpdateSQL.
 * Every script ends with an insert into WCMDBUPDATE and a commit line.
 */
package com.calbedor.db.update;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.database.DBTypes;

/**
 * 根据WCMDBUPDATELOG表中的记录生成数据库更新脚本，
 * 可通过起始时间参数只输出该时间之后的更新
 *
 */
public class DBUpdateLogMgr
{
	/**
	 * WCM5.1数据迁移所需的SQL Server语句
	 */
 	private String[] WCM51_UPDATE_SQLSERVER_SQL = new String[]{
 			"UPDATE WCMDOCUMENT SET DOCSTATUS=18 WHERE DOCSTATUS=19;",
 			"UPDATE WCMCHNLDOC SET DOCSTATUS=18 WHERE DOCSTATUS=19;",
 			"DELETE FROM WCMSTATUS WHERE STATUSID=19;"
 		};

	/**
	 * WCM5.1数据迁移所需的Oracle语句
	 */
 	private String[] WCM51_UPDATE_ORACLE_SQL = new String[]{
 			"UPDATE WCMDOCUMENT SET DOCSTATUS=18 WHERE DOCSTATUS=19;",
 			"UPDATE WCMCHNLDOC SET DOCSTATUS=18 WHERE DOCSTATUS=19;",
 			"DELETE FROM WCMSTATUS WHERE STATUSID=19;"
 		};

	/**
	 * 获取更新SQL
	 *
	 * @param _nDBType
	 * @param _sOrderField
	 * 			排序字段名(默认将按照CrTime顺序排）
	 * @param _bAutoAddCommit
	 *            是否在每条更新语句后添加提交语句
	 * @param _bAddTitle
	 *            是否为每条更新添加标题注释
	 * @param _bAuthor
	 *            标题注释中是否附带提交人以及日期
	 * @param _dtStart
	 *            从某一个特定日期开始生成更新脚本(过滤CRTIME>该时间的数据进行输出)
	 * @return 更新数据库的脚本
	 * @throws WCMException
	 */
	public String getUpdateSql(int _nDBType, String _sOrderField,
			boolean _bAutoAddCommit, boolean _bAddTitle, boolean _bAuthor,
			CMyDateTime _dtStart) throws WCMException
	{
		String sOrderBy = _sOrderField;
		// A null order field falls back to creation time, so entries follow the order in which
		// they were recorded.
		if (sOrderBy==null)
		{
				sOrderBy = "CRTIME";
		}
 		//查询条件
 		String sWhere = "";
 		
 		if (_dtStart !=null && !_dtStart.isNull())
 			sWhere = "CRTIME"+">"+DBManager.getDBManager().getDBType().sqlDateTime(_dtStart.toString(), "YYYY-MM-DD HH24:MI:SS");
 		// The product restriction is added only together with a start date; without a start date
 		// no condition is applied and every log is included.
 		if (!CMyString.isEmpty(sWhere))
 			sWhere+=" and LogProductor in ('TRS.WCM.V6.1','TRS.WCM.V6.1.Infoview','TRS.WCM.V6.1.MetaData', 'TRS.WCM.V6.1.Pic', 'TRS.WCM.V6.1.Video')";

		WCMFilter aFilter = new WCMFilter("", sWhere, sOrderBy, "");
		DBUpdateLogs allLogs = DBUpdateLogs.openWCMObjs(aFilter);

		String sSql = (_nDBType == DBUpdateLog.DB_TYPE_ORACLE) ? ""
				+ "set serverout on;\n" + " set escape on;\n" : "";
		// The migration block is included only when no start date is given.
		if (_dtStart==null || _dtStart.isNull())
			sSql+=getWCM51UpdateSQL(_nDBType);
		for (int i = 0; i < allLogs.size(); i++)
		{
			DBUpdateLog currLog = (DBUpdateLog) allLogs.getAt(i);
			String currSql = currLog.getSQL(_nDBType);
			// A log with no SQL for this platform still gets its header and separators.
			if (currSql == null)
				currSql = "";
			if (currLog.getTitle() != null && _bAddTitle)
			{
				sSql += "-- " + currLog.getTitle() + "-" + currLog.getId();
				// With the author flag the header reads like -- Add index-12 by submitter@creation
				// time.
				if (_bAuthor)sSql += " by " + currLog.getSubmitor()+"@"+currLog.getCrTime();
				sSql += "\n";
			}
			sSql += currSql + "\n";
			sSql += "\n";
			if (_bAutoAddCommit)
			{
				// The commit text is looked up at index type minus one, so the type code must be
				// at least 1.
				sSql += DBUpdateLog.DB_AUTO_COMMIT[_nDBType - 1] + "\n";
			}
			sSql += "\n";
		}
		sSql += "INSERT INTO WCMDBUPDATE (updversion, updinfo, upduser, updtime) \n"
				+ I18NMessage.get(DBUpdateLogMgr.class, "DBUpdateLogMgr.label1", "VALUES (1030, 'WCM52的数据库脚本完全更新', 'WCM Team', ")
				+ DBTypes.getDBType(_nDBType).sqlDateTime(CMyDateTime.now().toString(),"YYYY-MM-DD HH24:MI:SS") + ");\n";
		// This commit line follows the version insert whether or not per-entry commits are on.
		sSql += DBUpdateLog.DB_AUTO_COMMIT[_nDBType - 1] + "\n";
		sSql += (_nDBType == DBUpdateLog.DB_TYPE_ORACLE ? "set serverout off;\n"
				: "");
		return sSql;
	}

	/**
	 * 生成WCM5.1数据迁移所需的语句
	 *
	 * @param type
	 * @return
	 */
	private String getWCM51UpdateSQL(int type)
	{
		String sResult = "\n---SQL For WCM51 BEGIN----\n";
		// Oracle gets its own statement list; every other type uses the SQL Server list.
		String[] pSQL  =WCM51_UPDATE_SQLSERVER_SQL;
		if (type==DBUpdateLog.DB_TYPE_ORACLE)
			pSQL  =WCM51_UPDATE_ORACLE_SQL;
		for (int i=0;i<pSQL.length;i++)
			sResult+="\n"+pSQL[i];
		sResult+="\n---SQL For WCM51 END----\n";
		return sResult;
	}

}
