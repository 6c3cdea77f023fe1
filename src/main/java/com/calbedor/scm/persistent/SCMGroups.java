/*
 * Holds a collection of rows from XWCMSCMGROUP, keyed by SCMGROUPID, whose elements are SCMGroup
 * objects bound to the requesting user. The table and id column are literals here rather than
 * constants taken from the element class. openWCMObjs creates an empty collection and opens it
 * with the given filter. findByIds delegates to CMSBaseObjs.findWCMObjsByIds, and newInstance
 * supplies more collections of this type for currUser.
 */
package com.calbedor.scm.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 功      能: 微内容组集合对象<br>
 */
public class SCMGroups extends CMSBaseObjs {
    public SCMGroups(User _currUser) {
        super(_currUser);
    }

    public SCMGroups(User _currUser, int _initCapacity, int _incCapacity) {
        super(_currUser, _initCapacity, _incCapacity);
    }

    protected String getDbTableName() {
        return "XWCMSCMGROUP";
    }

    public String getIdFieldName() {
        return "SCMGROUPID";
    }

    public Class getElementClass() {
        return SCMGroup.class;
    }

    public static final SCMGroups findByIds(User _currUser, String _sIds) throws WCMException {
        SCMGroups currSCMGroups = createNewInstance(_currUser);
        // A null or empty id string returns the empty collection built above, never null.
        if (_sIds == null || _sIds.length() <= 0) {
            return currSCMGroups;
        } else {
        	//findWCMObjsByIds返回父类类型，所以这里使用了强制类型转换。
            return (SCMGroups) CMSBaseObjs.findWCMObjsByIds(_currUser, SCMGroups.class, _sIds);
        }
    }

    public static final SCMGroups openWCMObjs(User _currUser, WCMFilter _filter) throws WCMException {
        SCMGroups currSCMGroups = createNewInstance(_currUser);
        // A WCMException thrown by open propagates, so no half-built collection reaches the
        // caller.
        currSCMGroups.open(_filter);
        return currSCMGroups;
    }

    public static SCMGroups createNewInstance(User _currUser) {
        return new SCMGroups(_currUser);
    }
    @Override
    public BaseObjs newInstance() throws Exception {
        return new SCMGroups(currUser);
    }

}
