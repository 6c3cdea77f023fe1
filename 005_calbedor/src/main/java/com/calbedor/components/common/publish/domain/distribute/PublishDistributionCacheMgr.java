/*
 * Caches publish distribution settings in memory, grouped by publish folder under the key
 * "folderType,folderId". The cache is filled on first access from the stored distributions.
 * Lifecycle notifications for adds, modifications and deletes keep it in step with the store. On a
 * delete or a modification, registered DistributionChangeListener objects are told, and the FTP
 * connection cache for that distribution is dropped. Callers ask for a folder's
 * FileDistributorImpUnion, which is built from that folder's enabled distributions.
 */
package com.calbedor.components.common.publish.domain.distribute;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.components.common.publish.persistent.distribute.PublishDistribution;
import com.calbedor.components.common.publish.persistent.distribute.PublishDistributions;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.cache.ICacheMgr;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.aton.container.ContainerUtil;

public class PublishDistributionCacheMgr implements ICacheMgr
{
	private static final Logger s_logger = Logger.getLogger(PublishDistributionCacheMgr.class);

	/**
	 * Maps a folder key to its PublishDistributionList. Null means not loaded, and getCacheMap
	 * calls init on the next access. init assigns it only once the map is fully built, so readers
	 * never see a half-filled map.
	 */
	private volatile HashMap m_oCacheMap = null;

	/**
	 * Example: folder type 1 and id 42 give "1,42". putDistribution, delDistribution and the
	 * lookups all build keys this way, so a key passed to getPublishDistributionList(String) must
	 * use the same format.
	 */
	public static final String makeCaheKey(int iFolderType, int iFolderId)
	{
		StringBuffer sc = new StringBuffer(32);
		sc.append(iFolderType).append(',').append(iFolderId);
		return sc.toString();
	}

	/**
	 * Each listener is its own key, so registering the same listener twice still leaves one entry.
	 */
	private HashMap m_mListener = new HashMap();

	/**
	 * Used by notifyOnDelObj and notifyOnModifyObj to discard the cached connections of a changed
	 * distribution.
	 */
	UftpConnectionCacheManager m_oFtpCache = (UftpConnectionCacheManager) DreamFactory
			.createObjectById("UftpConnectionCacheManager");


	/**
	 * Returns null when the folder has no distribution, and the first call may trigger the full
	 * load in init.
	 */
	public PublishDistributionList getPublishDistributionList(int iFolderType, int iFolderId)
			throws WCMException
	{
		return (PublishDistributionList) getCacheMap().get(makeCaheKey(iFolderType, iFolderId));
	}

	public FileDistributorImpUnion getDistributorUnion(IPublishFolder pDirectory)
			throws WCMException
	{
		if (pDirectory == null)
			throw new WCMException(10, "Valid publish folder required!");
		return getDistributorUnion(pDirectory.getType(), pDirectory.getId());
	}

	/**
	 * Returns null both when the folder has no list and when its list has no enabled distribution.
	 */
	public FileDistributorImpUnion getDistributorUnion(int iFolderType, int iFolderId)
			throws WCMException
	{
		PublishDistributionList oList = getPublishDistributionList(iFolderType, iFolderId);
		if (oList != null)
			return oList.getDistributorUnion();
		return null;

	}

	public PublishDistributionList getPublishDistributionList(String sCacheKey)
			throws WCMException
	{
		return (PublishDistributionList) getCacheMap().get(sCacheKey);
	}

	/**
	 * A second call returns true at once without reloading, since the map is already set. Entries
	 * are grouped into a local map, and the field is assigned only at the end.
	 */
	public synchronized boolean init() throws WCMException
	{
		if (m_oCacheMap != null)
			return true;
		HashMap oCacheMap = new HashMap(64);
		PublishDistributions oDistributions = new PublishDistributions(ContextHelper.getLoginUser());
		oDistributions.open(new WCMFilter("", "", ""));
		for (int i = 0; i < oDistributions.size(); i++)
		{
			PublishDistribution oDistribution = (PublishDistribution) oDistributions.getAt(i);
			// Null entries from the collection are skipped.
			if (oDistribution != null)
				putDistribution(oDistribution, oCacheMap);
		}
		m_oCacheMap = oCacheMap;
		return true;
	}

	public boolean reinit() throws WCMException
	{
		clear();
		return init();
	}

	/**
	 * Only acts if the cache was loaded. It also empties the listener registry, so listeners must
	 * register again after clear or reinit.
	 */
	public synchronized void clear()
	{
		if (m_oCacheMap != null)
		{
			ContainerUtil.clearContainer(m_mListener);
			ContainerUtil.clearContainer(m_oCacheMap);
			m_oCacheMap = null;
		}
	}

	/**
	 * Lazy load; init is synchronized and rechecks the field, so concurrent first callers load
	 * only once.
	 */
	private HashMap getCacheMap() throws WCMException
	{
		if (m_oCacheMap == null)
			init();
		return m_oCacheMap;
	}

	/**
	 * Creates the folder's list when its first distribution arrives. The list itself merges
	 * entries that have the same id.
	 */
	private synchronized void putDistribution(PublishDistribution oDistribution, HashMap mCache)
			throws WCMException
	{
		String sCacheKey = makeCaheKey(oDistribution.getFolderType(), oDistribution.getFolderId());
		PublishDistributionList oList = (PublishDistributionList) mCache.get(sCacheKey);
		if (oList == null)
		{
			oList = new PublishDistributionList();
			mCache.put(sCacheKey, oList);
		}
		oList.putDistribution(oDistribution);
	}

