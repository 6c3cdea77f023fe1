/*
 * Describes one field type with fixed values: id 22, key "selMetaViewField", a display label, a
 * JSP path, a handler method name and sort order 180; each getter only returns its field.
 */
package com.calbedor.components.common.publish.widget.fieldtype;

import com.calbedor.infra.common.WCMException;

public class MetaViewFieldTypeCreator implements IFieldTypesCreator {
	private int sFieldTypeId = 22;
	private String sFieldTypeDesc = "视图字段";
	private String sFieldTypeKey = "selMetaViewField";
	private String sJspPathName = "wcm/app/special/fieldtype/selMetaViewField.jsp";
	private String sMethodName = "dealWithSelMetaViewField";
	/**
	 * 180 is the largest order among the creators shown, so getFieldTypes lists this type last.
	 */
	private int nTypeOrder = 180;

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
