/*
 * Manages WCM user accounts on behalf of the user in the current login context. It reads rights,
 * groups and roles, validates and saves users, deletes them logically or fully, changes status and
 * passwords, and answers whether someone administers groups, roles or users. Most queries build a
 * WCMFilter over an auth table and open the matching collection as ContextHelper.getLoginUser(),
 * so results depend on who is logged in. Saving always runs validate, then prepareSave, then
 * User.save. Full deletion reuses getGroups and getRoles, delegates unlinking to GroupMgr and
 * RoleMgr from DreamFactory, then clears right and member rows.
 */
package com.calbedor.cms.auth.domain;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.ObjectMembers;
import com.calbedor.cms.auth.persistent.RightValue;
import com.calbedor.cms.auth.persistent.Rights;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.Roles;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

import org.apache.log4j.Logger;

import java.util.UUID;

/**
 * <p>
 * Title: <code>UserMgr</code>
 * </p>
 * <p>
 * Description: WCM用户管理处理类！
 * </p>
 * 
 */
public class UserMgr {

    // 日志记录组件
    private static final Logger m_oLogger = Logger.getLogger(UserMgr.class.getName());

    /**
     * <p>
     * <code>USER_DEFAULT_PASSWORD</code>
     * </p>
     * 
     */
    public static final String USER_DEFAULT_PASSWORD = UUID.randomUUID().toString();

    public UserMgr() {

    }

    /**
     * <p>
     * Title: <code>getUserRightsOnWCMObj</code>
     * </p>
     * <p>
     * Description: 获取当前登录用户在指定类型对象上拥有的权限
     * </p>
     * 
     * @param _nObjType <code>int</code> 对象类型
     * @return <code>Rights</code>
     * @throws WCMException
     */
    public Rights getUserRightsOnWCMObj(int _nObjType) throws WCMException {
        // A missing login user is rejected with code 10 before any filter is built, because the
        // filter embeds that user's id.
        if (ContextHelper.getLoginUser() == null)
            throw new WCMException(10, I18NMessage.get(UserMgr.class,"UserMgr.label1","无效的用户对象,无法获取该用户在其它对象上拥有的权限!"));
        // Limits rights to those granted directly to the login user on objects of _nObjType; e.g.
        // login id 5 and type 101 give "OprType=204 and OprId=5 and ObjType=101". The value 204 is
        // the same operator type delete uses for this user's right and member rows.
        WCMFilter aFilter = new WCMFilter("", "OprType=" + 204 + " and OprId=" + ContextHelper.getLoginUser().getId() + " and ObjType=" + _nObjType, "");
        try {
            return Rights.openWCMObjs(ContextHelper.getLoginUser(), aFilter);
        } catch (WCMException ex) {
            // The failure is logged at debug level and rethrown as code 1100, with the type's
            // display name from WCMTypes so the caller sees which object type failed.
            m_oLogger.debug(I18NMessage.get(UserMgr.class,"UserMgr.label2","获取用户的权限失败:") + ex.getStackTraceText());
            throw new WCMException(1100, I18NMessage.get(UserMgr.class,"UserMgr.label3","获取用户在[") + WCMTypes.getObjName(_nObjType, true) + I18NMessage.get(UserMgr.class,"UserMgr.label4","]对象上的权限失败!"), ex);
        }
    }

    /**
     * <p>
     * Title: <code>getMyRightValue</code>
     * </p>
     * <p>
     * Description: 获取当前用户对指定对象(CMSObj)的权限值！
     * <p>
     * 有关权限定义，请参见{@link com.calbedor.cms.auth.persistent.RightValue}
     * <p>
     * 注意：该方法以登录用户的身份获取权限信息，即获取的权限为登录用户在指定对象上拥有的全部权限。
     * </p>
     * 
     * @param _obj <code>CMSObj</code> 操作的对象
     * 
     * @return <code>RightValue</code>
     * 
     * @throws WCMException
     */
    public RightValue getMyRightValue(CMSObj _obj) throws WCMException {
        // Null or invalid instances are refused with code 10 before their type and id are read;
        // valid objects go to the int overload.
        if (_obj == null || !_obj.isValidInstance())
            throw new WCMException(10, I18NMessage.get(UserMgr.class,"UserMgr.label5","无效的操作对象(User.getMyRightValue)"));
        return getMyRightValue(_obj.getWCMType(), _obj.getId());
    }

