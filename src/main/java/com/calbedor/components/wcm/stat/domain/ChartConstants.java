/*
 * Holds chart constants and two lazily built lookup maps: one from category names to the pie and
 * bar codes, and one from image type names to file extensions. getSpecCategory and getSpecFileExt
 * look a name up in these maps and throw CMyException when it is absent. Lookups are
 * case-sensitive, which is why ChartStyle upper-cases the type name first.
 */
package com.calbedor.components.wcm.stat.domain;

import com.calbedor.infra.util.CMyException;

import java.util.HashMap;
import java.util.Map;

/**
 * 图形统计模块公共类<br>
 */
public final class ChartConstants {
	/**图表的类别*/
	public static final int CATEGORY_PIE = 0;
	public static final int CATEGORY_BAR = 1;

	/**图表的存放目录名和名称前缀*/
	public static final String NAME_IMAGE_BOX = "charts";
	public static final String NAME_IMAGE_PREFIX = "pc";

	/**字符串截取的长度*/
	public static final int DEFAULT_TRUNCLENGTH = 20;
	/** 目录中缓存图形文件的计数 */
	public final static int COUNTER_DIRCACHEFILES = 50;
	
	// 存放图表所属类别的名称
	private static Map s_hChartCategoryNames = null;
	// 存放图表文件的MINE类型名
	private static Map s_hChartMineTypeNames = null;
	
	private ChartConstants() {
	}

	/**
	 * 返回所有的图表的类别.
	 * @return Map
	 */
	public static Map getChartCategoryNames() {
		// The map is created on first use and the same instance is returned afterwards, so changes
		// made to it by callers persist.
		if ( s_hChartCategoryNames == null ) {
			s_hChartCategoryNames = new HashMap(5);
			s_hChartCategoryNames.put("PIE", new Integer(CATEGORY_PIE));
			s_hChartCategoryNames.put("BAR", new Integer(CATEGORY_BAR));
		}
		return s_hChartCategoryNames;
	}

	
	/**
	 * 获得图表文件的MineType类型.
	 * @return Map
	 */
	public static Map getChartMineTypeNames() {
		if ( s_hChartMineTypeNames == null ) {
			s_hChartMineTypeNames = new HashMap(5);
			// JPEG and JPG both map to ".jpg".
			s_hChartMineTypeNames.put("PNG", ".png");
			s_hChartMineTypeNames.put("JPEG", ".jpg");
			s_hChartMineTypeNames.put("JPG", ".jpg");
		}
		return s_hChartMineTypeNames;
	}

	/**
	 * 获取图表类别名称的数字表示.
	 * @param categoryName String
	 * @return int
	 * @throws CMyException
	 */
	public static int getSpecCategory(String categoryName) throws CMyException {
		// Keys are exact upper-case strings, so "pie" is rejected while "PIE" yields 0.
		if (!getChartCategoryNames().containsKey(categoryName)) {
			throw new CMyException("No Spec Category for Name [" + categoryName + "]");
		}
		
		return ((Integer)getChartCategoryNames().get(categoryName)).intValue();
	}

	/**
	 * 获取图形对应的文件扩展名
	 * @param mineType String
	 * @return String
	 * @throws CMyException
	 */
	public static String getSpecFileExt(String mineType) throws CMyException {
		// For example, "PNG" gives ".png", while "GIF" or lower-case "png" throws.
		if (!getChartMineTypeNames().containsKey(mineType))
			throw new CMyException("No Spec file extension defined for Mine type [" 
				+ mineType + "]");

		return (String)getChartMineTypeNames().get(mineType);
	}

}
