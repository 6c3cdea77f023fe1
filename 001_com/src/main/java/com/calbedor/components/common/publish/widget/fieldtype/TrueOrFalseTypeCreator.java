/*
 * Holds the fixed descriptor of the true-or-false field type, which the factory reads when it
 * registers, creates and sorts types.
 */
package com.calbedor.components.common.publish.widget.fieldtype;

import com.calbedor.infra.common.WCMException;

/**
 * 是非框
 */
public class TrueOrFalseTypeCreator implements IFieldTypesCreator {

    /**
     * Id 5 is read from an instance during load and used as the map key.
     */
    private int sFieldTypeId = 5;
    private String sFieldTypeDesc = "是非框";
    private String sFieldTypeKey = "trueOrFalse";
    private String sJspPathName = "wcm/app/special/fieldtype/trueorfalse.jsp";
    private String sMethodName = "dealWithTrueOrFalse";
    /**
     * Order 20 puts it after normal text (10) and before radio (30).
     */
    private int nTypeOrder = 20;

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
