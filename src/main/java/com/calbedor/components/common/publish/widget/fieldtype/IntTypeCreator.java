/*
 * Describes one field type with fixed values: id 19, key "int", a display label, a JSP path, a
 * handler method name and sort order 80; each getter only returns its field.
 */
package com.calbedor.components.common.publish.widget.fieldtype;

import com.calbedor.infra.common.WCMException;

public class IntTypeCreator implements IFieldTypesCreator {
	/**
	 * FieldTypesCreatorFactory keys this class by 19; any other class returning 19 is rejected
	 * when it registers.
	 */
	private int sFieldTypeId = 19;
	private String sFieldTypeDesc = "整数";
	private String sFieldTypeKey = "int";
	private String sJspPathName = "wcm/app/special/fieldtype/int.jsp";
	private String sMethodName = "dealWithInt";
	private int nTypeOrder = 80;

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
