package com.calbedor.components.stat;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class UserLoginInfos extends CMSBaseObjs {
	public UserLoginInfos(User oLoginUser) {
		super(oLoginUser);
	}

	public UserLoginInfos(User oLoginUser, int iCurrPage, int iPageSize) {
		super(oLoginUser, iCurrPage, iPageSize);
	}

	protected String getDbTableName() {
		return UserLoginInfo.DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return UserLoginInfo.DB_ID_NAME;
	}

	@SuppressWarnings("rawtypes")
	public Class getElementClass() {
		return UserLoginInfo.class;
	}

	/**
	 * 传递 UserLoginInfo 根据 Id 列表字串转换成模型中 UserLoginInfo 根据 Id 列表字串转换成模型对象集合
	 * 
	 * @param oUser
	 *            TRSUser
	 * @param idList
	 *            String
	 */
	public final static UserLoginInfos findByIds(User oUser, String idList) {
		// An empty or null id list gives an empty collection.
		UserLoginInfos oUserLoginInfo = createNewInstance(oUser);
		if (idList == null || idList.length() <= 0) {
			return oUserLoginInfo;
		}
		oUserLoginInfo.addElement(idList);
		return oUserLoginInfo;
	}

	/**
	 * 根据 TRSUser，查询条件，获取模型中一组 UserLoginInfo 集合
	 * 
	 * @param user
	 *            TRSUser
	 * @param filter
	 *            WCMFilter
	 * @throws WCMException
	 * @return UserLoginInfos
	 */
	public final static UserLoginInfos openWCMObjs(User user, WCMFilter filter)
			throws WCMException {
		UserLoginInfos userLoginInfos = createNewInstance(user);
		userLoginInfos.open(filter);
		return userLoginInfos;
	}

	/**
	 * 创建一个UserLoginInfos集合对象
	 * 
	 * @param oUser
	 *            User
	 * @return UserLoginInfos
	 */
	public static UserLoginInfos createNewInstance(User oUser) {
		return new UserLoginInfos(oUser);
	}

	/**
	 * 根据当前用户，创建 WCMObjs（列表）
	 */
	public BaseObjs newInstance() throws Exception {
		// The new collection is bound to the same user as this one.
		return new UserLoginInfos(this.currUser);
	}
	
}
