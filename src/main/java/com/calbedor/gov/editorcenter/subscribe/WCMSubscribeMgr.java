/*
 * Keeps one WCMSubscribe row per user and object: addSubscribe and removeSubscribe both call
 * findSubscribeId first, so adding twice or removing a missing subscription does nothing.
 * Ownership is matched by the CrUser column against the user's name, and makeQueryBaseObjFilter
 * reuses that rule to select the subscribed rows of any BaseObj class.
 */
package com.calbedor.gov.editorcenter.subscribe;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;

import java.util.ArrayList;

public class WCMSubscribeMgr implements IWCMSubscribeMgr
	{

	public WCMFilter makeQueryBaseObjFilter(User _user,
			Class<?> _objClass) throws Exception 
	{
		// The class needs an accessible no-argument constructor; the instance only supplies its
		// table name, id field and WCM type.
		Object oTemp = _objClass.newInstance();
		if (!(oTemp instanceof BaseObj))
			throw new ParameterError("被订阅对象的Class指定错误！");
		BaseObj oInstanceSubscribe = (BaseObj) oTemp;
		WCMFilter filter = new WCMFilter(
				oInstanceSubscribe.getDbTableName(),
				oInstanceSubscribe.getDbTableName()
						+ "."
						+ oInstanceSubscribe
								.getIdFieldName()
						+ " in(select ObjectId from "
						+ WCMSubscribe.DB_TABLE_NAME
						+ " where CrUser=? and ObjectType=?)", "");
		// Values are added in placeholder order, the user name for CrUser, then the WCM type for
		// ObjectType.
		filter.addSearchValues(_user.getName());
		filter.addSearchValues(oInstanceSubscribe.getWCMType());
		return filter;
	}
	
	public void addSubscribe(User _user, BaseObj _instance)
			throws Exception {
		int nSubscribeId = findSubscribeId(_user, _instance);
		if (nSubscribeId > 0)
			return;
		WCMSubscribe favorite = WCMSubscribe.createNewInstance();
		favorite.setObjectType(_instance.getWCMType());
		favorite.setObjectId(_instance.getId());
		favorite.save(_user);
	}
	public void removeSubscribe(User _user, BaseObj _instance)
			throws Exception 
	{
		int nSubscribeId = findSubscribeId(_user, _instance);
		if (nSubscribeId <= 0)
			return;
		WCMSubscribe favorite = WCMSubscribe
				.findById(nSubscribeId);
		favorite.delete(ContextHelper.getLoginUser());
	}
	public int findSubscribeId(User _user, BaseObj _instance)
			throws WCMException 
	{
		// Parameters below are added in the same order as the three placeholders: type, id, user
		// name.
		String QUERY_FAVORITE_OBJ = "select SubscribeId from WCMSubscribe "
				+ "where ObjectType=? and ObjectId=? and CrUser=?";
		ArrayList<Object> lParameters = new ArrayList<Object>();
		lParameters.add(_instance.getWCMType());
		lParameters.add(_instance.getId());
		lParameters.add(_user.getName());
		int nSubscribeId = DBManager.getDBManager().sqlExecuteIntQuery(
				QUERY_FAVORITE_OBJ, lParameters);
		return nSubscribeId;
	}
}
