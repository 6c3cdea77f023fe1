/*
 * Carries out user-account work on behalf of the login user taken from ContextHelper: permission
 * lookups, group and role membership queries, soft and hard deletion, status changes, validation
 * and saving, password resets, finding delegates and checks for group or role administrators. The
 * class keeps no per-instance state, and most methods read the login user afresh on each call.
 * save always runs validate, then prepareSave, then User.save, so every rule in validate applies
 * to any save routed through this class. A hard delete detaches the user from groups, roles,
 * rights and object memberships in turn, then keeps the row under a changed name and status.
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
 * 用户管理类
 */
public class UserMgr {

    private static final Logger m_oLogger = Logger.getLogger(UserMgr.class.getName());

    /**
     * 用户默认密码
     */
    public final static String USER_DEFAULT_PASSWORD = UUID.randomUUID().toString();

    /**
     * Only static members exist, so separately created instances behave identically.
     */
    public UserMgr() {
    }

    //=============================关于权限的方法---begin==================================

    /**
     * 获取当前用户在指定类型对象上拥有的权限
     *
     * @param wcmType 对象类型
     * @return Rights
     */
    public Rights getUserRightsOnWCMObj(int wcmType) throws WCMException {
        // The guard must come first, because the next lines dereference the login user to read its
        // id.
        if (null == ContextHelper.getLoginUser()) {
            throw new WCMException(10,
                    I18NMessage.get(UserMgr.class
                            , "UserMgr.label1",
                            "无效的用户对象,无法获取该用户在其它对象上拥有的权限!"));
        }
        // For login user id 5 and wcmType 101 this builds "OprType=204 and OprId=5 and
        // ObjType=101". It uses the same operator type 204 that delete uses when it removes a
        // user's rights.
        String strCond = "OprType=" + 204;
        strCond += " and OprId=" + ContextHelper.getLoginUser().getId();
        strCond += " and ObjType=" + wcmType;
        WCMFilter filter = new WCMFilter("", strCond, "");
        try {
            return Rights.openWCMObjs(ContextHelper.getLoginUser(), filter);
        } catch (WCMException ex) {
            // The failure is logged at debug level and rethrown as code 1100. The message names
            // the object type through WCMTypes.getObjName, and the original exception is kept as
            // the cause.
            m_oLogger.debug(I18NMessage.get(UserMgr.class
                            , "UserMgr.label2",
                    "获取用户的权限失败:") + ex.getStackTraceText());
            throw new WCMException(1100,
                    I18NMessage.get(UserMgr.class
                            , "UserMgr.label3",
                            "获取用户在[") + WCMTypes.getObjName(wcmType, true)
                            + I18NMessage.get(UserMgr.class
                            , "UserMgr.label4",
                            "]对象上的权限失败!"), ex);
        }
    }

    /**
     * 获取当前用户在某个对象上的权限值
     *
     * @param obj 对象
     * @return 权限
     */
    public RightValue getMyRightValue(CMSObj obj)
            throws WCMException {
        // Null or invalid objects are rejected with code 10 before the type and id are read for
        // the overload below.
        if (null == obj || false == obj.isValidInstance()) {
            throw new WCMException(10,
                    I18NMessage.get(UserMgr.class
                            , "UserMgr.label5",
                            "无效的操作对象(User.getMyRightValue)"));
        }
        return getMyRightValue(obj.getWCMType(), obj.getId());
    }

    /**
     * 获取当前用户在某个对象上的权限值
     *
     * @param wcmType 对象类型
     * @param objId   对象id
     * @return 权限
     * @see RightValue
     */
    public RightValue getMyRightValue(int wcmType, int objId)
            throws WCMException {
        // Any exception from load, including runtime ones, surfaces to callers as a WCMException
        // with code 1100.
        try {
            RightValue rightValue = new RightValue();
            rightValue.load(ContextHelper.getLoginUser(), wcmType, objId);
            return rightValue;
        } catch (Exception e) {
            throw new WCMException(1100,
                    I18NMessage.get(UserMgr.class
                            , "UserMgr.label6",
                            "获取用户在指定对象上的权限值时失败(User.getMyRightValue)"), e);
        }
    }

    //=============================关于权限的方法---end==================================


