/*
 * Gives the meta-view selection field type fixed descriptor values. Each getter returns them
 * unchanged so that FieldTypesCreatorFactory can register and list the type.
 */
package com.calbedor.components.common.publish.widget.fieldtype;

import com.calbedor.infra.common.WCMException;

/**
 * 视图选择类型的描述信息及显示的JSP页面
 */
public class MetaViewTypeCreator implements IFieldTypesCreator {

    /**
     * Id 20 is read from a new instance during load and used as the Integer map key.
     */
    private int sFieldTypeId = 20;
    private String sFieldTypeDesc = "视图选择";
    private String sFieldTypeKey = "selectMetaView";
    private String sJspPathName = "wcm/app/special/fieldtype/selectMetaView.jsp";
    private String sMethodName = "dealWithMetaView";
    /**
     * Order 120 places it after editor (110) and before channel selection (130).
     */
    private int nTypeOrder = 120;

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
