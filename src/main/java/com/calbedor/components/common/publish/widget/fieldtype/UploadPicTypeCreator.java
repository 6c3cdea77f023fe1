/*
 * Describes one field type with fixed values: id 23, key "uploadPic", a display label, a JSP path,
 * a handler method name and sort order 130; each getter only returns its field.
 */
package com.calbedor.components.common.publish.widget.fieldtype;

import com.calbedor.infra.common.WCMException;

public class UploadPicTypeCreator implements IFieldTypesCreator {
	private int nFieldTypeId = 23;
	private String sFieldTypeDesc = "上传图片";
	private String sFieldTypeKey = "uploadPic";
	private String sJspPathName = "wcm/app/special/fieldtype/uploadPic.jsp";
	private String sMethodName = "dealWithUploadPic";
	/**
	 * The channel tree creator also returns 130, so the comparator yields 0 for this pair and
	 * their order follows map iteration.
	 */
	private int nTypeOrder = 130;

	public String getTypeDesc() throws WCMException {
		return sFieldTypeDesc;
	}

	public int getTypeId() throws WCMException {
		return nFieldTypeId;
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
