/*
 * Describes one field type with fixed values: id 20, key "selectMetaView", a display label, a JSP
 * path, a handler method name and sort order 120; each getter only returns its field.
 */
package com.calbedor.components.common.publish.widget.fieldtype;

import com.calbedor.infra.common.WCMException;

public class MetaViewTypeCreator implements IFieldTypesCreator {
	private int sFieldTypeId = 20;
	private String sFieldTypeDesc = "视图选择";
	private String sFieldTypeKey = "selectMetaView";
	private String sJspPathName = "wcm/app/special/fieldtype/selectMetaView.jsp";
	private String sMethodName = "dealWithMetaView";
	/**
	 * getFieldTypes sorts ascending by this, so 120 places this type after order 110 and before
	 * order 130.
	 */
	private int nTypeOrder = 120;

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
