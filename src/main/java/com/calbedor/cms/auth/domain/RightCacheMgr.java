/*
 * Keeps two in-memory views of the WCMRight table. One is a map from an
 * "objType_objId_oprType_oprId" key to the stored right value. The other is a list of
 * "objType_objId" keys for objects with at least one right row. Both load lazily through init,
 * which counts the rows, fills the existence list and then fills the value map; a non-null map
 * marks a finished load. The notifyOn* callbacks keep both in step as right rows are added,
 * modified or deleted, while getNewValue skips the caches and queries the table directly.
 */
package com.calbedor.cms.auth.domain;

import com.calbedor.cms.auth.persistent.Right;
import com.calbedor.cms.auth.persistent.RightValue;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.cache.ICacheMgr;
import com.calbedor.infra.util.CMyMemory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * 实现RightCache的同步机制， 实现对WCMRight对象的存活期监听。 以supportCache的方式进行扩展
 * 
 */
public class RightCacheMgr implements ICacheMgr {

	private static Logger logger = Logger.getLogger(RightCacheMgr.class);

	public static int MAX_RIGHT_CACHE_SIZE = 3000;

	// 权限缓冲区
	private Map m_hRightCache = null;

	// 用于存储已设置权限的权限对象的缓冲区，以避免权限的不必要查询
	private List m_listRightObjExistsCache = null;

	// 查询同一权限对象上是否还有其他权限记录
	private static final String HAS_OTHER_RIGHT_SQL = "select RightId from WCMRight where RightId<>? and ObjType=? and ObjId=?";

	/**
	 * 根据权限定义取得权限值
	 * 
	 * @param nObjType
	 *            权限对象类型
	 * @param nObjId
	 *            权限对象ID
	 * @param nOprType
	 *            用户/组类型
	 * @param nOprId
	 *            用户/组ID
	 * @return 缓存中的权限值，不存在时返回null
	 * @throws WCMException
	 */
	public RightValue getRightValue(int nObjType, int nObjId, int nOprType,
			int nOprId) throws WCMException {
		// A negative object id or a non-positive operator id never reaches the cache, so a miss and
		// an invalid id both yield null; callers cannot tell them apart.
		if (nObjId < 0 || nOprId <= 0)
			return null;

		
		// 构造用于在缓存中查找的key
		String strKey = makeKey(nObjType, nObjId, nOprType, nOprId);
		
		// 从缓存中取权限值
		Long lValue = (Long) getRightCache().get(strKey);

		// The stored primitive long is wrapped on every hit. For example, ids 1, 5, 2, 7 read the
		// entry under "1_5_2_7".
		return lValue == null ? null : new RightValue(lValue.longValue());
	}

	/**
	 * Same lookup as the RightValue overload, but returns the caller's default instead of null on
	 * a miss or an invalid id.
	 */
	public long getRightValue(int nObjType, int nObjId, int nOprType,
			int nOprId, long lInitValue) throws WCMException {
		// Checked before makeKey, so an invalid id returns lInitValue without loading the cache.
		// For example, nObjId=3 with nOprId=0 gives back lInitValue.
		if (nObjId < 0 || nOprId <= 0)
			return lInitValue;

		// 构造用于在缓存中查找的key
		String strKey = makeKey(nObjType, nObjId, nOprType, nOprId);
		
		// 从缓存中取权限值
		Long lValue = (Long) getRightCache().get(strKey);

		// On a miss the caller's default comes back, so a stored value equal to lInitValue looks
		// the same as no entry.
		return lValue == null ? lInitValue : lValue.longValue();
	}

	/**
	 * 判断权限是否存在
	 * 
	 * @param nObjType
	 *            权限对象类型
	 * @param nObjId
	 *            权限对象ID
	 * @return
	 * @throws WCMException
	 */
	public boolean isExistsRight(int nObjType, int nObjId) throws WCMException {
		// init fills this list before the map, so a null list means nothing has loaded yet and
		// both caches load here.
		if (m_listRightObjExistsCache == null)
			init();
		return m_listRightObjExistsCache.contains(makeRightExistsCacheKey(
				nObjType, nObjId));
	}

