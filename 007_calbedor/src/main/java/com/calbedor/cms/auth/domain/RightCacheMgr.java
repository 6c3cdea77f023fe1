/*
 * Keeps permission rows from the WCMRight table in a Cache shared by all instances and obtained
 * from DreamFactory, under keys built from object type, object id, operator type and operator id.
 * init loads two kinds of entry: an "exists" marker for each object that has rights, and a
 * RightInfo for each row. It then stores a marker under the class name, and getRightCache reruns
 * init whenever that marker is absent. The notify methods keep entries in step as Right objects
 * are added, modified or deleted. Lookups go through getNewValue and getRightInfo.
 */
package com.calbedor.cms.auth.domain;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.Right;
import com.calbedor.cms.auth.persistent.RightValue;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.cache.Cache;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.cache.ICacheMgr;
import com.calbedor.infra.util.CMyMemory;
import com.calbedor.infra.util.CMyString;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 权限项缓冲池
 * 
 * 
 */
public class RightCacheMgr implements ICacheMgr {
	private static Logger logger = Logger.getLogger(RightCacheMgr.class);

	public static int MAX_RIGHT_CACHE_SIZE = 3000;

	/**
	 * Static, so every instance reads and writes the same cache entries and the same init marker.
	 */
	private static Cache cache = (Cache) DreamFactory
			.createObjectById("cache");

	/**
	 * Name fragment that getRightCacheKey places after the class name to prefix per-row RightInfo
	 * keys.
	 */
	private final String kEY_RIGHT_CACHE = "m_hRightCache";

	/**
	 * Name fragment that getExitsRightKey places after the class name to prefix per-object exists
	 * markers.
	 */
	private final String KEY_EXISTS_CACHE = "m_listRightObjExistsCache";

	/**
	 * Finds any other right row on the same object; notifyOnDelObj binds the parameters in the
	 * order RightId, ObjType, ObjId.
	 */
	private static final String HAS_OTHER_RIGHT_SQL = "select RightId from WCMRight where RightId<>? and ObjType=? and ObjId=?";

	/**
	 * Cached value of one WCMRight row: its RightId and its NewValue string.
	 */
	public class RightInfo implements Serializable{

		private static final long serialVersionUID = 1L;

		private String m_sValue = null;

		public String getValue() {
			return m_sValue;
		}

		public int getRightId() {
			return m_nRightId;
		}

		private int m_nRightId = 0;

		public RightInfo(int _nRightId, String _sRightValue) {
			this.m_nRightId = _nRightId;
			this.m_sValue = _sRightValue;
		}
		
		/**
		 * Writes the id and then the value; readObject must read them back in this same order.
		 * Both loaders skip empty values before building a RightInfo, so the value they pass is
		 * non-empty.
		 */
		private void writeObject(ObjectOutputStream oos) throws IOException {
			oos.writeInt(this.m_nRightId);
			oos.writeUTF(this.m_sValue);
		}

		private void readObject(ObjectInputStream ois) throws IOException,
				ClassNotFoundException {
			this.m_nRightId = ois.readInt();
			this.m_sValue = ois.readUTF();
		}
	}

	/** 为true时直接返回管理员权限 */
	private boolean bNewModal = true;
	/**
	 * 获取一个权限值
	 * 
	 * @param _objType
	 *            对象类型
	 * @param _objId
	 *            对象ID
	 * @param _oprType
	 *            操作者类型(比如用户)
	 * @param _oprId
	 *            操作者ID
	 * @return 返回权限值对象，ObjId或OprId不大于0时返回null
	 * @exception WCMException
	 */
	@Deprecated
	public RightValue getRightValue(int _objType, int _objId, int _oprType,
			int _oprId) throws WCMException {
		// bNewModal starts true and nothing shown changes it, so this returns the administrator
		// value without touching the cache.
		if(bNewModal){
			return new RightValue(RightValue.VALUE_ADMINISTRATOR);
		}
		// A non-positive object or operator id gives null.
		if(_objId > 0 && _oprId > 0) {
				getRightCacheKey(_objType, _objId, _oprType, _oprId);
				Long lRightValue = RightValue.VALUE_ADMINISTRATOR;
				if(lRightValue == null) return null;
				return new RightValue(lRightValue.longValue());
		}	
		return null;
	}

