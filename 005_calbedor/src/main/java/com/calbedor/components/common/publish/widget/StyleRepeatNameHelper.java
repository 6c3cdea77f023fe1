/*
 * Resolves clashes in style names and CSS flags for resource and content styles, according to a
 * handling mode. The process methods choose by mode: 1 keeps the value, 2 yields null, and 3
 * delegates to a getNew method with page style id 0; any other mode throws code 10. The getNew
 * methods probe the style lookup with the value, then value_1, value_2 and so on, until a
 * candidate has no match.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.infra.common.WCMException;

public class StyleRepeatNameHelper {

	
    /**
     * 按同名处理模式处理风格名称：1 保留原名，2 返回null，3 生成新名称
     */
    public static String processStyleName(String name, int mode, int styleType) throws WCMException {
    	switch(mode){
    		case 1:
    			return name;
    		case 2:
    			return null;
    		case 3:
    			return getNewName(name, styleType, 0);
    		default:
    			throw new WCMException(10, "无效的同名处理模式["+mode+"],有效值为(1,2,3,4)!");
    	}
    }
    
	/**
	 * 按同名处理模式处理CSS标识：1 保留原值，2 返回null，3 生成新标识
	 */
	public static String processCssFlag(String cssFlag, int mode, int styleType)
			throws WCMException {
		switch (mode) {
		case 1:
			return cssFlag;
		case 2:
			return null;
		case 3:
			return getNewCssFlag(cssFlag, styleType, 0);
		default:
			throw new WCMException(10, "无效的同名处理模式["
					+ mode + "],有效值为(1,2,3,4)!");
		}
	}
    
    /**
     * 生成不重名的风格名称；styleType为2时查资源风格，为3时查内容风格
     */
    public static String getNewName(String name, int styleType, int pageStyleId) throws WCMException {
    	String newName = name;
    	int no = 1;
    	// For styleType values other than 2 or 3 no lookup runs, and the name comes back
    	// unchanged.
    	if(styleType == 2){
    		// Example: if Blue and Blue_1 both match, the next candidate is Blue_2. Each suffix is
    		// appended to the original name, so suffixes never stack into Blue_1_2.
    		while(ResourceStyles.findSameNameStyles(newName, pageStyleId).size()>0){
    			newName = name+"_"+no;
    			no++;
    		}
    	}else if(styleType == 3){
    		while(ContentStyles.findSameNameStyles(newName, pageStyleId).size()>0){
    			newName = name+"_"+no;
    			no++;
    		}
    	}
    	return newName;
    }
    
    /**
     * 生成不重复的CSS标识；styleType为2时查资源风格，为3时查内容风格
     */
    public static String getNewCssFlag(String cssFlag, int styleType,
			int pageStyleId) throws WCMException {
		String newCssFlag = cssFlag;
		int no = 1;
		// As in getNewName, any styleType other than 2 or 3 returns cssFlag untouched.
		if (styleType == 2) {
			while (ResourceStyles.findSameCssFlagStyles(newCssFlag, pageStyleId)
					.size() > 0) {
				newCssFlag = cssFlag + "_" + no;
				no++;
			}
		} else if (styleType == 3) {
			while (ContentStyles.findSameCssFlagStyles(newCssFlag, pageStyleId)
					.size() > 0) {
				newCssFlag = cssFlag + "_" + no;
				no++;
			}
		}
		return newCssFlag;
	}
}
