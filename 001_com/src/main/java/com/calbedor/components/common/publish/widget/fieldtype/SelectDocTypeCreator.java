/*
 * Gives the document-selection field type its fixed descriptor. Each getter returns a field set at
 * construction, which the factory uses to register, create and sort the type.
 */
package com.calbedor.components.common.publish.widget.fieldtype;

import com.calbedor.infra.common.WCMException;

/**
 * 文档选择类型的描述信息及显示的JSP页面
 */
public class SelectDocTypeCreator implements IFieldTypesCreator {

    /**
     * Id 21 is the key under which load registers this class.
     */
    private int sFieldTypeId = 21;
    private String sFieldTypeDesc = "文档选择";
    private String sFieldTypeKey = "seldocument";
    private String sJspPathName = "wcm/app/special/fieldtype/seldocument.jsp";
    private String sMethodName = "dealWithSelDocument";
    /**
     * Order 150 comes after the two order-130 types and before the view-field type (180).
     */
    private int nTypeOrder = 150;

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
