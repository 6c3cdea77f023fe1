/*
 * Exposes role-management operations to the AJAX service layer. Each public method reads named
 * parameters from a MethodContext, checks the logged-in user's rights, loads the users, roles and
 * groups named by ID strings, and hands the change or query to RoleMgr, GroupRoleMgr, GroupMgr or
 * UserMgr. Most rights checks follow one pattern: a security admin passes, and anyone else must be
 * a role manager or, for per-user role edits, a manager of that user. Role type -1 marks system
 * roles, which are bound per site, and type 0 marks special roles, which are stored under site -1.
 * The class keeps no fields, and managers are looked up from the factory on each call.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.GroupMgr;
import com.calbedor.cms.auth.domain.GroupRoleMgr;
import com.calbedor.cms.auth.domain.RoleMgr;
import com.calbedor.cms.auth.domain.UserMgr;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.RoleUser;
import com.calbedor.cms.auth.persistent.RoleUsers;
import com.calbedor.cms.auth.persistent.Roles;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 角色相关Provider
 *
 */
public class RoleServiceProvider implements IGlueServiceProvider {

    public void delete(MethodContext context) throws Throwable {
    }

    public Object findById(MethodContext context) throws Throwable {
        return null;
    }

    public Object findByIds(MethodContext context) throws Throwable {
        return null;
    }

    public Object query(MethodContext context) throws Throwable {
        return null;
    }

    /**
     * 将指定用户加入/移除到指定角色中(给用户分配角色).
     * <p>
     *
     * @param context
     * <p>
     * <dl>
     * <dt>TRS参数</dt>
     * <dd>UserId:用户ID</dd>
     * <dd>CurrRoleIds:角色ID字符串，ID之间以逗号隔开</dd>
     * </dl>
     * @throws Throwable
     */
    public void saveRoles(MethodContext context) throws Throwable {
        // The rights check runs before any parameter is read, so a caller who is neither security
        // admin nor role manager is rejected even when the request is malformed.
        User loginUser = (User) ContextHelper.getLoginUser();
        if ((!loginUser.isSecurityAdmin())
                && (!getRoleMgr().isRoleManagers(loginUser)))
            throw new WCMException("只有系统管理员或角色管理员能修改用户的角色");
        // A missing UserId defaults to 0, which the check below rejects.
        int userId = context.getValue("UserId", 0);
        String roleIds = context.getValue("CurrRoleIds");
        // 首先根据ID字符串构造对象列表
        Roles CurrRoles = Roles.findByIds(loginUser, roleIds);
        Object CurrownForm = null;

        if (userId <= 0)
            throw new WCMException(I18NMessage.get(GroupServiceProvider.class, "UserServiceProvider.label8",
                    "获取的用户ID不正确！"));

        // 根据当前用户的id获取要修改角色的用户
        User owner = User.findById(userId);
        // 用户不存在，则抛出异常
        if (owner == null)
            throw new WCMException(I18NMessage.get(GroupServiceProvider.class, "UserServiceProvider.label4",
                    "没有找到ID为[")
                    + userId
                    + "]"
                    + I18NMessage.get(GroupServiceProvider.class, "UserServiceProvider.label3", "的用户！"));

        // These are the roles the user holds now; the two loops below diff them against the
        // requested set.
        Roles roles = owner.getRoles();
        /*
         * 用户现有角色的编辑： a) 新角色中有而现有角色中没有的，添加该角色 b)
         * 现有角色中有而新角色中没有的，移除该角色
         */
        RoleMgr mgr = new RoleMgr();
        // Adds only the requested roles the user lacks. For example, with current roles {1,2} and
        // requested {2,3}, role 3 is added here, role 1 is removed by the next loop, and role 2 is
        // left as it is.
        for (int i = 0; i < CurrRoles.size(); i++)
            if (roles.indexOf(CurrRoles.getAt(i)) < 0)
                mgr.addUser(owner, (Role) CurrRoles.getAt(i));

        // Removes every current role that is not in the requested set. An empty CurrRoleIds
        // therefore strips all of the user's roles.
        for (int i = 0; i < roles.size(); i++)
            if (CurrRoles.indexOf(roles.getAt(i)) < 0)
                mgr.removeUser(owner, (Role) roles.getAt(i));
    }

