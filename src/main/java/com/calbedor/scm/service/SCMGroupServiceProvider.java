/*
 * Exposes service operations that create, edit, query and delete SCM groups and manage each
 * group's administrators and account membership, all driven by values read from a MethodContext.
 * Most operations follow the same order: resolve the login user, look up the target group by id
 * and fail with a WCMException if it is missing, check a numbered right through SCMAuthServer,
 * then hand the work to the shared ISCMGroupMgr. Persistence and tree logic live in that manager
 * and in SCMGroup/SCMGroups; this class mainly validates input and permissions. Some list lookups
 * return null rather than an empty collection when nothing is found or visible.
 */
package com.calbedor.scm.service;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.WCMAJAXServiceHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.scm.domain.ISCMGroupMgr;
import com.calbedor.scm.domain.SCMAuthServer;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.persistent.SCMGroup;
import com.calbedor.scm.persistent.SCMGroups;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * @description 分组接口
 *
 */
public class SCMGroupServiceProvider implements IGlueServiceProvider {
    
    /**
     * Used only for the debug message when the SCM option is not enabled.
     */
    private static Logger logger = Logger.getLogger(SCMGroupServiceProvider.class);

    /**
     * One manager instance per provider, obtained from the factory by id; every group operation
     * below goes through it.
     */
    ISCMGroupMgr m_oSCMGroupMgr = (ISCMGroupMgr) DreamFactory.createObjectById("ISCMGroupMgr");

    @Override
    public void delete(MethodContext _oContext) throws Throwable {
        // Every object id is checked against the rights of the current login user.
        User oLoginUser = getLoginUser();

        // The comma-separated ids are loaded in one call; entries that come back null are skipped.
        SCMGroups oSCMGroups = SCMGroups.findByIds(oLoginUser, _oContext.getObjectIds());
        // Check and delete are interleaved, so when the third group fails its right or child
        // check, the first two have already been passed to delete by this loop.
        for (int i = 0; i < oSCMGroups.size(); i++) {
            SCMGroup oSCMGroup = (SCMGroup) oSCMGroups.getAt(i);
            if (oSCMGroup == null)
                continue;
            // 2: 删除权限
            if (!SCMAuthServer.hasRightInGroup(oLoginUser, oSCMGroup, 2))
                throw new WCMException("您对该分组没有删除权限！[ID=" + oSCMGroup.getId() + "]");

            // A group is deleted only when it has no direct children; callers must remove children
            // first.
            SCMGroups oTSCMGroups = m_oSCMGroupMgr.getSubGroups(oSCMGroup);
            if (oTSCMGroups != null && oTSCMGroups.size() > 0)
                throw new Exception("指定的分组中还存子分组！");

            m_oSCMGroupMgr.delete(oSCMGroup);
        }
    }

    @Override
    public Object query(MethodContext _oContext) throws Throwable {
        _oContext.getExtraWCMFilter();
        // The filter comes straight from the request and is passed unchanged, so no per-group
        // right check is applied to the result.
        WCMFilter oWCMFilter = _oContext.getExtraWCMFilter();
        SCMGroups oSCMGroups = m_oSCMGroupMgr.query(oWCMFilter);
        return oSCMGroups;
    }