	/**
	 * @param _objType
	 *            对象类型
	 * @param _objId
	 *            对象ID
	 * @param _oprType
	 *            操作者类型(比如用户或用户组,角色)
	 * @param _oprId
	 *            操作者ID
	 * @param _lDefaultValue
	 *            默认权限值
	 * @return 返回权限值的long型值，或默认权限值
	 * @exception WCMException
	 */
	@Deprecated
	public long getRightValue(int _objType, int _objId, int _oprType,
			int _oprId, long _lDefaultValue) throws WCMException {
		// Same shortcut as the other overload, returning the raw administrator long.
		if(bNewModal){
			return RightValue.VALUE_ADMINISTRATOR;
		}
		// A non-positive object or operator id gives the caller's default.
		if (_objId > 0 && _oprId > 0) {
			getRightCacheKey(_objType, _objId, _oprType, _oprId);
			Long lRightValue = RightValue.VALUE_ADMINISTRATOR;
			if (lRightValue == null)
				return _lDefaultValue;
			return lRightValue;
		}
		return _lDefaultValue;
	}

	/**
	 * 判断该对象下是否设定过权限
	 * 
	 * @param _nObjType
	 *            对象类型
	 * @param _nObjId
	 *            对象ID
	 * @return <code>true</code>:设定过权限<code>false</code>:没设定过权限
	 * @throws WCMException
	 */
	public boolean isExistsRight(int _nObjType, int _nObjId)
			throws WCMException {
		// Reads the marker directly without going through getRightCache, so it does not trigger
		// init. Before init has run it returns false.
		return cache.exists(getExitsRightKey(_nObjType, _nObjId));
	}

	/**
	 * Row count read in init and used as the initial list capacity in initRightObjExistCache.
	 */
	private int m_nRightCount = 0;

	@Override
	public boolean init() throws WCMException {
		// Double-checked start: the unlocked test is the fast path, and the locked retest stops
		// two threads on the same instance from both loading. The lock is per instance, while the
		// cache is static.
		if (cache.exists(getKey())) {
			return true;
		}
		synchronized (this) {
			if (cache.exists(getKey())) {
				return true;
			}
			logger.info(I18NMessage.get(RightCacheMgr.class, "RightCacheMgr.label1", "启动[权限缓冲]前系统内存状况：")
					+ CMyMemory.toMemoryInfo());
			logger.info(I18NMessage.get(RightCacheMgr.class, "RightCacheMgr.label2", "正在启动权限缓冲服务器..."));
			m_nRightCount = DBManager.getDBManager().sqlExecuteIntQuery(
					"select count(*) from WCMRight");
			// The exists markers load before the row values. If either loader throws, WCMException
			// propagates and the marker is never set, so the next getRightCache call retries the
			// whole load.
			initRightObjExistCache();
			logger.info(I18NMessage.get(RightCacheMgr.class, "RightCacheMgr.label3", "启动[权限是否设置]后系统内存状况：")
					+ CMyMemory.toMemoryInfo());
			initRightCache();
			logger.info(I18NMessage.get(RightCacheMgr.class, "RightCacheMgr.label4", "启动权限缓冲服务器成功！"));
			logger.info(I18NMessage.get(RightCacheMgr.class, "RightCacheMgr.label5", "启动[权限缓冲]后系统内存状况：")
					+ CMyMemory.toMemoryInfo());
			// Set last, so the marker only appears after both loaders have finished.
			cache.set(getKey(), "true");
			return true;
		}

	}

	/**
	 * 初始化对象是否设定过权限的缓冲
	 * 
	 * @throws WCMException
	 */
	private void initRightObjExistCache() throws WCMException {

		final String SQL = "select distinct OBJTYPE, OBJID from WCMRight";

		Connection oConn = null;
		PreparedStatement oPreStmt = null;
		ResultSet result = null;
		DBManager dbManager = DBManager.getDBManager();
		try {
			oConn = dbManager.getConnection();
			oPreStmt = oConn
					.prepareStatement("select distinct OBJTYPE, OBJID from WCMRight");
			// Hint to fetch 1000 rows per round trip, since the whole table is streamed.
			oPreStmt.setFetchSize(1000);
			result = oPreStmt.executeQuery();
			List listCache = new ArrayList(this.m_nRightCount);

			while (result.next()) {
				// For type 101 and id 5 the key is
				// "com.calbedor.cms.auth.domain.RightCacheMgr.m_listRightObjExistsCache101_5".
				// Only the key's presence matters; the stored "1" is never read.
				cache.set(getExitsRightKey(result.getInt("OBJTYPE"), result
						.getInt("OBJID")), "1");
			}
		} catch (Exception ex) {
			// Any failure, SQL or cache, becomes WCMException code 1100. The finally block still
			// closes the result and statement and returns the connection to DBManager.
			throw new WCMException(1100, "Failed to Desc!",
					ex);
		} finally {
			if (result != null)
				try {
					result.close();
				} catch (Exception ex) {
					RightCacheMgr.logger.error("Failed to close result", ex);
				}
			if (oPreStmt != null)
				try {
					oPreStmt.close();
				} catch (Exception ex) {
					RightCacheMgr.logger.error("Failed to close prepared statement", ex);
				}
			if (oConn != null) {
				dbManager.freeConnection(oConn);
			}
			logger
					.info(I18NMessage.get(RightCacheMgr.class, "RightCacheMgr.label7",
							"初始化[RightObjExistCache]完成！"));
		}
	}

