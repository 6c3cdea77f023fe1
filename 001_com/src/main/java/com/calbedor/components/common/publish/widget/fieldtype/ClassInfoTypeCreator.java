/*
 * Holds the fixed descriptor of the class-info field type, keyed "classInfo". Its getters return
 * the field values unchanged for the factory to register and list.
 */
package com.calbedor.components.common.publish.widget.fieldtype;

import com.calbedor.infra.common.WCMException;

/**
 * 分类法类型的描述信息及显示的JSP页面
 */
public class ClassInfoTypeCreator implements IFieldTypesCreator {

    /**
     * The factory registers this class under id 10, which load reads by calling getTypeId on a
     * throwaway instance.
     */
    private int sFieldTypeId = 10;
    private String sFieldTypeDesc = "分类法";
    private String sFieldTypeKey = "classInfo";
    private String sJspPathName = "wcm/app/special/fieldtype/classinfo.jsp";
    private String sMethodName = "dealWithClassInfo";
    /**
     * Sort value 90 lists it after int (80) and before appendix (100).
     */
    private int nTypeOrder = 90;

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
