package com.calbedor.components.common.publish.config.persistent;

import com.calbedor.infra.config.persistent.IConfigElement;

/**
 * 劳工资源配置
 * 
 */
public class LaborResourceConfig implements IConfigElement
{
	/**
	 * All limits and retry values default to 0 when the loaded config omits them, and no setter
	 * rejects zero or negative numbers.
	 */
	private int highPriorityLaborsMax;

	private int lowPriorityLaborsMax;

	private int eachTaskLaborsMax;
	
	//最大重试次数
	private int m_iRetryTimeLimit;
	
	//重试间隔时间
	private int m_iRetryInterval;
	
	public LaborResourceConfig()
	{
		
	}

	/**
	 * @return the eachTaskLaborsMax
	 */
	public int getEachTaskLaborsMax()
	{
		return eachTaskLaborsMax;
	}

	/**
	 * @param eachTaskLaborsMax
	 *            the eachTaskLaborsMax to set
	 */
	public void setEachTaskLaborsMax(int eachTaskLaborsMax)
	{
		this.eachTaskLaborsMax = eachTaskLaborsMax;
	}

	/**
	 * @return the highPriorityLaborsMax
	 */
	public int getHighPriorityLaborsMax()
	{
		return highPriorityLaborsMax;
	}

	/**
	 * @param highPriorityLaborsMax
	 *            the highPriorityLaborsMax to set
	 */
	public void setHighPriorityLaborsMax(int highPriorityLaborsMax)
	{
		this.highPriorityLaborsMax = highPriorityLaborsMax;
	}

	/**
	 * @return the lowPriorityLaborsMax
	 */
	public int getLowPriorityLaborsMax()
	{
		return lowPriorityLaborsMax;
	}

	/**
	 * @param lowPriorityLaborsMax
	 *            the lowPriorityLaborsMax to set
	 */
	public void setLowPriorityLaborsMax(int lowPriorityLaborsMax)
	{
		this.lowPriorityLaborsMax = lowPriorityLaborsMax;
	}
	
	/**
	 * @return the m_iRetryTimeLimit
	 */
	public int getRetryTimeLimit()
	{
		return m_iRetryTimeLimit;
	}

	/**
	 * @param p_retryTimeLimit the m_iRetryTimeLimit to set
	 */
	public void setRetryTimeLimit(int p_retryTimeLimit)
	{
		m_iRetryTimeLimit = p_retryTimeLimit;
	}

	/**
	 * @return the m_iRetryInterval
	 */
	public int getRetryInterval()
	{
		return m_iRetryInterval;
	}

	/**
	 * @param p_retryInterval the m_iRetryInterval to set
	 */
	public void setRetryInterval(int p_retryInterval)
	{
		m_iRetryInterval = p_retryInterval;
	}

	/**
	 * Ignored, and getName always returns null, so callers must not rely on a name to find this
	 * element.
	 */
	public void setName(String p_name)
	{
	}

	public String getName()
	{
		return null;
	}

}
