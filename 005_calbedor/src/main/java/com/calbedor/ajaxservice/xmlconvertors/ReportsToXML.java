package com.calbedor.ajaxservice.xmlconvertors;

import com.calbedor.infra.util.Reports;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.xmlserver.ConvertException;
import com.calbedor.webframework.xmlserver.IXMLConvertor;

/**
 * 操作报告（如发布、撤销发布的结果）的XML转换器，结果为Reports.toJSONXML给出的&lt;REPORTS&gt;...&lt;/REPORTS&gt;
 */
public class ReportsToXML implements IXMLConvertor {

	public String toXmlString(MethodContext context, Object object) throws ConvertException {
		return ((Reports) object).toJSONXML();
	}

	public String[] registerTargetClassName() {
		return new String[] { Reports.class.getName() };
	}
}
