/*
 * Answers whether a user, group, role or other operator may see or operate on an object, using a
 * cache of permission levels keyed by member type, member id, object type and object id. Each
 * cached level is a sum of flags: 1 when the member row is visible and 2 when it may operate, so 3
 * means both. doStart fills the cache once from the XWCMOBJECTMEMBER table and then sets a loaded
 * marker under a separate key; every check first calls insureCacheLoaded. A user check falls back
 * to the user's groups, walking each one up its parent chain, and then to the user's non-system
 * roles. Add, modify and delete notifications for member rows and rights keep the table and cache
 * in step, and a granted right on a channel also grants visibility on each host up to its site.
 */
package com.calbedor.cms.auth.domain;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.ObjectMember;
import com.calbedor.cms.auth.persistent.ObjectMembers;
import com.calbedor.cms.auth.persistent.Right;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.Roles;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.cache.Cache;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * <p>
 * Title: 对象成员管理模块
 * </p>
 */
public class ObjectMemberMgr implements IObjectMemberMgr {
    /**
     * Flag for visibility. Checks use >=, so a cached level of 2 (operate only) also passes a
     * visibility check.
     */
    private static final int MEMBER_RIGHT_VISIBLE = 1;
    /**
     * Flag for operation. Levels 2 and 3 pass an operation check; level 1 alone does not.
     */
    private static final int MEMBER_RIGHT_OPERATION = 2;
    /**
     * Static, so it is shared by every instance. It holds the loaded marker under the bare class
     * name and one Integer level for each member/object key under the class name plus a dot and
     * the key.
     */
    private static Cache cache = (Cache) DreamFactory.createObjectById("cache");

    /**
     * Checks the user's own cached level first, then each group (including its parents), then each
     * non-system role, and returns on the first level of 2 or more. Null entries in either list
     * are skipped. Example: the user's own level is 1 and one group has level 3, so the result is
     * true through the group.
     */
    @Override
    public boolean canOperate(User _oUser, int _nObjType, int _nObjId)
            throws WCMException {
        // 首先判断用户本人是否有响应的权限
        String key = makeKey(_oUser, _nObjType, _nObjId);

        int nSize;
        Group group;
        Role role;
        
        insureCacheLoaded();

        // A null value means no member row was cached. It must be tested before the unboxed
        // comparison.
        Integer iValue = (Integer) cache.get(getKey(key));
        if (iValue != null && iValue >= MEMBER_RIGHT_OPERATION)
            return true;
        // 如果此用户没有相应的权限，那么判断其中的组是否有响应的权限
        Groups groups = _oUser.getGroups();
        nSize = groups.size();
        for (int i = 0; i < nSize; i++) {
            group = (Group) groups.getAt(i);
            if (group == null)
                continue;
            if (canOperate(group, _nObjType, _nObjId))
                return true;
        }
        // 如果此用户及其所属组都没有相应的权限，那么判断此用户的角色是否有响应的权限
        Roles roles = _oUser.getRoles();
        nSize = roles.size();
        for (int i = 0; i < nSize; i++) {
            role = (Role) roles.getAt(i);
            if (role == null)
                continue;
            if (role.isSystemRole())
                continue;
            if (canOperate(role, _nObjType, _nObjId))
                return true;
        }
        return false;
    }

    /**
     * Key of the loaded marker. It never collides with a level entry because those always carry a
     * dot and a suffix.
     */
    private String getKey() {
        return ObjectMemberMgr.class.getName();
    }

    /**
     * For example, member type 1, member 5, object type 2 and object 7 are stored under the class
     * name followed by ".1.5.2.7".
     */
    private String getKey(String key) {
        return ObjectMemberMgr.class.getName() + "." + key;
    }

    /**
     * The group's own level of 2 or more wins. Otherwise the check recurses to the parent and
     * stops at a group whose parent id is 0 or less. A null group, including a null returned by
     * getParent, yields false.
     */
    @Override
    public boolean canOperate(Group _oGroup, int _nObjType, int _nObjId)
            throws WCMException {
        // 首先判断组本身是否有相应的权限
        if (_oGroup == null)
            return false;

        insureCacheLoaded();
        String key = makeKey(_oGroup, _nObjType, _nObjId);

        Integer iValue = (Integer) cache.get(getKey(key));
        // A missing entry counts as level 0, so it fails every threshold.
        int nValue = 0;
        if (iValue != null)
            nValue = iValue.intValue();
        boolean bResult = nValue >= MEMBER_RIGHT_OPERATION;
        if (bResult)
            return true;

        // 如果组本身没有相应的权限，那么向组的父亲问询
        if (_oGroup.getParentId() <= 0)
            return false;

        return canOperate(_oGroup.getParent(), _nObjType, _nObjId);
    }

