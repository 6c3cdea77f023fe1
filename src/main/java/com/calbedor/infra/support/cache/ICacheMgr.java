package com.calbedor.infra.support.cache;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnAdd;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;

/**
 * 缓存管理器接口<br>
 * 该接口必须只关心自己必须关心的东西
 */
public interface ICacheMgr extends IObjectLCListenerOnAdd, IObjectLCListenerOnDel,
    IObjectLCListenerOnModify {
  /**
   * 初始化缓存管理器，将cache加载进内存中
   * @return 加载是否成功
   * @throws WCMException 加载失败时抛出
   */
  public boolean init() throws WCMException;

  /**
   * 重新加装Cache<br>
   * 按用户要求手动重新加载全部数据
   * @throws WCMException 重新加载失败时抛出
   */
  public boolean reinit() throws WCMException;

  /**
   * 清空Cache，脱离与CacheServer的联系
   */
  public void clear();

}
