/*
 * Keeps one logged-in FtpMgr for each distribution key of the FTP-type distributions, so
 * distributions with the same key share one connection. The map is built lazily by init from all
 * FTP distributions read as the system user. After that it is kept in step by the add, delete and
 * modify notifications, which ignore non-FTP targets. A failed connection is logged, may raise a
 * notification event, and is left out of the map, so lookups for it return null.
 */
package com.calbedor.components.common.publish.domain.distribute;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.message.notify.NotificationServer;
import com.calbedor.components.common.message.notify.Notifier;
import com.calbedor.components.common.publish.persistent.distribute.PublishDistribution;
import com.calbedor.components.common.publish.persistent.distribute.PublishDistributions;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.cache.ICacheMgr;
import com.calbedor.infra.util.ftp.FtpMgr;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.aton.container.ContainerUtil;

/**
 * 文件分发对象的缓存管理器
 */
public class FileDistributorFtpCacheMgr implements ICacheMgr {

  // log4j的实例
  private static Logger s_logger = Logger.getLogger(FileDistributorFtpCacheMgr.class);

  /**
   * 缓存对象的Map结构：
   *   键：上传目录服务器的Key值
   *   值：已经连接过的FTP客户对象。
   */
  private Map m_hFtpMgrCache = null;

  /**
   * Loads lazily on first access; if init fails the map stays null and callers of the result skip
   * their work.
   */
  private Map getFtpMgrCache() {
      // Initialisation is retried on every access for as long as earlier attempts have failed.
      if(m_hFtpMgrCache == null) {
          init();
      }
      return m_hFtpMgrCache;
  }

  /**
   * 清除整个缓存对象。
   */
  public synchronized void clear() {
      if(m_hFtpMgrCache == null) {
          return;
      }
      // The field is set to null afterwards, so the next access rebuilds everything from the
      // database.
      ContainerUtil.clearContainer(m_hFtpMgrCache);
      m_hFtpMgrCache = null;
  }

  /**
   * 在FTP上传目录的缓存中查找指定的FTP连接。
   * @param oDist 文件将要分发到的目标分发信息实例（提供服务器的Key）。
   * @return 找到的FTP连接，是已经登录到对应FTP服务器的的FtpMgr对象。
   */
  public FtpMgr lookupFtpMgr(PublishDistribution oDist) {
      Map ftpMgrCache = getFtpMgrCache();
      if(ftpMgrCache == null) {
          return null;
      }
      // Looks up by the distribution's key; returns null when no connection for that key was
      // cached.
      return (FtpMgr) ftpMgrCache.get(oDist.getKey());
  }

  /**
   * 初始化FTP连接缓存。
   */
  public synchronized boolean init() {
	  // Returns true if the map is already loaded, so repeated calls don't reconnect.
	  if(m_hFtpMgrCache != null) {
		  return true;
      }

      Map hFtpMgrCache = null;

      try {
          // The filter limits the load to distributions whose TargetType is 'FTP'.
          PublishDistributions oDistributions = PublishDistributions.openWCMObjs(User.getSystem(), new WCMFilter("","TargetType='FTP'",""));
          int nDistCount = oDistributions.size();
          hFtpMgrCache = new HashMap(nDistCount);
          for(int i=0; i<nDistCount; i++) {
              putDistribution((PublishDistribution) oDistributions.getAt(i), hFtpMgrCache);
          }
      } catch(WCMException ignore) {
          // 记录错误日志
    	  String sTmplError = I18NMessage.get(FileDistributorFtpCacheMgr.class,"FileDistributorFtpCacheMgr.label1","初始化FTP分发缓冲服务器失败！");
          // The field stays null on failure, so a later access tries init again.
          s_logger.error(sTmplError, ignore);

          return false;
      }

    // The map is stored only after every connection attempt is finished, so other callers see
    // either null or the complete map.
    m_hFtpMgrCache = hFtpMgrCache;
    return true;
  }

    public boolean reinit() {
        clear();
        // Empties the cache and loads it again from the database.
        init();
        return false;
    }

  /* @see com.calbedor.infra.support.cache.ICacheMgr#notifyOnAddObj(com.calbedor.infra.persistent.BaseObj)
   */
  public void notifyOnAddObj(BaseObj oObj) {
      PublishDistribution oAddedDist = (PublishDistribution) oObj;
      // The type check ignores case, so "ftp" counts as well.
      if(!oAddedDist.getTargetType().equalsIgnoreCase("FTP")) {
          return;
      }
      Map hFtpMgrCache = getFtpMgrCache();
      // A null map means init failed, and then the new distribution is not connected.
      if(hFtpMgrCache != null) {
          putDistribution(oAddedDist, hFtpMgrCache);
      }
  }

