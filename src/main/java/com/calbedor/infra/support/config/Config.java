/*
 * Persistent system configuration record in table WCMCONFIG, holding a type, a key, a description,
 * a value and an encryption flag. When the flag is set, values pass through
 * CMyEncrypt.setAnotherChar on write and again on read. isValid checks required properties and key
 * rules for new records, rewrites a pending value through setValue, and rejects a key already used
 * by another record of the same type and site.
 */
package com.calbedor.infra.support.config;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyEncrypt;
import com.calbedor.infra.util.CMyString;

/**
 * 系统配置对象，对应于数据中的系统配置表<br>
 */
public class Config extends BaseObj {
  public static final int OBJ_TYPE = 701;

  public static final String DB_TABLE_NAME = "WCMCONFIG";

  public static final String DB_ID_NAME = "CONFIGID";

  
  public static final int TYPE_NORM = 0;

  /**
   * For this type isValid requires the key to be exactly two characters long.
   */
  public static final int TYPE_FILE_PATH = 10;
  
  public static final int TYPE_JOB_SERVER = 15;
  
  public static final int TYPE_SCHEDULE_SERVER = 16;
  
  
  public static final int TYPE_CLUSTER_META = 13;

  public static final int TYPE_CUSTOM_ADD = 20;

  
  public String getDbTableName() {
    return DB_TABLE_NAME;
  }

  public String getIdFieldName() {
    return DB_ID_NAME;
  }

  public int getWCMType() {
    return OBJ_TYPE;
  }

  /**
   * Reads CTYPE, falling back to TYPE_NORM (0) when the property is absent.
   */
  public int getType() {
    return getPropertyAsInt("CTYPE", TYPE_NORM);
  }

  /**
   * Looks the name up in the ConfigServer's configured type list; an unlisted type gives an empty
   * string.
   */
  public String getTypeName() {
    return ConfigServer.getServer().getTypeName(getType());
  }

  /**
   * The type can only be set while the record is in add mode; afterwards error 1102 is thrown.
   */
  public boolean setType(int nType) throws WCMException {
    if (!isAddMode())
      throw new WCMException(1102,
          I18NMessage.get(Config.class, "Config.label1", "属性Type不允许修改（Config.setType）"));
    return setProperty("CTYPE", nType);
  }

  public String getConfigKey() {
    return (String) getProperty("CKEY");
  }

  /**
   * The key is upper-cased only later, when isValid runs for a new record.
   */
  public boolean setConfigKey(String strConfigKey) throws WCMException {
    // 不处理大小写，也不检查是否和FilePathId重复
    return setProperty("CKEY", strConfigKey);
  }

  public boolean isEncrypted() {
    return getPropertyAsBoolean("ENCRYPTED", false);
  }

  public String getDesc() {
    return (String) getProperty("CDESC");
  }

  public boolean setDesc(String strDesc) throws WCMException {
    return setProperty("CDESC", strDesc);
  }
  
  /**
   * A null value returns null without checking the flag; an encrypted value goes through
   * setAnotherChar before being returned.
   */
  public String getValue() {
    String strValue = (String) getProperty("CVALUE");
    if (strValue == null)
      return null;
    if (isEncrypted()) {
      strValue = CMyEncrypt.setAnotherChar(strValue);
    }
    return strValue;
  }

  /**
   * In add mode the value is stored untransformed with the flag set to false, whatever the flag
   * currently says; otherwise the record's current flag decides, e.g. an existing record with
   * ENCRYPTED true stores setAnotherChar(value).
   */
  public boolean setValue(String strValue) throws WCMException {
    boolean bEncrypt = isEncrypted();
    if (isAddMode())
      bEncrypt = false;
    return setValue(strValue, bEncrypt);
  }

  /**
   * A null value fails with code 10. The flag is written first, and if that write reports failure
   * the value is left unchanged.
   */
  public boolean setValue(String strValue, boolean bEncrypt) throws WCMException {
    if (strValue == null)
      throw new WCMException(10,
          I18NMessage.get(Config.class, "Config.label2", "配置值不能为空（Config.setValue）"));
    if (!setProperty("ENCRYPTED", bEncrypt))
      return false;
    if (bEncrypt) {
      strValue = CMyEncrypt.setAnotherChar(strValue);
    }
    return setProperty("CVALUE", strValue);
  }

