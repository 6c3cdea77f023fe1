/*
 * Manages the link records between groups and roles. It can add or remove one group-role link,
 * list the groups of a role or the roles of a group through EXISTS subqueries on the WCMGrpRole
 * table, and replace the whole group set of a role. Every query and write runs as the user from
 * ContextHelper.getLoginUser(). addGroup and removeGroup both look up the existing link through
 * getGroupRole first, so a duplicate add or a missing link returns false instead of an error.
 * setGroups uses getGroups, addGroup and removeGroup to bring the stored set in line with a
 * requested one.
 */
package com.calbedor.cms.auth.domain;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.GroupRole;
import com.calbedor.cms.auth.persistent.GroupRoles;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.Roles;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

/**将Role分配到Group */
public class GroupRoleMgr {
	 /**将指定的Role加入到Group中去
     * @param group 要向其中加入角色的Group对象
     * @param role role;
     * @exception  WCMException 执行中出错
     */
    public boolean addGroup(Group group,Role role) throws WCMException{
        //1.检查入口参数有效性
        if (group==null||!group.isValidInstance())
            throw new WCMException("要加入角色的组织对象无效");
        if(ContextHelper.getLoginUser()==null||!ContextHelper.getLoginUser().isValidInstance())
            throw new WCMException(10,I18NMessage.get(GroupRoleMgr.class,"GroupRoleMgr.label2","执行添加操作的用户对象无效"));        
        if(role==null||!role.isValidInstance())
            throw new WCMException(10,I18NMessage.get(GroupRoleMgr.class,"GroupRoleMgr.label3","指定的角色无效!"));        
        
        //2.开始真正向组织中添加角色
        try{
             // A link that already exists gives false, not an exception, so setGroups and other
             // callers can treat it as a no-op.
             if (getGroupRole(group,role)!=null) return false;//已存在，则不能再加入
             
             GroupRole groupRole=GroupRole.createNewInstance();
             groupRole.setRoleId(role.getId());
             groupRole.setGroupId(group.getId());
             // The same login user is recorded as creator and is passed to insert.
             groupRole.setCrUser(ContextHelper.getLoginUser());
             groupRole.insert(ContextHelper.getLoginUser());
            return true;
        }catch(Exception ex){
            // Any failure inside the try, including one from the getGroupRole lookup, is wrapped
            // with code 0, while the argument checks above use code 10.
            throw new WCMException(0,I18NMessage.get(GroupRoleMgr.class,"GroupRoleMgr.label4","添加指定用户到角色时出错!"),ex);
        }
    }

	private GroupRole getGroupRole(Group group, Role role) throws WCMException {
		// The ids are written into the condition text, e.g. group 5 and role 3 give "GroupId=5 AND
		// RoleId=3".
		WCMFilter filter=new WCMFilter("WCMGRPROLE", "GroupId="+group.getId()+" AND RoleId="+role.getId(), "","" ,1);
        GroupRoles roles=GroupRoles.openWCMObjs(ContextHelper.getLoginUser(),filter);
        // Only the first matching row is used; null means the group and role are not linked.
        return roles.isEmpty()?null:(GroupRole)roles.getAt(0);
	}
	/** 将指定的组织从角色中删除
     * @param group 执行删除数据的组织对象
     * @param role 角色对象
     * @exception  WCMException 执行中出错
     */
    public boolean removeGroup(Group group,Role role) throws WCMException{
        //1.检查入口参数有效性
        if (group==null||!group.isValidInstance())
            throw new WCMException(10,I18NMessage.get(GroupRoleMgr.class,"GroupRoleMgr.label5","要从角色中删除的组织对象无效（GroupRoleMgr.removeUser）"));
        if (ContextHelper.getLoginUser()==null||!ContextHelper.getLoginUser().isValidInstance())
            throw new WCMException(10,I18NMessage.get(GroupRoleMgr.class,"GroupRoleMgr.label6","执行删除操作的用户无效（GroupRoleMgr.removeUser）"));
        if(role==null||!role.isValidInstance())
            throw new WCMException(10,I18NMessage.get(GroupRoleMgr.class,"GroupRoleMgr.label3","指定的角色无效!"));        
        
        //2.开始真正从角色中删除组织
        try{
             GroupRole groupRole=getGroupRole(group,role);
             // A link that does not exist gives false rather than an error.
             if (groupRole==null) return false;
             groupRole.delete(ContextHelper.getLoginUser());
            return true;
        }catch(Exception ex){
            throw new WCMException(0,I18NMessage.get(GroupRoleMgr.class,"GroupRoleMgr.label7","从角色中删除指定用户时失败"),ex);
        }
    }
    
