/*
 * Describes one field type with fixed values: id 3, key "normalText", a display label, a JSP path,
 * a handler method name and sort order 10; each getter only returns its field.
 */
package com.calbedor.components.common.publish.widget.fieldtype;

import com.calbedor.infra.common.WCMException;

public class NormaltextTypeCreator implements IFieldTypesCreator {
	private int sFieldTypeId = 3;
	private String sFieldTypeDesc = "普通文本";
	private String sFieldTypeKey = "normalText";
	private String sJspPathName = "wcm/app/special/fieldtype/normaltext.jsp";
	private String sMethodName = "dealWithNormalText";
	/**
	 * 10 is the smallest order among the creators shown, so getFieldTypes lists this type first.
	 */
	private int nTypeOrder = 10;

	public int getTypeId() throws WCMException {
		return sFieldTypeId;
	}

	public String getTypeDesc() throws WCMException {
		return sFieldTypeDesc;
	}

	public String getTypeKey() throws WCMException {
		return sFieldTypeKey;
	}

	public String getTypeJspName() throws WCMException {
		return sJspPathName;
	}

	public String getTypeMethodName() throws WCMException {
		return sMethodName;
	}

	public int getTypeOrder() throws WCMException {
		return nTypeOrder;
	}

}
