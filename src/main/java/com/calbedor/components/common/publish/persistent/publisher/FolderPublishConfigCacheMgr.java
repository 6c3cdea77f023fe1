package com.calbedor.components.common.publish.persistent.publisher;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

import org.apache.log4j.Logger;
import org.aton.cache.LRUCacheContainer;

public class FolderPublishConfigCacheMgr {

	private static Logger logger = Logger.getLogger(FolderPublishConfigCacheMgr.class);
	private LRUCacheContainer m_lruCache = null;

	/**
	 * Upper bound on both the LRU cache size and the number of rows preloaded at startup.
	 */
	public static int MAX_CACHE_SIZE = 30000;

	public FolderPublishConfigCacheMgr() {
	}
	
	/**
	 * Built lazily on first use; synchronized with the null check so concurrent callers fill the
	 * cache only once.
	 */
	private synchronized void initCache() {
		if (m_lruCache != null) {
			return;
		}

		m_lruCache = new LRUCacheContainer();
		m_lruCache.setMaxSize(MAX_CACHE_SIZE);

		//只加载FolderType不等于605的对象到缓存中
		WCMFilter filter = new WCMFilter("", "FolderType != 605", "FolderId desc");
		filter.setMaxRowNumber(MAX_CACHE_SIZE);
		try {
			FolderPublishConfigs listPublishConfig = FolderPublishConfigs.openWCMObjs(User.getSystem(), filter);
			int size = listPublishConfig.size();
			for (int i = 0; i < size; i++) {
				FolderPublishConfig oFolderPublishConfig = (FolderPublishConfig) listPublishConfig.getAt(i);
				if (oFolderPublishConfig == null) {
					continue;
				}

				String sKey = makeKey(oFolderPublishConfig.getFolderType(), oFolderPublishConfig.getFolderId());
				m_lruCache.put(sKey, oFolderPublishConfig);
			}
		} catch (Exception oEx) {
			logger.error(I18NMessage.get(FolderPublishConfigCacheMgr.class,
					"FolderPublishConfigCacheMgr.label1",
					"初始化频道的发布配置信息失败！"), oEx);
		}
	}

	/**
	 * @param oFolderPublishConfig
	 */
	protected void notifyOnRemoveConfig(
			FolderPublishConfig oFolderPublishConfig) {
		if (m_lruCache == null) {
			initCache();
		}

		m_lruCache.remove(makeKey(oFolderPublishConfig.getFolderType(),
				oFolderPublishConfig.getFolderId()));
	}

	/**
	 * @param nFolderType
	 * @param nFolderId
	 * @return
	 * @throws WCMException
	 */
	protected FolderPublishConfig findConfig(int nFolderType, int nFolderId)
			throws WCMException {
		if (m_lruCache == null) {
			initCache();
		}

		// Unsynchronized fast path; a miss falls through to the synchronized load, which checks
		// the cache again.
		Object oConfig = m_lruCache.get(makeKey(nFolderType, nFolderId));
		if (oConfig != null) {
			return (FolderPublishConfig) oConfig;
		}
		return loadConfig(nFolderType, nFolderId);
	}

	/**
	 * @param nFolderType
	 * @param nFolderId
	 * @return
	 * @throws WCMException
	 */
	private synchronized FolderPublishConfig loadConfig(int nFolderType,
			int nFolderId) throws WCMException {
		String sKey = makeKey(nFolderType, nFolderId);
		// Rechecked under the lock so that two threads missing the same key do not both query and
		// insert it.
		Object oConfig = m_lruCache.get(sKey);
		if (oConfig != null) {
			return (FolderPublishConfig) oConfig;
		}

		// 创建DB查询Filter
		WCMFilter oFilter = new WCMFilter("", "FolderType=? and FolderId=?", "");
		oFilter.addSearchValues(0, nFolderType);
		oFilter.addSearchValues(1, nFolderId);
		oFilter.setMaxRowNumber(1);

		// 列出首个结果
		FolderPublishConfigs listPublishConfig = FolderPublishConfigs
				.openWCMObjs(User.getSystem(), oFilter);

		if (listPublishConfig.isEmpty()) {
			return null;
		}

		FolderPublishConfig result = (FolderPublishConfig) listPublishConfig
				.getAt(0);
		if (result == null) {
			return null;
		}

		// Only found configs are cached; a missing config is not remembered, so every later lookup
		// for it queries the database again.
		m_lruCache.put(sKey, result);
		return result;
	}

	/**
	 * @param nFolderType
	 * @param nFolderId
	 * @return
	 */
	private String makeKey(int nFolderType, int nFolderId) {
		// Key format is type_id, e.g. type 101 and id 7 give "101_7".
		return nFolderType + "_" + nFolderId;
	}

}
