/*
 * Typed collection of AccountMicroContent rows, bound to the acting user, that tells the
 * CMSBaseObjs base which table, id column and element class to use. Static helpers build a
 * collection and load it either from a string of ids or from a WCMFilter.
 */
package com.calbedor.scm.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class AccountMicroContents extends CMSBaseObjs {

    public AccountMicroContents(User _currUser) {
        super(_currUser);
    }

    public AccountMicroContents(User _currUser, int _initCapacity,
            int _incCapacity) {
        super(_currUser, _initCapacity, _incCapacity);
    }

    @Override
    protected String getDbTableName() {
        return AccountMicroContent.DB_TABLE_NAME;
    }

    @Override
    public String getIdFieldName() {
        return AccountMicroContent.DB_ID_NAME;
    }

    @Override
    public Class getElementClass() {
        return AccountMicroContent.class;
    }

    /**
     * 以指定的Id字符串初始化该对象，并加载数据
     * 
     * @see com.calbedor.infra.persistent.BaseObjs#findWCMObjsByIds
     */
    public static final AccountMicroContents findByIds(User _currUser,
            String _sIds) throws WCMException {
        AccountMicroContents currAccountMicroContents = createNewInstance(_currUser);
        // A null or empty id string returns the empty collection made above without querying.
        // Otherwise that instance is dropped and findWCMObjsByIds builds the result.
        if (_sIds != null && _sIds.length() > 0) {
            return (AccountMicroContents) findWCMObjsByIds(_currUser,
                    AccountMicroContents.class, _sIds);
        }
        return currAccountMicroContents;
    }

    /**
     * 按指定条件过滤并加载数据
     * 
     * @see com.calbedor.infra.persistent.BaseObjs#openWCMObjs
     */
    public static final AccountMicroContents openWCMObjs(User _currUser,
            WCMFilter _filter) throws WCMException {
        AccountMicroContents currAccountMicroContents = createNewInstance(_currUser);
        // open runs the filter's query on the fresh collection, so the caller gets it already
        // loaded.
        currAccountMicroContents.open(_filter);
        return currAccountMicroContents;
    }

    public static AccountMicroContents createNewInstance(User _currUser) {
        return new AccountMicroContents(_currUser);
    }

    @Override
    public BaseObjs newInstance() throws Exception {
        // Passes the current user to the new empty collection, so later loads run under the same
        // user.
        return new AccountMicroContents(super.currUser);
    }
}
