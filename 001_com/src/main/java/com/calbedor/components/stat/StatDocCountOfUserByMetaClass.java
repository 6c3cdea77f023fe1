/*
 * Counts, for a time window, how much data each user handled under each metadata class, using rows
 * from a caller-supplied SQL template. A stat call turns its dates into database-specific date
 * literals. queryData then fills the template and builds a map from class id to a map of user name
 * to count, also adding every row into a grand total kept under class id 0. In snapshot mode,
 * mergeChildCountToParent then adds each class's per-user counts into all of its non-root
 * ancestors. The SQL text and the mode field are the only state kept between calls.
 */
package com.calbedor.components.stat;

import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.infra.I18NMessage;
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
 * <p>根据时间，在统计表中，统计每个操作账户的所操作的数据量。
 */
public class StatDocCountOfUserByMetaClass {
	/**
	 * Mode values for m_nStatModal; only MODAL_STAT_SNAP changes behaviour, by turning on the
	 * roll-up of child counts into their ancestors.
	 */
	public static final int MODAL_STAT_NORM = 1;
	public static final int MODAL_STAT_SNAP = 2;
	/**
	 * Public and mutable; it defaults to snapshot mode, so the roll-up runs unless a caller sets
	 * another value before calling stat.
	 */
	public int m_nStatModal = MODAL_STAT_SNAP;

	/** SQL语句，参见constructor */
	private String m_sSQL = null;

	/**
	 * 构造函数。
	 * <p>用_sStatSQL构造。 _sStatSQL是用于提取当前数据量的语句。
	 * 该语句参数有 ROOTID : 查询的TreeNode节点， STARTTIME，ENDTIME 区间时间
	 * @param   _sStatSQL   统计数据的SQL语句
	 */
	public StatDocCountOfUserByMetaClass(String _sStatSQL) {
		// Kept as a template: ROOTID, STARTTIME and ENDTIME are substituted on every query, so one
		// instance can serve many calls.
		m_sSQL = _sStatSQL;
	}

	/**
	 * 提取在指定的时间节点上，各个节点下的metaclass数据量。
	 * @param   _nRootClassInfoId           统计的TreeNodeId
	 * @param   _dtStartTime                统计时间
	 * @return  HashMap
	 *      返回键(Integer)为MetaClass的id，键值(HashMap)各个用户名(String)对应该用户在metaclass上的操作数据量(Integer)。
	 * @exception   Exception   发生错误时抛出
	 */
	public HashMap stat(
			int _nRootClassInfoId,
			CMyDateTime _dtStartTime)
		throws
			Exception {
		DBType currDBType = DBManager.getDBManager().getDBType();
		// Covers the whole calendar day of _dtStartTime, from 00:00:00 to 23:59:59; the time of
		// day passed in is dropped.
		String sStartTime = _dtStartTime.toString("yyyy-MM-dd 00:00:00");
		// sqlDate renders the text as a date literal for the current database type, because it is
		// pasted into the SQL text rather than bound as a parameter.
		sStartTime = currDBType.sqlDate(sStartTime);
		String sEndTime = _dtStartTime.toString("yyyy-MM-dd 23:59:59");
		sEndTime = currDBType.sqlDate(sEndTime);

		HashMap hResult = queryData(_nRootClassInfoId, sStartTime, sEndTime);

		if (m_nStatModal == MODAL_STAT_SNAP) {
			mergeChildCountToParent(hResult);
		}
		return hResult;		
	}

	/**
	 * 提取在指定的时间节点上，各个节点下的metaclass数据量。
	 * <p>即统计在_dtStartTime和_dtEndTime之内的操作，按照用户、metaclass查询。
	 * @param   _nRootClassInfoId           统计的TreeNodeId
	 * @param   _dtStartTime                区间统计的开始时间
	 * @param   _dtEndTime                  区间统计的结束时间
	 * @return  HashMap
	 *      返回键(Integer)为MetaClass的id，键值(HashMap)各个用户名(String)对应该用户在metaclass上的操作数据量(Integer)。
	 * @exception   Exception   发生错误时抛出
	 */
	public HashMap stat(
			int _nRootClassInfoId,
			CMyDateTime _dtStartTime,
			CMyDateTime _dtEndTime)
		throws
			Exception {
		DBType currDBType = DBManager.getDBManager().getDBType();
		// Unlike the one-day overload, the full date and time of both ends are used as given.
		String sStartTime = currDBType.sqlDate(_dtStartTime.toString());
		String sEndTime = currDBType.sqlDate(_dtEndTime.toString());

		HashMap hResult = queryData(_nRootClassInfoId, sStartTime, sEndTime);
		
		
		if (m_nStatModal == MODAL_STAT_SNAP) {
			mergeChildCountToParent(hResult);
		}
		return hResult;		
	}

	
	/**
	 * 尚未实现，始终返回null。
	 * @param   _dtStartTime                区间统计的开始时间
	 * @param   _dtEndTime                  区间统计的结束时间
	 * @return  CMyDateTime
	 * @exception   Exception 发生错误时抛出异常
	 */
	public CMyDateTime createStatDataInTempTableByDay(
			CMyDateTime _dtStartTime, 
			CMyDateTime _dtEndTime) throws Exception {
		
		return null;
	}

