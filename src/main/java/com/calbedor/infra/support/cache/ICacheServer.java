package com.calbedor.infra.support.cache;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnAdd;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;

/**
 * 缓存服务器接口<br>
 */
public interface ICacheServer extends IObjectLCListenerOnAdd, IObjectLCListenerOnDel,
    IObjectLCListenerOnModify {
  /**
   * 通知缓存服务器，状态发生更改。CacheServer必须负责通知所有的子Cache<br>
   * 
   * @param notifyType 通知
   * @param oObject 被通知的对象
   * @throws WCMException 此类通知失败的时排除Cache抛出，不应该被抛出
   */
  public void notify(int notifyType, Object oObject, Object[] arChildrenSiteId)
      throws WCMException;

  /**
   * 初始化缓存服务器<br>
   * CacheServer必须负责加载所有的子Cache
   * 
   * @return 初始化成功与否
   */
  public boolean init() throws WCMException;

  /**
   * 清空缓存，进行销毁前必须的步骤<br>
   * CacheServer必须负责清空Cache
   * 
   * @throws WCMException 清空失败时排除Cache抛出
   */
  public void clear() throws WCMException;

}