	private synchronized void delDistribution(PublishDistribution oDistribution, HashMap mCache)
			throws WCMException
	{
		PublishDistributionList oList = (PublishDistributionList) mCache.get(makeCaheKey(
				oDistribution.getFolderType(), oDistribution.getFolderId()));
		if (oList != null)
			oList.delDistribution(oDistribution);
	}


	/**
	 * Objects of other types are logged and ignored, not rejected.
	 */
	public void notifyOnAddObj(BaseObj oObj) throws WCMException
	{
		if (!(oObj instanceof PublishDistribution))
		{
			s_logger.error("Listener["
					+ getClass()
					+ I18NMessage.get(PublishDistributionCacheMgr.class, "PublishDistributionCacheMgr.label1", "]不能监听对象[")
					+ oObj.getClass()
					+ I18NMessage.get(PublishDistributionCacheMgr.class, "PublishDistributionCacheMgr.label2", "]的新增！"));
			return;
		}
		putDistribution((PublishDistribution) oObj, getCacheMap());
	}

	/**
	 * Order of work: remove from the cache, tell listeners onDelete, then drop the FTP connection
	 * cache so the next use reconnects.
	 */
	public void notifyOnDelObj(BaseObj oObj, int iDeleteMode) throws WCMException
	{
		if (!(oObj instanceof PublishDistribution))
		{
			s_logger.error("Listener["
					+ getClass()
					+ I18NMessage.get(PublishDistributionCacheMgr.class, "PublishDistributionCacheMgr.label1", "]不能监听对象[")
					+ oObj.getClass()
					+ I18NMessage.get(PublishDistributionCacheMgr.class, "PublishDistributionCacheMgr.label3", "]的删除！"));
			return;
		}
		PublishDistribution distribution = (PublishDistribution) oObj;
		delDistribution(distribution, getCacheMap());
		fireDeleteEvent(distribution.getId());
		m_oFtpCache.deleteDistribution(distribution);
	}

	public void notifyOnModifyObj(BaseObj oObj, int iModifyMode) throws WCMException
	{
		if (!(oObj instanceof PublishDistribution))
		{
			s_logger.error("Listener["
					+ getClass()
					+ I18NMessage.get(PublishDistributionCacheMgr.class, "PublishDistributionCacheMgr.label1", "]不能监听对象[")
					+ oObj.getClass()
					+ I18NMessage.get(PublishDistributionCacheMgr.class, "PublishDistributionCacheMgr.label4", "]的修改！"));
			return;
		}
		// Modifications that report no change are ignored: no cache update, no events, and the FTP
		// cache is kept.
		if (!oObj.isModified(true))
			return;
		PublishDistribution distribution = (PublishDistribution) oObj;
		putDistribution(distribution, getCacheMap());
		// A distribution that has just been switched on is reported to listeners as onDelete, and
		// every other modification as onChange. Its FTP cache is dropped in both cases.
		if (distribution.isEnabled() && distribution.isChangeProperty("ENABLED"))
		{
			fireDeleteEvent(distribution.getId());
		} else
		{
			fireChangeEvent(distribution.getId());
		}
		m_oFtpCache.deleteDistribution(distribution);
	}

	/**
	 * If a listener throws, the rest get no event for this change. The error is logged and not
	 * rethrown.
	 */
	private void fireChangeEvent(int distributionId)
	{
		if (m_mListener.size() <= 0)
			return;
		try
		{
			Iterator iter = m_mListener.values().iterator();
			while (iter.hasNext())
			{
				DistributionChangeListener oListener = (DistributionChangeListener) iter.next();
				if (oListener != null)
				{
					oListener.onChange(distributionId);
				}
			}
		} catch (Exception oEx)
		{
			s_logger.error(I18NMessage.get(PublishDistributionCacheMgr.class, "PublishDistributionCacheMgr.label5",
					"广播分发配置信息改变事件时发生错误"), oEx);
		}
	}

	private void fireDeleteEvent(int distributionId)
	{
		if (m_mListener.size() <= 0)
			return;
		try
		{
			Iterator iter = m_mListener.values().iterator();
			while (iter.hasNext())
			{
				DistributionChangeListener oListener = (DistributionChangeListener) iter.next();
				if (oListener != null)
				{
					oListener.onDelete(distributionId);
				}
			}
		} catch (Exception oEx)
		{
			s_logger.error(I18NMessage.get(PublishDistributionCacheMgr.class, "PublishDistributionCacheMgr.label6",
					"广播分发配置信息删除事件时发生错误"), oEx);
		}
	}

	public void addChangeListener(DistributionChangeListener oListener)
	{
		if (oListener != null)
		{
			// Registration locks on the map itself.
			synchronized (m_mListener)
			{
				m_mListener.put(oListener, oListener);
			}
		}
	}

	public void removeChangeListener(DistributionChangeListener oListener)
	{
		if (oListener != null)
		{
			synchronized (m_mListener)
			{
				m_mListener.remove(oListener);
			}
		}
	}

}