	/**
	 * Row count read by init, used only as the starting capacity of both caches.
	 */
	private int m_nRightCount = 0;

	/**
	 * 根据WCMRIGHT表初始化权限对象缓存区
	 * 
	 * @return
	 * @throws WCMException
	 */
	public boolean init() throws WCMException {
		// Fast path with no lock. The map is assigned last in initRightCache, so a non-null map
		// means both caches are ready.
		if (m_hRightCache != null)
			return true;

		// 使用手工的double-check来优化运行
		if (m_hRightCache == null) {
			// Threads that waited for the lock find the map set on the inner check and skip a
			// second load.
			synchronized (this) {
				if (m_hRightCache == null) {
					logger.info(I18NMessage.get(RightCacheMgr.class,
							"RightCacheMgr.label1", "\u542f\u52a8[\u6743\u9650\u7f13\u51b2]\u524d\u7cfb\u7edf\u5185\u5b58\u72b6\u51b5\uff1a")
							+ CMyMemory.toMemoryInfo());
					logger.info(I18NMessage.get(RightCacheMgr.class,
							"RightCacheMgr.label2", "\u6b63\u5728\u542f\u52a8\u6743\u9650\u7f13\u51b2\u670d\u52a1\u5668..."));

					// 首先查询WCMRight表中数据的数量
					m_nRightCount = DBManager.getDBManager().sqlExecuteIntQuery(
							"select count(*) from WCMRight");

					// 首先初始化权限对象存在性缓冲区
					initRightObjExistCache();
					logger.info(I18NMessage.get(RightCacheMgr.class,
							"RightCacheMgr.label3", "\u542f\u52a8[\u6743\u9650\u662f\u5426\u8bbe\u7f6e]\u540e\u7cfb\u7edf\u5185\u5b58\u72b6\u51b5\uff1a")
							+ CMyMemory.toMemoryInfo());
					// Must follow initRightObjExistCache: once the map is set, the fast path above
					// returns, so the list has to be ready first.
					initRightCache();
					logger.info(I18NMessage.get(RightCacheMgr.class,
							"RightCacheMgr.label4", "\u542f\u52a8\u6743\u9650\u7f13\u51b2\u670d\u52a1\u5668\u6210\u529f\uff01"));
					logger.info(I18NMessage.get(RightCacheMgr.class,
							"RightCacheMgr.label5", "\u542f\u52a8[\u6743\u9650\u7f13\u51b2]\u540e\u7cfb\u7edf\u5185\u5b58\u72b6\u51b5\uff1a")
							+ CMyMemory.toMemoryInfo());
					return true;
				}
			}

		}

		return true;
	}

