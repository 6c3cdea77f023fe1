/*
 * Records that an account belongs to an SCM group, as one row in XWCMGROUPACCOUNT with both ids
 * stored as ints in the inherited property map. isValid requires both ids on insert and a change
 * on update, and insert writes only new, modified objects. Static finders return typed instances
 * through BaseObj.
 */
package com.calbedor.scm.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

public class GroupAccount extends CMSObj {

    public static final int OBJ_TYPE = 611170098;

    public static final String DB_TABLE_NAME = "XWCMGROUPACCOUNT";

    public static final String DB_ID_NAME = "GROUPACCOUNTID";

    public GroupAccount() {

    }

    /**
     * 返回对象所保存的数据库表名
     * 
     * @return 数据库表名
     */
    @Override
    public String getDbTableName() {
        return DB_TABLE_NAME;
    }

    /**
     * 得到表示对象ID的字段名称
     * 
     * @return 对象ID字段名
     */
    @Override
    public String getIdFieldName() {
        return DB_ID_NAME;
    }

    /**
     * 唯一标记UWCM对象的ID。
     * 
     * <p>
     * 隶属于一个CMS应用的所有WCM对象，都有一个全局唯一的ID标记，以便区分不同的WCM对象。
     * <p>
     * 
     * @return 标记对象的ID
     */
    @Override
    public int getWCMType() {
        return OBJ_TYPE;
    }

    /**
     * 获取微内容分类ID
     * 
     * @return
     */
    public int getSCMGroupId() {
        // Yields 0 when SCMGROUPID is unset.
        return getPropertyAsInt("SCMGROUPID", 0);
    }

    /**
     * 设置微内容分类ID
     * 
     * @param _nSCMGroupId
     * @return
     * @throws WCMException
     */
    public boolean setSCMGroupId(int _nSCMGroupId) throws WCMException {
        return setProperty("SCMGROUPID", _nSCMGroupId);
    }

    /**
     * 获取账号ID
     * 
     * @return
     */
    public int getAccountId() {
        // Returns 0 for an unset ACCOUNTID, which is why isValid tests the raw property instead of
        // this getter.
        return getPropertyAsInt("ACCOUNTID", 0);
    }

    /**
     * 设置账号ID
     * 
     * @param _nAccountId
     * @return
     * @throws WCMException
     */
    public boolean setAccountId(int _nAccountId) throws WCMException {
        // Stores the id as given, with no check that a matching Account exists.
        return setProperty("ACCOUNTID", _nAccountId);
    }

    /**
     * 数据有效性检验。
     * <p>
     * 在对象被插入数据库时，由系统调用以检验对象是否合法。 每个子类均需实现此方法。
     * <p>
     * 
     * @return 是否可以插入数据库
     */
    @Override
    public boolean isValid() throws WCMException {
        // The group id is checked first, then the account id, so when both are missing the message
        // names SCMGroupId; each failure throws code 1106.
        if (isAddMode()) {

            // 组ID属性没有设置
            if (null == getProperty("SCMGROUPID")) {
                throw new WCMException(1106,
                        "属性SCMGroupId没有设置(GroupAccount.isValid)");
            }

            // 账号ID属性没有设置
            if (null == getProperty("ACCOUNTID")) {
                throw new WCMException(1106,
                        "属性AccountId没有设置(GroupAccount.isValid)");
            }

        } else {
            // 更新操作：只要求完成数据正常更新
            if (!isModified()) {
                // A loaded object saved with no changed property is rejected with code 1107.
                throw new WCMException(1107,
                        "对象属性没有更改(GroupAccount.isValid)");
            }
        }
        return true;
    }

    /**
     * 持久化本对象。
     * <p>
     * 如果调用前，本对象有数据的相关信息发生了更改，则插入新数据，反之，什么都不做
     * <p>
     * 
     * @param _currUser
     *            进行操作的用户对象
     * @exception WCMException
     */
    @Override
    public void insert(User _currUser) throws WCMException {
        // Calls on an existing or unchanged object return without writing.
        if (this.isAddMode() && this.isModified()) {
            super.insert(_currUser);
        }
    }

    /**
     * 通过id获取实例，开发时不需要关注该方法，由系统调用
     * 
     * @param _nId
     *            Id属性值
     * @return 对象实例
     */
    public static final GroupAccount findById(int _nId) throws WCMException {
        // Ids of 0 or less return null immediately, for example findById(0).
        if (_nId <= 0) {
            return null;
        }
        return (GroupAccount) BaseObj.findById(GroupAccount.class, _nId);
    }

    /**
     * 创建（并获取返回）一个空的GroupAccount对象实例，该实例仅能用于添加至数据库，<b>不能</b>用于更新已存在的记录
     * 
     * @return 空的GroupAccount对象实例
     */
    public static final GroupAccount createNewInstance() throws WCMException {
        // Set both SCMGROUPID and ACCOUNTID on the result before inserting, or isValid will reject
        // it.
        return (GroupAccount) BaseObj.createNewInstance(GroupAccount.class);
    }

    /**
     * 通过构成key值属性的属性值，来获取本GroupAccount对象实例
     * 
     * @param _oKey
     *            key属性值
     * @return 对象实例
     */
    public static final GroupAccount findByKey(Object _oKey)
            throws WCMException {
        // The key is forwarded to BaseObj.findByKey unchanged, and the result is cast to
        // GroupAccount.
        return (GroupAccount) BaseObj.findByKey(GroupAccount.class, _oKey);
    }
}