    /**
     * 取得与本角色相关的组织
     * @param role 角色对象
     * @param groupFilter 过滤条件
     * @return Groups 组织的集合
     * @throws WCMException 取值出错
     */
    public Groups getGroups(Role role,WCMFilter groupFilter) throws WCMException {
        // Only null is rejected here, while addGroup and removeGroup also require isValidInstance.
        if (role == null) {
            throw new WCMException("无效的角色对象,无法获取该角色的所属组织!");
        }
        // The role id is bound to the ? through addSearchValues, and the caller's groupFilter is
        // merged in to narrow the result; setGroups passes null for it.
        WCMFilter filter = new WCMFilter(null,
                "exists(select RoleId FROM WCMGrpRole WHERE WCMGrpRole.GroupId=WCMGroup.GroupId AND RoleId=?)", null);
        filter.addSearchValues(role.getId());
        filter.mergeWith(groupFilter);
        return Groups.openWCMObjs(ContextHelper.getLoginUser(), filter);
    }
    
    /**
     * 取得与本组织相关的角色
     * @param group 组织对象
     * @param roleFilter 过滤条件
     * @return Roles 角色的集合
     * @throws WCMException 取值出错
     */
    public Roles getRoles(Group group,WCMFilter roleFilter) throws WCMException {
        if (group == null) {
            throw new WCMException("无效的组织对象,无法获取属于该组织的角色!");
        }
        // Unlike getGroups, the group id is concatenated straight into the subquery text instead
        // of being bound as a search value.
        WCMFilter filter = new WCMFilter("",
                "EXISTS(SELECT GroupId FROM WCMGrpRole WHERE WCMGrpRole.RoleId=WCMRole.RoleId AND GroupId="
                + group.getId() + ")", "", "RoleId");
        filter.mergeWith(roleFilter);
        return Roles.openWCMObjs(ContextHelper.getLoginUser(), filter);
    }
    
    /**
     * 设置角色-组织对应
     * @param role
     * @param groups 要设置的组织集合
     * @throws WCMException
     */
    public void setGroups(Role role, Groups groups) throws WCMException {
        // existGroups serves as a worklist: each requested group found in it is taken out, each
        // one not found is added, and whatever remains afterwards is unlinked. Example: existing
        // {1,2} and requested {2,3} add 3, take 2 out of the list, and leave {1} to be removed.
        Groups existGroups = getGroups(role,null);
        int size = groups.size();
        for (int i = 0; i<size; i++){
            Group _group = (Group)groups.getAt(i);
            if (_group == null){
                continue;
            }
            int index = existGroups.indexOf(_group.getId());//如果传入的组织在角色已有的组织中,则从现有组中移去
            if (index < 0) {
                addGroup(_group,role);
            }else{
                // Taking the group out of the in-memory list keeps it from being unlinked by the
                // second loop.
                existGroups.remove(_group.getId(),false);
            }
        }
        // The size is read after the first loop, so it counts only the groups that were not
        // requested.
        int currSize = existGroups.size();
        for (int j = 0; j<currSize ; j++){
            Group _group = (Group)existGroups.getAt(j);
            if (_group == null){
                continue;
            }
            this.removeGroup(_group,role);
        }
    }
}
