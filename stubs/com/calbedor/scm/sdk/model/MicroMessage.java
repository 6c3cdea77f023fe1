// Stands in for a model bean of the social-content server's client library (com.calbedor.scm.sdk.model).
package com.calbedor.scm.sdk.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Unread counts of an account by message type (1 home, 2 direct messages, 3 mentions, ...).
 */
public class MicroMessage {

	private Map<Integer, Long> m_oUnreadCounts = new HashMap<Integer, Long>();

	public void setUnreadCount(int _nType, long _lCount) {
		m_oUnreadCounts.put(Integer.valueOf(_nType), Long.valueOf(_lCount));
	}

	public long getUnreadCount(int _nType) {
		Long lCount = m_oUnreadCounts.get(Integer.valueOf(_nType));
		return lCount == null ? 0L : lCount.longValue();
	}

	public Map<Integer, Long> getUnreadCounts() {
		return m_oUnreadCounts;
	}
}