    /**
     * <p>
     * Title: <code>getMyRightValue</code>
     * </p>
     * <p>
     * Description: 获取指定对象的权限
     * </p>
     * <p>
     * 注意：该方法以登录用户的身份获取权限信息，即获取的权限为登录用户在指定对象上拥有的全部权限。
     * </p>
     * 
     * @param _objType <code>int</code> 取得权限的对象类型
     * @param _objId <code>int</code> 取得权限的对象标识
     * @return <code>RightValue</code>
     * @throws WCMException
     */
    public RightValue getMyRightValue(int _objType, int _objId) throws WCMException {
        try {
            // RightValue.load computes all rights the login user holds on the object; any
            // exception, checked or runtime, is wrapped as code 1100 with the cause kept.
            RightValue rightValue = new RightValue();
            rightValue.load(ContextHelper.getLoginUser(), _objType, _objId);
            return rightValue;
        } catch (Exception ex) {
            throw new WCMException(1100, I18NMessage.get(UserMgr.class,"UserMgr.label6","获取用户在指定对象上的权限值时失败(User.getMyRightValue)"), ex);
        }
    }

    /**
     * <p>
     * Title: <code>getGroups</code>
     * </p>
     * <p>
     * Description: 获得用户所在的分组的列表！
     * </p>
     * 
     * @return <code>Groups</code>
     * @throws WCMException
     */
    public Groups getGroups(User _dstUser) throws WCMException {
        if( _dstUser == null) {
            throw new WCMException(10, I18NMessage.get(UserMgr.class,"UserMgr.label7","无效用户对象!"));
        }
        // The filter reads GroupId values from wcmGrpUser rows whose UserId is the target's id, so
        // the result lists the target's groups, opened with the login user's permissions.
        WCMFilter aFilter = new WCMFilter("wcmGrpUser", "UserId=" + _dstUser.getId(), "", "GroupId");
        return Groups.openWCMObjs(ContextHelper.getLoginUser(), aFilter);
    }

    /**
     * <p>
     * Title: <code>getRoles</code>
     * </p>
     * <p>
     * Description: 获得用户隶属的角色！
     * </p>
     * 
     * @return <code>Roles</code>
     * @throws WCMException
     */
    public Roles getRoles(User _dstUser) throws WCMException {
        if( _dstUser == null) {
            throw new WCMException(10, I18NMessage.get(UserMgr.class,"UserMgr.label7","无效用户对象!"));
        }
        // This freshly created instance is replaced on the next line by the opened collection, so
        // only the opened result reaches the caller.
        Roles aRoles = Roles.createNewInstance(ContextHelper.getLoginUser());
        WCMFilter aFilter = new WCMFilter("wcmRoleUser", "UserId=" + _dstUser.getId(), "", "RoleId");
        aRoles = Roles.openWCMObjs(ContextHelper.getLoginUser(), aFilter);
        // 所有用户都隶属于标识为2的角色
        if (aRoles.indexOf(2) < 0) {
            // Role 2 is appended only when absent, so a user linked to role 7 alone comes back as
            // [7, 2] and a user with no wcmRoleUser rows still gets role 2.
            Role everyone = Role.findById(2);
            aRoles.addElement(everyone);
        }
        return aRoles;
    }

