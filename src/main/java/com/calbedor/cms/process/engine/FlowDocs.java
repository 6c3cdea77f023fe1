/*
 * Collection of flow work-order records stored in table WCMFLOWDOC and keyed by FLOWDOCID, plus
 * static finders that build collections for a given user. The filter-based finders go through
 * openWCMObjs, which makes an empty collection with createNewInstance and then opens it with the
 * filter. The ID-based finders load by an id string and then drop each entry whose dealer or
 * poster does not match the given user. findOfContent first narrows to one content object by type
 * and ID, then merges in the caller's filter.
 */
package com.calbedor.cms.process.engine;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class FlowDocs extends CMSBaseObjs
{

    public FlowDocs(User user)
    {
        super(user);
    }

    public FlowDocs(User user, int initSize, int incSize)
    {
        super(user, initSize, incSize);
    }

    /**
     * 获得数据库表名称
     * 
     * @return String 表名称
     * @see com.calbedor.infra.persistent.BaseObjs#getDbTableName()
     */
    protected String getDbTableName()
    {
        return "WCMFLOWDOC";
    }

    public String getIdFieldName()
    {
        return "FLOWDOCID";
    }

    public java.lang.Class getElementClass()
    {
        return FlowDoc.class;
    }

    public BaseObjs newInstance() throws Exception
    {
        // Builds an empty collection of the same concrete type for the same current user, using
        // the inherited currUser field.
        return new FlowDocs(currUser);
    }

    /**
     * 根据指定ID查找相应的流程工单对象
     * 
     * @param user
     *            当前用户对象
     * @param ids
     *            需要查找的流程工单对象ID
     * @return List
     */
    public static final FlowDocs findByIds(User user, String ids)
    {
        FlowDocs items = createNewInstance(user);
        // A null or empty ids string returns the empty collection at once; otherwise the whole
        // string goes to addElement in a single call.
        if (ids == null || ids.length() <= 0)
        {
            return items;
        }
        items.addElement(ids);
        return items;
    }

    /**
     * 根据指定ID查找处理人为指定用户的流程工单对象
     * 
     * @param user
     *            当前用户对象
     * @param ids
     *            需要查找的流程工单
     * @param dealer
     *            指定的处理人
     * @return List
     */
    public static final FlowDocs findByIdsOfDealer(User user, String ids, User dealer) throws WCMException
    {
        // A null dealer is rejected before any loading, because the loop below compares against
        // dealer.getId().
        if (dealer == null)
        {
            throw new WCMException(I18NMessage.get(FlowDocs.class, "FlowDocs.label1"
                    , "没有指定处理人！"));
        }
        // 根据ID查找
        FlowDocs items = findByIds(user, ids);
        // Walks from the end so that removeAt does not shift entries that are still to be visited;
        // null entries and entries whose ToUserId differs from the dealer's ID are removed.
        for (int i = items.size() - 1; i >= 0; i--)
        {
            FlowDoc item = (FlowDoc) items.getAt(i);
            if (item == null || item.getToUserId() != dealer.getId())
            {
                items.removeAt(i, false);
            }
        }
        return items;
    }

    /**
     * 根据指定ID查找呈送人为指定用户的流程工单对象
     * 
     * @param user
     *            当前用户对象
     * @param ids
     *            需要查找的流程工单
     * @param poster
     *            指定的呈送人
     * @return List
     */
    public static final FlowDocs findByIdsOfPoster(User user, String ids, User poster)
            throws WCMException
    {
        if (poster == null)
        {
            throw new WCMException(I18NMessage.get(FlowDocs.class, "FlowDocs.label1"
                    , "没有指定处理人！"));
        }
        // 根据ID查找
        FlowDocs items = findByIds(user, ids);
        for (int i = items.size() - 1; i >= 0; i--)
        {
            FlowDoc item = (FlowDoc) items.getAt(i);
            // Names are compared ignoring case, so a poster named "Admin" keeps a doc whose post
            // user name is "admin"; null entries are removed as well.
            if (item == null || !poster.getName().equalsIgnoreCase(
                    item.getPostUserName()))
            {
                items.removeAt(i, false);
            }
        }
        return items;
    }

    /**
     * 查找指定内容对象的 FlowDocs
     * 
     * @param user
     *            用户对象
     * @param nObjType
     *            对象类型
     * @param nObjId
     *            对象的ID
     * @param filter
     *            过滤器
     * @return FlowDocs 指定内容对象的 FlowDocs
     * @throws WCMException
     */
    public static final FlowDocs findOfContent(User user, int nObjType, int nObjId,
            WCMFilter filter) throws WCMException
    {
        // The two placeholders take values in the order they are added: findOfContent(user, 5, 12,
        // f) binds ObjType=5, then ObjId=12, before merging f.
        WCMFilter f = new WCMFilter("", "ObjType=? and ObjId=?", "");
        f.addSearchValues(nObjType);
        f.addSearchValues(nObjId);
        f.mergeWith(filter);
        return openWCMObjs(user, f);
    }

    /**
     * 
     * 操作说明：open流程工单对象列表
     * 
     * 参数说明：
     * 
     * @param filter
     *            过滤器对象
     * 
     * @return 对象列表
     */
    public static final FlowDocs openWCMObjs(User user, WCMFilter filter)
            throws WCMException
    {
        // Each call opens a new collection, so callers do not share results.
        FlowDocs casTmps = createNewInstance(user);
        casTmps.open(filter);
        return casTmps;
    }

    public static FlowDocs createNewInstance(User user)
    {
        return new FlowDocs(user);
    }
}
