/*
 * Collection of Replace objects stored in table WCMREPLACE with id column REPLACEID, building on
 * CMSBaseObjs for loading, and offering static helpers to open, create or fill an instance.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class Replaces extends CMSBaseObjs {
    public Replaces(User _currUser) {
        super(_currUser);
    }

    public Replaces(User _currUser, int _initCapacity, int _incCapacity) {
        super(_currUser, _initCapacity, _incCapacity);
    }

    protected String getDbTableName() {
        return "WCMREPLACE";
    }

    public String getIdFieldName() {
        return "REPLACEID";
    }

    public Class getElementClass() {
        return Replace.class;
    }

    public BaseObjs newInstance()
            throws Exception {
        return new Replaces(currUser);
    }

    /**
     * Delegates to the base class and casts the result; ReplaceCacheMgr calls it with the system
     * user and no filter.
     */
    public static Replaces openWCMObjs(User _currUser, WCMFilter _fitler)
            throws WCMException {
        return (Replaces) CMSBaseObjs.openWCMObjs(_currUser,
                Replaces.class, _fitler);
    }

    /**
     * A null or empty id string gives an empty collection instead of an error; otherwise the whole
     * string goes to addElement as one argument.
     */
    public static Replaces findByIds(User _currUser, String _sIds) {
        Replaces objs = createNewInstance(_currUser);
        if ((_sIds != null) && (_sIds.length() > 0)) {
            objs.addElement(_sIds);
            return objs;
        }
        return objs;
    }

    public static Replaces createNewInstance(User _currUser) {
        return new Replaces(_currUser);
    }
}
