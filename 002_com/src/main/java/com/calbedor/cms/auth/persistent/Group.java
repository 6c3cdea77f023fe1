/*
 * Group wraps one row of the WCMGROUP table, keyed by GROUPID, and reads and writes its columns
 * through the base class's named properties. Validation before saving is done by isValid. On add
 * it requires a name, checks that the parent exists and that the name is not already used among
 * siblings, and then calls changeOrder. changeOrder either appends the group after its siblings or
 * shifts sibling GroupOrder values in the database to make room. Membership lives in wcmGrpUser
 * rows, which addUser inserts and getUsers reads. Administrators are held in a lazily filled
 * per-object Hashtable, but isAdministrator asks a separate cache manager created through
 * DreamFactory.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.DreamFactory;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <p>
 * Title: com.calbedor.cms.auth.persistent.Group
 * </p>
 * <p>
 * Description: 对组认证信息的封装
 * </p>
 */
public class Group extends CMSObj implements java.io.Serializable {
    private static final long serialVersionUID = -2265204905756007169L;

    /**
     * 对象类型
     */
    public static final int OBJ_TYPE = 201;

    /**
     * isValid and changeOrder use this name, and getIdFieldName below, when they build SQL against
     * the group table.
     */
    public String getDbTableName() {
        return DB_TABLE_NAME;
    }

    public String getIdFieldName() {
        return DB_ID_NAME;
    }

    public int getWCMType() {
        return OBJ_TYPE;
    }

    public static final String DB_TABLE_NAME = "WCMGROUP";
    public static final String DB_ID_NAME = "GROUPID";

    /**
     * 返回该组的父组Id
     * @return 父组Id，顶层组为0
     */
    public int getParentId() {
        // A parent id of 0 marks a top-level group, and 0 is also the default when the property is
        // absent.
        return getPropertyAsInt("PARENTID", 0);
    }

    /**
     * 获得该组的父组
     * @return 父组对象
     * @throws com.calbedor.infra.common.WCMException
     */
    public Group getParent() throws WCMException {
        // For a top-level group the id is 0, and findById returns null for ids <= 0, so no lookup
        // is made.
        return (Group)Group.findById(getParentId());
    }

    /**
     * 设置该组的父组Id
     * @param _parentId:父组id
     * @throws com.calbedor.infra.common.WCMException
     */
    public boolean setParent(int _parentId) throws WCMException {
        // Only the id is stored here; the parent's existence is checked later, by isValid, and
        // only in add mode.
        return setProperty("PARENTID", _parentId);
    }

    /**
     * 设置该组的父组id
     * @param _parent:组父组的对象
     * @throws com.calbedor.infra.common.WCMException
     */
    public boolean setParent(Group _parent) throws WCMException {
        // A null parent is accepted and stored as 0, making the group top level; a non-null parent
        // must be a valid instance or error 10 is thrown.
        if (_parent != null && !_parent.isValidInstance())
            throw new WCMException(10,
                    I18NMessage.get(Group.class,
                            "Group.label1", "\u65e0\u6548\u7684\u7236\u7ec4\u5bf9\u8c61(Group.setParent)"));
        return setParent(_parent == null ? 0 : _parent.getId());
    }

    /**
     * 获取用户组名字
     * @return
     */
    public String getName() {
        return (String) getProperty("GNAME");
    }

    /**
     * 设置用户组名字
     * @param _name
     * @return
     * @throws com.calbedor.infra.common.WCMException
     */
    public boolean setName(String _name) throws WCMException {
        return setProperty("GNAME", _name);
    }

    /**
     * 得到描述
     * @return
     */
    public String getDesc() {
        return (String) getProperty("GDESC");
    }

    /**
     * 设置描述
     * @param _desc
     * @return
     * @throws com.calbedor.infra.common.WCMException
     */
    public boolean setDesc(String _desc) throws WCMException {
        return setProperty("GDESC", _desc);
    }

    /**
     * 得到邮件
     * @return String
     */
    public String getEmail() {
        return (String) getProperty("EMAIL");
    }

