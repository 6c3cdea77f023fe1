/*
 * Holds a permission set as a long bit value, with one bit per permission index, and loads that
 * value for a user, role or group acting on a target object. User loads take a direct user entry
 * from the right cache if one exists. Otherwise they can OR together rights from the user's roles
 * and from each group, where a group's rights are the nearest entry found up its parent chain.
 * Static state keeps one shared administrator value with bits 0 to 62 set, plus the same set as a
 * string of '1' characters.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.domain.RightCacheMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyBitsValue;

import org.apache.log4j.Logger;

/**
 * 
 * WCM中权限值对象，权限值为一个long值类型<br>
 * 提供了对当前权限值的操作
 */
public class RightValue extends CMyBitsValue {
	
	/**
	 * Used only to log roles that the role list names but that resolve to null.
	 */
	private static Logger logger = Logger.getLogger(RightValue.class);

	// 定义了当指定用户对指定操作对象不存在时用户的权限值
	public static final long RIGHTVALUE_WHEN_NOT_EXISTS = -1;
	
	/**
	 * Number of bits set in the administrator value, and the length of its string form.
	 */
	private static int nCount = 63;
	
	/**
	 * 管理员拥有的所有权限，目前是63个权限
	 */
	private static RightValue s_oAdministratorRightValue = new RightValue(0);
	/**
	 * Filled by the static block with one '1' character per administrator bit.
	 */
	private static StringBuffer sbAdministratorRightValue = new StringBuffer(nCount);
	
	static {
		// This runs after both fields above exist and before VALUE_ADMINISTRATOR is read, so that
		// constant sees all 63 bits already set.
		for(int i=0; i<nCount; i++) {
			sbAdministratorRightValue.append(1);
			s_oAdministratorRightValue.setBit(i, true);
		}
	}

	/**
	 * 管理员拥有的所有权限的值 等效于getAdministratorRightValue().getValue()
	 */
	public static long VALUE_ADMINISTRATOR = s_oAdministratorRightValue.getValue();

	/**
	 * 无参数构造函数
	 */
	public RightValue() {
		
	}
	/**
	 * 只对权限进行初始化，不对对象ID等其它内容进行初始化
	 * @param _lValue long或int
	 */
	public RightValue(long _lValue) {
		super(_lValue);
	}
	
	/**
	 * 只对权限进行初始化，不对对象ID等其它内容进行初始化
	 * @param _sValue java.lang.String
	 */
	public RightValue(String _sValue) {
		super(_sValue);
	}

	/**
	 * 复制一个RightValue的值
	 * @param _rightValue RightValue
	 */
	public RightValue(RightValue _rightValue) {
		// Only the long value is copied, and a null argument fails inside copy when getValue is
		// called on it.
		copy(_rightValue);
	}

	/**
	 * 判断当前权限中是否有权限index指定的权限 返回真为有权，否则为无权
	 * @param _index int 权限序
	 * @return boolean
	 */
	public boolean isHasRight(int _index) {
		return getBit(_index);
	}

	/**
	 * 设置某个权限index的授权状态 是授权还是取消授权时blHasRight
	 * @param _index int
	 * @param _blHasRight boolean 是否授予index权限
	 */
	public void setHasRight(int _index, boolean _blHasRight) {
		setBit(_index, _blHasRight);
	}

	/**
	 * 设置权限
	 * @param _index int
	 * @param _blHasRight boolean
	 * @return RightValue 返回当前权限对象
	 */
	public RightValue setRight(int _index, boolean _blHasRight) {
		// Returning this allows chaining, as in new
		// RightValue(0).setRight(1,true).setRight(3,true).
		setBit(_index, _blHasRight);
		return this;
	}

	/**
	 * 复制指定的权限值
	 * @param _rightValue RightValue
	 */
	public void copy(RightValue _rightValue) {
		this.setValue(_rightValue.getValue());
	}

