/*
 * Describes one field type with fixed values: id 18, key "selchannel", a display label, a JSP
 * path, a handler method name and sort order 130; each getter only returns its field.
 */
package com.calbedor.components.common.publish.widget.fieldtype;

import com.calbedor.infra.common.WCMException;

public class SelChannelTypeCreator implements IFieldTypesCreator {
	private int sFieldTypeId = 18;
	private String sFieldTypeDesc = "栏目选择树";
	private String sFieldTypeKey = "selchannel";
	private String sJspPathName = "wcm/app/special/fieldtype/selchannel.jsp";
	private String sMethodName = "dealWithSelChannel";
	/**
	 * The upload picture creator also returns 130, so the comparator gives 0 for this pair and
	 * their order follows map iteration.
	 */
	private int nTypeOrder = 130;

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
