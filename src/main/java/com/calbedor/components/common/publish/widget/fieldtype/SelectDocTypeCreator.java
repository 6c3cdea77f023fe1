/*
 * Describes one field type with fixed values: id 21, key "seldocument", a display label, a JSP
 * path, a handler method name and sort order 150; each getter only returns its field.
 */
package com.calbedor.components.common.publish.widget.fieldtype;

import com.calbedor.infra.common.WCMException;

public class SelectDocTypeCreator implements IFieldTypesCreator {
	private int sFieldTypeId = 21;
	private String sFieldTypeDesc = "文档选择";
	private String sFieldTypeKey = "seldocument";
	private String sJspPathName = "wcm/app/special/fieldtype/seldocument.jsp";
	private String sMethodName = "dealWithSelDocument";
	/**
	 * getFieldTypes sorts ascending by this, so 150 places this type after the two order-130 types
	 * and before order 180.
	 */
	private int nTypeOrder = 150;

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
