/*
 * Holds a chart's display settings: title, size, category, file extension, legend flag, axis
 * descriptions and subtitle. makeChartStyle builds a configured instance and resolves the MIME
 * type name to an extension through ChartConstants. getDefaultStyle lazily creates one shared 300
 * by 250 instance, which ChartWriter uses when no style is given. Because that default is shared,
 * changing it through a setter affects every later caller that falls back to it.
 */
package com.calbedor.components.wcm.stat.domain;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyString;

import java.util.List;
import java.util.Vector;

/**
 * 图表的显示格式和外观配置.
 */

public class ChartStyle {
	
	public static final  int DEFAULT_WIDTH         = 300;
	public static final  int DEFAULT_HEIGHT        = 250;
	/**
	 * New instances already report category 0, the pie code, because int fields start at zero.
	 */
	public static final int DEFAULT_CATEGORY       = ChartConstants.CATEGORY_PIE;
	
	/**默认的图表MIME类型*/
	private static final String DEFAULT_CHARTMIMETYPE = "PNG";
	
	/** 图片标题 */
	private String m_sChartTitle;
	
	/** 图表大小 */
	private int m_nChartWidth;
	private int m_nChartHeight;
	
	/**图表类型*/
	private int m_nChartCategory;
	/**图表文件的扩展名*/
	private String m_sChartFileExt;
	
	/**图表是否显示图例*/
	private boolean m_bShowLegend;
	
	/**X轴和Y轴的描述*/
	private String m_sXDesc = null;
	private String m_sYDesc = null;
	
	/** 图表的副标题 */
	private String m_sSubtitle = null;
	
	private static ChartStyle s_oDefaultStyle = null;

	/**
	 * 获得默认的图表样式.
	 * @return ChartStyle
	 */
	public static ChartStyle getDefaultStyle(){
		// The default style sets only the size: its title and extension are null and the legend
		// flag is false.
		if ( s_oDefaultStyle == null ) {
			ChartStyle oStyle = new ChartStyle();
			oStyle.setChartWidth(DEFAULT_WIDTH);
			oStyle.setChartHeight(DEFAULT_HEIGHT);
			s_oDefaultStyle = oStyle;
		}
		return s_oDefaultStyle;
	}

	/**
	 * 获取图表的样式.
	 * @param chartTitle String
	 * @param nChartWidth int
	 * @param nChartHeight int
	 * @param chartMimeType String
	 * @param showLegend boolean
	 * @return ChartStyle
	 */
	public static ChartStyle makeChartStyle(String chartTitle, int nChartWidth
				, int nChartHeight, String chartMimeType, boolean showLegend) {
		ChartStyle oStyle = new ChartStyle();
		
		try {
			oStyle.setChartTitle(chartTitle);

			String mimeType = chartMimeType;
			// An empty or null type name falls back to PNG.
			if (CMyString.isEmpty(mimeType))	mimeType = DEFAULT_CHARTMIMETYPE;
			
			// The name is upper-cased to match the map keys, so "jpg" works. An unknown type such
			// as "gif" makes getSpecFileExt throw, and the catch below wraps that exception.
			oStyle.setChartFileExt(ChartConstants.getSpecFileExt(mimeType.toUpperCase()));

			oStyle.setChartWidth(nChartWidth);
			oStyle.setChartHeight(nChartHeight);

			oStyle.setShowLegend(showLegend);
		}
		catch (Exception exp) {
			// Any failure is rethrown unchecked with a localized message, keeping the original
			// exception as the cause.
			throw new RuntimeException(I18NMessage.get(ChartStyle.class
				, "ChartStyle.label1", "设置图标样式出错!"), exp);
		}

		return oStyle;
	}
	
	/**
	 * 设置X,Y轴的描述.
	 * @param xDesc String
	 * @param yDesc String
	 */
	public void setXYAxisDescs(String xDesc, String yDesc) {
		this.m_sXDesc = xDesc;
		m_sYDesc = yDesc;
	}
	

	public int getChartWidth() {
		return m_nChartWidth;
	}

	public int getChartHeight() {
		return m_nChartHeight;
	}

	public String getChartTitle() {
		return m_sChartTitle;
	}

	public void setChartHeight(int m_nChartHeight) {
		this.m_nChartHeight = m_nChartHeight;
	}

	public void setChartTitle(String m_sChartTitle) {
		this.m_sChartTitle = m_sChartTitle;
	}

	public void setChartWidth(int m_nChartWidth) {
		this.m_nChartWidth = m_nChartWidth;
	}

	public int getChartCategory() {
		return m_nChartCategory;
	}

	public void setChartCategory(int m_nChartCategory) {
		this.m_nChartCategory = m_nChartCategory;
	}

	public String getChartFileExt() {
		return m_sChartFileExt;
	}

	public void setChartFileExt(String m_sChartFileExt) {
		this.m_sChartFileExt = m_sChartFileExt;
	}

	public boolean isShowLegend() {
		return m_bShowLegend;
	}

	public void setShowLegend(boolean m_bShowLegend) {
		this.m_bShowLegend = m_bShowLegend;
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

	public void setChartSubtitle(String subtitle) {
		m_sSubtitle = subtitle;
	}
	
	/**
	 * 图表的副标题获得
	 * @return List
	 */
	public List getChartSubtitle() {
		// Returns null rather than an empty list when there is no subtitle; otherwise it returns a
		// one-element list.
		if ( CMyString.isEmpty( m_sSubtitle) )
			return null;
		Vector v = new Vector(1);
		v.add(m_sSubtitle);
		return v;
	}

}
