/*
 * Starts and stops the cache managers listed in XML configuration. On start it first initialises
 * the persistent-object cache manager, then creates each configured manager by bean id through the
 * factory and initialises it in configuration order, logging memory use before and after each. On
 * shutdown it clears each manager and drops the configuration list, so the next access reloads it.
 */
package com.calbedor.infra.support.cache;

import com.calbedor.DreamFactory;
import com.calbedor.infra.BaseServer;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.config.XMLConfigServer;
import com.calbedor.infra.persistent.cache.ICachedPOMgr;
import com.calbedor.infra.util.CMyMemory;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * 缓存服务器<br>
 */
public class CacheServer extends BaseServer {
  /**
   * Loaded lazily by getConfigs: null means not yet loaded, while an empty array means nothing is
   * configured.
   */
  private CacheMgrConfig[] m_arConfig = null;

  private static Logger s_logger = Logger.getLogger(CacheServer.class);

  protected void doShutdown() {
    try {
      int nCount = getConfigs().length;
      for (int i = 0; i < nCount; i++) {
        getManagerAt(i).clear();
      }
      // Dropping the list after the managers are cleared makes a later getConfigs call read the
      // XML configuration again.
      setConfig(null);
    } catch (Exception ex) {
      s_logger.error(I18NMessage.get(CacheServer.class, "CacheServer.label1", "Cache Server关闭的时候出现异常！"),
          ex);
    }
  }

  /**
   * Asks the factory for the bean of the index-th configuration on every call; an index outside
   * the array throws.
   */
  protected ICacheMgr getManagerAt(int index) {
    return (ICacheMgr) DreamFactory.createObjectById(getConfigs()[index].getBeanId());
  }

  protected boolean doStart() throws WCMException {
    ICachedPOMgr oPOMgr = (ICachedPOMgr) DreamFactory.createObjectById("ICachedPOMgr");
    // Without the persistent-object cache manager the start fails with code 10 before any
    // configured manager is touched.
    if (oPOMgr == null)
      throw new WCMException(10, "ICachedPOMgr Config Error!");
    oPOMgr.init();
    int nCount = getConfigs().length;
    for (int i = 0; i < nCount; i++) {
      s_logger.info("缓存服务器" + (i + 1) + "[" + getConfigs()[i].getName() + "]正在启动,启动前内存["
          + CMyMemory.toMemoryInfo() + "]" + ".......");
      getManagerAt(i).init();
      s_logger.info("缓存服务器" + (i + 1) + "[" + getConfigs()[i].getName() + "]启动完成，启动后内存["
          + CMyMemory.toMemoryInfo() + "]" + "!");
    }
    return true;
  }

  /**
   * 加载数据来源配置信息
   */
  private void loadConfig() {
    List<CacheMgrConfig> configList = XMLConfigServer.getInstance().getConfigObjects(
        CacheMgrConfig.class);
    if (configList == null || configList.size() == 0) {
      // An empty array is stored instead of null, so getConfigs does not reload on every call when
      // nothing is configured.
      setConfig(new CacheMgrConfig[0]);
    } else {
      CacheMgrConfig[] configs = toCacheMgrConfigArray(configList);
      setConfig(configs);
    }
  }

  public CacheMgrConfig[] getConfigs() {
    if (m_arConfig == null)
      loadConfig();
    return m_arConfig;
  }

  public void setConfig(CacheMgrConfig[] CacheMgrConfig) {
    m_arConfig = CacheMgrConfig;
  }

  private static CacheMgrConfig[] toCacheMgrConfigArray(List<CacheMgrConfig> list) {
    // Returns null for an empty list, but loadConfig only calls it with a non-empty one.
    if (list == null || list.size() == 0)
      return null;
    CacheMgrConfig[] configArr = new CacheMgrConfig[list.size()];
    for (int i = 0; i < list.size(); i++)
      configArr[i] = list.get(i);
    return configArr;
  }
}
