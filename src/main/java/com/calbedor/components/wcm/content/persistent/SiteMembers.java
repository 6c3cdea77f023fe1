/*
 * Collection of SiteMember objects stored in table WCMSITEUSER with id column SITEUSERID. It
 * builds on CMSBaseObjs and offers static helpers that find by id list, open with a filter, or
 * create an empty instance, each casting the base-class result.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class SiteMembers extends CMSBaseObjs {
    public SiteMembers(User _currUser) {
        super(_currUser);
    }

    public SiteMembers(User _currUser, int _initCapacity, int _incCapacity) {
        super(_currUser, _initCapacity, _incCapacity);
    }

    protected String getDbTableName() {
        return "WCMSITEUSER";
    }

    public String getIdFieldName() {
        return "SITEUSERID";
    }

    public Class getElementClass() {
        return SiteMember.class;
    }

    public BaseObjs newInstance()
            throws Exception {
        return new SiteMembers(currUser);
    }

    /**
     * An empty id string throws WCMException code 10, and a null one throws NullPointerException
     * from length(); Replaces.findByIds returns an empty collection in both cases.
     */
    public static final SiteMembers findByIds(User _currUser, String _sIds)
            throws WCMException {
        if (_sIds.length() <= 0) {
            throw new WCMException(10,
                    I18NMessage.get(
                            SiteMembers.class,
                            "SiteMembers.label1",
                            "指定对象ID序列无效！"));
        }
        return (SiteMembers) CMSBaseObjs.findWCMObjsByIds(_currUser,
                SiteMembers.class, _sIds);
    }

    public static final SiteMembers openWCMObjs(User _currUser, WCMFilter _filter)
            throws WCMException {
        return (SiteMembers) CMSBaseObjs.openWCMObjs(_currUser,
                SiteMembers.class, _filter);
    }

    /**
     * Builds the instance through the base-class createInstance rather than calling a constructor
     * directly, unlike Replaces.createNewInstance.
     */
    public static SiteMembers createNewInstance(User _currUser)
            throws WCMException {
        return (SiteMembers) CMSBaseObjs.createInstance(_currUser,
                SiteMembers.class);
    }
}
