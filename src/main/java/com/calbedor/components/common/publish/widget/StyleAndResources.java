/*
 * Collection of StyleAndResource rows, using the same table and id column as the single object.
 * findByIds fills a new collection from a comma-separated id string and returns it empty for null
 * or empty input. openWCMObjs creates a collection and opens it with a filter, and newInstance
 * reuses the current user.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 风格与系统资源的关系对象集合
 */
public class StyleAndResources extends CMSBaseObjs{

	public StyleAndResources(User user) 	{
		super(user);
	}

	public StyleAndResources(User user, int nStart, int nPageSize) 	{
		super(user, nStart, nPageSize);
	}

	protected String getDbTableName() {
		return StyleAndResource.DB_TABLE_NAME;
	}
	
	public String getIdFieldName() {
		return StyleAndResource.DB_ID_NAME;
	}
	
   public Class getElementClass()
   {
	   return StyleAndResource.class;
   }

	/**
	 * 根据标识串取风格与系统资源的关系
	 * @param user
	 * @param strControlIds 用逗号分隔的标识串
	 * @return 风格与系统资源的关系
	 */
	public static final StyleAndResources findByIds(User user,String strControlIds)
	{
		StyleAndResources cs = createNewInstance(user);

		if (strControlIds == null || strControlIds.length()<=0)
			return cs;
		// The id string is passed whole, and parsing it is left to addElement.
		cs.addElement(strControlIds);

		return cs;
	}
	

	/**
	 * 根据filter取得风格与系统资源的关系集合。
	 * @param user
	 * @param filter
	 * @throws WCMException
	 */
	public static final StyleAndResources openWCMObjs(User user, WCMFilter filter)
			throws  WCMException {
		StyleAndResources xmldefs = createNewInstance(user);
		xmldefs.open(filter);
		return xmldefs;
	}
	
	public static StyleAndResources createNewInstance(User user) {
		return new StyleAndResources(user);
	}

	public BaseObjs newInstance() throws Exception {
		return new StyleAndResources(currUser);
	}
}
