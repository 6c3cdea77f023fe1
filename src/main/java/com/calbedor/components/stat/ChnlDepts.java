/*
 * A collection of ChnlDept records backed by table XWCMCHNLDEPT with primary key CHNLDEPTID, built
 * on CMSBaseObjs. The table name, id field and element class tell the base class how to map rows
 * to elements. Static helpers create an instance for a user. findByIds hands an id string to
 * addElement, and openWCMObjs loads the rows matching a WCMFilter through open.
 */
package com.calbedor.components.stat;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class ChnlDepts extends CMSBaseObjs {
    /**
     * 构造函数，必须显示调用超类的构造函数
     * 
     * @param currUser
     *            当前用户
     */
    public ChnlDepts(User currUser) {
        super(currUser);
    }

    /**
     * 构造函数，必须显示调用超类的构造函数
     * 
     * @param currUser
     *            当前用户
     */
    public ChnlDepts(User currUser, int nStart, int nSpan) {
        // nStart and nSpan are passed unchanged to the superclass.
        super(currUser, nStart, nSpan);
    }

    /**
     * 获取数据库表名。
     * 
     * @return <BLOCKQUOTE>表的名称，应该是大写字母形式。</BLOCKQUOTE>
     */
    protected String getDbTableName() {
        return "XWCMCHNLDEPT";
    }

    /**
     * 获取主键字段名。
     * 
     * @return <BLOCKQUOTE>主键字段名</BLOCKQUOTE>
     */
    @Override
    public String getIdFieldName() {
        return "CHNLDEPTID";
    }

    @Override
    public Class getElementClass() {
        return ChnlDept.class;
    }

    static final public ChnlDepts findByIds(User currUser, String sIds) {
        ChnlDepts oSubChnlDepts = createNewInstance(currUser);
        // A null or empty id string yields an empty collection without calling addElement.
        if (sIds == null || sIds.length() <= 0)
            return oSubChnlDepts;
        // The whole id string goes to addElement in a single call.
        oSubChnlDepts.addElement(sIds);
        return oSubChnlDepts;
    }

    static final public ChnlDepts openWCMObjs(User currUser, WCMFilter oFilter)
            throws WCMException {
        ChnlDepts oChnlDepts = createNewInstance(currUser);
        // A WCMException from open propagates to the caller, and no collection is returned.
        oChnlDepts.open(oFilter);
        return oChnlDepts;
    }

    static public ChnlDepts createNewInstance(User user) {
        return new ChnlDepts(user);

    }

    public BaseObjs newInstance() throws Exception {
        // Uses the currUser field inherited from the superclass, so the copy belongs to the same
        // user as this instance.
        return new ChnlDepts(currUser);
    }

}
