/*
 * Turns a TimingChartData into a JFreeChart time-series chart. buildChart fills the data and
 * converts its "values" map into one TimeSeries per key. Each series is named by user name unless
 * TimingChartData.IS_DEBUG is set. Axis labels, tick unit and date format then come from the
 * ChartOption period settings. Each StatDataItem becomes one point: its time is formatted with
 * ChartOption.DEF_DATE_FORMAT, parsed back into a FixedMillisecond, and paired with the value of
 * the option's statistic field.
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
 * Title: 以坐标尺度为时间的统计图表构造者
 * </p>
 */
public class TimingChartBuilder implements IChartBuilder
{

    /**
     * 按照参照对象生成相应的图表
     * 
     * @param _oChartDataSet
     *            TimingChartData
     * @param _style
     *            ChartStyle
     * @param _option
     *            ChartOption
     * @return JFreeChart
     */
    @Override
    public JFreeChart buildChart(TimingChartData _oChartDataSet,
            ChartStyle _style, ChartOption _option)
    {

        XYDataset xydataset = null;

        try
        {
            // fill must run before getDataSet, which reads what fill loaded. A CMyException from
            // either step, or from building the dataset, becomes a ChartBuildException.
            _oChartDataSet.fill();
            xydataset = makeXYDataSet(_oChartDataSet.getDataSet(), _option);
        }
        catch (CMyException e)
        {
            throw new ChartBuildException(
            				I18NMessage.get(
									TimingChartBuilder.class,
									"TimingChartBuilder.label1",
			                "构造图表数据集时出错！"), 
			                e);
        }

        // If either label is empty, both are replaced with the localized defaults for time and
        // count. This writes into the caller's style object, including the shared default style if
        // that is the one passed.
        if (CMyString.isEmpty(_style.getXDesc())
                || CMyString.isEmpty(_style.getYDesc()))
        {
            _style.setXYAxisDescs(
            		I18NMessage.get(
								TimingChartBuilder.class,
								"TimingChartBuilder.label2",
			                "时间"),
							I18NMessage.get(
									TimingChartBuilder.class,
									"TimingChartBuilder.label3",
            "计数"));
        }

        // Legend on, tooltips and URLs off.
        JFreeChart chart = ChartFactory.createTimeSeriesChart(_style
                .getChartTitle(), _style.getXDesc(), _style.getYDesc(),
                xydataset, true, false, false);

        XYPlot xyplot = (XYPlot) chart.getXYPlot();
        //设置X轴上数据的显示
        DateAxis dateaxis = (DateAxis) xyplot.getDomainAxis();
        
        // The interval is already at least 1, because getPeriodInterval corrects smaller values.
        int nPeriodType = _option.getPeriodType();
        int nPeriodInterval = _option.getPeriodInterval();
        String timeFormat = "yyyy-MM-dd";
        
        switch (nPeriodType){
        case ChartOption.PERIOD_WEEK:
        	// Weekly ticks are always 7 days apart; unlike the other branches, this one does not
        	// use the interval.
        	dateaxis.setTickUnit(new DateTickUnit(DateTickUnit.DAY, 7));
        	timeFormat = "yy-MM-dd";
        	break;
		case ChartOption.PERIOD_MONTH:
			dateaxis.setTickUnit(new DateTickUnit(DateTickUnit.MONTH,
					nPeriodInterval));
			timeFormat = "yyyy-MM";
			break;
		case ChartOption.PERIOD_YEAR:
			dateaxis.setTickUnit(new DateTickUnit(DateTickUnit.YEAR,
					nPeriodInterval));
			timeFormat = "yyyy";
			break;
		// Day and any unknown type share this branch; for example, an interval of 3 gives a tick
		// every 3 days, labelled with the "yy-MM-dd" pattern.
		case ChartOption.PERIOD_DAY:
		default:
			dateaxis.setTickUnit(new DateTickUnit(DateTickUnit.DAY, nPeriodInterval));
			timeFormat = "yy-MM-dd";
			break;
        }
        
        // setTickUnit switches automatic tick selection off, and this line turns it back on. The
        // date pattern override below still controls how the labels look.
        dateaxis.setAutoTickUnitSelection(true);
        dateaxis.setDateFormatOverride(new SimpleDateFormat(timeFormat));
        
        //设置白色背景
        chart.setBackgroundPaint(Color.white);
        return chart;
    }

