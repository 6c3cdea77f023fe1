/*
 * Keeps one FtpConnectionCache per distribution key, created on first request from the
 * distribution's target settings. It clears and discards that cache when
 * PublishDistributionCacheMgr reports a delete or a change. A failed creation can raise a
 * configured notification event and is then thrown as a WCMException.
 */
package com.calbedor.components.common.publish.domain.distribute;

import com.calbedor.components.common.message.notify.NotificationServer;
import com.calbedor.components.common.message.notify.Notifier;
import com.calbedor.components.common.publish.persistent.distribute.PublishDistribution;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.uftp.FtpConfig;
import com.calbedor.infra.util.uftp.FtpConnectionCache;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.aton.container.ContainerUtil;
import org.aton.container.IClearable;

public class UftpConnectionCacheManager implements IClearable
{
	private static final Logger s_logger = Logger.getLogger(UftpConnectionCacheManager.class);

	private Map m_oCacheMap = new HashMap();

	/**
	 * The read is unsynchronized, but insertFtpCache rechecks the key under the lock, so
	 * concurrent first calls keep one cache.
	 */
	public FtpConnectionCache getConnectionCache(PublishDistribution dist) throws WCMException
	{
		FtpConnectionCache oCache = (FtpConnectionCache) m_oCacheMap.get(dist.getKey());
		if (oCache != null)
			return oCache;
		insertFtpCache(dist, m_oCacheMap);
		return (FtpConnectionCache) m_oCacheMap.get(dist.getKey());
	}

	private FtpConnectionCache createFtpCache(PublishDistribution distribution)
			throws WCMException
	{
		FtpConfig pUFTP = new FtpConfig();
		pUFTP.setProtocol(distribution.getTargetType());
		pUFTP.setHost(distribution.getTargetServer());
		pUFTP.setPort(distribution.getTargetPort());
		pUFTP.setAnonymous(distribution.isAnonymous());
		pUFTP.setUserName(distribution.getLoginUser());
		pUFTP.setPassWord(distribution.getLoginPassword());
		pUFTP.setRootPath(distribution.getDataPath());
		pUFTP.setPassive(distribution.getPassiveMode());
		// Each cache allows up to 60 clients.
		pUFTP.setMaxClient(60);

		try
		{
			FtpConnectionCache oCache = new FtpConnectionCache(pUFTP);
			// A read-only target is refused, and its cache is cleared first. The thrown exception
			// then passes through the catch below like any other failure.
			if (oCache.getConnectionWrapper().isReadOnly())
			{
				oCache.clear();
				throw new WCMException("[" + pUFTP
						+ I18NMessage.get(UftpConnectionCacheManager.class,
								"UftpConnectionCacheManager.label1", "]是只读的！"));
			}
			oCache.initialize();
			return oCache;
		} catch (Exception e)
		{
			// The notification is sent only when one is configured for this event. A failure to
			// send is printed and does not hide the original error.
			if (NotificationServer.getInstance().needNotifyForEvent(
					"Publish.WhenMakeFTPConnectionError"))
			{
				Notifier oNotifier = new Notifier();
				oNotifier.setParameter("FTPDistributionInfo", distribution.toString());
				oNotifier.setParameter("Message", I18NMessage.get(
						UftpConnectionCacheManager.class,
						"UftpConnectionCacheManager.label2", "建立FTP连接失败!\n分发信息为：")
						+ distribution);
				try
				{
					oNotifier.executeOnEvent("Publish.WhenMakeFTPConnectionError");
				} catch (WCMException e1)
				{
					e1.printStackTrace();
				}
			}
			// A WCMException is rethrown as it is, and any other exception is wrapped with the
			// distribution's text.
			WCMException wcex = (e instanceof WCMException) ? (WCMException) e
					: new WCMException(I18NMessage.get(UftpConnectionCacheManager.class,
							"UftpConnectionCacheManager.label3", "初始化分发目录的FTP失败！")
							+ distribution, e);
			throw wcex;
		}

	}

	private synchronized void insertFtpCache(PublishDistribution distribution, Map map)
			throws WCMException
	{
		Object oKey = distribution.getKey();
		if (map.get(oKey) != null)
			return;
		FtpConnectionCache oCache = createFtpCache(distribution);
		if (oCache == null)
			return;
		map.put(oKey, oCache);
	}

	private synchronized void deleteFtpCache(PublishDistribution distribution)
	{
		FtpConnectionCache oCache = (FtpConnectionCache) m_oCacheMap.remove(distribution
				.getKey());
		if (oCache != null)
			oCache.clear();
	}

	/**
	 * Matching ignores case, so "sftp" is accepted.
	 */
	private boolean isSupported(String sProtocol)
	{
		if (sProtocol == null)
			return false;
		sProtocol = sProtocol.toUpperCase();
		return sProtocol.equals("FTP") || sProtocol.equals("SFTP")
				|| sProtocol.equals("FTPS") || sProtocol.equals("GFTP");
	}

	public void clear()
	{
		if (m_oCacheMap == null)
			return;
		ContainerUtil.clearContainer(m_oCacheMap);
		m_oCacheMap = null;
	}

	/**
	 * Distributions whose target type is not one of the four FTP kinds are ignored.
	 */
	public void deleteDistribution(PublishDistribution oDistribution) throws WCMException
	{
		if (oDistribution != null && isSupported(oDistribution.getTargetType()))
			deleteFtpCache(oDistribution);
	}

}
