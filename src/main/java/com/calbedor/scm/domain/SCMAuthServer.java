/*
 * Decides SCM permissions for a user over groups, accounts and rights management, and exposes a
 * few related configuration reads. hasRight is the entry point. It grants everything to system
 * administrators and holders of the SCM Managers role, then routes by the numeric right index to
 * hasRightInGroup for 1 to 20 or hasRightInAccount for 31 to 50. Group checks combine four role
 * flags: direct or ancestor administrator, and direct or ancestor maintainer. The ancestor flags
 * are built on isSubGroup, which walks a group's parent chain. Account and maintainer checks use
 * the summary lists from the two manager objects held in static fields, and some group rights
 * depend on configuration switches read on every call.
 */
package com.calbedor.scm.domain;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.domain.RoleMgr;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.Roles;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.process.engine.FlowDocs;
import com.calbedor.components.wcm.MyPlugin;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyBitsValue;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.persistent.Accounts;
import com.calbedor.scm.persistent.SCMGroup;
import com.calbedor.scm.persistent.SCMGroupUsers;
import com.calbedor.scm.persistent.SCMGroups;

/**
 * Stateless holder of static checks; the range a right index falls into, not its exact value,
 * decides which checker hasRight calls.
 */
public class SCMAuthServer
{

    // 分组操作方法的起始索引
    public final static int SCMGROUP_MIN_INDEX = 1;
    // 分组操作方法的结束索引
    public final static int SCMGROUP_MAX_INDEX = 20;
    // 分组 -- 创建/编辑分组
    public final static int SCMGROUP_ADDEDIT = 1;
    // 分组 -- 删除分组
    public final static int SCMGROUP_DELETE = 2;
    // 分组 -- 从分组中删除账号
    public final static int SCMGROUP_REMOVE_ACCOUNT = 3;
    // 分组 -- 向分组中添加账号
    public final static int SCMGROUP_ADD_ACCOUNT = 4;
    // 分组 -- 查看分组中的账号
    public final static int SCMGROUP_QUERY_ACCOUNTS = 5;
    // 分组 -- 浏览分组
    public final static int SCMGROUP_BROWSE = 6;
    // 分组 -- 增加用户
    public final static int SCMGROUP_ADDUSER = 7;
    // 分组 -- 设置组管理员
    public final static int SCMGROUP_ADDGROUPADMIN = 8;
    // 分组 --  增加审核流程
    public final static int SCMGROUP_ADDEDITWORKFLOW = 9;
    // 权限操作方法的开始索引
    public final static int SCMRIGHT_MIN_INDEX = 21;
    // 权限操作方法的结束索引
    public final static int SCMRIGHT_MAX_INDEX = 30;
    // 权限 -- 设置权限
    public final static int SCMRIGHT_SET = 21;
    // 权限 -- 删除权限
    public final static int SCMRIGHT_DELETE = 22;
    // 权限 -- 浏览权限
    public final static int SCMRIGHT_BROWSE = 23;
    // 权限 -- 权限审核
    public final static int SCMRIGHT_AUDIT = 24;
    // 账号的起始索引
    public final static int ACCOUNT_MIN_INDEX = 31;
    // 账号的结束索引
    public final static int ACCOUNT_MAX_INDEX = 50;
    // 账号 -- 添加账号
    public final static int ACCOUNT_ADD = 41;
    // 账号 -- 编辑账号
    public final static int ACCOUNT_EDIT = 42;
    // 账号 -- 删除账号
    public final static int ACCOUNT_DELETE = 43;
    // 账号 -- 使用账号
    public final static int ACCOUNT_USE = 44;

    /**
     * Configuration key read by canManageSCMRights; only the text true, in any letter case, turns
     * rights auditing on.
     */
    public static final String ENABLE_RIGHTS_AUDIT = "ENABLE_RIGHTS_AUDIT";

    /**
     * User name, compared without regard to case, that alone may perform SCMRIGHT_AUDIT and may
     * also set or delete rights once auditing is on.
     */
    public static final String RIGHTS_AUDIT_USER = "SCM_RIGHTS_AUDIT";

