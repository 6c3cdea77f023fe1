/*
 * Builds a user-group tree that mirrors a classification tree, giving each group a plain user, a
 * manager user and a management role. The public createGroups skips the root class and starts the
 * private recursion at level 1 for each of its children under the given group. Each level reuses a
 * group of the same name or creates one, adds users, adds reviewer and handler users below level
 * 1, creates the role and recurses until the depth limit. The role names and the "_负责人" manager
 * names are the ones ClassInfoToChannelHelper later looks up. Generated name/password pairs gather
 * in a per-instance buffer, so one instance should serve one run.
 */
package com.calbedor.components.metadata.service;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.GroupMgr;
import com.calbedor.cms.auth.domain.RoleMgr;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.components.metadata.definition.ClassInfos;
import com.calbedor.components.metadata.definition.IClassInfoMgr;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

import java.security.SecureRandom;

/**
 * 根据分类创建对应的用户组、用户和角色
 */
public class ClassInfoToGroupCreator {
	
	/**
	 * 创建角色时使用的后缀名，完整的角色名格式应该是：“父组的名字_{角色名后缀}"
	 */
	public final static String ROLENAME_SFX_MGR=I18NMessage.get(ClassInfoToGroupCreator.class, "ClassInfoToGroupCreator.label1", "_信息管理人员");
	
	/**
	 * 分类对象管理器
	 */
	private static IClassInfoMgr m_oClassInfoMgr = null;
	
	/**
	 * Static and filled lazily, so it is shared by all instances.
	 */
	private static GroupMgr m_oGroupMgr = null;
	
	
	/**
	 * The buffer belongs to each instance and is created by its constructor.
	 */
	private StringBuffer m_sbNewUserInfos=null;
	
	/**
	 * 构造器
	 * 
	 */
	public ClassInfoToGroupCreator() {
		m_sbNewUserInfos = new StringBuffer();
	}
	
	/**
	 * 获得新创建的用户的信息
	 * @return
	 */
	public String getNewUserInfos(){
		// Returns every line appended since construction, one per newly created user, each ending
		// in a newline.
		return m_sbNewUserInfos.toString();
	}
	
	/**
	 * 在本方法前确定oGroup是和oRootClass在一个层级上
	 * @param oRootClass
	 * @param oGroup
	 * @param nLevel
	 * @throws WCMException 
	 * 
	 */
	public void createGroups(ClassInfo oRootClass, Group oGroup, int nLevel) throws WCMException {
		// nLevel is passed on as the depth limit, and the root class itself gets no group of its
		// own.
		if(oRootClass == null || oGroup == null) return;
		User oCurUser = ContextHelper.getLoginUser();
		ClassInfos oChildClasses = getClassInfoMgr().queryChildren(oCurUser, oRootClass, null);
		int nCount = oChildClasses.size();
		for(int i=0; i<nCount; i++){
			ClassInfo oClass = (ClassInfo) oChildClasses.getAt(i);
			if(oClass == null) continue;
			
			createGroups(oClass, oGroup, 1, nLevel);
		}
	}

	/**
	 * 
	 * @param oRootClass
	 * @param oParentGroup
	 * @param nCurLevel
	 * @param nDepth 生成多少层（0-全部）
	 * @throws WCMException 
	 * 
	 */
	private void createGroups(ClassInfo oRootClass, Group oParentGroup, int nCurLevel , int nDepth) throws WCMException {
		if(oRootClass == null || oParentGroup == null) return;
		User oCurUser = ContextHelper.getLoginUser();
		//生成指定分类指定的目录
		Group oRootGroup = createGroup(oParentGroup, oRootClass.getName(), oCurUser);
		
		//在新建用户组下新建“具体信息人员”
		createUser(oCurUser, oRootClass.getName(), oRootGroup);
		
		//在新建用户组下新建“负责人”
		User oManager = createUser(oCurUser, oRootClass.getName() + I18NMessage.get(ClassInfoToGroupCreator.class, "ClassInfoToGroupCreator.label2", "_负责人"), oRootGroup);
		
		//将“负责人”设置为用户组的负责人
		GroupMgr om = (GroupMgr) DreamFactory.createObjectById("GroupMgr");
		// The status is changed around setGroupManager and then set back to 20, the value
		// createUser gives new users.
		oManager.setStatus(30);
		oManager.save();
		om.setGroupManager(oManager, oRootGroup, true);
		oManager.setStatus(20);
		oManager.save();
		
		// Only groups below the first level get the reviewer and handler users.
		if(nCurLevel > 1){
			//在新建用户组下新建“审查员、处理员”
			createUser(oCurUser, oRootClass.getName() + I18NMessage.get(ClassInfoToGroupCreator.class, "ClassInfoToGroupCreator.label3", "_审查员"), oRootGroup);
			createUser(oCurUser, oRootClass.getName() + I18NMessage.get(ClassInfoToGroupCreator.class, "ClassInfoToGroupCreator.label4", "_处理员"), oRootGroup);
		}
		
		//创建管理权的角色
		createMgrRoleOnGroup(oRootGroup);
		
		// Example: with nDepth 2, level 1 recurses and level 2 stops because 3 > 2. With 0 there
		// is no limit, and a negative value stops after level 1.
		if(nDepth != 0 && (nCurLevel + 1) > nDepth ) return; 
		
		ClassInfos oChildClasses = getClassInfoMgr().queryChildren(oCurUser, oRootClass, null);
		int nCount = oChildClasses.size();
		for(int i=0; i<nCount; i++){
			ClassInfo oClass = (ClassInfo) oChildClasses.getAt(i);
			if(oClass == null) continue;
			
			createGroups(oClass, oRootGroup, nCurLevel + 1, nDepth);
		}
	}

	
	private void createMgrRoleOnGroup(Group oRootGroup) throws WCMException {
		String sRoleName = oRootGroup.getName() + "_" + ROLENAME_SFX_MGR;	//部门管理者{根角色}
		Group pParent = oRootGroup.getParent();
		while(pParent != null && pParent.getParentId() > 0){
			sRoleName = pParent.getName() + "_" + sRoleName;
			pParent = pParent.getParent();
		}
		
		RoleMgr oRoleMgr = (RoleMgr) DreamFactory.createObjectById("RoleMgr");
		Role oRole = new Role();
		oRole.setName(sRoleName);	//与ClassInfoToChannelHelper中按角色名查找角色的规则一致，后面为其配置权限时再次使用
		oRole.setRoleRange(1);
		oRole.setAttribute("govinfo", "1");
		oRoleMgr.save(oRole);
		
		// Adds every direct member of each ancestor to the new role, stopping at the ancestor
		// whose ParentId is 0; members of the new group itself are not added.
		pParent = oRootGroup.getParent();
		while(pParent != null && pParent.getParentId() > 0){
			Users oUsers = pParent.getUsers(null);
			int nCount = oUsers.size();
			for(int i=0; i<nCount; i++){
				User oUser = (User) oUsers.getAt(i);
				if(oUser == null) continue;
				
				oRoleMgr.addUser(oRole, -1, oUser);
			}
			
			pParent = pParent.getParent();
		}
		
	}