	/**
	 * 从数据库中加载权限位数据
	 * 
	 * @throws WCMException
	 */
	private void initRightCache() throws WCMException {
		final String SQL = "select ObjType, ObjId, OprType, OprId, NewValue,RightId from WCMRight";

		Connection oConn = null;
		PreparedStatement oPreStmt = null;
		ResultSet result = null;
		DBManager dbManager = DBManager.getDBManager();
		try {
			oConn = dbManager.getConnection();
			oPreStmt = oConn
					.prepareStatement("select ObjType, ObjId, OprType, OprId, NewValue,RightId from WCMRight");
			oPreStmt.setFetchSize(1000);
			result = oPreStmt.executeQuery();

			StringBuffer oKey = new StringBuffer(28);

			while (result.next()) {
				int nRightId = result.getInt("RightId");
				String sNewValue = result.getString("NewValue");
				// Rows with an empty NewValue are logged and not cached, so lookups for that key
				// return null.
				if(CMyString.isEmpty(sNewValue)){
					RightCacheMgr.logger.warn("权限配置不正确！权限位[NewValue]为空，忽略此权限配置！[RightId="+nRightId+"]");										
					continue;
				}
				// Rows sharing the same four-part key overwrite one another, and the last row read
				// wins. The value is stored as read, without the trim that putRightInCache
				// applies.
				cache.set(getRightCacheKey(result.getInt("ObjType"),
									result.getInt("ObjId"), 
									result.getInt("OprType"), 
									result.getInt("OprId")),new RightInfo(nRightId,sNewValue));
			}
		} catch (Exception ex) {
			throw new WCMException(1100, "Failed to Desc!",
					ex);
		} finally {
			if (result != null)
				try {
					result.close();
				} catch (Exception ex) {
					RightCacheMgr.logger.error("Failed to close result", ex);
				}
			if (oPreStmt != null)
				try {
					oPreStmt.close();
				} catch (Exception ex) {
					RightCacheMgr.logger.error("Failed to close prepared statement", ex);
				}
			if (oConn != null) {
				dbManager.freeConnection(oConn);
			}
			logger.info(I18NMessage.get(RightCacheMgr.class, "RightCacheMgr.label8", "初始化[RightCache]完成！"));
		}
	}

	@Override
	public boolean reinit() throws WCMException {
		// init reloads only when the class-name marker is absent from the shared cache.
		this.clear();
		this.init();
		return false;
	}

	@Override
	public void clear() {
	}

	@Override
	public void notifyOnAddObj(BaseObj _oObjAdded) throws WCMException {
		// 在系统中添加新的对象时对缓冲作一些必要的操作
		Right newRight = (Right) _oObjAdded;
		// The cast comes first, so a non-Right argument raises ClassCastException before this null
		// check.
		if(newRight == null) return;
		int nObjType = newRight.getObjType();
		int nObjId = newRight.getObjId();
		// Marks the object as having rights before storing the row value, so isExistsRight becomes
		// true even if the value is later skipped as empty.
		if (!isExistsRight(nObjType, nObjId)) {
			cache.set(getExitsRightKey(nObjType,nObjId), "1");
		}
		putRightInCache(newRight);
	}

	/**
	 * 获取对象存在的单一值
	 * 
	 * @param _nObjType
	 *            对象类型
	 * @param _nObjId
	 *            对象ID
	 * @return 对象存在值
	 */
	private String makeRightExistsCacheKey(int _nObjType, int _nObjId) {
		// Produces "type_id", for example "101_5"; 18 is only the starting buffer capacity.
		StringBuffer sbKey = new StringBuffer(18);
		sbKey.append(_nObjType);
		sbKey.append("_");
		sbKey.append(_nObjId);
		return sbKey.toString();
	}

	/**
	 * 把新建的权限对象放入缓冲中
	 * 
	 * @param _aRight
	 *            需要放入缓冲的权限对象
	 * @throws WCMException
	 */
	private void putRightInCache(Right _aRight) throws WCMException {
		String sKey = getRightCacheKey(_aRight.getObjType(), _aRight.getObjId(), _aRight.getOperatorType(), _aRight.getOperatorId());
		// Prefers the pending "NEWVALUE" property being set on the object and falls back to the
		// stored "NewValue". For example, a pending " 3 " is cached as "3".
		Object objValue = _aRight.getNewProperty("NEWVALUE");
		String sRightValue = null;
		if(objValue == null){
			sRightValue = _aRight.getPropertyAsString("NewValue");
		}else {
			sRightValue = objValue.toString();
		}
		if(CMyString.isEmpty(sRightValue)){
			RightCacheMgr.logger.warn("权限配置不正确！权限位[NewValue]为空，忽略此权限配置！[RightId="+_aRight.getId()+"]");
			return;
		}
		// getRightCache runs init first if the marker is missing, so an early add does not leave a
		// half-loaded cache.
		getRightCache().set(sKey, new RightInfo(_aRight.getId(),sRightValue.trim()));
	}
	
