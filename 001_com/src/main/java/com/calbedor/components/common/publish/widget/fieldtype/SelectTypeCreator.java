/*
 * Describes the drop-down list field type through constant fields, returned unchanged by the
 * getters the factory calls when it registers and sorts types.
 */
package com.calbedor.components.common.publish.widget.fieldtype;

import com.calbedor.infra.common.WCMException;

/**
 * 下拉列表
 */
public class SelectTypeCreator implements IFieldTypesCreator {

    /**
     * Id 7 becomes the Integer map key; register rejects a second creator that reports 7.
     */
    private int sFieldTypeId = 7;
    private String sFieldTypeDesc = "下拉列表";
    private String sFieldTypeKey = "select";
    private String sJspPathName = "wcm/app/special/fieldtype/select.jsp";
    private String sMethodName = "dealWithSelect";
    /**
     * Order 50 follows checkbox (40) and precedes input-select (60).
     */
    private int nTypeOrder = 50;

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
