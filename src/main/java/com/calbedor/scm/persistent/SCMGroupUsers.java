/*
 * Holds a collection of SCMGroupUser rows bound to the requesting user. It reads the table and id
 * column from the element class's constants, so the two cannot drift apart. openWCMObjs builds an
 * empty collection and fills it by opening a filter. findByIds returns an empty collection for a
 * null or empty id string and otherwise delegates to CMSBaseObjs.findWCMObjsByIds with this class.
 * newInstance lets the base class create further collections of this type for the same currUser.
 */
package com.calbedor.scm.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class SCMGroupUsers extends CMSBaseObjs {
	public SCMGroupUsers(User _currUser) {
        super(_currUser);
    }

    public SCMGroupUsers(User _currUser, int _initCapacity, int _incCapacity) {
        super(_currUser, _initCapacity, _incCapacity);
    }

    protected String getDbTableName() {
        return SCMGroupUser.DB_TABLE_NAME;
    }

    public String getIdFieldName() {
        return SCMGroupUser.DB_ID_NAME;
    }

    public Class getElementClass() {
        return SCMGroupUser.class;
    }

    public static final SCMGroupUsers findByIds(User _currUser, String _sIds) throws WCMException {
        SCMGroupUsers currSCMGroupUsers = createNewInstance(_currUser);
        // A null or empty id string gives an empty collection rather than null, so callers can
        // iterate without a check.
        if (_sIds == null || _sIds.length() <= 0) {
            return currSCMGroupUsers;
        } else {
        	//findWCMObjsByIds返回父类类型，所以这里使用了强制类型转换。
            return (SCMGroupUsers) CMSBaseObjs.findWCMObjsByIds(_currUser, SCMGroupUsers.class, _sIds);
        }
    }

    public static final SCMGroupUsers openWCMObjs(User _currUser, WCMFilter _filter) throws WCMException {
        SCMGroupUsers currSCMGroupUsers = createNewInstance(_currUser);
        // Rows are loaded only by this open call; until then the collection is empty.
        currSCMGroupUsers.open(_filter);
        return currSCMGroupUsers;
    }

    public static SCMGroupUsers createNewInstance(User _currUser) {
        return new SCMGroupUsers(_currUser);
    }
    @Override
    public BaseObjs newInstance() throws Exception {
        return new SCMGroupUsers(currUser);
    }

}
