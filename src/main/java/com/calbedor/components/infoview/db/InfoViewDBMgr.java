/*
 * Manages the physical database tables and columns behind each InfoView through the shared
 * DBManager, which supplies dialect-specific SQL from DBType and caches table and field metadata.
 * Creating a table runs CREATE TABLE, then reloads the cache, then adds the default columns, then
 * builds a unique index on DocumentId. Column creation and removal choose between two naming rules
 * by comparing the view id to a configured threshold: older ids name the column from the field id,
 * newer ones from the field's name. Every change is followed by either a cache reload or a direct
 * edit of the cached TableInfo, so later existence checks see the new schema.
 */
package com.calbedor.components.infoview.db;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.infoview.InfoViewConstants;
import com.calbedor.components.infoview.persistent.InfoView;
import com.calbedor.components.infoview.persistent.InfoViewField;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.database.DBType;
import com.calbedor.infra.util.database.TableInfo;

import java.sql.Types;

import org.apache.log4j.Logger;

public class InfoViewDBMgr implements IInfoViewDBMgr{

	/**
	 * Multiplier applied to a field's declared maximum length when a column is added under the
	 * newer naming rule; a length of 100 becomes 150, and 33 becomes 49 because the cast to int
	 * drops the fraction.
	 */
	public static double RATE_OF_FIELD_LENGTH = 1.5D;
	private static Logger logger = Logger.getLogger(InfoViewDBMgr.class);

	/**
	 * Taken once in the constructor; every method runs its SQL through it and reads or updates its
	 * cached table and field metadata.
	 */
	private DBManager m_oDBMgr = null;

	public InfoViewDBMgr() {
		this.m_oDBMgr = DBManager.getDBManager();
	}

	@Override
	public void createDBTable(User user, int nInfoViewId) throws WCMException {
		// Returns at once when the cached metadata already holds the table, so repeated calls do
		// nothing; otherwise it builds the table and reloads the metadata to pick up the added
		// columns.
		String sTableNamePrefix = InfoViewConstants
				.makeTrueTableName(nInfoViewId);
		if (m_oDBMgr.getTableInfo(sTableNamePrefix) != null)
			return;
		// 创建数据库表
		createTableInDB(user, nInfoViewId, sTableNamePrefix);
		
		if(sTableNamePrefix != null){
			m_oDBMgr.reloadTableInfo(sTableNamePrefix);
		}
	}

	private void createTableInDB(User user, int nInfoViewId, String sTableName)
			throws WCMException {
		// The cache is reloaded right after CREATE TABLE because appendDefaultFields reads the
		// cached TableInfo and only logs and returns when it is missing; the DocumentId index is
		// created last, after the default columns exist.
		if (m_oDBMgr.getTableInfo(sTableName) != null)
			return; 	// 已经存在

		// 创建表
		String sCrtsql = m_oDBMgr.getDBType().sqlCreateTableWithPrimary(
				sTableName,
				InfoViewConstants.getIdFieldName(sTableName));
		m_oDBMgr.sqlExecuteUpdate(sCrtsql);
		m_oDBMgr.reloadTableInfo(sTableName);
		
		// 添加默认字段
		appendDefaultFields(user, nInfoViewId);
		
		// 生成DocumentId索引名
		String sCurrMilli = String.valueOf(System.currentTimeMillis());
		// Keeps the last nine digits of the millisecond clock so that index names differ between
		// tables of the same view id; for view 12 the name is IXIV_12_ followed by those nine
		// digits.
		sCurrMilli = sCurrMilli.substring(sCurrMilli.length() - 9);
		
		String sIdxName = "IXIV_" + nInfoViewId
				+ "_" + sCurrMilli;
		// 创建唯一索引
		String sIdxSql = "create unique index " + sIdxName + " on "
				+ sTableName + "(" + "DocumentId"
				+ ")";
		m_oDBMgr.sqlExecuteUpdate(sIdxSql);
	}

	private void createDBField(User user, int nInfoViewId, int nField)
			throws WCMException {
		// Old naming rule: the column name comes from the field id, and nothing happens when the
		// cache already lists that column.
		String sTableName = InfoViewConstants.makeTrueTableName(nInfoViewId);
		String sTrueFieldName = InfoViewConstants
				.makeTrueFieldName(nField);

		if (m_oDBMgr.getFieldInfo(sTableName, sTrueFieldName) != null)
			return;
		// 生成真实字段名
		createFieldInDB(user, nField, sTableName);
		m_oDBMgr.reloadTableInfo(sTableName);
	}

	private void createFieldInDB(User user, int fieldId, String sTableName)
			throws WCMException {
		// Reads type, length, nullability and default from the stored field; the length is used
		// unscaled here, unlike the newer rule, and the generated column name is saved back on the
		// field under the given user.
		InfoViewField m_oField = InfoViewField.findById(fieldId);
		String sFieldName = InfoViewConstants.makeTrueFieldName(fieldId);
		String sAddSql = m_oDBMgr.getDBType().sqlAddField(sTableName,
				sFieldName, m_oField.getDataType(), m_oField.getMaxLength(),
				!m_oField.isNillable(), m_oField.getDefaultValue(), 0);

		m_oDBMgr.sqlExecuteUpdate(sAddSql);
		m_oField.setTrueFieldName(sFieldName);
		m_oField.save(user);
	}
	
