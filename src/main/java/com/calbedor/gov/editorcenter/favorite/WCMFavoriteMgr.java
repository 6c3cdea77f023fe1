/*
 * Stores and queries per-user favorites, where each favorite is a WCMFavorite row keyed by the
 * object's type number, the object's id and the user's name. addFavorite and removeFavorite first
 * look up an existing row through findFavoriteId, so a user and object pair gets at most one row
 * from this code. makeQueryBaseObjFilter builds a subquery filter that works over any persistent
 * class.
 */
package com.calbedor.gov.editorcenter.favorite;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;

import java.util.ArrayList;

/**
 * 收藏夹管理实现类
 */
public class WCMFavoriteMgr implements IWCMFavoriteMgr
{
	public WCMFilter makeQueryBaseObjFilter(User _user, Class<?> _objClass) throws Exception
	{
		// Requires a no-argument constructor; the throwaway instance only supplies the table name,
		// id column and type number.
		Object oTemp = _objClass.newInstance();
		if (!(oTemp instanceof BaseObj)){
			throw new ParameterError("\u88ab\u6536\u85cf\u5bf9\u8c61\u7684Class\u6307\u5b9a\u9519\u8bef\uff01");
		}
		BaseObj oInstanceFavorite = (BaseObj)oTemp;
		// 表名.ID字段 in(当前用户收藏的该类型对象的ID)
		StringBuilder sbFilter = new StringBuilder();
			sbFilter.append(oInstanceFavorite.getDbTableName())
			.append(".").append(oInstanceFavorite.getIdFieldName())
			.append(" in(")
				.append("select ObjectId from ")
				.append(WCMFavorite.DB_TABLE_NAME)
				.append(" where CrUser=? and ObjectType=?")
			.append(")");
			
			WCMFilter filter = new WCMFilter(oInstanceFavorite.getDbTableName(),
					sbFilter.toString(), "");
			// Values bind in placeholder order, user name for CrUser then type for ObjectType. For
			// example, table T with id column TID gives T.TID in(select ObjectId from WCMFAVORITE
			// where CrUser=? and ObjectType=?).
			filter.addSearchValues(_user.getName());
			filter.addSearchValues(oInstanceFavorite.getWCMType());
		return filter;
	}
	public void addFavorite(User _user, BaseObj _instance ) throws Exception
	{
		//如果已经加入了就不再重复加入
		int nFavoriteId = this.findFavoriteId(_user,_instance);
		if(nFavoriteId > 0){
			return;
		}
		WCMFavorite favorite = WCMFavorite.createNewInstance();
			// The id is assigned first because it is copied into FavoriteOrder two lines below.
			favorite.setNextId();
			favorite.setObjectType(_instance.getWCMType());
			favorite.setObjectId(_instance.getId());
			favorite.setFavoriteOrder(favorite.getId());
		favorite.save(_user);
	}
	public void removeFavorite(User _user, BaseObj _instance) throws Exception
	{
		int nFavoriteId = this.findFavoriteId(_user,_instance);
		if(nFavoriteId <= 0){
			return;
		}
		WCMFavorite favorite = WCMFavorite.findById(nFavoriteId);
		// Deletion runs as the logged-in context user, not as _user.
		favorite.delete(ContextHelper.getLoginUser());
	}
	private int findFavoriteId(User _user, BaseObj _instance) throws WCMException
	{
		String QUERY_FAVORITE_OBJ = "select FAVORITEID from WCMFavorite where ObjectType=? and ObjectId=? and CrUser=?";
		ArrayList<Object> lParameters = new ArrayList<Object>();
			lParameters.add(_instance.getWCMType());
			lParameters.add(_instance.getId());
			lParameters.add(_user.getName());
		// Parameters follow the ObjectType, ObjectId, CrUser placeholder order, and callers treat
		// any result of 0 or less as no favorite.
		int nFavoriteId = DBManager.getDBManager().sqlExecuteIntQuery(QUERY_FAVORITE_OBJ,lParameters);
		return nFavoriteId;
	}
}
