/*
 * Answers whether a user, or another subject, holds a numbered right on a CMS object or on the
 * system itself, and stores system attribute rights. Object checks enter through hasRight, which
 * hands documents, channel documents and groups to their own servers, then tries a configured
 * right-object handler, and finally falls back to hasRightOnSelf. hasRightOnSelf grants super
 * rights first. hasRightOnSelfExcludeSuper then reads cached right values for the user, the user's
 * roles, and the user's groups and their ancestors, in that order. Those cached values are tested
 * bit by bit, and similar indexes from the right configuration also count.
 */
package com.calbedor.cms.auth.domain;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.config.RightConfigServer;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.Right;
import com.calbedor.cms.auth.persistent.RightValue;
import com.calbedor.cms.auth.persistent.Rights;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.RoleUserCacheMgr;
import com.calbedor.cms.auth.persistent.Roles;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.WCMObjHelper;
import com.calbedor.cms.content.WCMSystemObject;
import com.calbedor.components.wcm.content.domain.auth.DocumentAuthServer;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMRightTypes;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyBitsValue;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * AuthServer为CMS系统提供权限的服务接口。
 */
public class AuthServer {
	private static Logger logger = Logger.getLogger(AuthServer.class);

	/**
	 * Filled on first use by getRightConfigServer and then reused for every similar-index lookup.
	 */
	private static RightConfigServer s_oRightConfigServer = null;
	
	/**
	 * Built once from the factory when the class loads; hasRightOnSelfExcludeSuper asks it for the
	 * user's roles in the object's site.
	 */
	private static RoleUserCacheMgr roleUserCacheMgr = (RoleUserCacheMgr)DreamFactory.createObjectById("RoleUserCacheMgr");

	// *************************基于CMSObj对象的权限查询接口*************************

	/**
	 * 验证用户user是否有对“CMSObj”对象obj的操作权限rightIndex
	 * @param user User：权限验证的用户
	 * @param obj CMSObj：需要验证权限的对象
	 * @param rightIndex int：验证权限的索引。请参见 WCMRightTypes 中定义的权限索引。-1表示无条件通过。
	 * @return boolean true表示有权限，false没有权限。
	 * @throws WCMException
	 */
	public static boolean hasRight(User user, CMSObj obj, int rightIndex) throws WCMException
	{
		// 对于系统属性的对象，这里直接判断用户是否为管理员。
		if (obj instanceof WCMSystemObject) {
			// System objects ignore the right index entirely; user must be non-null here, since it
			// is dereferenced before any null check.
			return user.isAdministrator();
		}
		return hasRight(user, obj, rightIndex, false);
	}
	