    /**
     * 查看指定用户所在的用户组
     *
     * @return Groups
     */
    public Groups getGroups(User user) throws WCMException {
        if (null == user) {
            throw new WCMException(10,
                    I18NMessage.get(UserMgr.class
                            , "UserMgr.label7",
                            "无效用户对象!"));
        }
        // Groups are found through the wcmGrpUser link rows whose UserId matches. For user id 7
        // the condition is "UserId=7".
        WCMFilter filter = new WCMFilter("wcmGrpUser"
                , new StringBuffer("UserId").append('=').append(user.getId()).toString(), "", "GroupId");
        return Groups.openWCMObjs(ContextHelper.getLoginUser(), filter);
    }

    /**
     * 查看指定用户所在的角色列表(总是包含ID为2的角色)
     *
     * @return Roles
     */
    public Roles getRoles(User user) throws WCMException {
        if (null == user) {
            throw new WCMException(10,
                    I18NMessage.get(UserMgr.class
                            , "UserMgr.label7",
                            "无效用户对象!"));
        }
        Roles roles = Roles.createNewInstance(ContextHelper.getLoginUser());
        WCMFilter filter = new WCMFilter("wcmRoleUser", new StringBuffer("UserId").append('=').append(user.getId()).toString(), "", "RoleId");
        roles = Roles.openWCMObjs(ContextHelper.getLoginUser(), filter);
        // Role 2 is added whenever the link table lacks it, so every returned list contains it. As
        // a result, a hard delete also calls removeUser for role 2.
        if (roles.indexOf(2) < 0) {
            roles.addElement(Role.findById(2));
        }
        return roles;
    }

    /**
     * 删除用户
     *
     * @param trueDelete 是否彻底删除
     * @return 是否删除成功
     */
    public boolean delete(User user, boolean trueDelete) throws WCMException {
        // A null user gives code 20 here, while the lookup methods use code 10.
        if (null == user) {
            throw new WCMException(20,
                    I18NMessage.get(UserMgr.class
                            , "UserMgr.label8",
                            "欲删除的用户为空！"));
        }
        // The check compares references, so it is true only when the very same User instance as
        // the login user is passed in.
        if (user == ContextHelper.getLoginUser()) {
            throw new WCMException(1002,
                    I18NMessage.get(UserMgr.class
                            , "UserMgr.label9",
                            "您无法删除自己！"));
        }
        // A soft delete goes through this class's save, so validate and prepareSave run. A name
        // that fails validation therefore blocks the soft delete.
        if (!trueDelete) {
            //-- 更新用户的状态为逻辑删除 --
            user.canEdit(getLoginUser());
            user.setDeleted(true);
            save(user);
            return true;
        } else {
            // The order is: group links, role links, rights rows, object memberships, the
            // scheduled related-info update, and finally the rename and status change on the user
            // row itself.
            try {
                //从用户组中删除
                GroupMgr groupMgr = (GroupMgr) DreamFactory.createObjectById("GroupMgr");
                Groups groups = this.getGroups(user);
                if (null != groups && !groups.isEmpty()) {
                    for (int i = 0; i < groups.size(); i++) {
                        Group group = (Group) groups.getAt(i);
                        if (null != group) {
                            groupMgr.removeUser(user, group);
                        }
                    }
                }

                //从角色中删除
                RoleMgr roleMgr = (RoleMgr) DreamFactory.createObjectById("RoleMgr");
                Roles roles = this.getRoles(user);
                if (null != roles && !roles.isEmpty()) {
                    for (int i = 0; i < roles.size(); i++) {
                        Role role = (Role) roles.getAt(i);
                        if (null != role) {
                            roleMgr.removeUser(user, role);
                        }
                    }
                }

                //-- 删除权限 --
                User loginUser = this.getLoginUser();
                Rights rights = new Rights(loginUser);
                // The placeholders are bound in the order added: operator type 204 first, then the
                // user id.
                WCMFilter filter = new WCMFilter("WCMRIGHT", "OprType" + "=? and " + "OprId" + "=?", "");
                filter.addSearchValues(204);
                filter.addSearchValues(user.getId());
                rights.open(filter);
                rights.removeAll(true);

                // Object memberships where this user appears as a member of type 204 are opened
                // and removed, just like the rights above.
                WCMFilter omfilter = new WCMFilter("",
                        "MEMBERTYPE" + "=? AND " + "MEMBERID" + "=?",
                        "", "");
                omfilter.addSearchValues(204);
                omfilter.addSearchValues(user.getId());
                ObjectMembers objmembers = ObjectMembers.openWCMObjs(loginUser,
                        omfilter);
                objmembers.removeAll(true);
                UpdUserScheduleCreator.scheduleUpdUserRelatedInfo(user, loginUser);

                //删除用户信息，但是不从数据库中删除
                user.canEdit(loginUser);
                //修改用户登录名称
                StringBuffer name = new StringBuffer(64);
                // For name "alice" and id 12 the login name becomes "alice$12". The original name
                // then no longer matches this row.
                name.append(user.getName());
                name.append('$');
                name.append(user.getId());
                user.setProperty("USERNAME", name.toString());

                // The row stays in the database with status 40 and the deleted flag cleared.
                // user.save is called directly rather than this.save, and that matters because
                // isNameValid rejects the '$' in the new name.
                user.setStatus(40);
                user.setDeleted(false);
                user.save(loginUser);
                return true;
            } catch (WCMException ex) {
                // Checked WCMExceptions are rethrown as code 1100 with the cause attached.
                m_oLogger.debug(ex.getStackTraceText());
                throw new WCMException(1100,
                        I18NMessage.get(UserMgr.class
                                , "UserMgr.label13",
                                "彻底删除用户失败!"), ex);
            } catch (Exception ex) {
                // Any other exception is only logged at debug level. Control then falls through to
                // return false.
                m_oLogger.debug("ex: " + ex.toString());
            }
        }
        // Only a hard delete that hit a non-WCMException reaches this line.
        return false;
    }