  /* @see com.calbedor.infra.support.cache.ICacheMgr#notifyOnDelObj(com.calbedor.infra.persistent.BaseObj, int)
   */
  public void notifyOnDelObj(BaseObj oObj, int nEventType) {
      PublishDistribution oRemovedDist = (PublishDistribution) oObj;
      if(!oRemovedDist.getTargetType().equalsIgnoreCase("FTP")) {
          return;
      }
      removeDistribution(oRemovedDist);
  }

  /* @see com.calbedor.infra.support.cache.ICacheMgr#notifyOnModifyObj(com.calbedor.infra.persistent.BaseObj, int)
   */
  public void notifyOnModifyObj(BaseObj oObj, int nEventType) {
      PublishDistribution oModifyDist = (PublishDistribution) oObj;
      if(!oModifyDist.getTargetType().equalsIgnoreCase("FTP")) {
          return;
      }
      //如果发生修改，删除原有的，将更新过的重新加入缓存中。
      removeDistribution(oModifyDist);
      // After the old entry for this key is cleared and removed, a fresh connection is made with
      // the changed settings.
      Map hFtpMgrCache = getFtpMgrCache();
      if(hFtpMgrCache != null) {
          putDistribution(oModifyDist, hFtpMgrCache);
      }
  }

  /**
   * 在传入的Map中注册指定的分发目标的FTP连接（如果需要的话）。
   * @param oDist 在缓存中注册连接的目标分发实体。
   * @param hFtpMgrCache 添加注册到的Map容器。
   */
  private void putDistribution(PublishDistribution oDist, Map hFtpMgrCache) {

      // 查找发布目标存储服务器Key对应的FTP上传目录对象，如果其对象已经有了，就不需要重复连接了
      Object key = oDist.getKey();
      // An existing connection for the key is kept, so a second distribution with the same key
      // makes no new login.
      if(hFtpMgrCache.get(key) != null) {
          return;
      }

      // 对象必须重新连接FTP
      FtpMgr oFtpMgr = makeFtpMgr(oDist);
      // A failed connection is not stored, so the key stays absent and can be retried by a later
      // add or modify event.
      if(oFtpMgr == null) {
          return;
      }

      hFtpMgrCache.put(key, oFtpMgr);
  }

  /**
   * 创建指定分发目标到FTP上的连接和目标路径。
   * @param oDist 将要进行FTP连接的目标分发实体。
   * @return 已经建立起连接且路径设定好的FTP连接，如果创建失败，返回null。
   */
  private FtpMgr makeFtpMgr(PublishDistribution oDist) {

      FtpMgr oFtpMgr = new FtpMgr();
      // Makes FtpMgr check that the login user may write to the upload directory.
      oFtpMgr.setCheckWriteAuth(true);//是否需要检查登录用户对文件目录的写权限

      try {
          oFtpMgr.init(
              oDist.getTargetServer(),     // FTP服务器的主机IP或URL
              oDist.getLoginUser(),     // 登录FTP上的用户名
              oDist.getLoginPassword(), // 登录FTP上的口令
              oDist.getDataPath(),      // FTP文件上传目录
              false,                     // 暂不需要确保目录存在
              10);                     // 允许重试次数

          return oFtpMgr; // 返回连接成功的FTP服务器
      } catch(Exception e) {
          // A notification goes out only when that event is configured; a notifier failure is only
          // printed and doesn't stop the logging below.
          if (NotificationServer.getInstance().needNotifyForEvent("Publish.WhenMakeFTPConnectionError")) {
              Notifier oNotifier = new Notifier();
              oNotifier.setParameter("FTPDistributionInfo", oDist.toString());
              String msg = I18NMessage.get(FileDistributorFtpCacheMgr.class,"FileDistributorFtpCacheMgr.label2","建立FTP连接失败!\n分发信息为：") +oDist;
              oNotifier.setParameter("Message",msg);
              try {
                  oNotifier.executeOnEvent("Publish.WhenMakeFTPConnectionError");
              } catch(WCMException we) {
                  we.printStackTrace();
              }
          }
          String sTmplError = I18NMessage.get(FileDistributorFtpCacheMgr.class,"FileDistributorFtpCacheMgr.label3","初始化分发目录的FTP失败！");
          s_logger.error( sTmplError + oDist, e);
          return null;
      }
  }

  /**
   * 在Map中推出指定的分发目标的FTP服务器连接。
   * @param oDist 将要在缓存中推出连接的目标分发实体。
   */
  private void removeDistribution(PublishDistribution oDist) {
      // 查找发布目标存储服务器Key对应的FTP上传目录对象
      Object key = oDist.getKey();

      Map hFtpMgrCache = getFtpMgrCache();
      if(hFtpMgrCache == null) {
          return;
      }
      FtpMgr oFtpMgr = (FtpMgr) hFtpMgrCache.get(key);
      if(oFtpMgr != null) {
          // The FtpMgr is cleared before its entry is removed, so a dropped connection isn't left
          // open.
          oFtpMgr.clear();
          hFtpMgrCache.remove(key);
      }
  }
}