    /**
     * 设置邮件
     */
    public boolean setEmail(String _email) throws WCMException {
        return setProperty("EMAIL", _email);
    }

    /**
     * 返回该组在父组中的顺序
     * @return
     */
    public int getGroupOrder() {
        // GroupOrder is this group's position among siblings that share the same ParentId; the
        // drag comments in changeOrder treat it as zero-based.
        return getPropertyAsInt("GroupOrder", 0);
    }

    /**
     * 设置该组在父组中的顺序
     * @param _nOrder
     * @return
     * @throws WCMException
     */
    public boolean setGroupOrder(int _nOrder) throws WCMException {
        // Setting this on an existing group has a side effect: the next isValid call passes
        // through changeOrder, which takes the new value as a target index and shifts sibling rows
        // in the database.
        return setProperty("GroupOrder", _nOrder);
    }

    /**
     * 判断组对象是否有效
     * @throws com.calbedor.infra.common.WCMException
     */

    public boolean isValid() throws WCMException {
        // 如果是增加模式，必须设置名称，且父组必须有效
        String sName = null;
        // In add mode the name is read from the full property map, so a name that was set but not
        // yet saved still counts.
        if (isAddMode()) {
            sName = (String) getAllProperty().get("GNAME");
            if (sName == null) {
                throw new WCMException(
                        1106,
                        I18NMessage.get(Group.class,
                                "Group.label2", "\u5c5e\u6027Name\u6ca1\u6709\u8bbe\u7f6e(Group.isValid)"));
            }
            else {
                // A parent id of 0 skips the lookup; any other id must resolve to an existing
                // group or error 1104 is thrown.
                int nParentId = getParentId();
                if (nParentId != 0 &&
                        Group.findById(nParentId) == null) {
                    throw new WCMException(
                            1104,
                                I18NMessage.get(Group.class,
                                "Group.label3", "\u6307\u5b9a\u7684ParentId\u65e0\u6548(Group.isValid)"));
                }
            }
        }
        else {
            // An existing group with no changed properties is rejected with 1107 rather than being
            // saved again.
            if (!isModified()) {
                throw new WCMException(1107,
                        I18NMessage.get(Group.class,
                        "Group.label4", "\u5bf9\u8c61\u5c5e\u6027\u6ca1\u6709\u66f4\u6539(Group.isValid)"));
            }

            // In edit mode only a newly set name is checked; if getNewProperty yields null, the
            // uniqueness check below is skipped.
            sName = (String) getNewProperty("GNAME");
        }

        if (sName != null) {
            // Names must be unique among siblings. For parent 5 and name News the condition is
            // (ParentId=5) and (GName='News'), with the name passed through filterForSQL first.
            String strCondition = "(ParentId=" + getParentId() +
                    ") and (GName='" +
                    CMyString.filterForSQL(sName) + "')";
            // When editing, this group's own row is excluded, e.g. appending and (GROUPID<>12), so
            // it is never counted as a duplicate of itself.
            if (!isAddMode()) {
                strCondition += " and (" + getIdFieldName() + "<>" +
                        getId() + ")";
            }

            if (checkExists(strCondition)) {
                throw new WCMException(1108,
                        I18NMessage.get(Group.class,
                        "Group.label5", "\u7ec4\u540d\u79f0\u5df2\u7ecf\u5b58\u5728\uff08Group.isValid\uff09"));
            }
        }

        // Validation has side effects: on add it assigns the next free order, and on an order
        // change it updates sibling rows in the database at once.
        changeOrder();

        // Reaching this point means every check passed; every failure path above throws instead of
        // returning false.
        return true;
    }

    /**
     * 获取该用户组的全部用户
     * @param _currUser:执行该操作的用户
     */
    public Users getUsers(User _currUser) throws WCMException {
        return getUsers(_currUser, null);
    }