    /**
     * <p>
     * Title: <code>delete</code>
     * </p>
     * <p>
     * Description: 删除用户
     * </p>
     * <p>
     * 本方法不会实际的删除用户记录本身。
     * </p>
     * 
     * @param _bDrop
     *            <code>boolean</code> 是否需要彻底删除用户,此时去掉所有的权限分配和分组关系,否则使用逻辑删除
     */
    public boolean delete(User _aUserToBeDeleted, boolean _bDrop) throws WCMException {
        // A null user fails with code 20 and self-deletion with 1002; the self check compares
        // object references with the context's login user.
        if (_aUserToBeDeleted == null) {
            throw new WCMException(20, I18NMessage.get(UserMgr.class,"UserMgr.label8","欲删除的用户为空！"));
        }
        if (_aUserToBeDeleted == ContextHelper.getLoginUser()) {
            // 不能删除自己
            throw new WCMException(1002, I18NMessage.get(UserMgr.class,"UserMgr.label9","您无法删除自己！"));
        }

        // Logical deletion sets the deleted flag and goes through save, so validate runs again on
        // the name, while groups, roles and rights stay attached.
        if (!_bDrop) {
            // 逻辑删除
            _aUserToBeDeleted.canEdit(getLoginUser());
            _aUserToBeDeleted.setDeleted(true);
            save(_aUserToBeDeleted);
            return true;
        }

        try {// 彻底删除用户所有的关系
            // 1、清除用户所在分组
            // 2、清除用户所属角色
            // 3、清除用户的权限
            // 4、清除用户作为对象成员的关系

            GroupMgr currGroupMgr = (GroupMgr) DreamFactory.createObjectById("GroupMgr");
            // Every group membership is removed through GroupMgr.removeUser; null entries in the
            // collection are skipped.
            Groups currGroups = getGroups(_aUserToBeDeleted);
            if (currGroups != null && !currGroups.isEmpty()) {
                Group oGroup = null;
                for (int i = 0; i < currGroups.size(); i++) {
                    oGroup = (Group) currGroups.getAt(i);
                    if (oGroup != null) {
                        currGroupMgr.removeUser(_aUserToBeDeleted, oGroup);
                    }
                }
            }
            RoleMgr currRoleMgr = (RoleMgr) DreamFactory.createObjectById("RoleMgr");
            // getRoles adds role 2 when it is missing, so this loop also passes role 2 to
            // RoleMgr.removeUser even without a stored link.
            Roles currRoles = getRoles(_aUserToBeDeleted);
            if (currRoles != null && !currRoles.isEmpty()) {
                Role oRole = null;
                for (int i = 0; i < currRoles.size(); i++) {
                    oRole = (Role) currRoles.getAt(i);
                    if (oRole != null) {
                        currRoleMgr.removeUser(_aUserToBeDeleted, oRole);
                    }
                }
            }

            User currUser = this.getLoginUser();
            Rights rights = new Rights(currUser);
            // The bound values 204 and the target's id select every right granted directly to this
            // user; removeAll(true) then deletes them.
            WCMFilter filter = new WCMFilter("WCMRIGHT", "OprType=? and OprId=?", "");
            filter.addSearchValues(204);
            filter.addSearchValues(_aUserToBeDeleted.getId());
            rights.open(filter);
            rights.removeAll(true);

            // The same pair of values selects rows where the user appears as an object member,
            // which are removed the same way.
            filter = new WCMFilter("", "MEMBERTYPE=? AND MEMBERID=?", "", "");
            filter.addSearchValues(204);
            filter.addSearchValues(_aUserToBeDeleted.getId());
            ObjectMembers objectMembers = ObjectMembers.openWCMObjs(currUser, filter);
            objectMembers.removeAll(true);

            // 计划更新用户的相关信息
            UpdUserScheduleCreator.scheduleUpdUserRelatedInfo(_aUserToBeDeleted, currUser);

            // The account row is kept but renamed to name$id, e.g. "alice" with id 12 becomes
            // "alice$12", freeing the name for validate's findByName check when a new user is
            // added. Status becomes 40 and the deleted flag is cleared; User.save is called
            // directly, since validate would reject the '$'.
            _aUserToBeDeleted.canEdit(currUser);
            // 对用户名称追加$和用户标识作标记
            StringBuffer buffName = new StringBuffer(64);
            buffName.append(_aUserToBeDeleted.getName());
            buffName.append('$');
            buffName.append(_aUserToBeDeleted.getId());
            _aUserToBeDeleted.setProperty("USERNAME", buffName.toString());
            _aUserToBeDeleted.setStatus(40);
            _aUserToBeDeleted.setDeleted(false);
            _aUserToBeDeleted.save(currUser);

        } catch (WCMException ex) {

            // A WCMException is wrapped as code 1100, while any other exception is only logged and
            // yields false, so callers must both catch and check the returned boolean.
            m_oLogger.debug(ex.getStackTraceText());
            throw new WCMException(1100, I18NMessage.get(UserMgr.class,"UserMgr.label13","彻底删除用户失败!"), ex);
        } catch (Exception e) {
            m_oLogger.debug("ex: " + e.toString());
            return false;
        }
        return true;
    }