    /**
     * 改变用户的注册状态
     *
     * @return 是否操作成功
     */
    public boolean changeUserRegStatus(User user, int status)
            throws WCMException {
        if (null == user) {
            throw new WCMException(10,
                    I18NMessage.get(UserMgr.class
                            , "UserMgr.label14",
                            "请指定一个要更改的用户！"));
        }
        // If the status is unchanged, the method returns true without taking the edit lock or
        // writing anything.
        if (status == user.getStatus()) {
            return true;
        }
        // Failing to get the edit lock gives code 1012, and the status is left untouched.
        if (!user.canEdit(ContextHelper.getLoginUser())) {
            throw new WCMException(1012,
                    I18NMessage.get(UserMgr.class
                            , "UserMgr.label15",
                            "当前对象可能已被其他用户锁定!"));
        }
        // The result of setStatus is returned even though update runs regardless of it.
        boolean bRet = user.setStatus(status);
        user.update(ContextHelper.getLoginUser());
        return bRet;
    }

    /**
     * 取得某一模块下的委托人列表
     *
     * @return Users
     */
    public Users getConsignUsers(int module) throws WCMException {
        // Today's date is turned into two database datetime literals, one for 00:00:00 and one for
        // 23:59:59, using the SQL syntax of the configured database type.
        String toDay = CMyDateTime.now().toString("yyyy-MM-dd");
        String dbString = getDBManager().getDBType().sqlDateTime(toDay
                + " " + "23:59:59", "YYYY-MM-DD HH24:MI:SS");
        String dbString_Min = getDBManager().getDBType().sqlDateTime(toDay
                + " " + "00:00:00", "YYYY-MM-DD HH24:MI:SS");
        // The time condition matches entries whose StartTime is no later than the end of today and
        // whose EndTime is no earlier than its start. In other words, any entry active at some
        // point today.
        StringBuffer condBuf = new StringBuffer();
        condBuf.append("StartTime").append("<=");
        condBuf.append(dbString);
        condBuf.append(" and ");
        condBuf.append("EndTime").append(">=");
        condBuf.append(dbString_Min);
        String timeCond = condBuf.toString();

        // Adds Status>0 and the exact module number to the time window. For module 3 the condition
        // ends with "Module=3".
        condBuf = new StringBuffer();
        condBuf.append("Status").append(">0");
        condBuf.append(" and ");
        condBuf.append("(" + timeCond + ")");
        condBuf.append(" and ");
        condBuf.append("Module").append("=");
        condBuf.append(module);
        String condition = condBuf.toString();

        StringBuffer sqlBuf = new StringBuffer();
        // WCMUSER rows are selected when this EXISTS subquery over wcmTrusteeInfo finds a matching
        // row.
        sqlBuf.append("EXISTS(select ");
        sqlBuf.append("Trustee");
        sqlBuf.append(" from ");
        sqlBuf.append("wcmTrusteeInfo");
        sqlBuf.append(" where ");
        sqlBuf.append(condition).append(")");

        String cond = sqlBuf.toString();
        WCMFilter filter = new WCMFilter("WCMUSER", cond, "");
        try {
            return Users.openWCMObjs(ContextHelper.getLoginUser(), filter);
        } catch (WCMException ex) {
            m_oLogger.debug(I18NMessage.get(UserMgr.class
                            , "UserMgr.label16",
                            "获取指定模块的所有的委托人失败:") + ex.getStackTraceText());
            // A query failure is logged, then rethrown as code 1100 with the cause kept.
            throw new WCMException(1100,
                    I18NMessage.get(UserMgr.class
                            , "UserMgr.label17",
                            "获取指定模块的所有的委托人失败!"), ex);
        }
    }

