/*
 * Supplies the fixed descriptor of the appendix field type: id, label, key, JSP path,
 * handler-method name and sort order, each returned unchanged by its getter. The factory builds it
 * through the implicit no-argument constructor.
 */
package com.calbedor.components.common.publish.widget.fieldtype;

import com.calbedor.infra.common.WCMException;

/**
 * 附件类型的描述信息及显示的JSP页面
 */
public class AppendixTypeCreator implements IFieldTypesCreator {

    /**
     * Registration key in the factory map; register refuses an id that another creator already
     * holds.
     */
    private int sFieldTypeId = 8;
    private String sFieldTypeDesc = "附件";
    private String sFieldTypeKey = "appendix";
    private String sJspPathName = "wcm/app/special/fieldtype/appendix.jsp";
    private String sMethodName = "dealWithAppendix";
    /**
     * Order 100 sorts it after class-info (90) and before editor (110) in getFieldTypes.
     */
    private int nTypeOrder = 100;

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