    /**
     * <p>
     * Title: <code>changeUserRegStatus</code>
     * </p>
     * <p>
     * Description: 根据_nNewStatusId状态号，修改指定用户的当前状态属性。
     * </p>
     * 
     * @param _nNewStatusId
     *            <code>int</code> 新的状态号
     * 
     * @return <code>boolean</code> 是否修改成功
     * @throws WCMException
     */
    public boolean changeUserRegStatus(User _dstUser, int _nNewStatusId) throws WCMException {
        if( _dstUser == null) {
            throw new WCMException(10, I18NMessage.get(UserMgr.class,"UserMgr.label14","请指定一个要更改的用户！"));
        }

        // An unchanged status returns true at once, with no lock check and no write.
        if (_nNewStatusId == _dstUser.getStatus()) {
            return true;
        }
        // A failed canEdit throws 1012; otherwise update runs even when setStatus reports failure,
        // and that result is what the caller gets.
        if (! _dstUser.canEdit(this.getLoginUser())) {
            throw new WCMException(1012, I18NMessage.get(UserMgr.class,"UserMgr.label15","当前对象可能已被其他用户锁定!"));
        }

        boolean bOperatSuccessed = _dstUser.setStatus(_nNewStatusId);

        _dstUser.update(this.getLoginUser());

        return bOperatSuccessed;
    }

    /**
     * <p>
     * Title: <code>getConsignUsers</code>
     * </p>
     * <p>
     * Description: 获得指定功能模块_nModuleType的所有的委托人！
     * </p>
     * <p>
     * 只考虑当天有效的委托信息(已经过期的委托会被过滤)
     * </p>
     * 
     * @param _nModuleType
     *            <code>int</code> 委托功能模块
     * @return <code>Users</code> 委托人列表
     * @throws WCMException
     */

    public Users getConsignUsers(int _nModuleType) throws WCMException {

        // A trustee record counts when it starts by 23:59:59 today and ends no earlier than
        // 00:00:00 today, so a range ending at today's midnight still matches; sqlDateTime renders
        // each literal for the active database type.
        String sNowTime = CMyDateTime.now().toString("yyyy-MM-dd");
        String sTimeSql = "StartTime<=" + getDBManager().getDBType().sqlDateTime(sNowTime + " 23:59:59", "YYYY-MM-DD HH24:MI:SS") + " and EndTime>=" + getDBManager().getDBType().sqlDateTime(sNowTime + " 00:00:00", "YYYY-MM-DD HH24:MI:SS");
        String sTrusteeWhere = "Status>0 and (" + sTimeSql + ") and Module=" + _nModuleType;
        // The trustee conditions, Status>0, today's date window and the module, are wrapped in an
        // EXISTS test over wcmTrusteeInfo that filters WCMUSER rows.
        String sWhere = "EXISTS(select Trustee from wcmTrusteeInfo where " + sTrusteeWhere + ")";

        WCMFilter aFilter = new WCMFilter("WCMUSER", sWhere, "");
        try {
            return Users.openWCMObjs(ContextHelper.getLoginUser(), aFilter);
        } catch (WCMException ex) {
            m_oLogger.debug(I18NMessage.get(UserMgr.class,"UserMgr.label16","获取指定模块的所有的委托人失败:") + ex.getStackTraceText());
            throw new WCMException(1100, I18NMessage.get(UserMgr.class,"UserMgr.label17","获取指定模块的所有的委托人失败!"), ex);
        }
    }

