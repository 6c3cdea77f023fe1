/*
 * Describes one field type with fixed values: id 8, key "appendix", a display label, a JSP path, a
 * handler method name and sort order 100; each getter only returns its field.
 */
package com.calbedor.components.common.publish.widget.fieldtype;

import com.calbedor.infra.common.WCMException;

public class AppendixTypeCreator implements IFieldTypesCreator {
	private int sFieldTypeId = 8;
	private String sFieldTypeDesc = "附件";
	private String sFieldTypeKey = "appendix";
	private String sJspPathName = "wcm/app/special/fieldtype/appendix.jsp";
	private String sMethodName = "dealWithAppendix";
	/**
	 * getFieldTypes sorts by this ascending, so 100 puts this type after order 90 and before order
	 * 110.
	 */
	private int nTypeOrder = 100;

	public String getTypeDesc() throws WCMException {
		return sFieldTypeDesc;
	}

	public int getTypeId() throws WCMException {
		return sFieldTypeId;
	}

	public String getTypeJspName() throws WCMException {
		return sJspPathName;
	}

	public String getTypeKey() throws WCMException {
		return sFieldTypeKey;
	}

	public String getTypeMethodName() throws WCMException {
		return sMethodName;
	}

	public int getTypeOrder() throws WCMException {
		return nTypeOrder;
	}

}