	private HashMap queryData(
			int _nRootClassInfoId, 
			String _sStartTime, String _sEndTime) throws WCMException {

		HashMap hParameters = new HashMap();
		// All three values go into the template as text, the root id as a decimal string.
		hParameters.put("ROOTID", String.valueOf(_nRootClassInfoId));
		hParameters.put("STARTTIME", _sStartTime);
		hParameters.put("ENDTIME", _sEndTime);
		String sSQL = CMyString.parsePageVariables(m_sSQL, hParameters);

		HashMap hResult = new HashMap(2000);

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
				// Each row must carry the count in column 1, the class id in column 2 and the user
				// name in column 3.
				int nDataCount = rsData.getInt(1);
				int nClassInfoId = rsData.getInt(2);
				String sCrUserName = rsData.getString(3);
				Integer iClassInfoKey = new Integer(nClassInfoId);
				HashMap hCrUserDataCount =
					(HashMap) hResult.get(iClassInfoKey);
				if (hCrUserDataCount == null) {
					hCrUserDataCount = new HashMap();
					hResult.put(iClassInfoKey, hCrUserDataCount);
				}
				// If the same class and user come back in two rows, the later count replaces the
				// earlier one here, while the root total below adds both.
				hCrUserDataCount.put(sCrUserName, new Integer(nDataCount));
				
				// Every row also adds to the per-user grand total under class id 0, so key 0 is
				// present whenever at least one row was read.
				addDataCountOfRoot(hResult, nDataCount, sCrUserName);
			}

		} catch (SQLException ex) {
			// SQL and other errors alike are rethrown as WCMException with the filled SQL text
			// appended to the message.
			throw new WCMException(I18NMessage.get(
					StatDocCountOfUserByMetaClass.class, 
					"StatDocCountOfUserByMetaClass.label1",
					"查询数据失败：SQL=")
					+ strSQL, ex);
		} catch (Exception ex) {
			throw new WCMException(I18NMessage.get(
					StatDocCountOfUserByMetaClass.class, 
					"StatDocCountOfUserByMetaClass.label1",
					"查询数据失败：SQL=")
					+ strSQL, ex);
		} finally {
			if (oConn != null) {
				// The connection is handed back to DBManager rather than closed; close failures on
				// the statement and result set are ignored.
				dbMgr.freeConnection(oConn);
			}
			if (oStmt != null) {
				try {
					oStmt.close();
				} catch (Exception ex) {}
			}
			if (rsData != null) {
				try {
					rsData.close();
				} catch (Exception ex) {}
			}
		}
		return hResult;	
	}
	
	/**
	 * Rolls each class's per-user counts up into all of its ancestors below the root. Sums are
	 * gathered in a separate map first, so _hResult is not changed while its keys are iterated,
	 * and counts added to an ancestor are not passed up a second time. Example: class 5 under
	 * class 3 under the root, with alice 2 on class 5 and alice 1 on class 3, gives the temp entry
	 * 3 → alice 2. The merge then leaves class 3 with alice 3, while class 5 keeps 2.
	 */
	private void mergeChildCountToParent(HashMap _hResult) throws WCMException {
		HashMap hTemp = new HashMap();

		Iterator itKey = _hResult.keySet().iterator();
		while (itKey.hasNext()) {
			Integer iCurrChannel = (Integer) itKey.next();
			int nClassInfoId = iCurrChannel.intValue();	
			// 根节点
			if (nClassInfoId == 0) {
				// Key 0 is the grand total built by queryData and has no class to climb from.
				continue;
			}
			ClassInfo classInfo = ClassInfo.findById(nClassInfoId);
			if (classInfo == null) {
				// Ids with no ClassInfo record stay in the result unchanged but add nothing to any
				// ancestor.
				continue;
			}
			HashMap hUserDataCountOnCurrChannel = (HashMap) _hResult
					.get(iCurrChannel);
			Object[] pUserNamesOnCurrChannel = hUserDataCountOnCurrChannel
					.keySet().toArray();

			ClassInfo parent = classInfo.getParent();
			// Stops before the root class, whose total already lives under key 0.
			while ((parent != null) && !parent.isRoot()) {
				addToParentClassInfo(parent, hTemp, hUserDataCountOnCurrChannel, pUserNamesOnCurrChannel);
				parent = parent.getParent();
			}
		}

		// 将统计的结果进行汇总
		Iterator itTempKey = hTemp.keySet().iterator();
		while (itTempKey.hasNext()) {
			Object iTempChannelKey = itTempKey.next();
			HashMap hTempUserDatas = (HashMap) hTemp.get(iTempChannelKey);
			HashMap hExistsDataMap = (HashMap) _hResult.get(iTempChannelKey);
			// An ancestor that had no rows of its own takes the summed map as it is.
			if (hExistsDataMap == null) {
				// 必须把该项添加到结果集合中
				_hResult.put(iTempChannelKey, hTempUserDatas);
				continue;
			}
			Iterator itTempUserNamesKey = hTempUserDatas.keySet().iterator();
			while (itTempUserNamesKey.hasNext()) {
				Object sUserName = itTempUserNamesKey.next();
				Integer iMergeDataCount = (Integer) hTempUserDatas
						.get(sUserName);
				Integer iExistsDataCount = (Integer) hExistsDataMap
						.get(sUserName);
				// A user absent on the ancestor starts from 0.
				int iFinalCount = (iExistsDataCount == null) ? 0
						: iExistsDataCount.intValue();
				iFinalCount += iMergeDataCount.intValue();
				hExistsDataMap.put(sUserName, new Integer(iFinalCount));
			}
		}
	}
	
	/**
	 * Adds one class's count for each listed user into the entry for _parent in the temporary map,
	 * creating that entry on first use; every listed name must be a key of
	 * _hUserDataCountOnCurrChannel.
	 */
	private void addToParentClassInfo(ClassInfo _parent, 
			HashMap _hResultTemp, HashMap _hUserDataCountOnCurrChannel, 
			Object[] _pUserNamesOnCurrChannel) {
		Integer iParentKey = new Integer(_parent.getId());
		HashMap hCrUserDataCountOnParent = (HashMap) _hResultTemp
				.get(iParentKey);
		if (hCrUserDataCountOnParent == null) {
			hCrUserDataCountOnParent = new HashMap();
			_hResultTemp.put(iParentKey, hCrUserDataCountOnParent);
		}

		for (int i = 0; i < _pUserNamesOnCurrChannel.length; i++) {
			String sUserName = _pUserNamesOnCurrChannel[i].toString();
			int nCurrCount = ((Integer) _hUserDataCountOnCurrChannel
					.get(sUserName)).intValue();
			Integer iDataCountOnParent = (Integer) hCrUserDataCountOnParent
					.get(sUserName);
			int nDataCountOnParent = (iDataCountOnParent == null) ? 0
					: iDataCountOnParent.intValue();
			nDataCountOnParent += nCurrCount;
			hCrUserDataCountOnParent.put(sUserName, new Integer(
					nDataCountOnParent));
		}
	}
	
	/**
	 * Adds one row's count into that user's total under class id 0, creating the entry on first
	 * use.
	 */
	private void addDataCountOfRoot(HashMap _hResult, 
			int _nDataCountOfChannel, 
			String _sCrUserName) {
		
		Integer iRootClassKey = new Integer(0);
		HashMap hCrUserDataCountOnRootClassInfo = (HashMap) _hResult.get(iRootClassKey);
		if (hCrUserDataCountOnRootClassInfo == null) {
			hCrUserDataCountOnRootClassInfo = new HashMap();
			_hResult.put(iRootClassKey, hCrUserDataCountOnRootClassInfo);
		}

		Integer iDataCount = (Integer) hCrUserDataCountOnRootClassInfo.get(_sCrUserName);
		int nDataCountOnSite = (iDataCount == null) ? 0 : iDataCount.intValue();
		nDataCountOnSite += _nDataCountOfChannel;
		hCrUserDataCountOnRootClassInfo.put(_sCrUserName, new Integer(nDataCountOnSite));
	}
}
