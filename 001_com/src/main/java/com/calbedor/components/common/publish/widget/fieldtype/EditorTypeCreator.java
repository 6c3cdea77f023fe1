/*
 * Gives the editor field type its constant descriptor. The key "editorChar" and the JSP path are
 * plain strings returned as they are and not checked against anything here.
 */
package com.calbedor.components.common.publish.widget.fieldtype;

import com.calbedor.infra.common.WCMException;

/**
 * 编辑器类型的描述信息及显示的JSP页面
 */
public class EditorTypeCreator implements IFieldTypesCreator {

    /**
     * For id 16, getTypeCreator returns a new instance of this class.
     */
    private int sFieldTypeId = 16;
    private String sFieldTypeDesc = "编辑器";
    private String sFieldTypeKey = "editorChar";
    private String sJspPathName = "wcm/app/special/fieldtype/editor.jsp";
    private String sMethodName = "dealWithEditor";
    /**
     * Order 110 follows appendix (100) and precedes meta-view selection (120).
     */
    private int nTypeOrder = 110;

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
