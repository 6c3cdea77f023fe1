/*
 * Counts documents per channel and per creator for one site over a time window. stat turns the
 * date or dates into database-specific literals. queryData runs the configured SQL with SITEID,
 * STARTTIME and ENDTIME filled in, and files each row (count, channel id, creator) into a map
 * keyed by Integer channel id whose values map creator name to an Integer count. Each row is also
 * added to the key 0 bucket, which holds per-creator totals across all channels. When m_nStatModal
 * is MODAL_STAT_SNAP, the default, mergeChildCountToParent then adds each channel's counts into
 * every ancestor channel.
 */
package com.calbedor.components.stat;

import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.database.DBType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 统计指定用户在指定栏目上的文档量<BR>
 * 本统计遵守以下原则:<BR>
 * 	1.如果某个用户在某个栏目上没有数据,那么在统计结果中将不包含该用户及该用户在该栏目上的统计结果<BR>
 * 	2.如果某个栏目上没有任何用户的数据,那么在统计结果中将不包含该栏目<BR>
 * 该类支持两种统计模式:快照统计/普通统计,具体解释请参考成员变量m_nStatModal的说明<BR>
 * 统计SQL返回的字段依次为:文档数量、栏目ID、创建用户<BR>
 * 返回结果MAP的结构为<BR>
 * HashMap=>key1-ChannelId val1-HashMap(CrUser=>DocCount)[对应栏目上各用户的数据统计]<BR>
 * HashMap=>key1-0 val1-HashMap(CrUser=>DocCount)[针对当前站点所有用户的数据统计]<BR>
 * <I>对于该类,我们不做使用容量限制,请在SQL语句中自行根据要求进行限制.<BR>
 */
public class StatDocCountByChannel {
	/** 标准的统计:不对子孙栏目的数据进行汇总 */
	public static final int MODAL_STAT_NORM = 1;
	/** 快照统计:将子孙栏目上的数据汇总到父栏目上 */
	public static final int MODAL_STAT_SNAP = 2;
	/** 统计模式,默认采用快照统计 */
	public int m_nStatModal = MODAL_STAT_SNAP;
	/** 统计SQL */
	private String m_sSQL = null;

	/**
	 * The SQL is stored as given; its SITEID, STARTTIME and ENDTIME variables are only filled in
	 * by queryData on each stat call.
	 */
	public StatDocCountByChannel(String _sStatSQL) {
		m_sSQL = _sStatSQL;
	}

	/**
	 * 统计指定日期当天的数据
	 */
	public HashMap stat(int _nSiteId, CMyDateTime _dtStartTime) throws Exception {
		// Both bounds come from the calendar day of _dtStartTime: a value on the 5th gives
		// 00:00:00 to 23:59:59 of the 5th. sqlDate then wraps each string in the date syntax of
		// the current database type.
		DBType currDBType = DBManager.getDBManager().getDBType();
		String sStartTime = _dtStartTime.toString("yyyy-MM-dd 00:00:00");
		sStartTime = currDBType.sqlDate(sStartTime);
		String sEndTime = _dtStartTime.toString("yyyy-MM-dd 23:59:59");
		sEndTime = currDBType.sqlDate(sEndTime);

		HashMap hResult = queryData(_nSiteId, sStartTime,sEndTime);
		// Merging must run after queryData because it reads and extends the per-channel buckets;
		// the key 0 site totals are not changed by it.
		if (m_nStatModal == MODAL_STAT_SNAP) {//快照，将子孙栏目下的数据汇总
			mergeChildCountToParent(hResult);
		}
		return hResult;
	}

	public HashMap stat(int _nSiteId, CMyDateTime _dtStartTime, CMyDateTime _dtEndTime)
		throws Exception {
		DBType currDBType = DBManager.getDBManager().getDBType();
		// Unlike the one-day overload, both bounds keep the full time of day that
		// CMyDateTime.toString renders.
		String sStartTime = currDBType.sqlDate(_dtStartTime.toString());
		String sEndTime = currDBType.sqlDate(_dtEndTime.toString());

		HashMap hResult = queryData(_nSiteId, sStartTime, sEndTime);
		if (m_nStatModal == MODAL_STAT_SNAP) {//快照，将子孙栏目下的数据汇总
			mergeChildCountToParent(hResult);
		}
		return hResult;
	}

	/**
	 * 本方法返回 null,不返回任务数据.
	 */
	public CMyDateTime createStatDataInTempTableByDay(
		CMyDateTime _dtStartTime,
		CMyDateTime _dtEndTime)
		throws Exception {
		return null;
	}

