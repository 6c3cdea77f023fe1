/*
 * Caches two status lists per folder type and ID, taken from WCMPubStatusConfig objects: statuses
 * allowed for publishing (index 0) and for increase publishing (index 1). Entries live under
 * "<class name>.<type>.<id>", and a marker under the bare class name shows that init() has loaded
 * every config. Lookups and the add, delete and modify callbacks first call init() when the marker
 * is absent. The callbacks then rewrite or drop the single entry for the changed config.
 */
package com.calbedor.components.wcm.publish;

import com.calbedor.DreamFactory;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.cache.Cache;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyString;

import org.apache.log4j.Logger;

public class FolderPubStatusCacheMgrImpl implements IFolderPubStatusCacheMgr
{
	private static Logger logger = Logger.getLogger(FolderPubStatusCacheMgrImpl.class);

	/**
	 * Static, so every instance reads and writes the same entries and marker.
	 */
	private static Cache cache = (Cache) DreamFactory.createObjectById("cache");

	public FolderPubStatusCacheMgrImpl()
	{
	}

	/**
	 * Returns index 0 of the folder's entry, or null when no config was cached for that type and
	 * ID.
	 */
	public int[] findStatusesCanDoPub(int _nFolderType, int _nFolderId) throws WCMException
	{
		if (!cache.exists(getKey()))
			init();

		int[][] pTemp = (int[][]) cache.get(getKey(_nFolderType, _nFolderId));
		//如果还是为空，说明cache中没有该对象的数据
		if (pTemp == null)
			return null;

		return pTemp[0];
	}

	/**
	 * 根据栏目类型和栏目 Id，获取可使用增量发布的状态值数组.<br>
	 * 
	 * @param _nFolderType
	 *            栏目类型
	 * @param _nFolderId
	 *            栏目 Id
	 * @return 可增量发布的状态 Id数组, 未找到时返回null
	 */
	public int[] findStatusesCanDoIncreasePub(int _nFolderType, int _nFolderId) throws WCMException
	{
		if (!cache.exists(getKey()))
			init();

		int[][] pTemp = (int[][]) cache.get(getKey(_nFolderType, _nFolderId));
		//如果还是为空，说明cache中没有该对象的数据
		if (pTemp == null)
			return null;

		// Index 1 is null when the config's statuses were blank, the same value returned for an
		// unknown folder.
		return pTemp[1];
	}

	/**
	 * 初始化缓存.
	 * 
	 * @return 成功返回true.
	 */
	public boolean init() throws WCMException
	{
		if (cache.exists(getKey()))
			return true;
		synchronized (this)
		{
			// The marker is set after the entries are loaded. A second init() caller that sees it
			// returns true at once.
			WCMPubStatusConfigs configs = WCMPubStatusConfigs.openWCMObjs(null, null);
			// Null configs are skipped; every other config gets an entry whose two lists come from
			// the same getStatusesCanDoPub value.
			for (int i = 0, nSize = configs.size(); i < nSize; i++)
			{
				WCMPubStatusConfig config = (WCMPubStatusConfig) configs.getAt(i);
				if (config != null)
				{
					int[][] pTemp = new int[2][];
					pTemp[0] = makeStatusesCanDoPubFromConfig(config);
					pTemp[1] = makeStatusesCanDoIncreasePubFromConfig(config);
					cache.set(getKey(config.getFolderType(), config.getFolderId()), pTemp);
				}
			}
			cache.set(getKey(), "true");
		}
		return true;
	}

	private String getKey()
	{
		return FolderPubStatusCacheMgrImpl.class.getName();
	}

	private String getKey(int type, int id)
	{
		// For type 1 and ID 42 the key is the class name followed by ".1.42".
		return getKey() + "." + type + "." + id;
	}

	/**
	 * 重新初始化内部缓存: 先调用clear(), 再调用init().
	 * 
	 * @return 成功返回true.
	 */
	public boolean reinit() throws WCMException
	{
		// Since clear() removes nothing, init() returns at once whenever the marker is present, so
		// no entry is reloaded.
		clear();
		return init();
	}

	/**
	 * 清空内部缓存(当前不做任何处理).
	 */
	public void clear()
	{
	}


	/**
	 * 该监听器仅监听WCMPubStatusConfig对象的新增操作.
	 */
	public void notifyOnAddObj(BaseObj _oObjAdded) throws WCMException
	{
		if (!(_oObjAdded instanceof WCMPubStatusConfig))
		{
			logger.error("Listener["
					+ getClass()
					+ I18NMessage.get(FolderPubStatusCacheMgrImpl.class,
							"FolderPubStatusCacheMgrImpl.label1", "]不能监听对象[")
					+ _oObjAdded.getClass()
					+ I18NMessage.get(FolderPubStatusCacheMgrImpl.class,
							"FolderPubStatusCacheMgrImpl.label2", "]的新增！"));
			return;
		}

		// Runs the full load first, so this entry is written into a loaded cache that carries the
		// marker.
		if (!cache.exists(getKey()))
			init();

		WCMPubStatusConfig config = (WCMPubStatusConfig) _oObjAdded;
		int[][] pTemp = new int[2][];
		pTemp[0] = makeStatusesCanDoPubFromConfig(config);
		pTemp[1] = makeStatusesCanDoIncreasePubFromConfig(config);
		cache.set(getKey(config.getFolderType(), config.getFolderId()), pTemp);
	}

