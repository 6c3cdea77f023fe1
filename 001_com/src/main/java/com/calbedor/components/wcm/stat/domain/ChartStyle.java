/*
 * Describes how a chart looks and how it is saved: title, subtitle, axis labels, size, category,
 * legend flag and image file extension. makeChartStyle builds a fresh instance and turns an image
 * type name into an extension through ChartConstants. getDefaultStyle instead hands out one shared
 * 300x250 instance, which ChartWriter uses when no style is given. Every field has a plain setter,
 * so a style can still change after it is created.
 */
package com.calbedor.components.wcm.stat.domain;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyString;

import java.util.List;
import java.util.Vector;

/**
 * <p>
 * Title: 图表样式
 * </p>
 */
public class ChartStyle
{
    /** 图表默认尺寸 */
    public final static int DEFAULT_WIDTH = 300;

    /**
     * Forms the default size together with DEFAULT_WIDTH and is applied only by getDefaultStyle.
     */
    public final static int DEFAULT_HEIGHT = 250;

    /** 默认的图表类型（扇形图） */
    public final static int DEFAULT_CATEGORY = ChartConstants.CATEGORY_PIE;
    
    /** 默认的图表输出图象的类型 */
    private final static String DEFAULT_CHARTMIMETYPE = "PNG";

    /** 图表标题 */
    private String m_sChartTitle;

    /** 图表类型 */
    private int m_nChartCategory;

    /** 图表宽度 */
    private int m_nChartWidth;

    /** 图表高度 */
    private int m_nChartHeight;

    /** 图表图象文件扩展名 */
    private String m_sChartFileExt;

    /** 输出时，是否显示关键字图示信息 */
    private boolean m_bShowLegend;
    
    /** X轴描述信息. */
    private String m_sXDesc = null;
    
    /** Y轴描述信息. */
    private String m_sYDesc = null;

    /** 图表子标题. */
    private String m_sSubtitle = null;
    
    /** 默认的图表风格实例. */
    private static ChartStyle s_oDefaultStyle= null;
    
    public static ChartStyle getDefaultStyle(){
    	// The default style is created once and then shared by all callers, so setting a title or
    	// size on it changes it for everyone. Its title, extension and axis labels stay null, and
    	// its category is 0, which is CATEGORY_PIE.
    	if (s_oDefaultStyle == null) {
            ChartStyle oStyle = new ChartStyle();
            oStyle.setChartWidth(DEFAULT_WIDTH);
            oStyle.setChartHeight(DEFAULT_HEIGHT);
            s_oDefaultStyle= oStyle;
        }
        return s_oDefaultStyle;
    }

    /**
     * 准备图表样式实例.
     * @param _sTitle 'String'
     * @param _nWidth 'int'
     * @param _nHeight 'int'
     * @param _sChartImgTyp 'String' 图表图象保存类型的名称（例如："PNG"）
     * @param _bShowLegend 'boolean'
     * @return ChartStyle
     */
    public static ChartStyle makeChartStyle(String _sTitle,
            int _nWidth, int _nHeight, String _sChartImgTyp, boolean _bShowLegend)
    {
        ChartStyle result = new ChartStyle();

        try
        {
            result.setChartTitle(_sTitle);
            // A null or empty type falls back to "PNG". The name is upper-cased, so "jpg" finds
            // ".jpg".
            String sMimeType = _sChartImgTyp;
            if (CMyString.isEmpty(sMimeType)) {
            	sMimeType= DEFAULT_CHARTMIMETYPE; //默认设置
            }
            // An unknown type makes getSpecFileExt throw CMyException, which the catch below
            // handles.
            result.setChartFileExt(ChartConstants.getSpecFileExt(sMimeType
                            .toUpperCase()));
            // The category is not set here and stays 0, the pie code.
            result.setChartWidth(_nWidth);
            result.setChartHeight(_nHeight);
            result.setShowLegend(_bShowLegend);
            
        }
        catch (Exception ex)
        {
            // Any failure, such as the type "GIF", is rethrown as an unchecked RuntimeException
            // with the original exception as its cause.
            throw new RuntimeException(I18NMessage.get(
					ChartStyle.class,
					"ChartStyle.label1",
            "设置图标样式出错!"), ex);
        }

        return result;
    }
    
    /**
     * 设置X轴和Y轴上描述信息.
     */
    public void setXYAxisDescs(String _sXDesc, String _sYDesc){
    	this.m_sXDesc= _sXDesc;
    	this.m_sYDesc= _sYDesc;
    }

    public int getChartWidth()
    {
        return m_nChartWidth;
    }

    public int getChartHeight(){
    	return m_nChartHeight;
    }
    
    public String getChartTitle()
    {
        return m_sChartTitle;
    }

    public void setChartHeight(int chartHeight)
    {
        m_nChartHeight = chartHeight;
    }

    public void setChartTitle(String chartTitle)
    {
        m_sChartTitle = chartTitle;
    }

    public void setChartWidth(int chartWidth)
    {
        m_nChartWidth = chartWidth;
    }

    public int getChartCategory()
    {
        return m_nChartCategory;
    }

    public void setChartCategory(int chartCategory)
    {
        m_nChartCategory = chartCategory;
    }

    public String getChartFileExt()
    {
        return m_sChartFileExt;
    }

    public void setChartFileExt(String chartFileExt)
    {
        m_sChartFileExt = chartFileExt;
    }

	public boolean isShowLegend()
	{
		return this.m_bShowLegend;
	}

	public void setShowLegend(boolean _showLegend)
	{
		this.m_bShowLegend = _showLegend;
	}

	public String getXDesc() {
		return m_sXDesc;
	}

	public void setXDesc(String desc) {
		m_sXDesc = desc;
	}

	public String getYDesc() {
		return m_sYDesc;
	}

	public void setYDesc(String desc) {
		m_sYDesc = desc;
	}
	
	/**
	 * 设置图表子标题
	 */
	public void setChartSubtitle(String _str){
		this.m_sSubtitle= _str;
	}
	
	/**
	 * 返回图表子标题：作为列表返回.
	 */
	public List getChartSubtitle(){
		// Returns null rather than an empty list when no subtitle is set; otherwise it returns a
		// one-element list holding the text.
		if (CMyString.isEmpty(m_sSubtitle))
			return null;
		List result= new Vector(1);
		result.add(m_sSubtitle);
		return result;
	}
}
