/*
 * Moves rows older than EXPIRE days from the table named by TABLENAME into a twin table whose name
 * ends in ONFILE, comparing the column named by TIMEFIELD. The archive table is first created as
 * an empty copy if it is missing. The insert and delete statements are then built with the same
 * cutoff and run together on a background thread, so the schedule call returns before the rows
 * move.
 */
package com.calbedor.components.common.job;

import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 将WCMDBTABLE按指定字段及条件归档
 */
public class FileOnWCMDBTable extends BaseStatefulScheduleWorker {

	private static Logger logger = Logger.getLogger(FileOnWCMDBTable.class);
	// 归档表名缀
	private static final String TABLE_SUFFIX = "ONFILE";

	/**
	 * The archive name is the table name plus the suffix, so NEWS gives NEWSONFILE; errors are
	 * only logged, so execute still goes on to build and run its SQL.
	 */
	private void ensureTableExists(String tableName) {
		try {
			// The archive table is checked; when it already exists the method returns at once.
			if (DBManager.getDBManager().getTableInfo(tableName + TABLE_SUFFIX) != null) {
				return;
			}

			String sEmpty = "";
			String sSql;
			DBManager dbManager = DBManager.getDBManager();
			// The two numbered database types get the select-into form and every other type gets
			// create-table-as-select; in both forms the always-false "1 <> 1" copies only the
			// columns, with no rows.
			switch (dbManager.getDBTypeAsInt()) {
			// 这两种数据库类型使用 select into 建表
			case 2:
			case 4:
				sSql = "select * into " + tableName + TABLE_SUFFIX + " from "
						+ tableName + " where 1 <> 1";
				break;
			default:
				sSql = "create table " + tableName + TABLE_SUFFIX
						+ " as select * from " + tableName + " where 1 <> 1";
				break;

			}
			// 暂定为：未归档表与归档表结构完全一致

			dbManager.sqlExecuteUpdate(sSql);
			// The table info for the new archive table is reloaded so that DBManager sees the
			// table just created.
			dbManager.reloadTableInfo(tableName + TABLE_SUFFIX);
		} catch (Exception ex) {
			logger.error("归档[" + tableName + "]表信息出现异常 ", ex);
		}
	}

	@Override
	protected void execute() {
		// 获取上下文变量
		String sTableName = getArgAsString("TABLENAME");
		String sTimeField = getArgAsString("TIMEFIELD");
		// This parse sits outside the try, so a missing or non-numeric EXPIRE throws out of
		// execute instead of being logged; the value is held in a long so the millisecond product
		// stays exact, e.g. 30 days gives 2,592,000,000 ms, which is past the int range.
		final long expireDays = Integer.parseInt(getArgAsString("EXPIRE"));

		try {
			// calculate date
			Date date = new Date(new Date().getTime() - expireDays * 24 * 60
					* 60 * 1000);
			String sStartTime = new SimpleDateFormat("yyyy-MM-dd HH:mm")
					.format(date);
			String sStartTimeSql = DBManager.getDBManager().getDBType()
					.sqlDate(sStartTime);

			logger.debug("[startTime: ]" + sStartTimeSql);

			Map map = new HashMap();
			map.put("STARTTIME", sStartTimeSql);

			ensureTableExists(sTableName);

			// 先插入，在删去
			final String sFinalInsertIntoSQL = CMyString.parsePageVariables(
					"insert into " + sTableName + TABLE_SUFFIX + " "
							+ "select * from " + sTableName + " where "
							+ sTimeField + " < ${STARTTIME}", map);
			logger.debug("[insertSQL: ]" + sFinalInsertIntoSQL);

			final String sFinalDeleteSQL = CMyString.parsePageVariables(
					"delete from " + sTableName + " where " + sTimeField
							+ " < ${STARTTIME}", map);
			logger.debug("[deleteSQL: ]" + sFinalDeleteSQL);

			// Insert comes before delete in one array, so rows are copied before they are removed;
			// because this runs on its own thread, any failure is only logged there and never
			// reaches execute's catch.
			new Thread() {
				@Override
				public void run() {
					try {
						DBManager.getDBManager().sqlExecuteUpdate(
								new String[] { sFinalInsertIntoSQL,
										sFinalDeleteSQL });
					} catch (Exception e) {
						logger.error("归档[" + sTableName + "]表信息出现异常 ", e);
					}
				}
			}.start();
		} catch (Exception e) {
			logger.error("归档[" + sTableName + "]表信息出现异常: ", e);
		}

	}
}