    /**
     * Handles both create and edit. An ObjectId of 0 or less creates a role, and any other value
     * edits the stored role. Returns the role's ID.
     */
    public int save(MethodContext context) throws Throwable {
        //获得角色信息，这样就可以保存编辑以及新建有一个接口实现了
        int objectId = context.getObjectId();
        // For a new role, the type and range come from the request and default to 0.
        int roletype = context.getValue("RoleType", 0); //从前台获得角色类型，如果不设置说明不是系统默认的角色
        int range = context.getValue("Range", 0); //设置范围标识，默认为0
        String groupIds=context.getValue("GroupIds");
        User loginUser = (User) ContextHelper.getLoginUser();
       
        Role role;
        //据Id判断是新建还是编辑
        if (objectId <= 0) {
            role = Role.createNewInstance();
        } else {
            //重新获得当前角色的角色类型以及角色范围是为了防止人为的环境伪造
            role = Role.findById(objectId);
            // For an edit, the stored type and range replace the request values, so the rights
            // check below judges the role as it really is.
            roletype = role.getRoleType();
            range = role.getRoleRange();
        }
        //首先检查是否有权限去创建或修改角色
        validateRight(loginUser, roletype, range);
        //验证用户是否有权限创建组织角色
        validateRight(loginUser, groupIds);

        // Copies the request's properties onto the role, skipping ObjectId so the request cannot
        // change which record is saved.
        role = (Role) WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, context, role, new String[]{
                "ObjectId"});

        // Checked after the copy and before save, so a request that alters RoleType fails without
        // persisting anything.
        if (role.isChangeProperty("RoleType")) 
            throw new WCMException("不能修改角色的类型");
        
        // For a new role, this save is what assigns the ID returned at the end.
        role.save(loginUser);

        // 角色类型与范围均为0时，还需要绑定指定的组织
        if(roletype==0&&range==0){
        	// Binding runs only for type 0 and range 0. For example, a role saved with range 2
        	// keeps no group binding, even if GroupIds was sent.
        	GroupRoleMgr mgr=getGroupRoleMgr();
        	mgr.setGroups(role,Groups.findByIds(loginUser, groupIds));
        }