    /**
     * Role name matched exactly, case included, by isAdminOfSCM and looked up by getSCMAdmins.
     */
    public static final String SCM_ADMIN = "SCM Managers";

    /**
     * Created once when the class loads, through the factory by id, and shared by every call to
     * hasRightInAccount.
     */
    private static ISCMAccountMgr m_oAccountMgr = (ISCMAccountMgr) DreamFactory.createObjectById("ISCMAccountMgr");
    /**
     * Shared by the maintainer and parent-browse checks; isGroupAdminOfSCM creates its own
     * instance instead of using this one.
     */
    private static ISCMGroupMgr m_oGroupMgr = (ISCMGroupMgr) DreamFactory.createObjectById("ISCMGroupMgr");

    /**
     * 是否有某项管理权限
     * 
     * @param _oUser
     *                --要校验权限的用户
     * @param _oCMSObj
     *                --要验证的CMS对象
     * @param _nRightIndex
     *                --验证的权限索引
     * @return boolean
     * @throws Exception
     */
    public static boolean hasRight(User _oUser, CMSObj _oCMSObj, int _nRightIndex) throws Exception
    {
        // The administrator check runs before the index is examined, so for an administrator even
        // an index in no range, such as 0 or 25, yields true.
        boolean bAdministrator = isAdminOfSCM(_oUser);
        // 系统管理员/SCM Managers拥有所有权限
        if (bAdministrator)
        {
            return true;
        }
        // 分组权限
        if (_nRightIndex >= SCMGROUP_MIN_INDEX && _nRightIndex <= SCMGROUP_MAX_INDEX)
        {
            // The cast assumes the caller passed a group for a group index; any other CMSObj type
            // raises ClassCastException.
            SCMGroup oSCMGroup = (SCMGroup) _oCMSObj;
            return hasRightInGroup(_oUser, oSCMGroup, _nRightIndex);
        }
        // 账号权限或其它权限
        else if (!(_nRightIndex >= SCMRIGHT_MIN_INDEX && _nRightIndex <= SCMRIGHT_MAX_INDEX)
                && _nRightIndex >= ACCOUNT_MIN_INDEX && _nRightIndex <= ACCOUNT_MAX_INDEX)
        {
            Account oAccount = (Account) _oCMSObj;
            return hasRightInAccount(_oUser, oAccount, _nRightIndex);
        }
        // For non-administrators, indices 21 to 30 and anything outside the known ranges end here
        // as false; right-management indices are answered by canManageSCMRights instead.
        return false;
    }

    /**
     * 是否有对某项账号的某种权限
     *
     * @param _oUser
     * @param _oAccount
     * @param _nRightIndex
     * @return boolean
     * @throws Exception
     */
    public static boolean hasRightInAccount(User _oUser, Account _oAccount, int _nRightIndex) throws Exception
    {
        // 非账号权限
        if (!(_nRightIndex <= ACCOUNT_MAX_INDEX && _nRightIndex >= ACCOUNT_MIN_INDEX))
        {
            // The checks run in order index, user, account, status, so an out-of-range index
            // throws first even when the user is also null.
            throw new Exception("权限位不在账号对应的权限位中！");
        }
        if (_oUser == null)
        {
            throw new Exception("要校验权限的用户为空！");
        }
        if (_oAccount == null)
        {
            throw new Exception("要判断权限的账号为空！");
        }
        // 若是账号已经解除绑定，则抛错
        if (_oAccount.getStatus() == -1)
        {
            // Status -1 marks an unbound account; it is rejected with an exception rather than a
            // false result, so callers must handle the throw.
            throw new Exception("账号[" + _oAccount.getAccountName() + "]已经从系统中解除绑定！");
        }

        // Every account right index is answered the same way: the right holds exactly when the
        // account appears in the user's summary list, so ACCOUNT_ADD or ACCOUNT_DELETE is no
        // stricter than ACCOUNT_USE, and no administrator shortcut applies here.
        Accounts oAccounts = m_oAccountMgr.findAccountsForUser(_oUser);
        // 汇总数据为空，则返回无权
        if (oAccounts == null)
        {
            return false;
        }
        // 汇总数据中没有指定的账号，则返回无权
        if (oAccounts.indexOf(_oAccount) < 0)
        {
            return false;
        }
        // 对于所有的账号权限而言，有本账号的汇总表中的权限，说明可以操作
        return true;
    }

