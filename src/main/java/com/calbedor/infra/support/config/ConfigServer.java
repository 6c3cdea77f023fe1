/*
 * Central configuration service over two sources: the properties of the INI file, and the site-0
 * Config records from the database, kept in a map keyed by upper-case key. Both are loaded on
 * start, and again lazily on first use after clear. The listener methods keep the map in step as
 * Config records are added, modified or deleted, and proxy-type records also push their key and
 * value to CMy3WLib. The INI setters rewrite the file on disk and then update the in-memory
 * properties; type ids and names come from XML configuration.
 */
package com.calbedor.infra.support.config;

import com.calbedor.DreamFactory;
import com.calbedor.infra.BaseServer;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.config.XMLConfigServer;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnAdd;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;
import com.calbedor.infra.util.CMy3WLib;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 该类已经成为系统的配置中心<br>
 */
public class ConfigServer extends BaseServer implements IObjectLCListenerOnAdd,
    IObjectLCListenerOnModify, IObjectLCListenerOnDel {
  /**
   * 系统配置信息，通过SiteId=0在该服务器初始化的时候被装载<br>
   * 每一个配置的key都是全球唯一的
   */
  private HashMap m_hmSysConfigs = null;

  /**
   * 用于保存ini文件名的常量
   */
  public static final String INI_FILENAME = "TRSWCMApp.ini";

  /**
   * Null until loadIniProperties runs; clear resets it to null.
   */
  private Properties m_oINIProperties = null;

  /**
   * CTYPE value that marks a proxy record in putConfigValue.
   */
  private static final int TYPE_PROXY = 1;

  /**
   * Parallel to m_arTypeIds: m_arTypeNames[i] is the name of type m_arTypeIds[i]. Both stay null
   * when the XML lists no types.
   */
  private String m_arTypeNames[];

  private int m_arTypeIds[];

  /**
   * 指定了WCM目录在单机模式下的KEY值
   */
  private static final String WCM_PATH_CONFIG = "WCM_PATH";

  /**
   * Returns the same factory bean as getServer.
   */
  public static ConfigServer createInstance() {
    return (ConfigServer) DreamFactory.createObjectById("ConfigServer");
  }

  /**
   * 更新Config表中指定的Key的值
   * 
   * @param strKey
   * @param strValue
   * @throws WCMException
   */
  public void updateConfigValue(String strKey, String strValue) throws WCMException {
    // 0、检查参数
    if (strKey == null || strKey.length() == 0 || strValue == null)
      return;
    // 1、获得需要修改的配置对象
    Config oConfig = getSysConfig(strKey);
    // Unknown keys are ignored silently, so only existing records can be updated this way.
    if (oConfig == null)
      return;
    // 1.1、判断是否提供的值与本来的值一样，一样则不修改直接返回
    if (strValue.equals(oConfig.getValue()))
      return;
    // 2、修改key
    oConfig.setValue(strValue);
    // 3、调用接口更新
    oConfig.update();
  }

  /**
   * 动态更新Config项<br>
   */
  public void notifyOnModifyObj(BaseObj oModifiedObj, int nEventType) throws WCMException {
    // Events for any object that is not a Config are ignored.
    if (oModifiedObj == null || !(oModifiedObj instanceof Config))
      return;
    Config oConfig = (Config) oModifiedObj;
    // Replaces the map entry under the record's current upper-case key.
    putConfigValue(oConfig);

  }

  public void notifyOnAddObj(BaseObj oInnerObj) throws WCMException {
    if (oInnerObj == null || !(oInnerObj instanceof Config))
      return;
    Config oConfig = (Config) oInnerObj;
    putConfigValue(oConfig);
  }

  public void notifyOnDelObj(BaseObj oClosingObj, int nEventType) throws WCMException {
    if (oClosingObj == null || !(oClosingObj instanceof Config))
      return;
    Config oConfig = (Config) oClosingObj;
    removeConfigValue(oConfig);
  }

  /**
   * 获取对应于特定Key的配置信息<br>
   * 注意：key是忽略大小写的，在系统中默认的系统配置对象都是全大写，外部传入的key会被转成大写
   * 
   * @param strKey
   * @return
   * @throws WCMException
   */
  public Config getSysConfig(String strKey) throws WCMException {
    // Triggers the lazy load on first use; a null key throws NullPointerException. Example:
    // "show_error_detailinfo" looks up "SHOW_ERROR_DETAILINFO".
    return (Config) getSysConfigs().get(strKey.toUpperCase());
  }

  public String getSysConfigValue(String strKey, String strDefaultValue) throws WCMException {
    Config oConfig = getSysConfig(strKey);
    if (oConfig == null)
      return strDefaultValue;
    // A missing record gives the default; otherwise the stored value goes through
    // CMyString.showNull with the same default.
    return CMyString.showNull(oConfig.getValue(), strDefaultValue);
  }

  /**
   * 装载系统配置信息<br>
   * 只有当SysConfig还没有被初始化过的情况下，才从数据库中读取数据
   * 
   * @return
   * @throws WCMException
   */
  private synchronized boolean loadSysConfigs() throws WCMException {
    // Being synchronized, with this check first, concurrent first callers load the records only
    // once.
    if (m_hmSysConfigs != null)
      return true;
    try {
      Configs oConfigs = new Configs();
      oConfigs.open(new WCMFilter("", "SiteId = 0", ""));
      // The map is assigned before the loop because putConfigValue reaches it through
      // getSysConfigs; while the field is still null that call would start loading again.
      m_hmSysConfigs = new HashMap(oConfigs.size());
      Config oConfig = null;
      for (int i = 0; i < oConfigs.size(); i++) {
        oConfig = (Config) oConfigs.getAt(i);
        if (oConfig == null)
          continue;
        putConfigValue(oConfig);
      }
      oConfigs.clear();
      return true;
    } catch (Exception ex) {
      throw new WCMException(1100, I18NMessage.get(
          ConfigServer.class, "ConfigServer.label1", "装载系统配置信息失败"), ex);
    }
  }

  public synchronized void clear() {
    // If the database records were never loaded, the INI properties are left in place.
    if (m_hmSysConfigs == null)
      return;
    m_hmSysConfigs.clear();
    m_hmSysConfigs = null;
    m_oINIProperties.clear();
    m_oINIProperties = null;
  }

  public static ConfigServer getServer() {
    return (ConfigServer) DreamFactory.createObjectById("ConfigServer");
  }

  /**
   * 获取配置文件信息
   * 
   * @return
   */
  public String getInitProperty(String key) {
    try {
      // A failure to load the INI file, or a missing key, both give null here instead of an
      // exception.
      return (String) getProperties().get(key);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * 获取配置文件信息
   * 
   * @return
   * @throws WCMException
   */
  private Properties getProperties() throws WCMException {
    if (m_oINIProperties == null) {
      loadIniProperties();
    }
    return m_oINIProperties;
  }

  /**
   * 加载配置文件信息
   */
  private void loadIniProperties() throws WCMException {
    if (m_oINIProperties != null)
      return;

    // The object is assigned before reading, so after a failed read an empty set stays in place
    // and later calls do not retry.
    m_oINIProperties = new Properties();

    FileInputStream inStream = null;
    try {
      inStream = new FileInputStream(CMyFile.mapResouceFullPath(INI_FILENAME));
      m_oINIProperties.load(inStream);
    } catch (Exception ex) {
      throw new WCMException(
          1100,
          I18NMessage.get(ConfigServer.class, "ConfigServer.label2",
              "装载系统初始化配置信息失败（Application.readIniProperties）"), ex);
    } finally {
      if (inStream != null) {
        try {
          inStream.close();
        } catch (Exception ignore) {
          // nothing.
        }
      }
    }
    // 修正WCM_PATH中的路径分隔符
    try {
      // Converts the separators in WCM_PATH to the platform's: on '/' systems backslashes become
      // slashes, elsewhere slashes become backslashes, e.g. "C:\wcm" becomes "C:/wcm". If the key
      // is missing, replaceAll throws on null and the empty catch leaves the properties as loaded.
      String strMailSubConfig = (String) m_oINIProperties.get(WCM_PATH_CONFIG);
      String strSlash = "";
      String strRplSlash = "";
      if (File.separatorChar == '/') {
        strSlash = "\\\\"; // Reg 需要 \\\\
        strRplSlash = "/";
      } else {
        strSlash = "/";
        strRplSlash = "\\\\"; // Reg 需要 \\\\
      }
      strMailSubConfig = strMailSubConfig.replaceAll(strSlash, strRplSlash); // 统一为当前系统的分隔符
      m_oINIProperties.setProperty(WCM_PATH_CONFIG, strMailSubConfig);
    } catch (Exception e) {
    }
  }

  // 操作修改INI配置文件相关方法。

  /**
   * 修改初始化文件的配置信息
   * 
   * @param key
   * @param value
   */
  public void setInitProperties(String key, String value) throws WCMException {
    // On '\' platforms each backslash is doubled before writing, since Properties.load reads a
    // backslash as an escape, e.g. C:\wcm is written as C:\\wcm.
    if (File.separatorChar == '\\') {
      value = value.replaceAll("\\\\", "\\\\\\\\"); // 双杠转为四条杠
    }
    try {
      String oFile = CMyFile.mapResouceFullPath(INI_FILENAME);
      // The file is read and written as GBK.
      String fileString = CMyFile.readFile(oFile, "GBK");
      String record = key + "=" + value;
      String oData = null;
      // find looks for any line that starts with "key="; otherwise the record is appended.
      boolean matched = Pattern.compile("(?m)^" + key + "=").matcher(fileString).find();
      if (matched) {
        // Replaces the whole first line that starts with "key="; quoteReplacement keeps any $ or
        // backslash in the record literal.
        oData = fileString.replaceFirst("(?m)^" + key + "=[^\n]*$",
            Matcher.quoteReplacement(record));
      } else {
        oData = fileString + "\n" + record; // 换行不应该加在后面
      }
      CMyFile.writeFile(oFile, oData, "GBK");
      m_oINIProperties.put(key, value);
    } catch (Exception e) {
      // Any failure, from reading, matching or writing, is wrapped in a WCMException.
      throw new WCMException("修改文件配置出现错误", e);
    }
  }

  /**
   * 一次修改多条配置内容，避免文件读写频繁
   * 
   * @param oChanged
   * @throws WCMException
   */
  public void setInitProperties(Map oChanged) throws WCMException {
    // Applies the same per-key rewrite as the single-key version to one string, in map iteration
    // order. Keys and values must be Strings.
    try {
      String oFile = CMyFile.mapResouceFullPath(INI_FILENAME);
      String fileString = CMyFile.readFile(oFile, "GBK");
      for (Map.Entry entry : (Set<Map.Entry>) oChanged.entrySet()) {
        String key = (String) entry.getKey();
        String value = (String) entry.getValue();
        if (File.separatorChar == '\\') {
          value = value.replaceAll("\\\\", "\\\\\\\\");
        }
        String record = key + "=" + value;
        boolean matched = Pattern.compile("(?m)^" + key + "=").matcher(fileString).find();
        if (matched) {
          fileString = fileString.replaceFirst("(?m)^" + key + "=[^\n]*$",
              Matcher.quoteReplacement(record));
        } else {
          fileString = fileString + "\n" + record; // 换行不应该加在后面
        }
        // The file is written after each entry, so a failure partway leaves the earlier entries
        // already on disk.
        CMyFile.writeFile(oFile, fileString, "GBK");
        m_oINIProperties.put(key, value);
      }
    } catch (Exception e) {
      throw new WCMException("修改文件配置出现错误", e);
    }
  }

  protected void doShutdown() {
    clear();
  }

  protected boolean doStart() throws WCMException {
    // 1、装入初始配置文件
    loadIniProperties();
    loadSysConfigs();
    return true;
  }

  /**
   * 将配置信息放入系统配置中<br>
   * 如果类型是代理配置，则同时设置代理信息
   * 
   * @param oConfig
   * @throws WCMException
   */
  protected void putConfigValue(Config oConfig) throws WCMException {
    // Proxy records also pass their key and value to CMy3WLib.setProxyInfo, whether they arrive by
    // loading, adding or modifying.
    if (oConfig.getType() == TYPE_PROXY) {
      CMy3WLib.setProxyInfo(oConfig.getConfigKey(), oConfig.getValue());
    }
    // A record without a key throws NullPointerException here.
    getSysConfigs().put(oConfig.getConfigKey().toUpperCase(), oConfig);
  }

  /**
   * 将配置信息从系统配置中移除
   * 
   * @param oConfig
   * @throws WCMException
   */
  protected void removeConfigValue(Config oConfig) throws WCMException {
    getSysConfigs().remove(oConfig.getConfigKey().toUpperCase());
  }

  protected HashMap getSysConfigs() throws WCMException {
    return getSysConfigs(true);
  }

  /**
   * With bLazyInit false the current map is returned as is, even when it is null, and no load is
   * started.
   */
  protected HashMap getSysConfigs(boolean bLazyInit) throws WCMException {
    if (!bLazyInit)
      return m_hmSysConfigs;
    if (m_hmSysConfigs == null)
      loadSysConfigs();
    return m_hmSysConfigs;
  }

  // ////////////////////////////////////////Config
  // Types///////////////////////////////////////////
  public int[] getTypeIds() {
    if (m_arTypeIds == null)
      loadTypes();
    return m_arTypeIds;
  }

  public String[] getTypeNames() {
    if (m_arTypeNames == null)
      loadTypes();
    return m_arTypeNames;
  }

  /**
   * @param nType
   * @return
   */
  public String getTypeName(int nType) {
    if (m_arTypeIds == null)
      loadTypes();
    // loadTypes leaves the arrays null when the XML lists no types, so every lookup then gives "".
    if (m_arTypeIds == null) // 不是配置
      return "";
    for (int i = 0; i < m_arTypeIds.length; i++) {
      if (nType == m_arTypeIds[i])
        return m_arTypeNames[i];
    }
    return "";
  }

  private void loadTypes() {
    if (m_arTypeIds != null)
      return;
    List list = XMLConfigServer.getInstance().getConfigObjects(SystemCollocationConfig.class);
    // An empty list leaves both arrays null, so each later getter asks XMLConfigServer again.
    if (list.size() == 0)
      return;
    m_arTypeIds = new int[list.size()];
    m_arTypeNames = new String[list.size()];
    for (int i = 0; i < m_arTypeIds.length; i++) {
      SystemCollocationConfig loaderConfig = (SystemCollocationConfig) list.get(i);
      m_arTypeIds[i] = loaderConfig.getTypeId();
      m_arTypeNames[i] = loaderConfig.getName();
    }
  }

  /**
   * <P/>是否显示详细的错误信息
   * 
   * @return 是否显示详细的错误信息
   */
  public boolean isShowDetailErrorInfo() {
    try {
      // Only the exact lowercase string "true" turns this on; "TRUE", a missing key, or a load
      // failure all give false.
      String strValue = this.getSysConfigValue("SHOW_ERROR_DETAILINFO", "false");

      if ("true".equals(strValue)) {
        return true;
      } else
        return false;
    } catch (WCMException e) {
      return false;
    }
  }

  /**
   * Prints the INI value of WCM_PATH and the name of type 10 from the factory's ConfigServer.
   */
  public static void main(String[] args) {
    try {
      System.out.println(getServer().getInitProperty(WCM_PATH_CONFIG));
      System.out.println("Type 10:" + getServer().getTypeName(10));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