    @Override
    public int save(MethodContext _oContext) throws Throwable {
        User oLoginUser = getLoginUser();
        // ObjectId 0 means create a new group; any other value edits an existing one.
        int nObjectId = _oContext.getValue("ObjectId", 0);
        // ParentId defaults to -1, meaning no parent; in that case the parent lookup and the
        // create-right check below are both skipped.
        int nParentId = _oContext.getValue("ParentId", -1);
        SCMGroup oParentSCMGroup = null;
        if (nParentId != -1) {
            oParentSCMGroup = SCMGroup.findById(nParentId);
            if (oParentSCMGroup == null)
                throw new WCMException("指定的父分组不存在！[ID=" + nParentId + "]");
        }
        // 1: 创建权限
        if (oParentSCMGroup != null && !SCMAuthServer.hasRight(oLoginUser, oParentSCMGroup, 1))
            throw new WCMException("您没有权限在此分组下创建分组！");

        SCMGroup oSCMGroup = null;
        if (nObjectId == 0) {
            oSCMGroup = SCMGroup.createNewInstance();
        } else {
            oSCMGroup = SCMGroup.findById(nObjectId);
            if (oSCMGroup == null)
                throw new WCMException("指定的分组不存在！[ID=" + nObjectId + "]");
            // Editing needs right 1 on the group itself, and validCanEditAndLock takes the edit
            // lock that the finally block later releases.
            if (!SCMAuthServer.hasRight(oLoginUser, oSCMGroup, 1))
                throw new WCMException("您无法对该分组进行操作！[ID=" + nObjectId + "]");
            oSCMGroup.validCanEditAndLock(oLoginUser);
        }
        try {
            String[] sLogicFields = { "ObjectId" };
            // The helper copies request values onto the group; the returned object replaces the
            // local reference, and that reference is what the finally block unlocks.
            oSCMGroup = (SCMGroup) WCMAJAXServiceHelper.setWCMObjectProperties(oLoginUser, _oContext, oSCMGroup,
                    sLogicFields);
            // The id returned is the one held by the saved object, so a new group's id is
            // available to the caller.
            return m_oSCMGroupMgr.save(oSCMGroup).getId();
        } finally {
            // Runs whether the save succeeded or not. If unlock fails, a WCMException naming
            // nObjectId is thrown from here and takes the place of any earlier exception.
            if (oSCMGroup.isLocked()) {
                try {
                    oSCMGroup.unlock();
                } catch (Exception e) {
                    throw new WCMException("解锁对象时出现异常" + nObjectId);
                }
            }
        }
    }

    @Override
    public Object findById(MethodContext _oContext) throws Throwable {
        User oLoginUser = getLoginUser();
        int nObjectId = _oContext.getValue("ObjectId", 0);

        // ObjectId defaults to 0, which normally finds nothing and ends in the not-found error.
        SCMGroup oSCMGroup = SCMGroup.findById(nObjectId);
        if (oSCMGroup == null)
            throw new WCMException("指定的分组不存在！[ID=" + nObjectId + "]");
        // 6: 查看权限
        if (!SCMAuthServer.hasRightInGroup(oLoginUser, oSCMGroup, 6))
            throw new WCMException("您无权对该分组进行操作！[ID=" + nObjectId + "]");
        return oSCMGroup;
    }

    @Override
    public Object findByIds(MethodContext _oContext) throws Throwable {
        User oLoginUser = getLoginUser();
        String sObjectIds = _oContext.getValue("ObjectIds");

        // Unlike delete, a null collection is reported as an error here; null entries inside it
        // are skipped.
        SCMGroups oSCMGroups = SCMGroups.findByIds(oLoginUser, sObjectIds);
        if (oSCMGroups == null)
            throw new WCMException("指定的分组集合不存在！[ID=" + sObjectIds + "]");
        int nSize = oSCMGroups.size();
        // All-or-nothing: a single group without view right 6 fails the whole request, so no
        // partial list is ever returned.
        for (int i = 0; i < nSize; i++) {
            SCMGroup oSCMGroup = (SCMGroup) oSCMGroups.getAt(i);
            if (oSCMGroup == null)
                continue;
            if (!SCMAuthServer.hasRightInGroup(oLoginUser, oSCMGroup, 6))
                throw new WCMException("您无法对该分组集合进行操作！[IDS=" + sObjectIds + "]");
        }
        return oSCMGroups;
    }

    public SCMGroups getGroupsOfUser(MethodContext _oContext) throws Throwable {
        // Returns the groups managed by the user named in the request, not by the login user.
        int nUserId = _oContext.getValue("UserId", 0);
        User oUser = User.findById(nUserId);
        if (oUser == null)
            throw new WCMException("用户为空！[ID=" + nUserId + "]");

        SCMGroups oSCMGroups = m_oSCMGroupMgr.getManagedGroups(oUser);
        return oSCMGroups;
    }

