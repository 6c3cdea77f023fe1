package com.calbedor.cms.auth.persistent;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * RoleUser辅助对象类
 */
public class RoleUser extends CMSObj {
	/**
	 * 对象类型
	 */
	public static final int OBJ_TYPE = -1643208931;

	/**
	 * 对应的数据库表名称
	 */
	public static final String DB_TABLE_NAME = "WCMROLEUSER";

	/**
	 * 对应表的ID字段名称
	 */
	public static final String DB_ID_NAME = "ROLEUSERID";

	@Override
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	@Override
	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	@Override
	public int getWCMType() {
		return RoleUser.OBJ_TYPE;
	}

	/** 用于标识角色为特殊角色时的站点ID值 */
	public static final int SITEID_FOR_SPECIAL_ROLE = -1;
	/** 用于标识角色为系统定义或站点管理角色时的站点ID值 */
	public static final int SITEID_FOR_ALL_SITES = 0;

	/**
	 * 获取角色ID
	 * 
	 * @return int 角色ID
	 */
	public int getRoleId() {
		return getPropertyAsInt("ROLEID", 0);
	}

	/**
	 * 设置角色ID
	 * 
	 * @param _nRoleId
	 *            角色ID
	 * @return 是否设置成功
	 * @throws WCMException
	 */
	public boolean setRoleId(int _nRoleId) throws WCMException {
		return setProperty("ROLEID", _nRoleId);
	}

	/**
	 * 获取用户ID
	 * 
	 * @return int 用户ID
	 */
	public int getUserId() {
		return getPropertyAsInt("USERID", 0);
	}

	/**
	 * 设置用户ID
	 * 
	 * @param _nUserId
	 *            用户ID
	 * @return 是否设置成功
	 * @throws WCMException
	 */
	public boolean setUserId(int _nUserId) throws WCMException {
		return setProperty("USERID", _nUserId);
	}

	/**
	 * 获取站点ID 该值可能为实际的站点ID或者SITEID_FOR_SPECIAL_ROLE、SITEID_FOR_ALL_SITES
	 * 
	 * @return int 站点ID
	 */
	public int getSiteId() {
		return getPropertyAsInt("SITEID", 0);
	}

	/**
	 * 设置站点ID
	 * 
	 * @param _nSiteId
	 *            站点ID
	 * @return 是否设置成功
	 * @throws WCMException
	 */
	public boolean setSiteId(int _nSiteId) throws WCMException {
		return setProperty("SITEID", _nSiteId);
	}

	@Override
	public boolean isValid() throws WCMException {
		if (this.isAddMode()) {
			if (getAllProperty().get("ROLEID") == null) {
				throw new WCMException(1106,
						I18NMessage.get(RoleUser.class, "RoleUser.label1",
								"属性RoleId没有设置(RoleUser.isValid)"));
			} else if (getAllProperty().get("USERID") == null) {
				throw new WCMException(1106,
						I18NMessage.get(RoleUser.class, "RoleUser.label2",
								"属性UserId没有设置(RoleUser.isValid)"));
			}

			// 总控 区别 系统定义角色
			int nRoleId = getRoleId();
			// The role is loaded only after both ids are confirmed present, so getRoleId never
			// falls back to its default 0 here.
			Role role = Role.findById(nRoleId);
			if (role == null)
				throw new WCMException("指定的角色RoleId[" + nRoleId + "]不存在");

			// Only the TYPE_SPECIAL value is enforced here. Every special role must carry
			// SiteId -1, and other types accept any SiteId.
			if (role.getRoleType() == Role.TYPE_SPECIAL  // 特殊角色的siteId 一定是-1 系统定义角色-1 总控角色 0 站点id
					&& getSiteId() != SITEID_FOR_SPECIAL_ROLE)
				throw new WCMException(10,"参数不兼容，特定角色的SiteId应该为-1");
		} else {
			if (!this.isModified())// 没有更改
			{
				throw new WCMException(1107,
						I18NMessage.get(RoleUser.class, "RoleUser.label3",
								"对象属性没有更改(RoleUser.isValid)"));
			}
		}
		return true;
	}

	@Override
	public void insert(User _currUser) throws WCMException {
		// Insert only runs for a new object with properties. Otherwise the call returns without
		// saving or signalling.
		if (this.isAddMode() && this.getAllProperty() != null) {
			// Creator and creation time are filled in only when the caller has not already set
			// them.
			if (this.getAllProperty().get("CRUSER") == null) {
				this.setCrUser(_currUser);
			}
			if (this.getAllProperty().get("CRTIME") == null) {
				this.setCrTime();
			}
			super.insert(_currUser);
		}
	}

	/**
	 * 工厂方法，按主键查找一角色用户
	 * 
	 * @param _nId
	 *            主键
	 * @return <code> RoleUser </code> 角色用户对象
	 * @throws WCMException
	 */
	public final static RoleUser findById(int _nId) throws WCMException {
		if (_nId <= 0)
			return null;
		return (RoleUser) BaseObj.findById(RoleUser.class, _nId);
	}

	/**
	 * 工厂方法，创建新的实例
	 * 
	 * @return <code> RoleUser </code> 角色用户对象
	 * @throws WCMException
	 */
	public final static RoleUser createNewInstance() throws WCMException {
		return (RoleUser) BaseObj.createNewInstance(RoleUser.class);
	}

	/**
	 * 工厂方法，根据关键字查找一个角色用户对象
	 * 
	 * @param _oKey
	 *            关键字
	 * @return <code> RoleUser </code> 角色用户对象
	 * @throws WCMException
	 */
	public final static RoleUser findByKey(Object _oKey) throws WCMException {
		return (RoleUser) BaseObj.findByKey(RoleUser.class, _oKey);
	}

	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append("角色用户[RoleId=");
		buff.append(this.getRoleId());
		buff.append(", UserId=").append(this.getUserId());
		buff.append(", Id=").append("]");
		return buff.toString();
	}
}
