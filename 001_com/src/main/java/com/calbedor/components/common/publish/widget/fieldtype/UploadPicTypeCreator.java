/*
 * Describes the upload-picture field type with constant values that its getters return for the
 * factory's registration, lookup and sorted listing.
 */
package com.calbedor.components.common.publish.widget.fieldtype;

import com.calbedor.infra.common.WCMException;

/**
 * 上传图片
 */
public class UploadPicTypeCreator implements IFieldTypesCreator {

    /**
     * Id 23 keys this class in the factory map and must stay unique there.
     */
    private int nFieldTypeId = 23;
    private String sFieldTypeDesc = "上传图片";
    private String sFieldTypeKey = "uploadPic";
    private String sJspPathName = "wcm/app/special/fieldtype/uploadPic.jsp";
    private String sMethodName = "dealWithUploadPic";
    /**
     * Order 130 ties with channel selection, so where the two land in getFieldTypes depends on map
     * iteration order, not on this value.
     */
    private int nTypeOrder = 130;

    @Override
    public String getTypeDesc() throws WCMException {
        return sFieldTypeDesc;
    }

    @Override
    public int getTypeId() throws WCMException {
        return nFieldTypeId;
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
