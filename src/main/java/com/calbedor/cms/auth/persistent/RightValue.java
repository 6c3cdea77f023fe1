/*
 * Holds the permission bits of one operator on one object, built on CMyBitsValue, and computes
 * them from cached right entries. The load overloads take a role, a group, a user, or an operator
 * type and id that is resolved to one of them, and each writes the combined bits into value. For a
 * user, a direct entry wins outright. Otherwise the bits from the user's roles are ORed with the
 * bits from each group, where a group without an entry takes its nearest parent's. Static fields
 * also build an administrator value and string with bits 0 through 62 set.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.domain.RightCacheMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyBitsValue;

import org.apache.log4j.Logger;

public class RightValue extends CMyBitsValue {
	private static Logger logger ;
	static {
		logger = Logger.getLogger(RightValue.class);
	}

	public static final long RIGHTVALUE_WHEN_NOT_EXISTS = CMyBitsValue.BITSVALUE_INVALID;

	private static int nCount = 63;

	/**
	 * Java runs static initializers in text order, so nCount, this instance and the buffer already
	 * exist when the block below sets bits 0 to 62 and appends 63 '1' characters.
	 */
	private static RightValue s_oAdministratorRightValue = new RightValue(0) ;

	private static StringBuffer sbAdministratorRightValue = new StringBuffer(nCount);
	public static long VALUE_ADMINISTRATOR;
	static {
		for(int i = 0; i < nCount; i++) {
			sbAdministratorRightValue.append(1);
			s_oAdministratorRightValue.setBit(i, true);
		}
		VALUE_ADMINISTRATOR = s_oAdministratorRightValue.getValue();
	}


	public RightValue() {
		super();
	}

	public RightValue(long lInitValue) {
		super(lInitValue);
	}

	public RightValue(String sValues) {
		super(sValues);
	}


	public RightValue(RightValue oRightValue)
	{
		super();
		this.copy(oRightValue);
	}

	/**
	 * 判断是否有指定权限
	 * @param nIndex
	 * @return
	 */
	public boolean isHasRight(int nIndex)
	{
		return this.getBit(nIndex) ;
	}

	/**
	 * 设置指定的权限
	 * @param nIndex
	 * @param bRight
	 */
	public void setHasRight(int nIndex,boolean bRight)
	{
		this.setBit(nIndex,bRight) ;
	}

	/**
	 * Works like setHasRight but returns this, so calls can chain: new RightValue().setRight(1,
	 * true).setRight(3, true).
	 */
	public RightValue setRight(int nIndex,boolean bRight)
	{
		this.setBit(nIndex,bRight) ;

		return this;
	}


	public void copy(RightValue oRightValue)
	{
		this.setValue(oRightValue.getValue()) ;
	}


	/**
	 * 取操作者在指定主客体情况下具有全部的权限
	 *@param nOperatorType 操作者类型
	 *@param nOperatorId 操作者id
	 *@param nObjType 指定的权限对象
	 *@param nObjId 指定的权限对象id
	 *@throws com.calbedor.infra.common.WCMException
	 */
	public void load(
		int nOperatorType,
		int nOperatorId,
		int nObjType,
		int nObjId
	) throws WCMException
	{
		// Ids of zero or below fail with code 10 before the operator type is checked. Each branch
		// then loads its operator and fails the same way when it is not found.
		if(nOperatorId<=0 || nObjId<=0)
		{
			throw new WCMException(10, I18NMessage.get(RightValue.class
				,"RightValue.label1",
				"无效的对象ID(RightValue.load)") );
		}

		Group oGroup = null;
		User oUser = null;
		Role oRole = null;
		switch(nOperatorType)
		{
			case Role.OBJ_TYPE: // 角色
				oRole =Role.findById(nOperatorId);
				if(oRole == null)
				{
					throw new WCMException(10, I18NMessage.get(RightValue.class
						,"RightValue.label3",
						"无效的角色对象(RightValue.load)") );
				}
				this.load(oRole,nObjType,nObjId);
				return ;

			case Group.OBJ_TYPE: // 用户组
				oGroup =Group.findById(nOperatorId);
				if(oGroup == null)
				{
					throw new WCMException(10, I18NMessage.get(RightValue.class
						,"RightValue.label4",
						"无效的用户组对象(RightValue.load)") );
				}
				this.load(oGroup,nObjType,nObjId);
				return ;
			case User.OBJ_TYPE: // 用户
				oUser =User.findById(nOperatorId);
				if(oUser == null)
				{
					throw new WCMException(10, I18NMessage.get(RightValue.class
						,"RightValue.label2",
						"无效的用户对象(RightValue.load)") );
				}
				// The user branch always takes roles and groups into account.
				this.load(oUser,nObjType,nObjId,true) ;
				return;
			default :
				throw new WCMException(10, I18NMessage.get(RightValue.class
					,"RightValue.label5",
					"无效的操作者类型(RightValue.load)") );
		}
	}

	/**
	 * 取用户在指定主客体情况下具有全部的权限
	 *@param oUserInstance 批定的权限对象
	 *@param nObjType 指定的权限对象
	 *@param nObjId 指定的权限对象id
	 *@throws com.calbedor.infra.common.WCMException
	 */
	public void load(
		User oUserInstance,
		int nObjType,
		int nObjId
	) throws WCMException
	{
		this.load(oUserInstance,nObjType,nObjId,true) ;
	}

	/**
	 * 取用户在指定主客体情况下具有全部的权限
	 *@param oUserInstance 批定的权限对象
	 *@param nObjType 指定的权限对象
	 *@param nObjId 指定的权限对象id
	 *@param includeRoles 是否要包含全部的curr用户所属的角色
	 *@throws com.calbedor.infra.common.WCMException
	 */
	public void load(
		User oUserInstance,
		int nObjType,
		int nObjId,
		boolean includeRoles
	) throws WCMException
	{
		//去指定用户实例具有的权限
		if(oUserInstance == null || !oUserInstance.isValidInstance()) {
			throw new WCMException(10, I18NMessage.get(RightValue.class
					,"RightValue.label2",
			"无效的用户对象(RightValue.load)") );			
		}

		final RightCacheMgr oRightCacheMgr = (RightCacheMgr)DreamFactory.createObjectById("RightCacheMgr");
		final RoleUserCacheMgr oRoleUserCacheMgr =(RoleUserCacheMgr)DreamFactory.createObjectById("RoleUserCacheMgr");

		Roles roles = null;
		Groups groups = null;

		
		
		try {
			// 204: 用户
			long rc = oRightCacheMgr.getRightValue(nObjType,nObjId,User.OBJ_TYPE,oUserInstance.getId(),CMyBitsValue.BITSVALUE_INVALID);

			if(rc != CMyBitsValue.BITSVALUE_INVALID) {
				//如果找到了用户在此主体客体组合的权限值, 则直接设置为其实际值
				//不考虑其他角色权限问题
				this.value = rc;
				return;
			}

			// With no direct entry and includeRoles false, value is left as it was before the
			// call, not reset.
			if(!includeRoles) {
				return;
			}
			long r = 0;
	
			//取用户所属的角色
			if(nObjType == 1 && nObjId == 1) {
				roles = oUserInstance.getRoles();
			} else {
				roles = oRoleUserCacheMgr.getRoles(oUserInstance,this.getSite(nObjType, nObjId));
			}
			r = rc>0?rc:0;

			Role oRole = null;
			for(int i=0; i<roles.size(); ++i) {
				oRole = (Role)roles.getAt(i);
				if(oRole==null) {
					logger.error("The cache is error? The role[ID="+roles.getIdAt(i)+"] of user["+
						oUserInstance.getName() + "] not exists!");
					continue;
				}

				rc = 0;
				// A system role contributes its own fixed value for any object except documents,
				// which it skips. Other roles use their cached entry for this object.
				if(oRole.isSystemRole()) {
					if(nObjType == Document.OBJ_TYPE) {
						continue;
					}
					rc = oRole.getRightValue();
				} else {
					// 203: 角色
					rc = oRightCacheMgr.getRightValue(nObjType,nObjId,Role.OBJ_TYPE,roles.getIdAt(i),CMyBitsValue.BITSVALUE_INVALID) ;
				}
				// Only positive values are ORed in, so a missing entry adds nothing; e.g. a role
				// value of 5 and a group value of 3 give 7.
				if(rc>0) {
					r |= rc;
				}
			}
			
			//添加用户的所属用户组权限
			groups = oUserInstance.getGroups();
			for(int i=0; i<groups.size(); ++i) {
				Group group = (Group)groups.getAt(i);
				if(group==null) {
					continue;
				}
				// Each group contributes its own entry or, failing that, the nearest ancestor's
				// entry.
				rc = makeGroupRightValueOfObject(group,nObjType,nObjId);
				if(rc>0) {
					r |= rc;
				}
			}
			this.value = r;
		} catch(WCMException oEx) {
			// WCMException causes are rewrapped with code 1100, and any other exception with code
			// 0.
			throw new WCMException(1100,
				I18NMessage.get(RightValue.class,"RightValue.label6",
					"取用户权限值时失败(RightValue.load)"),oEx);
		} catch (Exception e) {
			throw new WCMException(0,
				I18NMessage.get(RightValue.class,"RightValue.label6",
					"取用户权限值时失败(RightValue.load)"),e);
		} finally {
			// Runs on every exit, including the early return after a direct user entry, when both
			// collections are still null.
			if(roles!=null) {
				roles.clear();
			}
			if(groups!=null) {
				groups.clear();
			}
		}
	}
	
	/**
	 * Only channels and sites resolve. A channel yields its owning site and a site id yields that
	 * site, while a missing channel or any other type yields null.
	 */
	public static WebSite getSite(int nObjType, int nObjId) throws WCMException {
		switch (nObjType) {
		case Channel.OBJ_TYPE: // 栏目
			Channel channel = Channel.findById(nObjId);
			if (channel != null) {
				return channel.getSite();
			}
			break;

		case WebSite.OBJ_TYPE: // 站点
			return WebSite.findById(nObjId);
			
		}
		
		return null;
	}

	//递归取得组中继承的权限
	private long makeGroupRightValueOfObject(
		Group oGroup,
		int nObjType,
		int nObjId
	)throws WCMException
	{
		// Recursion ends when getParent yields null, which returns the invalid marker. E.g. for
		// group C under B under A, with only A holding an entry, A's value is returned.
		if(oGroup==null) {
			return CMyBitsValue.BITSVALUE_INVALID;
		}
		// 201: 用户组
		long rc = ((RightCacheMgr)DreamFactory.createObjectById(
			"RightCacheMgr")).getRightValue(
			nObjType,nObjId,Group.OBJ_TYPE,oGroup.getId(),CMyBitsValue.BITSVALUE_INVALID);

		if(rc!=CMyBitsValue.BITSVALUE_INVALID) {
			return rc;
		}
		return makeGroupRightValueOfObject(oGroup.getParent(),nObjType,nObjId);
	}



	/**
	 * 取角色在指定主客体情况下具有全部的权限
	 *@param oRoleInstance 批定的权限对象
	 *@param nObjType 指定的权限对象
	 *@param nObjId 指定的权限对象id
	 *@throws com.calbedor.infra.common.WCMException
	 */
	public void load(
		Role oRoleInstance,
		int nObjType,
		int nObjId
	) throws WCMException
	{
		if(oRoleInstance == null || !oRoleInstance.isValidInstance())
		{
			throw new WCMException(10, I18NMessage.get(RightValue.class
					,"RightValue.label3",
					"无效的角色对象(RightValue.load)") );
		}


		long rc = 0 ;
		// System roles ignore the object and use the role's own value. For other roles a missing
		// cache entry defaults to 0.
		if(oRoleInstance.isSystemRole())
		{
			rc = oRoleInstance.getRightValue() ;
		}else
		{
			 rc = ((RightCacheMgr)DreamFactory.createObjectById(
				"RightCacheMgr")).getRightValue(
					nObjType,
					nObjId,
					Role.OBJ_TYPE,
					oRoleInstance.getId(),
					0);
		}
		this.value = rc ;
	}

	/**
	 * 取用户组在指定主客体情况下具有全部的权限
	 *@param oGroupInstance 批定的权限对象
	 *@param nObjType 指定的权限对象
	 *@param nObjId 指定的权限对象id
	 *@throws com.calbedor.infra.common.WCMException
	 */
	public void load(
		Group oGroupInstance,
		int nObjType,
		int nObjId
	) throws WCMException
	{
		if(oGroupInstance == null || !oGroupInstance.isValidInstance())
		{
			throw new WCMException(10, I18NMessage.get(RightValue.class
					,"RightValue.label3",
					"无效的角色对象(RightValue.load)") );
		}
		long rc = makeGroupRightValueOfObject(oGroupInstance,nObjType,nObjId) ;
		// No entry anywhere up the group chain leaves value at 0.
		this.value = (rc==CMyBitsValue.BITSVALUE_INVALID) ? 0 : rc;
	}

	public static void main(String[] args)
	{
		RightValue rvSuper = new RightValue(0);


		for(int i=0; i<63; i++) {
			rvSuper.setHasRight(i,true);
		}
	}
	
	/**
	 * Returns the shared static instance itself, so any setBit on it changes the value that every
	 * later caller sees.
	 */
	public static RightValue getAdministratorRightValue() {
		return s_oAdministratorRightValue;
	}
	
	public static String getAdministratorValues() {
		return sbAdministratorRightValue.toString();
	}
}