	/**
	 * 该监听器仅监听WCMPubStatusConfig对象的删除操作.
	 */
	public void notifyOnDelObj(BaseObj _oObjDeleted, int _nEventType) throws WCMException
	{
		if (!(_oObjDeleted instanceof WCMPubStatusConfig))
		{
			logger.error("Listener["
					+ getClass()
					+ I18NMessage.get(FolderPubStatusCacheMgrImpl.class,
							"FolderPubStatusCacheMgrImpl.label1", "]不能监听对象[")
					+ _oObjDeleted.getClass()
					+ I18NMessage.get(FolderPubStatusCacheMgrImpl.class,
							"FolderPubStatusCacheMgrImpl.label3", "]的删除！"));
			return;
		}

		if (!cache.exists(getKey()))
			init();

		WCMPubStatusConfig config = (WCMPubStatusConfig) _oObjDeleted;
		// Afterwards both lookups return null for this folder.
		cache.clear(getKey(config.getFolderType(), config.getFolderId()));
	}

	/**
	 * 该监听器仅监听WCMPubStatusConfig对象的修改操作.
	 */
	public void notifyOnModifyObj(BaseObj _oObjModified, int _nEventType) throws WCMException
	{
		if (!(_oObjModified instanceof WCMPubStatusConfig))
		{
			logger.error("Listener["
					+ getClass()
					+ I18NMessage.get(FolderPubStatusCacheMgrImpl.class,
							"FolderPubStatusCacheMgrImpl.label1", "]不能监听对象[")
					+ _oObjModified.getClass()
					+ I18NMessage.get(FolderPubStatusCacheMgrImpl.class,
							"FolderPubStatusCacheMgrImpl.label4", "]的修改！"));
			return;
		}

		// Only a change to STATUSESCANDOPUB rebuilds the entry.
		if (!_oObjModified.isChangeProperty("STATUSESCANDOPUB"))
			return;

		// The new value comes from the changed property, not the getter, and is not trimmed; an
		// empty value gives index 0 built from "10" and index 1 an empty array.
		String sNewStatuses = _oObjModified
				.getNewPropertyAsString("STATUSESCANDOPUB");
		if (!cache.exists(getKey()))
			init();

		WCMPubStatusConfig config = (WCMPubStatusConfig) _oObjModified;
		int[][] pTemp = new int[2][];
		pTemp[0] = makeStatusesCanDoPubFromConfig(sNewStatuses);
		pTemp[1] = makeStatusesCanDoIncreasePubFromConfig(sNewStatuses);
		cache.set(getKey(config.getFolderType(), config.getFolderId()), pTemp);
	}

	/**
	 * 从WCMPubStatusConfig中获取并构建可全量发布的状态.<br>
	 * 
	 * @param config
	 *            WCMPubStatusConfig
	 */
	private int[] makeStatusesCanDoPubFromConfig(WCMPubStatusConfig config)
	{
		String sStatuses = null;
		// A null config or blank statuses only log a warning and fall through with null or an
		// empty string, which the overload turns into just status 10.
		if (config == null)
			logger.warn("Publish config not found!"); //发布配置没有找到
		else
		{
			sStatuses = config.getStatusesCanDoPub();
			if (sStatuses == null || (sStatuses = sStatuses.trim()).length() == 0)
			{
				logger.warn("Publish config of " //发布配置
						+ config.getFolderType() + ":" + " not set!"); //还没有设置
			}
		}

		return makeStatusesCanDoPubFromConfig(sStatuses);
	}

	private int[] makeStatusesCanDoPubFromConfig(String _sStatuses)
	{
		if (_sStatuses == null || _sStatuses.length() == 0)
		{
			_sStatuses = String.valueOf(10);
		}
		else
		{
			// Status 10 is added when missing, and the surrounding commas make only a whole item
			// match: "1,5" becomes [1,5,10], "10,3" stays [10,3], and "100" still gets 10
			// appended.
			if ((',' + _sStatuses + ',').indexOf(",10,") < 0)
			{
				_sStatuses += ',' + String.valueOf(10);
			}
		}

		return CMyString.splitToInt(_sStatuses, ",");
	}

	/**
	 * 从WCMPubStatusConfig中获取并构建可增量发布的状态.<br>
	 * 
	 * @param config
	 *            WCMPubStatusConfig
	 */
	private int[] makeStatusesCanDoIncreasePubFromConfig(WCMPubStatusConfig config)
	{
		String sStatuses = config.getStatusesCanDoPub();
		// Blank values give null here, while the string overload gives an empty array for an empty
		// string; init and notifyOnAddObj pass only non-null configs.
		if (sStatuses == null || (sStatuses = sStatuses.trim()).length() == 0)
			return null;

		return makeStatusesCanDoIncreasePubFromConfig(sStatuses);
	}

	private int[] makeStatusesCanDoIncreasePubFromConfig(String _sStatuses)
	{
		if (_sStatuses == null || _sStatuses.length() == 0)
			return new int[0];

		// Wrapping in commas lets ",10," match only a whole item: "1,10,5" becomes ",1,5," and
		// then "1,5", giving [1,5]. A lone "10" shrinks to ",", shorter than 3, so null is split.
		_sStatuses = ',' + _sStatuses + ',';
		_sStatuses = CMyString.replaceStr(_sStatuses, ",10,", ",");
		if (_sStatuses.length() >= 3)
			_sStatuses = _sStatuses.substring(1, _sStatuses.length() - 1);
		else
			_sStatuses = null;

		return CMyString.splitToInt(_sStatuses, ",");
	}

}
