/*
 * Holds a set of flow condition records, optionally paged, bound to the acting user. Its table,
 * key column and element class all come from FlowCondition, so the inherited query code loads
 * FlowCondition objects. findByIds adds the listed ids, and openWCMObjs runs a filter query into a
 * fresh set.
 */
package com.calbedor.cms.process.definition;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * WCM 对象集实现类
 */
public class FlowConditions extends CMSBaseObjs {

    public FlowConditions(User loginUser) {
        super(loginUser);
    }

    public FlowConditions(User loginUser, int pageIndex, int pageSize) {
        super(loginUser, pageIndex, pageSize);
    }

    protected String getDbTableName() {
        return FlowCondition.DB_TABLE_NAME;
    }

    public String getIdFieldName() {
        return FlowCondition.DB_ID_NAME;
    }

    public Class getElementClass() {
        return FlowCondition.class;
    }

    /**
     * 根据ID取对象集
     */
    public final static FlowConditions findByIds(User loginUser, String objIds) {
        FlowConditions aFlowConditions = FlowConditions.createNewInstance(loginUser);
        // A null or empty id string leaves the set empty rather than calling addElement.
        if (objIds != null && objIds.length() > 0)
            aFlowConditions.addElement(objIds);
        return aFlowConditions;
    }

    public final static FlowConditions openWCMObjs(User loginUser, WCMFilter aFilter)
            throws WCMException {
        FlowConditions aFlowConditions = FlowConditions.createNewInstance(loginUser);
        aFlowConditions.open(aFilter);
        return aFlowConditions;
    }

    public static FlowConditions createNewInstance(User loginUser) {
        return new FlowConditions(loginUser);
    }

    /**
     * 创建一个新Instance
     */
    public BaseObjs newInstance() throws Exception {
        // A copy keeps the same user but not the page index or page size.
        return new FlowConditions(this.currUser);
    }
};
