/*
 * Keeps a lazily built map from each FTP PublishDistribution's key to an FtpMgr set up for its
 * server, and keeps that map current through add, delete and modify notifications. init loads
 * every distribution whose TargetType is FTP as the system user, builds one manager per
 * distribution, and publishes the map only after the loop. Distributions whose FTP setup fails are
 * left out, so lookupFtpMgr returns null for them. clear empties and drops the map, and the next
 * access through getFtpMgrCache rebuilds it.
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
 * 文件发布工人缓冲管理器.
 */
public class FileDistributorFtpCacheMgr implements ICacheMgr {
    // 类日志器
    private static Logger logger = Logger.getLogger(FileDistributorFtpCacheMgr.class);

    // 在缓冲管理器中用来存放文件发布工人的缓存
    private Map m_hFtpMgrCache;

    /**
     * 默认构造方法.
     */
    public FileDistributorFtpCacheMgr() {
	// 在缓冲管理器中用来存放文件发布工人的缓存
	m_hFtpMgrCache = null;
    }

    /**
     * 如果没有初始化，进行发布缓冲管理器的初始化.
     * 
     * @return 文件发布缓冲管理器
     */
    private Map getFtpMgrCache() {
	// Not synchronized itself; init rechecks the field under its lock, so concurrent first calls
	// build the map once. Returns null when init fails.
	if (m_hFtpMgrCache == null) {
	    init();
	}
	return m_hFtpMgrCache;
    }

    /**
     * 清除管理器中缓冲.
     */
    public synchronized void clear() {
	// A cache that was never built or is already cleared needs nothing done.
	if (m_hFtpMgrCache == null) {
	    return;
	}
	ContainerUtil.clearContainer(m_hFtpMgrCache);
	// Nulling the field makes the next getFtpMgrCache call rebuild from the database.
	m_hFtpMgrCache = null;
    }

    /**
     * 在缓冲管理器中，根据分发目录查找出文件分发工人.
     * 
     * @param _distribution
     *            分发目录
     * @return 文件发布工人，如果没找到则返回null
     */
    public FtpMgr lookupFtpMgr(PublishDistribution _distribution) {
	return (FtpMgr) getFtpMgrCache().get(_distribution.getKey());
    }

    /**
     * 初始化发布达人缓冲管理器.
     * 
     * @return true 初始化成功 ，false 初始化失败
     */
    public synchronized boolean init() {
	if (m_hFtpMgrCache != null) {
	    return true;
	}

	Map aCache = null;
	try {
	    PublishDistributions aPublishDistributions = PublishDistributions.openWCMObjs(
		    User.getSystem(), new WCMFilter("", "TargetType='FTP'", ""));
	    int nCount = aPublishDistributions.size();

	    // Sized to the number of FTP distributions so the map does not need to grow while it is
	    // filled.
	    aCache = new HashMap(nCount);
	    for (int i = 0; i < nCount; i++) {
		putDistribution((PublishDistribution) aPublishDistributions.getAt(i), aCache);
	    }
	} catch (WCMException ex) {
	    logger.error(I18NMessage.get(FileDistributorFtpCacheMgr.class, "FileDistributorFtpCacheMgr.label1",
		    "初始化FTP分发缓冲服务器失败！"), ex);
	    return false;
	}
	// Assigned only after every distribution is processed, so other threads never see a
	// half-filled map.
	m_hFtpMgrCache = aCache;
	return true;
    }

    /**
     * 重新初始化发布缓冲管理器.
     */
    public boolean reinit() {
	clear();
	init();
	return false;
    }

    /**
     * 新分发目录添加通知.
     * 
     * @param _oObjAdded
     *            添加的分发目录
     */
    public void notifyOnAddObj(BaseObj _oObjAdded) {
	PublishDistribution aPublishDistribution = (PublishDistribution) _oObjAdded;
	// The target type is compared ignoring case; notifications for non-FTP distributions are
	// ignored.
	if (aPublishDistribution.getTargetType().equalsIgnoreCase("FTP")) {
	    putDistribution(aPublishDistribution, getFtpMgrCache());
	}
    }

