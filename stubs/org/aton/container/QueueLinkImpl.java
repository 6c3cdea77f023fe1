/*
 * Stand-in for org.aton.container.QueueLinkImpl of the small container/cache library the code
 * uses, which no registry serves: an IQueue on a linked list. Callers synchronize on the queue
 * for wait/notify; the methods are synchronized as well.
 */
package org.aton.container;

import java.util.LinkedList;

public class QueueLinkImpl implements IQueue, IClearable {
	private final LinkedList m_lItems = new LinkedList();

	public QueueLinkImpl() {
	}

	public synchronized void push(Object _obj) {
		m_lItems.addLast(_obj);
	}

	public synchronized Object pop() {
		return m_lItems.isEmpty() ? null : m_lItems.removeFirst();
	}

	public synchronized boolean remove(Object _obj) {
		return m_lItems.remove(_obj);
	}

	public synchronized int size() {
		return m_lItems.size();
	}

	public synchronized boolean isEmpty() {
		return m_lItems.isEmpty();
	}

	public synchronized void clear() {
		m_lItems.clear();
	}
}
