/*
 * Cewolf dataset producer. Each produceDataset call refills the TimingChartData set through
 * setDataset and converts it, with the option from setOption, into an XY dataset via
 * TimingChartBuilder. Both setters must be called before rendering.
 */
package com.calbedor.components.wcm.stat.domain;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyException;

import de.laures.cewolf.DatasetProducer;

import java.util.Date;
import java.util.Map;

public class TimingChartProducer implements DatasetProducer{

	private static final long serialVersionUID = 1L;
	private ChartOption m_oOption = null;

	/**
	 * 记录图表数据，用于提供JSON原数值字符串与图表数据集合的转换
	 * */
	private TimingChartData m_oDataset = null;
	
	public Object produceDataset(Map params) {
		try{
			TimingChartBuilder builder = new TimingChartBuilder();
			// Refilling on each call queries again, so every render shows current data.
			m_oDataset.fill();
			return builder.makeXYDataSet(m_oDataset.getDataSet(), this.m_oOption);
		}catch(CMyException e){
			throw new RuntimeException(I18NMessage.get(TimingChartProducer.class,"TimingChartProducer.label1","创建图表数据出错！"), e);
		}
	}
	
	public ChartOption getOption(){return this.m_oOption;}
	
	public void setOption(ChartOption option){
		this.m_oOption = option;
	}

	public void setDataset(TimingChartData _dataset){
		m_oDataset = _dataset;
	}

	public String getProducerId() {return "TimingChartProducer";}

	/**
	 * Always false, so Cewolf treats the dataset as never expired.
	 */
	public boolean hasExpired(Map params, Date since) {
		return false;
	}
	
	public TimingChartData getDataset(){ return this.m_oDataset; }

}
