/*
 * Holds a set of IndexTemp rows on behalf of a user, and tells the inherited collection code which
 * table, key column and element class to use. The static helpers first create an empty set for the
 * user. They then fill it either from an id string or from a WCMFilter query.
 */
package com.calbedor.index.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class IndexTemps extends CMSBaseObjs{
    
    public IndexTemps(User user) {
        super(user);
    }

    public IndexTemps(User user, int nCount, int nCursor) {
        super(user, nCount, nCursor);
    }

    /**
     * 取得相应节点的数据库表名。
     * 
     * @return
     */
    protected String getDbTableName()
    {
        return IndexTemp.DB_TABLE_NAME;
    }

    /**
     * 取得相应节点的数据库主键名。
     * 
     * @return
     */
    public String getIdFieldName()
    {
        return IndexTemp.DB_ID_NAME;
    }

    /**
     * 取得元素节点的处理类。
     * 
     * @return
     */
    public Class getElementClass()
    {
        return IndexTemp.class;
    }

    /**
     * 生成索引临时表根据IDs.
     * 
     * @param user
     * @param ids
     *            IDs
     * @return
     */
    public final static IndexTemps findByIds(User user , String ids)
    {
        IndexTemps indexTemps = IndexTemps.createNewInstance(user);
        // A null or empty ids string yields an empty collection rather than null; a non-empty
        // string is passed whole to addElement.
        if (ids != null && ids.length() > 0)
        {
            indexTemps.addElement(ids);
        }
        return indexTemps;
    }

    /**
     * 生成索引临时表根据FILTER.
     * 
     * @param user
     * @param filter
     *            filter
     * @return
     */
    public final static IndexTemps openWCMObjs(User user, WCMFilter filter) throws WCMException
    {
        IndexTemps indexTemps = IndexTemps.createNewInstance(user);
        // A WCMException from open propagates to the caller, and the half-built collection is not
        // returned.
        indexTemps.open(filter);
        return indexTemps;
    }

    public static IndexTemps createNewInstance(User loginUser)
    {
        return new IndexTemps(loginUser);
    }
    
    public BaseObjs newInstance() throws Exception {
        // The copy keeps the current user but not the count and cursor given to the three-argument
        // constructor.
        return new IndexTemps(this.currUser);
    }
}