    public SCMGroups getGroupsForRightSet(MethodContext _oMethodContext) throws Throwable {
        int nUserId = _oMethodContext.getValue("UserId", 0);
        User oCurrUser = User.findById(nUserId);
        if (oCurrUser == null)
            throw new WCMException("没有找到指定用户[Id=" + nUserId + "]");
        // The permission checked belongs to the login user, while the groups are opened for the
        // user given by UserId.
        if (!SCMAuthServer.canManageSCMRights(getLoginUser(), 23))
            throw new WCMException("您没有权限进行分组的权限管理！");

        // A null filter opens the groups without extra conditions, scoped to oCurrUser.
        return SCMGroups.openWCMObjs(oCurrUser, null);
    }

    public boolean isAdminsOfSCMGroups(MethodContext _oContext) throws Exception {
        // Without the SCM option enabled, the method answers false before looking at the user at
        // all.
        if (!SCMAuthServer.isStartSCM()) {
            logger.debug("无法访问！未申请SCM选件注册码！");
            return false;
        }

        User oCurrLgoinUser = getLoginUser();
        // An SCM administrator passes at once; otherwise the user qualifies only by managing at
        // least one group.
        if (SCMAuthServer.isAdminOfSCM(oCurrLgoinUser))
            return true;

        SCMGroups oSCMGroups = m_oSCMGroupMgr.getManagedGroups(oCurrLgoinUser);
        if (oSCMGroups != null && oSCMGroups.size() > 0)
            return true;

        return false;
    }

    public Users getAdminsOfGroup(MethodContext _oContext) throws Throwable {
        User oLoginUser = getLoginUser();
        int nSCMGroupId = _oContext.getValue("SCMGroupId", 0);
        SCMGroup oSCMGroup = SCMGroup.findById(nSCMGroupId);

        if (oSCMGroup == null)
            throw new WCMException("指定的分组不存在！[ID=" + nSCMGroupId + "]");
        // Uses hasRight, not hasRightInGroup as the view checks elsewhere do.
        if (!SCMAuthServer.hasRight(oLoginUser, oSCMGroup, 6))
            throw new WCMException("您无权查看分组的维护人员！");

        return m_oSCMGroupMgr.getAdmins(oSCMGroup);
    }

    public void saveAdminsOfGroup(MethodContext _oContext) throws Throwable {
        User oLoginUser = getLoginUser();
        String sUserIds = _oContext.getValue("UserIds");
        int nSCMGroupId = _oContext.getValue("SCMGroupId", 0);
        SCMGroup oSCMGroup = SCMGroup.findById(nSCMGroupId);

        // The group and user lookups run before the permission check, so missing ids are reported
        // even to callers without rights.
        if (oSCMGroup == null)
            throw new WCMException("指定的分组为空" + nSCMGroupId);
        Users oUsers = Users.findByIds(oLoginUser, sUserIds);
        if (oUsers == null)
            throw new WCMException("指定的用户为空" + sUserIds);
        // Either the global right 21 or being a group administrator of SCM is enough to replace a
        // group's administrators.
        if (!SCMAuthServer.canManageSCMRights(oLoginUser, 21) && !SCMAuthServer.isGroupAdminOfSCM(oLoginUser))
            throw new WCMException("您无权设置分组的维护人员！");

        m_oSCMGroupMgr.saveAdminsOfGroup(oSCMGroup, oUsers);
    }

    public void saveAdminOfGroup(MethodContext _oContext) throws Throwable {
        User oLoginUser = getLoginUser();
        int nSCMGroupId = _oContext.getValue("SCMGroupId", 0);
        SCMGroup oSCMGroup = SCMGroup.findById(nSCMGroupId);

        if (oSCMGroup == null)
            throw new WCMException("指定的分组为空" + nSCMGroupId);
        if (!SCMAuthServer.hasRightInGroup(oLoginUser, oSCMGroup, 8))
            throw new WCMException("您无权设置分组的管理人员！");

        // UserId is parsed with Integer.parseInt rather than read with a default, so a missing or
        // non-numeric value raises NumberFormatException instead of a WCMException.
        int nUserId = Integer.parseInt(_oContext.getValue("UserId"));
        // IsAdmin defaults to 0 and is passed through to the manager as given.
        int nIsAdmin = _oContext.getValue("IsAdmin", 0);
        User oUser = User.findById(nUserId);

        if (oUser == null)
            throw new WCMException("指定的用户为空" + nUserId);

        m_oSCMGroupMgr.saveAdminOfGroup(oSCMGroup, oUser, nIsAdmin);
    }

