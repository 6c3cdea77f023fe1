package com.calbedor.ajaxservice.xmlconvertors;

import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.xmlserver.ConvertException;
import com.calbedor.webframework.xmlserver.IXMLConvertor;

/**
 * 简单值（数值、布尔值，如save返回的对象ID；文本，如栏目树的HTML片段）的XML转换器，结果形如&lt;result&gt;12&lt;/result&gt;
 */
public class SimpleValueToXML implements IXMLConvertor {

	public String toXmlString(MethodContext context, Object object) throws ConvertException {
		// A null object becomes the text "null". The value goes through filterForXML before
		// wrapping, so 12 gives <result>12</result>.
		return "<result>" + CMyString.filterForXML(String.valueOf(object)) + "</result>";
	}

	public String[] registerTargetClassName() {
		return new String[] { Number.class.getName(), Boolean.class.getName(), String.class.getName() };
	}
}