    /**
     * 某一分发目录删除通知.
     * 
     * @param _oObjDeleted
     *            删除的分发目录
     * @param _nEventType
     *            删除类型
     */
    public void notifyOnDelObj(BaseObj _oObjDeleted, int _nEventType) {
	PublishDistribution aPublishDistribution = (PublishDistribution) _oObjDeleted;
	if (aPublishDistribution.getTargetType().equalsIgnoreCase("FTP")) {
	    removeDistribution(aPublishDistribution);
	}
    }

    /**
     * 现有分发目录修改通知.
     * 
     * @param _oObjModified
     *            修改的分发目录
     * @param _nEventType
     *            修改类型
     */
    public void notifyOnModifyObj(BaseObj _oObjModified, int _nEventType) {
	PublishDistribution aPublishDistribution = (PublishDistribution) _oObjModified;
	if (aPublishDistribution.getTargetType().equalsIgnoreCase("FTP")) {
	    // Removal comes first because putDistribution keeps any existing entry for the key;
	    // without it the modified settings would not replace the old manager.
	    removeDistribution(aPublishDistribution);
	    putDistribution(aPublishDistribution, getFtpMgrCache());
	}
    }

    /**
     * 将分发目录添加到缓冲服务器.
     * 
     * @param _distribution
     *            分发目录
     * @param _cache
     *            缓存
     */
    private void putDistribution(PublishDistribution _distribution, Map _cache) {
	Object key = _distribution.getKey();
	// A duplicate key keeps the manager already cached and builds no new one.
	if (_cache.get(key) != null) {
	    return;
	}

	FtpMgr aMgr = makeFtpMgr(_distribution);
	// A distribution whose FTP setup failed is not cached; it stays absent until a later add,
	// modify or reinit.
	if (aMgr == null) {
	    return;
	}
	_cache.put(key, aMgr);
    }

    /**
     * 生成分发目录的FTP工人.
     * 
     * @param _distribution
     *            分发目录
     * @return 分发目录的连接工人,允许为空
     */
    private FtpMgr makeFtpMgr(PublishDistribution _distribution) {
	FtpMgr aMgr = new FtpMgr();
	// Write-permission checking is switched on before init, which receives server, login user,
	// password and data path from the distribution.
	aMgr.setCheckWriteAuth(true);
	try {
	    aMgr.init(_distribution.getTargetServer(), _distribution.getLoginUser(),
		    _distribution.getLoginPassword(), _distribution.getDataPath(), false, 10);
	} catch (Exception ex) {
		//当建立FTP失败时，发通知
		final String EVENT = "Publish.WhenMakeFTPConnectionError";
		// A notification goes out only when the notification server wants this event; a failure to
		// send it is printed and does not stop the logging and null return below.
		if (NotificationServer.getInstance()
				.needNotifyForEvent(EVENT)) {
            Notifier notifier = new Notifier();
			notifier.setParameter("FTPDistributionInfo", _distribution.toString());
			notifier.setParameter("Message", 
					I18NMessage.get(FileDistributorFtpCacheMgr.class, "FileDistributorFtpCacheMgr.label2", "建立FTP连接失败!\n分发信息为：")
					+ _distribution);
            try {
                notifier.executeOnEvent(EVENT);
            } catch (WCMException e) {
                e.printStackTrace();
            }
		}
	    logger.error(I18NMessage.get(FileDistributorFtpCacheMgr.class, "FileDistributorFtpCacheMgr.label3", "初始化分发目录的FTP失败！")
		    + _distribution, ex);
	    return null;
	}
	return aMgr;
    }

    /**
     * 在缓冲中删除指定的分发目录.
     * 
     * @param _distribution
     *            分发目录
     */
    private void removeDistribution(PublishDistribution _distribution) {
	Object key = _distribution.getKey();
	FtpMgr aMgr = (FtpMgr)getFtpMgrCache().get(key);
	// A key with no cached manager is a no-op; the manager is cleared before it is dropped from
	// the map.
	if (aMgr != null) {
	    aMgr.clear();
	    getFtpMgrCache().remove(key);
	}
    }
}