    /**
     * 是否可使用按账号
     *
     * @param _oUser
     * @param _oAccount
     * @return boolean
     * @throws Exception
     */
    public static boolean hasRightInAccount(User _oUser, Account _oAccount) throws Exception
    {
        // Delegates with ACCOUNT_USE, which is inside the account range and so passes the range
        // check.
        return hasRightInAccount(_oUser, _oAccount, ACCOUNT_USE);
    }

    /**
     * 是否有分组中的某项权限
     * 
     * @param _oUser
     * @param _oSCMGroup
     * @param _nRightIndex
     * @return boolean
     * @throws Exception
     */
    public static boolean hasRightInGroup(User _oUser, SCMGroup _oSCMGroup, int _nRightIndex) throws Exception
    {
        // Unlike hasRight, this method validates its own inputs and repeats the administrator
        // check, so it can be called directly.
        if (!(_nRightIndex <= SCMGROUP_MAX_INDEX && _nRightIndex >= SCMGROUP_MIN_INDEX))
        {
            throw new Exception("权限位不是分组相关的权限位！");
        }
        if (_oUser == null)
        {
            throw new Exception("要判断权限的用户为空！");
        }
        if (_oSCMGroup == null)
        {
            throw new Exception("指定的分组为空！");
        }
        // Administrators return before any group query runs.
        boolean bAdministrator = isAdminOfSCM(_oUser);
        // 系统管理员/SCM Managers拥有所有权限
        if (bAdministrator)
        {
            return true;
        }
        // 直接所属管理员
        boolean isAdminOfGroup = isAdminOfGroup(_oUser, _oSCMGroup);
        // 上级管理员
        boolean isAdminOfSuperGroup = isAdminOfSuperGroup(_oUser, _oSCMGroup);
        // 直接所属维护员
        boolean isMaintainerOfGroup = isMaintainerOfGroup(_oUser, _oSCMGroup);
        // 上级维护员
        boolean isMaintainerOfSuperGroup = isMaintainerOfSuperGroup(_oUser, _oSCMGroup);
        // 获取配置信息是否打开检验不同项目权限开关(默认的配置中是不校验权限)
        String sIsOpenRightConfig = ConfigServer.getServer().getSysConfigValue("ISOPENRIGHT_FOR_SCM", "false");

        // All four role flags above are computed first, each with its own query, even for rights
        // that read only some of them. An index within 1 to 20 without a case here, such as 10,
        // falls through to false. ISOPENRIGHT_FOR_SCM is compared case-sensitively with true, so a
        // value of TRUE counts as off.
        switch (_nRightIndex)
        {
        // 创建/编辑分组
        case SCMGROUP_ADDEDIT:
            // 增加用户
        case SCMGROUP_ADDUSER:
            // 设置组管理员
        case SCMGROUP_ADDGROUPADMIN:
            // 设置/编辑审核流程
        case SCMGROUP_ADDEDITWORKFLOW:
            // Both direct and ancestor administrators may edit the group, add users, set group
            // admins or edit the workflow; maintainers may not.
            if (isAdminOfGroup || isAdminOfSuperGroup)
            {
                return true;
            }
            break;
        // 删除分组
        case SCMGROUP_DELETE:
            // 只有上级分组的管理员有资格删除子分组
            if (isAdminOfSuperGroup)
            {
                // A direct administrator of the group alone cannot delete it; an administrator of
                // a strict ancestor group is required.
                return true;
            }
            break;
        // 从分组中删除账号
        case SCMGROUP_REMOVE_ACCOUNT:
            // Switch on: only direct or ancestor administrators may remove accounts. Switch off:
            // any non-null user passes without group roles being consulted.
            if ("true".equals(sIsOpenRightConfig))
            {
                if (isAdminOfGroup || isAdminOfSuperGroup)
                {
                    return true;
                }
            }
            else
            {
                return true;
            }
            break;

        // 向分组中添加账号
        case SCMGROUP_ADD_ACCOUNT:
            // Same rule as removing accounts: administrators only when the switch is on, everyone
            // when it is off.
            if ("true".equals(sIsOpenRightConfig))
            {
                if (isAdminOfGroup || isAdminOfSuperGroup)
                {
                    return true;
                }
            }
            else
            {
                return true;
            }
            break;
        // 查看分组中的账号
        case SCMGROUP_QUERY_ACCOUNTS:
            // Viewing the group's accounts is the first case that also admits maintainers, direct
            // or of an ancestor.
            if (isAdminOfGroup || isAdminOfSuperGroup || isMaintainerOfGroup || isMaintainerOfSuperGroup)
            {
                return true;
            }
            break;
        // 浏览分组
        case SCMGROUP_BROWSE:
            // hasBrowseRightInParentGroup extends browsing upward: a user maintaining C under B
            // under A may browse A and B, though not necessarily C's siblings.
            if (isAdminOfGroup || isAdminOfSuperGroup || isMaintainerOfGroup || isMaintainerOfSuperGroup
                    || hasBrowseRightInParentGroup(_oUser, _oSCMGroup))
            {
                return true;
            }
            break;
        }
        return false;
    }

