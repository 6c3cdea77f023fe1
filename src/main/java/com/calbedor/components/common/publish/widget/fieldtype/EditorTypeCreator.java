/*
 * Describes one field type with fixed values: id 16, key "editorChar", a display label, a JSP
 * path, a handler method name and sort order 110; each getter only returns its field.
 */
package com.calbedor.components.common.publish.widget.fieldtype;

import com.calbedor.infra.common.WCMException;

public class EditorTypeCreator implements IFieldTypesCreator {
	/**
	 * This id is the registry key in FieldTypesCreatorFactory, and getTypeCreator(16) instantiates
	 * this class.
	 */
	private int sFieldTypeId = 16;
	private String sFieldTypeDesc = "编辑器";
	private String sFieldTypeKey = "editorChar";
	private String sJspPathName = "wcm/app/special/fieldtype/editor.jsp";
	private String sMethodName = "dealWithEditor";
	private int nTypeOrder = 110;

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