	/**
	 * 生成创建表的语句
	 * 
	 * @throws WCMException
	 */
	public String createTableSQL(int nInfoViewId) throws WCMException {
		// Only builds and returns the statement text; nothing is executed. The single column is
		// the table name plus Id, typed with the dialect's name for Types.INTEGER and marked as
		// the primary key.
		String sTableNamePrefix = InfoViewConstants
				.makeTrueTableName(nInfoViewId);
		String sIdColumn = sTableNamePrefix + "Id";

		DBType dbType = m_oDBMgr.getDBType();
		StringBuffer sbSql = new StringBuffer();
		sbSql.append(dbType.sqlCreateTable());
		sbSql.append(" ");
		sbSql.append(sTableNamePrefix);
		sbSql.append("\n");
		sbSql.append("(\n");
		sbSql.append("      ");
		sbSql.append(sIdColumn);
		sbSql.append(" ");
		sbSql.append(dbType.getTypeName(Types.INTEGER));
		sbSql.append(" Primary Key ");
		sbSql.append("\n");
		sbSql.append(")");
		return sbSql.toString();
	}

	private void deleteDBField(User user, int nInfoViewId, int nField)
			throws WCMException {
		// Drops the old-rule column only when the cache lists it; errors while generating the
		// statement are wrapped in a WCMException, and the cached TableInfo is edited directly
		// rather than reloaded.
		DBType dbType = m_oDBMgr.getDBType();
		String sTableName = InfoViewConstants.makeTrueTableName(nInfoViewId);
		String sTrueFieldName = InfoViewConstants
				.makeTrueFieldName(nField);
		if (m_oDBMgr.getFieldInfo(sTableName, sTrueFieldName) != null) { // 删除物理数据库表的字段
			String sAddSql = null;
			try {
				sAddSql = dbType.sqlDropField(sTableName, sTrueFieldName);
			} catch (Exception e) {
				throw new WCMException(I18NMessage.get(InfoViewDBMgr.class,
						"InfoViewDBMgr.label3", "生成删除字段脚本出错！"), e);
			}
			m_oDBMgr.sqlExecuteUpdate(sAddSql);
			// 从内存中：删除已删除的字段信息
			m_oDBMgr.getTableInfos().getTableInfo(sTableName)
					.removeFieldInfo(sTrueFieldName);
		}
	}
	
	@Override
	public void deleteDBField(User user, InfoView infoView, InfoViewField dbField)
			throws WCMException {
		// Ids under the configured threshold use column names made from the field id; newer ones
		// derive the name from the field name.
		int nMaxOldInfoViewId = getNewRuleFromInfoViewId();
		// 旧版本的处理
		if (infoView.getId() < nMaxOldInfoViewId) {
			deleteDBField(user, infoView.getId(), dbField.getId());
			return;
		}
		
		// Newer rule: the column name is derived from the field's name by LetterConvertor, and a
		// column absent from the cache is ignored.
		String fieldName = LetterConvertor.convertToFirstLetter(dbField.getName());
		String sTableName = InfoViewConstants.makeTrueTableName(infoView.getId());
		
		if (m_oDBMgr.getFieldInfo(sTableName, fieldName) == null) {
			return;
		}
		
		// 删除物理数据库表的字段
		String sAddSql = null;
		try {
			sAddSql = m_oDBMgr.getDBType().sqlDropField(sTableName, fieldName);
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(InfoViewDBMgr.class,
					"InfoViewDBMgr.label3", "生成删除字段脚本出错！"), e);
		}
		