    /**
     * 是否有某项权限管理的权限(分配权限和删除权限有权限是权限审核)
     * 
     * @param _oUser
     * @param _nRightIndex
     * @return boolean
     * @throws Exception
     */
    public static boolean canManageSCMRights(User _oUser, int _nRightIndex) throws Exception
    {
        // 非权限相关的权限位
        if (!(_nRightIndex <= SCMRIGHT_MAX_INDEX && _nRightIndex >= SCMRIGHT_MIN_INDEX))
        {
            throw new Exception("权限位不是权限相关的权限位！");
        }
        if (_oUser == null)
        {
            throw new Exception("要判断权限的用户为空！");
        }
        // 获取配置信息是否打开权限审核(默认的配置中是不打权限审核)
        String sEnabledRightAudit = ConfigServer.getServer().getSysConfigValue(ENABLE_RIGHTS_AUDIT, "false");
        boolean bEnabledRightAudit = "true".equalsIgnoreCase(sEnabledRightAudit);

        if (!bEnabledRightAudit)
        {
            // With auditing off, the index only needs to be in range; set, delete and audit all
            // reduce to the SCM administrator check.
            return isAdminOfSCM(_oUser);
        }
        // 当前用户是否为权限审核人员(SCM_RIGHTS_AUDIT用户)
        String sUserName = _oUser.getName();
        // Identifies the audit user by login name alone, ignoring case.
        boolean bRgihtAuditUser = RIGHTS_AUDIT_USER.equalsIgnoreCase(sUserName);
        // 权限审核只允许权限审核用户
        if (_nRightIndex == SCMRIGHT_AUDIT)
        {
            // With auditing on, administrators do not pass here: only the audit user may audit.
            return bRgihtAuditUser;
        }
        // 是权限审核人员或者SCMAdmin具备分配权限和删除权限的权限
        if (!isAdminOfSCM(_oUser) && !bRgihtAuditUser)
        {
            // Any other index from 21 to 30, including set, delete or unnamed ones, is allowed for
            // an SCM administrator or the audit user.
            return false;
        }
        return true;
    }

