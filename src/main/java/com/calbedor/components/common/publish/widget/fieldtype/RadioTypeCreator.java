/*
 * Describes one field type with fixed values: id 6, key "radio", a display label, a JSP path, a
 * handler method name and sort order 30; each getter only returns its field.
 */
package com.calbedor.components.common.publish.widget.fieldtype;

import com.calbedor.infra.common.WCMException;

public class RadioTypeCreator implements IFieldTypesCreator {
	private int sFieldTypeId = 6;
	private String sFieldTypeDesc = "单选钮";
	private String sFieldTypeKey = "radio";
	private String sJspPathName = "wcm/app/special/fieldtype/radio.jsp";
	private String sMethodName = "dealWithRadio";
	/**
	 * getFieldTypes sorts ascending by this, so 30 places this type after order 20 and before
	 * order 40.
	 */
	private int nTypeOrder = 30;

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
