/*
 * Holds a collection of DocumentTopic records for a login user, pointing the inherited list
 * handling at DocumentTopic's table, id column and element class. Collections come from
 * createNewInstance and are filled either from an id-list string or by opening a WCMFilter query.
 * newInstance builds an empty collection for the same current user.
 */
package com.calbedor.components.comment.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class DocumentTopics extends CMSBaseObjs
{
    public DocumentTopics(User loginUser)
    {
        super(loginUser);
    }

    public DocumentTopics(User loginUser, int pageSize, int currPage)
    {
        super(loginUser, pageSize, currPage);
    }

    @Override
    protected String getDbTableName() {
        return DocumentTopic.DB_TABLE_NAME;
    }

    @Override
    public String getIdFieldName() {
        return DocumentTopic.DB_ID_NAME;
    }

    @Override
    public Class getElementClass() {
        return DocumentTopic.class;
    }

    /**
     * 通过id列表，返回DocumentTopic对象的集合
     */
    public final static DocumentTopics findByIds(User loginUser,String sIds)
    {
        // A null or empty id string leaves the collection empty instead of being passed to
        // addElement.
        DocumentTopics objs = DocumentTopics.createNewInstance(loginUser);
        if(sIds != null && sIds.length() > 0)
            objs.addElement(sIds);
        return objs;
    }

    /**
     * 通过过滤器，返回DocumentTopic对象的集合
     */
    public final static DocumentTopics openWCMObjs(User loginUser, WCMFilter filter) throws WCMException
    {
        DocumentTopics objs = DocumentTopics.createNewInstance(loginUser);
        // Fills the collection from the filter; the instance comes from the one-argument
        // constructor, so no page size or page number is passed.
        objs.open(filter);
        return objs;
    }
    
    /**
     * 静态方法，为指定用户创建DocumentTopics对象
     * @param loginUser
     * @return 一个对象
     */
    public static DocumentTopics createNewInstance(User loginUser)
    {
    	return new DocumentTopics(loginUser);
    }
    
    /**
     * Description: 实例化一个新的DocumentTopics对象
     */
    @Override
    public BaseObjs newInstance() throws Exception {
        // Reuses currUser so the new collection works under the same user as this one.
        return new DocumentTopics(currUser);
    }
}