    /**
     * 是否是SCM管理员(是SCMManagers的用户)
     * 
     * @param _oUser
     * @return boolean
     * @throws WCMException
     */
    public static boolean isAdminOfSCM(User _oUser) throws WCMException
    {
        // System administrators pass without any role lookup.
        if (_oUser.isAdministrator())
        {
            return true;
        }
        RoleMgr oRoleMgr = new RoleMgr();
        Roles oCurrRoles = oRoleMgr.getSpecialRolesOfUser(_oUser, null);
        if (oCurrRoles == null || oCurrRoles.size() == 0)
        {
            return false;
        }
        for (int i = 0; i < oCurrRoles.size(); i++)
        {
            Role oCurrRole = (Role) oCurrRoles.getAt(i);
            String sName = oCurrRole.getName();
            // Exact, case-sensitive match; a role named scm managers would not count.
            if (sName.equals(SCM_ADMIN))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否是SCM权限审核员(在待审流程中记录了)
     * 
     * @param _oUser
     * @return boolean
     * @throws WCMException
     */
    public static boolean isAuditorOfSCM(User _oUser) throws WCMException
    {
        // The user counts as an auditor when at least one flow document of the fixed object type
        // below is addressed to them; the number is passed to the filter unchanged.
        String sSQL = "OBJTYPE = ? AND TOUSERID = ?";
        WCMFilter oFilter = new WCMFilter("", sSQL, "");
        oFilter.addSearchValues(1844552626);
        oFilter.addSearchValues(_oUser.getId());
        FlowDocs oResult = FlowDocs.openWCMObjs(_oUser, oFilter);
        if (oResult != null && oResult.size() > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * 判断用户是否是组管理员
     * 
     * @param _oUser
     * @return boolean
     * @throws Exception
     */
    public static boolean isGroupAdminOfSCM(User _oUser) throws Exception
    {

        // SCM administrators short-circuit before any group lookup.
        if (isAdminOfSCM(_oUser))
        {
            return true;
        }

        ISCMGroupMgr oSCMGroupMgr = (ISCMGroupMgr) DreamFactory.createObjectById("ISCMGroupMgr");
        // Any group returned by getManagedGroups for the user makes them a group administrator
        // here; an empty or null result gives false.
        SCMGroups oSCMGroups = oSCMGroupMgr.getManagedGroups(_oUser);

        if (oSCMGroups != null && oSCMGroups.size() > 0)
        {
            return true;
        }
        return false;
    }

    // 插件编码的第7位表示是否启用SCM
    public static boolean isStartSCM()
    {
        // Bit 7 of the plugin code, as read by CMyBitsValue, switches SCM on.
        CMyBitsValue bitsValue = new CMyBitsValue(MyPlugin.getPluginCode());
        return bitsValue.getBit(7);
    }

    /**
     * 获取所有的SCM管理元, 包含sysadmin
     * 
     * @return Users
     * @throws WCMException
     */
    public static Users getSCMAdmins() throws WCMException
    {
        WCMFilter oRoleFilter = new WCMFilter("WCMROLE", "ROLENAME = ?", "");
        oRoleFilter.addSearchValues(SCM_ADMIN);
        // Exactly one role with this name is required; none or several raise WCMException.
        Roles oSCMAdminRole = Roles.openWCMObjs(null, oRoleFilter);
        if (oSCMAdminRole == null || oSCMAdminRole.size() != 1)
        {
            throw new WCMException("获取SCM管理员角色抛错！");
        }
        RoleMgr oRoleMgr = new RoleMgr();
        Users oSCMAdmins = oRoleMgr.getUsers((Role) oSCMAdminRole.getAt(0), null);
        Users oSysAdmins = Users.findAdministrators();

        // System administrators missing from the role's user list are appended, so each user
        // appears once. For example, role users [u1, admin] plus administrators [admin, root] give
        // [u1, admin, root]. The list from getUsers is modified in place and returned.
        for (int i = 0; i < oSysAdmins.size(); i++)
        {
            if (oSCMAdmins.indexOf(oSysAdmins.getAt(i)) < 0)
            {
                oSCMAdmins.addElement(oSysAdmins.getAt(i));
            }
        }
        return oSCMAdmins;
    }

    /**
     * 是否是当前分组的管理员
     * 
     * @param _oUser
     *                --要校验的用户
     * @param _oSCMGroup
     *                --要校验的分组
     * @return boolean
     * @throws Exception
     */
    public static boolean isAdminOfGroup(User _oUser, SCMGroup _oSCMGroup) throws Exception
    {

        if (_oUser == null)
        {
            throw new Exception("要判断权限的用户为空！");
        }
        if (_oSCMGroup == null)
        {
            throw new Exception("指定的分组为空！");
        }

        // Only rows flagged ISADMIN=1 for this exact group and user count; being an administrator
        // of a parent is checked separately by isAdminOfSuperGroup.
        WCMFilter oFilter = new WCMFilter("", "SCMGROUPID=? and USERID=? and ISADMIN=1", "", "");
        oFilter.addSearchValues(_oSCMGroup.getId());
        oFilter.addSearchValues(_oUser.getId());
        // 对应关系为空,说明不是分组的管理员
        SCMGroupUsers oSCMGroupUsers = SCMGroupUsers.openWCMObjs(_oUser, oFilter);
        // Any matching row makes the user a direct administrator; duplicates change nothing.
        if (oSCMGroupUsers.size() > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * 是否是上级分组管理员
     * 
     * @param _oUser
     * @param _oSCMGroup
     * @return boolean
     * @throws Exception
     */
    public static boolean isAdminOfSuperGroup(User _oUser, SCMGroup _oSCMGroup) throws Exception
    {

        if (_oUser == null)
        {
            throw new Exception("要判断权限的用户为空！");
        }
        if (_oSCMGroup == null)
        {
            throw new Exception("指定的分组为空！");
        }

        // Loads every group where the user holds an administrator row, then tests whether one of
        // them is a strict ancestor of the target.
        WCMFilter oFilter = new WCMFilter("",
                "SCMGROUPID in (select SCMGROUPID from XWCMSCMGROUPUSER where USERID=? and ISADMIN=1)", "", "");
        oFilter.addSearchValues(_oUser.getId());

        SCMGroups oSCMGroups = SCMGroups.openWCMObjs(_oUser, oFilter);
        if (oSCMGroups == null)
        {
            return false;
        }
        // The target itself never matches in this loop, because isSubGroup starts from the
        // target's parent.
        for (int i = 0; i < oSCMGroups.size(); i++)
        {
            SCMGroup oSCMGroup = (SCMGroup) oSCMGroups.getAt(i);
            if (oSCMGroup == null)
            {
                continue;
            }
            // 判断管理的分组有没是要校验分组的上级分组
            if (isSubGroup(oSCMGroup, _oSCMGroup))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否是直属维护者
     * 
     * @param _oUser
     * @param _oSCMGroup
     * @return boolean
     * @throws Exception
     */
    public static boolean isMaintainerOfGroup(User _oUser, SCMGroup _oSCMGroup) throws Exception
    {

        if (_oUser == null)
        {
            throw new Exception("要判断权限的用户为空！");
        }
        if (_oSCMGroup == null)
        {
            throw new Exception("指定的分组为空！");
        }

        // Direct maintainership means the target is in the list from getManagedGroups, with
        // membership decided by SCMGroups.indexOf.
        SCMGroups oGroups = m_oGroupMgr.getManagedGroups(_oUser);
        // 汇总数据为空，则返回无权
        if (oGroups == null)
        {
            return false;
        }
        // 汇总数据中没有指定的分组，则返回无权
        if (oGroups.indexOf(_oSCMGroup) < 0)
        {
            return false;
        }
        // 对于分组权限而言，有本分组的汇总表中的权限，说明可以浏览
        return true;
    }

    /**
     * 是否是上级分组的维护者
     * 
     * @param _oUser
     * @param _oSCMGroup
     * @return boolean
     * @throws Exception
     */
    public static boolean isMaintainerOfSuperGroup(User _oUser, SCMGroup _oSCMGroup) throws Exception
    {

        if (_oUser == null)
        {
            throw new Exception("要判断权限的用户为空！");
        }
        if (_oSCMGroup == null)
        {
            throw new Exception("指定的分组为空！");
        }

        SCMGroups oGroups = m_oGroupMgr.getManagedGroups(_oUser);

        if (oGroups == null)
        {
            return false;
        }
        // Same list as isMaintainerOfGroup, but true when any listed group is a strict ancestor of
        // the target.
        for (int i = 0; i < oGroups.size(); i++)
        {
            SCMGroup oSCMGroup = (SCMGroup) oGroups.getAt(i);
            if (oSCMGroup == null)
            {
                continue;
            }
            // 判断管理的分组有没是要校验分组的上级分组
            if (isSubGroup(oSCMGroup, _oSCMGroup))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否有对某个分组的查看分组的权限,维护了该分组的下级分组的用户可浏览该分组
     * 
     * @param _oUser
     *                --要校验的用户
     * @param _oSCMGroup
     *                --要校验的分组
     * @return boolean
     * @throws Exception
     */
    public static boolean hasBrowseRightInParentGroup(User _oUser, SCMGroup _oSCMGroup) throws Exception
    {

        // A null group gives false instead of an exception, and unlike the sibling checks the user
        // is not validated here.
        if (_oSCMGroup == null)
        {
            return false;
        }
        // 用户维护的分组
        SCMGroups oGroups = m_oGroupMgr.getManagedGroups(_oUser);
        if (oGroups == null)
        {
            return false;
        }
        // The direction is reversed from isMaintainerOfSuperGroup: here the target must be an
        // ancestor of a maintained group, not the other way round.
        for (int i = 0; i < oGroups.size(); i++)
        {
            SCMGroup oSCMGroup = (SCMGroup) oGroups.getAt(i);
            if (oSCMGroup == null)
            {
                continue;
            }
            // 判断_oSCMGroup是否是维护的分组的上级分组
            if (isSubGroup(_oSCMGroup, oSCMGroup))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * 第一个分组参数是否第二个分组的上级分组
     * 
     * @param _oFirstSCMGroup
     * @param _oSCMGroup
     * @return boolean
     * @throws Exception
     */
    public static boolean isSubGroup(SCMGroup _oFirstSCMGroup, SCMGroup _oSCMGroup) throws Exception
    {

        if (_oSCMGroup == null || _oFirstSCMGroup == null)
        {
            return false;
        }

        // Starting from the parent means a group is never its own ancestor. The walk climbs until
        // it finds the first group's id or a null parent. For A > B > C, isSubGroup(A, C) checks
        // B, then A, and returns true. isSubGroup(C, A) finds no parent above A and returns false.
        SCMGroup oParentGroup = _oSCMGroup.getParent();
        for (;;)
        {
            if (oParentGroup == null)
            {
                return false;
            }
            // Ids are compared rather than object identity, so separately loaded copies of the
            // same group still match.
            if (oParentGroup.getId() == _oFirstSCMGroup.getId())
            {
                return true;
            }
            oParentGroup = oParentGroup.getParent();
        }
    }

    public static String getSMASPassport() throws WCMException
    {
        // Returns the configured login parameter string, or the built-in template when the key is
        // not set.
        return ConfigServer.getServer().getSysConfigValue("SMAS_LOGIN_USER_PARAMETERS", "username=###&password=###");
    }

    public static String getSMASSearchAccountName() throws WCMException
    {
        // Returns an empty string when no default account name is configured.
        return ConfigServer.getServer().getSysConfigValue("SMAS_DEFAULT_SEARCH_ACCOUNTNAME", "");
    }

    public static String getSMASSearchKeyWords() throws WCMException
    {
        // Returns an empty string when no default keywords are configured.
        return ConfigServer.getServer().getSysConfigValue("SMAS_DEFAULT_SEARCH_KEYWORDS", "");
    }

}