    /**
     * 获取该用户组的全部用户
     * @param _currUser 执行该操作的用户
     * @param _sOrder 对得到的用户序列的排序要求
     * @return 用户对象的序列
     * @throws WCMException
     */
    public Users getUsers(User _currUser, String _sOrder) throws WCMException {
        WCMFilter filter = null;
        Users aUsers = new Users(_currUser);

        // With an ordering, the filter joins wcmUser so the order clause can name user columns,
        // and it selects wcmUser.USERID; without one, it reads UserId straight from wcmGrpUser.
        if (_sOrder != null && _sOrder.trim().length() != 0) {
            /**
             * 示例代码：
             select wcmUser.* from wcmUser, wcmGrpUser where wcmGrpUser.groupid=1 and wcmUser.USERID=wcmGrpUser.USERID order by wcmUser.xsdname desc
                        go
             */
            filter = new WCMFilter("wcmUser, wcmGrpUser",
                    "(wcmGrpUser.GroupId=" + getId() +
                    ") and (wcmUser.UserId=wcmGrpUser.UserId) ", _sOrder,
                    "wcmUser.USERID");
        }
        else {
            // Membership rows for this group only; no ordering is requested.
            filter = new WCMFilter("wcmGrpUser",
                    "GroupId=" + getId(),
                    "", "UserId");
        }

        try {
            aUsers.open(filter);
        }
        catch (WCMException ex) {
            // Any load failure is rewrapped as error 1100, with the original exception kept as the
            // cause.
            throw new WCMException(1100,
                    I18NMessage.get(Group.class,
                            "Group.label6", "\u53d6\u7ec4\u4e2d\u7528\u6237\u96c6\u5408\u65f6\u51fa\u9519(Group.getUsers)"),
                    ex);
        }

        return aUsers;
    }

    /**
     * 获取组的直接子组
     * @param _currUser 执行该操作的用户
     * @return 该组的子组集合
     * @throws WCMException
     */
    public Groups getChildren(User _currUser) throws WCMException {
        // Passes an empty order string, so no sorting is requested.
        return getChildren(_currUser, "");
    }

    /**
     * 获取组的直接子组
     * @param _currUser 执行该操作的用户
     * @param _sOrder: 对得到的组序列的排序要求
     * @return 该组的子组集合
     * @throws WCMException
     */
    public Groups getChildren(User _currUser, String _sOrder) throws
            WCMException {
        try {
            WCMFilter filter;
            // Only direct children are selected, meaning rows whose ParentId equals this id;
            // deeper descendants are not included.
            filter = new WCMFilter("", "ParentId=" + getId(), _sOrder);
            Groups aGroups = new Groups(_currUser);
            aGroups.open(filter);
            return aGroups;
        }
        catch (WCMException ex) {
            throw new WCMException(1100,
                                   I18NMessage.get(Group.class,
                                                   "Group.label7",
                                                   "\u53d6\u7ec4\u7684\u5b50\u7ec4\u96c6\u5408\u65f6\u51fa\u9519(Group.getChildren)"), ex);
        }

    }

    /**
     * 将一个用户加入到该用户组中
     * @param _addedUserId：被加入的用户的id
     * @param _opUser：执行该操作的用户，如果_opUser为空，则抛出异常。
     * @return 执行是否成功
     * @throws WCMException:抛出的异常形式有如下几种：
     * <li>(1) _addedUser = null
     * <li>(2) 执行添加操作的用户无效
     * <li>(3) 内部的DB错误
     * <li>(4) 一些不可预估的其它错误
     * 用户已经是组成员时不会抛出错，而是返回false
     */
    public boolean addUser(int _addedUserId, User _opUser) throws WCMException {
        // The id is resolved to a User first; if the lookup yields null, the main overload throws
        // 1100 for an invalid user to add.
        User userToAdd = User.findById(_addedUserId);
        return addUser(userToAdd, _opUser, false);
    }

    /**
     * 将一个用户加入到该用户组中,同时设定它是否为用户管理员
     * @param _addedUserId：被加入的用户的id
     * @param _opUser：执行该操作的用户，如果_opUser为空，则抛出异常。
     * @return 执行是否成功
     * @throws WCMException:抛出的异常形式有如下几种：
     * <li>(1) _addedUser = null
     * <li>(2) 执行添加操作的用户无效
     * <li>(3) 内部的DB错误
     * <li>(4) 一些不可预估的其它错误
     * 用户已经是组成员时不会抛出错，而是返回false
     */
    public boolean addUser(int _addedUserId, User _opUser,
            boolean _isAdministrator) throws WCMException {
        User userToAdd = User.findById(_addedUserId);
        return addUser(userToAdd, _opUser, _isAdministrator);
    }