    public int deleteAdminOfGroup(MethodContext _oContext) throws Throwable {
        User oLoginUser = getLoginUser();
        int nUserId = _oContext.getValue("UserId", 0);
        int nSCMGroupId = _oContext.getValue("SCMGroupId", 0);
        SCMGroup oSCMGroup = SCMGroup.findById(nSCMGroupId);

        if (oSCMGroup == null)
            throw new WCMException("指定的分组为空" + nSCMGroupId);
        User oUser = User.findById(nUserId);
        if (oUser == null)
            throw new WCMException("指定的用户为空![ID=" + nUserId + "]");
        // Permission is checked only after both lookups succeed, so a missing group or user is
        // reported first.
        if (!SCMAuthServer.hasRight(oLoginUser, oSCMGroup, 7))
            throw new WCMException("您无权删除分组的维护人员！");

        return m_oSCMGroupMgr.deleteAdminOfGroup(oSCMGroup, oUser);
    }

    public boolean addAccountToGroup(MethodContext _oMethodContext) throws Throwable {
        // 找到分组
        int nSCMGroupId = _oMethodContext.getValue("SCMGroupId", 0);
        SCMGroup oSCMGroup = SCMGroup.findById(nSCMGroupId);
        if (oSCMGroup == null)
            throw new WCMException("指定的分组没有找到！[ID=" + nSCMGroupId + "]");

        // 判断当前用户是否有权限在当前分组中添加账号
        User oUser = getLoginUser();
        if (!SCMAuthServer.hasRightInGroup(oUser, oSCMGroup, 4))
            throw new WCMException("当前用户没有从当前分组添加账号的权限，不能往分组中添加账号！");

        // 将账号添加到指定分组中
        int nAccountId = _oMethodContext.getValue("AccountId", 0);
        // The account lookup result is passed on without a null check; the manager's boolean
        // result is returned as is.
        return m_oSCMGroupMgr.addAccountToGroup(Account.findById(nAccountId), oSCMGroup);
    }

    public boolean removeAccountFromGroup(MethodContext _oMethodContext) throws Throwable {
        // 找到分组
        int nSCMGroupId = _oMethodContext.getValue("SCMGroupId", 0);
        SCMGroup oSCMGroup = SCMGroup.findById(nSCMGroupId);
        if (oSCMGroup == null)
            throw new WCMException("指定的分组没有找到！[ID=" + nSCMGroupId + "]");

        // 判断当前用户是否有权限在当前分组中删除账号
        User oUser = getLoginUser();
        if (!SCMAuthServer.hasRightInGroup(oUser, oSCMGroup, 3))
            throw new WCMException("当前用户没有从当前分组删除账号的权限，不能从分组中删除账号！");

        // 将账号从指定分组中删除
        int nAccountId = _oMethodContext.getValue("AccountId", 0);
        // Mirrors addAccountToGroup but needs right 3 instead of 4.
        return m_oSCMGroupMgr.removeAccountFromGroup(Account.findById(nAccountId), oSCMGroup);
    }

    public boolean isHasAccounts(MethodContext _oMethodContext) throws Throwable {
        // 找到分组
        int nSCMGroupId = _oMethodContext.getValue("SCMGroupId", 0);
        SCMGroup oSCMGroup = SCMGroup.findById(nSCMGroupId);
        if (oSCMGroup == null)
            throw new WCMException("指定的分组没有找到！[ID=" + nSCMGroupId + "]");

        // Only existence of the group is checked here; no right is required to ask whether it has
        // accounts.
        return m_oSCMGroupMgr.hasAccounts(oSCMGroup);
    }

    public SCMGroups getAllSubGroups(MethodContext _oMethodContext) throws Throwable {
        // 获取父分组
        int nParentGroupId = _oMethodContext.getValue("ParentGroupId", 0);
        SCMGroup oParentGroup = SCMGroup.findById(nParentGroupId);
        if (oParentGroup == null)
            throw new WCMException("ID号为[" + nParentGroupId + "]的分组没有找到！");
        if (!SCMAuthServer.hasRightInGroup(getLoginUser(), oParentGroup, 6))
            throw new WCMException("您对该分组没有查看权限！");
        // The view right is checked on the parent only, not on each descendant returned.
        SCMGroups oSCMGroups = m_oSCMGroupMgr.getAllSubGroups(oParentGroup);
        if (oSCMGroups == null)
            return null;
        return oSCMGroups;
    }