    /**
     * 获取某个操作者在指定类型对象上的所有权限。
     * 实现特点：
     * 1）查询WCMRIGHT表。
     * 2）被查询的字段只有：OprType、OprId、ObjType
     */
    public Rights getMyRights(int oprtype, int oprid, int objtype)
            throws WCMException {
        // Only operator types 204, 203 and 201 are accepted. Both ids must be positive, otherwise
        // code 10 is thrown before any query runs.
        Rights rights = null;
        //------------------检验参数的有效性--------------------
        if (oprtype != 204 && oprtype != 203
                && oprtype != 201) {
            throw new WCMException(10,
                    I18NMessage.get(UserMgr.class
                            , "UserMgr.label18",
                            "无效的操作者类型!"));
        }
        if (oprid <= 0 || objtype <= 0) {
            throw new WCMException(10,
                    I18NMessage.get(UserMgr.class
                            , "UserMgr.label19",
                            "无效的对象id!"));
        }
        //-------------------组装查询条件-------------------------
        String whereClause = new StringBuffer("OprType").append('=').append(oprtype).
                append(" and ").append("OprId").append('=').append(oprid).
                append(" and ").append("ObjType").append('=').append(objtype).
                toString();
        // For oprtype 204, oprid 5 and objtype 101 the WCMRIGHT condition is "OprType=204 and
        // OprId=5 and ObjType=101".
        WCMFilter fwcmusr = new WCMFilter("WCMRIGHT", whereClause, "");
        rights = Rights.openWCMObjs(ContextHelper.getLoginUser(), fwcmusr);
        return rights;
    }


    /**
     * 保存用户对象。
     * 1)属性验证;
     */
    public User save(User user) throws WCMException {
        m_oLogger.debug(I18NMessage.get(UserMgr.class
                        , "UserMgr.label20",
                        "【LOG】开始保存用户：UserMgr.save"));
        // validate throws before anything is written. prepareSave then fills defaults on the same
        // instance, which is the one saved and returned.
        validate(user);
        User user2Save = prepareSave(user);
        user2Save.save(ContextHelper.getLoginUser());
        return user2Save;
    }

    /**
     * Checks run in order and stop at the first failure. A null user gives code 20, and a null
     * name gives code 1106. A trimmed name whose byte length from CMyString.getBytesLength is
     * outside 3 to 50 gives code 10; for example, "ab" is 2 bytes and is rejected. A forbidden
     * character also gives code 10. A name already taken gives code 10, but only in add mode. The
     * exact name "system" gives code 1104.
     */
    private void validate(User user) throws WCMException {
        //------------参数验证------------------
        if (null == user) {
            throw new WCMException(20,
                    I18NMessage.get(UserMgr.class
                            , "UserMgr.label21",
                            "用户为空！"));
        }
        if (null == user.getName()) {
            throw new WCMException(1106,
                    I18NMessage.get(UserMgr.class
                            , "UserMgr.label22",
                            "用户姓名不能为空！"));
        }
        // The checks use the trimmed name, but the stored name is not trimmed here.
        String sName = user.getName().trim();
        int size = CMyString.getBytesLength(sName);
        //-- 检查用户姓名长度 --
        if (size < 3 || size > 50) {
            throw new WCMException(10,
                    I18NMessage.get(UserMgr.class
                            , "UserMgr.label23",
                            "用户姓名不在长度范围内！"));
        }
        if (!isNameValid(sName)) {
            throw new WCMException(10,
                    I18NMessage
                            .get(UserMgr.class
                            , "UserMgr.label24",
                            "用户名中包含无效字符！"));
        }
        //-- 检查用户名是否重复 --
        if (user.isAddMode() && User.findByName(sName) != null) {
            throw new WCMException(10,
                    I18NMessage
                            .get(UserMgr.class
                            , "UserMgr.label25",
                            "用户名已经存在！"));
        }
        //-- 检查保留用户名 --
        if (sName.compareTo("system") == 0) {
            throw new WCMException(1104,
                    I18NMessage.get(UserMgr.class
                            , "UserMgr.label26",
                            "用户名") + "system" + I18NMessage
                            .get(UserMgr.class
                            , "UserMgr.label27",
                            "禁止使用"));
        }
    }

