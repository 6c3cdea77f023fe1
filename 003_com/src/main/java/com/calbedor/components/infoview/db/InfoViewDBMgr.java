/*
 * Creates and drops the database tables and columns behind an infoview through the shared
 * DBManager, and keeps DBManager's cached table metadata in step after each DDL statement. A new
 * table gets a primary key column, then the default fields, then a unique index on DocumentId.
 * Field creation and deletion use one of two column-naming rules. Infoviews whose id is below the
 * configured NEWRULE_FROM_INFOVIEWID get a name made from the field id. Others get a name built
 * from the field's name, with its length scaled by RATE_OF_FIELD_LENGTH. The create and delete
 * methods first consult the metadata cache and return without running SQL when there is nothing to
 * do.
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

import org.apache.log4j.Logger;

public class InfoViewDBMgr
implements IInfoViewDBMgr
{
  /**
   * Multiplier applied to a field's max length under the name-based rule only; the int cast
   * truncates, so 100 gives 150 and 7 gives 10.
   */
  public static double RATE_OF_FIELD_LENGTH = 1.5D;
  private static Logger logger = Logger.getLogger(InfoViewDBMgr.class);
  /**
   * Every statement and every metadata lookup or reload in this class goes through this one
   * DBManager.
   */
  private DBManager m_oDBMgr = null;

  public InfoViewDBMgr()
  {
    this.m_oDBMgr = DBManager.getDBManager();
  }

  public void createDBTable(User loginUser, int nInfoViewId)
    throws WCMException
  {
    String sTrueTableName = InfoViewConstants.makeTrueTableName(nInfoViewId);

    // An existing cached table makes the call a no-op, so repeated calls for the same infoview are
    // harmless.
    if (this.m_oDBMgr.getTableInfo(sTrueTableName) != null) {
      return;
    }

    createTableInDB(loginUser, nInfoViewId, sTrueTableName);

    // Reloads again so the cache also reflects the columns added after createTableInDB's own
    // reload.
    if (sTrueTableName != null) {
      this.m_oDBMgr.reloadTableInfo(sTrueTableName);
    }
  }

  private void createTableInDB(User loginUser, int nInfoViewId, String sTableName) throws WCMException {
    if (this.m_oDBMgr.getTableInfo(sTableName) != null) {
      return;
    }

    // The primary key column name comes from InfoViewConstants.getIdFieldName for this table.
    String sCreateSQL = this.m_oDBMgr.getDBType().sqlCreateTableWithPrimary(sTableName, InfoViewConstants.getIdFieldName(sTableName));

    this.m_oDBMgr.sqlExecuteUpdate(sCreateSQL);
    // This reload must come before appendDefaultFields, which reads the table from the cache and
    // adds nothing if the table is not there.
    this.m_oDBMgr.reloadTableInfo(sTableName);

    appendDefaultFields(loginUser, nInfoViewId);

    // the last digits of the current time keep the index name unique
    long nCurMilliSeconds = System.currentTimeMillis();
    String sCurMillis = String.valueOf(nCurMilliSeconds);
    int nPartLen = 9;
    int nLen = sCurMillis.length();
    // Keeps the last nine digits of the millisecond count, so for infoview 12 the index is
    // IXIV_12_ followed by nine digits.
    sCurMillis = sCurMillis.substring(nLen - nPartLen);

    String sIndexName = "IXIV_" + nInfoViewId + "_" + sCurMillis;
    // A unique index on DocumentId allows at most one row per document; it expects a DocumentId
    // column to exist once the default fields are added.
    String sUniqueIndexSQL = "create unique index " + sIndexName + 
      " on " + sTableName + "(" + 
      "DocumentId" + ")";
    this.m_oDBMgr.sqlExecuteUpdate(sUniqueIndexSQL);
  }

  /**
   * Id-based naming rule: the column name comes from the field id, and the call is skipped when
   * the cache already has that column.
   */
  private void createDBField(User loginUser, int nInfoViewId, int nFieldId)
    throws WCMException
  {
    String sTrueTable = InfoViewConstants.makeTrueTableName(nInfoViewId);
    String sFieldName = InfoViewConstants.makeTrueFieldName(nFieldId);
    if (this.m_oDBMgr.getFieldInfo(sTrueTable, sFieldName) != null) {
      return;
    }
    createFieldInDB(loginUser, nFieldId, sTrueTable);

    this.m_oDBMgr.reloadTableInfo(sTrueTable);
  }

  private void createFieldInDB(User loginUser, int nFieldId, String sTrueTable) throws WCMException
  {
    InfoViewField oField = InfoViewField.findById(nFieldId);
    String sTrueFieldName = InfoViewConstants.makeTrueFieldName(nFieldId);
    // Uses the field's max length unscaled and sets the not-null flag when the field is not
    // nillable.
    String createFieldSQL = this.m_oDBMgr.getDBType().sqlAddField(sTrueTable, sTrueFieldName, 
      oField.getDataType(), oField.getMaxLength(), !oField.isNillable(), 
      oField.getDefaultValue(), 0);

    this.m_oDBMgr.sqlExecuteUpdate(createFieldSQL);

    // Records the column name on the field and persists it as loginUser.
    oField.setTrueFieldName(sTrueFieldName);
    oField.save(loginUser);
  }

  /**
   * Only builds the CREATE TABLE text and never executes it; the id column is named table name
   * plus "Id" with type code 4, the code XMLContentRender treats as an integer.
   */
  public String createTableSQL(int nInfoViewID) throws WCMException
  {
    String sTrueTable = InfoViewConstants.makeTrueTableName(nInfoViewID);
    String sIdFieldName = sTrueTable + "Id";
    DBType oDBType = this.m_oDBMgr.getDBType();
    StringBuffer sText = new StringBuffer();
    sText.append(oDBType.sqlCreateTable());
    sText.append(" ");
    sText.append(sTrueTable);
    sText.append("\n");
    sText.append("(\n");
    sText.append("      ");
    sText.append(sIdFieldName);
    sText.append(" ");
    sText.append(oDBType.getTypeName(4));
    sText.append(" Primary Key \n");
    sText.append(")");
    return sText.toString();
  }

  /**
   * Id-based rule counterpart of the public deleteDBField; nothing happens if the cache lacks the
   * column.
   */
  private void deleteDBField(User loginUser, int nInfoViewId, int nFieldId)
    throws WCMException
  {
    DBType dbType = this.m_oDBMgr.getDBType();
    String sTrueTable = InfoViewConstants.makeTrueTableName(nInfoViewId);
    String sFieldName = InfoViewConstants.makeTrueFieldName(nFieldId);
    if (this.m_oDBMgr.getFieldInfo(sTrueTable, sFieldName) == null) {
      return;
    }
    String sql = null;
    try {
      sql = dbType.sqlDropField(sTrueTable, sFieldName);
    } catch (Exception e) {
      // Any failure while generating the DROP statement is wrapped in a WCMException.
      throw new WCMException(I18NMessage.get(InfoViewDBMgr.class, "InfoViewDBMgr.label3", "生成删除字段脚本出错！"), e);
    }
    this.m_oDBMgr.sqlExecuteUpdate(sql);

    // Removes the column from the cached TableInfo directly instead of reloading the table.
    this.m_oDBMgr.getTableInfos().getTableInfo(sTrueTable).removeFieldInfo(sFieldName);
  }

  public void deleteDBField(User loginUser, InfoView iv, InfoViewField field)
    throws WCMException
  {
    // Ids below the threshold go to the id-based rule; all other ids use a column named from the
    // field's name.
    int nRuleFrom = getNewRuleFromInfoViewId();
    if (iv.getId() < nRuleFrom) {
      deleteDBField(loginUser, iv.getId(), field.getId());
      return;
    }
    // The column name is derived from the field's display name by LetterConvertor rather than from
    // its id.
    String fieldName = LetterConvertor.convertToFirstLetter(field.getName());
    String sTrueTable = InfoViewConstants.makeTrueTableName(iv.getId());

    if (this.m_oDBMgr.getFieldInfo(sTrueTable, fieldName) == null) {
      return;
    }
    String sql = null;
    try {
      DBType dbType = this.m_oDBMgr.getDBType();
      sql = dbType.sqlDropField(sTrueTable, fieldName);
    } catch (Exception e) {
      throw new WCMException(I18NMessage.get(InfoViewDBMgr.class, "InfoViewDBMgr.label3", "生成删除字段脚本出错！"), e);
    }
    this.m_oDBMgr.sqlExecuteUpdate(sql);

    this.m_oDBMgr.getTableInfos().getTableInfo(sTrueTable).removeFieldInfo(fieldName);
  }

  /**
   * Drops the table if the cache knows it, then removes its entry from the cached table list.
   */
  public void deleteDBTable(User loginUser, int nInfoViewId)
    throws WCMException
  {
    DBType dbType = this.m_oDBMgr.getDBType();
    String sTrueTable = InfoViewConstants.makeTrueTableName(nInfoViewId);
    if (this.m_oDBMgr.getTableInfo(sTrueTable) == null) {
      return;
    }
    String sql = null;
    try {
      sql = dbType.sqlDropTable(sTrueTable);
    } catch (Exception e) {
      throw new WCMException(I18NMessage.get(InfoViewDBMgr.class, "InfoViewDBMgr.label4", "生成删除表脚本出错！"), e);
    }

    this.m_oDBMgr.sqlExecuteUpdate(sql);

    this.m_oDBMgr.getTableInfos().removeTableInfo(sTrueTable);
  }

  public void appendDefaultFields(User loginUser, int nInfoViewId)
    throws WCMException
  {
    String sTableName = InfoViewConstants.makeTrueTableName(nInfoViewId);
    appendDefaultFields(sTableName);
  }

  private void appendDefaultFields(String sTableName) throws WCMException {
    boolean bNeedReloadTable = false;
    // Works from the cached TableInfo, so the table must have been reloaded after creation.
    TableInfo ti = this.m_oDBMgr.getTableInfo(sTableName);
    if (ti == null) {
      logger.info(I18NMessage.get(InfoViewDBMgr.class, "InfoViewDBMgr.label5", "指定的表[") + sTableName + I18NMessage.get(InfoViewDBMgr.class, "InfoViewDBMgr.label6", "]不存在！"));
      return;
    }
    for (int i = 0; i < InfoViewConstants.DEFAULT_FIELDS.getDataTypesCount(); ++i) {
      InfoViewDataType dataType = InfoViewConstants.DEFAULT_FIELDS.getDataTypeAt(i);
      String key = dataType.getKey();
      if (ti.getFieldInfo(key) == null) {
        bNeedReloadTable = true;
        // Missing default columns are added with the not-null flag set and no default value;
        // existing ones are only logged.
        String createFieldSQL = this.m_oDBMgr.getDBType().sqlAddField(
          sTableName, key, 
          dataType.getSqlDataType(), 
          dataType.getMaxLength(), true, null, 0);
        this.m_oDBMgr.sqlExecuteUpdate(createFieldSQL);
      } else {
        logger.info(I18NMessage.get(InfoViewDBMgr.class, "InfoViewDBMgr.label5", "指定的表[") + sTableName + I18NMessage.get(InfoViewDBMgr.class, "InfoViewDBMgr.label7", "]的字段[") + key + I18NMessage.get(InfoViewDBMgr.class, "InfoViewDBMgr.label1", "]已经存在！"));
      }
    }
    // Reloads only when at least one column was added.
    if (bNeedReloadTable)
      this.m_oDBMgr.reloadTableInfo(sTableName);
  }

  public void createDBField(User loginUser, InfoView iv, InfoViewField field)
    throws WCMException
  {
    int nRuleFrom = getNewRuleFromInfoViewId();
    if (iv.getId() < nRuleFrom) {
      createDBField(loginUser, iv.getId(), field.getId());
      return;
    }
    String fieldName = LetterConvertor.convertToFirstLetter(field.getName());
    String sTrueTable = InfoViewConstants.makeTrueTableName(iv.getId());

    if (this.m_oDBMgr.getFieldInfo(sTrueTable, fieldName) != null) {
      return;
    }

    int nFieldLen = (int)(field.getMaxLength() * RATE_OF_FIELD_LENGTH);
    String createFieldSQL = this.m_oDBMgr.getDBType().sqlAddField(sTrueTable, fieldName, 
      field.getDataType(), nFieldLen, !field.isNillable(), 
      field.getDefaultValue(), 0);

    this.m_oDBMgr.sqlExecuteUpdate(createFieldSQL);

    // The chosen column name is saved on the field before the cache is reloaded.
    field.setTrueFieldName(fieldName);
    field.save(loginUser);

    this.m_oDBMgr.reloadTableInfo(sTrueTable);
  }

  // infoviews with an id below this configured value use the old field naming rule
  private static int getNewRuleFromInfoViewId() throws WCMException {
    ConfigServer oServer = ConfigServer.getServer();
    // An absent setting yields -1, and a non-numeric value is logged and also yields -1, so any id
    // of -1 or more uses the name-based rule.
    String sValue = oServer.getSysConfigValue("NEWRULE_FROM_INFOVIEWID", "-1");
    int nBase = -1;
    try {
      nBase = Integer.parseInt(sValue);
    } catch (NumberFormatException e) {
      logger.error(I18NMessage.get(InfoViewDBMgr.class, "InfoViewDBMgr.label8", "新规则起始的ID配置错误![") + sValue + "]", e);
    }
    return nBase;
  }
}
