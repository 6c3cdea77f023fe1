/*
 * Exposes user operations to the AJAX glue framework: saving a user, optionally into a group, and
 * listing users by name, by role, by group or by online status. Each operation reads its
 * parameters from the MethodContext, takes the logged-in user from ContextHelper, and checks that
 * user's rights through security-admin status, role-manager or group-admin status, or AuthServer.
 * Lookups and persistence go to managers and services that DreamFactory creates by id on each
 * call. Saving runs in a fixed order: resolve the user and group, check rights, copy request
 * fields onto the user, save, then enable the account when a group was given.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.domain.GroupMgr;
import com.calbedor.cms.auth.domain.RoleMgr;
import com.calbedor.cms.auth.domain.UserMgr;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.presentation.util.LoginHelper;
import com.calbedor.service.IUserService;
import com.calbedor.service.impl.UserService;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

import java.util.ArrayList;

public class UserServiceProvider implements IGlueServiceProvider
{

    public void delete(MethodContext _methodContext) throws Throwable
    {

    }

    public Object query(MethodContext _methodContext) throws Throwable
    {
        return null;
    }

    /**
     * Creates or updates a user from the request and returns its id. A UserId above 0 edits that
     * user, while 0 or a missing UserId starts a new instance. A GroupId above 0 also passes the
     * group to the save and enables the account afterwards.
     */
    public int save(MethodContext _methodContext) throws Throwable
    {
        User loginUser = ContextHelper.getLoginUser();
        int nUserId = _methodContext.getValue("UserId", 0);
        int nGroupId = _methodContext.getValue("GroupId", 0);

        User currUser = null;
        Group currGroup = null;
        if (nUserId > 0)
        {
            currUser = (User) User.findById(nUserId);
            if (currUser == null)
            {
                // A positive id that matches no user stops the save before any rights check or
                // field copy.
                throw new WCMException(I18NMessage.get(UserServiceProvider.class, "UserServiceProvider.label4", "没有找到ID为[")
                        + nUserId
                        + "]"
                        + I18NMessage.get(UserServiceProvider.class, "UserServiceProvider.label3", "的用户！"));
            }
        }
        else
        {
            currUser = User.createNewInstance();
        }

        if (nGroupId > 0)
        {
            currGroup = (Group) Group.findById(nGroupId);
            if (currGroup == null)
            {
                // The same fail-fast rule applies to a positive GroupId. A GroupId of 0 leaves
                // currGroup null, and that changes which rights checks apply and skips account
                // enabling.
                throw new WCMException(I18NMessage.get(UserServiceProvider.class, "GroupServiceProvider.label1", "没有找到ID为[")
                        + nGroupId
                        + "]"
                        + I18NMessage.get(UserServiceProvider.class, "GroupServiceProvider.label2", "的组织！"));
            }
        }
        // 判断用户权限
        validateUserSaveRigth(loginUser, currUser, currGroup);
        try
        {
            // For an existing user, the username parameter is left out of the copy, so the request
            // cannot rename the user. For a new user, the list holds only an empty string, so
            // username is copied like any other table field.
            String[] pLogicFields = (nUserId > 0) ? (new String[] { "username" }) : (new String[] { "" });
            currUser = (User) WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, _methodContext, currUser,
                    pLogicFields);
        }
        catch (Exception ex)
        {
            // Any failure while copying request fields onto the user is reported with this single
            // message. For failures inside its copy loop, the helper has already cancelled the
            // object's update state.
            throw new WCMException(I18NMessage.get(UserServiceProvider.class, "UserServiceProvider.label5",
                    "保存用户时因属性值不正确而失败中止！"));
        }

        // The service is created through the factory on each call and is used for both the save
        // and the enable step.
        IUserService currUserService = (IUserService) DreamFactory.createObjectById("IUserService");
        try
        {
            // 保存用户
            currUserService.save(currUser, currGroup);
        }
        catch (Exception ex)
        {
            // Unlike the property step, this exception keeps the underlying cause attached.
            throw new WCMException(I18NMessage.get(UserServiceProvider.class, "UserServiceProvider.label6", "保存用户失败中止！"),
                    ex);
        }

        // Only a save with a group enables the account. A user saved without a group is stored but
        // not enabled here.
        if (currGroup != null)
        {
            try
            {
                // 开通用户帐号
                currUserService.enable(currUser);
            }
            catch (Exception ex)
            {
                throw new WCMException(I18NMessage.get(UserServiceProvider.class, "UserServiceProvider.label7",
                        "开通账号失败中止！"));
            }
        }
        // The id is read after the save, so a newly created user returns the id it was stored
        // under.
        nUserId = currUser.getId();
        return nUserId;
    }

    /**
     * 校验保存用户时的权限
     * <p>
     * 组为Null或用户已存在时校验是否为管理员、用户自身或用户的管理者；组不为Null时还校验对组的权限
     * 
     * @param loginUser 当前登录的用户
     * @param currUser 当前操作的用户
     * @param currGroup 当前的组织
     * @throws WCMException 没有权限抛出的异常
     */
    private void validateUserSaveRigth(User loginUser, User currUser, Group currGroup) throws WCMException
    {
        // The first block runs when there is no group or the user already exists. It passes for a
        // security admin, for the user saving themselves (matched by name), or for a manager of
        // that user according to UserMgr. A new user added to a group skips this block. For
        // example, a new user with GroupId 5 is checked only against the right on group 5, while
        // an existing user with a group must pass both checks.
        if (currGroup == null || currUser.getId() > 0)
        {
            boolean bUserSelf = loginUser.getName().equals(currUser.getName());
            boolean bIsAdmin = loginUser.isSecurityAdmin();
            if (!bIsAdmin && !bUserSelf)
            {
                UserMgr aMgr = (UserMgr) DreamFactory.createObjectById("UserMgr");
                boolean bIsManagerOfUser = aMgr.isManagerOfUser(currUser);
                if (!bIsManagerOfUser)
                {
                    throw new WCMException(
                            1002,
                            (I18NMessage
                                    .get(
                                            UserService.class,
                                            "UserService.label1",
                                            "您无权保存用户！只有系统管理员或用户自身或用户创建者才可以更改保存用户信息.")));
                }
            }
        }
        // Whenever a group is given, the login user also needs a right on that group, even after
        // passing the checks above.
        if (currGroup != null && !AuthServer.hasRight(loginUser, currGroup))
        {
            // 获取当前登录用户对组织的权限
            throw new WCMException(
                    1002,
                    (I18NMessage.get(
                            UserService.class,
                            "UserService.label3",
                            "您无权保存用户！")));
        }

    }

    public Object findById(MethodContext _methodContext) throws Throwable
    {
        return null;
    }

    public Object findByIds(MethodContext _methodContext) throws Throwable
    {
        return null;
    }

    /**
     * 获取当前在线用户
     * 
     * @return Users
     * @throws Throwable
     */
    public Users getOnlineUsers() throws Throwable
    {
        return LoginHelper.getOnlineUsers();
    }

    /**
     * 根据相应的参数获取相应的用户信息,该接口为用户接口<br/>
     * 根据用户名进行查找，用户名之间用","进行隔开，因此要注意，用户名中不能包含","<br/>
     * 
     * <pre>
     * Parameter
     *     UserNames：用户名以","分隔
     * </pre>
     * 
     * @return 用户信息集合
     * @throws WCMException 内容未找到
     */
    public Users getUsersByNames(MethodContext _context) throws WCMException
    {
        // The parameter is read as "userNames". An empty or missing value fails at once rather
        // than returning an empty set.
        String sNames = _context.getValue("userNames");
        if (CMyString.isEmpty(sNames))
        {
            throw new WCMException(
                    I18NMessage
                            .get(
                                    UserServiceProvider.class,
                                    "UserServiceProvider.label1",
                                    "没有传入[UserNames]，无法根据用户名进行查找!"));
        }
        // Each comma-separated part is trimmed before lookup, so "alice, bob" finds both users.
        String[] arNames = sNames.split(",");
        Users result = Users.createNewInstance(ContextHelper.getLoginUser());
        ArrayList arNotFoundNames = new ArrayList(2);
        for (int i = 0; i < arNames.length; i++)
        {
            String sName = arNames[i];
            User user = User.findByName(sName.trim());
            if (user == null)
            {
                // The untrimmed part is recorded, so spaces around commas also appear in the error
                // text.
                arNotFoundNames.add(sName);
            }
            else
            {
                result.addElement(user);
            }

        }
        if (arNotFoundNames.size() != 0)
        {
            String sUserNames = "";
            // Builds the list of missing names so that it fits inside the quoted template. For
            // missing names a, b and c, the loop yields a", "b" 和 "c, and the message reads "a",
            // "b" 和 "c".
            for (int k = 0; k < arNotFoundNames.size(); k++)
            {

                if (k == (arNotFoundNames.size() - 1))
                {
                    sUserNames += arNotFoundNames.get(k);
                }
                else if (k == (arNotFoundNames.size() - 2))
                {
                    sUserNames += arNotFoundNames.get(k)
                            + I18NMessage.get(UserServiceProvider.class, "UserServiceProvider.label8", "\" 和 \"");
                }
                else
                {
                    sUserNames += arNotFoundNames.get(k) + "\", \"";
                }

            }
            String sErrorInfo = CMyString.format(
                    I18NMessage.get(UserServiceProvider.class,
                            "UserServiceProvider.label2",
                            "没有找到用户名为  \"{0}\" 的用户"), new String[] { sUserNames });
            // The lookup is all-or-nothing. One missing name fails the whole request with code
            // 200006, even when the other names were found.
            throw new WCMException(200006, sErrorInfo);
        }
        return result;
    }

    /**
     * 根据相应的参数获取相应角色下的用户信息<br/>
     * 系统级角色与特定角色分别交由对应的接口处理
     * 
     * <pre>
     * Parameter
     *     RoleId: 角色ID
     * </pre>
     * 
     * @return 用户信息集合
     * @throws WCMException 内容未找到
     */
    public Users getUsersOfRole(MethodContext _context) throws WCMException
    {
        // Dispatches on role type: -1 goes to the system-role lookup, and every other type goes to
        // the special-role lookup. That method accepts only type 0, so any other type ends in its
        // exception. Each delegate looks the role up again from the same RoleId.
        int nRoleId = _context.getValue("RoleId", 0);
        Role role = (Role) Role.findById(nRoleId);
        if (role == null)
        {
            throw new WCMException("指定的角色[RoleId" + nRoleId + "]没有找到");
        }
        if (role.getRoleType() == -1)
        {
            return getUsersOfSystemRoleOnSite(_context);
        }
        else
        {// 特定角色
            return getUsersOfSpecialRole(_context);
        }
    }

    /**
     * 根据相应的参数获取相应系统级角色下的用户集合<br/>
     * 
     * <pre>
     * Parameter
     *     RoleId: 角色ID
     *     SiteId: 站点ID
     * </pre>
     * 
     * @return 用户信息集合
     * @throws WCMException 内容未找到或无权获取
     */
    public Users getUsersOfSystemRoleOnSite(MethodContext _context) throws WCMException
    {
        User loginUser = ContextHelper.getLoginUser();
        // A missing SiteId defaults to 0 and is passed unchanged to RoleMgr.
        int nSiteId = _context.getValue("SiteId", 0);
        int nRoleId = _context.getValue("RoleId", 0);
        Role role = (Role) Role.findById(nRoleId);
        if (role == null)
        {
            throw new WCMException("指定的角色[RoleId" + nRoleId + "]没有找到");
        }
        if (role.getRoleType() != -1)
        {// 特定角色
            throw new WCMException("非系统级角色[RoleId" + nRoleId + "]不能使用该接口");
        }
        // Only security admins and role managers may list users, and this check comes after the
        // role has been validated.
        if (!loginUser.isSecurityAdmin() && !getRoleMgr().isRoleManagers(loginUser))
        {
            // 非管理员
            throw new WCMException("只有系统管理员或角色管理员能获取角色下的用户信息");
        }
        // The caller's extra filter is passed through unchanged to narrow the result.
        WCMFilter extraFilter = (WCMFilter) _context.getExtraWCMFilter();
        return getRoleMgr().getUsersBySystemRoleForUser(role, nSiteId, extraFilter);
    }

    /**
     * 根据相应的参数获取特定角色下的用户集合<br/>
     * 
     * <pre>
     * Parameter
     *     RoleId: 角色ID
     * </pre>
     * 
     * @return 用户信息集合
     * @throws WCMException 内容未找到或无权获取
     */
    public Users getUsersOfSpecialRole(MethodContext _context) throws WCMException
    {
        User loginUser = ContextHelper.getLoginUser();
        int nRoleId = _context.getValue("RoleId", 0);
        Role role = (Role) Role.findById(nRoleId);
        if (role == null)
        {
            throw new WCMException("指定的角色[RoleId" + nRoleId + "]没有找到");
        }
        // This mirrors the system-role method but accepts only role type 0, and it takes no site
        // id.
        if (role.getRoleType() != 0)
        {// 非特定角色
            throw new WCMException("非特定角色[RoleId" + nRoleId + "]不能使用该接口");
        }
        RoleMgr roleMgr = getRoleMgr();
        // 判断用户权限
        if (!loginUser.isSecurityAdmin() && !roleMgr.isRoleManagers(loginUser))
        {
            throw new WCMException("只有系统管理员或角色管理员能获取角色下的用户信息");
        }
        // 获取特定角色下的用户信息
        WCMFilter extraFilter = (WCMFilter) _context.getExtraWCMFilter();
        Users users = roleMgr.getUsersBySpecailForUser(role, extraFilter);
        return users;
    }

    /**
     * 获取角色管理器
     * 
     * @return RoleMgr
     */
    private RoleMgr getRoleMgr()
    {
        return (RoleMgr) DreamFactory.createObjectById("RoleMgr");
    }

    /**
     * 根据相应的参数获取相应组织下的用户信息,该接口为用户接口
     * <p>
     * 参数：GroupId，为0时获取当前用户可管理范围内的用户
     * 
     * @return 用户信息集合
     * @throws WCMException 内容未找到
     */
    public Users getUsersOfGroup(MethodContext _context) throws WCMException
    {
        // 获取当前登录用户
        User loginUser = ContextHelper.getLoginUser();
        // A GroupId of 0 means the whole scope the login user manages, not a real group.
        int nGroupId = _context.getValue("GroupId", 0);
        // 存放groupId对应的组织
        Group group = new Group();
        if (nGroupId != 0)
        {
            group = (Group) Group.findById(nGroupId);
            if (group == null)
            {
                throw new WCMException("指定的组织[GroupId" + nGroupId + "]没有找到");
            }
        }

        IUserService userService = (IUserService) DreamFactory.createObjectById("IUserService");
        boolean bAdmin = loginUser.isSecurityAdmin();
        // 管理员或组管理员可操作,非管理员或组管理员则抛出异常
        if (!bAdmin && !userService.isAdminOfGroup(loginUser))
        {
            throw new WCMException("只有系统管理员或组织管理员能获取组织下的用户信息");
        }

        // 获取过滤条件中的集合
        WCMFilter extraFilter = (WCMFilter) _context.getExtraWCMFilter();
        // The fixed STATUS and ISDELETED condition is merged into the request's extra filter, so
        // every branch below applies both sets of conditions.
        String sWhere = "STATUS=30 AND ISDELETED=0";
        WCMFilter filter = new WCMFilter("", sWhere, "");

        extraFilter.mergeWith(filter);

        GroupMgr groupMgr = this.getGroupMgr();
        Users users = Users.createNewInstance(loginUser);
        // A security admin with GroupId 0 gets every user matching the filter through
        // Users.openWCMObjs. With a GroupId, the admin gets only that group's users.
        if (bAdmin)
        {
            users = nGroupId == 0 ? Users.openWCMObjs(loginUser, extraFilter) : groupMgr.getUsers(group, extraFilter);
        }
        else
        {
            if (nGroupId == 0)
            {
                // 获取当前用户的组织
                Groups groups = groupMgr.getGroups(loginUser, null);
                // A non-admin with GroupId 0 gets the combined users of every group that GroupMgr
                // returns for the login user, each filtered the same way.
                for (int i = 0; i < groups.size(); i++)
                {
                    group = (Group) groups.getAt(i);
                    // 获取组织的用户数据
                    users.addWith(groupMgr.getUsers(group, extraFilter, true));
                }
            }
            else
            {
                // A group admin asking for a specific group must also hold a right on that group.
                if (!AuthServer.hasRight(loginUser, group))
                {
                    throw new WCMException("只有系统管理员或组织管理员能获取组织下的用户信息");
                }
                // 获取指定组织的用户数据
                users = groupMgr.getUsers(group, extraFilter);
            }
        }
        return users;
    }

    private GroupMgr getGroupMgr()
    {
        return (GroupMgr) DreamFactory.createObjectById("GroupMgr");
    }

}
