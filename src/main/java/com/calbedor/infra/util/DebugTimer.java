package com.calbedor.infra.util;

/**
 * 计时器：start() 开始，stop() 结束，getTime() 取经过的毫秒数（未结束时计到当前）
 */
public class DebugTimer {

	private long m_lStartTime = 0;

	/**
	 * -1 means not stopped, and getTime then measures up to now.
	 */
	private long m_lStopTime = -1;

	public DebugTimer() {
		start();
	}

	public void start() {
		m_lStartTime = System.currentTimeMillis();
		m_lStopTime = -1;
	}

	public void stop() {
		// Calling stop again moves the end; start clears it.
		m_lStopTime = System.currentTimeMillis();
	}

	/**
	 * 经过的毫秒数
	 */
	public long getTime() {
		long lEnd = m_lStopTime < 0 ? System.currentTimeMillis() : m_lStopTime;
		return lEnd - m_lStartTime;
	}
}
