/*
 * Supplies the constant descriptor of the view-field type keyed "selMetaViewField". Its getters
 * only return the fields below, for the factory to register, create and sort.
 */
package com.calbedor.components.common.publish.widget.fieldtype;

import com.calbedor.infra.common.WCMException;

/**
 * 视图字段
 */
public class MetaViewFieldTypeCreator implements IFieldTypesCreator {

    /**
     * Id 22 registers it in the factory; a clash with another creator's id is logged and leaves
     * the earlier class in place.
     */
    private int sFieldTypeId = 22;
    private String sFieldTypeDesc = "视图字段";
    private String sFieldTypeKey = "selMetaViewField";
    private String sJspPathName = "wcm/app/special/fieldtype/selMetaViewField.jsp";
    private String sMethodName = "dealWithSelMetaViewField";
    /**
     * Order 180 sorts it after document selection (150) when getFieldTypes orders the list.
     */
    private int nTypeOrder = 180;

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
