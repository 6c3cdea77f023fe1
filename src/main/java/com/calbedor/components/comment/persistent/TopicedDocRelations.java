/*
 * Holds a collection of TopicedDocRelation records for a login user, pointing the inherited list
 * handling at the relation table, its id column and element class. createNewInstance makes an
 * empty collection, which is then filled either from an id-list string or by opening a WCMFilter
 * query.
 */
package com.calbedor.components.comment.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class TopicedDocRelations extends CMSBaseObjs
{
    public TopicedDocRelations(User loginUser)
    {
        super(loginUser);
    }

    public TopicedDocRelations(User loginUser, int pageSize, int currPage)
    {
        super(loginUser, pageSize, currPage);
    }

    @Override
    protected String getDbTableName() {
        return TopicedDocRelation.DB_TABLE_NAME;
    }

    @Override
    public String getIdFieldName() {
        return TopicedDocRelation.DB_ID_NAME;
    }

    @Override
    public Class getElementClass() {
        return TopicedDocRelation.class;
    }

    /**
     * 通过id列表，返回TopicedDocRelation对象的集合
     */
    public final static TopicedDocRelations findByIds(User loginUser,String sIds)
    {
        TopicedDocRelations objs = TopicedDocRelations.createNewInstance(loginUser);
        // A null or empty id string skips addElement and returns the empty collection.
        if(sIds != null && sIds.length() > 0)
            objs.addElement(sIds);
        return objs;
    }

    /**
     * 通过过滤器，返回TopicedDocRelation对象的集合
     */
    public final static TopicedDocRelations openWCMObjs(User loginUser, WCMFilter filter) throws WCMException
    {
        TopicedDocRelations objs = TopicedDocRelations.createNewInstance(loginUser);
        // The instance comes from the one-argument constructor, so the filter runs without a page
        // size or page number being passed.
        objs.open(filter);
        return objs;
    }
    
    /**
     * 静态方法，为指定用户创建TopicedDocRelations对象
     * @param loginUser
     * @return 一个对象
     */
    public static TopicedDocRelations createNewInstance(User loginUser)
    {
    	return new TopicedDocRelations(loginUser);
    }
    
    /**
     * Description: 实例化一个新的TopicedDocRelations对象
     */
    @Override
    public BaseObjs newInstance() throws Exception {
        // Copies keep currUser, so the new collection works under the same user as this one.
        return new TopicedDocRelations(currUser);
    }
}
