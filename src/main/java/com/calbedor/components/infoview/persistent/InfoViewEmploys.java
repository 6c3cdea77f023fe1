/*
 * Container that loads and pages InfoView-employer link records. It uses the table, id field and
 * element class declared by InfoViewEmploy, so the two stay in step through those constants.
 * findByIds loads a set of records from a comma-style id string through the shared CMS lookup.
 */
package com.calbedor.components.infoview.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;

public class InfoViewEmploys extends CMSBaseObjs {

    /**
     * @param op
     * @param idsOfStr
     * 
     * @return InfoViewEmploys
     * 
     * @throws WCMException
     */
    public static final InfoViewEmploys findByIds(User op, String idsOfStr)
            throws WCMException {
        // An empty id string is rejected with code 10; a null string fails earlier, on length().
        if (idsOfStr.length() <= 0) {
            throw new WCMException(10,
                    I18NMessage.get(InfoViewEmploys.class,
                            "InfoViewEmploys.label1", "指定对象ID序列无效！"));
        }
        // The cast holds because the container class itself is passed to the lookup.
        return (InfoViewEmploys) CMSBaseObjs.findWCMObjsByIds(op,
                InfoViewEmploys.class, idsOfStr);
    }

    public InfoViewEmploys(User op) {
        super(op);
    }

    public InfoViewEmploys(User op, int curPage, int pageSize) {
        super(op, curPage, pageSize);
    }

    public BaseObjs newInstance() throws Exception {
        // The copy gets only the current user; paging settings are not carried over.
        return new InfoViewEmploys(currUser);
    }

    /**
     * 必须实现对应得数据表名
     * @return String 数据表名
     */
    protected String getDbTableName() {
        return InfoViewEmploy.DB_TABLE_NAME;
    }

    /**
     * 必须实现字段名
     * @return String ID字段名
     */
    public String getIdFieldName() {
        return InfoViewEmploy.DB_ID_NAME;
    }

    /**
     * 必须实现：容器对应得容器元素的类型
     */
    public Class getElementClass() {
        return InfoViewEmploy.class;
    }
}
