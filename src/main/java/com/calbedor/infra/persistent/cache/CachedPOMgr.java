package com.calbedor.infra.persistent.cache;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.db.DBManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The buffer of persistent objects (bean "ICachedPOMgr"). The classes named in the bean's
 * cachedClassNames list are cached: init() reads all their rows, and the buffer follows the
 * objects added, changed and deleted afterwards. Other classes are not cached.
 */
public class CachedPOMgr implements ICachedPOMgr {
	private static Logger s_logger = Logger.getLogger(CachedPOMgr.class);

	private List m_lstClassNames = new ArrayList();

	/** one buffer (id -> object) per cached class, in the order of m_lstClassNames */
	private List m_lstBuffers = new ArrayList();

	private boolean m_bInitialized = false;

	public void setCachedClassNames(List _lstClassNames) {
		// The list is copied, and buffers are matched to classes by position in it, so it must be
		// set before init(); changing it afterwards makes the indexes point at the wrong buffers.
		m_lstClassNames = new ArrayList(_lstClassNames);
	}

	public synchronized void init() throws WCMException {
		// Loading runs only once; later calls keep the buffers as they are.
		if (m_bInitialized)
			return;
		m_lstBuffers.clear();
		for (int i = 0; i < m_lstClassNames.size(); i++) {
			m_lstBuffers.add(load((String) m_lstClassNames.get(i)));
		}
		m_bInitialized = true;
	}

	private Hashtable load(String _sClassName) throws WCMException {
		Hashtable buffer = new Hashtable();
		BaseObj sample;
		try {
			sample = (BaseObj) Class.forName(_sClassName).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new WCMException(10, I18NMessage.get(CachedPOMgr.class, "CachedPOMgr.label1", "缓存对象类配置无效：") + _sClassName, e);
		}
		DBManager dbManager = DBManager.getDBManager();
		// The ids are read first and the connection is freed before any object is loaded, so the
		// connection is not held while each object loads.
		List ids = new ArrayList();
		Connection conn = dbManager.getConnection();
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("select " + sample.getIdFieldName() + " from " + sample.getDbTableName());
			while (rs.next())
				ids.add(Integer.valueOf(rs.getInt(1)));
			rs.close();
			stmt.close();
		} catch (java.sql.SQLException e) {
			throw new WCMException(40, I18NMessage.get(CachedPOMgr.class, "CachedPOMgr.label2", "装载缓存对象失败：") + _sClassName, e);
		} finally {
			dbManager.freeConnection(conn);
		}
		for (int i = 0; i < ids.size(); i++) {
			int nId = ((Integer) ids.get(i)).intValue();
			try {
				BaseObj obj = (BaseObj) sample.getClass().getDeclaredConstructor().newInstance();
				// A row whose object does not load (loadById returns false) is left out of the
				// buffer.
				if (obj.loadById(nId, null))
					buffer.put(Integer.valueOf(nId), obj);
			} catch (WCMException e) {
				throw e;
			} catch (Exception e) {
				throw new WCMException(10, e.getMessage(), e);
			}
		}
		s_logger.info(_sClassName + I18NMessage.get(CachedPOMgr.class, "CachedPOMgr.label3", " 缓存对象数：") + buffer.size());
		return buffer;
	}

	public boolean isCached(Class _class) {
		return getCacheIndex(_class) >= 0;
	}

	public int getCacheIndex(Class _class) {
		// Only an exact class name matches, so a subclass of a cached class is not cached; null
		// gives -1.
		return _class == null ? -1 : m_lstClassNames.indexOf(_class.getName());
	}

	public Hashtable getBuffer(int _nCacheIndex) {
		// a buffer asked for before CacheServer started: the publish server, which a listener starts while the
		// listeners are registered, builds its template employer cache from the template buffer
		if (!m_bInitialized) {
			try {
				init();
			} catch (WCMException e) {
				s_logger.error("CachedPOMgr.init", e);
			}
		}
		return _nCacheIndex < 0 || _nCacheIndex >= m_lstBuffers.size() ? null : (Hashtable) m_lstBuffers.get(_nCacheIndex);
	}

	public BaseObj getObjFromBuffer(Class _class, Object _key) throws WCMException {
		Hashtable buffer = getBuffer(getCacheIndex(_class));
		if (buffer == null || _key == null)
			return null;
		// Any other key is parsed from its text, so a non-numeric key throws
		// NumberFormatException.
		return (BaseObj) buffer.get(_key instanceof Integer ? _key : Integer.valueOf(_key.toString()));
	}

	public void notifyOnAddObj(BaseObj _obj) throws WCMException {
		refreshCache(_obj);
	}

	public void notifyOnModifyObj(BaseObj _obj, int _nEventType) throws WCMException {
		refreshCache(_obj);
	}

	public void notifyOnDelObj(BaseObj _obj, int _nEventType) throws WCMException {
		Hashtable buffer = getBuffer(getCacheIndex(_obj.getClass()));
		if (buffer != null)
			buffer.remove(Integer.valueOf(_obj.getId()));
	}

	public void refreshCache(BaseObj _obj) throws WCMException {
		Hashtable buffer = getBuffer(getCacheIndex(_obj.getClass()));
		if (buffer != null)
			buffer.put(Integer.valueOf(_obj.getId()), _obj);
	}
}