    /**
     * Roles have no parent walk, and system roles are refused before the cache is read. The role
     * is dereferenced at once, so callers must pass a non-null role.
     */
    @Override
    public boolean canOperate(Role _oRole, int _nObjType, int _nObjId)
            throws WCMException {
        if (_oRole.isSystemRole())
            return false;

        String key = makeKey(_oRole, _nObjType, _nObjId);

        insureCacheLoaded();

        Integer iValue = (Integer) cache.get(getKey(key));
        if (iValue == null)
            return false;

        return iValue.intValue() >= MEMBER_RIGHT_OPERATION;
    }

    @Override
    public boolean canOperate(CMSObj _oOperator, int _nObjType, int _nObjId)
            throws WCMException {
        // Users take the user overload so that their groups and roles also count. Any other
        // operator is judged only by the level stored for its own WCM type and id.
        if (_oOperator instanceof User)
            return canOperate((User) _oOperator, _nObjType, _nObjId);

        String key = makeKey(_oOperator, _nObjType, _nObjId);

        insureCacheLoaded();

        Integer iValue = (Integer) cache.get(getKey(key));
        if (iValue == null)
            return false;

        return iValue.intValue() >= MEMBER_RIGHT_OPERATION;
    }

    /**
     * Follows the same order as the user canOperate check but with threshold 1. A user whose only
     * grant is through a role with level 2 is therefore visible as well.
     */
    @Override
    public boolean isVisible(User _oUser, int _nObjType, int _nObjId)
            throws WCMException {
        // 首先判断用户本人是否有响应的权限
        insureCacheLoaded();

        String key = makeKey(_oUser, _nObjType, _nObjId);

        int nSize;
        Group group;
        Role role;

        Integer iValue = (Integer) cache.get(getKey(key));
        if (iValue != null && iValue >= MEMBER_RIGHT_VISIBLE)
            return true;
        Groups groups = _oUser.getGroups();
        // 如果此用户没有相应的权限，那么判断其中的组是否有响应的权限
        nSize = groups.size();
        for (int i = 0; i < nSize; i++) {
            group = (Group) groups.getAt(i);
            if (group == null)
                continue;
            if (isVisible(group, _nObjType, _nObjId))
                return true;
        }
        // 如果此用户及其所属组都没有相应的权限，那么判断此用户的角色是否有响应的权限
        Roles roles = _oUser.getRoles();
        nSize = roles.size();
        for (int i = 0; i < nSize; i++) {
            role = (Role) roles.getAt(i);
            if (role == null)
                continue;
            if (role.isSystemRole())
                continue;
            if (isVisible(role, _nObjType, _nObjId))
                return true;
        }
        return false;

    }

    /**
     * Lazy-load guard. Once the marker key is present the table is never read again through this
     * path.
     */
    private void insureCacheLoaded() throws WCMException {
        if (!cache.exists(getKey()))
            doStart();
    }

    @Override
    public boolean isVisible(Group _oGroup, int _nObjType, int _nObjId)
            throws WCMException {

        if (_oGroup == null) {
            return false;
        }

        // 首先判断组本身是否有相应的权限
        insureCacheLoaded();
        String key = makeKey(_oGroup, _nObjType, _nObjId);

        Integer iValue = (Integer) cache.get(getKey(key));
        int nValue = 0;
        if (iValue != null)
            nValue = iValue.intValue();
        if (nValue >= MEMBER_RIGHT_VISIBLE)
            return true;

        // 如果组本身没有相应的权限，那么向组的父亲问询
        if (_oGroup.getParentId() <= 0)
            return false;
        // Recurses up the group tree until it reaches a visible ancestor or a group without a
        // positive parent id.
        return isVisible(_oGroup.getParent(), _nObjType, _nObjId);
    }