    /**
	 * 把原始的数据填充到图表实体中,同时给确定数据对应的属性
	 * @param _dataset Object 数据集合（Map，其中"values"项为：序列标识--->各个数据项）
	 * @param _option ChartOption
	 * @throws CMyException
	 * @return XYDataset 图表序列数据集合
	 */
    public XYDataset makeXYDataSet(Object _dataset, ChartOption _option) throws CMyException
    {
    	Map hDataset = null;
    	
    	// Anything that is not a Map, including null, yields null rather than an empty collection.
    	if (_dataset == null || !(_dataset instanceof Map)){
    		return null;
    	} else {
    		hDataset = (Map) _dataset;
    	}
    	
        TimeSeriesCollection result = new TimeSeriesCollection();
        // 1. 获取数据值
        Map hFlagedData = (Map) hDataset.get("values");
        // Missing or empty "values" gives an empty collection, so the chart has no series.
        if (hFlagedData == null || hFlagedData.isEmpty()){
            return result;
        }
        // rearrageDataSet returns the same map object it receives, so the period settings do not
        // reshape the data at this point.
        hFlagedData = rearrageDataSet(hFlagedData, _option.getPeriodType(), _option.getPeriodInterval());
        
        // 2. 对所有数据按照组的区分进行图表序列数据
        Iterator flagedDatas = hFlagedData.entrySet().iterator();//开始处理图表数据
        // This field name is used to read every item's value; StatDataItem.getData upper-cases it
        // and gives 0 when an item lacks it.
        String sCurrStageField = _option.getCurrStageField();//统计字段
        while(flagedDatas.hasNext()){
        	Map.Entry flagedData= (Map.Entry)flagedDatas.next();//每条记录数据即一个序列名称
            // 2.1 序列的名称等描述信息
            // 如果是debug状态，则不必再查询用户的名称
            String sSeriesName = (String) flagedData.getKey();
            // Outside debug mode the key is treated as a numeric user id; getUserNameById supplies
            // a fallback label when the lookup fails.
            sSeriesName = TimingChartData.IS_DEBUG ? sSeriesName
                    : getUserNameById((String) flagedData.getKey());
            
            // A fill with a positive period type holds a Map of period buckets, made into items
            ArrayList arItems= flagedData.getValue() instanceof Map
                    ? makeItems((Map)flagedData.getValue())
                    : (ArrayList)flagedData.getValue();//该序列的数据项列表
            // A null item list, or a null key in debug mode, skips the series without adding it.
            if (sSeriesName == null || arItems == null){
            	continue;
            }

            // 2.2 添加步骤
            TimeSeries series = makeTimeSeries(sSeriesName);//将数据填充到图表序列里
            // Times are reduced to minute precision by the format-and-parse round trip, so two
            // items within the same minute map to the same FixedMillisecond.
            for (int nItemIndex = 0; nItemIndex < arItems.size(); nItemIndex ++){
            	//一条记录
            	StatDataItem item= (StatDataItem) arItems.get(nItemIndex);
            	this.addTimeSeriesUniteData(
            		series, 
	                item.getStatTimeAsString(),
	                item.getData(sCurrStageField));
            }

            // 2.3 序列准备完成
            result.addSeries(series);
        }
        return result;
    }
    
    /**
     * 规范化MAP数据，以便符合序列图表数据.
     * <p>
     * 目前按原样返回数据。
     * </p>
     * @param _raw 原始数据
     * @param _nPtype 间隔类型
     * @param _nPint 间隔频度
     * @return Map
     */
    private Map rearrageDataSet(Map _raw, int _nPtype, int _nPint){
    	// Both paths return _raw itself, unchanged, whatever the period type and interval.
    	if (_nPtype == ChartOption.PERIOD_DAY && _nPint ==1){
    		return _raw;
    	}
    	
    	Map result= _raw;
    	return result;
    }

    /**
     * Items of a series filled by period: one per period bucket, at the bucket's date such as
     * "2007-3-01", with the bucket's summed values.
     */
    private ArrayList makeItems(Map _hBuckets) throws CMyException
    {
        // Bucket keys are parsed with the default pattern of setDateTimeWithString. Items are
        // listed in the bucket map's iteration order.
        ArrayList arItems = new ArrayList(_hBuckets.size());
        for (Iterator buckets = _hBuckets.entrySet().iterator(); buckets.hasNext();)
        {
            Map.Entry bucket = (Map.Entry) buckets.next();
            CMyDateTime date = new CMyDateTime();
            date.setDateTimeWithString((String) bucket.getKey());
            // Each bucket's value map becomes the item's data, which is read later through getData
            // with upper-cased keys.
            arItems.add(new StatDataItem(date, (Map) bucket.getValue()));
        }
        return arItems;
    }

    /**
     * 根据用户ID，返回用户名称
     */
    private String getUserNameById(String _sUserId)
    {
        String result = null;

        try
        {
            // Any exception, whether from a non-numeric id such as "abc" or from a failed lookup,
            // falls back to the localized label with the id appended, so this method never returns
            // null.
            User user = User.findById(Integer.parseInt(_sUserId));
            result = user.getName();
        }
        catch (Exception ex)
        {
            result = I18NMessage.get(
					TimingChartBuilder.class,
					"TimingChartBuilder.label4",
            "用户[ID=") + _sUserId + "]";
        }

        return result;
    }

    private TimeSeries makeTimeSeries(String _sSeriesDesc)
    {
        // FixedMillisecond is the period class, matching the points that addTimeSeriesUniteData
        // adds.
        return new TimeSeries(_sSeriesDesc, FixedMillisecond.class);
    }

    private void addTimeSeriesUniteData(TimeSeries _series, String _sDateTime,
                int count) throws CMyException
    {
        //TimeSeries不能重复添加相同的时间节点的数据
    	CMyDateTime date= new CMyDateTime();
    	// Parses with the same pattern that StatDataItem formatted with, so both sides depend on
    	// DEF_DATE_FORMAT staying unchanged between the two calls. For example, 14:05:30 comes
    	// back as 14:05:00.
    	date.setDateTimeWithString(_sDateTime, ChartOption.DEF_DATE_FORMAT);
        _series.add(new FixedMillisecond(date.getDateTime()), count);
    }

}