    /**
     * 将一个用户加入到该用户组中
     * @param _userToAdd：被加入的用户对象
     * @param _opUser：执行该操作的用户，如果_opUser为空，则抛出异常。
     * @return 执行是否成功
     * @throws WCMException:抛出的异常形式有如下几种：
     * <li>(1) _addedUser = null
     * <li>(2) 执行添加操作的用户无效
     * <li>(3) 内部的DB错误
     * <li>(4) 一些不可预估的其它错误
     * 用户已经是组成员时不会抛出错，而是返回false
     */
    public boolean addUser(User _userToAdd, User _opUser) throws WCMException {
        return addUser(_userToAdd, _opUser, false);
    }

    /**
     * 将一个用户加入到该用户组中,同时设定它是否为用户管理员
     * @param _userToAdd：被加入的用户对象
     * @param _opUser：执行该操作的用户，如果_opUser为空，则抛出异常。
     * @return 执行是否成功
     * @throws WCMException:抛出的异常形式有如下几种：
     * <li>(1) _addedUser = null
     * <li>(2) 执行添加操作的用户无效
     * <li>(3) 内部的DB错误
     * <li>(4) 一些不可预估的其它错误
     * 用户已经是组成员时不会抛出错，而是返回false
     */
    public boolean addUser(User _userToAdd, User _opUser,
            boolean _isAdministrator) throws WCMException {
        /**
         * 实现思路：
         * (1) 分别判断被加入用户对象和执行操作的用户对象是否有效。
         * (2) 在DB中插入一条记录: wcmGrpUser(GroupId, UserId, isAdministrator, CrUser, CrTime)
         */
        Connection oConn = null;
        Statement oStmt = null;
        ResultSet rsCount = null;
        PreparedStatement oPreStmt = null;

        // The user being added is checked first and the operating user second; each failure throws
        // 1100 with its own message.
        if (_userToAdd != null && _userToAdd.isValidInstance()) {
            if (_opUser != null && _opUser.isValidInstance()) {
                int nUserId = _userToAdd.getId();
                boolean blExists = false;
                try {
                    // The membership check and the insert use the same pooled connection, which
                    // the finally block returns.
                    oConn = getDBManager().getConnection();
                    String strSQL = "select count(*) from wcmGrpUser where GroupId=" + getId() +
                            " and UserId=" + nUserId;
                    oStmt = oConn.createStatement();
                    rsCount = oStmt.executeQuery(strSQL);
                    // A count(*) query always produces exactly one row, so next() is not tested
                    // before reading column 1.
                    rsCount.next();
                    blExists = (rsCount.getInt(1) > 0);
                    rsCount.close();
                    oStmt.close();
                    /**
                     *  该用户已经是组成员，直接返回
                     */
                    if (blExists)
                        return false;

                    strSQL = "insert into wcmGrpUser(GroupId,UserId, isAdministrator, CrUser,CrTime) " +
                            "values(?,?,?,?,?)";
                    CMyDateTime crTime = new CMyDateTime();
                    crTime.setDateTimeWithCurrentTime();

                    oPreStmt = oConn.prepareStatement(strSQL);
                    oPreStmt.setInt(1, getId());
                    oPreStmt.setInt(2, _userToAdd.getId());
                    // The flag is stored as 1 or 0, which matches the isAdministrator=1 filter
                    // that refreshAdministrator uses.
                    oPreStmt.setInt(3, _isAdministrator ? 1 : 0);
                    // CrUser records the operator's name, not the operator's id.
                    oPreStmt.setString(4, _opUser.getName());
                    oPreStmt.setTimestamp(5, crTime.toTimestamp());

                    oPreStmt.executeUpdate();

                    //如果是管理员则向内存中的缓存加入它
                    if (_isAdministrator) {
                        // This keeps the in-memory admin table in step with the insert. If the
                        // table has not been loaded yet, addAdministrator loads it from the
                        // database, which already holds the new row.
                        addAdministrator(_userToAdd);
                    }

                }
                catch (SQLException ex) {
                    // SQL failures become error 40 and any other exception becomes error 0; both
                    // use the same message key.
                    throw new WCMException(40,
                            I18NMessage.get(Group.class,
                            "Group.label10",
                            "\u6dfb\u52a0\u6307\u5b9a\u7528\u6237\u5230\u7ec4\u65f6\u51fa\u9519\uff08Group.addUser\uff09"),
                            ex);
                }
                catch (Exception ex) {
                    throw new WCMException(0,
                            I18NMessage.get(Group.class,
                            "Group.label10",
                            "\u6dfb\u52a0\u6307\u5b9a\u7528\u6237\u5230\u7ec4\u65f6\u51fa\u9519\uff08Group.addUser\uff09"),
                            ex);
                }
                finally {
                    // This cleanup also runs on the early return false for an existing member, so
                    // the connection always goes back to the DBManager.
                    if (oStmt != null) {
                        try {
                            oStmt.close();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (oPreStmt != null) {
                        try {
                            oPreStmt.close();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (oConn != null) {
                        getDBManager().freeConnection(oConn);
                    }
                }

                // Reached only after a new membership row has been inserted.
                return true;
            }
            else {
                throw new WCMException(1100,
                        I18NMessage.get(Group.class,
                        "Group.label9", "\u6267\u884c\u6dfb\u52a0\u64cd\u4f5c\u7684\u7528\u6237\u5bf9\u8c61\u65e0\u6548\uff08Group.addUser\uff09"));
            }
        }
        else {
            throw new WCMException(1100,
                    I18NMessage.get(Group.class,
                    "Group.label8", "\u8981\u52a0\u5165\u7ec4\u7684\u7528\u6237\u5bf9\u8c61\u65e0\u6548\uff08Group.addUser\uff09"));
        }
    }

    /**
     * Cache of this group's administrators, keyed by Integer user id and mapping to User; null
     * means not loaded yet. It is separate from the GroupAdminsCacheMgr that isAdministrator
     * consults.
     */
    private Hashtable hAdministrator = null;

    /**
     * 增加该组的一个用户管理员（仅内存缓存）
     * @param _user,指定的用户对象
     */
    public void addAdministrator(User _user) {
        // The table is loaded from the database on first use. If loading fails it stays null and
        // this addition is dropped; a later call tries the load again.
        if (hAdministrator == null) {
            try {
                refreshAdministrator();
            }
            catch (WCMException ex) {
                hAdministrator = null;
                return;
            }
        }
        // A user id already present is ignored, so repeated adds keep a single entry.
        if (hAdministrator.containsKey(new Integer(_user.getId())))
            return;
        hAdministrator.put(new Integer(_user.getId()), _user);
    }

    /**
     * 删除该组的一个用户管理员（仅内存缓存）
     */
    public void removeAdministrator(User _user) {
        // Uses the same lazy loading as addAdministrator; a failed load leaves the cache null and
        // skips the removal.
        if (hAdministrator == null) {
            try {
                refreshAdministrator();
            }
            catch (WCMException ex) {
                hAdministrator = null;
                return;
            }
        }
        // Removing a user who is not in the table is a no-op.
        if (!hAdministrator.containsKey(new Integer(_user.getId())))
            return;
        hAdministrator.remove(new Integer(_user.getId()));
    }

    /**
     * 刷新用户管理员列表
     * @throws WCMException
     */
    private void refreshAdministrator() throws WCMException {
        // An existing table is cleared rather than replaced, so after a refresh it holds only the
        // rows just read.
        if (hAdministrator == null) {
            hAdministrator = new Hashtable(1);
        }
        else {
            hAdministrator.clear();
        }
        Users users = null;
        try {
            // Selects UserId from membership rows of this group whose isAdministrator column is 1.
            WCMFilter filter = new WCMFilter("wcmGrpUser",
                    "isAdministrator" + "=1 and " +
                    "GroupId=" + getId(),
                    "", "UserId");
            // No operating user is needed just to fill the cache, so the collection is built with
            // null.
            users = new Users(null);
            users.open(filter);
            for (int i = 0; i < users.size(); i++) {
                User aUser = (User) users.getAt(i);
                // Null entries in the loaded collection are skipped rather than stored.
                if (aUser != null) {
                    hAdministrator.put(new Integer(aUser.getId()), aUser);
                }
            }
        }
        catch (Exception ex) {
            // Any failure, including a database error, is rewrapped as error 1100.
            throw new WCMException(1100,
                    I18NMessage.get(Group.class,
                    "Group.label11", "\u53d6\u7528\u6237\u6240\u5728\u7ec4\u96c6\u5408\u65f6\u51fa\u9519(User.getGroups)"),
                    ex);
        }
    }

    /**
     * 获得该组的用户管理员
     * @param _opUser：执行操作的用户，只是给构造Users用
     * @throws WCMException
     */
    public Users getAdministrator(User _opUser) throws WCMException {
        // After the first load, results come from the cache. Hashtable enumeration order is
        // unspecified, so the order of the returned users is arbitrary.
        if (hAdministrator == null)
            refreshAdministrator();
        Users aUsers = new Users(_opUser);
        Enumeration els = hAdministrator.elements();
        while (els.hasMoreElements()) {
            aUsers.addElement((User) els.nextElement());
        }
        return aUsers;
    }

    /**
     * 判断某个用户是否是当前组的管理员
     * @param _currUser:需要判断的用户
     * @return true or false
     * @throws WCMException
     */
    public boolean isAdministrator(User _currUser) throws WCMException {
        // Membership is decided by the shared GroupAdminsCacheMgr, not by hAdministrator, and
        // matched with indexOf, which relies on User equality.
        GroupAdminsCacheMgr manager = (GroupAdminsCacheMgr)DreamFactory.createObjectById("GroupAdminsCacheMgr");
        return (manager.getAdmins(this).indexOf(_currUser) >= 0);
    }

    /**
     * 通过nId查找Group对象
     * @param _nId
     * @return
     * @throws com.calbedor.infra.common.WCMException
     */
    public final static Group findById(int _nId) throws WCMException {
        // Ids of 0 or below return null at once, without a lookup; this is how a top-level parent
        // id of 0 resolves to no group.
        if (_nId <= 0) return null;
        return (Group) BaseObj.findById(Group.class, _nId);
    }

    /**
     * 新建一个Group对象
     * @return
     * @throws com.calbedor.infra.common.WCMException
     */
    public final static Group createNewInstance() throws WCMException {
        return (Group) BaseObj.createNewInstance(Group.class);
    }

    /**
     * 根据Key的对象找到一个组对象
     * @param Object _oKey
     * @return Group 该组对象
     */
    public final static Group findByKey(Object _oKey) throws WCMException {
        return (Group) BaseObj.findByKey(Group.class, _oKey);
    }

    /**
     * 重载基类的toString方法, 非英文版时加上该对象的Id值作为区分
     */
    public String toString() {
        // The English build shows the bare name. Other builds append a localized prefix, then the
        // id and a closing bracket, so group 7 named News renders as News, the prefix, 7 and ].
        if (IS_ENGVERSION) {
            return getName();
        }
        else {
            return getName() + I18NMessage.get(Group.class,
                    "Group.label12", "[\u7ec4\u7ec7-") + getId() + "]";
        }
    }

    /**
     * 如果用户不为用户组指定顺序,组系统默认把最近创建的用户组的组顺序＋１，然后把用户拖到指定的位置上．
     * @throws WCMException
     *
     */
    private void changeOrder() throws WCMException {

        // Every ordering query and update below is limited to siblings under this same parent.
        int nParentId = getParentId();
        if (isAddMode()) {
            // New groups go after their siblings: if existing siblings have orders 0, 1 and 2, max
            // is 2 and the new group gets 3.
            String sSql = "select max(grouporder) from " + getDbTableName() +
                    " where parentid = " + nParentId;
            DBManager currDBManager = DBManager.getDBManager();
            // Both a missing DBManager and one not started throw error 10 before the query is run.
            if (currDBManager == null || !currDBManager.isStarted()) {
                throw new WCMException(10,
                        "DBManaer\u914d\u7f6e\u4e0d\u6b63\u786e\uff01");

            }
            else if (!currDBManager.isStarted()) {
                throw new WCMException(10,
                        "DBManaer\u6ca1\u6709\u542f\u52a8\uff01");
            }

            int nGroupOrder = currDBManager.sqlExecuteIntQuery(sSql);
            nGroupOrder++;
            this.setGroupOrder(nGroupOrder);
        }
        else if (this.isChangeProperty("GroupOrder")) {

            // Siblings are sorted by current GroupOrder, and positions in this list are what the
            // requested new value indexes.
            WCMFilter filter = new WCMFilter("",
                    "PARENTID=" + nParentId, "GROUPORDER ASC",
                    "GroupId");

            Groups currGroups = (Groups) Groups.openWCMObjs(null,
                    filter);

            int nSize = currGroups.size();
            int nTargetGroupId = 0;
            // The requested value is read as a zero-based index into the sorted sibling list,
            // while nOldGroupOrder below is the stored value before the change.
            int nNewGroupOrder = this.getNewPropertyAsInt("GroupOrder", 0); //新的
            int nGroupId = this.getId();
            //userOrder=0,1,2,...
            int nOldGroupOrder = this.getPropertyAsInt("GroupOrder", 0); //原来的
            // The default is to place the group in front of the target sibling; the two cases
            // below may switch this to after it.
            int nPosition = POSITION_BEFORE; //默认的拖动的方向，即移动到"指定位置的前面"
            /*
             由于控制台传过来的参数currentNodeIndex, targetNodeIndex都是从0开始，
             移动到第0个位置时，对象的GroupOrder=0
             */
            if (nNewGroupOrder >= 0 && nNewGroupOrder < nSize) {
                //拖动到第i个位置上
                if (nNewGroupOrder == 0) {
                    //拖到最上方
                    nTargetGroupId = currGroups.getIdAt(0);
                }
                else if (nNewGroupOrder > 0) {
                    // A request for index i targets the sibling at i-1. If this group currently
                    // sits below that target (higher order), it is moving up and will be placed
                    // after the target. Example: orders 0 to 3, the group at 3 asks for 2, the
                    // target has order 1, and 3>1 gives AFTER.
                    nTargetGroupId = currGroups.getIdAt(nNewGroupOrder - 1);
                    //将要插入这个组对象的后面

                    Group toGroup = (Group) Group.findById(
                            nTargetGroupId);
                    int nToGroupOrder = toGroup.getGroupOrder();
                    if (nOldGroupOrder > nToGroupOrder) {
                        nPosition = POSITION_AFTER;
                    }
                }
            }
            else {
                //拖到最后一个
                nNewGroupOrder = nSize; //将要插入这个组对象的后面
                // A negative index, or one at or past the list size, means move to the end: with 4
                // siblings the target is the one at index 3, and the group goes after it.
                nPosition = POSITION_AFTER;
                nTargetGroupId = currGroups.getIdAt(nNewGroupOrder - 1);
            }
            // If the target is this group itself, nothing is shifted and the requested GroupOrder
            // value is kept as set.
            if (nTargetGroupId != nGroupId) {
                Group oToGroup = (Group) Group.findById(
                        nTargetGroupId);
                int nFromGroupOrder = nOldGroupOrder;
                int nToGroupOrder = oToGroup.getGroupOrder();
                // Equal stored orders mean there is no distance to move, so nothing is shifted.
                if (this.equals(oToGroup) || nFromGroupOrder == nToGroupOrder)
                    return;
                int nNewOrder = nFromGroupOrder;

                // A positive offset means moving up, toward smaller orders; a negative offset
                // means moving down.
                int nOldOffset = nFromGroupOrder - nToGroupOrder;
                int nMoveBeginAt = 0;
                int nMoveEndAt = 0;
                int nMoveDirection = 0;
                // When moving up, the AFTER position starts the range just past the target.
                // Otherwise both positions compute the same range.
                switch (nPosition) {
                    case POSITION_AFTER: {
                        if (nOldOffset == 0) {
                            return;
                        }
                        else if (nOldOffset > 0) {
                            // Moving up with AFTER: from 3 to just after order 1, the range 2..2
                            // shifts +1 and this group takes 2.
                            nMoveBeginAt = nToGroupOrder + 1; //targetNodeIndex+1
                            nMoveEndAt = nFromGroupOrder - 1; //currentNodeIndex-1
                            nNewOrder = nMoveBeginAt;
                            nMoveDirection = DIRECTION_MOVE_FORWARD;
                        }
                        else if (nOldOffset < 0) {
                            // Moving down: from 0 to after the last sibling at order 3, the range
                            // 1..3 shifts -1 to fill the gap and this group takes 3.
                            nMoveBeginAt = nFromGroupOrder + 1;
                            nMoveEndAt = nToGroupOrder; //targetNodeIndex
                            nNewOrder = nMoveEndAt;
                            nMoveDirection = DIRECTION_MOVE_BACK;
                        }
                        break;
                    }
                    case POSITION_BEFORE: {
                        if (nOldOffset == 0) {
                            return;
                        }
                        if (nOldOffset > 0) {
                            // Moving up with BEFORE includes the target itself: from 3 to index 0,
                            // the range 0..2 shifts +1 and this group takes 0.
                            nMoveBeginAt = nToGroupOrder;
                            nMoveEndAt = nFromGroupOrder - 1;
                            nNewOrder = nMoveBeginAt;
                            nMoveDirection = DIRECTION_MOVE_FORWARD;
                        }
                        else if (nOldOffset < 0) {
                            nMoveBeginAt = nFromGroupOrder + 1;
                            nMoveEndAt = nToGroupOrder;
                            nNewOrder = nMoveEndAt;
                            nMoveDirection = DIRECTION_MOVE_BACK;
                        }
                        break;
                    }
                }
                // Rows whose GroupOrder falls between the begin and end bounds are selected,
                // within the same parent only.
                String sRegionWhere = "GroupOrder>=" + nMoveBeginAt +
                        " AND GroupOrder <=" + nMoveEndAt +
                        " and parentid = " + nParentId;
                String sMoveSql = "UPDATE " + DB_TABLE_NAME +
                        " SET GroupOrder = GroupOrder" +
                        "+(" + nMoveDirection + ") WHERE " +
                        sRegionWhere;
                WCMFilter aFilter = new WCMFilter("",
                        sRegionWhere, "GROUPORDER ASC");

                // The affected siblings are loaded before the update runs. Loading them afterward
                // would select whatever rows had shifted into the range, so the in-memory fix-up
                // below would apply to the wrong groups.
                Groups groups = (Groups) Groups.openWCMObjs(null, aFilter);
                DBManager.getDBManager().sqlExecuteUpdate(sMoveSql);
                for (int i = 0; i < groups.size(); i++) {
                    Group child = (Group) groups.getAt(i);
                    if (child != null) {
                        // Each loaded sibling gets the same delta as the SQL update, so its cached
                        // GroupOrder matches the database.
                        child.refreshProperty( "GroupOrder",
                                              child.getGroupOrder() +
                                              nMoveDirection);
                    }
                }
                // Only this object's property is set here; the sibling rows were already changed
                // in the database by the update above.
                this.setGroupOrder(nNewOrder);

            }
        }
    }
    //方向：上移1，下移-1
    private final static int DIRECTION_MOVE_FORWARD = 1;
    /**
     * Delta added to GroupOrder when rows shift down to fill a gap left by a group moving to a
     * higher order.
     */
    private final static int DIRECTION_MOVE_BACK = -1;
    private final static int DIRECTION_MOVE_NO = 0;

    /** 指定位置的前面 **/
    public final static int POSITION_BEFORE = 1;
    /** 指定位置的后面 **/
    public final static int POSITION_AFTER = 0;
}
