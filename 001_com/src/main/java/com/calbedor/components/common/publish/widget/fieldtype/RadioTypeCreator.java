/*
 * Holds the radio-button field type's fixed descriptor, and each getter returns its field
 * unchanged for FieldTypesCreatorFactory.
 */
package com.calbedor.components.common.publish.widget.fieldtype;

import com.calbedor.infra.common.WCMException;

/**
 * 单选钮
 */
public class RadioTypeCreator implements IFieldTypesCreator {

    /**
     * Id 6 is returned by getTypeId and becomes this class's key when load calls register.
     */
    private int sFieldTypeId = 6;
    private String sFieldTypeDesc = "单选钮";
    private String sFieldTypeKey = "radio";
    private String sJspPathName = "wcm/app/special/fieldtype/radio.jsp";
    private String sMethodName = "dealWithRadio";
    /**
     * Order 30 sorts it between true-or-false (20) and checkbox (40), because the comparator
     * returns the difference of the two orders.
     */
    private int nTypeOrder = 30;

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
