/*
 * Stand-in for org.aton.cache.LRUCacheContainer of the small org.aton container/cache library (no registry
 * serves it): a synchronized map that keeps at most getMaxSize() entries and drops the least recently used one.
 * Written from the callers' calls (get, put, remove, clear, setMaxSize, getMaxSize).
 */
package org.aton.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class LRUCacheContainer {
	private int m_nMaxSize = Integer.MAX_VALUE;

	private final LinkedHashMap m_hEntries = new LinkedHashMap(16, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		protected boolean removeEldestEntry(Map.Entry _eldest) {
			return size() > m_nMaxSize;
		}
	};

	public synchronized Object get(Object _oKey) {
		return m_hEntries.get(_oKey);
	}

	public synchronized Object put(Object _oKey, Object _oValue) {
		return m_hEntries.put(_oKey, _oValue);
	}

	public synchronized Object remove(Object _oKey) {
		return m_hEntries.remove(_oKey);
	}

	public synchronized void clear() {
		m_hEntries.clear();
	}

	public synchronized int getMaxSize() {
		return m_nMaxSize;
	}

	public synchronized void setMaxSize(int _nMaxSize) {
		m_nMaxSize = _nMaxSize <= 0 ? Integer.MAX_VALUE : _nMaxSize;
	}
}