        return role.getId();
    }

    /**
     * 验证用户是否有权限创建组织角色
     * 
     * @param user
     *            当前当前操作的用户
     * @param groupIds
     *            组织ID列表，以逗号分隔
     * @throws WCMException
     *             当组织ID列表中的组织不是该组的组管理员时抛出
     */
    private void validateRight(User user, String groupIds)
            throws WCMException {
    	//未指定组织时无需校验
    	if(CMyString.isEmpty(groupIds))
    		return;
    	//系统管理员可以绑定所有组织
    	if(user.isSecurityAdmin())
    		return;
        // Each group listed in groupIds must be one the user administers; a missing group yields a
        // null entry and is skipped.
        GroupMgr gm=getGroupMgr();
        Groups g=Groups.findByIds(ContextHelper.getLoginUser(), groupIds);
        int len=g.size();
        for(int i=0;i<len;i++){
        	Group _g=(Group)g.getAt(i);
        	if(_g==null)
        		continue;
        	// The first group the user does not administer aborts the request. Because save calls
        	// this before role.save, no role is written.
        	if(!gm.isAdministrator(_g,user,true))//判断是否有组管理员的权限
	  		    throw new WCMException("不能在非组管理员的组织上创建角色");
        }
    }

    /**
     * 验证用户的操作权限，控制角色的创建与修改：角色类型为-1或角色范围为-1、1时仅系统管理员可以操作，
     * 其余角色需系统管理员或角色管理员
     * 
     * @param loginUser
     *            当前操作的用户
     * @param roleType
     *            角色类型 -1.为系统默认的角色
     * @param range
     *            角色范围
     * @throws WCMException
     */
    private void validateRight(User loginUser, int roleType, int range)
            throws WCMException {
        // The order matters: the admin bypass comes first, then the reserved kinds, then the
        // role-manager test.
        if (loginUser.isSecurityAdmin()) // 系统管理员可以不受限制操作各种角色
            return;
        // These kinds are reserved for security admins even when the caller is a role manager. For
        // example, a role manager saving a role with range 1 gets this exception.
        if (roleType == -1 || range == -1
                || range == 1)
            throw new WCMException("仅有系统管理员可以创建系统级角色或对所有组织可能的角色");
        // Every other type and range combination needs a role manager.
        RoleMgr mgr = getRoleMgr();
        if (!mgr.isRoleManagers(loginUser))
            throw new WCMException("仅有系统管理员或角色管理员可以创建特定角色");
    }

    /**
     * 获取当前用户所在组织+自己可以得知的角色
     * 
     * @param context
     *            TRS参数
     *            <p>
     *            <dl>
     *            <dt>TRS参数</dt>
     *            <dd>RoleType:需要获取的角色的类型 如果为空那么获取的是全部角色</dd>
     *            <dd>Viewable:需要获取的角色是否得知角色 如果为空表示得知与非得知的角色都要</dd>
     *            <dd>IncludeEveryone：是否包含everyone这个角色</dd>
     *            </dl>
     * @return 符合条件的角色对象
     * @throws Throwable
     */
    public Roles getRolesForCurrUser(MethodContext context) throws Throwable {
        User loginUser = (User) ContextHelper.getLoginUser();
        String roletype = context.getValue("RoleType");
        String viewable = context.getValue("Viewable");
        boolean includeEveryone = context.getValue("IncludeEveryone", false);
        // The condition is built piece by piece. Placeholders are added only for parameters that
        // were supplied.
        String condition = "";
        //构建wcmfilter的条件

        if (!CMyString.isEmpty(roletype)) {
            condition += "RoleType=?";
        }
        if (!CMyString.isEmpty(viewable)) {
            // The joiner is added only when RoleType came first. With both supplied, the condition
            // becomes "RoleType=? and Viewable=?".
            if (condition != "")
                condition += " and ";
            condition += "Viewable=?";
        }

        // With neither parameter, the filter carries an empty condition and adds no constraint.
        WCMFilter filter = new WCMFilter("", condition, "");
        //构建wcmfilter的条件值
        //此处的值的顺序是和条件中预定义的?对应的，所以会有顺序

        if (!CMyString.isEmpty(roletype)) {
            // Values must be added in the same order as the placeholders above. A non-numeric
            // value makes Integer.parseInt throw NumberFormatException.
            filter.addSearchValues(Integer.parseInt(roletype));
        }
        if (!CMyString.isEmpty(viewable)) {
            filter.addSearchValues(Integer.parseInt(viewable));
        }
        WCMFilter extraWCMFilter = context.getExtraWCMFilter();
        // Merging into the request's extra filter keeps any caller-supplied constraints alongside
        // RoleType and Viewable.
        extraWCMFilter.mergeWith(filter);
        return getRoleMgr().getRolesForUser(loginUser, extraWCMFilter, includeEveryone);
    }

    /**
     * 获取指定用户所在站点的角色信息，按站点ID分组.
     * <p>
     *
     * @param context
     *            TRS参数 <br>
     *            参数为用户ID: UserId
     **/
    public Map getSiteRoleUsersInfo(MethodContext context)
            throws WCMException {
        // A missing UserId defaults to 0 and is looked up like any other ID.
        int userid = context.getValue("UserId", 0);
        User user = User.findById(userid);
        if (user == null)
            throw new WCMException("指定的用户[UserId" + userid + "]不存在");

        // 获取指定到了站点上的用户所拥有的全部角色，包括脏数据
        RoleUsers fullyList = getRoleMgr().getRoleUsers(user, null);

        // Maps Integer site ID to a List of RoleUser. A site gets a key only if it has at least
        // one clean entry.
        Map result = new HashMap();
        // 将数据按SiteId分组，并过滤掉脏数据
        int roleusersSize = fullyList.size();
        for (int i = 0; i < roleusersSize; i++) {
            RoleUser ru = (RoleUser) fullyList.getAt(i);
            if (ru != null) {
                // For example, clean entries at sites -1 and 5 produce two keys, each with its own
                // list.
                Integer key = new Integer(ru.getSiteId());
                // isDirtyData loads the Role once for each RoleUser.
                if (!isDirtyData(ru)) {
                    List l = (List) result.get(key);
                    if (l == null) {
                        l = new ArrayList();
                        result.put(key, l);
                    }
                    l.add(ru);
                }
            }
        }

        return result;
    }

    /**
     * 判断是否为脏数据:<br>
     * 1、系统角色不给特定站点用 <br>
     * 2、特定角色不给系统用
     *
     * @param ru
     * @return 如果roleuser为脏数据返回true
     * @exception WCMException
     */
    private boolean isDirtyData(RoleUser ru) throws WCMException {
        // A null entry, or one whose role no longer exists, counts as dirty, so it is dropped from
        // the grouped result.
        if (ru == null)
            return true;
        Role role = Role.findById(ru.getRoleId());
        if (role == null)
            return true;

        int siteId = ru.getSiteId();

        // A system role at site -1 is dirty, and a non-system role at site 0 is dirty. For
        // example, a system role at site 5 or site 0 is kept, and a special role at site -1 is
        // kept.
        return (role.isSystemRole() && (siteId == -1))
                || (!role.isSystemRole() && (siteId == 0));
    }

    /**
     * 保存指定的角色所包含的用户. <br>
     * 保存系统角色时，可以指定站点ID，保存特定角色时，忽略站点ID。
     * <p>
     *
     * @param context
     *            TRS参数 <br>
     *            1.角色ID: RoleId <br>
     *            2.站点ID: SiteId <br>
     *            3.用户ID: UserIds
     **/
    public void saveRoleUsers(MethodContext context) throws Throwable {
        // Type -1 goes to the system-role path. Any other type goes to the special-role path,
        // which then rejects anything but type 0.
        int roleId = context.getValue("RoleId", 0);
        Role role = Role.findById(roleId);
        if (role == null)
            throw new WCMException("指定的角色[RoleId" + roleId + "]没有找到");
        if (role.getRoleType() == -1)
            saveUsersOfSystemRoleOnSite(context);
        else
            saveUsersOfSpecialRole(context);
    }

    /**
     * 保存指定系统角色所包含的用户: <br>
     * 只用来保存系统角色拥有的用户并且不能用作特定角色
     * <p>
     * @param context
     * TRS参数：
     * <dl>
     *                                                       <dd>UserIds:用户ID，用户ID之间以","分隔</dd>
     *                                                       <dd>RoleId:角色Id</dd>
     *                                                       <dd>SiteId:站点ID</dd>
     *                                                       </dl>
     * @throws Throwable
     */
    public void saveUsersOfSystemRoleOnSite(MethodContext context) throws Throwable {
        User loginUser = (User) ContextHelper.getLoginUser();
        // SiteId defaults to 0 when absent.
        int SiteId = context.getValue("SiteId", 0);
        int RoleId = context.getValue("RoleId", 0);
        Role role = Role.findById(RoleId);
        if (role == null)
            throw new WCMException("指定的角色[RoleId" + RoleId + "]没有找到");
        // The method is public, so the type is checked here as well as in saveRoleUsers.
        if (role.getRoleType() != -1)
            throw new WCMException("非系统级角色[RoleId" + RoleId + "]不能使用该接口");
        RoleMgr mgr = getRoleMgr();
        if ((!loginUser.isSecurityAdmin())
                && (!mgr.isRoleManagers(loginUser)))
            throw new WCMException("只有系统管理员或角色管理员能给系统级角色添加用户");
        String userIds = context.getValue("UserIds");
        // Binds the given users to this role at the given site.
        mgr.setRoleUsers(role, SiteId, Users.findByIds(ContextHelper.getLoginUser(), userIds));
    }

    /**
     * 保存指定特定角色所包含的用户
     * <p>
     * @param context
     *                                        TRS参数
     *                                        <dl>
     *                                        <dt>TRS参数</dt>
     *                                        <dd>UserIds:用户ID，用户ID之间以","分隔</dd>
     *                                        <dd>RoleId:角色Id</dd>
     *                                        </dl>
     * @throws Throwable
     */
    public void saveUsersOfSpecialRole(MethodContext context) throws Throwable {
        User loginUser = (User) ContextHelper.getLoginUser();
        int RoleId = context.getValue("RoleId", 0);
        Role role = Role.findById(RoleId);
        if (role == null)
            throw new WCMException("指定的角色[RoleId" + RoleId + "]没有找到");
        // Only type 0 is accepted, so a type other than -1 or 0 that reaches here through
        // saveRoleUsers is rejected.
        if (role.getRoleType() != 0)
            throw new WCMException("非特定角色[RoleId" + RoleId + "]不能使用该接口");
        String userIds = context.getValue("UserIds");
        Users users = Users.findByIds(ContextHelper.getLoginUser(), userIds);
        RoleMgr mgr = getRoleMgr();
        if ((!loginUser.isSecurityAdmin())
                && (!mgr.isRoleManagers(loginUser)))
            throw new WCMException("只有系统管理员或角色管理员能给特定角色添加用户");
        // Special roles are always bound under site -1, matching isDirtyData, where a non-system
        // role at site 0 counts as dirty.
        mgr.setRoleUsers(role, -1, users);
    }

    /**
     * 删除指定角色中的用户
     * <p>
     * @param context
     * TRS参数
     *                                       <dl>
     *                                       <dd>UserIds:用户ID，用户ID之间以","分隔</dd>
     *                                       <dd>RoleId:角色Id</dd>
     *                                       <dd>SiteId:站点ID</dd>
     *                                       </dl>
     * @throws Throwable
     */
    public void removeUsersFromCurrRole(MethodContext context)
            throws Throwable {
        User loginUser = (User) ContextHelper.getLoginUser();
        int RoleId = context.getValue("RoleId", 0);
        Role role = Role.findById(RoleId);
        // SiteId defaults to 0 and selects which site's binding is removed for each user.
        int SiteId = context.getValue("SiteId", 0);
        if (role == null)
            throw new WCMException("指定的角色[RoleId" + RoleId + "]没有找到");
        String userIds = context.getValue("UserIds");
        Users users = Users.findByIds(ContextHelper
                .getLoginUser(), userIds);
        if (users == null)
            throw new WCMException("没有找到要删除的用户");
        RoleMgr mgr = getRoleMgr();
        if ((!loginUser.isSecurityAdmin())
                && (!mgr.isRoleManagers(loginUser)))
            throw new WCMException("只有系统管理员或角色管理员能删除用户");
        // Users are removed one at a time, all from the same role and site.
        int uSize = users.size();
        for (int i = 0; i < uSize; i++)
            mgr.removeUser(role, SiteId, (User) users.getAt(i));
    }

    /***************************************************************************
     * 获取指定用户拥有的系统角色
     * <p>
     * @param context
     *                                       TRS参数 <br>
     *                                       1.SiteId：站点Id
     *                                       2.UserId：用户Id
     *
     * @return 用户拥有的角色列表
     **************************************************************************/
    public Roles getSystemRolesOfUser(MethodContext context) throws Throwable {
        int siteId = context.getValue("SiteId", 0);
        int userId = context.getValue("UserId", 0);
        User user = User.findById(userId);
        if (user == null)
            throw new WCMException("指定的用户[UserId=" + userId + "]没有找到");
        // The request's extra filter is passed through unchanged, so the caller can narrow the
        // result.
        WCMFilter filter = context.getExtraWCMFilter();
        return getRoleMgr().getSystemRolesOfUser(user, siteId, filter);
    }

    /***************************************************************************
     * 设定某用户拥有的系统角色
     * <p>
     * @param context
     *                                         TRS参数 <br>
     *                                         1.SiteId：站点Id <br>
     *                                         2.UserId：用户Id <br>
     *                                         3.RoleIds:角色Id，以","分隔
     **************************************************************************/
    public void saveSystemRolesOfUser(MethodContext context) throws Throwable {
        User loginUser = (User) ContextHelper.getLoginUser();
        int siteId = context.getValue("SiteId", 0);
        int userId = context.getValue("UserId", 0);
        String roleIds = context.getValue("RoleIds");
        User user = User.findById(userId);
        if (user == null)
            throw new WCMException("指定的用户[UserId=" + userId + "]没有找到！");
        // Security admins skip the whole block below and may set any roles.
        RoleMgr mgr = getRoleMgr();
        // 判断是否可以修改或添加用户系统角色信息的权限
        if (!loginUser.isSecurityAdmin()) {
            // 判断是否是该用户的组织用户管理员
            if (getUserMgr().isManagerOfUser(user)) {
                // 取出当前用户管理员可以用来添加用户的角色集合
                Roles roles = mgr.getRolesForUser(loginUser, null);
                // Each requested role must be either available to the login user or already held
                // by the target user at this site. For example, a role the manager cannot assign
                // but the user already holds there may stay, while a new, unavailable role throws.
                int[] roleId = CMyString.splitToInt(roleIds, ",");
                for (int i = 0; i < roleId.length; i++) {
                    // 如果该角色在环境中或者用户原有角色中，可以修改。否则抛出异常
                    String condition2 = "userid=" + user.getId() + " and "
                            + "roleid=" + roleId[i] + " and " + "siteid=" + siteId;
                    // Looks up existing RoleUser rows for this user, role and site.
                    RoleUsers roleusers = RoleUsers.openWCMObjs(null,
                            new WCMFilter("", condition2, ""));
                    // A null query result does not raise here; only an empty result combined with
                    // an unavailable role does.
                    if (roles.indexOf(roleId[i]) < 0
                            && roleusers != null && roleusers.size() == 0) {
                        throw new WCMException(
                                "您没有向角色[RoleId=" + roleId[i] + "]中添加用户的权限！");
                    }
                }
            } else {
                throw new WCMException(
                        "您不是当前用户的组管理员，没有修改该用户角色信息的权限！");
            }
        }
        // Runs only after every requested ID has passed the check, or when the caller is a
        // security admin.
        mgr.setSystemRolesOfUser(user, siteId, Roles.findByIds(null, roleIds));
    }

    /***************************************************************************
     * 获取指定用户拥有的特定角色
     * <p>
     * @param context
     *                                          TRS参数 <br>
     *                                          1.UserId：用户Id
     *
     * @return 用户拥有的角色列表
     **************************************************************************/
    public Roles getSpecialRolesOfUser(MethodContext context) throws Throwable {
        // A missing UserId defaults to 0.
        int userId = context.getValue("UserId", 0);
        User user = User.findById(userId);
        if (user == null)
            throw new WCMException("指定的用户[UserId=" + userId + "]没有找到");
        WCMFilter filter = context.getExtraWCMFilter();
        return getRoleMgr().getSpecialRolesOfUser(user, filter);
    }

    /***************************************************************************
     * 设定某用户拥有的特定角色
     * <p>
     * @param context
     *                                           TRS参数 <br>
     *                                           1.UserId：用户Id 2.SpecialRoleIds:角色Id，以","分隔
     **************************************************************************/
    public void saveSpecialRolesOfUser(MethodContext context) throws Throwable {
        User loginUser = (User) ContextHelper.getLoginUser();
        int userId = context.getValue("UserId", 0);
        User user = User.findById(userId);
        if (user == null)
            throw new WCMException("指定的用户[UserId=" + userId + "]没有找到");
        String specialRoleIds = context.getValue("SpecialRoleIds");
        RoleMgr mgr = getRoleMgr();
        // 首先判断是否是系统管理员
        if (!loginUser.isSecurityAdmin()) {
            // 判断是否是该用户的组织用户管理员
            if (getUserMgr().isManagerOfUser(user)) {
                // 取出当前用户管理员可以用来添加用户的角色集合
                Roles roles = mgr.getRolesForUser(loginUser, null);
                // Same check as for system roles, except that the existing-binding lookup is fixed
                // to site -1, where special roles are stored.
                int[] roleId = CMyString.splitToInt(specialRoleIds, ",");
                for (int i = 0; i < roleId.length; i++) {
                    // 如果该角色在环境中或者用户原有角色中，可以修改。否则抛出异常
                    String condition2 = "userid=" + user.getId() + " and "
                            + "roleid=" + roleId[i] + " and "
                            + "siteid=-1";
                    RoleUsers roleusers = RoleUsers.openWCMObjs(null,
                            new WCMFilter("", condition2, ""));
                    if (roles.indexOf(roleId[i]) < 0
                            && roleusers != null && roleusers.size() == 0) {
                        throw new WCMException(
                                "您没有向角色[RoleId=" + roleId[i] + "]中添加用户的权限！");
                    }
                }
            } else {
                throw new WCMException(
                        "您不是当前用户的组管理员，没有修改该用户角色信息的权限！");
            }
        }
        // Runs only after all IDs have passed the check, or when the caller is a security admin.
        mgr.setSpecailRolesOfUser(user, Roles.findByIds(null,
                specialRoleIds));
    }

    /**
     * Each call fetches the manager from the factory by ID, and nothing is cached on this
     * provider.
     */
    private RoleMgr getRoleMgr() {
        return (RoleMgr) DreamFactory.createObjectById("RoleMgr");
    }

    private GroupMgr getGroupMgr() {
        return (GroupMgr) DreamFactory.createObjectById("GroupMgr");
    }
    
    private GroupRoleMgr getGroupRoleMgr(){
    	return (GroupRoleMgr) DreamFactory.createObjectById("GroupRoleMgr");
    }

    /**
     * 获取用户管理器
     *
     * @return UserMgr
     */
    private UserMgr getUserMgr() {
        // Same lookup pattern as the other getters.
        return (com.calbedor.cms.auth.domain.UserMgr) DreamFactory
                .createObjectById("UserMgr");
    }
}
