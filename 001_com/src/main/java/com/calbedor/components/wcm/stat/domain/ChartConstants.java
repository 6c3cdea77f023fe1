/*
 * Holds chart-related constants and two lookup tables that are built on first use. One table maps
 * a category name to its int code; the other maps an image type name to a file extension.
 * getSpecCategory and getSpecFileExt check a name against the matching table and throw
 * CMyException for any name that is not in it. ChartStyle.makeChartStyle uses the extension
 * lookup.
 */
package com.calbedor.components.wcm.stat.domain;

import com.calbedor.infra.util.CMyException;

import java.util.HashMap;
import java.util.Map;

/**
 * 统计图表设置公用常量.
 */
public final class ChartConstants
{
	/**
	 * The private constructor keeps this class a holder of static members only.
	 */
	private ChartConstants(){}
	
	/** 扇形图 */
	public final static int CATEGORY_PIE = 0;

	/** 柱状图 */
	public final static int CATEGORY_BAR = 1;

	/**
	 * <p>用于存放所有图表的特征描述信息的实体名称.<br>
	 * 在搜索图表记录时，必须指向这个实体名称.</p>
	 */
	public final static String NAME_IMAGE_BOX = "charts";

	/**
	 * <p>构造系统自动生成统计图表文件名称的前缀常量.</p>
	 */
	public final static String NAME_IMAGE_PREFIX = "pc";

	/**
	 * <p>截取片段服务器关键字长度</p>
	 */
	public final static int DEFAULT_TRUNCLENGTH = 20;

	/**
	 * <p>定义与静态化文件夹相关的计数器（例如每多少次静态化请求，触发一次删除图表的操作）。</p>
	 */
	public final static int COUNTER_DIRCACHEFILES = 50;

    /** 缓存图表类型名称列表 */
    private static Map s_hChartCategoryNames;
    
    /** 缓存图表文件扩展名称列表 */
    private static Map s_hChartMineTypeNames;


    /**
     * <p>返回图表类型名称列表.</p>
     *
     * @return Map 所有类型名称<字符串>
     */
    public static Map getChartCategoryNames ()
    {
        // The map is built on the first call and reused afterwards, so every caller gets the same
        // instance and sees any change made to it.
        if (s_hChartCategoryNames == null)
        {
            s_hChartCategoryNames = new HashMap(5);

            s_hChartCategoryNames.put("PIE", new Integer(CATEGORY_PIE));
            s_hChartCategoryNames.put("BAR", new Integer(CATEGORY_BAR));
        }

        return s_hChartCategoryNames;
    }


    /**
     * <p>返回图表文件类型名称与扩展名的对应列表.</p>
     *
     * @return Map 文件类型名称<字符串> 到扩展名<字符串>
     */
    public static Map getChartMineTypeNames ()
    {
        if (s_hChartMineTypeNames == null)
        {
            // Keys are upper-case and lookups are case-sensitive. This is why ChartStyle
            // upper-cases the type name before calling getSpecFileExt.
            s_hChartMineTypeNames = new HashMap(5);

            // "JPEG" and "JPG" both resolve to the same ".jpg" extension.
            s_hChartMineTypeNames.put("PNG", ".png");
            s_hChartMineTypeNames.put("JPEG", ".jpg");
            s_hChartMineTypeNames.put("JPG", ".jpg");
        }

        return s_hChartMineTypeNames;
    }

    /**
     * <p>根据名称返回一个具体的图表类型静态变量.</p>
     *
     * @param _sCategoryName String
     * @return int
     * @throws CMyException
     */
    public static int getSpecCategory (String _sCategoryName) throws CMyException
    {
        // The key must match exactly: "PIE" gives 0 and "BAR" gives 1, while "pie" or null throws.
        if (!getChartCategoryNames().containsKey(_sCategoryName))
        {
            throw new CMyException("No Spec Category for Name [" + _sCategoryName +
                                   "]");
        }

        return ((Integer) getChartCategoryNames().get(_sCategoryName)).intValue();
    }

    /**
     * <p>根据实际的文件类型名称返回一个具体的文件扩展名</p>
     *
     * @param _sMineType String
     * @return String
     * @throws CMyException
     */
    public static String getSpecFileExt (String _sMineType) throws CMyException
    {
        // An unknown type throws instead of returning null; for example, "GIF" fails here.
        if (!getChartMineTypeNames().containsKey(_sMineType))
        {
            throw new CMyException("No Spec file extension defined for Mine type [" +
                                   _sMineType + "]");
        }

        return (String) getChartMineTypeNames().get(_sMineType);
    }

}