	/**
	 * 根据操作者类型装载指定操作者对指定对象的权限值，
	 * 操作者为用户、角色或用户组时分别调用对应的load方法。
	 * 
	 * @param _operatorType int 操作者类型，目前只有以下三种：用户，角色，用户组
	 * @param _operatorId int 操作者对象ID
	 * @param _objType int 操作对象的类型
	 * @param _objId int 操作对象ID
	 * @exception WCMException 异常
	 *                <br>
	 *                10：无效的对象
	 *                <br>
	 *                1100：取操作值时失败
	 */
	public void load(int _operatorType, int _operatorId, int _objType,
			int _objId) throws WCMException {
		// 检查指定对象ID是否有效
		if (_operatorId <= 0 || _objId <= 0) {
			// IDs are checked before any lookup, so zero or negative IDs throw code 10 without
			// touching the cache.
			throw new WCMException(10, I18NMessage.get(RightValue.class, "RightValue.label1","无效的对象ID(RightValue.load)"));
		}

		// The lookups below show that 204 is a user, 203 a role and 201 a group, the same codes
		// passed to the right cache. Any other type throws code 10.
		switch (_operatorType) {
			case 204:
				User theUser = User.findById(_operatorId);
				if (theUser == null)
					throw new WCMException(10, I18NMessage.get(RightValue.class, "RightValue.label2","无效的用户对象(RightValue.load)"));
				// The three-argument user overload always includes role and group rights.
				this.load(theUser, _objType, _objId);
				break;
			case 203:
				Role theRole = Role.findById(_operatorId);
				if (theRole == null)
					throw new WCMException(10, I18NMessage.get(RightValue.class, "RightValue.label3","无效的角色对象(RightValue.load)"));
				this.load(theRole, _objType, _objId);
				break;
			case 201:
				Group theGroup = Group.findById(_operatorId);
				if (theGroup == null)
					throw new WCMException(10, I18NMessage.get(RightValue.class, "RightValue.label4","无效的用户组对象(RightValue.load)"));
				this.load(theGroup, _objType, _objId);
				break;
			default:
				throw new WCMException(10, I18NMessage.get(RightValue.class, "RightValue.label5","无效的操作者类型(RightValue.load)"));
		}
	}
	
	public void load(User _user, int _objType, int _objId) throws WCMException{
		this.load(_user,_objType,_objId,true);
	}