  /**
   * For a new record, SITEID defaults to 0 when absent, and CTYPE, CKEY and CVALUE must all be
   * set, else error 1106.
   */
  public boolean isValid() throws WCMException {
    String strConfigKey = null;
    int nSiteId = 0;
    String strValue = null;
    if (isAddMode()) {
      // 0、读取属性
      if (getAllProperty().get("SITEID") != null)
        nSiteId = ((Number) getAllProperty().get("SITEID")).intValue();
      String strType = getPropertyAsString("CTYPE");
      if (strType == null)
        throw new WCMException(1106,
            I18NMessage.get(Config.class, "Config.label3", "属性Type没有设置(Config.isValid)"));
      strConfigKey = (String) getAllProperty().get("CKEY");
      if (strConfigKey == null)
        throw new WCMException(1106,
            I18NMessage.get(Config.class, "Config.label4", "属性ConfigKey没有设置(Config.isValid)"));
      // 强制为2位
      if (Config.TYPE_FILE_PATH == Integer.parseInt(strType) && (strConfigKey.length() != 2)) {
        throw new WCMException(1104, I18NMessage.get(Config.class,
            "Config.label5", "目录配置中关键字必须为2位!您设置的关键字是[")
            + strConfigKey + "]");
      }
      getAllProperty().put("CKEY", strConfigKey.toUpperCase()); // ConfigKey
      // 总会是大写的
      strValue = (String) getAllProperty().get("CVALUE");
      // Only a null value is rejected; an empty string is accepted.
      if (getAllProperty().get("CVALUE") == null)
        // strValue 可以为空
        throw new WCMException(1106,
            I18NMessage.get(Config.class, "Config.label6", "属性Value没有设置(Config.isValid)"));
    } else {
      // An existing record must carry a pending change, else 1107. Only the new CVALUE is read
      // here, and strConfigKey stays null.
      if (!isModified())
        throw new WCMException(1107,
            I18NMessage.get(Config.class, "Config.label7", "对象属性没有更改(Config.isValid)"));
      strValue = getNewPropertyAsString("CVALUE");
    }
    if (strValue != null) {
      boolean bEncrypted = isEncrypted();
      // A pending change to ENCRYPTED wins over the stored flag; the value was already encoded for
      // that flag by setValue, so it is decoded first and stored encoded exactly once.
      if (isChangeProperty("ENCRYPTED")) {
        bEncrypted = (getNewPropertyAsInt("ENCRYPTED", 0) == 1);
      }
      setValue(bEncrypted ? CMyEncrypt.setAnotherChar(strValue) : strValue, bEncrypted);
    }
    // strConfigKey is only set in add mode, so the duplicate query runs only for new records. It
    // matches the same key, type and site, with the key passed through CMyString.filterForSQL.
    if (strConfigKey != null) {
      // 检查key是否重复
      String strCondition = " (CKey='" + CMyString.filterForSQL(strConfigKey) + "') and (CType="
          + getType() + ") and SiteId=" + nSiteId;
      if (!isAddMode())
        strCondition += " and " + getIdFieldName() + "<>" + getId();
      if (checkExists(strCondition))
        throw new WCMException(1108, I18NMessage.get(
            Config.class, "Config.label8", "相同类别的配置信息中关键字已经存在（Config.isValid）"));
    }
    return true;
  }
  
  /**
   * 根据ID查找系统配置
   * 
   * @param id 系统配置ID
   * @return
   * @throws WCMException
   */
  public static final Config findById(int id) throws WCMException {
    // Zero or negative ids return null without a lookup.
    if (id <= 0)
      return null;
    return (Config) BaseObj.findById(Config.class, id);
  }
  
  /**
   * 创建一个新的系统配置对象
   * 
   * @return
   * @throws WCMException
   */
  public static final Config createNewInstance() throws WCMException {
    return (Config) BaseObj.createNewInstance(Config.class);
  }

  public static final Config findByKey(Object keyValue) throws WCMException {
    return (Config) BaseObj.findByKey(Config.class, keyValue);
  }
  
  public void insert() throws WCMException {
    super.insert();
  }

  /**
   * Synchronized on this object, so concurrent update calls on the same Config run one at a time.
   */
  public synchronized void update() throws WCMException {
    super.update();
  }
  
  public int delete() throws WCMException {
    return super.delete();
  }
}
