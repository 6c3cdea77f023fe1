package com.calbedor.infra.util.uftp;

/**
 * 连接池中的连接队列（先进先出）。连接记得自己所在的队列，可用 {@link FtpConnection#cutFromList()} 从中取出。
 */
public class ChainList {

	private FtpConnection m_oHead;

	private FtpConnection m_oTail;

	private int m_nSize = 0;

	/**
	 * 加到队尾；连接原来在别的队列中时先从那里取出
	 */
	public synchronized void put(FtpConnection _connection) {
		_connection.cutFromList();
		_connection.m_oList = this;
		_connection.m_oPrev = m_oTail;
		_connection.m_oNext = null;
		if (m_oTail == null) {
			m_oHead = _connection;
		} else {
			m_oTail.m_oNext = _connection;
		}
		m_oTail = _connection;
		m_nSize++;
	}

	/**
	 * 取出队首的连接，队列为空时为 null
	 */
	public synchronized FtpConnection get() {
		FtpConnection head = m_oHead;
		if (head != null) {
			cut(head);
		}
		return head;
	}

	synchronized boolean cut(FtpConnection _connection) {
		if (_connection.m_oList != this) {
			return false;
		}
		if (_connection.m_oPrev == null) {
			m_oHead = _connection.m_oNext;
		} else {
			_connection.m_oPrev.m_oNext = _connection.m_oNext;
		}
		if (_connection.m_oNext == null) {
			m_oTail = _connection.m_oPrev;
		} else {
			_connection.m_oNext.m_oPrev = _connection.m_oPrev;
		}
		_connection.m_oList = null;
		_connection.m_oPrev = null;
		_connection.m_oNext = null;
		m_nSize--;
		return true;
	}

	public synchronized int size() {
		return m_nSize;
	}
}
