/*
 * Defines the integer codes for the document and template list filters, plus a table that pairs
 * each document filter with a localized label. The table is built once, when the class is loaded,
 * by calling I18NMessage with a Chinese fallback label for each entry. makeDateTime turns the
 * three recent-time filter codes into a cut-off time relative to the current moment.
 */
package com.calbedor.ajaxservice;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;

/**
 * <p>Title: ServiceConstants.java</p> 
 * <p>Description: 服务常量相关的类 </p> 
 */
public class ServiceConstants {
    /**
     * FILTER_TYPE_ALL is 0. The first table row writes it as the literal "0" rather than through
     * String.valueOf, so the two must be kept equal by hand.
     */
    public static final int FILTER_TYPE_ALL = 0;
    public static final int FILTER_TYPE_NEWDOCUMENTS = 1;
    public static final int FILTER_TYPE_PUBLISHDOCUMENTS = 2;
    public static final int FILTER_TYPE_PUBLISHEDDOCUMENTS = 3;
    public static final int FILTER_TYPE_SELF = 4;

    /**
     * Codes 5 to 7 are the only values that makeDateTime accepts. Every other code makes it throw.
     */
    public static final int FILTER_TYPE_3DAYS = 5;
    public static final int FILTER_TYPE_1WEEK = 6;
    public static final int FILTER_TYPE_1MONTH = 7;

    public static final int FILTER_TYPE_NODOCUMENTS = 8;
    public static final int FILTER_TYPE_EDITEDDOCUMENTS = 9;

    /**
     * The template codes (10 to 12, 18 and 19) have no row in FILTERS_DOCUMENTS_DEFAULT.
     */
    public static final int FILTER_TYPE_NESTED_TEMPLATE = 10;
    public static final int FILTER_TYPE_OUTLINE_TEMPLATE = 11;
    public static final int FILTER_TYPE_DETAIL_TEMPLATE = 12;

    public static final int FILTER_TYPE_USEING_TEMPLATE = 18;
    public static final int FILTER_TYPE_UNUSE_TEMPLATE = 19;
    

    /**
     * Each row holds three strings: the display label, the filter code as a decimal string, and a
     * "true"/"false" flag. Only the first row, "all documents", has "true". The row order sets the
     * order of the entries and does not follow the numeric order of the codes, so SELF (4) comes
     * after NODOCUMENTS (8) and EDITEDDOCUMENTS (9).
     */
    public static final String[][] FILTERS_DOCUMENTS_DEFAULT = 
    	new String[][] { 
	    	new String[]{
	    		I18NMessage.get(ServiceConstants.class, "ServiceConstants.label1", "全部文档"),
	    		"0", "true"
	    	},
	    	new String[]{
	    		I18NMessage.get(ServiceConstants.class, "ServiceConstants.label2", "新稿"),
	    		String.valueOf(FILTER_TYPE_NEWDOCUMENTS), "false"
	    	},
	        new String[]{
	    		I18NMessage.get(ServiceConstants.class, "ServiceConstants.label3", "可发"),
	    		String.valueOf(FILTER_TYPE_PUBLISHDOCUMENTS), "false"
	        },
	    	new String[]{
	    		I18NMessage.get(ServiceConstants.class, "ServiceConstants.label4", "已发"),
	    		String.valueOf(FILTER_TYPE_PUBLISHEDDOCUMENTS), "false"
	    	},
	    	new String[]{
	    		I18NMessage.get(ServiceConstants.class, "ServiceConstants.label5", "已否"),
	    		String.valueOf(FILTER_TYPE_NODOCUMENTS), "false"
	    	} ,
	    	new String[]{
	    		I18NMessage.get(ServiceConstants.class, "ServiceConstants.label6", "已编"),
	    		String.valueOf(FILTER_TYPE_EDITEDDOCUMENTS), "false"
	    	},
	    	new String[]{
	    		I18NMessage.get(ServiceConstants.class, "ServiceConstants.label7", "我创建的"),
	    		String.valueOf(FILTER_TYPE_SELF), "false"
	    	}, 
	    	new String[]{
	    		I18NMessage.get(ServiceConstants.class, "ServiceConstants.label8", "最近三天"),
	    		String.valueOf(FILTER_TYPE_3DAYS), "false"
	    	}, 
	    	new String[]{
	    		I18NMessage.get(ServiceConstants.class, "ServiceConstants.label9", "最近一周"),
	    		String.valueOf(FILTER_TYPE_1WEEK), "false"
	    	},
	    	new String[]{
	    		
	    		I18NMessage.get(ServiceConstants.class, "ServiceConstants.label10", "最近一月"),
	    		String.valueOf(FILTER_TYPE_1MONTH), "false"
	    	}
   		};
    
    /**
     * Each supported case starts from CMyDateTime.now() and calls dateAdd with a negative amount,
     * so the result lies before the current time. Because now() is read on each call, repeated
     * calls give different results.
     */
    public static CMyDateTime makeDateTime(int filterType) throws CMyException {
    	switch (filterType) {
			case FILTER_TYPE_3DAYS:
				return CMyDateTime.now().dateAdd(3,-3);
			case FILTER_TYPE_1WEEK:
				return CMyDateTime.now().dateAdd(12,-1);
			case FILTER_TYPE_1MONTH:
				return CMyDateTime.now().dateAdd(2,-1);
			default:
				// The filter code is appended to the localized message so the caller can see which
				// value was rejected.
				throw new WCMException(I18NMessage.get(ServiceConstants.class, "ServiceConstants.label11", "不支持的FilterType[") + filterType + "]！");
		}
    }
}
