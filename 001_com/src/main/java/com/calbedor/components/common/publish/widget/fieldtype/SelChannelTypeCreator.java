/*
 * Describes the channel-selection tree field type with constant values that the factory reads
 * through these getters. Nothing here changes after construction.
 */
package com.calbedor.components.common.publish.widget.fieldtype;

import com.calbedor.infra.common.WCMException;

/**
 * 栏目视图展示
 */
public class SelChannelTypeCreator implements IFieldTypesCreator {

    /**
     * Id 18 keys this class, so getTypeCreator(18) returns a new instance of it.
     */
    private int sFieldTypeId = 18;
    private String sFieldTypeDesc = "栏目选择树";
    private String sFieldTypeKey = "selchannel";
    private String sJspPathName = "wcm/app/special/fieldtype/selchannel.jsp";
    private String sMethodName = "dealWithSelChannel";
    /**
     * Order 130 equals the upload-picture type's order. The comparator returns 0 for that pair,
     * and the stable sort keeps them in map iteration order.
     */
    private int nTypeOrder = 130;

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
