/*
 * Looks up channels by site id and channel name through a shared cache that maps a prefixed
 * "siteHex:name" key to the channel's key. On a cache miss it runs a one-row SQL query and caches
 * the result. The cache object is static, so every instance reads and writes the same entries.
 * Add, delete and modify notifications keep those entries in step with channel changes. init
 * preloads channels once, guarded by a marker entry whose key is the bare class name.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.DreamFactory;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.cache.Cache;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class ChannelNameMgr implements IChannelNameMgr {
	/** 定义最多在缓冲中存放的名称数 */
	public static final int MAX_CACHE_SIZE = 1000;

	/** 最多在缓冲中存放的名称数 */
	private int m_nMaxCachSize = MAX_CACHE_SIZE;

	/** 定义缓存的有效时间 */
	public static long LRU_CACHE_EXPIRES = 3600 * 1000;

	/** 自身的缓冲对象 */
	private static Cache cache = (Cache) DreamFactory.createObjectById("lruCache");

	/** 日志对象 */
	private static Logger logger = Logger.getLogger(ChannelNameMgr.class);

	/** 默认构造函数 */
	public ChannelNameMgr() {
		// Each construction sets the shared cache's limit to MAX_CACHE_SIZE; setMaxCacheSize later
		// changes only the preload count used by init, not this limit.
		cache.setMaxSize(MAX_CACHE_SIZE);
	}

	/**
	 * 空实现
	 */
	@Override
	public void clear() {
	}

	/**
	 * 获取缓冲最大数
	 * 
	 * @return 最大数量
	 */
	public int getMaxCacheSize() {
		return m_nMaxCachSize;
	}

	/**
	 * 设置缓冲最大数
	 * 
	 * @param p_nMaxSize
	 */
	public void setMaxCacheSize(int p_nMaxSize) {
		m_nMaxCachSize = p_nMaxSize;
	}

	/**
	 * 生成频道缓冲标识
	 * 
	 * @param p_nSiteId
	 *            频道所属的站点标识
	 * @param p_sName
	 *            频道名
	 * @return 生成的频道缓冲标识
	 */
	private String makeKey(int p_nSiteId, String p_sName) {
		// The site id in hex comes first, then the raw name, e.g. site 26 and "news" give
		// "1a:news"; a name containing ':' is kept as is.
		return Integer.toHexString(p_nSiteId) + ':' + p_sName;
	}

	/**
	 * 将新发现的频道对象写入缓冲
	 * 
	 * @param p_nSiteId
	 *            频道所属的站点标识
	 * @param p_sName
	 *            频道名
	 * @param p_channel
	 *            要写入的频道
	 */
	private void putToCache(int p_nSiteId, String p_sName, Channel p_channel) throws WCMException {
		// The final key is prefixed with the class name, e.g. "com.calbedor...ChannelNameMgr.1a:news".
		// This keeps these entries apart from others in the same cache.
		String sKey = getKey(makeKey(p_nSiteId, p_sName));
		// Only the channel's key is stored, not the channel, so a cache hit is resolved again
		// through Channel.findByKey.
		cache.set(sKey, p_channel.getKey());
		cache.pexpire(sKey, 3600000L);
	}

	/**
	 * 根据站点标识与频道名称查找频道
	 * 
	 * @param p_nSiteId
	 *            频道所属的站点标识
	 * @param p_sName
	 *            频道名称
	 * @return 符合条件的频道
	 */
	@Override
	public Channel findByName(int p_nSiteId, String p_sName) throws WCMException {
		try {
			String sKey = getKey(makeKey(p_nSiteId, p_sName));
			
			// 在缓冲中是否有此ChannelName?
			Object oCacheKey = cache.get(sKey);
			if (oCacheKey != null) {
				return Channel.findByKey(oCacheKey);
			}
			// 从数据库中装载此频道对象
			return loadByName(p_nSiteId, p_sName);
		} catch (Exception ex) {
			// Exceptions from the lookup, including ones already wrapped by loadByName, are
			// wrapped again with code 1100, the site id and the name.
			throw new WCMException(1100,
					I18NMessage.get(ChannelNameMgr.class, "ChannelNameMgr.label3", "提取指定名称的频道失败(SiteId=")
							+ p_nSiteId + ",Name=" + p_sName + ")findByName", ex);
		}
	}

	/**
	 * 通知缓冲频道名称发生变化，频道名称是否发生变化不必预先检验，如果新的频道名称与旧的相频道名称相同，则此通知不起作用。
	 * 
	 * @param _nOldSiteId
	 *            修改前的站点标识
	 * @param p_sOldName
	 *            修改前的频道名称
	 * @param p_channel
	 *            变化的频道对象(此对象不是新建对象)
	 * @return 修改缓冲表是否成功<br>
	 */
	private boolean change(int _nOldSiteId, String p_sOldName, Channel p_channel) throws WCMException {
		if (p_channel == null)
			return false;

		try {
			// 先将此对象原来的名称删除
			String oKey = makeKey(_nOldSiteId, p_sOldName);
			String sKey = getKey(oKey);
			// The entry for the old site and name is removed, then one is written for the pending
			// values; if they equal the old ones, the same key is simply written again.
			if (cache.exists(sKey)) {
				cache.clear(sKey);
			}
			// 将新的名称加载一遍
			int nNewSiteId = p_channel.getNewPropertyAsInt("SITEID", p_channel.getSiteId());
			String sNewChnlName = p_channel.getNewPropertyAsString("CHNLNAME");
			if (sNewChnlName == null) {
				sNewChnlName = p_channel.getName();
			}
			putToCache(nNewSiteId, sNewChnlName, p_channel);
			
			return true;
		} catch (Exception ex) {
			throw new WCMException(1100,
					I18NMessage.get(ChannelNameMgr.class, "ChannelNameMgr.label4", "更新频道名称缓冲失败(ChannelId=")
							+ p_channel.getId() + ",OldName=" + p_sOldName + ")notifyNameChanged", ex);
		}
	}

	/**
	 * 将频道对象名称从缓冲中删除，此频道对象子频道的名称将保留在缓冲中
	 * 
	 * @param p_channel
	 *            要删除(从缓冲中)的频道
	 */
	private void remove(Channel p_channel) throws WCMException {
		// Only the exact key for the channel's current site and name is cleared; entries for other
		// channels stay.
		String sKey = getKey(makeKey(p_channel.getSiteId(), p_channel.getName()));
		cache.clear(sKey);
	}

	/**
	 * 根据给定的SITEID与CHNLNAME从数据库中提取频道对象
	 * 
	 * @param p_nSiteId
	 *            频道所属的站点标识
	 * @param p_sName
	 *            频道名称
	 * @return 符合条件的频道
	 * @exception Exception
	 *                装载失败
	 */
	private Channel loadByName(int p_nSiteId, String p_sName) throws Exception {
		/** 根据指定的标识提取符合条件的频道的Sql语句 */
		final String QUERY_SQL = "select ChannelId from WCMCHANNEL where SiteId=? and ChnlName=?";

		Connection oConn = null;
		PreparedStatement oPreStmt = null;
		ResultSet rsData = null;
		Channel channel = null;
		String sTemp = null;

		try {
			oConn = DBManager.getDBManager().getConnection();
			oPreStmt = oConn.prepareStatement(QUERY_SQL);			
			oPreStmt.setInt(1, p_nSiteId);
			
			// The name goes through the database type's string encoding before binding, so it
			// matches how names are written.
			sTemp = DBManager.getDBManager().getDBType().encodeStrToWrite(p_sName);
			oPreStmt.setString(2, sTemp);
			
			// Only the first matching row is read; if several channels in one site share the name,
			// which one is returned depends on the database.
			oPreStmt.setMaxRows(1);
			rsData = oPreStmt.executeQuery();
			// 提取此频道对象
			if (rsData.next()) {
				channel = Channel.findById(rsData.getInt(1));
			}
			// 将此频道写入缓冲表
			if (channel == null) {
				return null;
			}

			putToCache(p_nSiteId, p_sName, channel);
			return channel;
		} catch (Exception ex) {
			throw new WCMException(1100,
					I18NMessage.get(ChannelNameMgr.class, "ChannelNameMgr.label5",
							"从数据库中提取频道对象(SiteId=")
							+ p_nSiteId + ",ChnlName=" + p_sName
							+ I18NMessage.get(ChannelNameMgr.class, "ChannelNameMgr.label6", ")失败"), ex);
		} finally {
			// The result set and statement are closed with close errors ignored, and the
			// connection goes back to DBManager on every path.
			if (rsData != null) {
				try {
					rsData.close();
				} catch (Exception ex) {
				}
			}
			if (oPreStmt != null) {
				try {
					oPreStmt.close();
				} catch (Exception ex) {
				}
			}
			if (oConn != null) {
				DBManager.getDBManager().freeConnection(oConn);
			}
		}
	}

	/**
	 * 通知缓冲增加了新对象(只对频道对象有效)
	 * 
	 * @param _oObjAdded
	 *            新增加的对象
	 */
	@Override
	public void notifyOnAddObj(BaseObj _oObjAdded) throws WCMException {
		// The cast assumes a Channel; any other object raises ClassCastException.
		putToCache((Channel) _oObjAdded);
	}

	/**
	 * 将新发现的频道对象写入缓冲
	 * 
	 * @param _newChannel
	 *            要写入的频道
	 */
	private void putToCache(Channel _newChannel) throws WCMException {
		putToCache(_newChannel.getSiteId(), _newChannel.getName(), _newChannel);
	}

	/**
	 * 通知缓冲中删除此对象
	 * 
	 * @param _oObjDeleted
	 *            删除的对象
	 */
	@Override
	public void notifyOnDelObj(BaseObj _oObjDeleted, int _nEventType) throws WCMException {
		remove((Channel) _oObjDeleted);
	}

	/**
	 * 通知缓冲修改了对象,只对频道对象有效。可能影响缓冲的属性有：CHNLNAME, SITEID
	 * 
	 * @param _oObjModified
	 *            修改对象
	 */
	@Override
	public void notifyOnModifyObj(BaseObj _oObjModified, int _nEventType) throws WCMException {
		logger.debug(_oObjModified + "...." + _oObjModified.isChangeProperty("CHNLNAME"));

		if (_oObjModified.isChangeProperty("SITEID") || _oObjModified.isChangeProperty("CHNLNAME")) {
			Channel currChannel = (Channel) _oObjModified;
			// The current site id and name are passed as the old values, while change reads the
			// pending new values itself.
			change(currChannel.getSiteId(), currChannel.getName(), currChannel);
		}
	}

	/**
	 * 初始化对象
	 * 
	 * @return 是否成功
	 */
	@Override
	public boolean init() throws WCMException {
		// The marker key is the class name with no suffix; once it is set, init returns at once,
		// so only the first call against the shared cache preloads channels.
		if (cache.exists(getKey())) {
			return true;
		} else {			
			cache.set(getKey(), "true");			
		}
		
		logger.info(I18NMessage.get(ChannelNameMgr.class, "ChannelNameMgr.label7", "正在初始化频道名称缓冲..."));
		// Channels are ordered by CHANNELID descending, with getMaxCacheSize() as the filter's
		// last argument, so by default up to 1000 of the highest ids are preloaded.
		WCMFilter currFilter = new WCMFilter("", "", "CHANNELID desc ", "", this.getMaxCacheSize());
		Channels currChannels = Channels.openWCMObjs(null, currFilter);

		for (int i = 0; i < currChannels.size(); i++) {
			Channel currChannel = (Channel) currChannels.getAt(i);
			if (currChannel != null)
				putToCache(currChannel);
		}
		logger.info(I18NMessage.get(ChannelNameMgr.class, "ChannelNameMgr.label8", "初始化频道名称缓冲完成！"));	

		return true;
	}

	/**
	 * 重新初始化对象
	 * 
	 * @return 是否成功
	 */
	@Override
	public boolean reinit() throws WCMException {
		// clear is empty and the marker entry stays, so reinit returns true without reloading once
		// init has run.
		clear();
		return init();
	}

	/**
	 * 判断此对象是否需要缓冲管理对象
	 * 
	 * @param _currObj
	 *            当前对象
	 * @return 是否需要 true=需要缓冲管理, false=不需要缓冲管理
	 */
	public boolean isDoNotify(BaseObj _currObj) {
		// Only objects of WCM type 101, the type ChannelSubstanceImplBase reports, get
		// notifications; null gives false.
		if (_currObj != null && _currObj.getWCMType() == 101) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 测试
	 */
	public static void main(String[] args) {
		ChannelNameMgr currMgr = new ChannelNameMgr();

		try {
			System.out.println(currMgr.findByName(2,
					I18NMessage.get(ChannelNameMgr.class,
							"ChannelNameMgr.label9", "专题栏目")));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private String getKey() {
		return getClass().getName();
	}

	private String getKey(String _sKeyPart) {
		return getKey() + "." + _sKeyPart;
	}
}
