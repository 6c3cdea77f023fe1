/*
 * Describes one field type with fixed values: id 10, key "classInfo", a display label, a JSP path,
 * a handler method name and sort order 90; each getter only returns its field.
 */
package com.calbedor.components.common.publish.widget.fieldtype;

import com.calbedor.infra.common.WCMException;

public class ClassInfoTypeCreator implements IFieldTypesCreator {
	private int sFieldTypeId = 10;
	private String sFieldTypeDesc = "分类法";
	private String sFieldTypeKey = "classInfo";
	private String sJspPathName = "wcm/app/special/fieldtype/classinfo.jsp";
	private String sMethodName = "dealWithClassInfo";
	/**
	 * getFieldTypes sorts ascending by this value, so 90 places this type after order 80 and
	 * before order 100.
	 */
	private int nTypeOrder = 90;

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
