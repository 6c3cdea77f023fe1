/*
 * Resolves a style name or CSS flag that clashes with an existing style according to a mode: keep
 * it, skip it by returning null, or derive a free variant with a numbered suffix that is checked
 * against resource or content styles of one page style.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.infra.common.WCMException;

/**
 * 风格同名处理类。
 */
public class StyleRepeatNameHelper {

	// iType: 1 保留原名, 2 忽略(返回null), 3 生成新名称
	public static String processStyleName( String sStyleName,int iType, int styleType, int iPageStyleId ) throws WCMException {
		// Mode 1 keeps the name, 2 returns null for the caller to skip, 3 finds a free name; any
		// other mode throws with code 10.
		switch ( iType ){
		case 1:
			return sStyleName;
		case 2:
			return null;
		case 3:
			return StyleRepeatNameHelper.getNewName( sStyleName, styleType, iPageStyleId );
			default:
				throw new WCMException(10,"无效的同名处理模式["+iType+"],有效值为(1,2,3,4)!");
		}
	}

	// iType: 1 保留原标识, 2 忽略(返回null), 3 生成新标识
	public static String processCssFlag( String sCssFlag,int iType, int styleType, int iPageStyleId ) throws WCMException {
		// Same modes as processStyleName, applied to a CSS flag.
		switch ( iType ){
		case 1:
			return sCssFlag;
		case 2:
			return null;
		case 3:
			return StyleRepeatNameHelper.getNewCssFlag( sCssFlag, styleType, iPageStyleId );
			default:
				throw new WCMException(10,"无效的同名处理模式["+iType+"],有效值为(1,2,3,4)!");
		}
	}

	// styleType: 2 资源风格, 3 内容风格
    public static String getNewName( String sStyleName, int styleType, int iPageStyleId ) throws WCMException {
    	// The suffix is always added to the original name, never chained: if "box" and "box_1" are
    	// taken, the result is "box_2". A styleType other than 2 or 3 returns the input unchanged,
    	// and each try queries the store.
    	String sNewStyleName = sStyleName;
        int iIndex = 1;
        if ( styleType == 2 ){
        	while (ResourceStyles.findSameNameStyles(sNewStyleName, iPageStyleId).size()> 0 ){
        		sNewStyleName =  sStyleName + "_" + iIndex;
        		iIndex++;
        	}
        }else if ( styleType == 3 ){        	
        	while (ContentStyles.findSameNameStyles(sNewStyleName, iPageStyleId).size()> 0 ){
        		sNewStyleName =  sStyleName + "_" + iIndex;
        		iIndex++;
        	}
        }
        
        return sNewStyleName;
    }

	// styleType: 2 资源风格, 3 内容风格
    public static String getNewCssFlag( String sCssFlag, int styleType, int iPageStyleId ) throws WCMException {
    	// Same search as getNewName, checking CSS flags: "nav" taken gives "nav_1" if that is
    	// free.
    	String sNewCssFlag = sCssFlag;
        int iIndex = 1;
        if ( styleType == 2 ){
        	while (ResourceStyles.findSameCssFlagStyles(sNewCssFlag, iPageStyleId).size()> 0 ){
        		sNewCssFlag =  sCssFlag + "_" + iIndex;
        		iIndex++;
        	}
        }else if ( styleType == 3 ){        	
        	while (ContentStyles.findSameCssFlagStyles(sNewCssFlag, iPageStyleId).size()> 0 ){
        		sNewCssFlag =  sCssFlag + "_" + iIndex;
        		iIndex++;
        	}
        }
        return sNewCssFlag;
    }

}
