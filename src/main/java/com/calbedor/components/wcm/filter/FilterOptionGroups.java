/*
 * Collection of FilterOptionGroup rows from XWCMFILTEROPTIONGROUP, bound to a user and optionally
 * paged by start and page size. The static helpers build an empty collection for the user, then
 * fill it either from an id string or from a WCMFilter query. newInstance lets the base class
 * create another collection for the same user.
 */
package com.calbedor.components.wcm.filter;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 分类过滤器选项组集合
 * 
 * 
 */
@SuppressWarnings("serial")
public class FilterOptionGroups extends CMSBaseObjs {
    public FilterOptionGroups(User user) {
        super(user);
    }

    /**
     * 构造函数
     * @param user 当前用户
     * @param nStart 开始位置
     * @param nPageSize 每一页的大小
     */
    public FilterOptionGroups(User user, int nStart, int nPageSize) {
        super(user, nStart, nPageSize);
    }

    @Override
    protected String getDbTableName() {
        return FilterOptionGroup.DB_TABLE_NAME;
    }

    @Override
    public String getIdFieldName() {
        return FilterOptionGroup.DB_ID_NAME;
    }

    @Override
    public Class getElementClass() {
        return FilterOptionGroup.class;
    }

    // ////////////////////////////////////////////////
    // static find methods
    // ////////////////////////////////////////////////
    /**
     * 查找FilterOptionGroup
     * @param user 当前用户
     * @param sIds 集合对象ID号
     */
    public static final FilterOptionGroups findByIds(User user, String sIds) {
        FilterOptionGroups objList = createNewInstance(user);
        // A null or empty id string yields an empty collection rather than null.
        if (sIds != null && sIds.length() > 0)
            objList.addElement(sIds);
        return objList;
    }

    /**
     * 查找FilterOptionGroup
     * @param user 当前用户
     * @param filter 查找条件
     * @throws WCMException
     */
    public static final FilterOptionGroups openWCMObjs(User user, WCMFilter filter)
            throws WCMException {
        FilterOptionGroups objList = createNewInstance(user);
        // open runs the filter's query; FilterXMLMaker calls this with a null user.
        objList.open(filter);
        return objList;
    }

    /**
     * 创建新的FilterOptionGroups存放对象
     * @param user 当前用户
     */
    public static FilterOptionGroups createNewInstance(User user) {
        return new FilterOptionGroups(user);
    }

    @Override
    public BaseObjs newInstance() throws Exception {
        // Copies only the current user; paging set by the three-argument constructor is not
        // carried over.
        return new FilterOptionGroups(currUser);
    }
}
