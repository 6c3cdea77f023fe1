/*
 * Turns a filled TimingChartData map into a JFreeChart time-series chart with one line per group
 * key. buildChart fills the data and passes the raw map to makeXYDataSet. It then sets the axis
 * labels and picks the tick unit and date label format from the option's period type.
 * makeXYDataSet reads the "values" map, turns bucket maps into StatDataItem lists through
 * makeItems, and adds one point per item, valued by the option's current-stage field.
 * makeXYDataSet is public and also supplies a bare dataset without building a chart.
 */
package com.calbedor.components.wcm.stat.domain;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;

/**
 * <p>
 * Title: 图表构建者
 * </p>
 * <p>
 * Description: 图表构建者
 * </p>
 * 
 */
public class TimingChartBuilder implements IChartBuilder
{

	/**
	 * 根据图表数据构建图表
	 * @param preLoadedDataset 预填充的图表数据
	 * @param option 图表生成选项
	 * @return JFreeChart 图表对象; 
	 * 		如果生成图表时发生错误，则抛出ChartBuildException异常
	 */
	public JFreeChart buildChart(TimingChartData preLoadedDataset, ChartStyle style, ChartOption option)
	{
		XYDataset dataset = null;
		try
		{
			// fill() reloads from the source and replaces any earlier map. If it fails, the map is
			// left null and getDataSet tries once more; a map that is still null makes
			// makeXYDataSet return null.
			preLoadedDataset.fill();
			dataset = makeXYDataSet(preLoadedDataset.getDataSet(), option); 
		}
		catch(CMyException ex)
		{
			// Only CMyException from parsing item times in makeXYDataSet reaches here, wrapped in
			// the unchecked ChartBuildException; fill reports its own failures by returning null
			// instead.
			throw new ChartBuildException(I18NMessage.get(TimingChartBuilder.class, "TimingChartBuilder.label1", "构造图表数据集时出错！"), ex);
		}
		
		// If either label is empty, both are replaced by the localized time and count labels, so
		// an X label that was set is lost when only Y is missing.
		if(CMyString.isEmpty(style.getXDesc()) || CMyString.isEmpty(style.getYDesc()))
			style.setXYAxisDescs(I18NMessage.get(TimingChartBuilder.class, "TimingChartBuilder.label2", "时间"), I18NMessage.get(TimingChartBuilder.class, "TimingChartBuilder.label3", "计数"));
		
		//生成统计图表
        JFreeChart chart = ChartFactory.createTimeSeriesChart(
        		style.getChartTitle(),
				style.getXDesc(),
				style.getYDesc(),
				dataset,
                true, // legend
                false, // tooltips
                false // urls
                );
            
        //设置日期显示格式
        XYPlot plot = chart.getXYPlot();
        DateAxis axis = (DateAxis)plot.getDomainAxis();
        int ptype = option.getPeriodType();
        int pval = option.getPeriodInterval();
		String format = "yyyy-MM-dd";
        // Type 2 ticks every pval months with "yyyy-MM" labels, and type 3 every pval years with
        // "yyyy". Type 1 ticks every 7 days whatever pval is, and any other type every pval days.
        // For example, type 2 with pval 3 puts a tick each quarter.
        switch(ptype)
        {
        	case 2:
        		axis.setTickUnit(new DateTickUnit(DateTickUnit.MONTH, pval));
				format = "yyyy-MM";
        		break;
        	case 3:
        		axis.setTickUnit(new DateTickUnit(DateTickUnit.YEAR, pval));
				format = "yyyy";
        		break;
        	case 1:
				axis.setTickUnit(new DateTickUnit(DateTickUnit.DAY, 7));
				format = "yy-MM-dd";
				break;
        	default:
        		axis.setTickUnit(new DateTickUnit(DateTickUnit.DAY, pval));
				format = "yy-MM-dd";
				break;
        }
        // In JFreeChart, setTickUnit switches auto selection off; switching it back on lets the
        // axis pick a unit from its standard set, while the format override below still sets the
        // label text.
        axis.setAutoTickUnitSelection(true);
        axis.setDateFormatOverride(new SimpleDateFormat(format));
                
        //设置背景
        chart.setBackgroundPaint(Color.white);
        return chart;
	}
	