    @Override
    public boolean isVisible(Role _oRole, int _nObjType, int _nObjId)
            throws WCMException {
        if (_oRole.isSystemRole())
            return false;

        insureCacheLoaded();
        String key = makeKey(_oRole, _nObjType, _nObjId);

        Integer iValue = (Integer) cache.get(getKey(key));
        if (iValue == null)
            return false;

        return iValue.intValue() >= MEMBER_RIGHT_VISIBLE;
    }

    @Override
    public boolean isVisible(CMSObj _oOperator, int _nObjType, int _nObjId)
            throws WCMException {
        // Loads the cache before dispatching. A user is then checked again inside the user
        // overload, which is harmless because the marker is already present.
        insureCacheLoaded();

        if (_oOperator instanceof User)
            return isVisible((User) _oOperator, _nObjType, _nObjId);

        String key = makeKey(_oOperator, _nObjType, _nObjId);

        Integer iValue = (Integer) cache.get(getKey(key));
        if (iValue == null)
            return false;

        return iValue.intValue() >= MEMBER_RIGHT_VISIBLE;
    }

    @Override
    public void clear() {

    }

    /**
     * Loads the cache unless the marker is already present.
     */
    @Override
    public boolean init() throws WCMException {
        return doStart();
    }

    /**
     * Synchronized, so callers on the same instance load one at a time. A caller that arrives
     * after a finished load sees the marker and returns early.
     */
    private synchronized boolean doStart() throws WCMException {
        if (cache.exists(getKey()))
            return true;

        Connection oConn = null;
        PreparedStatement oStmt = null;
        ResultSet rsData = null;
        DBManager dbMgr = DBManager.getDBManager();
        // Reads every member row; the whole table is held in the cache.
        String strSQL = "select MemberType, MemberId, ObjType, ObjId, Visible, DoOperation from XWCMOBJECTMEMBER";

        try {
            oConn = dbMgr.getConnection();
            oStmt = oConn.prepareStatement(strSQL);
            // Hint to fetch 1000 rows per round trip.
            oStmt.setFetchSize(1000);
            rsData = oStmt.executeQuery();

            while (rsData.next()) {
                String key = makeKey(rsData.getInt("MemberType"),
                        rsData.getInt("MemberId"), rsData.getInt("ObjType"),
                        rsData.getInt("ObjId"));
                // Builds the level from the two columns. Visible=1 with DoOperation=1 gives 1+2=3;
                // Visible=0 with DoOperation=1 gives 2.
                int nValue = 0;
                if (rsData.getInt("Visible") > 0)
                    nValue += MEMBER_RIGHT_VISIBLE;
                if (rsData.getInt("DoOperation") > 0)
                    nValue += MEMBER_RIGHT_OPERATION;
                cache.set(getKey(key), new Integer(nValue));
            }

        } catch (SQLException ex) {
            throw new WCMException("查询数据失败：SQL=" + strSQL, ex);
        } catch (Exception ex) {
            throw new WCMException("查询数据失败：SQL=" + strSQL, ex);
        } finally {
            if (oConn != null)
                dbMgr.freeConnection(oConn);
            // Close failures are swallowed so that they cannot replace the load result or an
            // exception already thrown.
            if (oStmt != null)
                try {
                    oStmt.close();
                } catch (Exception ex) {
                }
            if (rsData != null)
                try {
                    rsData.close();
                } catch (Exception ex) {
                }
        }
        // The loaded marker is set only after the query has filled the cache, so a failed load
        // is retried by the next call.
        cache.set(getKey(), "true");
        return true;
    }

    @Override
    public boolean reinit() throws WCMException {
        // doStart returns at once while the marker exists, so a loaded cache is not read again
        // here.
        if (cache.exists(getKey())) {
        }
        return doStart();
    }

