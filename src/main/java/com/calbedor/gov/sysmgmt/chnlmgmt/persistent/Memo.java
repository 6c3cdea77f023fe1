/*
 * Memo is a persistent CMS record stored in table WCMMEMO under the id column WCMMEMOID. It holds
 * a string OBJIDS and the integers OBJTYPE and ACTIONTYPE, read and written through property
 * getters and setters. New instances come from createNewInstance and stored ones from findById.
 * isValid applies checks that depend on whether the object is in add mode.
 */
package com.calbedor.gov.sysmgmt.chnlmgmt.persistent;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 备忘录
 */
public class Memo extends CMSObj {
    /**
     * 对象类型，备忘录
     */
    public static final int OBJ_TYPE = 1161;
    /**
     * 最大记录数，目前为5条
     */
    public static final int MAX_LOG = 5;

    @Override
    public int getWCMType() {
        return OBJ_TYPE;
    }

    @Override
    public String getDbTableName() {
        return DB_TABLE_NAME;
    }

    @SuppressWarnings("unused")
    public static final String DB_TABLE_NAME = "WCMMEMO";
    public static final String DB_ID_NAME = "WCMMEMOID";

    @Override
    public String getIdFieldName() {
        return DB_ID_NAME;
    }

    /**
     * In add mode both OBJTYPE and ACTIONTYPE must be non-zero, or code 1106 is raised. Their
     * getters default to 0, so a missing value fails the same way as an explicit 0. Outside add
     * mode the object must carry at least one change, or code 1107 is raised.
     */
    @Override
    public boolean isValid() throws WCMException {
        if (isAddMode()) {
            int nChlId = getObjType();
            if (nChlId == 0) {
                throw new WCMException(1106,
                        "属性CHANNELID没有设置(WCMGROUPCHANNEL.isValid)");
            }
            int nGroupId = getActionType();
            if (nGroupId == 0) {
                throw new WCMException(1106,
                        "属性GROUPID没有设置(WCMGROUPCHANNEL.isValid)");
            }
        } else if (!isModified()) {
            throw new WCMException(1107,
                    "对象属性没有更改(WCMGROUPCHANNEL.isValid)");
        }
        return true;
    }

    public static Memo findById(int recentId) throws WCMException {
        // Ids of zero or below return null without any lookup, so callers must handle a null
        // result as well as a WCMException.
        if (recentId <= 0) {
            return null;
        }
        return (Memo) BaseObj.findById(Memo.class, recentId);
    }

    // 属性操作中调用方法 get\set
    public String getObjIds() {
        return this.getPropertyAsString("OBJIDS");
    }

    /**
     * OBJIDS is stored as one string exactly as given; no splitting or parsing happens here.
     */
    public boolean setObjIds(String objIds)
            throws WCMException {
        return setProperty("OBJIDS", objIds);
    }

    public int getObjType() {
        return this.getPropertyAsInt("OBJTYPE", 0);
    }

    public boolean setObjType(int objType)
            throws WCMException {
        return setProperty("OBJTYPE", objType);
    }

    public int getActionType() {
        return this.getPropertyAsInt("ACTIONTYPE", 0);
    }

    public boolean setActionType(int actionType) throws WCMException {
        return setProperty("ACTIONTYPE", actionType);
    }

    /**
     * Delegates to the inherited generic factory with Memo.class and narrows the returned object
     * to Memo.
     */
    public static Memo createNewInstance() throws WCMException {
        return (Memo) createNewInstance(Memo.class);
    }
}
