/*
 * Describes one field type with fixed values: id 9, key "checkbox", a display label, a JSP path, a
 * handler method name and sort order 40; each getter only returns its field.
 */
package com.calbedor.components.common.publish.widget.fieldtype;

import com.calbedor.infra.common.WCMException;

public class CheckboxTypeCreator implements IFieldTypesCreator {
	/**
	 * FieldTypesCreatorFactory registers the class under this id; a second class also returning 9
	 * is rejected by register.
	 */
	private int sFieldTypeId = 9;
	private String sFieldTypeDesc = "多选";
	private String sFieldTypeKey = "checkbox";
	private String sJspPathName = "wcm/app/special/fieldtype/checkbox.jsp";
	private String sMethodName = "dealWithCheckBox";
	private int nTypeOrder = 40;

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