    /**
     * A new member row is copied into the cache. A new right is ignored when its ISINHERIT
     * attribute is "true" in any case, or when makeCurrBaseChannel yields no channel. A non-zero
     * right value grants operation on the object and visibility on each host up to and including
     * the site; a zero value withdraws operation.
     */
    @Override
    public void notifyOnAddObj(BaseObj _oObjAdded) throws WCMException {
        insureCacheLoaded();
        if (_oObjAdded instanceof ObjectMember) {
            putToCache((ObjectMember) _oObjAdded);
            return;
        }
        if (_oObjAdded instanceof Right) {
            Right right = (Right) _oObjAdded;
            String sInherit = right.getAttributeValue("ISINHERIT");
            if (!CMyString.isEmpty(sInherit)
                    && "true".equalsIgnoreCase(sInherit))
                return;

            BaseChannel currBaseChannel = makeCurrBaseChannel(right);
            if (currBaseChannel == null)
                return;
            if (right.getValueAsInt() != 0) {
                addOperation(right.getCrUser(), right.getOperatorType(), right
                        .getOperatorId(), right.getObjType(), right.getObjId());

                // A site has no hosts left to mark visible.
                if (currBaseChannel.isSite())
                    return;
                BaseChannel parent = currBaseChannel.getHost();
                // Walks from host to host. The break after a site ends the walk there even if
                // getHost would return more.
                while (parent != null) {
                    addVisible(right.getCrUser(), right.getOperatorType(),
                            right.getOperatorId(), parent.getWCMType(), parent
                                    .getId());
                    if (parent.isSite())
                        break;
                    parent = parent.getHost();
                }
            } else {
                removeOperation(right.getCrUser(), right.getOperatorType(),
                        right.getOperatorId(), right.getObjType(), right
                                .getObjId());
            }
        }
    }

    /**
     * Uses the cached level to choose between three actions: insert a row with both flags set (no
     * entry), update the existing row (level below 2), or do nothing (level already 2 or 3). It
     * writes only the row and never sets the cache itself.
     */
    @Override
    public void addOperation(User _currUser, int _nMemberType,
            int _nMemberId, int _nObjType, int _nObjId) throws WCMException {
        String key = makeKey(_nMemberType, _nMemberId, _nObjType, _nObjId);

        Integer iValue = (Integer) cache.get(getKey(key));

        if (iValue == null) {
            // 此ObjectMember在缓存中不存在，说明对应ObjectMember不存在，需要新建ObjectMember
            ObjectMember member = ObjectMember.createNewInstance();
            member.setMemberType(_nMemberType);
            member.setMemberId(_nMemberId);
            member.setObjType(_nObjType);
            member.setObjId(_nObjId);
            member.setVisible(true);
            member.setDoOperation(true);
            member.insert(_currUser);
        } else if (iValue.intValue() < MEMBER_RIGHT_OPERATION) {
            // 此ObjectMember在缓存中存在，但值小于MEMBER_RIGHT_OPERATION，说明需要修改权限值
            ObjectMember member = ObjectMember.findByMemberObj(_nMemberType,
                    _nMemberId, _nObjType, _nObjId);
            // The cache claims a row that the table lacks. The entry is cleared and the call
            // repeats; the cleared key now reads null, so the repeat takes the insert branch and
            // the recursion ends after one step.
            if (member == null) {
                cache.clear(getKey(key));
                addOperation(_currUser, _nMemberType, _nMemberId, _nObjType,
                        _nObjId);
                return;
            }
            member.setVisible(true);
            member.setDoOperation(true);
            member.update(_currUser);
        }
        // 其他情况不考虑，说明缓存中要添加的ObjectMember已存在且权限值大于等于MEMBER_RIGHT_OPERATION，直接返回即可;
    }

    /**
     * Same pattern with threshold 1. It inserts a row with only the visible flag set, or sets that
     * flag on an existing row whose cached level is 0. Levels 1, 2 and 3 leave the row untouched.
     */
    @Override
    public void addVisible(User _currUser, int _nMemberType,
            int _nMemberId, int _nObjType, int _nObjId) throws WCMException {
        String key = makeKey(_nMemberType, _nMemberId, _nObjType, _nObjId);

        Integer iValue = (Integer) cache.get(getKey(key));

        if (iValue == null) {
            ObjectMember member = ObjectMember.createNewInstance();
            member.setMemberType(_nMemberType);
            member.setMemberId(_nMemberId);
            member.setObjType(_nObjType);
            member.setObjId(_nObjId);
            member.setVisible(true);
            member.insert(_currUser);
        } else if (iValue.intValue() < MEMBER_RIGHT_VISIBLE) {
            ObjectMember objMember = ObjectMember.findByMemberObj(_nMemberType,
                    _nMemberId, _nObjType, _nObjId);
            if (objMember == null) {
                cache.clear(getKey(key));
                addVisible(_currUser, _nMemberType, _nMemberId, _nObjType,
                        _nObjId);
                return;
            }
            objMember.setVisible(true);
            objMember.update(_currUser);
        }
    }

