package com.calbedor.components.wcm.stat.domain;

import org.jfree.chart.JFreeChart;

/**
 * 图表生成器接口.
 */
public interface IChartBuilder {
	/**
	 * 生成图表.
	 * @param oData TimingChartData
	 * @param oStyle ChartStyle
	 * @param oOpt  ChartOption
	 * @return JFreeChart
	 */
	public JFreeChart buildChart(TimingChartData oData,
									ChartStyle oStyle, ChartOption oOpt);
	
}
