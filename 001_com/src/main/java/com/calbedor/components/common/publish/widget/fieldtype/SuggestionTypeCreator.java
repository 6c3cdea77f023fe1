/*
 * Describes the suggestion-list field type with fixed values, which its getters return unchanged
 * to the factory for registration, lookup and sorting.
 */
package com.calbedor.components.common.publish.widget.fieldtype;

import com.calbedor.infra.common.WCMException;

/**
 * 可输入提示列表
 *
 */
public class SuggestionTypeCreator implements IFieldTypesCreator {
	
	/**
	 * Id 17 keys this class in the factory map.
	 */
	private int sFieldTypeId = 17;
	private String sFieldTypeDesc = "可输入提示列表";
	private String sFieldTypeKey = "suggestion";
	private String sJspPathName = "wcm/app/special/fieldtype/suggestion.jsp";
	private String sMethodName = "dealWithSuggestion";
	/**
	 * Order 70 lists it after input-select (60) and before int (80).
	 */
	private int nTypeOrder = 70;
	
	@Override
	public String getTypeDesc() throws WCMException {
		return sFieldTypeDesc;
	}

	@Override
	public int getTypeId() throws WCMException {
		return sFieldTypeId;
	}

	@Override
	public String getTypeJspName() throws WCMException {
		return sJspPathName;
	}

	@Override
	public String getTypeKey() throws WCMException {
		return sFieldTypeKey;
	}

	@Override
	public String getTypeMethodName() throws WCMException {
		return sMethodName;
	}

	@Override
	public int getTypeOrder() throws WCMException {
		return nTypeOrder;
	}
}
