/*
 * Describes the integer field type through fixed values. The factory reads getTypeId once during
 * load and calls getTypeOrder each time it sorts the full list.
 */
package com.calbedor.components.common.publish.widget.fieldtype;

import com.calbedor.infra.common.WCMException;

/**
 * 整数
 */
public class IntTypeCreator implements IFieldTypesCreator {

    /**
     * Id 19 is the key getTypeCreator uses to build this type.
     */
    private int sFieldTypeId = 19;
    private String sFieldTypeDesc = "整数";
    private String sFieldTypeKey = "int";
    private String sJspPathName = "wcm/app/special/fieldtype/int.jsp";
    private String sMethodName = "dealWithInt";
    /**
     * Order 80 comes after suggestion (70) and before class-info (90).
     */
    private int nTypeOrder = 80;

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