    /**
     * <p>
     * Title: <code>getMyRights</code>
     * </p>
     * <p>
     * Description: 获取指定操作者(_nOperatorType，_nOperatorId),在指定类型<code>_nObjType</code>的对象上的权限!
     * </p>
     * 
     * @param _nOperatorType
     *            <code>int</code> 操作者类型(用户、分组或角色)
     * @param _nOperatorId
     *            <code>int</code> 操作者id
     * @param _nObjType
     *            <code>int</code> 要进行分配权限的对象类型
     * 
     * @return <code>Rights</code>
     * @throws WCMException
     */
    public Rights getMyRights(int _nOperatorType, int _nOperatorId, int _nObjType) throws WCMException {
        // The operator type must be the user, role or group OBJ_TYPE, and both ids must be
        // positive; each failure throws code 10.
        if ((_nOperatorType != User.OBJ_TYPE) && (_nOperatorType != Role.OBJ_TYPE) && (_nOperatorType != Group.OBJ_TYPE)) {
            throw new WCMException(10, I18NMessage.get(UserMgr.class,"UserMgr.label18","无效的操作者类型!"));
        }

        if (_nOperatorId <= 0 || _nObjType <= 0) {
            throw new WCMException(10, I18NMessage.get(UserMgr.class,"UserMgr.label19","无效的对象id!"));
        }

        // Unlike getUserRightsOnWCMObj, the operator here is any user, role or group given by the
        // caller, not the login user.
        String sWhere = "OprType=" + _nOperatorType + " and OprId=" + _nOperatorId + " and ObjType=" + _nObjType;
        WCMFilter aFilter = new WCMFilter("WCMRIGHT", sWhere, "");
        return Rights.openWCMObjs(ContextHelper.getLoginUser(), aFilter);
    }
    
    /**
     * <p>
     * Title: <code> save</code>
     * </p>
     * <p>
     * Description: 验证并保存用户。
     * </p>
     * 
     * @param _dstUser
     *            <code>User</code>需要保存的用户对象
     * @return <code>User</code>执行完保存操作后的用户对象
     * @throws WCMException
     */
    public User save(User _dstUser) throws WCMException {
        m_oLogger.debug(I18NMessage.get(UserMgr.class,"UserMgr.label20","【LOG】开始保存用户：UserMgr.save"));
        // Order matters: validate checks the name as supplied, prepareSave then fills nickname and
        // password, and only then is the row persisted as the login user.
        validate(_dstUser);
        _dstUser = prepareSave(_dstUser);
        _dstUser.save(ContextHelper.getLoginUser());
        return _dstUser;
    }
    
    /**
     * <p>
     * Title: <code> validate</code>
     * </p>
     * <p>
     * Description: 验证用户信息.验证失败抛出异常
     * </p>
     * 
     * @param _dstUser
     *            <code>User</code>需要验证的用户
     * 
     */
    private void validate(User _dstUser) throws WCMException {
        if (_dstUser == null) {
            throw new WCMException(20, I18NMessage.get(UserMgr.class,"UserMgr.label21","用户为空！"));
        }

        if (_dstUser.getName() == null) {
            throw new WCMException(1106, I18NMessage.get(UserMgr.class,"UserMgr.label22","用户姓名不能为空！"));
        }

        // The trimmed name is used only for the checks below; the stored name is not trimmed here.
        String sName = _dstUser.getName().trim();

        // 用户名长度限制
        int len = CMyString.getBytesLength(sName);
        // Length is measured in bytes by CMyString.getBytesLength and must be 3 to 50 inclusive,
        // so multibyte characters may count more than once toward both limits.
        int MIN_LEN = 3;
        int MAX_LEN = 50;
        if (len < MIN_LEN || len > MAX_LEN) {
            throw new WCMException(10, I18NMessage.get(UserMgr.class,"UserMgr.label23","用户姓名不在长度范围内！"));
        }

        // 用户名不能有非法字符
        if (!isNameValid(sName)) {
            throw new WCMException(10, I18NMessage.get(UserMgr.class,"UserMgr.label24","用户名中包含无效字符！"));
        }

        // 新建用户时检查用户名是否可用
        if (_dstUser.isAddMode() && User.findByName(sName) != null) {
            throw new WCMException(10,I18NMessage.get(UserMgr.class,"UserMgr.label25","用户名已经存在！"));
        }
        // Uniqueness is checked only in add mode, so edits keep their existing name; the "system"
        // comparison is exact and case-sensitive, so "System" passes, and the refusal uses code
        // 1104.
        if (sName.compareTo("system") == 0)
            throw new WCMException(1104, I18NMessage.get(UserMgr.class,"UserMgr.label26","用户名")+"system"+I18NMessage.get(UserMgr.class,"UserMgr.label27","禁止使用"));

    }
    
