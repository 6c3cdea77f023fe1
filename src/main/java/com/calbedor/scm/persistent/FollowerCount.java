/*
 * Stores one follower-count reading for an account in XWCMFOLLOWERCOUNT, holding the account id as
 * an int and the count as a long in the inherited property map. isValid demands both values on
 * insert and some change on update, and insert writes only new, modified objects. Static helpers
 * fetch or create typed instances through BaseObj.
 */
package com.calbedor.scm.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

public class FollowerCount extends CMSObj {

    public static final int OBJ_TYPE = 302861681;

    public static final String DB_TABLE_NAME = "XWCMFOLLOWERCOUNT";

    public static final String DB_ID_NAME = "FOLLOWERCOUNTID";
    
    public FollowerCount() {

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
     * 账号ID
     * 
     * @return
     */
    public int getAccountId() {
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
        return setProperty("ACCOUNTID", _nAccountId);
    }

    /**
     * 粉丝数
     * 
     * @return
     */
    public long getFollowerCount() {
        // Returns 0 when no count is stored, so an unset count and a real zero look the same here.
        return getPropertyAsLong("FOLLOWERCOUNT", 0);
    }

    /**
     * 设置粉丝数
     * 
     * @param _lFollowerCount
     * @return
     * @throws WCMException
     */
    public boolean setFollowerCount(long _lFollowerCount) throws WCMException {
        // The count is stored as given, with no range check.
        return setProperty("FOLLOWERCOUNT", _lFollowerCount);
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
        if (isAddMode()) {

            // The raw getProperty null test is used because getAccountId and getFollowerCount
            // would return the default 0 and hide a missing value. A missing value throws code
            // 1106.
            if (null == getProperty("ACCOUNTID")) {
                // 账号id属性没有设置
                throw new WCMException(1106,
                        "属性AccountId没有设置(FollowerCount.isValid)");
            }

            if (null == getProperty("FOLLOWERCOUNT")) {
                // 粉丝数属性没有设置
                throw new WCMException(1106,
                        "属性FollowerCount没有设置(FollowerCount.isValid)");
            }

        } else {
            // 更新操作：只要求完成数据正常更新
            if (!isModified()) {
                // Updates with no modified property fail with code 1107.
                throw new WCMException(1107,
                        "对象属性没有更改(FollowerCount.isValid)");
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
        // Anything other than a new object with changes is ignored without an error.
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
    public static final FollowerCount findById(int _nId) throws WCMException {
        // For instance, findById(-5) and findById(0) both return null without a lookup.
        if (_nId <= 0) {
            return null;
        }
        return (FollowerCount) BaseObj.findById(FollowerCount.class, _nId);
    }

    /**
     * 创建（并获取返回）一个空的FollowerCount对象实例，该实例仅能用于添加至数据库，<b>不能</b>用于更新已存在的记录
     * 
     * @return 空的FollowerCount对象实例
     */
    public static final FollowerCount createNewInstance() throws WCMException {
        // Returns an empty instance for adding only; existing rows should come from findById or
        // findByKey.
        return (FollowerCount) BaseObj.createNewInstance(FollowerCount.class);
    }

    /**
     * 通过构成key值属性的属性值，来获取本FollowerCount对象实例
     * 
     * @param _oKey
     *            key属性值
     * @return 对象实例
     */
    public static final FollowerCount findByKey(Object _oKey)
            throws WCMException {
        // Casts whatever BaseObj.findByKey returns for FollowerCount.class.
        return (FollowerCount) BaseObj.findByKey(FollowerCount.class, _oKey);
    }
}
