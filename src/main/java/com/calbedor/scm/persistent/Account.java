/*
 * Maps one row of the XWCMACCOUNT table to a CMSObj whose fields are read and written through the
 * inherited property map, keyed by upper-case column names. Getters and setters pass those keys to
 * getPropertyAsString, getPropertyAsInt or setProperty, so each key string must stay identical
 * between a getter and its setter. Before a row is stored, isValid requires certain fields on
 * insert and a pending change on update. insert only reaches the superclass when the object is new
 * and modified, and the static finders and createNewInstance obtain typed instances through
 * BaseObj.
 */
package com.calbedor.scm.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

public class Account extends CMSObj {

    /**
     * Value returned by getWCMType to identify this object type to the framework.
     */
    public static final int OBJ_TYPE = 1236198387;

    public static final String DB_TABLE_NAME = "XWCMACCOUNT";

    public static final String DB_ID_NAME = "ACCOUNTID";

    public static final int STATUS_NORMAL = 1;// 账号正常

    /**
     * setStatus accepts any int, so nothing here limits the stored status to these two values.
     */
    public static final int STATUS_DELETED = -1;// 账号已删除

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
     * 获取账号名称
     * 
     * @return 账号名称
     */
    public String getAccountName() {
        return getPropertyAsString("ACCOUNTNAME");
    }

    public String getHeadPic() {
        return getPropertyAsString("HEADPIC");
    }

    /**
     * 设置账号名称
     * 
     * @param accountName
     *            账号名称
     * @return 成功返回true，失败返回false
     */
    public boolean setAccountName(String accountName) throws WCMException {
        return setProperty("ACCOUNTNAME", accountName);
    }

    /**
     * 获取UId
     * 
     * @return
     */
    public String getUId() {
        // The user's id on the microblog platform lives in column MICROUID, and isValid requires
        // it for new records.
        return getPropertyAsString("MICROUID");
    }

    /**
     * 设置UId
     * 
     * @param uId
     * @return
     */
    public boolean setUId(String uId) throws WCMException {
        return setProperty("MICROUID", uId);
    }

    /**
     * 获取账号密码
     * 
     * @return 账号密码
     */
    public String getAccountPassword() {
        return getPropertyAsString("ACCOUNTPASSWORD");
    }

    /**
     * 设置账号密码
     * 
     * @param accountPassword
     *            账号密码
     * @return 成功返回true，失败返回false
     */
    public boolean setAccountPassword(String accountPassword)
            throws WCMException {
        return setProperty("ACCOUNTPASSWORD", accountPassword);
    }

    /**
     * 获取verifier
     * 
     * @return 授权码
     */
    public String getVerifier() {
        return getPropertyAsString("VERIFIER");
    }

    /**
     * 设置verifier字段值
     * 
     * @param verifier
     *            授权码
     * @return 设置成功返回true，失败返回false
     */
    public boolean setVerifier(String verifier) throws WCMException {
        return setProperty("VERIFIER", verifier);
    }

    /**
     * 获取AccessToken
     * 
     * @return AccessToken值
     */
    public String getAccessToken() {
        return getPropertyAsString("ACCESSTOKEN");
    }

    /**
     * 设置AccessToken
     * 
     * @param accessToken
     *            AccessToken值
     * @return 设置成功返回true，失败返回false
     */
    public boolean setAccessToken(String accessToken) throws WCMException {
        return setProperty("ACCESSTOKEN", accessToken);
    }

    /**
     * 获取AccessSecret
     * 
     * @return
     */
    public String getAccessSecret() {
        return getPropertyAsString("ACCESSSECRET");
    }

    /**
     * 设置AccessSecret
     * 
     * @param accessSecret
     * @return
     */
    public boolean setAccessSecret(String accessSecret) throws WCMException {
        return setProperty("ACCESSSECRET", accessSecret);
    }

    /**
     * 获取微博平台类型
     * 
     * @return 微博平台类型
     */
    public String getPlatform() {
        // The platform is stored as free text, and isValid only checks that it is present on
        // insert.
        return getPropertyAsString("PLATFORM");
    }

    /**
     * 设置微博平台类型
     * 
     * @param platform
     *            微博平台类型
     * @return 设置成功返回true，失败返回false
     */
    public boolean setPlatform(String platform) throws WCMException {
        return setProperty("PLATFORM", platform);
    }

    /**
     * @return the REFRESHTOKEN
     */
    public String getRefreshToken() {
        return getPropertyAsString("REFRESHTOKEN");
    }

    /**
     * @param refreshToken
     *            the REFRESHTOKEN to set
     */
    public boolean setRefreshToken(String refreshToken) throws WCMException {
        return setProperty("REFRESHTOKEN", refreshToken);
    }