	@Override
	public void notifyOnDelObj(BaseObj _oObjDeleted, int _nEventType)
			throws WCMException {
		Right delRight = (Right) _oObjDeleted;
		if(delRight == null) return;

		// Only objects marked as having rights are checked. The marker is cleared only when the
		// query for another row on the object returns a negative number.
		if (isExistsRight(delRight.getObjType(), delRight.getObjId())) {
			int[] pSQLArgs = new int[] { delRight.getId(), delRight.getObjType(),
					delRight.getObjId() };
			DBManager dbMgr = DBManager.getDBManager();
			if (dbMgr.sqlExecuteIntQuery(HAS_OTHER_RIGHT_SQL, pSQLArgs) < 0) {
				cache.clear(getExitsRightKey(delRight.getObjType(), delRight.getObjId()));
			}
		}
		// The deleted row's own entry is removed whatever the outcome of the marker check.
		String sKey = getRightCacheKey(delRight.getObjType(), delRight.getObjId(), delRight.getOperatorType(), delRight.getOperatorId());
		getRightCache().clear(sKey);
	}

	@Override
	public void notifyOnModifyObj(BaseObj _oObjModified, int _nEventType)
			throws WCMException {
		// Objects that are not a Right are logged and left out of the cache.
		if (!(_oObjModified instanceof Right)) {
			RightCacheMgr.logger.error("Listener[" + this.getClass()
					+ I18NMessage.get(RightCacheMgr.class, "RightCacheMgr.label11", "]不能监听对象[") + _oObjModified.getClass()
					+ I18NMessage.get(RightCacheMgr.class, "RightCacheMgr.label12", "]的修改！"));
			return;
		} else {
			// Overwrites the entry for the object's current four-part key with its new value.
			putRightInCache((Right) _oObjModified);
		}
	}

	/**
	 * 获取权限位缓存
	 * 
	 * @return returns the oRightCache.
	 * @throws WCMException
	 */
	protected Cache getRightCache() throws WCMException {
		// Lazy start: any read or write through this method loads the table if the marker is
		// absent.
		if (!cache.exists(getKey()))
			this.init();
		return cache;
	}

	/**
	 * 获取权限位缓冲的Key
	 * 
	 * @param _nOperType
	 *            操作类型，即ID类型
	 * @param _nOperId
	 *            操作ID
	 * @return 生成的Key
	 */
	private String makeKey(int _nObjType, int _nObjId, int _nOperType,
			int _nOperId) {
		// For object type 101, id 5, operator type 1 and id 7 this gives "101_5_1_7", which
		// getRightCacheKey places after the "…RightCacheMgr.m_hRightCache" prefix.
		return _nObjType + "_" + _nObjId + "_" + _nOperType + "_" + _nOperId;
	}

	public String getNewValue(int _objType, int _objId, int _oprType, int _oprId)
			throws WCMException {

		// Unlike getRightInfo, this does no positive-id check and looks up whatever key the
		// arguments form.
		String sKey = getRightCacheKey(_objType, _objId, _oprType, _oprId);
		RightInfo rightInfo = (RightInfo) getRightCache().get(sKey);
		// Returns null when no row was cached or when the row had an empty value.
		if(rightInfo == null) return null;
		return rightInfo.m_sValue;
	}
		
	public RightInfo getRightInfo(int _objType, int _objId, int _oprType, int _oprId)
	throws WCMException {
		// Non-positive ids give null without reading the cache.
		if(_objId > 0 && _oprId > 0){
			String sKey = getRightCacheKey(_objType, _objId, _oprType, _oprId);
			return (RightInfo) getRightCache().get(sKey);
		}
		return null;
	}

	/**
	 * The class name alone is the init marker key, whose value is "true". It is distinct from the
	 * keys built by getKey(String), which add "." and a name.
	 */
	private String getKey() {
		return RightCacheMgr.class.getName();
	}
	private String getKey(String name) {
		return RightCacheMgr.class.getName() + "." + name;
	}

	private String getExitsRightKey(int _nObjType, int _nObjId) {
		return getKey(KEY_EXISTS_CACHE) + makeRightExistsCacheKey(_nObjType, _nObjId);
	}

	private String getRightCacheKey(int _nObjType, int _nObjId, int _nOperType, int _nOperId) {
		return getKey(kEY_RIGHT_CACHE) + makeKey(_nObjType, _nObjId, _nOperType, _nOperId);
	}
}
