/*
 * Describes one field type with fixed values: id 5, key "trueOrFalse", a display label, a JSP
 * path, a handler method name and sort order 20; each getter only returns its field.
 */
package com.calbedor.components.common.publish.widget.fieldtype;

import com.calbedor.infra.common.WCMException;

public class TrueOrFalseTypeCreator implements IFieldTypesCreator {
	private int sFieldTypeId = 5;
	private String sFieldTypeDesc = "是非框";
	private String sFieldTypeKey = "trueOrFalse";
	private String sJspPathName = "wcm/app/special/fieldtype/trueorfalse.jsp";
	private String sMethodName = "dealWithTrueOrFalse";
	/**
	 * getFieldTypes sorts ascending by this, so 20 places this type after order 10 and before
	 * order 30.
	 */
	private int nTypeOrder = 20;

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
