/*
 * Describes the checkbox field type with constant values. FieldTypesCreatorFactory reads them
 * through these getters when it registers, looks up and sorts creators, and nothing here changes
 * after construction.
 */
package com.calbedor.components.common.publish.widget.fieldtype;

import com.calbedor.infra.common.WCMException;

/**
 * 多选
 */
public class CheckboxTypeCreator implements IFieldTypesCreator {

    /**
     * Id 9 becomes the map key in register; a second creator reporting 9 would be logged and
     * skipped.
     */
    private int sFieldTypeId = 9;
    private String sFieldTypeDesc = "多选";
    private String sFieldTypeKey = "checkbox";
    private String sJspPathName = "wcm/app/special/fieldtype/checkbox.jsp";
    private String sMethodName = "dealWithCheckBox";
    /**
     * Order 40 places it between radio (30) and select (50).
     */
    private int nTypeOrder = 40;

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
