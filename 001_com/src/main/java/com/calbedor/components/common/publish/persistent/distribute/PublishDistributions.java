/*
 * Collection of publish distribution records bound to the WCMPUBLISHDISTRIBUTION table, taking its
 * table name, id column and element class from PublishDistribution's constants. A caller gets an
 * instance from createNewInstance, then either fills it from an id string with findByIds or loads
 * it through a filter with openWCMObjs, while newInstance lets the base class create empty
 * collections for the same user.
 */
package com.calbedor.components.common.publish.persistent.distribute;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 对象集合类
 *
 */
public class PublishDistributions extends CMSBaseObjs {

    public PublishDistributions(User _currUser){
        super(_currUser);
    }

    public PublishDistributions(User _currUser, int _initCapacity, int _incCapacity){
        super(_currUser, _initCapacity, _incCapacity);
    }

    // 获得集合所关联的主表名称
    protected String getDbTableName() {
        return PublishDistribution.DB_TABLE_NAME;
    }

    public String getIdFieldName() {
        return PublishDistribution.DB_ID_NAME;
    }

    public Class getElementClass() {
        return PublishDistribution.class;
    }

    // 静态方法，按ID串得到一个集合
    public final static PublishDistributions findByIds(User _currUser, String _sIds){
        // A null or empty id string returns an empty collection rather than null, so callers can
        // iterate the result without a null check.
        PublishDistributions currPublishDistributions = createNewInstance(_currUser);
        if ((_sIds == null) || (_sIds.length() <= 0))
            return currPublishDistributions;

        // The whole id string goes to addElement in one call, and splitting it into separate ids
        // is left to the base class.
        currPublishDistributions.addElement(_sIds);
        return currPublishDistributions;
    }

    // 获得结果
    public final static PublishDistributions openWCMObjs(User _currUser, WCMFilter _filter) throws WCMException{
        PublishDistributions currPublishDistributions = createNewInstance(_currUser);
        // open runs the query the filter describes; a WCMException from it propagates, so no
        // partly loaded collection is returned.
        currPublishDistributions.open(_filter);

        return currPublishDistributions;
    }

    /**
     * 创建一个集合
     * @return 返回PublishDistributions类的一个实例对象
     */
    public static PublishDistributions createNewInstance(User _currUser){
        return (PublishDistributions) new PublishDistributions(_currUser);
    }

    public BaseObjs newInstance() throws Exception{
        // Passes the currUser field inherited from the base class, so the new collection is bound
        // to the same user as this one.
        return new PublishDistributions(currUser);
    }

}