    //保存前准备数据
    private User prepareSave(User user) throws WCMException {
        //-- 设置昵称 --
        if (null == user.getNickName()) {
            // A null nickname is filled with the login name. An empty, non-null nickname is kept.
            user.setNickName(user.getName());
        }

        //-- 缺省密码 --
        String sPass = user.getPropertyAsString("PASSWORD");
        // A null or blank password falls back to a newly generated random value. This happens on
        // every save, not only when a user is created.
        if (null == sPass || 0 == sPass.trim().length()) {
            user.setProperty("PASSWORD", UUID.randomUUID().toString());
        }

        return user;
    }

    /**
     * 密码修改
     *
     * @param user        用户
     * @param sOldPass    旧密码
     * @param sNewPassRep 新密码
     * @return boolean 结果
     * @throws WCMException
     */
    public boolean resetPassword(User user, String sOldPass, String sNewPassRep) throws WCMException {
        if (null == user) {
            throw new WCMException(10,
                    I18NMessage.get(UserMgr.class
                            , "UserMgr.label28",
                            "无效的用户!"));
        }
        // The old password is verified before the edit lock is tried. A wrong password gives code
        // 10, and a lock failure gives code 1013.
        if (!user.passwordIs(sOldPass)) {
            throw new WCMException(10,
                    I18NMessage.get(UserMgr.class
                            , "UserMgr.label29",
                            "错误的旧密码,请输入正确的旧密码!"));
        }
        if (!user.canEdit(getLoginUser())) {
            throw new WCMException(1013,
                    I18NMessage.get(UserMgr.class
                            , "UserMgr.label30",
                            "对象已经被用户[") + user.getLockerUserName()
                            + I18NMessage.get(UserMgr.class
                            , "UserMgr.label31",
                            "]锁定!不能被当前用户[") + getLoginUserName()
                            + I18NMessage.get(UserMgr.class
                            , "UserMgr.label32",
                            "]修改!"));
        }
        // update is used instead of this.save, so validate and prepareSave do not run. A blank new
        // password is stored as given.
        user.setProperty("PASSWORD", sNewPassRep);
        user.update(ContextHelper.getLoginUser());
        return true;
    }

    /**
     * Resets to the SYSUSERPWD init value from ConfigServer and requires a login user, otherwise
     * code 1002. No old password is checked.
     */
    public boolean resetPassword(User user) throws WCMException {
        if (null == user) {
            throw new WCMException(10,
                    I18NMessage.get(UserMgr.class
                            , "UserMgr.label28",
                            "无效的用户!"));
        }
        User oLoginUser = this.getLoginUser();
        if (oLoginUser == null) {
            throw new WCMException(1002,
                    I18NMessage.get(UserMgr.class
                            , "UserMgr.label33",
                            "操作没有相关的用户!"));
        }
        String sInitPwd = ConfigServer.getServer().getInitProperty("SYSUSERPWD");
        user.canEdit(oLoginUser);
        user.setProperty("PASSWORD", sInitPwd);
        user.update(oLoginUser);
        return true;
    }

    /**
     * Sets the given password directly. It requires a login user but does not check the old
     * password.
     */
    public boolean resetPassword(User user, String sNewPass) throws WCMException {
        if (null == user) {
            throw new WCMException(10,
                    I18NMessage.get(UserMgr.class
                            , "UserMgr.label28",
                            "无效的用户!"));
        }
        User oLoginUser = this.getLoginUser();
        if (oLoginUser == null) {
            throw new WCMException(1002,
                    I18NMessage.get(UserMgr.class
                            , "UserMgr.label33",
                            "操作没有相关的用户!"));
        }
        user.canEdit(oLoginUser);
        user.setProperty("PASSWORD", sNewPass);
        user.update(oLoginUser);
        return true;
    }

