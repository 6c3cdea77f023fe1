package com.calbedor.components.wcm.stat.domain;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyException;

import de.laures.cewolf.DatasetProducer;

import java.util.Date;
import java.util.Map;

/**
 * <p>
 * Title: 用来生成按时间统计图表的数据集制造者
 * </p>
 * <p>
 * Description: 用来根据StatViewId等参数生成图表数据集
 * </p>
 * 
 */
public class TimingChartProducer implements DatasetProducer
{
	private static final long serialVersionUID = 1L;

	private ChartOption m_oOption = null;

	private TimingChartData m_oDataset = null;
	
	/**
	 * 制作并返回数据集
	 * @return Object 数据集
	 */
	public Object produceDataset(Map params)
	{
		try
		{
			TimingChartBuilder cb = new TimingChartBuilder();
			// Refills on every request, so each chart render queries the database again;
			// setDataset and setOption must both be called first.
			this.m_oDataset.fill();
			// A failed fill makes makeXYDataSet return null rather than throw.
			return cb.makeXYDataSet(this.m_oDataset.getDataSet(), this.m_oOption);
		}catch(CMyException ex){
			throw new RuntimeException(I18NMessage.get(TimingChartProducer.class, "TimingChartProducer.label1", "创建图表数据出错！"), ex);
		}
	}

	/**
	 * 返回此数据集的id
	 * @return id
	 */
	public String getProducerId()
	{
		return "TimingChartProducer";
	}

	/**
	 * 此数据集永久有效
	 */
	public boolean hasExpired(Map params, Date since)
	{
		// Never expires, so caching is left to the cewolf framework's own handling; data freshness
		// comes only from the refill in produceDataset.
		return false;
	}

	/**
	 * @return the option
	 */
	public ChartOption getOption()
	{
		return m_oOption;
	}

	/**
	 * @param option the option to set
	 */
	public void setOption(ChartOption option)
	{
		this.m_oOption = option;
	}
	
	/**
	 * @param dataset the m_oDataset to set
	 */
	public void setDataset(TimingChartData dataset)
	{
		this.m_oDataset = dataset;
	}

	/**
	 * @return the m_oDataset
	 */
	public TimingChartData getDataset()
	{
		return m_oDataset;
	}

}
