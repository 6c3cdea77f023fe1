/*
 * Typed collection of FollowerCount rows for a given user. The overrides point CMSBaseObjs at
 * FollowerCount's table, id column and element class, and static helpers load rows by id string or
 * by filter.
 */
package com.calbedor.scm.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class FollowerCounts extends CMSBaseObjs {

    public FollowerCounts(User _currUser) {
        super(_currUser);
    }

    public FollowerCounts(User _currUser, int _initCapacity,
            int _incCapacity) {
        // The capacities are passed straight to the base class.
        super(_currUser, _initCapacity, _incCapacity);
    }

    @Override
    protected String getDbTableName() {
        return FollowerCount.DB_TABLE_NAME;
    }

    @Override
    public String getIdFieldName() {
        return FollowerCount.DB_ID_NAME;
    }

    @Override
    public Class getElementClass() {
        return FollowerCount.class;
    }

    /**
     * 以指定的Id字符串初始化该对象，并加载数据
     * 
     * @see com.calbedor.infra.persistent.BaseObjs#findWCMObjsByIds
     */
    public static final FollowerCounts findByIds(User _currUser, String _sIds)
            throws WCMException {
        FollowerCounts currFollowerCounts = createNewInstance(_currUser);
        // A null or empty id string returns the empty collection made on the line above. Only a
        // non-empty string triggers findWCMObjsByIds, whose result replaces that collection.
        if (_sIds != null && _sIds.length() > 0) {
            return (FollowerCounts) findWCMObjsByIds(_currUser,
                    FollowerCounts.class, _sIds);
        }
        return currFollowerCounts;
    }

    /**
     * 按指定条件过滤并加载数据
     * 
     * @see com.calbedor.infra.persistent.BaseObjs#openWCMObjs
     */
    public static final FollowerCounts openWCMObjs(User _currUser,
            WCMFilter _filter) throws WCMException {
        FollowerCounts currFollowerCounts = createNewInstance(_currUser);
        // open loads the rows matching the filter into this new collection before it is returned.
        currFollowerCounts.open(_filter);
        return currFollowerCounts;
    }

    public static FollowerCounts createNewInstance(User _currUser) {
        return new FollowerCounts(_currUser);
    }

    @Override
    public BaseObjs newInstance() throws Exception {
        // Reuses this collection's user for the new empty one.
        return new FollowerCounts(super.currUser);
    }
}
