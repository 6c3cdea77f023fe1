/*
 * Describes one field type with fixed values: id 17, key "suggestion", a display label, a JSP
 * path, a handler method name and sort order 70; each getter only returns its field.
 */
package com.calbedor.components.common.publish.widget.fieldtype;

import com.calbedor.infra.common.WCMException;

public class SuggestionTypeCreator implements IFieldTypesCreator {
	private int sFieldTypeId = 17;
	private String sFieldTypeDesc = "可输入提示列表";
	private String sFieldTypeKey = "suggestion";
	private String sJspPathName = "wcm/app/special/fieldtype/suggestion.jsp";
	private String sMethodName = "dealWithSuggestion";
	/**
	 * getFieldTypes sorts ascending by this, so 70 places this type after order 60 and before
	 * order 80.
	 */
	private int nTypeOrder = 70;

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