    /**
     * <p>
     * Title: <code> prepareSave</code>
     * </p>
     * <p>
     * Description: 保存前预操作
     * </p>
     * 
     * @throws WCMException
     */
    private User prepareSave(User _dstUser) throws WCMException {
        // 昵称默认等于名称
        if (_dstUser.getNickName() == null) {
            // The nickname is copied from the name only when null; an empty string is kept as is.
            _dstUser.setNickName(_dstUser.getName());
        }

        // 密码为空时设为新生成的随机值
        String sPassword = _dstUser.getPropertyAsString("PASSWORD");
        // A null, empty or whitespace-only password is replaced by a new random UUID string on
        // each save, unrelated to USER_DEFAULT_PASSWORD.
        if (sPassword == null || sPassword.trim().length() == 0) {
            _dstUser.setProperty("PASSWORD", UUID.randomUUID().toString());
        }

        return _dstUser;
    }

    /**
     * Password change: passwordIs must accept the old password, a locked object fails with 1013
     * naming the locker and the login user, and the new password is stored as given before update.
     */
    public boolean resetPassword(User _dstUser, String _sOldPassword, String _sNewPassword) throws WCMException {
        if ( _dstUser == null) 
            throw new WCMException(10, I18NMessage.get(UserMgr.class,"UserMgr.label28","无效的用户!"));
        // 检查密码是否正确
        if (!_dstUser.passwordIs(_sOldPassword)) {
            throw new WCMException(10, I18NMessage.get(UserMgr.class,"UserMgr.label29","错误的旧密码,请输入正确的旧密码!"));
        }
        // 当前对象可能已经被用户锁定！
        if (! _dstUser.canEdit(this.getLoginUser())) {
            throw new WCMException(1013, I18NMessage.get(UserMgr.class,"UserMgr.label30","对象已经被用户[") + _dstUser.getLockerUserName() + I18NMessage.get(UserMgr.class,"UserMgr.label31","]锁定!不能被当前用户[") + getLoginUserName() + I18NMessage.get(UserMgr.class,"UserMgr.label32","]修改!"));
        }
        _dstUser.setProperty("PASSWORD", _sNewPassword);
        _dstUser.update(ContextHelper.getLoginUser());
        return true;
    }

    /**
     * Resets the password to the SYSUSERPWD init property from ConfigServer; a login user is
     * required, otherwise code 1002.
     */
    public boolean resetPassword(User _dstUser) throws WCMException {
        if ( _dstUser == null) 
            throw new WCMException(10, I18NMessage.get(UserMgr.class,"UserMgr.label28","无效的用户!"));
        User user = this.getLoginUser();
        if(user == null) 
            throw new WCMException(1002, I18NMessage.get(UserMgr.class,"UserMgr.label33","操作没有相关的用户!"));
        // 取得默认的密码
        String sPassword = ConfigServer.getServer().getInitProperty("SYSUSERPWD");

        _dstUser.canEdit(user);
        _dstUser.setProperty("PASSWORD", sPassword);
        _dstUser.update(user);
        return true;
    }

    /**
     * Sets the given password directly, without checking the old one; like the other reset, it
     * requires a login user and fails with 1002 otherwise.
     */
    public boolean resetPassword(User _dstUser, String _sNewPassword) throws WCMException {
        if ( _dstUser == null) 
            throw new WCMException(10, I18NMessage.get(UserMgr.class,"UserMgr.label28","无效的用户!"));
        User user = this.getLoginUser();
        if(user == null) 
            throw new WCMException(1002, I18NMessage.get(UserMgr.class,"UserMgr.label33","操作没有相关的用户!"));

        _dstUser.canEdit(user);
        _dstUser.setProperty("PASSWORD", _sNewPassword);
        _dstUser.update(user);
        return true;
    }
    
    private boolean isNameValid(String _sName) {
        // 用户名不能有非法字符
        String sInvalid = "\\\"\'!@#$%^&*()";
        for (int i = 0; i < sInvalid.length(); i++) {
            String sChar = sInvalid.substring(i, i + 1);
            if (_sName.indexOf(sChar) != -1)
                return false;
        }
        return true;
    }