	/**
	 * 重新装载某一用户对某一个指定对象的权限数值
	 * 用户没有直接权限时，按参数决定是否包括来自用户组和角色的权限。
	 * @param _user User
	 * @param _objType int
	 * @param _objId int
	 * @param _bIncludeGrpAndRole boolean 是否包含组或角色的权限
	 * @throws WCMException
	 */
	public void load(User _user, int _objType, int _objId, boolean _bIncludeGrpAndRole) throws WCMException{
		
		Roles roles = null;
		Groups groups = null;
		
		// 检查指定用户是否有效
		if (_user == null || !_user.isValidInstance())
			throw new WCMException(10, I18NMessage.get(RightValue.class, "RightValue.label2","无效的用户对象(RightValue.load)"));

        // Both managers are fetched from the factory on every call.
        RightCacheMgr rightCacheMgr = (RightCacheMgr)DreamFactory.createObjectById("RightCacheMgr");

        RoleUserCacheMgr roleUserCacheMgr = (RoleUserCacheMgr)DreamFactory.createObjectById("RoleUserCacheMgr");
		
		// A WCMException thrown inside is rethrown as code 1100 and any other exception as code 0.
		// Each keeps the cause.
		try{	        
			// 首先判断有没有用户的直接权限
			long lRightValue = rightCacheMgr.getRightValue(
					_objType, _objId, 204, _user.getId(), RIGHTVALUE_WHEN_NOT_EXISTS);
			// Any direct entry, even 0, wins outright and skips roles and groups, because only -1
			// marks an absent entry.
			if (lRightValue != RIGHTVALUE_WHEN_NOT_EXISTS) {
				// 直接把用户的直接权限作为用户对象的当前权限
				this.value = lRightValue;
				return;
			}

			// 如果没有则继续判断当前用户的角色权限
			if (!_bIncludeGrpAndRole){
				// With no direct entry and grouping disabled, value keeps whatever it held before
				// this call.
				return;
			}

			// 根据对象类型和ID获取用户的所有角色，返回有效的角色对象集合
			if(_objType == 1 && _objId == 1)
				roles = _user.getRoles();
			else
				roles = roleUserCacheMgr.getRoles(_user, getSite(_objType, _objId));

			// 初始化权限值，不存在时从0开始参与下面的运算
			lRightValue = (lRightValue > 0) ? lRightValue : 0;

	        // 将所有直接属于该角色的直接权限取出
	        // 返回的是operatorID（角色ID或者用户的系统角色ID列表）=
	        //         %（当前角色的权限值||当前角色的权限值||...）
			for (int i = 0; i < roles.size(); i ++) {
				// The sum starts at 0 here, because lRightValue is always the -1 marker on this
				// path. Roles come from the user directly when type and ID are both 1. Otherwise
				// they are scoped to the object's site, found by getSite.
				Role role = (Role)roles.getAt(i);
				if (role == null) {
					logger.error("The cache is error? The role[ID=" + roles.getIdAt(i)
							+ "] of user[" + _user.getName() + "] not exists!");
					continue;
				}
				
				// 累加计算用户从角色中所取得的权限值
				long _operatorRight1 = 0;
				// A system role adds its own value for every object, except that object type 605
				// skips system roles entirely.
				if(role.isSystemRole()){
					// 对象类型为605时不计入系统角色权限
					if(_objType == 605)
						continue;
					_operatorRight1 = role.getRightValue();
				}else{
					// A non-system role needs a cache entry for this exact object, and gets -1
					// when none exists.
					_operatorRight1 = rightCacheMgr.getRightValue(
							_objType, _objId, 203, roles.getIdAt(i),
							RIGHTVALUE_WHEN_NOT_EXISTS);
				}
				// Only positive values are ORed in, so the -1 marker never enters. For example,
				// 0b0101 | 0b0011 gives 0b0111.
				if (_operatorRight1 > 0) {
					// 当前的权限值变为之前的权限值与当前角色的直接权限或权限值进行或运算的结果。
					lRightValue |= _operatorRight1;
				}
			}
			
	         // 再判断当前用户所属的用户组和组的父组
			groups = _user.getGroups();
			// Groups are not site-scoped, unlike roles.
			for (int i = 0; i < groups.size(); i ++) {
				Group currGroup = (Group)groups.getAt(i);
				if(currGroup == null)
					continue;
				long lTemp = makeGroupRightValueOfObject(currGroup,_objType, _objId);
				if (lTemp > 0) {
					// 当前用户的权限值变为之前的权限值与当前用户组的权限值进行或运算的结果。
					lRightValue |= lTemp;
				}
			}

			// 修改当前用户对指定对象的最终权限值
			value = lRightValue;
		} catch(WCMException ex){
			throw new WCMException(1100,I18NMessage.get(RightValue.class, "RightValue.label6","取用户权限值时失败(RightValue.load)"),ex);
		} catch(Exception ex) {
			throw new WCMException(0,I18NMessage.get(RightValue.class, "RightValue.label6","取用户权限值时失败(RightValue.load)"),ex);
		} finally {
			// Both collections are cleared even on early return or failure.
			if (roles != null)
				roles.clear();
			 if (groups!=null) groups.clear();
		}
	}

	/**
	 * 根据对象类型和ID获取所属站点
	 * 栏目返回其所属站点，站点返回自身，其它类型返回null
	 */
	public static WebSite getSite(int _nObjType, int _nObjId) throws WCMException{
		// Type 101 resolves a channel to its site, and 103 loads the site itself. Any other type,
		// or a missing channel, yields null.
		switch(_nObjType){ 
		case 101:
			Channel channel = Channel.findById(_nObjId);
			if(channel != null)
				return channel.getSite();
			break;
		case 103:
			return WebSite.findById(_nObjId);
		}
		return null;
	}

