/*
 * Collection of FilterOption rows from XWCMFILTEROPTION for a user, with optional paging. The
 * static helpers create an empty collection and fill it from an id string or a WCMFilter query.
 */
package com.calbedor.components.wcm.filter;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 分类过滤器下的选项集合
 * 
 * 
 */
@SuppressWarnings("serial")
public class FilterOptions extends CMSBaseObjs {
    public FilterOptions(User user) {
        super(user);
    }

    public FilterOptions(User user, int nStart, int nPageSize) {
        super(user, nStart, nPageSize);
    }

    @Override
    protected String getDbTableName() {
        return FilterOption.DB_TABLE_NAME;
    }

    @Override
    public String getIdFieldName() {
        return FilterOption.DB_ID_NAME;
    }

    @Override
    public Class getElementClass() {
        return FilterOption.class;
    }

    // ////////////////////////////////////////////////
    // static find methods
    // ////////////////////////////////////////////////
    public static final FilterOptions findByIds(User user, String sIds) {
        FilterOptions objList = createNewInstance(user);
        // Null or empty ids give an empty collection, never null.
        if (sIds != null && sIds.length() > 0)
            objList.addElement(sIds);
        return objList;
    }

    public static final FilterOptions openWCMObjs(User user, WCMFilter filter)
            throws WCMException {
        FilterOptions objList = createNewInstance(user);
        objList.open(filter);
        return objList;
    }

    public static FilterOptions createNewInstance(User user) {
        return new FilterOptions(user);
    }

    @Override
    public BaseObjs newInstance() throws Exception {
        // Carries only the current user into the new collection, not the paging settings.
        return new FilterOptions(currUser);
    }
}