    /**
     * <p>
     * Title: <code>getDBManager</code>
     * </p>
     * <p>
     * Description: 获取已启动的数据库管理类！
     * </p>
     * 
     * @return DBManager
     * @throws WCMException
     * 
     */
    protected DBManager getDBManager() throws WCMException {
        // A missing or unstarted manager throws code 10 here, before any SQL is built from its
        // database type.
        DBManager currDBManager = DBManager.getDBManager();
        if (currDBManager == null || !currDBManager.isStarted()) {
        	throw new WCMException(10, I18NMessage.get(UserMgr.class,"UserMgr.label34","DBManaer配置不正确！"));
        }

        if (!currDBManager.isStarted()) {
            throw new WCMException(10, I18NMessage.get(UserMgr.class,"UserMgr.label35","DBManaer没有启动！"));
        }
        return currDBManager;
    }

    private User getLoginUser() {
        return ContextHelper.getLoginUser();
    }

    private String getLoginUserName() {
        User loginUser = getLoginUser();
        // An empty string stands in for a missing login user, so lock messages can still be
        // concatenated.
        if (loginUser == null) {
            return "";
        } else {
            return loginUser.getName();
        }
    }
    
    
    public boolean isAdminOfGroup(User _user) throws WCMException {
        if (_user == null) {
            return false;
        }
        // Counts wcmGrpUser rows flagged IsAdministrator=1 for the user in any group; one or more
        // rows means true.
        String sSql = "SELECT COUNT(*) FROM WCMGRPUSER WHERE IsAdministrator=1"
                + " AND UserId=" + _user.getId();
        int total = DBManager.getDBManager().sqlExecuteIntQuery(sSql);
        if (total < 1) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * <p>
     * Title: <code>isManagerOfRole</code>
     * </p>
     * <p>
     * Description: 是否是角色管理员
     * </p>
     * 
     * @param _user
     *            <code>User</code> 用户
     */
    public boolean isManagerOfRole(User _user) throws WCMException {
        if (_user == null) {
            return false;
        }
        // True when the user is linked to any role named RoleManagers, found through the WCMROLE
        // subquery.
        String sSql = "SELECT COUNT(*) FROM WCMROLEUSER "
                + "WHERE RoleId IN (SELECT RoleId "
                + "FROM WCMROLE WHERE RoleName='RoleManagers')" + " AND UserId="
                + _user.getId();
        int total = DBManager.getDBManager().sqlExecuteIntQuery(sSql);
        if (total < 1) {
            return false;
        } else {
            return true;
        }
    }
    
    public boolean isManagerOfUser(User _user) throws WCMException {
        User loginUser = ContextHelper.getLoginUser();
        // 检查登录用户是否为该用户所在某一分组的管理员；用户不属于任何分组时，检查登录用户是否为任一分组的管理员
        GroupMgr groupMgr = (GroupMgr) DreamFactory
                .createObjectById("GroupMgr");
        // getGroups throws code 10 for a null _user. With no groups, any group admin qualifies;
        // otherwise the login user must administer one of the target's groups, tested by
        // isAdministrator with true as its third argument.
        Groups groups = getGroups(_user);
        if (groups == null || groups.isEmpty()) {
            return isAdminOfGroup(loginUser);
        } else {
            for (int i = 0; i < groups.size(); i++) {
                if (groupMgr.isAdministrator((Group) groups.getAt(i),
                        loginUser, true)) {
                    return true;
                }
            }
            return false;
        }
    }
    
    public Users getCanManagerUsers(User _oUser) throws WCMException {
        if(_oUser == null){
            return null;
        }
        // Merges with addWith the users of every group that GroupMgr.getGroups(_oUser, null)
        // returns; a null input returns null rather than an empty collection.
        User loginUser = ContextHelper.getLoginUser();
        Users users = Users.createNewInstance(loginUser);
        GroupMgr groupMgr = (GroupMgr) DreamFactory.createObjectById("GroupMgr");
        Groups groups = groupMgr.getGroups(_oUser, null);
        Group group;
        for (int i = 0; i < groups.size(); i++) {
            group = (Group) groups.getAt(i);
            users.addWith(groupMgr.getUsers(group, null, true));
        }
        return users;
    }
}
