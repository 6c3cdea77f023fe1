/*
 * Collection of region-use records that ties the base collection to the XWCMREGIONEMPLOY table,
 * its id column and the RegionEmploy element class. Query results come from openWCMObjs, which
 * creates a collection for a user and opens it with a filter.
 */
package com.calbedor.components.wcm.publish.region;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * <p>
 * Title: 导读使用
 * </p>
 */
public class RegionEmploys extends CMSBaseObjs {

	public RegionEmploys(User user) {
		super(user);
	}
	public RegionEmploys(User user, int pageSize, int pageIndex) {
		super(user,pageSize, pageIndex);
	}
	protected String getDbTableName() {
		return RegionEmploy.DB_TABLE_NAME;
	}
	public String getIdFieldName() {
		return RegionEmploy.DB_ID_NAME;
	}
	public Class getElementClass() {
		return RegionEmploy.class;
	}
	/**
	 * A null or empty id string gives an empty collection without calling addElement.
	 */
	public static final RegionEmploys findByIds(User user, String ids) {
		RegionEmploys objs = createNewInstance(user);
		if (ids != null && ids.length() > 0)
			objs.addElement(ids);
		return objs;
	}
	public static final RegionEmploys openWCMObjs(User user, WCMFilter filter)
			throws WCMException {
		RegionEmploys objs = createNewInstance(user);
		objs.open(filter);
		return objs;
	}
	public static RegionEmploys createNewInstance(User user) {
		return new RegionEmploys(user);
	}
	/**
	 * A copy made here keeps the same current user.
	 */
	public BaseObjs newInstance() throws Exception {
		return new RegionEmploys(this.currUser);
	}
}
