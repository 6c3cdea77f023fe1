package com.calbedor.infra.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The cache of one program instance, in memory: keys in least-recently-used order, dropped
 * beyond the maximum size or when their time to live has passed.
 */
public class MemoryCache implements Cache {
	private int m_nMaxSize = 0;

	/**
	 * Access order: every read through lookup moves the key to the tail, so trim drops the least
	 * recently used from the head.
	 */
	private Map m_hmValues = new LinkedHashMap(64, 0.75f, true);

	private Map m_hmExpires = new HashMap();

	public synchronized boolean exists(String _sKey) {
		return lookup(_sKey) != null;
	}

	public synchronized Object get(String _sKey) {
		return lookup(_sKey);
	}

	public synchronized void set(String _sKey, Object _value) {
		// A new value starts without a time to live; a null value removes the key.
		m_hmExpires.remove(_sKey);
		if (_value == null) {
			m_hmValues.remove(_sKey);
			return;
		}
		m_hmValues.put(_sKey, _value);
		trim();
	}

	public synchronized void clear(String _sKey) {
		m_hmValues.remove(_sKey);
		m_hmExpires.remove(_sKey);
	}

	public synchronized void setMaxSize(int _nMaxSize) {
		m_nMaxSize = _nMaxSize;
		trim();
	}

	public synchronized int getMaxSize() {
		return m_nMaxSize;
	}

	public synchronized int size() {
		return m_hmValues.size();
	}

	public synchronized boolean pexpire(String _sKey, long _lMillis) {
		if (lookup(_sKey) == null)
			return false;
		m_hmExpires.put(_sKey, Long.valueOf(System.currentTimeMillis() + _lMillis));
		return true;
	}

	public synchronized long rpush(String _sKey, Object _value) {
		// The key must hold a list or nothing; another kind of value fails the cast.
		List list = (List) lookup(_sKey);
		if (list == null) {
			list = new ArrayList();
			m_hmValues.put(_sKey, list);
			trim();
		}
		list.add(_value);
		return list.size();
	}

	public synchronized List<Object> lrange(String _sKey, long _lStart, long _lEnd) {
		List list = (List) lookup(_sKey);
		List<Object> result = new ArrayList<Object>();
		if (list == null)
			return result;
		int nSize = list.size();
		// Example: size 5, start -2, end -1 give indexes 3 to 4, the last two; an end before the
		// start gives an empty list.
		int nStart = (int) (_lStart < 0 ? Math.max(0, nSize + _lStart) : _lStart);
		int nEnd = (int) (_lEnd < 0 ? nSize + _lEnd : Math.min(_lEnd, nSize - 1));
		for (int i = nStart; i <= nEnd; i++)
			result.add(list.get(i));
		return result;
	}

	public synchronized long lrem(String _sKey, long _lCount, Object _value) {
		List list = (List) lookup(_sKey);
		if (list == null)
			return 0;
		long lRemoved = 0;
		// Count 0 removes every match; a negative count walks from the tail by index.
		long lMax = _lCount == 0 ? Long.MAX_VALUE : Math.abs(_lCount);
		if (_lCount >= 0) {
			for (Iterator it = list.iterator(); it.hasNext() && lRemoved < lMax;) {
				if (equal(it.next(), _value)) {
					it.remove();
					lRemoved++;
				}
			}
		} else {
			for (int i = list.size() - 1; i >= 0 && lRemoved < lMax; i--) {
				if (equal(list.get(i), _value)) {
					list.remove(i);
					lRemoved++;
				}
			}
		}
		return lRemoved;
	}

	public synchronized Object hget(String _sKey, Object _field) {
		Map hash = (Map) lookup(_sKey);
		return hash == null ? null : hash.get(_field);
	}

	public synchronized void hset(String _sKey, Object _field, Object _value) {
		Map hash = (Map) lookup(_sKey);
		if (hash == null) {
			hash = new HashMap();
			m_hmValues.put(_sKey, hash);
			trim();
		}
		hash.put(_field, _value);
	}

	public synchronized boolean hexists(String _sKey, Object _field) {
		Map hash = (Map) lookup(_sKey);
		return hash != null && hash.containsKey(_field);
	}

	public synchronized Set<Object> hkeys(String _sKey) {
		Map hash = (Map) lookup(_sKey);
		return hash == null ? new LinkedHashSet<Object>() : new LinkedHashSet<Object>(hash.keySet());
	}

	private Object lookup(String _sKey) {
		Long lExpire = (Long) m_hmExpires.get(_sKey);
		// Expiry is checked only here, so an expired key still counts in size() until it is read
		// or trimmed.
		if (lExpire != null && lExpire.longValue() <= System.currentTimeMillis()) {
			clear(_sKey);
			return null;
		}
		return m_hmValues.get(_sKey);
	}

	private void trim() {
		if (m_nMaxSize <= 0)
			return;
		Iterator it = m_hmValues.keySet().iterator();
		while (m_hmValues.size() > m_nMaxSize && it.hasNext()) {
			Object key = it.next();
			it.remove();
			m_hmExpires.remove(key);
		}
	}

	private static boolean equal(Object _a, Object _b) {
		// Matches also by string form, so Integer 5 removes "5".
		return _a == null ? _b == null : _a.equals(_b) || _a.toString().equals(String.valueOf(_b));
	}
}