    /**
     * 获取状态
     * 
     * @return int
     */
    public int getStatus() {
        // The default 1 equals STATUS_NORMAL, so a record with no stored status reads as normal to
        // callers that compare against the constants.
        return getPropertyAsInt("STATUS", 1);
    }

    /**
     * 设置状态
     * 
     * @param status
     *            int
     * @throws WCMException
     */
    public boolean setStatus(int status) throws WCMException {
        return setProperty("STATUS", status);
    }

    /**
     * 获取是否是自动绑定的
     * 
     * @return int
     */
    public int getIsAutoBind() {
        // Returns 0 when ISAUTOBIND is not set; the flag is kept as an int rather than a boolean.
        return getPropertyAsInt("ISAUTOBIND", 0);
    }

    /**
     * 设置是否是自动绑定的
     * 
     * @param isAutoBind
     *            int
     * @throws WCMException
     */
    public boolean setIsAutoBind(int isAutoBind) throws WCMException {
        return setProperty("ISAUTOBIND", isAutoBind);
    }

    public String getUserId() {
        return getPropertyAsString("USERID");
    }

    /**
     * The user id is stored as a string here, unlike the int ids used by the other persistent
     * types in this package.
     */
    public boolean setUserId(String userId) throws WCMException {
        return setProperty("USERID", userId);
    }

    /**
     * @return the EXPIRESIN值
     */
    public String getExpiresIn() {

        // The expiry is kept and returned as a string, so callers must parse it themselves.
        return getPropertyAsString("EXPIRESIN");
    }

    /**
     * @param expiresIn
     *            the expiresIn to set
     */
    public boolean setExpiresIn(String expiresIn) throws WCMException {
        return setProperty("EXPIRESIN", expiresIn);
    }

    public boolean setHeadPic(String headPic) throws WCMException {
        return setProperty("HEADPIC", headPic);
    }

    /**
     * 数据有效性检验。
     * <p>
     * 在对象被插入数据库时，由系统调用以检验对象是否合法。
     * <p>
     * 
     * @return 是否可以插入数据库
     */
    @Override
    public boolean isValid() throws WCMException {
        // New records must have ACCOUNTNAME, MICROUID and PLATFORM set. They are checked in that
        // order, so the first missing one determines the message, and error code 1106 marks a
        // missing required property.
        if (isAddMode()) {
            // 校验accountName
            if (getProperty("ACCOUNTNAME") == null) {
                throw new WCMException(1106,
                        "属性AccountName没有设置(Account.isValid)");
            }
            // 校验UId
            if (getProperty("MICROUID") == null) {
                throw new WCMException(1106,
                        "属性UId没有设置(Account.isValid)");
            }
            // 校验platform
            if (getProperty("PLATFORM") == null) {
                throw new WCMException(1106,
                        "属性Platform没有设置(Account.isValid)");
            }
        } else {
            // 更新操作：只要求完成数据正常更新
            if (!isModified()) {
                // An update with no changed property fails with code 1107.
                throw new WCMException(1107,
                        "对象属性没有更改(Account.isValid)");
            }
        }
        // Reaching this line means every check for the current mode passed; a failed check throws
        // instead of returning false.
        return true;
    }

    /**
     * 持久化本对象。
     * <p>
     * 如果调用前，本对象有数据的相关信息发生了更改，则插入新数据，反之，什么都不做
     * <p>
     * 
     * @param user
     *            进行操作的用户对象
     * @exception WCMException
     */
    @Override
    public void insert(User user) throws WCMException {
        // Skips the write when the object is not new or nothing was set, so calling insert on a
        // loaded or untouched instance does nothing and raises no error.
        if (this.isAddMode() && this.isModified()) {
            super.insert(user);
        }
    }

    /**
     * 通过id获取实例，开发时不需要关注该方法，由系统调用
     * 
     * @param id
     *            Id属性值
     * @return 对象实例
     */
    public static final Account findById(int id) throws WCMException {
        // Ids of zero or below return null without a lookup; for example, findById(0) returns
        // null.
        if (id <= 0) {
            return null;
        }
        // The generic result is cast, so BaseObj.findById must yield an Account for Account.class.
        return (Account) BaseObj.findById(Account.class, id);
    }

    /**
     * 创建（并获取返回）一个空的Account对象实例，该实例仅能用于添加至数据库，<b>不能</b>用于更新已存在的记录
     * 
     * @return 空的Account对象实例
     */
    public static final Account createNewInstance() throws WCMException {
        return (Account) BaseObj.createNewInstance(Account.class);
    }

    /**
     * 通过构成key值属性的属性值，来获取本Account对象实例
     * 
     * @param key
     *            key属性值
     * @return 对象实例
     */
    public static final Account findByKey(Object key) throws WCMException {
        // Whatever key object is given is handed to BaseObj.findByKey as is, and the result is
        // cast to Account.
        return (Account) BaseObj.findByKey(Account.class, key);
    }
}
