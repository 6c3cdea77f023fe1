package com.calbedor.ajaxservice.xmlconvertors;

import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.xmlserver.ConvertException;
import com.calbedor.webframework.xmlserver.IXMLConvertor;

/**
 * 字符串结果的XML转换器：服务方法返回的字符串已是其应答（如&lt;result&gt;...&lt;/result&gt;、&lt;PageInfo&gt;...），原样返回
 */
public class StringToXML implements IXMLConvertor {

	public String toXmlString(MethodContext context, Object object) throws ConvertException {
		return (String) object;
	}

	public String[] registerTargetClassName() {
		return new String[] { String.class.getName() };
	}
}
