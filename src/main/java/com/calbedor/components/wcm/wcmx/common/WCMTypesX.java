/*
 * Extends the base WCMTypes codes with extra object type and channel type constants. getObjName
 * asks WCMTypes first and uses its own switch only when the base answer is the unknown label.
 * indexOfChnlTypes maps a channel type to its position in CHNL_TYPES.
 */
package com.calbedor.components.wcm.wcmx.common;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMTypes;

public class WCMTypesX
{	
	public static final int OBJ_TRSDOC = 2001;

	public static final int OBJ_MYTEST = 2002;

	public static final int OBJ_HUMANSRC = 2003;
	
	public static final int OBJ_DEMO = 2004;

	public static final int OBJ_WCMDICT = 2005;

	public static final int OBJ_USERSIGN = 2006;

	public static final int OBJ_TRSREGINFO = 2007;

	public static final int OBJ_FORUMTOPIC = 2021;

	public static final int OBJ_FORUMMSG = 2022;

	public static final int OBJ_ADFILE = 2023;

	public static final int OBJ_ADCOM = 2024;

	public static final int OBJ_ADPOS = 2026;

	public static final int OBJ_ADFILEPOS = 2027;

	public static final int OBJ_ADTYPE = 2028;

	public static final int OBJ_BOOKINFO = 2100;

    public static final int OBJ_INFOVIEW_DATA = 3013;//InfoView数据表
    
    public static final int OPERTYPE_WCMTOTRS = 123;
    
	/**
	 * 获取对象类型名称，基础类型中未知时再查找扩展类型
	 */
	public static String getObjName(int nObjType, boolean bChinese)
	{
		String s = WCMTypes.getObjName(nObjType, bChinese);
		// The base result is compared case-insensitively with the unknown label in the requested
		// language, and any other result is returned as it is.
		if (s.compareToIgnoreCase(bChinese ? I18NMessage.get(WCMTypesX.class, "WCMTypesX.label1", "未知") : "UNKNOWN") != 0)
			return s;
		// Only 2001 and 2004 get names here, so getObjName(2002, false) returns UNKNOWN unless
		// WCMTypes already names 2002.
		switch (nObjType)
		{
		case 2001 :
			return bChinese ? I18NMessage.get(WCMTypesX.class, "WCMTypesX.label2", "收文管理") : "TRSDoc";

		case 2004:
			return bChinese ? I18NMessage.get(WCMTypesX.class, "WCMTypesX.label3", "演示对象") : "Demo";

		default :
			return bChinese ? I18NMessage.get(WCMTypesX.class, "WCMTypesX.label1", "未知") : "UNKNOWN";
		}
	}

	public static final int CHNL_TYPE_PICS = 1;

	public static final int CHNL_TYPE_NEWS = 2;

	public static final int CHNL_TYPE_X = 21;

	public static final int CHNL_TYPE_TRSKEY = 22;

	/**
	 * The order matters because indexOfChnlTypes returns a position in this array; for example,
	 * CHNL_TYPE_X (21) gives 2.
	 */
	public static final int CHNL_TYPES[] =
	{ CHNL_TYPE_PICS, CHNL_TYPE_NEWS, CHNL_TYPE_X, CHNL_TYPE_TRSKEY };

	/**
	 * 获取栏目的类型顺序 显示的时候要关联
	 * @return 未找到时返回-1
	 */
	public static final int indexOfChnlTypes(int nTemplateType)
	{
		// A linear scan returns the first matching position, so an unlisted type such as 3 falls
		// through to -1.
		for (int i = 0; i < CHNL_TYPES.length; i++)
		{
			if (CHNL_TYPES[i] == nTemplateType)
				return i;
		}

		return -1;
	}

	/**
	 * 获取特殊栏目的数目
	 */
	public static final int SPECIAL_CHNL_COUNT = 4;

}
