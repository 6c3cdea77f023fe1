/*
 * Memos is the collection counterpart of Memo: it maps to the same table and id column and
 * produces Memo elements. A collection is built for a given user in one of two ways: from an id
 * string through findByIds, or by running a WCMFilter query through openWCMObjs.
 */
package com.calbedor.gov.sysmgmt.chnlmgmt.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class Memos extends CMSBaseObjs {
    @Override
    protected String getDbTableName() {
        return Memo.DB_TABLE_NAME;
    }

    @Override
    public  String getIdFieldName() {
        return Memo.DB_ID_NAME;
    }

    @Override
    public  Class getElementClass() {
        return Memo.class;
    }

    @Override
    public BaseObjs newInstance() throws Exception {
        // Built from the inherited currUser, so the new empty collection carries the same user as
        // this one.
        return new Memos(currUser);
    }
    public Memos(User currUser) {
        super(currUser);
    }

    /**
     * 根据备忘录ID构造备忘录的对象
     *
     * @param currUser
     * @param sIds
     * @return
     */
    public static Memos findByIds(User currUser, String sIds) {
        Memos memos = createNewInstance(currUser);
        // A null or empty string yields an empty collection. Otherwise the whole string goes to
        // addElement in a single call, with no splitting here.
        if (sIds != null && sIds.length() > 0) {
            memos.addElement(sIds);
        }
        return memos;
    }

    private static Memos createNewInstance(User currUser) {
        return new Memos(currUser);
    }
    public static Memos openWCMObjs(User currUser, WCMFilter wcmFilter) throws WCMException {
        Memos memos = createNewInstance(currUser);
        // open runs the filter query. A failure surfaces as WCMException, and no collection is
        // returned.
        memos.open(wcmFilter);
        return memos;
    }

}
