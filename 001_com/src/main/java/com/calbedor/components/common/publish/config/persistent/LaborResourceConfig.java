/*
 * Plain holder of int limits for labor counts, split by high priority, low priority and per task,
 * plus a retry count limit and a retry interval. Every field starts at 0 because nothing
 * initializes it. The accessors do no range checks, and the IConfigElement name is not kept.
 */
package com.calbedor.components.common.publish.config.persistent;

import com.calbedor.infra.config.persistent.IConfigElement;

public class LaborResourceConfig implements IConfigElement {

	public int getEachTaskLaborsMax() {
		return eachTaskLaborsMax;
	}
	public void setEachTaskLaborsMax(int eachTaskLaborsMax) {
		this.eachTaskLaborsMax = eachTaskLaborsMax;
	}
	public int getHighPriorityLaborsMax() {
		return highPriorityLaborsMax;
	}
	public void setHighPriorityLaborsMax(int highPriorityLaborsMax) {
		this.highPriorityLaborsMax = highPriorityLaborsMax;
	}
	/**
	 * Field declarations are spread among the accessors; each pair reads and writes the field of
	 * the same name.
	 */
	private int highPriorityLaborsMax;
	public int getLowPriorityLaborsMax() {
		return lowPriorityLaborsMax;
	}
	public void setLowPriorityLaborsMax(int lowPriorityLaborsMax) {
		this.lowPriorityLaborsMax = lowPriorityLaborsMax;
	}
	private int lowPriorityLaborsMax;
	
	private int eachTaskLaborsMax;
	
	public int getRetryTimeLimit() {
		return m_iRetryTimeLimit;
	}
	public void setRetryTimeLimit(int retryTimeLimit) {
		this.m_iRetryTimeLimit = retryTimeLimit;
	}
	public int getRetryInterval() {
		return m_iRetryInterval;
	}
	public void setRetryInterval(int retryInterval) {
		this.m_iRetryInterval = retryInterval;
	}
	/**
	 * Both retry values start at 0, and this class sets no unit for either one.
	 */
	private int m_iRetryTimeLimit;
	private int m_iRetryInterval;
	/**
	 * setName ignores its argument, and getName always returns null.
	 */
	@Override
	public void setName(String _sName) {
		
	}
	@Override
	public String getName() {
		return null;
	}

}