	/**
	 * 进行数据的查询及按栏目归档<BR>
	 * <BR>
	 * 另外:在归档过程中以栏目Id为Key值:0-表示用户在总站下的数据总量<BR>
	 * @param _nSiteId
	 * @param _sStartTime
	 * @param _sEndTime
	 * @throws WCMException
	 * @return HashMap=>key-ChannelId Val:HashMap(CrUser=>DocCount)，
	 * 			一个栏目(包括总站(整个网站))上的归档情况<BR>
	 */
	private HashMap queryData(int _nSiteId, String _sStartTime, String _sEndTime)
		throws WCMException {
		HashMap hParameters = new HashMap(); //参数集合
		hParameters.put("SITEID", String.valueOf(_nSiteId));
		hParameters.put("STARTTIME",_sStartTime);
		hParameters.put("ENDTIME",_sEndTime);

		// The variables are replaced with the site id and the date literals already formatted by
		// stat, so the SQL text must not quote them again.
		String sSQL = CMyString.parsePageVariables(m_sSQL, hParameters);
		// The capacity only presizes the table; the map still grows past 2000 channels when
		// needed.
		HashMap hResult = new HashMap(2000); //归类数据
		Connection oConn = null;
		PreparedStatement oStmt = null;
		ResultSet rsData = null;
		DBManager dbMgr = DBManager.getDBManager();
		String strSQL = sSQL;
		try {
			oConn = dbMgr.getConnection();
			oStmt = oConn.prepareStatement(strSQL);
			rsData = oStmt.executeQuery();
			while (rsData.next()) {
				int nDataCount = rsData.getInt(1);
				int nChannelId = rsData.getInt(2);
				String sCrUserName = rsData.getString(3);

				// Channel ids are boxed to Integer so that later lookups by channel id and by the
				// Integer 0 site key all use the same key type.
				Integer iChannelKey = new Integer(nChannelId);
				HashMap hCrUserDataCount = (HashMap) hResult.get(iChannelKey);
				if (hCrUserDataCount == null) {
					hCrUserDataCount = new HashMap();
					hResult.put(iChannelKey, hCrUserDataCount);
				}
				// If two rows share a channel and creator, the later count replaces the earlier
				// one in the channel bucket, while addDataCountOfSite adds both to the site total.
				hCrUserDataCount.put(sCrUserName, new Integer(nDataCount));

				//添加用户在站点上的归档信息
				addDataCountOfSite(hResult, nDataCount, sCrUserName);
			}
		} catch (SQLException ex) {
			// Both SQL failures and any other exception are rethrown as WCMException carrying the
			// expanded SQL text.
			throw new WCMException("\u67e5\u8be2\u6570\u636e\u5931\u8d25\uff1aSQL=" + strSQL, ex);
		} catch (Exception ex) {
			throw new WCMException("\u67e5\u8be2\u6570\u636e\u5931\u8d25\uff1aSQL="+strSQL, ex);
		} finally {
			// The connection is handed back to DBManager and the statement and result set are
			// closed whether the loop finished or threw; errors from close are ignored.
			if (oConn != null) {
				dbMgr.freeConnection(oConn);
			}

			if (oStmt != null) {
				try {
					oStmt.close();
				} catch (Exception ex1) {
				}
			}

			if (rsData != null) {
				try {
					rsData.close();
				} catch (Exception ex2) {
				}
			}
		}
		return hResult;
	}

	/**
	 * 将子孙栏目下的数据量合并到父类栏目，直至最顶级栏目（顶级栏目也包含）
	 * @param _hResult
	 * @throws WCMException
	 */
	private void mergeChildCountToParent(HashMap _hResult) throws WCMException {
		/*
		 * 将所有直接在栏目下操作的数据进行合并
		 * 每个用户对于子孙栏目的数字量是可以在父类上面聚合的.
		 */
		HashMap hTemp = new HashMap();
		// The keys include the 0 site bucket, which is skipped below. New parent entries go into
		// hTemp rather than _hResult, because changing a HashMap while iterating its key set would
		// make the iterator throw.
		Iterator itKey = _hResult.keySet().iterator(); //根据栏目Id信息来获取每一个栏目下归档的情况,该处列值包括2个部分
		//1、栏目下的归档
		//2、站点下的归档(Key为0)
		//在遍历数据的时候,将子孙栏目的数据向上级栏目进行聚合
		Integer iCurrChannel = null;
		int nChannelId = 0;
		while (itKey.hasNext()) { //遍历子孙栏目,并将子孙栏目下使用到的用户及数量扩展到父类栏目
			iCurrChannel = (Integer) itKey.next(); //用户实际操作到栏目
			nChannelId = iCurrChannel.intValue();
			if(nChannelId == 0){ //站点下进行的归档
				continue;
			}
			// An id for which Channel.findById returns null keeps its own bucket but adds nothing
			// to any parent.
			Channel channel = Channel.findById(nChannelId);
			if(channel == null)continue;
			
			HashMap hUserDataCountOnCurrChannel = (HashMap)_hResult.get(iCurrChannel); //对应用户在栏目下进行的操作
			//从直接挂到当前栏目上的User中处理父类栏目上的数据
			Object[] pUserNamesOnCurrChannel = hUserDataCountOnCurrChannel.keySet().toArray();
			//所有父类栏目上合并信息
			Channel parent = channel.getParent();
			// Each ancestor up to the root receives the current channel's own counts. For example,
			// channel 7 with a=3, under 5, under 1, adds a=3 to both 5 and 1. The sums come only
			// from buckets that were filled directly by the query, so a grandchild is not counted
			// twice.
			while(parent !=null){
				addToParentChannel(
					parent,
					hTemp,
					hUserDataCountOnCurrChannel,
					pUserNamesOnCurrChannel);
				parent = parent.getParent();
			}
		}

		/*
		 * 将以上合并的信息转入到_hResult中
		 */
		Iterator itTempKey = hTemp.keySet().iterator(); //获取合并数据集中
		// Merged counts are added to any count the parent already had from its own rows: parent 5
		// with a=2 from the query and a=3 from children ends at a=5. A parent with no rows of its
		// own takes the hTemp map as it is.
		while(itTempKey.hasNext()){
			Object iTempChannelKey = itTempKey.next();
			HashMap hTempUserDatas = (HashMap)hTemp.get(iTempChannelKey);
			HashMap hExistsDataMap= (HashMap)_hResult.get(iTempChannelKey);
			if(hExistsDataMap == null){ //如果不存在
				_hResult.put(iTempChannelKey,hTempUserDatas);
				continue;
			}
			//如果存在,对写出的用户数据要汇总
			Iterator itTempUserNamesKey = hTempUserDatas.keySet().iterator();
			while(itTempUserNamesKey.hasNext()){
				Object sUserName = itTempUserNamesKey.next();
				Integer iMergeDataCount = (Integer)hTempUserDatas.get(sUserName);
				Integer iExistsDataCount = (Integer)hExistsDataMap.get(sUserName);

				int iFinalCount = (iExistsDataCount == null)?0:iExistsDataCount.intValue();
				iFinalCount += iMergeDataCount.intValue();
				hExistsDataMap.put(sUserName,new Integer(iFinalCount));
			}
		}
	}