    /**
     *判断rigth中的对象是否为Site或channel,如果是构建currBaseChannel对象
     */
    private BaseChannel makeCurrBaseChannel(Right _right) throws WCMException {
        // Only object types 101 and 103 are resolved to a channel. Every other type returns null,
        // and callers then skip the right.
        int nObjType = _right.getObjType();
        BaseChannel currBaseChannel = null;
        switch (nObjType) {
        case 101:
            currBaseChannel = Channel.findById(_right.getObjId());
            break;
        case 103:
            currBaseChannel = WebSite.findById(_right.getObjId());
            break;
        default: // 其它类型对象不进行递归添加/删除
            return null;
        }
        return currBaseChannel;
    }

    /**
     * Acts only when the cached level is 2 or more. It clears the operation flag on the row and
     * leaves the visible flag, so a row at level 3 keeps visibility.
     */
    private void removeOperation(User _currUser, int _nMemberType,
            int _nMemberId, int _nObjType, int _nObjId) throws WCMException {
        String key = makeKey(_nMemberType, _nMemberId, _nObjType, _nObjId);

        Integer iValue = (Integer) cache.get(getKey(key));

        if (iValue != null
                && iValue.intValue() >= ObjectMemberMgr.MEMBER_RIGHT_OPERATION) {
            ObjectMember member = ObjectMember.findByMemberObj(_nMemberType,
                    _nMemberId, _nObjType, _nObjId);
            if (member == null)
                return;
            member.canEdit(_currUser);
            member.setDoOperation(false);
            member.update(_currUser);
        }
    }

    private void removeVisible(User _currUser, int _nMemberType,
            int _nMemberId, int _nObjType, int _nObjId) throws WCMException {
        String key = makeKey(_nMemberType, _nMemberId, _nObjType, _nObjId);

        Integer iValue = (Integer) cache.get(getKey(key));

        if (iValue != null
                && iValue.intValue() >= ObjectMemberMgr.MEMBER_RIGHT_OPERATION) {
            ObjectMember member = ObjectMember.findByMemberObj(_nMemberType,
                    _nMemberId, _nObjType, _nObjId);
            if (member == null)
                return;
            member.delete(_currUser);
        }

    }

    /**
     * A deleted member row is removed from the cache. A deleted right withdraws operation for its
     * operator and object, acting as the logged-in user; no host visibility is removed.
     */
    @Override
    public void notifyOnDelObj(BaseObj _oObjDeleted, int _nEventType)
            throws WCMException {

        insureCacheLoaded();
        if (_oObjDeleted instanceof ObjectMember) {
            removeFromCache((ObjectMember) _oObjDeleted);
        } else if (_oObjDeleted instanceof Right) {
            Right right = (Right) _oObjDeleted;
            User oLoginUser = getLoginUser();
            removeOperation(oLoginUser, right.getOperatorType(), right
                    .getOperatorId(), right.getObjType(), right.getObjId());
        }
    }