	/**
	 * The right of an operator on an object as its string of operation keys (WCMRIGHT.NEWVALUE).
	 * Returns null when the operator id is not positive or no right row exists; the object id is 0 for the
	 * system and the modules of part 007 (RightDefaultObj, RightSysMgmtObj, ...).
	 */
	public String getNewValue(int nObjType, int nObjId, int nOprType, int nOprId)
			throws WCMException {
		// Same guard as getRightValue. An object id of 0 is allowed.
		if (nObjId < 0 || nOprId <= 0)
			return null;
		Connection conn = null;
		PreparedStatement pso = null;
		ResultSet rs = null;
		DBManager dbm = DBManager.getDBManager();
		try {
			conn = dbm.getConnection();
			pso = conn.prepareStatement("select NEWVALUE from WCMRight"
					+ " where OBJTYPE=? and OBJID=? and OPRTYPE=? and OPRID=?");
			pso.setInt(1, nObjType);
			pso.setInt(2, nObjId);
			pso.setInt(3, nOprType);
			pso.setInt(4, nOprId);
			rs = pso.executeQuery();
			// Only the first matching row is read; no match returns null.
			return rs.next() ? rs.getString(1) : null;
		} catch (Exception ex) {
			// Any failure, SQL or otherwise, is rethrown as WCMException code 1100. The finally
			// block still releases the result set, statement and connection.
			throw new WCMException(1100, "Failed to read the right value!", ex);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception E) {
					logger.error("Failed to close result", E);
				}
			}
			if (pso != null) {
				try {
					pso.close();
				} catch (Exception E) {
					logger.error("Failed to close prepared statement", E);
				}
			}
			if (conn != null) {
				// The connection goes back through DBManager.freeConnection rather than being
				// closed here.
				dbm.freeConnection(conn);
			}
		}
	}

	private void initRightObjExistCache() throws WCMException {
		Connection conn = null;
		PreparedStatement pso = null;
		ResultSet rs = null;
		DBManager dbm = DBManager.getDBManager();
		try {
			conn = dbm.getConnection();
			// 从数据库中查询可用的权限数据
			pso = conn
					.prepareStatement("select distinct OBJTYPE, OBJID from WCMRight");
			// Rows arrive 1000 per round trip to limit memory on large tables.
			pso.setFetchSize(1000);
			rs = pso.executeQuery();
			// Sized by the total row count, which is never less than the number of distinct pairs.
			List lstRightExistsCache = new ArrayList(m_nRightCount);
			while (rs.next()) {
				StringBuffer tmpKey = new StringBuffer(18);
				tmpKey.append(rs.getInt(1));
				tmpKey.append("_");
				tmpKey.append(rs.getInt(2));
				// A key longer than the 18-char start capacity is only logged. The buffer grows,
				// so the key is still added whole.
				if (tmpKey.length() > 18)
					logger.error(tmpKey
							+ I18NMessage.get(RightCacheMgr.class,
									"RightCacheMgr.label6", "\u6ea2\u51fa"));
				lstRightExistsCache.add(tmpKey.toString());
				tmpKey.setLength(0);
				tmpKey = null;
			}
			// Assigned only after every row is read. If the read fails, the field keeps its
			// previous value.
			m_listRightObjExistsCache = Collections.synchronizedList(lstRightExistsCache);
		} catch (Exception ex) {
			throw new WCMException(1100, "Failed to Desc!", ex);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception E) {
					logger.error("Failed to close result", E);
				}
			}
			if (pso != null) {
				try {
					pso.close();
				} catch (Exception E) {
					logger.error("Failed to close prepared statement", E);
				}
			}
			if (conn != null) {
				dbm.freeConnection(conn);
			}
			// Logged from finally, so it also appears when the load threw.
			logger.info(I18NMessage.get(RightCacheMgr.class,
				"RightCacheMgr.label7", "\u521d\u59cb\u5316[RightObjExistCache]\u5b8c\u6210\uff01"));
		}

	}

	/**
	 * 初始化权限缓冲区
	 * 
	 * @throws WCMException
	 */
	private void initRightCache() throws WCMException {
		Connection conn = null;
		PreparedStatement pso = null;
		ResultSet rs = null;
		DBManager dbm = DBManager.getDBManager();
		try {
			conn = dbm.getConnection();
			// 从数据库中查询可用的权限数据
			pso = conn
					.prepareStatement("select ObjType, ObjId, OprType, OprId, RightValue from WCMRight");
			pso.setFetchSize(1000);
			rs = pso.executeQuery();
			// Capacity is the row count plus 100 with load factor 0.98, so filling it from the
			// table should not trigger a resize.
			ConcurrentHashMap tmpHash = new ConcurrentHashMap(m_nRightCount
					+ 100, 0.98f);

			// One buffer is reused for every row and emptied after each put.
			StringBuffer tmpKey = new StringBuffer(28);
			while (rs.next()) {
				tmpKey.append(rs.getInt("ObjType"));
				tmpKey.append("_");
				tmpKey.append(rs.getInt("ObjId"));
				tmpKey.append("_");
				tmpKey.append(rs.getInt("OprType"));
				tmpKey.append("_");
				tmpKey.append(rs.getInt("OprId"));
				// Like the 18-char check above, an over-long key is logged but stored in full.
				if (tmpKey.length() > 28)
					logger.error(tmpKey
							+ I18NMessage.get(RightCacheMgr.class,
									"RightCacheMgr.label6", "\u6ea2\u51fa"));
				tmpHash.put(tmpKey.toString(), new Long(
						rs.getLong("RightValue")));
				tmpKey.delete(0, tmpKey.length());
			}
			// Published only after all rows load. On an exception the field stays null, so the
			// next getRightCache call retries init.
			m_hRightCache = tmpHash;
		} catch (Exception ex) {
			throw new WCMException(1100, "Failed to Desc!", ex);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception E) {
					logger.error("Failed to close result", E);
				}
			}
			if (pso != null) {
				try {
					pso.close();
				} catch (Exception E) {
					logger.error("Failed to close prepared statement", E);
				}
			}
			if (conn != null) {
				dbm.freeConnection(conn);
			}
			logger.info(I18NMessage.get(RightCacheMgr.class,
				"RightCacheMgr.label8", "\u521d\u59cb\u5316[RightCache]\u5b8c\u6210\uff01"));
		}

	}

	public boolean reinit() throws WCMException {
		// Empties the current collections first. Nulling the map then defeats init's fast path so
		// both caches are rebuilt from the table.
		clear();
		// 置空后init才会重新加载
		m_hRightCache = null;
		init();

		return false;
	}

	/**
	 * 清空权限缓冲区
	 */
	public void clear() {
		logger.info(I18NMessage.get(RightCacheMgr.class,
			"RightCacheMgr.label9", "\u6b63\u5728\u5173\u95ed\u6743\u9650\u7f13\u51b2\u670d\u52a1\u5668..."));
		// Only empties the collections; the fields stay non-null. After clear alone, init still
		// takes its fast path, so lookups miss until reinit runs.
		if (m_hRightCache != null) {
			m_hRightCache.clear();
		}
		if (m_listRightObjExistsCache != null) {
			m_listRightObjExistsCache.clear();
		}
		logger.info(I18NMessage.get(RightCacheMgr.class,
				"RightCacheMgr.label10", "\u5173\u95ed\u6743\u9650\u7f13\u51b2\u670d\u52a1\u5668\u6210\u529f"));
	}

	/**
	 * 增加权限设置
	 * 
	 * @param callObj
	 * @throws WCMException
	 */
	public void notifyOnAddObj(BaseObj callObj) throws WCMException {
		Right r = (Right) callObj;
		// Casting null gives null, so a missing object returns here. A non-Right object fails at
		// the cast instead.
		if (r == null)
			return;

		int nObjType = r.getObjType();
		int nObjId = r.getObjId();
		// The unlocked check avoids locking on the common path. The recheck under the list's lock
		// stops two threads adding the same key. isExistsRight has already run init, so the list
		// is non-null.
		if (!isExistsRight(nObjType, nObjId)) {
			synchronized (m_listRightObjExistsCache) {
				if (!isExistsRight(nObjType, nObjId))
					m_listRightObjExistsCache.add(makeRightExistsCacheKey(nObjType,
							nObjId));
			}
		}

		// 将新建的权限放到缓冲区中
		putRightInCache(r);

	}

	private String makeRightExistsCacheKey(int nObjType, int nObjId) {
		// Produces "type_id", the same form initRightObjExistCache builds. For example, 3 and 1024
		// give "3_1024".
		StringBuffer cacheKey = new StringBuffer(18);
		cacheKey.append(nObjType);
		cacheKey.append("_");
		cacheKey.append(nObjId);
		return cacheKey.toString();
	}

	/**
	 * 存入权限
	 * 
	 * @param r
	 * @throws WCMException
	 */
	private void putRightInCache(Right r) throws WCMException {
		// 获取Right对象定义
		int nObjType = r.getObjType();
		int nObjId = r.getObjId();
		int nOprType = r.getOperatorType();
		int nOprId = r.getOperatorId();
		// Same four-part key that getRightValue looks up.
		String withIn = makeKey(nObjType, nObjId, nOprType, nOprId);

		// 获取Right对象的权限值，并放入缓存中
		Object rightValue = r.getNewProperty("RIGHTVALUE");
		// The pending RIGHTVALUE property wins. It is read as a Number, so any numeric type works.
		// Without it, getValueAsLong supplies the value.
		Long objValue = null;
		if (rightValue==null) {
			objValue = new Long(r.getValueAsLong());
		} else {
			objValue = new Long(((Number) rightValue).longValue());
		}

		// put overwrites an existing entry, so add and modify share this path.
		getRightCache().put(withIn, objValue);
	}

	/**
	 * 删除权限设置
	 * 
	 * @param callObj
	 * @param nEventType
	 * @throws WCMException
	 */
	public void notifyOnDelObj(BaseObj callObj, int nEventType) throws WCMException {
		Right r = (Right) callObj;
		if (r == null)
			return;

		if (isExistsRight(r.getObjType(), r.getObjId())) {
			// Parameter order matches the placeholders: the deleted right's id is excluded, then
			// the object type and id.
			int[] nParams = new int[] { r.getId(), r.getObjType(),
					r.getObjId() };
			// The existence marker is dropped only when this int query returns a negative value;
			// otherwise it stays.
			if (DBManager.getDBManager().sqlExecuteIntQuery(HAS_OTHER_RIGHT_SQL, nParams) < 0) {
				// 对应权限对象的权限值已经全部被删除，则要一并删除权限存在标记
				this.m_listRightObjExistsCache.remove(makeRightExistsCacheKey(r
						.getObjType(), r.getObjId()));
			}
		}

		// The value entry is removed whether or not the marker was dropped.
		String strPutinCacheKey = makeKey(r.getObjType(), r.getObjId(), r
				.getOperatorType(), r.getOperatorId());

		// 删除缓存的权限值
		getRightCache().remove(strPutinCacheKey);
	}

	/**
	 * 权限修改
	 * 
	 * @param callObj
	 * @param nEventType
	 * @throws WCMException
	 */
	public void notifyOnModifyObj(BaseObj callObj, int nEventType)
			throws WCMException {
		// Other object types are only logged and leave the cache unchanged.
		if (callObj instanceof Right) {
			putRightInCache((Right) callObj);
		} else {
			logger.error("Listener["
					+ getClass()
					+ I18NMessage.get(RightCacheMgr.class,
							"RightCacheMgr.label11", "]\u4e0d\u80fd\u76d1\u542c\u5bf9\u8c61[")
					+ callObj.getClass()
					+ I18NMessage.get(RightCacheMgr.class,
							"RightCacheMgr.label12", "]\u7684\u4fee\u6539\uff01"));
		}
	}

	protected Map getRightCache() throws WCMException {
		// Lazily loads both caches on first access through any value path.
		if (m_hRightCache == null)
			init();
		return m_hRightCache;
	}

	/**
	 * 构造用于在缓存中寻找定义对象的关键字
	 */
	private String makeKey(int nObjType, int nObjId, int nOprType, int nOprId) {
		// 28 is only the starting capacity and the buffer grows as needed. For example, 1, 5, 2, 7
		// give "1_5_2_7", and a negative type keeps its minus sign, as in "-1_5_2_7".
		StringBuffer cacheKey = new StringBuffer(28);
		cacheKey.append(nObjType);
		cacheKey.append("_");
		cacheKey.append(nObjId);
		cacheKey.append("_");
		cacheKey.append(nOprType);
		cacheKey.append("_");
		cacheKey.append(nOprId);
		return cacheKey.toString();
	}
}