	/**
	 * 取得oGroup所属的顶级用户组（非组织机构）
	 * @param oGroup
	 * @return
	 * @throws WCMException 
	 */
	private Group getRootGroup(Group oGroup) throws WCMException {
		// Climbs until a group has no parent or its parent carries the localized organization
		// label, and returns the group just below that point.
		Group pParent = null;
		while(oGroup != null){
			pParent = oGroup.getParent();
			if(pParent == null) return oGroup;
			if(I18NMessage.get(ClassInfoToGroupCreator.class, "ClassInfoToGroupCreator.label5", "组织机构").equals(pParent.getName()))
				return oGroup;
			oGroup = pParent;
		}
		return oGroup;
	}

	/**
	 * 
	 * @param oCurUser
	 * @param sName
	 * @param oRootGroup 将要归属的用户组
	 * @return
	 * @throws WCMException 
	 */
	private User createUser(User oCurUser, String sName, Group oRootGroup) 
			throws WCMException {
		//用户名不能重复，如果有重名的，就需要在前面加上用户组的名字sGroupName
		Group oRootGroupNotDept = getRootGroup(oRootGroup);	//取得所属的顶层用户组
		
		// If the name is taken it is prefixed with the top group's name, so "Tech" under top group
		// "Dept" becomes "Dept_Tech"; if that name is also taken, the existing user is reused.
		User oUser = User.findByName(sName);	//探测用户是否存在
		if(oUser != null){
			sName = oRootGroupNotDept.getName() + "_" + sName;
			oUser = User.findByName(sName);
		}
		if(oUser == null){
			oUser = User.createNewInstance();
		
			oUser.setName(sName);
		
			//8位随机数字密码
			String sPassword = String.format("%08d", new SecureRandom().nextInt(100000000));
			oUser.setPassword(sPassword);
			oUser.setNickName(sName);
			oUser.setStatus(20);
			
			oUser.setAttribute("govinfo", "1");	//公信用户
			
			oUser.save(oCurUser);
			
			// Only newly created users are recorded, with their password in plain text.
			m_sbNewUserInfos.append(I18NMessage.get(ClassInfoToGroupCreator.class, "ClassInfoToGroupCreator.label6", "用户名/密码：")+sName+"/"+sPassword);
			m_sbNewUserInfos.append('\n');
		}else{
			if(oRootGroup != null){
				int nIdx = oUser.getGroups().indexOf(oRootGroup);
				// An existing user who is already in the target group is returned without being
				// added again.
				if(nIdx >= 0) return oUser;
			}
		}
		// New users, and existing users not yet in the group, join it here.
		if(oRootGroup != null) getGroupMgr().addUser(oUser, oRootGroup);
		return oUser;
	}

	private Group createGroup(Group oParentGroup, String sName, User oCurUser) 
			throws WCMException {
		//先检查该组织结构是不是存在了？
		WCMFilter ofilter = new WCMFilter(
				"", "ParentId=? and GName=?", "");
		ofilter.addSearchValues(oParentGroup.getId());
		ofilter.addSearchValues(sName);
		ofilter.setMaxRowNumber(1);
		Groups oChildGroups = Groups.openWCMObjs(null, ofilter);
		// Returns the first group that already has this name under the parent.
		if(!oChildGroups.isEmpty()){
			return (Group) oChildGroups.getAt(0);
		}
		
		Group oChildGroup = Group.createNewInstance();
		oChildGroup.setParent(oParentGroup == null ? 0 : oParentGroup.getId());
		oChildGroup.setName(sName);
		oChildGroup.setDesc(sName);
		oChildGroup.setCrUser(oCurUser);
		oChildGroup.setAttribute("govinfo", "1");	//公信用户
		oChildGroup.save(oCurUser);
		
		return oChildGroup;
	}

	private IClassInfoMgr getClassInfoMgr() {
		if(m_oClassInfoMgr == null){
			m_oClassInfoMgr = (IClassInfoMgr) DreamFactory.createObjectById("IClassInfoMgr");
		}
		return m_oClassInfoMgr;
	}
	
	private GroupMgr getGroupMgr(){
		if(m_oGroupMgr == null){
			m_oGroupMgr = (GroupMgr) DreamFactory.createObjectById("GroupMgr");
		}
		return m_oGroupMgr;
	}

}
