/*
 * Stand-in for org.aton.util.Counter of the small container/cache library the code uses, which
 * no registry serves: a thread-safe integer counter (callers also wait/notify on it).
 */
package org.aton.util;

public class Counter {
	private int m_nValue = 0;

	public Counter() {
	}

	public synchronized int value() {
		return m_nValue;
	}

	public synchronized int add(int _nDelta) {
		m_nValue += _nDelta;
		return m_nValue;
	}

	public synchronized int minus(int _nDelta) {
		m_nValue -= _nDelta;
		return m_nValue;
	}

	public synchronized void reset() {
		m_nValue = 0;
	}

	public String toString() {
		return String.valueOf(value());
	}
}
