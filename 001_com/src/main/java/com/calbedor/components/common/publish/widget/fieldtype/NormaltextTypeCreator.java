/*
 * Describes the normal-text field type. Each getter returns a field fixed at construction, and the
 * factory reads these values to register, look up and sort the type.
 */
package com.calbedor.components.common.publish.widget.fieldtype;

import com.calbedor.infra.common.WCMException;

/**
 * 普通文本
 */
public class NormaltextTypeCreator implements IFieldTypesCreator {

    /**
     * Id 3 keys this class in the factory map, and getTypeCreator(3) returns a fresh instance.
     */
    private int sFieldTypeId = 3;
    private String sFieldTypeDesc = "普通文本";
    private String sFieldTypeKey = "normalText";
    private String sJspPathName = "wcm/app/special/fieldtype/normaltext.jsp";
    private String sMethodName = "dealWithNormalText";
    /**
     * Order 10 puts it ahead of true-or-false (20) when getFieldTypes sorts.
     */
    private int nTypeOrder = 10;

    @Override
    public int getTypeId() throws WCMException {
        return sFieldTypeId;
    }

    @Override
    public String getTypeDesc() throws WCMException {
        return sFieldTypeDesc;
    }

    @Override
    public String getTypeKey() throws WCMException {
        return sFieldTypeKey;
    }

    @Override
    public String getTypeJspName() throws WCMException {
        return sJspPathName;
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
