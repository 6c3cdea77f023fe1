/*
 * Maps one site-user table row to an object that ties an object, given by id and type, to a site,
 * keeping each column as a named property in the inherited CMSObj property map. Getters read
 * SITEID, OBJID and OBJTYPE as ints, giving 0 when unset, and setters write them through
 * setProperty. Before saving, isValid checks required fields for a new row, or that an existing
 * row has changed. The insert method fills creator and creation time before the parent insert
 * runs. Static finders and the factory pass this class to BaseObj and cast the result back.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * Row of WCMSITEUSER that links an object, given by OBJID and OBJTYPE, to a site.
 */
public class SiteMember extends CMSObj {
    /**
     * Returned by getWCMType as the type code for this class.
     */
    public static final int OBJ_TYPE = 1071614564;
    public static final String DB_TABLE_NAME = "WCMSITEUSER";
    /**
     * Primary key column; getIdFieldName returns the same text.
     */
    public static final String DB_ID_NAME = "SITEUSERID";

    public String getDbTableName() {
        return "WCMSITEUSER";
    }

    public String getIdFieldName() {
        return "SITEUSERID";
    }

    public int getWCMType() {
        return OBJ_TYPE;
    }


    /**
     * An unset SITEID also reads as 0 here.
     */
    public int getSiteId() {
        return getPropertyAsInt("SITEID", 0);
    }

    public boolean setSiteId(int _nSiteId)
            throws WCMException {
        return setProperty("SITEID", _nSiteId);
    }


    public boolean isValid()
            throws WCMException {
        // A new record must have SITEID, OBJID and OBJTYPE set. An existing record passes only
        // when something has changed.
        if (isAddMode()) {
            // Reads the raw property map rather than getSiteId, because that getter would turn a
            // missing value into 0 and hide it.
            if (getAllProperty().get("SITEID") == null) {
                throw new WCMException(1106,
                        I18NMessage.get(
                                SiteMember.class,
                                "SiteMember.label1",
                                "属性SiteId没有设置(SiteUser.isValid)"));
            }

            if (getAllProperty().get("OBJID") == null) {
                throw new WCMException(1106,
                        I18NMessage.get(
                                SiteMember.class, 
                                "SiteMember.label2",
                                "属性ObjId没有设置(SiteUser.isValid)"));
            }

            if (getAllProperty().get("OBJTYPE") == null) {
                throw new WCMException(1106,
                        I18NMessage.get(
                                SiteMember.class, 
                                "SiteMember.label3",
                                "属性ObjType没有设置(SiteUser.isValid)"));
            }
        } else if (!isModified()) {
            // Code 1107 marks an unchanged existing record, where 1106 marks a missing field.
            throw new WCMException(1107,
                    I18NMessage.get(
                            SiteMember.class, 
                            "SiteMember.label4",
                            "对象属性没有更改(SiteUser.isValid)"));
        }

        // Failures surface only as exceptions, so callers never receive false from this method.
        return true;
    }


    /**
     * Does nothing unless in add mode with properties present. The creator and creation time are
     * filled in only if not already set.
     */
    public void insert(User _currUser)
            throws WCMException {
        if ((!isAddMode()) || (getAllProperty() == null)) {
            return;
        }
        // A creator set before the call is kept rather than replaced by the current user.
        if (getAllProperty().get("CRUSER") == null) {
            setCrUser(_currUser);
        }
        if (getAllProperty().get("CRTIME") == null) {
            setCrTime();
        }
        // The defaults above must be in place before the parent insert writes the row.
        super.insert(_currUser);
    }

    public static final SiteMember findById(int _nId)
            throws WCMException {
        // Ids of zero or below return null without a lookup.
        if (_nId <= 0) {
            return null;
        }
        // The cast holds because BaseObj is given this class to build the result from.
        return (SiteMember) BaseObj.findById(SiteMember.class, _nId);
    }

    public static final SiteMember createNewInstance()
            throws WCMException {
        return (SiteMember) BaseObj.createNewInstance(SiteMember.class);
    }

    /**
     * Unlike findById, no range check is made on the key before the lookup.
     */
    public static final SiteMember findByKey(Object _oKey)
            throws WCMException {
        return (SiteMember) BaseObj.findByKey(SiteMember.class, _oKey);
    }

    public int getObjId() {
        return getPropertyAsInt("OBJID", 0);
    }

    public boolean setObjId(int _nObjId)
            throws WCMException {
        return setProperty("OBJID", _nObjId);
    }

    public int getObjType() {
        // An unset OBJTYPE reads as 0, as with the other getters.
        return getPropertyAsInt("OBJTYPE", 0);
    }

    public boolean setObjType(int _nObjType)
            throws WCMException {
        return setProperty("OBJTYPE", _nObjType);
    }
}
