/*
 * Constant descriptor for the input-select field type. Every getter returns a field set at
 * construction, so any two instances the factory makes carry the same values.
 */
package com.calbedor.components.common.publish.widget.fieldtype;

import com.calbedor.infra.common.WCMException;

/**
 * 可输入下拉列表
 */
public class InputSelectTypeCreator implements IFieldTypesCreator {

    /**
     * Id 15 keys this class in the factory map; register rejects it if another creator already
     * holds 15.
     */
    private int sFieldTypeId = 15;
    private String sFieldTypeDesc = "可输入下拉列表";
    private String sFieldTypeKey = "inputselect";
    private String sJspPathName = "wcm/app/special/fieldtype/inputselect.jsp";
    private String sMethodName = "dealWithInputSelect";
    /**
     * Order 60 lists it after select (50) and before suggestion (70).
     */
    private int nTypeOrder = 60;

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