	/**
	 * 构造XY图表数据集
	 * @param dataset 数据集对象
	 * @return XYDataset 图表数据集，{如果传入的数据集不是Map则返回null}
	 * @throws CMyException
	 */
	public XYDataset makeXYDataSet(Object dataset, ChartOption option) throws CMyException
	{
		// null means no usable dataset, while an empty collection means the map held no rows.
		if(dataset==null || !(dataset instanceof Map))
			return null;
		Map hDataset = (Map)dataset;
		
		TimeSeriesCollection dataset1 = new TimeSeriesCollection();
		Map hValues = (Map)hDataset.get(TimingChartData.KEY_DATASET_VALUES);
		if(hValues==null || hValues.isEmpty())
			return dataset1;

		int ptype = option.getPeriodType();
		int pval = option.getPeriodInterval();
		// Each value is an ArrayList of StatDataItem when the data was filled with period type 0
		// or less; grouped fills store a Map of period buckets, made into items below.
		hValues = rearrageDataSet(hValues, ptype, pval);
		
		//填充表格数据
		Iterator uIt = hValues.entrySet().iterator();
		String currStage = option.getCurrStageField();
		while(uIt.hasNext())
		{
			Map.Entry e = (Map.Entry)uIt.next();
			String uid = (String)e.getKey();
			// In debug mode the raw key names the series; otherwise the key is resolved as a user
			// id, falling back to a label containing the id.
			String userName = TimingChartData.IS_DEBUG?uid:getUserNameById((String)e.getKey());
			// Item order does not matter here, since a JFreeChart TimeSeries keeps its points
			// sorted by period.
			ArrayList items = e.getValue() instanceof Map ? makeItems((Map)e.getValue()) : (ArrayList)e.getValue();
			if(userName==null || items==null)
				continue;
			
			// JFreeChart's TimeSeries.add throws a SeriesException if two items of one series fall
			// on the same millisecond.
			TimeSeries ts = makeTimeSeries(userName);
			for(int j=0; j<items.size(); j++)
			{
				StatDataItem item = (StatDataItem)items.get(j);
				addTimeSeriesUniteData(ts, item.getStatTimeAsString(), item.getData(currStage));
			}
			dataset1.addSeries(ts);
		}
		
		return dataset1;
	}

    /**
     * Returns the map unchanged for every ptype and pval.
     */
    private Map rearrageDataSet(Map hValues, int ptype, int pval)
	{
    	if(ptype==0 && pval==1)
    		return hValues;		//不需要处理
    	// 其他情况目前也原样返回
    	return hValues;
	}

	/**
	 * Items of a series filled by period: one per period bucket, at the bucket's date such as
	 * "2007-3-01", with the bucket's summed values.
	 */
	private ArrayList makeItems(Map hBuckets) throws CMyException
	{
		// Each bucket key is parsed with CMyDateTime's default format. The bucket map, including
		// its "_INDEX" entry, becomes the item's data map.
		ArrayList items = new ArrayList(hBuckets.size());
		Iterator bIt = hBuckets.entrySet().iterator();
		while(bIt.hasNext())
		{
			Map.Entry b = (Map.Entry)bIt.next();
			CMyDateTime dt = new CMyDateTime();
			dt.setDateTimeWithString((String)b.getKey());
			items.add(new StatDataItem(dt, (Map)b.getValue()));
		}
		return items;
	}

	/**
     * 根据指定的用户id，查找用户名
     * @param id 用户id
	 * @return 查找到的用户名
     */
	private String getUserNameById(String id)
	{
		// Any failure, such as a non-numeric id, yields the localized label plus the id and "]";
		// for example, id "x7" ends in "x7]".
		String sUserName = null;
		try
		{
			User user = User.findById(Integer.parseInt(id));
			sUserName = user.getName();
		}
		catch(Exception ex)
		{
			sUserName = I18NMessage.get(TimingChartBuilder.class, "TimingChartBuilder.label4", "用户[ID=")+id+"]";
		}
		return sUserName;
	}
	
	/**
	 * Points are keyed by FixedMillisecond, so each timestamp is its own period, with no rounding
	 * to day or month.
	 */
	private TimeSeries makeTimeSeries(String seriesName)
	{
		TimeSeries ts = new TimeSeries(
				seriesName, 
				FixedMillisecond.class
				);

		return ts;
	}
	
	private void addTimeSeriesUniteData(TimeSeries ts, String stime, int value) throws CMyException
	{
		CMyDateTime dt2 = new CMyDateTime();
		// Parsing uses ChartOption.DEF_DATE_FORMAT, so the time string produced by StatDataItem is
		// read in that layout.
		dt2.setDateTimeWithString(stime, ChartOption.DEF_DATE_FORMAT);
		
		ts.add(
				new FixedMillisecond(dt2.getDateTime()),
				value
				);
	}
}
