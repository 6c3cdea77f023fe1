package com.calbedor.components.video.publish;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;

/**
 * Tag工具类
 *
 */
public class TagUtil {

	/** 
	 * 取tag属性的值 
	 * @param _context PublishTagContext 应用的发布上下文对象 
	 * @param attrName String 属性的英文名称（要求大写!） 
	 * @return String 该属性在置标中指定的文本值(为空时返回省缺值) 
	 */
	public static String getAttrValue(PublishTagContext _context, String attrName, String defValue) {
		// Null and "" both yield the default. Whitespace-only text is returned unchanged.
		String result = _context.getAttribute(attrName);
		if (result == null) return defValue;
		if (result.length() == 0) return defValue;
		return result;
	}	
	
	/** 
	 * 取tag布尔属性的值。<BR>属性为空时，返回省缺值。 
	 * @param _context PublishTagContext 应用的发布上下文对象 
	 * @param attrName String 属性的英文名称（要求大写!） 
	 * @return boolean 该属性在置标中指定的布尔值 
	 */
	public static boolean getAttrValueAsBool(PublishTagContext _context, String attrName, boolean defValue) {
		String result = _context.getAttribute(attrName);
		if (result == null) return defValue;
		if (result.length() == 0) return defValue; 
		
		// "true" in any letter case gives true. Any other non-empty text gives false, not the
		// default.
		return new Boolean(result).booleanValue();
	}	

	/** 
	 * 取tag属性的值 
	 * @param _context PublishTagContext 应用的发布上下文对象 
	 * @param attrName String 属性的英文名称（要求大写!） 
	 * @return int 该属性在置标中指定的整数值(为空或不为int型时返回省缺值) 
	 */
	public static int getAttrValueAsInt(PublishTagContext _context, String attrName, int defValue) {
		String result = _context.getAttribute(attrName);
		if (result == null) return defValue;
		if (result.length() == 0) return defValue; 
		
		try {
			// Text such as " 5", "1.5", or a value beyond the int range falls back to the default.
			return Integer.parseInt(result);
		} catch(Exception e) {
			return defValue;
		}
	}	
}