	/**
	 * <br>
	 * 生成指定用户组对操作对象的权限值
	 * <br>
	 * 首先查用户组的权限表，如果有就返回；否则向上追溯这个用户组的父组直至有权限或没有父组为止，
	 * 如果最后还是无权限，则返回RIGHTVALUE_WHEN_NOT_EXISTS。
	 * 
	 * @param _currGroup Group 当前用户组
	 * @param _objType int 操作对象类型
	 * @param _objId int 操作对象ID
	 * @return long 权限值
     * @exception WCMException 异常
	 */
	private long makeGroupRightValueOfObject(Group _currGroup, int _objType, int _objId) throws WCMException{

		if(_currGroup == null){
			return RIGHTVALUE_WHEN_NOT_EXISTS;
		}
	    RightCacheMgr rightCacheMgr = (RightCacheMgr)DreamFactory.createObjectById("RightCacheMgr");
		// The cache is queried with operator type 201 for this group.
		long lTemp = rightCacheMgr.getRightValue(_objType, _objId, 201, _currGroup.getId(), RIGHTVALUE_WHEN_NOT_EXISTS);
		// The nearest group with an entry wins, and ancestors are not ORed together. For example,
		// if the group has no entry, its parent has 6 and the grandparent has 1, the result is 6.
		if (lTemp != RIGHTVALUE_WHEN_NOT_EXISTS) {
	        return lTemp;
	    }
		// Recursion ends when getParent yields null, which returns the -1 marker.
		return  makeGroupRightValueOfObject(_currGroup.getParent(),_objType, _objId);

	}

	/**
	 * 重新装入角色权限
	 * @param _role Role
	 * @param _objType int
	 * @param _objId int
	 * @throws WCMException
	 */
	public void load(Role _role, int _objType, int _objId) throws WCMException {
		// 检查指定角色是否有效
		if (_role == null || !_role.isValidInstance())
			throw new WCMException(10,I18NMessage.get(RightValue.class, "RightValue.label3","无效的角色对象(RightValue.load)"));

	    long lTemp = 0L;
	    // A system role's value ignores the object.
	    if(_role.isSystemRole()){
	        lTemp = _role.getRightValue();
	    }else{
	        RightCacheMgr rightCacheMgr = (RightCacheMgr)DreamFactory
			        .createObjectById("RightCacheMgr");
		    // The default here is 0 instead of -1, so a missing entry loads as no rights.
		    lTemp = rightCacheMgr.getRightValue(_objType,_objId,203,_role.getId(), 0L);
	    }
		// 修改当前角色对指定对象的最终权限值
		value = lTemp;
	}

	/**
	 * 重新装入用户组权限
	 * @param _group Group
	 * @param _objType int
	 * @param _objId int
	 * @throws WCMException
	 */
	public void load(Group _group, int _objType, int _objId) throws WCMException {
		// 检查指定用户组是否有效
		if (_group == null || !_group.isValidInstance())
			throw new WCMException(10,I18NMessage.get(RightValue.class, "RightValue.label3","无效的角色对象(RightValue.load)"));
		
		// A -1 result from the whole parent chain is stored as 0.
		long lTempRightValue = makeGroupRightValueOfObject(_group,_objType,_objId);
		// 修改当前组对指定对象的最终权限值
		value = (lTempRightValue == RightValue.RIGHTVALUE_WHEN_NOT_EXISTS? 0:lTempRightValue);
	}

	/**
	 * 测试
	 * @param args String[]
	 */
	public static void main(String[] args) {
		// Builds a value with bits 0 to 62 set and then discards it.
		RightValue rightValue = new RightValue(0);

		for(int i=0; i<63; i++)
			rightValue.setHasRight(i,true);
	}

	/**
	 * Each call returns the same shared instance, so setHasRight on it changes what every later
	 * caller sees.
	 */
	public static RightValue getAdministratorRightValue() {
		return s_oAdministratorRightValue;
	}
	
	/**
	 * Returns a string of 63 '1' characters.
	 */
	public static String getAdministratorValues(){
		return sbAdministratorRightValue.toString();
	}
}
