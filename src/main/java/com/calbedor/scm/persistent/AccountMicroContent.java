/*
 * Persists one link between an account and a micro-content item as a row in
 * XWCMACCOUNTMICROCONTENT, held in the inherited property map. It stores the account id and local
 * content id as ints, the platform's content id as a string, a retweet flag written as 1 or 0, and
 * comment and repost counts as longs that read as 0 when absent. isValid requires the three ids on
 * insert and a change on update, and insert only passes through to the superclass for new,
 * modified objects. Static helpers return typed instances from BaseObj.
 */
package com.calbedor.scm.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

public class AccountMicroContent extends CMSObj {

    /**
     * Type code reported by getWCMType.
     */
    public static final int OBJ_TYPE = 1109594686;

    public static final String DB_TABLE_NAME = "XWCMACCOUNTMICROCONTENT";

    public static final String DB_ID_NAME = "ACCOUNTMICROCONTENTID";

    public AccountMicroContent() {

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
     * 账号id
     * 
     * @return
     */
    public int getAccountId() {
        // Returns 0 when ACCOUNTID is unset, so a 0 result cannot be told apart from a missing
        // link.
        return getPropertyAsInt("ACCOUNTID", 0);
    }

    /**
     * 设置账号id
     * 
     * @param _nAccountId
     * @return
     * @throws WCMException
     */
    public boolean setAccountId(int _nAccountId) throws WCMException {
        return setProperty("ACCOUNTID", _nAccountId);
    }

    /**
     * 微内容id
     * 
     * @return
     */
    public int getSCMMicroContentId() {
        return getPropertyAsInt("SCMMICROCONTENTID", 0);
    }

    /**
     * 设置微内容id
     * 
     * @param _nSCMMicroContentId
     * @return
     * @throws WCMException
     */
    public boolean setSCMMicroContentId(int _nSCMMicroContentId)
            throws WCMException {
        return setProperty("SCMMICROCONTENTID", _nSCMMicroContentId);
    }

    /**
     * 获取微博平台微内容Id
     * 
     * @return
     */
    public String getMicroContentId() {
        // The platform's own content id is kept as a string, separate from the int
        // SCMMICROCONTENTID.
        return getPropertyAsString("MICROCONTENTID");
    }

    /**
     * 设置微博平台微内容Id
     * 
     * @param _sMicroContentId
     * @return
     * @throws WCMException
     */
    public boolean setMicroContentId(String _sMicroContentId)
            throws WCMException {
        return setProperty("MICROCONTENTID", _sMicroContentId);
    }

    /**
     * 返回是否转发
     * 
     * @return
     */
    public boolean isRetweeted() {
        return getPropertyAsBoolean("ISRETWEETED", false);
    }

    /**
     * 设是否转发
     * 
     * @param _isRetweeted
     * @return
     * @throws WCMException
     */
    public boolean setIsRetweeted(boolean _isRetweeted) throws WCMException {

        // The flag is written as a long, 1L for true and 0L for false, rather than as a Java
        // boolean, so the column keeps a numeric value; isRetweeted reads it back with a default
        // of false.
        if (_isRetweeted) {
            return setProperty("ISRETWEETED", 1L);
        }
        return setProperty("ISRETWEETED", 0L);
    }

    /**
     * 评论数
     * 
     * @return
     */
    public long getCommentCount() {
        // Counts are longs with a default of 0, and no check rejects negative values.
        return getPropertyAsLong("COMMENTCOUNT", 0);
    }

    /**
     * 设置评论数
     * 
     * @param _lCommentCount
     * @return
     * @throws WCMException
     */
    public boolean setCommentCount(long _lCommentCount) throws WCMException {
        return setProperty("COMMENTCOUNT", _lCommentCount);
    }

    /**
     * 转发数
     * 
     * @return
     */
    public long getRepostCount() {
        return getPropertyAsLong("REPOSTCOUNT", 0);
    }

    /**
     * 设置转发数
     * 
     * @param _lRepostCount
     * @return
     * @throws WCMException
     */
    public boolean setRepostCount(long _lRepostCount) throws WCMException {
        return setProperty("REPOSTCOUNT", _lRepostCount);
    }

    /*****************************************
     * 以下不需要改动，且不需要创建getter和setter 所提供业务相关的方法
     *****************************************************************/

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

            // Insert requires ACCOUNTID, SCMMICROCONTENTID and MICROCONTENTID. The raw getProperty
            // null test is used because the int getters would return the default 0, which would
            // hide a value that was never set.
            if (null == getProperty("ACCOUNTID")) {
                // 账号ID属性没有设置
                throw new WCMException(1106,
                        "属性AccountId没有设置(AccountMicroContent.isValid)");
            }

            if (null == getProperty("SCMMICROCONTENTID")) {
                // SCMMicroContentID属性没有设置
                throw new WCMException(1106,
                        "属性SCMMicroContentId没有设置(AccountMicroContent.isValid)");
            }

            if (null == getProperty("MICROCONTENTID")) {
                // MicroContent ID属性没有设置
                throw new WCMException(1106,
                        "属性MicroContentId没有设置(AccountMicroContent.isValid)");
            }

        } else {
            // 更新操作：只要求完成数据正常更新
            if (!isModified()) {
                // Updating without any changed property is rejected with code 1107.
                throw new WCMException(1107,
                        "对象属性没有更改(AccountMicroContent.isValid)");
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
        // Only a new object with at least one set property is written; otherwise the call returns
        // quietly.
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
    public static final AccountMicroContent findById(int _nId)
            throws WCMException {
        // Non-positive ids return null before any lookup.
        if (_nId <= 0) {
            return null;
        }
        return (AccountMicroContent) BaseObj.findById(AccountMicroContent.class, _nId);
    }

    /**
     * 创建（并获取返回）一个空的AccountMicroContent对象实例，该实例仅能用于添加至数据库，<b>不能</b>用于更新已存在的记录
     * 
     * @return 空的AccountMicroContent对象实例
     */
    public static final AccountMicroContent createNewInstance()
            throws WCMException {
        // Returns a blank instance meant for adding a row; use findById or findByKey to get one
        // for updating.
        return (AccountMicroContent) BaseObj.createNewInstance(AccountMicroContent.class);
    }

    /**
     * 通过构成key值属性的属性值，来获取本AccountMicroContent对象实例
     * 
     * @param _oKey
     *            key属性值
     * @return 对象实例
     */
    public static final AccountMicroContent findByKey(Object _oKey)
            throws WCMException {
        // Delegates to BaseObj.findByKey and casts the result; the key object is passed unchanged.
        return (AccountMicroContent) BaseObj.findByKey(AccountMicroContent.class, _oKey);
    }
}
