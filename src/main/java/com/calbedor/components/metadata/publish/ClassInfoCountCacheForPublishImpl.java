/*
 * Caches, for publishing, how many documents fall under each classification within a site or a
 * channel. Each getter maps the classification to its root and looks up a classId-to-count
 * Hashtable keyed by scope and root. On a miss, a synchronized init method checks the cache again,
 * runs one grouped count query through queryData and stores the map. queryData adds each row's
 * count to the classification and to all its ancestors, so a parent's entry sums its descendants.
 * Nothing in this class removes or refreshes a cached map.
 */
package com.calbedor.components.metadata.publish;

import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import org.apache.log4j.Logger;

public class ClassInfoCountCacheForPublishImpl implements
		IClassInfoCountCacheForPublish
{
	private final static Logger LOG = Logger
			.getLogger(ClassInfoCountCacheForPublishImpl.class);
	/**
	 * Key is site_root, or site_root_channel when limited to one channel; the value maps Integer
	 * classification id to Integer count.
	 */
	private Hashtable m_hSitesCountCache;

	/**
	 * Key is channel_root; the value has the same classId-to-count layout as the site cache.
	 */
	private Hashtable m_hChannelsCountCache;

	public ClassInfoCountCacheForPublishImpl() {
		m_hSitesCountCache = new Hashtable();
		m_hChannelsCountCache = new Hashtable();

	}

	@Override
	public int getClassInfoDataCountOfChannel(int _nChannelId, int _nClassInfoId)
			throws WCMException {
		ClassInfo classInfo = ClassInfo.findById(_nClassInfoId);
		if (classInfo == null)
			return 0;
		int nRootClassInfoId = classInfo.getRootId();
		// Keying by root lets every classification under one root share one query result; for
		// example channel 5 with a class under root 2 gives "5_2".
		String sKey = _nChannelId + "_" + nRootClassInfoId;
		Hashtable hChannelDataCache = (Hashtable) m_hChannelsCountCache
				.get(sKey);
		// This first read is unlocked; the synchronized init method checks again so the query runs
		// once per key.
		if (hChannelDataCache == null) {
			hChannelDataCache = initChannelsDataCountCache(_nChannelId,
					nRootClassInfoId);
		}
		Integer iCount = (Integer) hChannelDataCache.get(new Integer(
				_nClassInfoId));
		// A classification with no counted documents has no entry in the map, so it reports 0.
		if (iCount == null) {
			return 0;
		}
		return iCount.intValue();
	}

	@Override
	public int getClassInfoDataCountOfSite(int _nSiteId, int _nClassInfoId)
			throws WCMException {
		// Channel 0 means the whole site, with no channel filter.
		return getClassInfoDataCountOfSite(_nSiteId, _nClassInfoId, 0);
	}
	
	@Override
	public int getClassInfoDataCountOfSite(int _nSiteId, int _nClassInfoId, int _nChannelId)
			throws WCMException {
		ClassInfo classInfo = ClassInfo.findById(_nClassInfoId);
		if (classInfo == null)
			return 0;
		int nRootClassInfoId = classInfo.getRootId();
		String sKey = makeSiteKey(_nSiteId, nRootClassInfoId, _nChannelId);
		Hashtable hSiteDataCache = (Hashtable) m_hSitesCountCache.get(sKey);
		if (hSiteDataCache == null) {
			hSiteDataCache = initSitesDataCountCache(_nSiteId,
					nRootClassInfoId, _nChannelId);
		}
		Integer iCount = (Integer) hSiteDataCache
				.get(new Integer(_nClassInfoId));
		if (iCount == null) {
			return 0;
		}
		return iCount.intValue();
	}

	// results restricted to one channel are cached apart from the whole-site results
	private static String makeSiteKey(int _nSiteId, int _nRootId, int _nChannelId) {
		String sKey = _nSiteId + "_" + _nRootId;
		// For example, site 3 and root 7 give "3_7", and adding channel 12 gives "3_7_12".
		if (_nChannelId != 0) {
			sKey += "_" + _nChannelId;
		}
		return sKey;
	}

	private synchronized Hashtable initSitesDataCountCache(int nSiteId,
			int _nRootId, int _nChannelId) throws WCMException {
		String sKey = makeSiteKey(nSiteId, _nRootId, _nChannelId);
		// Another thread may have filled this key while this one waited for the lock.
		Hashtable hSiteDataCache = (Hashtable) m_hSitesCountCache.get(sKey);
		if (hSiteDataCache != null)
			return hSiteDataCache;
		// Placeholders run site id, then the channel id only when one is given, then root id;
		// queryData binds them in that order.
		String sQuerySQL = "select count(distinct MetaDataId) datacount,ClassInfoId from XWCMClassInfoView where exists(select 1 from WCMChnlDoc where WCMChnlDoc.DocStatus=10 and Modal>0 and DocChannel>0 and exists(select 1 from WCMChannel where WCMChannel.SiteId=? and WCMChannel.ChannelId=WCMChnlDoc.ChnlId" + ( _nChannelId == 0 ? "" : " and WCMChnlDoc.ChnlId=?") + " )" +
				" and WCMChnlDoc.DocId=XWCMClassInfoView.MetaDataId)"
				+ " and exists("
				+ "select 1 from XWCMClassInfo where XWCMClassInfo.RootId=?"
				+ " and XWCMClassInfo.ClassInfoId=XWCMClassInfoView.ClassInfoId)"
				+ " group by ClassInfoId";
		if (LOG.isDebugEnabled()) {
			LOG.debug("init sitedata count cache: sql=" + sQuerySQL);
			LOG.debug("params: siteid=" + nSiteId + ", root=" + _nRootId);
		}
		// The channel id is passed so queryData knows whether to bind three parameters or two.
		Hashtable cachedData = queryData(nSiteId, _nRootId, _nChannelId, sQuerySQL);
		m_hSitesCountCache.put(sKey, cachedData);
		return cachedData;
	}

	private synchronized Hashtable initChannelsDataCountCache(int _nChannelId,
			int _nRootClassId) throws WCMException {
		String sKey = _nChannelId + "_" + _nRootClassId;
		Hashtable hChannelDataCache = (Hashtable) m_hChannelsCountCache
				.get(sKey);
		if (hChannelDataCache != null)
			return hChannelDataCache;
		// Two placeholders here, channel id then root id.
		String sQuerySQL = "select count(distinct MetaDataId) datacount,ClassInfoId from XWCMClassInfoView where exists(select 1 from WCMChnlDoc where WCMChnlDoc.DocStatus=10 and Modal>0 and DocChannel>0 and ChnlId=?"
				+ " and WCMChnlDoc.DocId=XWCMClassInfoView.MetaDataId)"
				+ " and exists("
				+ "select 1 from XWCMClassInfo where XWCMClassInfo.RootId=?"
				+ " and XWCMClassInfo.ClassInfoId=XWCMClassInfoView.ClassInfoId)"
				+ " group by ClassInfoId";
		if (LOG.isDebugEnabled()) {
			LOG.debug("init channel count cache: sql=" + sQuerySQL);
			LOG.debug("params: channel=" + _nChannelId + ", root="
					+ _nRootClassId);
		}
		// Passing 0 as the channel makes queryData bind the channel id first and the root second.
		Hashtable cachedData = queryData(_nChannelId, _nRootClassId, 0, sQuerySQL);
		m_hChannelsCountCache.put(sKey, cachedData);
		return cachedData;
	}

	protected Hashtable queryData(int _nObjId, int _nRootId, int _nChannelId, String _sql)
			throws WCMException
	{
		Connection oConn = null;
		PreparedStatement oStmt = null;
		ResultSet rsData = null;
		String strSQL = _sql;
		Hashtable cache = new Hashtable();
		DBManager dbMgr = DBManager.getDBManager();
		try {
			oConn = dbMgr.getConnection();
			oStmt = oConn.prepareStatement(strSQL);

			// With a channel the binding is (obj, channel, root); without one it is (obj, root).
			// This matches the placeholder order of each query string.
			oStmt.setInt(1, _nObjId);
			if(_nChannelId != 0){
				oStmt.setInt(2, _nChannelId);
				oStmt.setInt(3, _nRootId);
			}else{
				oStmt.setInt(2, _nRootId);
			}
			oStmt.setFetchSize(500);
			rsData = oStmt.executeQuery();

			// When the CLASS_DOCUMENTS_ONLY_LEAF setting is missing it defaults to "true", so only
			// leaf classifications seed counts.
			boolean bOnlyLeaf = "true".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue(
					"CLASS_DOCUMENTS_ONLY_LEAF", "true"));
			int nDataCount;
			int nClassInfoId;

			while (rsData.next()) {
				nDataCount = rsData.getInt(1);
				nClassInfoId = rsData.getInt(2);
				ClassInfo classInfo = ClassInfo.findById(nClassInfoId);
				// Rows for non-leaf classifications are dropped only when only-leaf mode is on.
				if (!(classInfo.isLeaf() || !bOnlyLeaf)) {
					continue;
				}
				putInDataDataCache(cache, nClassInfoId, nDataCount);
				ClassInfo parent = classInfo.getParent();
				// Each count is added to every ancestor; for example leaves counted 4 and 3 under
				// one parent give that parent 7.
				while (parent != null) {
					putInDataDataCache(cache, parent.getId(), nDataCount);
					parent = parent.getParent();
				}
			}
		}
		catch (SQLException ex) {
			// SQL errors and any other exception are both wrapped in a WCMException that carries
			// the SQL text.
			throw new WCMException(I18NMessage.get(
					ClassInfoCountCacheForPublishImpl.class,
					"ClassInfoCountCacheForPublishImpl.label1",
					"查询数据失败：SQL=")
					+ strSQL, ex);
		}
		catch (Exception ex) {
			throw new WCMException(I18NMessage.get(
					ClassInfoCountCacheForPublishImpl.class,
					"ClassInfoCountCacheForPublishImpl.label1", "查询数据失败：SQL=")
					+ strSQL, ex);
		} finally {
			// Each close has its own try, so a failure closing the result set still lets the
			// statement close and the connection go back to DBManager.
			try {
				if (rsData != null) {
					rsData.close();
				}
			} catch (Exception e) {
			}
			try {
				if (oStmt != null) {
					oStmt.close();
				}
			} catch (Exception e) {
			}
			if (oConn != null)
				dbMgr.freeConnection(oConn);
		}
		return cache;
	}

	private void putInDataDataCache(Hashtable _hDataCountCache,
			int _nClassInfoId, int _nDataCount) {
		Integer iClassInfoKey = new Integer(_nClassInfoId);
		Integer iDataCount = (Integer) _hDataCountCache.get(iClassInfoKey);
		if (iDataCount != null) {
			// Adds to the count already stored, which is how ancestor totals build up across rows.
			_nDataCount += iDataCount.intValue();
		}
		_hDataCountCache.put(iClassInfoKey, new Integer(_nDataCount));
	}

}
