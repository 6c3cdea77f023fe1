package com.calbedor.ajaxservice.xmlconvertors;

import com.calbedor.infra.util.Reports;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.xmlserver.ConvertException;
import com.calbedor.webframework.xmlserver.IXMLConvertor;

/**
 * 操作报告（如文档的复制、引用、移动返回的Reports）的XML转换器：&lt;REPORTS&gt;...&lt;/REPORTS&gt;，文字放在CDATA中
 */
public class ReportsToXML implements IXMLConvertor {

	/**
	 * The cast assumes the object is a Reports, the class registered below; any other type fails
	 * with ClassCastException.
	 */
	public String toXmlString(MethodContext context, Object object) throws ConvertException {
		return ((Reports) object).toJSONXML();
	}

	public String[] registerTargetClassName() {
		return new String[] { Reports.class.getName() };
	}
}