	/**
	 * 将当前栏目下的数据量,添加到父类栏目上统计中去
	 * @param _parent
	 * @param _hResultTemp
	 * @param _hUserDataCountOnCurrChannel
	 * @param _pUserNamesOnCurrChannel
	 */
	private void addToParentChannel(
		Channel _parent,
		HashMap _hResultTemp,
		HashMap _hUserDataCountOnCurrChannel,
		Object[] _pUserNamesOnCurrChannel) {
		// The parent's bucket in the temporary map is created on first use, so several children of
		// the same parent sum into one map.
		Integer iParentKey = new Integer(_parent.getId());
		HashMap hCrUserDataCountOnParent =
			(HashMap) _hResultTemp.get(iParentKey);
		if (hCrUserDataCountOnParent == null) { //在结果集合中默认开一个对应栏目下的用户数量归档
			hCrUserDataCountOnParent = new HashMap();
			_hResultTemp.put(iParentKey, hCrUserDataCountOnParent);
		}

		// The names come from the keys of _hUserDataCountOnCurrChannel itself, so each one is
		// looked up in the map it was taken from.
		for (int i = 0; i < _pUserNamesOnCurrChannel.length; i++) { //遍历所有用户信息
			String sUserName = _pUserNamesOnCurrChannel[i].toString();
			int nCurrCount =
				((Integer) (_hUserDataCountOnCurrChannel.get(sUserName)))
					.intValue();
			Integer iDataCountOnParent =
				(Integer) (hCrUserDataCountOnParent.get(sUserName));
			int nDataCountOnParent =
				(iDataCountOnParent == null) ? 0 : iDataCountOnParent.intValue();
			nDataCountOnParent += nCurrCount;
			hCrUserDataCountOnParent.put(
				sUserName,
				new Integer(nDataCountOnParent));
		}
	}

	/**
	 * 将用户在栏目上的数据量累加到站点(Key为0)上
	 */
	private void addDataCountOfSite(
		HashMap _hResult,
		int _nDataCountOfChannel,
		String _sCrUserName) {
		// Key 0 is reserved for site totals, which is why mergeChildCountToParent skips it.
		Integer iSiteKey = new Integer(0);
		HashMap hCrUserDataCountOnSite = (HashMap) _hResult.get(iSiteKey);
		if (hCrUserDataCountOnSite == null) {
			//在结果集合中默认开一个站点下的用户数量归档
			hCrUserDataCountOnSite = new HashMap();
			_hResult.put(iSiteKey, hCrUserDataCountOnSite);
		}
		Integer iDataCount =
			(Integer) hCrUserDataCountOnSite.get(_sCrUserName);
		// A creator's first row starts the total at 0 and later rows add on: 4 on channel 3 and 6
		// on channel 9 give 10.
		int nDataCountOnSite = (iDataCount == null) ? 0 : iDataCount.intValue();
		nDataCountOnSite += _nDataCountOfChannel;

		//用户在站点上的归档
		hCrUserDataCountOnSite.put(
			_sCrUserName,
			new Integer(nDataCountOnSite));
	}
}
