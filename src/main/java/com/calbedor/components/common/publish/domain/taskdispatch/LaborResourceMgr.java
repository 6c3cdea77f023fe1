package com.calbedor.components.common.publish.domain.taskdispatch;

import com.calbedor.components.common.publish.config.persistent.LaborResourceConfig;

import org.apache.log4j.Logger;

/**
 * 发布任务执行线程名额的管理<br>
 * 所有任务共用一个名额池：低优先级（不高于默认优先级5）的任务最多同时占用LowPriorityLaborsMax个名额，
 * 高优先级的任务最多同时占用HighPriorityLaborsMax个名额；单个任务最多需要EachTaskLaborsMax个名额。
 */
public class LaborResourceMgr implements ILaborResourceMgr
{
	private static Logger logger = Logger.getLogger(LaborResourceMgr.class);

	/**
	 * 默认的任务优先级，高于它的是高优先级任务
	 */
	public static final int DEFAULT_PRIORITY = 5;

	private int m_nEachTaskLaborsMax = 5;

	private int m_nHighPriorityLaborsMax = 10;

	private int m_nLowPriorityLaborsMax = 5;

	/**
	 * 已分配给低优先级、高优先级任务的名额
	 */
	private int m_nLowUsed = 0;

	private int m_nHighUsed = 0;

	public synchronized void configure(LaborResourceConfig _config)
	{
		if (_config == null)
		{
			return;
		}
		// A zero or negative configured value keeps the current limit.
		if (_config.getEachTaskLaborsMax() > 0)
		{
			m_nEachTaskLaborsMax = _config.getEachTaskLaborsMax();
		}
		if (_config.getHighPriorityLaborsMax() > 0)
		{
			m_nHighPriorityLaborsMax = _config.getHighPriorityLaborsMax();
		}
		if (_config.getLowPriorityLaborsMax() > 0)
		{
			m_nLowPriorityLaborsMax = _config.getLowPriorityLaborsMax();
		}
		if (logger.isDebugEnabled())
		{
			logger.debug("labor config: each task " + m_nEachTaskLaborsMax + ", high priority "
					+ m_nHighPriorityLaborsMax + ", low priority " + m_nLowPriorityLaborsMax);
		}
	}

	private boolean isHigh(int _nPriority)
	{
		return _nPriority > DEFAULT_PRIORITY;
	}

	public synchronized int applyForLabor(int _nCount, int _nPriority)
	{
		if (_nCount <= 0)
		{
			return 0;
		}
		int nFree;
		if (isHigh(_nPriority))
		{
			nFree = m_nHighPriorityLaborsMax - m_nHighUsed;
		}
		else
		{
			nFree = m_nLowPriorityLaborsMax - m_nLowUsed;
		}
		// Limits can be lowered by configure() while slots are in use, so nFree may be negative
		// and is clamped to 0. Example: low max 5, 7 in use, gives nFree -2, so 0 is granted.
		int nGranted = Math.max(0, Math.min(_nCount, nFree));
		if (isHigh(_nPriority))
		{
			m_nHighUsed += nGranted;
		}
		else
		{
			m_nLowUsed += nGranted;
		}
		return nGranted;
	}

	public synchronized void releaseLabor(int _nCount, int _nPriority)
	{
		if (_nCount <= 0)
		{
			return;
		}
		if (isHigh(_nPriority))
		{
			// The count never goes below 0, even when more is released than was granted or after
			// clear().
			m_nHighUsed = Math.max(0, m_nHighUsed - _nCount);
		}
		else
		{
			m_nLowUsed = Math.max(0, m_nLowUsed - _nCount);
		}
		// Wakes any thread waiting on this object for free slots.
		notifyAll();
	}

	public int calMaxLaborNeeded(int _nPageTaskCount, int _nPriority)
	{
		int nMax = isHigh(_nPriority) ? Math.min(m_nEachTaskLaborsMax, m_nHighPriorityLaborsMax) : Math.min(
				m_nEachTaskLaborsMax, m_nLowPriorityLaborsMax);
		// The result is at least 1, even for zero pages. Example: 8 pages, high priority, each 5,
		// high 10, gives 5.
		return Math.max(1, Math.min(_nPageTaskCount, nMax));
	}

	public synchronized void clear()
	{
		m_nLowUsed = 0;
		m_nHighUsed = 0;
		notifyAll();
	}
}