    /**
     * For a member row, the level is rebuilt from the new value of each changed flag and the
     * current value of each unchanged one. Example: VISIBLE unchanged at 1 and DOOPERATION changed
     * to 0 gives level 1. For a right, only a change of RIGHTVALUE matters: 0 withdraws operation,
     * a positive value grants it plus host visibility, and a negative value does nothing.
     */
    @Override
    public void notifyOnModifyObj(BaseObj _oObjModified, int _nEventType)
            throws WCMException {
        insureCacheLoaded();
        if (_oObjModified instanceof ObjectMember) {
            // 处理缓存的更新
            ObjectMember member = (ObjectMember) _oObjModified;
            String key = makeKey(member);
            int nNewValue = 0;

            if (_oObjModified.isChangeProperty("VISIBLE")) {
                if (_oObjModified.getNewPropertyAsInt(
                        "VISIBLE", 0) > 0)
                    nNewValue++;
            } else if (_oObjModified.getPropertyAsInt("VISIBLE", 0) > 0) {
                nNewValue++;
            }
            if (_oObjModified
                    .isChangeProperty("DOOPERATION")) {
                if (_oObjModified.getNewPropertyAsInt(
                        "DOOPERATION", 0) > 0)
                    nNewValue += 2;
            } else if (_oObjModified.getPropertyAsInt("DOOPERATION", 0) > 0) {
                nNewValue += 2;
            }
            cache.set(getKey(key), new Integer(nNewValue));
        } else if (_oObjModified instanceof Right) {
            Right right = (Right) _oObjModified;
            if (!right.isChangeProperty("RIGHTVALUE")) {
                return;
            }
            // Read through Number, so any numeric type stored for the property works.
            long lNewValue = ((Number) right.getNewProperty("RIGHTVALUE")).longValue();
            BaseChannel currBaseChannel = makeCurrBaseChannel(right);
            if (currBaseChannel == null)
                return;

            // Writes triggered by a modification are attributed to the user in the current
            // context, not to the right's creator.
            User oLoginUser = getLoginUser();
            if (lNewValue == 0) {
                removeOperation(oLoginUser, right.getOperatorType(), right
                        .getOperatorId(), right.getObjType(), right.getObjId());
            } else if (lNewValue > 0) {
                addOperation(oLoginUser, right.getOperatorType(), right
                        .getOperatorId(), right.getObjType(), right.getObjId());

                if (currBaseChannel.isSite())
                    return;
                BaseChannel parent = currBaseChannel.getHost();
                while (parent != null) {
                    addVisible(oLoginUser, right.getOperatorType(), right
                            .getOperatorId(), parent.getWCMType(), parent
                            .getId());
                    if (parent.isSite())
                        break;
                    parent = parent.getHost();
                }

            }
        }

    }

    private String makeKey(ObjectMember _oMember) {
        return makeKey(_oMember.getMemberType(), _oMember.getMemberId(),
                _oMember.getObjType(), _oMember.getObjId());
    }

    /**
     * An operator object's WCM type serves as the member type and its id as the member id.
     */
    private String makeKey(BaseObj _currMember, int _nObjType, int _nObjId) {
        return makeKey(_currMember.getWCMType(), _currMember.getId(),
                _nObjType, _nObjId);
    }

    private String makeKey(int _nMemberType, int _nMemberId, int _nObjType,
            int _nObjId) {
        StringBuffer sbKey = new StringBuffer(32);
        sbKey.append(_nMemberType);
        sbKey.append(".");
        sbKey.append(_nMemberId);
        sbKey.append(".");
        sbKey.append(_nObjType);
        sbKey.append(".");
        sbKey.append(_nObjId);
        return sbKey.toString().intern();
    }

    /**
     * Clearing the entry makes later checks treat the pair as level 0.
     */
    private void removeFromCache(ObjectMember oMember) {
        String key = makeKey(oMember);
        cache.clear(getKey(key));
    }

    /**
     * Uses the same flag sum as doStart, so levels from the table and from added rows match.
     */
    private void putToCache(ObjectMember oMember) {
        String key = makeKey(oMember);
        int nValue = 0;
        if (oMember.isVisible())
            nValue += MEMBER_RIGHT_VISIBLE;
        if (oMember.isDoOperation())
            nValue += MEMBER_RIGHT_OPERATION;
        cache.set(getKey(key), new Integer(nValue));
    }

    @Override
    public ObjectMember getObjectMember(int _nMemberType, int _nMemberId,
            int _nObjType, int _nObjId) throws WCMException {
        return ObjectMember.findByMemberObj(_nMemberType, _nMemberId, _nObjType,
                _nObjId);
    }

    /**
     * Opens every member row for the object, binding its WCM type and id as filter parameters.
     */
    @Override
    public ObjectMembers getObjectMembers(CMSObj _obj) throws WCMException {
        WCMFilter filter = new WCMFilter("", "ObjType=? and ObjId=?", "");
        filter.addSearchValues(_obj.getWCMType());
        filter.addSearchValues(_obj.getId());
        ObjectMembers members = ObjectMembers
                .openWCMObjs(null, filter);
        return members;
    }

    /**
     * Logged-in user from the context; it is the acting user for writes caused by delete and
     * modify notifications.
     */
    private User getLoginUser() {
        return ContextHelper.getLoginUser();
    }

}
