/*
 * Keeps the FilesMan path-configuration cache in step with persisted Config objects: adding or
 * modifying a type-10 config refreshes its cached entry, deleting one removes it by config key,
 * and configs of any other type are ignored.
 */
package com.calbedor.infra.support.file;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnAdd;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;
import com.calbedor.infra.support.config.Config;

public class PathConfigLCListener implements IObjectLCListenerOnAdd, IObjectLCListenerOnDel, IObjectLCListenerOnModify
{
  /**
   * Fetched once in the constructor, so each listener works on the FilesMan instance returned at
   * construction time.
   */
  private FilesMan m_filesMan = null;

  public PathConfigLCListener()
  {
    this.m_filesMan = FilesMan.getFilesMan();
  }

  public void notifyOnAddObj(BaseObj obj)
    throws WCMException
  {
    refreshPathConfig((Config)obj);
  }

  public void notifyOnDelObj(BaseObj obj, int nEventType)
  {
    // Deletion only drops the cache entry and declares no checked exception.
    Config config=(Config)obj;
    // type 10 marks a path configuration
    if (10 == config.getType())this.m_filesMan.removePathConfig(((Config)obj).getConfigKey());
  }

  public void notifyOnModifyObj(BaseObj obj, int nEventType)
    throws WCMException
  {
    refreshPathConfig((Config)obj);
  }

  /**
   * Add and modify share this path, so both re-read the whole config rather than patching the
   * cache.
   */
  private void refreshPathConfig(Config config) throws WCMException
  {
    // type 10 marks a path configuration
    if (10 == config.getType())
      try
      {
        this.m_filesMan.refreshPathConfig(config);
      }
      catch (Exception e)
      {
      	// Any exception from the refresh, runtime ones included, is rethrown as a WCMException
      	// with code 1100, a localized message and the original cause.
      	throw new WCMException(1100, 
    			I18NMessage.get(PathConfigLCListener.class, 
    					"PathConfigLCListener.label1", "刷新目录配置缓冲失败!"), e);
      }
  }
}
