package com.calbedor.cms.auth.persistent;

import com.calbedor.DreamFactory;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * CMS用户集合操作类
 * 
 */
public class Users extends CMSBaseObjs {

	/**
	 * 构造方法
	 * @param oCurrUser 执行操作的当前用户
	 */
	public Users(User oCurrUser) {
		super(oCurrUser);
	}

	/**
	 * 构造方法
	 * @param oCurrUser 执行操作的当前用户
	 * @param iArraySize 默认数组大小
	 * @param iArrayStep 默认数组步进
	 */
	public Users(User oCurrUser, int iArraySize, int iArrayStep) {
		super(oCurrUser, iArraySize, iArrayStep);
	}

	@Override
	protected String getDbTableName() {
		return "WCMUSER";
	}

	@Override
	public String getIdFieldName() {
		return "USERID";
	}

	@Override
	public Class getElementClass() {
		return User.class;
	}
	
	@Override
	public BaseObjs newInstance() throws Exception {
		// The copy keeps the same current user as this collection.
		return new Users(currUser);
	}
	
	/**
	 * 根据用户名查找用户对象
	 * 
	 * @param strName
	 * @return
	 */
	public User getByName(String strName) {
		User oUser = null;
		int iCount = this.size();
		for (int i = 0; i < iCount; i++) {
			oUser = (User) this.getAt(i);
			// Matching ignores case, consistent with the lower-case keys used by the user name
			// cache.
			if (oUser != null && oUser.getName().compareToIgnoreCase(strName) == 0)
				return oUser;
			oUser = null;
		}
		
		// currIndex is set to -3 only when no user matches.
		this.currIndex = -3;
		return null;
	}

	/**
	 * 根据 USERID 字符串创建一个 Users 对象
	 * 
	 * @param oCurrUser
	 * @param sqlIds
	 *            以逗号分割的 USERID 字符串
	 * @return Users
	 * @throws WCMException
	 */
	public final static Users findByIds(User oCurrUser, String sqlIds)
			throws WCMException {
		// An empty id string returns an empty collection without querying the database.
		if (sqlIds.length() <= 0)
			return new Users(oCurrUser);
		return (Users) findWCMObjsByIds(oCurrUser, Users.class, sqlIds);
	}

	/**
	 * 根据检索条件查找符合条件的用户
	 * 
	 * @param oCurrUser
	 * @param oFilter
	 *            检索条件
	 * @return Users
	 * @throws WCMException
	 */
	public final static Users openWCMObjs(User oCurrUser, WCMFilter oFilter)
			throws WCMException {
		return (Users) openWCMObjs(oCurrUser, Users.class, oFilter);
	}
	
	/**
	 * 创建一个操作用户集合的实例
	 * 
	 * @param oCurrUser
	 * @return Users 实例 oInstance
	 * @throws WCMException
	 */
	public static Users createNewInstance(User oCurrUser) throws WCMException {
		return (Users) createInstance(oCurrUser, Users.class);
	}

	/**
	 * 查找维护所有组件的管理员
	 * @return
	 * @throws WCMException
	 */
	public static Users findAdministrators() throws WCMException {
		return getAdminCacheMgr().getAdminUsers();
	}

	/**
	 * @return 缓冲管理器
	 */
	private static IAdministratorCacheMgr getAdminCacheMgr()
	{
		// The administrator cache manager is looked up by id on every call, not held in a field.
		return (IAdministratorCacheMgr) DreamFactory.createObjectById("IAdministratorCacheMgr");
	}

}