	/**
	 * 基于权限索引，判断集合中是否所有对象均有某种权限
	 * 
	 * @param loginUser
	 * @param objs
	 * @param rightIndex
	 * @return
	 * @throws WCMException
	 */
	public static boolean hasRightInObjects(User loginUser, CMSBaseObjs objs, int rightIndex) throws WCMException {
		// Null objects are skipped, so an empty collection or one holding only nulls yields true;
		// the first object the user lacks the right on ends the scan with false.
		int size = objs.size();
		for (int i = 0; i < size; i++) {
			CMSObj obj = (CMSObj) objs.getAt(i);
			if (obj != null && !hasRight(loginUser, obj, rightIndex)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 验证用户user是否有对“CMSObj”对象obj的操作权限rightIndex
	 * @param user User：权限验证的用户
	 * @param obj CMSObj：需要验证权限的对象
	 * @param rightIndex int：验证权限的索引。请参见 WCMRightTypes 中定义的权限索引。
	 * @param skipRightObj boolean：是否跳过取右象IRightObj来获取权限值。True：跳过。False：采用IRightObj来获取权限值。
	 * @return boolean true表示有权限，false没有权限。
	 * @throws WCMException
	 */
	private static boolean hasRight(User user, CMSObj obj, int rightIndex, boolean skipRightObj) throws WCMException
	{
		// Documents, channel documents and groups are handed off before the -1 and user checks
		// below, so their own servers decide those cases; a Group with a null user, for instance,
		// yields false rather than an exception.
		if(obj instanceof Document) {	
			Document docObj = (Document)obj;
			if (docObj == null) { return false; }
			return DocumentAuthServer.hasRight(user, docObj.getChannel(), docObj, rightIndex);
		}
		else if (obj instanceof ChnlDoc) {
			ChnlDoc chnlDoc = (ChnlDoc) obj;
			if (chnlDoc == null)
				return false;
			return DocumentAuthServer.hasRight(user, (ChnlDoc) obj, rightIndex);
		} else if (obj instanceof Group) {
			return GroupAuthServer.hasRight(user, (Group) obj, rightIndex);
		}
		
		// -1表示无条件通过
		int intAllRightIndex = -1;
		// Index -1 passes for any user, even null, on objects that reach this point.
		if (rightIndex == intAllRightIndex)
			return true;

		if (user == null) {
			throw new WCMException(I18NMessage.get(AuthServer.class, "AuthServer.label1", "没有指定需要校验的用户！"));
		} else if (user.isSystem()) {
			// The system user is refused every right here, with only a warning logged.
			logger.warn(I18NMessage.get(AuthServer.class, "AuthServer.label2", "当前判断权限用户为System!"));
			return false;
		}

		if (obj == null) {
			// With no object the index is treated as a system attribute right; instanceof is false
			// for null, so a null obj always arrives here.
			return hasAttributeRight(user, rightIndex);
		} else {
			if (!skipRightObj) {
				// 首先取右象根据配置文件中的右象处理器对权限进行处理
				IRightObj ro = RightObjectFactory.makeRightObjectFrom(obj);
				if (ro != null) {
					return ro.hasRight(user, rightIndex);
				}
			}

			// 取对象自己权限配置的数据
			return AuthServer.hasRightOnSelf(user, obj, rightIndex);
		}
	}

	/**
	 * 处理属性权限的验证
	 * 
	 * @param user
	 * @param rightIndex
	 * @return
	 */
	private static boolean hasAttributeRight(User user, int rightIndex) throws WCMException {
		if (user == null) {
			throw new WCMException(I18NMessage.get(AuthServer.class, "AuthServer.label1", "没有指定需要校验的用户！"));
		} else if (user.isAdministrator()) {
			return true;
		}

		// Accepted indexes run from the lowest system index to the highest extended index;
		// anything outside is refused without loading a right value.
		int intMinIndex = WCMRightTypes.getSysMinIndex();
		int intMaxIndex = WCMRightTypes.getExtMaxIndex();

		if (rightIndex >= intMinIndex && rightIndex <= intMaxIndex) {
			int intSysMaxIndex = WCMRightTypes.getSysMaxIndex();
			RightValue rv = new RightValue();
			// 取出权限值
			rv.load(user, 1, rightIndex <= intSysMaxIndex ? 1 : 2);
			return rv.isHasRight(rightIndex);
		} else {
			// 对于不是在属性权限的集合范围内的索引均认为没有权限。
			return false;
		}
	}
	
	private static boolean hasStatisticAttributeRight(User user, int rightIndex) throws WCMException {
		if (user == null) {
			throw new WCMException(I18NMessage.get(AuthServer.class, "AuthServer.label1", "没有指定需要校验的用户！"));
		} else if (user.isAdministrator()) {
			return true;
		}

		// Same shape as hasAttributeRight, but the range ends at the statistic maximum and every
		// index is read from source type 1, id 3.
		int intMinIndex = WCMRightTypes.getSysMinIndex();
		int intMaxIndex = WCMRightTypes.getStatisticMaxIndex();

		if (rightIndex >= intMinIndex && rightIndex <= intMaxIndex) {
			RightValue rv = new RightValue();
			// 取出权限值
			rv.load(user, 1, 3);
			return rv.isHasRight(rightIndex);
		} else {
			// 对于不是在属性权限的集合范围内的索引均认为没有权限。
			return false;
		}
	}

	/**
	 * 取得用户所有系统属性权限的拥有状态。
	 * 
	 * @param user
	 *            求权限的用户。
	 * @return 若具备任何一种系统属性权限，返回true，否则返回false。
	 */
	public static boolean hasAttributeRight(User user) throws WCMException {
		if (user == null) {
			throw new WCMException(I18NMessage.get(AuthServer.class, "AuthServer.label1", "没有指定需要校验的用户！"));
		} else if (user.isAdministrator()) {
			return true;
		}
		int intSysRightIMinIndex = WCMRightTypes.getSysMinIndex();
		int intSysRightMaxIndex = WCMRightTypes.getSysMaxIndex();
		// Each index in the system range loads a fresh RightValue through hasAttributeRight; the
		// first granted one ends the loop.
		for (int i = intSysRightIMinIndex; i <= intSysRightMaxIndex; i++) {
			boolean blnHasRight = hasAttributeRight(user, i);
			if (blnHasRight) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 取得用户所有扩展权限的拥有状态
	 * 
	 * @param loginUser
	 * @return
	 * @throws WCMException
	 */
	public static boolean hasExtendedRight(User loginUser) throws WCMException {
		if (loginUser == null) {
			throw new WCMException(I18NMessage.get(AuthServer.class, "AuthServer.label1", "没有指定需要校验的用户！"));
		} else if (loginUser.isAdministrator()) {
			return true;
		}
		int intExtRightIMinIndex = WCMRightTypes.getExtMinIndex();
		int intExtRightMaxIndex = WCMRightTypes.getExtMaxIndex();
		// Administrators have already returned, so each step in the extended range reads the
		// stored value through hasAttributeRight.
		for (int i = intExtRightIMinIndex; i <= intExtRightMaxIndex; i++) {
			boolean blnHasRight = hasAttributeRight(loginUser, i);
			if (blnHasRight) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断用户对某一扩展权限的拥有情况
	 * 
	 * @param loginUser
	 * @param rightIndex
	 * @return
	 * @throws WCMException
	 */
	public static boolean hasExtendedRight(User loginUser, int rightIndex) throws WCMException {
		if (loginUser == null) {
			throw new WCMException(I18NMessage.get(AuthServer.class, "AuthServer.label1", "没有指定需要校验的用户！"));
		} else if (loginUser.isAdministrator()) {
			return true;
		}
		// Only indexes 53 through 60 are tested; any other index is refused before the stored
		// value is read.
		if (rightIndex < 53
				|| rightIndex > 60) {
			return false;
		}
		return hasAttributeRight(loginUser, rightIndex);
	}
	
	/**
	 * 取得用户所有统计权限的拥有状态。
	 * 
	 * @param user
	 *            求权限的用户。
	 * @return 若具备任何一种统计权限，返回true，否则返回false。
	 */
	public static boolean hasStatisticRight(User user) throws WCMException {
		if (user == null) {
			throw new WCMException("");
		} else if (user.isAdministrator()) {
			return true;
		}
		int intSysRightIMinIndex = WCMRightTypes.getStatisticMinIndex();
		int intSysRightMaxIndex = WCMRightTypes.getStatisticMaxIndex();
		// Scans the statistic range through hasStatisticAttributeRight, which reads source id 3
		// for every index and refuses indexes below the system minimum.
		for (int i = intSysRightIMinIndex; i <= intSysRightMaxIndex; i++) {
			boolean blnHasRight = hasStatisticAttributeRight(user, i);
			if (blnHasRight) {
				return true;
			}
		}
		return false;
	}
	/**
	 *  算稿统计权限
	 * @param user
	 * @param rightIndex
	 * @return
	 * @throws WCMException
	 */
	public static boolean hasStatisticRight(User user, int rightIndex) throws WCMException
	{
		if (user == null) {
			throw new WCMException(I18NMessage.get(AuthServer.class, "AuthServer.label1", "没有指定需要校验的用户！"));
		} else if (user.isAdministrator()) {
			return true;
		}
		// The two bounds together admit exactly one index: 59 fails the first test, 61 fails the
		// second, and only 60 goes on to the stored value.
		if (rightIndex < 60
				|| rightIndex > 60) {
			return false;
		}
		return hasStatisticAttributeRight(user, rightIndex);
	}

	/**
	 * 基于权限主体与源类型的权限验证。
	 * 
	 * @param user User：权限验证的用户
	 * @param sourceType int：主体类型
	 * @param sourceId int：类型编号
	 * @param rightIndex int：验证权限的索引。请参见 WCMRightTypes 中定义的权限索引。
	 * @return boolean true表示有权限，false没有权限。
	 */
	public static boolean hasRightOnSelf(User user, int sourceType, int sourceId, int rightIndex) throws WCMException {
		if (user == null) {
			throw new WCMException("没有指定需要校验的用户！");
		} else if (user.isAdministrator()) {
			return true;
		}

		// Non-administrators are judged solely by the value stored for this source type and id,
		// with no roles or groups consulted.
		RightValue rv = new RightValue();
		rv.load(user, sourceType, sourceId);
		return rv.isHasRight(rightIndex);
	}
	
	/**
	 * 基于对象自身的权限验证(不包括超级权限)
	 * 
	 * @param user User：权限验证的用户
	 * @param obj CMSObj：需要验证权限的对象
	 * @param rightIndex int：验证权限的索引。请参见 WCMRightTypes 中定义的权限索引。-1表示无条件通过。
	 * @return boolean true表示有权限，false没有权限。
	 * @throws WCMException
	 */
	public static boolean hasRightOnSelfExcludeSuper(User user, CMSObj obj, int rightIndex) throws WCMException
	{
		int intAllRightIndex = -1;
		if (rightIndex == intAllRightIndex)
			return true;

		if (user == null) {
			throw new WCMException(I18NMessage.get(AuthServer.class, "AuthServer.label1", "没有指定需要校验的用户！"));
		} else if (user.isSystem()) {
			logger.warn(I18NMessage.get(AuthServer.class, "AuthServer.label2", "当前判断权限用户为System!"));
			return false;
		}

		if (obj == null) {
			//无对象，表示是操作主体权限
			return user.isAdministrator();
		} else {
			// The cache is looked up from the factory on every call; the checks below treat a
			// returned -1 as no configuration for that subject on this object.
			RightCacheMgr rightMgr = (RightCacheMgr) DreamFactory.createObjectById("RightCacheMgr");
			Roles roles = null;
			Groups groups = null;
			
			try {
				long rv;
				
				//用户在该对象上的权限配置
				rv = rightMgr.getRightValue(obj.getWCMType(), obj.getId(), User.OBJ_TYPE, user.getId(), -1);
				// A value configured for the user personally is final: if it lacks the index the
				// method returns false at once, without looking at roles or groups.
				if(rv!=-1){
					if (hasRight(rv, rightIndex)) {
						return true;
					} else {
						return false;
					}
				}
				roles = user.getRoles();
				for(int i=0;i<roles.size();i++){
					Role role = (Role)roles.getAt(i);
					if(role==null){
						logger.error("The cache is error? The role[ID="+roles.getIdAt(i)+"] of user["+user.getName()+"] not exists!");
						continue;
					}
					// System roles are skipped here because the next loop reads their value from
					// the role itself.
					if(role.isSystemRole()==false){//跳过系统角色,在下面的循环中处理
						rv = rightMgr.getRightValue(obj.getWCMType(), obj.getId(), Role.OBJ_TYPE, roles.getIdAt(i), -1);
						if(rv!=-1){
							if(hasRight(rv, rightIndex)){
								return true;
							}
						}
					}					
				}
				// Roles are fetched again from the shared cache for the site the object belongs
				// to; a non-system role present in both lists is looked up twice, which changes
				// nothing since any grant returns at once.
				roles = roleUserCacheMgr.getRoles(user, RightValue.getSite(obj.getWCMType(), obj.getId()));
				for(int i=0;i<roles.size();i++){
					Role role = (Role)roles.getAt(i);
					if(role==null){
						logger.error("The cache is error? The role[ID="+roles.getIdAt(i)+"] of user["+user.getName()+"] not exists!");
						continue;
					}
					// A system role's own right value applies to every object, while other roles
					// use their value on this object.
					if(role.isSystemRole()) rv = role.getRightValue();//系统角色直接取角色自身的权限值
					else rv = rightMgr.getRightValue(obj.getWCMType(), obj.getId(), Role.OBJ_TYPE, roles.getIdAt(i), -1);
					if(rv!=-1){
						if(hasRight(rv, rightIndex)){
							return true;
						}
					}
				}
				groups = user.getGroups();
				for(int i=0;i<groups.size();i++){
					Group group = (Group)groups.getAt(i);
					if(group==null) continue;
					rv = rightMgr.getRightValue(obj.getWCMType(), obj.getId(), Group.OBJ_TYPE, groups.getIdAt(i), -1);
					boolean isInheritsParentRights = true;
					// When a group has no value for the object and the setting is absent or true,
					// the search climbs the parents; for groups A under B under C where only C is
					// configured, A takes C's value.
					if(rv==-1){//用户组自身没有权限配置时，若开关打开，则逐级查看父用户组的权限配置
						isInheritsParentRights = ConfigServer.getServer().getSysConfigValue("SUBGROUP_IS_INHERITS_PARENTGROUP_RIGHTS","true").equalsIgnoreCase("true");
						if(isInheritsParentRights){
							Group parent = group.getParent();
							// The climb stops at a parent the user also belongs to, because that
							// group gets its own turn in this loop.
							while(parent!=null && groups.indexOf(parent.getId())<0){
								//找到第一个有权限配置的父用户组即停止
								rv = rightMgr.getRightValue(obj.getWCMType(), obj.getId(), Group.OBJ_TYPE, parent.getId(), -1);
								if(rv==-1){
									parent = parent.getParent();
								}else{
									break;
								}
							}
						}
					}
					// A value found on a group or its nearest configured ancestor can only grant;
					// a denial here moves on to the user's next group.
					if(rv!=-1){//父用户组如果有权限那么子用户一定有
						if(hasRight(rv, rightIndex)){
							return true;
						}
					}
				}
			}catch (WCMException e) {
				// Lookup failures surface as code 1100 when already a WCMException and as code 0
				// otherwise, both wrapping the cause.
				throw new WCMException(1100, I18NMessage.get(AuthServer.class, "AuthServer.label3", "取用户权限值时失败(RightValue.load)"), e);
			}catch (Exception e) {
				throw new WCMException(0, I18NMessage.get(AuthServer.class, "AuthServer.label3", "取用户权限值时失败(RightValue.load)"), e);
			}finally{
				// Runs on every exit, including the early returns, clearing the last roles
				// collection fetched and the groups collection.
				if(roles!=null) roles.clear();
				if(groups!=null) groups.clear();
			}
			// Reached only when no user, role or group value grants the index.
			return false;
		}
	}
	
	/**
	 * 基于对象自身的权限验证
	 * 
	 * @param user User：权限验证的用户
	 * @param obj CMSObj：需要验证权限的对象
	 * @param rightIndex int：验证权限的索引。请参见 WCMRightTypes 中定义的权限索引。-1表示无条件通过。
	 * @return boolean true表示有权限，false没有权限。
	 * @throws WCMException
	 */
	public static boolean hasRightOnSelf(User user, CMSObj obj, int rightIndex) throws WCMException {
		int intAllRightIndex = -1;
		if (rightIndex == intAllRightIndex)
			return true;

		if (user == null) {
			throw new WCMException(I18NMessage.get(AuthServer.class, "AuthServer.label1", "没有指定需要校验的用户！"));
		} else if (user.isSystem()) {
			logger.warn(I18NMessage.get(AuthServer.class, "AuthServer.label2", "当前判断权限用户为System!"));
			return false;
		}

		if (obj == null) {
			// 无对象，表示是操作主体权限
			return user.isAdministrator();
		} else {
			// Administrators and creators, or security administrators for users, groups and roles,
			// are granted before any stored value is read.
			if (hasSuperRight(user, obj)) {
				return true;
			} else {
				return AuthServer.hasRightOnSelfExcludeSuper(user, obj, rightIndex);
			}
		}
	}

	// *************************基于权限值对象的权限查询接口*************************
	/**
	 * 根据权限值判断用户是否有某种权限
	 * 
	 * @param subject CMSObj 权限值的主体
	 * @param obj CMSObj 权限值的拥有者
	 * @param rightIndex int 权限索引
	 * @return boolean 是否拥有权限
	 * @throws WCMException
	 */
	public static boolean hasRight(CMSObj subject, CMSObj obj, int rightIndex) throws WCMException {
		// A user subject goes through the full user check; any other subject is judged only by the
		// right value the manager reports for it on obj.
		if (subject instanceof User) {
			return AuthServer.hasRight((User) subject, obj, rightIndex);
		}

		IRightMgr rightMgr = AuthServer.getRightMgr();
		RightValue rv = rightMgr.getRightValue(obj, subject);
		return AuthServer.hasRight(rv, rightIndex);
	}

	/**
	 * 验证指定的权限值中，是否含有特定的权限
	 * 
	 * @param rv RightValue：权限值对象
	 * @param rightIndex int：权限索引
	 * @return boolean 判断结果
	 */
	public static boolean hasRight(RightValue rv, int rightIndex) throws WCMException {
		if (rv == null) {
			throw new WCMException(20, I18NMessage.get(AuthServer.class, "AuthServer.label4", "权限值异常，无法验证权限！"));
		}
		// 应用权限所有者能取得权限对象拥有的所有权限。
		int value = 64;
		// Index 64 is granted whenever the right value is positive, whether or not bit 64 is set;
		// for example a value with only bit 3 set, which is 8, passes for index 64.
		if (rightIndex == value && rv.getValue() > 0) {
			return true;
		}
		if (rv.isHasRight(rightIndex)) {
			return true;
		} else {
			// 判断相似权限
			if (hasSimlarRight(rv, rightIndex)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 验证指定的权限值中是否含有特定的权限，同时判断该权限的相似权限。
	 * 
	 * @param rightValue
	 * @param rightIndex
	 * @return
	 */
	public static boolean hasRight(long rightValue, int rightIndex) {
		// 应用权限所有者能取得权限对象拥有的所有权限。
		int value = 64;
		if (rightIndex == value && rightValue > 0) {
			return true;
		}
		
		// The raw value is wrapped so bits can be read by index; the order of tests matches the
		// RightValue overload.
		CMyBitsValue rv = new CMyBitsValue(rightValue);
		if (rv.getBit(rightIndex)) {
			return true;
		} else {
			//判断相似权限
			if(hasSimlarRight(rv, rightIndex)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 判断相似权限
	 */
	private static boolean hasSimlarRight(CMyBitsValue rv, int rightIndex){
		int[] similarIndexs = getRightConfigServer().getSimilarIndexs(rightIndex);
		for(int i=0;i<similarIndexs.length;i++){
			// A 0 entry ends the list: for similar indexes {5, 7, 0, 9} only bits 5 and 7 are
			// checked and 9 is never read.
			if(similarIndexs[i]==0) return false;
			if(rv.getBit(similarIndexs[i])){
				return true;
			}
		}
		return false;
	}

	/**
	 * 检查用户对于指定对象是否有操作基权限。
	 * 
	 * @param user User：进行操作的用户。
	 * @param obj CMSObj：一个CMS用户可以操作的对象。
	 * @return boolean true表示有权限，false没有权限。
	 * @throws WCMException
	 */
	public static boolean hasRight(User user, CMSObj obj) throws WCMException {
		// Checks index 64 through the full user path, including dispatch and right-object
		// handlers.
		int intOwnerRight = 64;
		return AuthServer.hasRight(user, obj, intOwnerRight);
	}

	/**
	 * 检查user是否有超级权限(用户、用户组、角色对象只有安全管理员具备超级权限；其他对象的管理员和创建者具备超级权限)
	 * 
	 * @param user
	 * @param obj 目标对象
	 * @return
	 * @throws WCMException
	 */
	public static boolean hasSuperRight(User user, CMSObj obj) throws WCMException {
		if (user == null) {
			throw new WCMException(10, I18NMessage.get(AuthServer.class, "AuthServer.label5", "传入的对象为空,无法校验权限!"));
		}

		// User, group and role objects depend only on security administrator status; for other
		// objects, including a null obj, administrators pass, and so does a user whose name
		// matches the object's creator name ignoring case.
		if (isUserObj(obj) || isGroupObj(obj) || isRoleObj(obj)) {
			return user.isSecurityAdmin();
		} else {
			if (user.isAdministrator()) {
				return true;
			} else if (obj != null && user.getName().equalsIgnoreCase(obj.getCrUserName())) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * setSystemRights
	 * 保存系统属性权限
	 * @param objId int 系统权限主体ID
	 * @param rights List 权限列表
	 * @return boolean 是否保存成功
	 * @throws WCMException
	 */
	public static boolean setSystemMgrRights(int objId, List rights) throws WCMException {
		// Only an administrator login may change attribute rights; the check runs before anything
		// is deleted.
		if (ContextHelper.getLoginUser().isAdministrator() == false) {
			throw new WCMException(1002,
					I18NMessage.get(AuthServer.class, "AuthServer.label6", "当前操作用户没有权限设置系统属性的权限！"));
		}

		// 删除不属于该角色权限的权限信息.
		String strRightIds = WCMObjHelper.toIdsString(rights);
		// Stale rights are deleted before the new ones are saved, so each listed right is stored
		// afresh.
		deleteAttributeRights(strRightIds, objId);

		// 将修改后的权限信息存入到数据库.
		if ((rights == null) || rights.isEmpty()) {
			return true;
		} else {
			// Null entries and failed saves are only logged; the method still returns true.
			for (int i = 0; i < rights.size(); i++) {
				Right thisRight = (Right) rights.get(i);
				if (thisRight == null) {
					logger.error(I18NMessage.get(AuthServer.class, "AuthServer.label7", "从权限集合列表中取得单独的权限为空！"));
				} else {
					if (saveAttributeRight(thisRight, objId) == false) {
						logger.error(I18NMessage.get(AuthServer.class, "AuthServer.label8", "从权限集合中保存一个权限时发生错误"));
					}
				}
			}
			return true;
		}
	}

	/**
	 * 构造当前权限主体
	 */
	public static IRightHost makeRightHost(int hostType, int hostId) throws WCMException {
		IRightHost host = null;
		try {
			// Whatever findById returns is passed back, including null; only an object of the
			// wrong type raises an exception.
			host = (IRightHost) BaseObj.findById(hostType, hostId);
			return host;
		} catch (ClassCastException e) {
			throw new WCMException(
					I18NMessage.get(AuthServer.class, "AuthServer.label9", "指定的元素对象[HostType=") + hostType + ",HostId=" + hostId + I18NMessage.get(AuthServer.class, "AuthServer.label10", "]不是IRightHost的实现！"));
		}
	}

	/**
	 * 删除系统属性权限
	 * 
	 * @param rightIDs String 权限编号
	 * @param objId int 权限主体编号
	 * @return boolean 是否删除成功
	 * @throws WCMException
	 */
	private static boolean deleteAttributeRights(String rightIDs, int objId) throws WCMException {
		// 删除不在保留列表中的属性权限
		String strSQL = "OBJTYPE=1 and OBJID= " + objId;
		// With an empty id list no NOT IN clause is added, so every type-1 right of the subject is
		// removed; for objId 7 and ids 3,5 the filter reads OBJTYPE=1 and OBJID= 7 and RIGHTID not
		// in (3,5).
		if (rightIDs.length() > 0) {
			strSQL = strSQL + " and RIGHTID not in (" + rightIDs + ")";
		}
		WCMFilter objFilter = new WCMFilter("", strSQL, "");
		// The matching rights are opened as the login user and all removed.
		Rights rights = Rights.openWCMObjs(ContextHelper.getLoginUser(), objFilter);
		rights.removeAll(true);
		return true;
	}

	/**
	 * 取得权限的管理器
	 * 
	 * @return
	 * @throws WCMException
	 */
	private static IRightMgr getRightMgr() throws WCMException {
		// Resolved from the factory on every call; a missing configuration fails with code 1400.
		IRightMgr rightMgr = (IRightMgr) DreamFactory.createObjectById("IRightMgr");
		if (rightMgr == null) {
			throw new WCMException(1400,
					I18NMessage.get(AuthServer.class, "AuthServer.label11", "IRightMgr在工厂中配置不正确！"));
		}
		return rightMgr;
	}

	/**
	 * saveAttributeRight 保存属性权限
	 * 
	 * @param right Right 权限对象
	 * @param objId int 权限主体编号
	 * @return boolean 是否保存成功
	 * @throws WCMException
	 */
	private static boolean saveAttributeRight(Right right, int objId) throws WCMException {
		if (right == null) {
			return false;
		}
		// An unset owner type 0 binds the right to subject type 1 and objId; a right that already
		// names an owner is saved unchanged.
		if (right.getObjType() == 0) {
			right.setObject(1, objId);
		}
		right.save(ContextHelper.getLoginUser());
		return true;
	}

	/**
	 * 取权限值
	 * 
	 * @param obj CMSObj
	 * @param user User
	 * @return RightValue
	 * @throws WCMException
	 */
	public static RightValue getRightValue(CMSObj obj, User user) throws WCMException {
		return getRightMgr().getRightValue(obj, user);
	}

	/**
	 * 取权限值
	 * 
	 * @param subject CMSObj
	 * @param obj CMSObj
	 * @return RightValue
	 * @throws WCMException
	 */
	public static RightValue getRightValue(CMSObj obj, CMSObj subject) throws WCMException {
		return getRightMgr().getRightValue(obj, subject);
	}

	/**
	 * 取逻辑权限值
	 * 
	 * @param obj CMSObj 目标对象
	 * @param loginUser User 权限验证的用户
	 * @param rights int[] 需要验证的权限索引
	 * @return String 各权限位组成的字符串
	 * @throws WCMException
	 */
	public static String getLogicalRightValue(CMSObj obj, User loginUser, int[] rights) throws WCMException {
		// A null or empty index list yields "0".
		if (rights == null || rights.length <= 0) {
			return "0";
		}
		// Administrators and the creator get "1" on any object type except Document, a single
		// character rather than one per index.
		if (loginUser != null && (loginUser.isAdministrator() || loginUser.equals(obj.getCrUser())) && (obj.getWCMType() != Document.OBJ_TYPE)) {
			return "1";
		}
		// Sorting changes the caller's array and puts the largest index last, which sets the
		// string length.
		Arrays.sort(rights);
		int maxRightValue = rights[rights.length - 1] + 1;
		StringBuffer rightValue = new StringBuffer(maxRightValue);
		rightValue.setLength(maxRightValue);
		for (int i = 0; i < maxRightValue; i++) {
			rightValue.setCharAt(i, '0');
		}
		for (int i = 0; i < rights.length; i++) {
			// 将传来的权限值转换成权限位
			int rightBit = rights[i];
			// Negative indexes are skipped and leave their position at '0'.
			if (rightBit < 0) {
				continue;
			}
			boolean hasRight = hasRight(loginUser, obj, rightBit);
			rightValue.setCharAt(rightBit, hasRight ? '1' : '0');
		}
		// Position i holds index i, so reversing puts the highest index first: for indexes {0, 2}
		// with only 2 granted, the buffer 001 becomes 100.
		return rightValue.reverse().toString();
	}

	private static RightConfigServer getRightConfigServer() {
		// Fetched on the first call and kept in the static field afterwards.
		if (s_oRightConfigServer == null) {
			s_oRightConfigServer = RightConfigServer.getInstance();
		}
		return s_oRightConfigServer;
	}

	/**
	 * 用户所属的组是否有管理manageUser的权限
	 * 
	 * @param loginUser
	 * @param manageUser
	 * @return true:有 false: 没有
	 */
	public static boolean isManagerOfUser(User loginUser, User manageUser) throws WCMException {
		// Security administrators and the creator of manageUser, matched by name ignoring case,
		// qualify at once.
		if (loginUser.isSecurityAdmin() || loginUser.getName().equalsIgnoreCase(manageUser.getCrUserName()))
			return true;
		// loginUserCrUser holds manageUser's creator; a missing creator, or one who is a security
		// administrator, ends the check with false.
		User loginUserCrUser = manageUser.getCrUser();
		if (loginUserCrUser == null) {
			return false;
		}
		if (loginUserCrUser.isSecurityAdmin())
			return false;

		// Selects groups that both the login user and manageUser's creator administer; the method
		// returns true when the query yields a value above zero.
		String sql = "select GroupId from WCMGrpUser where UserId=? and IsAdministrator=1 and GroupId in(select GroupId from WCMGrpUser where UserId=? and IsAdministrator=1)";
		int[] param = {loginUser.getId(),loginUserCrUser.getId()};
		return DBManager.getDBManager().sqlExecuteIntQuery(sql, param) > 0;
	}

	/**
	 * 权限校验支持跨站点,有任何一个站点有权限就返回
	 */
	public static boolean hasMgrDocSourceRight(User user) throws WCMException
	{
		// Opens the sites visible to the user with no filter; the first one on which the user
		// holds index 1 returns true, so one site is enough.
		WebSites webSites = WebSites.openWCMObjs(user, null);
		int count = webSites.size();
		for (int i = 0; i < count; i++)
		{
			WebSite website = (WebSite) webSites.getAt(i);
			if (website != null && hasRight(user, website, 1))
			{
				return true;
			}
		}
		return false;
	}	
	
	/**
	 * 判断类是否是用户
	 * 
	 * @param obj 需要验证权限的对象
	 * @return
	 */
	public static boolean isUserObj(CMSObj obj) throws WCMException {
		// instanceof is false for null, so this and the two checks below give false for a null
		// obj.
		return obj instanceof User ? true : false;
	}
	/**
	 * 判断类是否是用户组
	 * 
	 * @param obj 需要验证权限的对象
	 * @return
	 */
	public static boolean isGroupObj(CMSObj obj) throws WCMException {
		return obj instanceof Group ? true : false;
	}
	/**
	 * 判断类是否是角色
	 * 
	 * @param obj 需要验证权限的对象
	 * @return
	 */
	public static boolean isRoleObj(CMSObj obj) throws WCMException {
		return obj instanceof Role ? true : false;
	}
	
}
