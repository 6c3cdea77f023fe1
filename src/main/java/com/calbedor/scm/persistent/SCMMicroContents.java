/*
 * Holds a collection of SCMMicroContent rows for one user, read through the element class's table
 * and id constants. openWCMObjs opens a filter on a new collection. findByIds returns an empty
 * collection for a null or empty string and otherwise delegates to CMSBaseObjs.findWCMObjsByIds
 * with this class. newInstance supplies further collections of this class bound to currUser.
 */
package com.calbedor.scm.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 功      能: 微内容集合对象<br>
 */
public class SCMMicroContents extends CMSBaseObjs {
    public SCMMicroContents(User _currUser) {
        super(_currUser);
    }

    public SCMMicroContents(User _currUser, int _initCapacity, int _incCapacity) {
        super(_currUser, _initCapacity, _incCapacity);
    }

    protected String getDbTableName() {
        return SCMMicroContent.DB_TABLE_NAME;
    }

    public String getIdFieldName() {
        return SCMMicroContent.DB_ID_NAME;
    }

    public Class getElementClass() {
        return SCMMicroContent.class;
    }

    public static final SCMMicroContents findByIds(User _currUser, String _sIds) throws WCMException {
        SCMMicroContents currSCMMicroContents = createNewInstance(_currUser);
        // A null or empty id string short-circuits to the empty collection, so the result is never
        // null here.
        if (_sIds == null || _sIds.length() <= 0) {
            return currSCMMicroContents;
        } else {
        	//findWCMObjsByIds返回父类类型，所以这里使用了强制类型转换。
            return (SCMMicroContents) CMSBaseObjs.findWCMObjsByIds(_currUser, SCMMicroContents.class, _sIds);
        }
    }

    public static final SCMMicroContents openWCMObjs(User _currUser, WCMFilter _filter) throws WCMException {
        SCMMicroContents currSCMMicroContents = createNewInstance(_currUser);
        // Rows are loaded by this call, and a WCMException it throws reaches the caller instead of
        // a partly filled collection.
        currSCMMicroContents.open(_filter);
        return currSCMMicroContents;
    }

    public static SCMMicroContents createNewInstance(User _currUser) {
        return new SCMMicroContents(_currUser);
    }
    @Override
    public BaseObjs newInstance() throws Exception {
        return new SCMMicroContents(currUser);
    }

}
