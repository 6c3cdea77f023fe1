/*
 * Describes one field type with fixed values: id 15, key "inputselect", a display label, a JSP
 * path, a handler method name and sort order 60; each getter only returns its field.
 */
package com.calbedor.components.common.publish.widget.fieldtype;

import com.calbedor.infra.common.WCMException;

public class InputSelectTypeCreator implements IFieldTypesCreator {
	private int sFieldTypeId = 15;
	private String sFieldTypeDesc = "可输入下拉列表";
	private String sFieldTypeKey = "inputselect";
	private String sJspPathName = "wcm/app/special/fieldtype/inputselect.jsp";
	private String sMethodName = "dealWithInputSelect";
	/**
	 * getFieldTypes sorts ascending by this, so 60 places this type after order 50 and before
	 * order 70.
	 */
	private int nTypeOrder = 60;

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
