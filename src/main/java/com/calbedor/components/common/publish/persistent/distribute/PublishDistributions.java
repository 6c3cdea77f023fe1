/*
 * Provides a user-scoped, optionally paged collection of PublishDistribution rows. It is bound to
 * the same table, id column and element class as the single object. Static factories create an
 * empty collection and then fill it either from an id list string or from a filter query.
 */
package com.calbedor.components.common.publish.persistent.distribute;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 *  发布分发对象集合
 */
public class PublishDistributions extends CMSBaseObjs {

	/**
	 * 构造函数。
	 * 
	 * @param user
	 *            用户角色信息
	 */
	public PublishDistributions(User user) {
		super(user);
	}

	/**
	 *  构造函数
	 */	
	public PublishDistributions(User user, int iPageIndex, int iPageSize) {
		super(user, iPageIndex, iPageSize);
	}


    /**
     * 对应数据库表
     */	
    protected String getDbTableName() { return  PublishDistribution.DB_TABLE_NAME; }
	
	/**
	 * 对应数据表的ID
	 */	
	public String getIdFieldName() { return  PublishDistribution.DB_ID_NAME; }

	/**
	 * 对象集合中元素对应的持久化类
	 */
	public Class getElementClass() {
		return PublishDistribution.class;
	}


	/**
	 * 根据ID列表串获得一个PublishDistributions对象
	 */
	public static final PublishDistributions findByIds(User oPriv,
			String sWCMObjects) {
		PublishDistributions oWCMObjs = createNewInstance(oPriv);
		// A null or empty id string leaves the collection empty instead of failing.
		if (sWCMObjects != null && sWCMObjects.length() > 0)
			oWCMObjs.addElement(sWCMObjects);
		return oWCMObjs;
	}


	/**
	 * 根据过滤器进行条件查询，并返回一个对象集合
	 */
	public static final PublishDistributions openWCMObjs(User user,
			WCMFilter oFilter) throws WCMException{
		PublishDistributions oRtnObjs = createNewInstance(user);
		// Opening with the filter runs the query, so the returned collection is already loaded.
		oRtnObjs.open(oFilter);
		return oRtnObjs;
	}

	/**
	 * 创建一个NewInstance
	 */	
	public static PublishDistributions createNewInstance(User oPriv){
		return new PublishDistributions(oPriv);
	}

	/**
	 * 创建一个带有用户角色信息的对象
	 */	
	public BaseObjs newInstance() throws Exception {
		// The new instance carries the current user but drops any paging settings, because it uses
		// the single-argument constructor.
		return new PublishDistributions(currUser);
	}
}
