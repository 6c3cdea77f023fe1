package com.calbedor.webframework.xmlserver;

import com.calbedor.webframework.context.MethodContext;

/**
 * xml转换器，对于各业务对象类型的xml转换都需要继承该接口。
 *
 */
public interface IXMLConvertor {
	
	/**
	 * 将指定的对象转换为其对应的xml字符串。
	 * 
	 * @param context 方法上下文环境
	 * @param object 待转换的对象。
	 * 
	 * @return 转换结果xml字符串。
	 * 
	 * @throws ConvertException 转换异常。
	 */
	public String toXmlString(MethodContext context, Object object) throws ConvertException ;
	
	/**
	 * 获取当前转换器所需转换的对象的类名，可以注册多个
	 * 
	 * @return 当前转换器所需转换的对象的类名字符串数组。
	 */
	public String[] registerTargetClassName() ;

}