    //检测用户姓名合法性
    private boolean isNameValid(String sName) {
        // A name containing any of these 13 characters is rejected. For example, "bob@x" fails on
        // '@'.
        String[] aInvalidCharset = new String[]{
                "\\", "\"", "'", "!", "@", "#", "$", "%", "^", "&", "*", "(", ")"
        };
        for (int i = 0; i < aInvalidCharset.length; i++) {
            if (sName.indexOf(aInvalidCharset[i]) != -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取DBManager引用
     *
     * @return DBManager
     */
    protected DBManager getDBManager() throws WCMException {
        // Throws code 10 when no DBManager exists or it has not been started. getConsignUsers
        // relies on this to reach the database type.
        DBManager retu = DBManager.getDBManager();
        if (null == retu || !retu.isStarted()) {
            throw new WCMException(10,
                    I18NMessage.get(UserMgr.class
                            , "UserMgr.label34",
                            "DBManaer配置不正确！"));
        } else if (!retu.isStarted()) {
            throw new WCMException(10,
                    I18NMessage.get(UserMgr.class
                            , "UserMgr.label35",
                            "DBManaer没有启动！"));
        }
        return retu;
    }

    //获取当前登录用户
    private User getLoginUser() {
        return ContextHelper.getLoginUser();
    }

    /**
     * Returns "" when no one is logged in, so the lock message in resetPassword can still be
     * built.
     */
    private String getLoginUserName(){
        User u=  getLoginUser();
        if(u == null){
            return "";
        }
        return u.getName();
    }

    /**
     * Returns true when the user has at least one WCMGRPUSER row with IsAdministrator=1. A null
     * user gives false without querying.
     */
    public boolean isAdminOfGroup(User oLoginUser) throws WCMException{
    	if(oLoginUser==null){
    		return false;
    	}
    	String countSql="SELECT COUNT(*) FROM "+"WCMGRPUSER"+ " WHERE IsAdministrator=1 AND UserId="+oLoginUser.getId();
    	return DBManager.getDBManager().sqlExecuteIntQuery(countSql)>=1;
    }

    /**
     * Returns true when the user belongs to at least one role named 'RoleManagers'. A null user
     * gives false.
     */
    public boolean isManagerOfRole(User oLoginUser) throws WCMException{
    	if(oLoginUser==null){
    		return false;
    	}
    	String countSql="SELECT COUNT(*) FROM "+"WCMROLEUSER"+" WHERE RoleId IN "+
    	"("+ "SELECT RoleId FROM "+"WCMROLE"+" WHERE RoleName='RoleManagers') "+
    	"AND UserId="+oLoginUser.getId();
    	return DBManager.getDBManager().sqlExecuteIntQuery(countSql)>=1;
    }

    /**
     * Checks whether the current login user administers any group the given user belongs to. If
     * the given user has no groups, the answer falls back to whether the login user administers
     * any group at all. A null argument makes getGroups throw.
     */
    public boolean isManagerOfUser(User oLoginUser) throws WCMException {
    	User oCurrent = ContextHelper.getLoginUser();
    	GroupMgr oGroupMgr = (GroupMgr) DreamFactory.createObjectById("GroupMgr");
    	Groups oGroups = getGroups(oLoginUser);
    	if(oGroups!=null && !oGroups.isEmpty()){
    		for(int i=0;i<oGroups.size();i++){
    			Group group = (Group) oGroups.getAt(i);
    			boolean isAdmin = oGroupMgr.isAdministrator(group, oCurrent, true);
    			if(isAdmin){
    				return true;
    			}
    		}
    		return false;
    	}
    	return isAdminOfGroup(oCurrent);
    }

	/**
	 * Merges the members of every group returned by GroupMgr.getGroups for this user into one
	 * Users list. A null user returns null rather than an empty list.
	 */
	public Users getCanManagerUsers(User oLoginUser) throws WCMException{
		if(oLoginUser == null){
			return null;
		}
		Users retValue = Users.createNewInstance(ContextHelper.getLoginUser());
		GroupMgr oGroupMgr = (GroupMgr) DreamFactory.createObjectById("GroupMgr");
		Groups oGroups = oGroupMgr.getGroups(oLoginUser, null);
		for(int i=0;i<oGroups.size();i++){
			Group oGroup = (Group) oGroups.getAt(i);
			Users users = oGroupMgr.getUsers(oGroup, null, true);
			retValue.addWith(users);
		}
		return retValue;
	}
}
