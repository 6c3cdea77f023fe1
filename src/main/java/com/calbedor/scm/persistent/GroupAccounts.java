/*
 * Typed collection of GroupAccount rows for the acting user, telling CMSBaseObjs which table, id
 * column and element class to use. Static helpers return it empty, or loaded by id string or by
 * filter.
 */
package com.calbedor.scm.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class GroupAccounts extends CMSBaseObjs {

    public GroupAccounts(User _currUser) {
        super(_currUser);
    }

    public GroupAccounts(User _currUser, int _initCapacity, int _incCapacity) {
        super(_currUser, _initCapacity, _incCapacity);
    }

    @Override
    protected String getDbTableName() {
        return GroupAccount.DB_TABLE_NAME;
    }

    @Override
    public String getIdFieldName() {
        return GroupAccount.DB_ID_NAME;
    }

    @Override
    public Class getElementClass() {
        return GroupAccount.class;
    }

    /**
     * 以指定的Id字符串初始化该对象，并加载数据
     * 
     * @see com.calbedor.infra.persistent.BaseObjs#findWCMObjsByIds
     */
    public static final GroupAccounts findByIds(User _currUser, String _sIds)
            throws WCMException {
        GroupAccounts currGroupAccounts = createNewInstance(_currUser);
        // A null or empty id string returns the empty collection above without querying. Otherwise
        // findWCMObjsByIds builds a separate collection, which is returned instead.
        if (_sIds != null && _sIds.length() > 0) {
            return (GroupAccounts) findWCMObjsByIds(_currUser,
                    GroupAccounts.class, _sIds);
        }
        return currGroupAccounts;
    }

    /**
     * 按指定条件过滤并加载数据
     * 
     * @see com.calbedor.infra.persistent.BaseObjs#openWCMObjs
     */
    public static final GroupAccounts openWCMObjs(User _currUser,
            WCMFilter _filter) throws WCMException {
        GroupAccounts currGroupAccounts = createNewInstance(_currUser);
        // The filter's query runs here, so the caller receives a populated collection.
        currGroupAccounts.open(_filter);
        return currGroupAccounts;
    }

    public static GroupAccounts createNewInstance(User _currUser) {
        // This is a plain constructor call, and nothing is loaded until open or findWCMObjsByIds
        // runs.
        return new GroupAccounts(_currUser);
    }

    @Override
    public BaseObjs newInstance() throws Exception {
        // The new empty collection inherits this one's user.
        return new GroupAccounts(super.currUser);
    }
}