		m_oDBMgr.sqlExecuteUpdate(sAddSql);
		// 从内存中：删除已删除的字段信息
		m_oDBMgr.getTableInfos().getTableInfo(sTableName)
				.removeFieldInfo(fieldName);
	}

	@Override
	public void deleteDBTable(User user, int nInfoViewId) throws WCMException {
		// A missing table is skipped; after the drop the table is removed from the cached
		// metadata, so a later createDBTable check no longer finds it and builds it again.
		DBType dbType = m_oDBMgr.getDBType();
		String sTableName = InfoViewConstants.makeTrueTableName(nInfoViewId);

		if (m_oDBMgr.getTableInfo(sTableName) == null)
			return; // 表不存在，返回

		// 删除表
		String sDropSql = null;
		try {
			sDropSql = dbType.sqlDropTable(sTableName);
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(InfoViewDBMgr.class,
					"InfoViewDBMgr.label4", "生成删除表脚本出错！"), e);
		}

		m_oDBMgr.sqlExecuteUpdate(sDropSql);
		m_oDBMgr.getTableInfos().removeTableInfo(sTableName);
	}

	@Override
	public void appendDefaultFields(User user, int nInfoViewId)
			throws WCMException {
		String sTableNamePrefix = InfoViewConstants
				.makeTrueTableName(nInfoViewId);
		appendDefaultFields(sTableNamePrefix);
	}

	private void appendDefaultFields(String sTableNamePrefix)
			throws WCMException {
		// Without cached metadata nothing can be compared, so the method only logs and returns.
		TableInfo tableInfo = m_oDBMgr
				.getTableInfo(sTableNamePrefix);
		if (tableInfo == null) { // 表不实际存在？？？？
			logger.info(I18NMessage.get(InfoViewDBMgr.class,
					"InfoViewDBMgr.label5", "指定的表[")
					+ sTableNamePrefix
					+ I18NMessage.get(InfoViewDBMgr.class,
							"InfoViewDBMgr.label6", "]不存在！"));
			return;
		}
		boolean bAdded = false;
		// Each DEFAULT_FIELDS entry whose key is absent from the cached table gets a column with
		// that entry's SQL type and length; the fifth argument is true where the field-based calls
		// pass !isNillable(), and no default value is given.
		for (int i = 0; i < InfoViewConstants.DEFAULT_FIELDS.getDataTypesCount(); i++) {
			InfoViewDataType oDataType = InfoViewConstants.DEFAULT_FIELDS
					.getDataTypeAt(i);
			String sFieldName = oDataType.getKey();

			if (tableInfo.getFieldInfo(sFieldName) != null) { // 字段存在
				logger.info(I18NMessage.get(InfoViewDBMgr.class,
						"InfoViewDBMgr.label5", "指定的表[")
						+ sTableNamePrefix
						+ I18NMessage.get(InfoViewDBMgr.class,
								"InfoViewDBMgr.label7", "]的字段[")
						+ sFieldName
						+ I18NMessage.get(InfoViewDBMgr.class,
								"InfoViewDBMgr.label1", "]已经存在！"));
				continue;
			} else { // 字段不存在？？？
				bAdded = true;
			}

			// 具体添加表的字段
			String sAddSql = m_oDBMgr.getDBType().sqlAddField(
					sTableNamePrefix,
					sFieldName,
					oDataType.getSqlDataType(), oDataType
							.getMaxLength(), true, null, 0);

			m_oDBMgr.sqlExecuteUpdate(sAddSql);
		}

		if (bAdded) { // 若添加过字段到表，则重新到该表的字段信息到内存
			m_oDBMgr.reloadTableInfo(sTableNamePrefix);
		}
	}

	
	
	/**
	 * 根据InfoView的DBField定义,在物理表中创建这个字段。
	 */
	@Override
	public void createDBField(User user, InfoView infoView, InfoViewField dbField)
			throws WCMException {
		// Uses the same threshold as deleteDBField: ids below it go to the id-based overload.
		int nMaxOldInfoViewId = getNewRuleFromInfoViewId();
		// 旧版本的处理
		if (infoView.getId() < nMaxOldInfoViewId) {
			createDBField(user, infoView.getId(), dbField.getId());
			return;
		}
		
		String fieldName = LetterConvertor.convertToFirstLetter(dbField.getName());
		String sTableName = InfoViewConstants.makeTrueTableName(infoView.getId());
		
		if (m_oDBMgr.getFieldInfo(sTableName, fieldName) != null) {
			return;
		}
		
		// 扩大字段的长度
		int maxLength = (int) (dbField.getMaxLength() * RATE_OF_FIELD_LENGTH);
		String sAddSql = m_oDBMgr.getDBType().sqlAddField(sTableName, fieldName,
				dbField.getDataType(), maxLength, !dbField.isNillable(),
				dbField.getDefaultValue(), 0);
		m_oDBMgr.sqlExecuteUpdate(sAddSql);
		// The derived column name is stored and saved on the field, then the cache is reloaded so
		// the new column is visible.
		dbField.setTrueFieldName(fieldName);
		dbField.save(user);
		m_oDBMgr.reloadTableInfo(sTableName);
	}
	
	/**
	 * Reads NEWRULE_FROM_INFOVIEWID from system configuration, asking for "-1" as the default; a
	 * value that is not an integer is logged and -1 is returned.
	 */
	private static int getNewRuleFromInfoViewId() throws WCMException {
		int nNewRuleFromInfoViewId = -1;
		String sNewRuleFromInfoViewId = ConfigServer.getServer()
				.getSysConfigValue("NEWRULE_FROM_INFOVIEWID", "-1");
		try {
			nNewRuleFromInfoViewId = Integer.parseInt(sNewRuleFromInfoViewId);
		} catch (NumberFormatException e) {
			logger.error(I18NMessage.get(InfoViewDBMgr.class,
					"InfoViewDBMgr.label8", "新规则起始的ID配置错误![")
					+ sNewRuleFromInfoViewId + "]", e);
		}
		return nNewRuleFromInfoViewId;
	}
}
