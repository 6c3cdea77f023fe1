/*
 * Describes one field type with fixed values: id 7, key "select", a display label, a JSP path, a
 * handler method name and sort order 50; each getter only returns its field.
 */
package com.calbedor.components.common.publish.widget.fieldtype;

import com.calbedor.infra.common.WCMException;

public class SelectTypeCreator implements IFieldTypesCreator {
	private int sFieldTypeId = 7;
	private String sFieldTypeDesc = "下拉列表";
	private String sFieldTypeKey = "select";
	private String sJspPathName = "wcm/app/special/fieldtype/select.jsp";
	private String sMethodName = "dealWithSelect";
	/**
	 * getFieldTypes sorts ascending by this, so 50 places this type after order 40 and before
	 * order 60.
	 */
	private int nTypeOrder = 50;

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
