/*
 * Collection type for filter records, tied to the XWCMFILTER table, its FILTERID key and the
 * Filter element class. Instances carry the user they were created for, and newInstance copies
 * that user into fresh collections. findByIds fills a new collection from an id string.
 * openWCMObjs opens a new collection with a WCMFilter.
 */
package com.calbedor.components.wcm.filter;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * <p>Title: 筛选器集合类</p>
 * <p>Description: 筛选器集合的操作类</p>
 */
public class Filters extends CMSBaseObjs
{
    /**
     * @param currUser
     */
    public Filters(User currUser)
    {
        super(currUser);
    }

    /**
     * @param userId
     * @param startIndex
     * @param pageSize
     */
    public Filters(User userId, int startIndex, int pageSize)
    {
        super(userId, startIndex, pageSize);
    }

    /* @see com.calbedor.infra.persistent.BaseObjs#getDbTableName() */
    @Override
    protected String getDbTableName()
    {
        return "XWCMFILTER";
    }

    /* @see com.calbedor.infra.persistent.BaseObjs#getIdFieldName() */
    @Override
    public String getIdFieldName()
    {
        return "FILTERID";
    }

    /* @see com.calbedor.infra.persistent.BaseObjs#getElementClass() */
    @Override
    public Class getElementClass()
    {
        return Filter.class;
    }

    /**
     * 根据给定的ID数组字符串构造一个包含这些ID所定义的筛选器的集合
     */
    public static final Filters findByIds(User user, String strObjIds)
    {
        Filters result = createNewInstance(user);
        // A null or empty id string gives an empty collection without calling addElement.
        if ( strObjIds != null && strObjIds.length() > 0)
        {
            result.addElement(strObjIds);
        }
        return result;
    }
    
    /**
     * @param user
     * @param wcmFilter
     * @return
     * @throws WCMException
     */
    public static final Filters openWCMObjs(User user, WCMFilter wcmFilter) throws WCMException
    {
        Filters result = createNewInstance(user);
        // open runs the query described by the filter and fills this collection; any WCMException
        // goes to the caller.
        result.open(wcmFilter);
        return result;
    }
    
    /**
     * @param currUser
     * @return
     */
    public static Filters createNewInstance(User currUser)
    {
        return (new Filters(currUser));
    }
    
    /**
     * 创建一个新的实例并赋值了当前用户
     * @return
     * @throws Exception
     */
    @Override
    public BaseObjs newInstance() throws Exception 
    {
        // Keeps the current user so derived collections are built for the same user.
        return new Filters(this.currUser);
    }
}