    public SCMGroups getAllUserCanMgrGroups(MethodContext _oMethodContext) throws Throwable {
        int nUserId = _oMethodContext.getValue("UserId", 0);
        User currUser;
        // UserId 0 or an id that matches no user both fall back to the login user, so the method
        // never fails on an unknown user.
        if (nUserId == 0) {
            currUser = getLoginUser();
        } else {
            currUser = User.findById(nUserId);
            if (currUser == null) {
                currUser = getLoginUser();
            }
        }
        SCMGroups oSCMGroups = m_oSCMGroupMgr.getAllUserCanMgrGroups(currUser);
        if (oSCMGroups == null)
            return null;
        return oSCMGroups;
    }

    public SCMGroups getSubGroups(MethodContext _oMethodContext) throws Throwable {
        int nParentGroupId = _oMethodContext.getValue("ParentGroupId", 0);
        SCMGroup oParentGroup = SCMGroup.findById(nParentGroupId);
        // findById runs even for -1; a null result is tolerated only in that top-level case.
        if (oParentGroup == null && nParentGroupId != -1)
            throw new WCMException("ID号为[" + nParentGroupId + "]的分组没有找到！");
        SCMGroups oSCMGroups = null;

        // -1 表示取顶层分组
        if (nParentGroupId == -1) {
            // Top-level groups are those whose PARENTID column equals -1, selected with this bound
            // parameter and opened without a user.
            WCMFilter oFilter = new WCMFilter("", "PARENTID=?", "");
            oFilter.addSearchValues(nParentGroupId);
            oSCMGroups = SCMGroups.openWCMObjs(null, oFilter);
        } else {
            if (!SCMAuthServer.hasRightInGroup(getLoginUser(), oParentGroup, 6))
                throw new WCMException("您对该分组没有查看权限！");
            oSCMGroups = m_oSCMGroupMgr.getSubGroups(oParentGroup);
        }
        if (oSCMGroups == null)
            return null;
        // Children from either branch are filtered again, keeping only those the login user may
        // view with right 6.
        SCMGroups oReturnGroups = SCMGroups.createNewInstance(getLoginUser());
        for (int i = 0; i < oSCMGroups.size(); i++) {
            SCMGroup oSCMGroup = (SCMGroup) oSCMGroups.getAt(i);
            if (oSCMGroup == null)
                continue;
            if (SCMAuthServer.hasRightInGroup(getLoginUser(), oSCMGroup, 6)) {
                oReturnGroups.addElement(oSCMGroup);
            }
        }
        // An empty visible list is returned as null, matching the null returned when no children
        // were loaded.
        if (oReturnGroups == null || oReturnGroups.size() == 0)
            return null;
        return oReturnGroups;
    }

    private User getLoginUser() {
        // Reads the user from the current request context; every permission check in this class
        // depends on it.
        User oLoginUser = ContextHelper.getLoginUser();
        return oLoginUser;
    }
    public List<SCMGroup> getNavByCurrId(MethodContext _oMethodContext) throws Throwable {
        List<SCMGroup> pGroups = new ArrayList<SCMGroup>();
    	int nSCMGroupId = _oMethodContext.getValue("SCMGroupId", 0);
    	SCMGroup oSCMGroup = SCMGroup.findById(nSCMGroupId);
    	// A group with no parent gets null instead of a one-element path.
    	if(oSCMGroup.getParent() == null) {
    		return null;
    	}
    	// The list runs from the requested group up to the root: for group C under B under A, the
    	// result is [C, B, A].
    	pGroups.add(oSCMGroup);
    	// The walk uses a clone as its cursor; each step moves to the parent until a group with no
    	// parent is reached.
    	SCMGroup tempSCMGroup = (SCMGroup)oSCMGroup.clone();
    	while(tempSCMGroup.getParent() != null) {
    		pGroups.add(tempSCMGroup.getParent());
    		tempSCMGroup = tempSCMGroup.getParent();
    	}
    	return pGroups;
    }
}
