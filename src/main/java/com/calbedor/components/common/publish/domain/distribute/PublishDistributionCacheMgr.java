/*
 * Keeps an in-memory map from "folderType,folderId" keys to the distribution lists of each folder
 * and keeps it in step with distribution add, modify and delete events. The map is loaded lazily
 * on first access and rebuilt after clear. Folder lookups return a union distributor built from
 * the folder's enabled distributions. Delete and modify events also notify registered
 * DistributionChangeListener observers and drop the distribution from the UFTP connection cache.
 * init, clear and the put and delete helpers all synchronize on this instance.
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
	private static final Logger logger = Logger
			.getLogger(PublishDistributionCacheMgr.class);
	// //////////////////////////////////////////////////////////////////////////
	public static final String makeCaheKey(int type, int id)
	{
		return new StringBuffer(32).append(type).append(',').append(id)
				.toString();
	}

	// //////////////////////////////////////////////////////////////////////////
	private volatile HashMap m_oCacheMap;

	// 分发配置变化的观察者
	private HashMap m_mListener = new HashMap();

	UftpConnectionCacheManager m_oFtpCache = (UftpConnectionCacheManager) DreamFactory
			.createObjectById("UftpConnectionCacheManager");

	/**
	 * Returns null when the folder has no cached distributions.
	 */
	public PublishDistributionList getPublishDistributionList(int iFolderType,
			int iFolderID) throws WCMException
	{
		return (PublishDistributionList) getCacheMap().get(
				makeCaheKey(iFolderType, iFolderID));
	}

	// 根据栏目的类型和ID获取分发器
	public FileDistributorImpUnion getDistributorUnion(IPublishFolder _folder)
			throws WCMException
	{
		if (_folder == null)
			throw new WCMException(10,
					"Valid publish folder required!");

		return getDistributorUnion(_folder.getType(), _folder.getId());
	}

	/**
	 * Null comes back when the folder has no list, or when the list has no enabled distribution.
	 */
	public FileDistributorImpUnion getDistributorUnion(int iFolderType,
			int iFolderID) throws WCMException
	{
		PublishDistributionList list = getPublishDistributionList(iFolderType,
				iFolderID);
		if (list != null)
		{
			return list.getDistributorUnion(); 
		}
		return null;
	}

	public PublishDistributionList getPublishDistributionList(String sKey)
			throws WCMException
	{
		return (PublishDistributionList) getCacheMap().get(sKey);
	}

	/**
	 * Synchronized, together with the null check, so that concurrent first callers load the map
	 * only once. Distributions are opened with an empty filter.
	 */
	public synchronized boolean init() throws WCMException
	{
		if (m_oCacheMap != null)
			return true;
		// The map is filled locally and assigned only once it is fully loaded.
		HashMap map = new HashMap(64);
		PublishDistributions distributions = new PublishDistributions(
				ContextHelper.getLoginUser()
				);
		
		WCMFilter aFilter = new WCMFilter("", "", "");
		distributions.open(aFilter);

 		for (int i = 0; i < distributions.size(); ++i)
		{
			PublishDistribution aDistribution = (PublishDistribution) (distributions	.getAt(i));

			if (aDistribution != null)
				putDistribution(aDistribution, map);
		}

		m_oCacheMap = map;
		return true;
	}

	/**
	 * Forces a fresh load by dropping the current map first.
	 */
	public boolean reinit() throws WCMException
	{
		clear();
		return init();
	}

	/**
	 * Registered listeners are dropped together with the map, so observers must register again
	 * after a clear.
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
	 * Triggers the lazy load, so any lookup can throw the WCMException raised by init.
	 */
	private HashMap getCacheMap() throws WCMException
	{
		if (m_oCacheMap == null)
			init();

		return m_oCacheMap;
	}

	/**
	 * A folder gets its list when its first distribution arrives. Merging by ID is left to the
	 * list.
	 */
	private synchronized void putDistribution(PublishDistribution _distribution,
			HashMap _map) throws WCMException
	{
		String sKey = makeCaheKey(_distribution.getFolderType(),
				_distribution.getFolderId());
		PublishDistributionList list = (PublishDistributionList) _map.get(sKey);
		if (list == null)
		{
			list = new PublishDistributionList();
			_map.put(sKey, list);
		}
		list.putDistribution(_distribution);
	}

	/**
	 * An unknown folder key is ignored. An emptied list stays in the map under its key.
	 */
	private synchronized void delDistribution(PublishDistribution _distribution,
			HashMap _map) throws WCMException
	{
		String sKey = makeCaheKey(_distribution.getFolderType(),
				_distribution.getFolderId());
		PublishDistributionList list = (PublishDistributionList) _map.get(sKey);
		if (list == null)
			return;

		list.delDistribution(_distribution);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void notifyOnAddObj(BaseObj _oObjAdded) throws WCMException
	{
		if (!(_oObjAdded instanceof PublishDistribution))
		{
			logger.error("Listener["	+ this.getClass()
							+ I18NMessage.get(
									PublishDistributionCacheMgr.class,
									"PublishDistributionCacheMgr.label1",// "]不能监听对象["
									"]不能监听对象[")+ _oObjAdded.getClass() 
									+ I18NMessage.get(
											PublishDistributionCacheMgr.class,
											"PublishDistributionCacheMgr.label2",// "]的新增！"
											"]的新增！"));
			return;
		}

		PublishDistribution aDistribution = (PublishDistribution) _oObjAdded;
		putDistribution(aDistribution, getCacheMap());
	}

	public void notifyOnDelObj(BaseObj _oObjDeleted, int _nEventType)
			throws WCMException
	{	
		if (!(_oObjDeleted instanceof PublishDistribution))
		{
			logger.error("Listener["+ this.getClass()
							+ I18NMessage.get(
									PublishDistributionCacheMgr.class,
									"PublishDistributionCacheMgr.label1",// "]不能监听对象["
									"]不能监听对象[")
							+ _oObjDeleted.getClass()
							+ I18NMessage.get(
									PublishDistributionCacheMgr.class,
									"PublishDistributionCacheMgr.label3",// "]的删除！"
									"]的删除！"));
			return;
		}

		PublishDistribution aDistribution = (PublishDistribution) _oObjDeleted;

		// The cache is updated before observers are told, so an observer that reads the cache
		// already sees the removal. The UFTP connection entry is dropped last.
		delDistribution(aDistribution, getCacheMap());
		// 将被删除配置的Id通知给观察者
		fireDeleteEvent(aDistribution.getId());
		m_oFtpCache.deleteDistribution(
				aDistribution);
	}

	public void notifyOnModifyObj(BaseObj _oObjModified, int _nEventType)
			throws WCMException
	{
		if (!(_oObjModified instanceof PublishDistribution))
		{
			logger.error("Listener["
					+ this.getClass()
					+ I18NMessage.get(
							PublishDistributionCacheMgr.class,
							"PublishDistributionCacheMgr.label1",// "]不能监听对象["
							"]不能监听对象[")
							+ _oObjModified.getClass()
							+ I18NMessage.get(
									PublishDistributionCacheMgr.class,
									"PublishDistributionCacheMgr.label4",// "]的修改！"
									"]的修改！"));
			return;
		}

		// When nothing changed, neither the cache, the observers nor the UFTP cache are touched.
		if (!_oObjModified.isModified(true))
			return;

		PublishDistribution oldDistribution = (PublishDistribution) _oObjModified;

		// Merges the new properties into the cached instance with the same ID, or adds the object
		// if it is not cached yet.
		putDistribution(oldDistribution, getCacheMap());
		// 将被修改配置的Id通知给观察者：启用状态刚发生变化时广播删除事件，否则广播修改事件
		if (oldDistribution.isEnabled()
				&& oldDistribution.isChangeProperty("ENABLED"))
		{
			fireDeleteEvent(oldDistribution.getId());
		} else
		{
			fireChangeEvent(oldDistribution.getId());
		}
		// Every real modification drops the cached UFTP connection for this distribution.
		m_oFtpCache.deleteDistribution(
				oldDistribution);

	}

	// 当更新配置时，通知观察者。
	private void fireChangeEvent(int iDistributionID)
	{
		// The try wraps the whole loop, so an exception from one listener stops delivery to the
		// listeners after it. The error is only logged.
		if (m_mListener.size() <= 0)
		{
			return;
		}
		try
		{
			Iterator itr = m_mListener.values().iterator();
			while (itr.hasNext())
			{
				DistributionChangeListener listener = (DistributionChangeListener) itr
						.next();
				if (listener != null)
				{
					listener.onChange(iDistributionID);
				}
			}
		} catch (Exception e)
		{
			logger.error(
				I18NMessage.get(
						PublishDistributionCacheMgr.class,
						"PublishDistributionCacheMgr.label5",// "广播分发配置信息改变事件时发生错误"
				
						"广播分发配置信息改变事件时发生错误"), e);
		}
	}

	// 当删除配置时，通知观察者。
	private void fireDeleteEvent(int iDistributionID)
	{
		// Same delivery rules as fireChangeEvent, calling onDelete instead.
		if (m_mListener.size() <= 0)
		{
			return;
		}
		try
		{
			Iterator itr = m_mListener.values().iterator();
			while (itr.hasNext())
			{
				DistributionChangeListener listener = (DistributionChangeListener) itr
						.next();
				if (listener != null)
				{
					listener.onDelete(iDistributionID);
				}
			}
		} catch (Exception e)
		{
			logger.error(
					I18NMessage.get(
							PublishDistributionCacheMgr.class,
							"PublishDistributionCacheMgr.label6",// "广播分发配置信息删除事件时发生错误"
							"广播分发配置信息删除事件时发生错误"),e);
		}
	}

	/**
	 * A null listener is ignored; the same applies in removeChangeListener.
	 */
	public void addChangeListener(DistributionChangeListener listener)
	{
		if (listener != null)
		{
			synchronized (m_mListener)
			{
				m_mListener.put(listener, listener);
			}
		}
	}

	public void removeChangeListener(DistributionChangeListener listener)
	{
		if (listener != null)
		{
			synchronized (m_mListener)
			{
				m_mListener.remove(listener);
			}
		}
	}
}
