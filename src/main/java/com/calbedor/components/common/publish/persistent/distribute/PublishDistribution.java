/*
 * Persistent record describing where published output for one folder is distributed: target type,
 * server, port, login, data path and flags, each kept as a named property of a
 * WCMPUBLISHDISTRIBUTION row. Each getter reads one property with a default and each setter writes
 * one, returning the base class's success flag. isValid requires the key properties on a new
 * record and a change on an existing one, and insert defaults ENABLED before handing off to the
 * base insert. The static finders and createNewInstance call BaseObj's generic lookup with this
 * class and cast the result.
 */
package com.calbedor.components.common.publish.persistent.distribute;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

public class PublishDistribution extends CMSObj {
    /**
     * Type code reported by getWCMType.
     */
    public static final int OBJ_TYPE          = 955;
    public static final String DB_TABLE_NAME  = "WCMPUBLISHDISTRIBUTION";
    public static final String DB_ID_NAME     = "PUBLISHDISTRIBUTIONID";

    public String getDbTableName() {
        return DB_TABLE_NAME;
    }

    public String getIdFieldName() {
        return DB_ID_NAME;
    }

    public int getWCMType() {
        return OBJ_TYPE;
    }

    /**
     * 获得这个分发信息要发布的相关栏目对象
     * @return IPublishFolder 可能为空
     */
    public IPublishFolder getFolder() throws WCMException {
        // Reads FOLDERTYPE and FOLDERID (each 0 when unset) and asks PublishElementFactory for the
        // matching element; the cast expects that element to be a folder.
        return (IPublishFolder) PublishElementFactory.lookupElement(getFolderType(), getFolderId());
    }

    /**
     * 获得FolderType
     * @return
     */
    public int getFolderType() {
        return this.getPropertyAsInt("FOLDERTYPE", 0);
    }

    /**
     * 获得FolderId
     * @return
     */
    public int getFolderId() {
        return this.getPropertyAsInt("FOLDERID", 0);
    }

    /**
     * 设置所发布的栏位对象的基本数据
     * @param _nType 对象类型
     * @param _nId 对象ID
     * @return 操作是否成功！
     * @throws WCMException 出错信息
     */
    public boolean setFolder(int _nType, int _nId) throws WCMException {
        // The && short-circuits, so if storing FOLDERTYPE returns false, FOLDERID is not written
        // and false is returned.
        return ( setProperty("FOLDERTYPE", _nType) && setProperty("FOLDERID", _nId) );
    }

    /**
     * 简化版的setFolder方法
     * @param _folder
     * @return 操作是否成功
     * @throws WCMException
     */
    public boolean setFolder(IPublishFolder _folder) throws WCMException {
        if (_folder == null) {
            // A null folder fails with error code 10 instead of a NullPointerException from
            // getType.
            throw new WCMException(10, "Valid publish folder required!");
        }
        return setFolder(_folder.getType(), _folder.getId());
    }

    /**
     * 获得分发的目标方式
     * @return 返回字符串类型，如ftp等
     */
    public String getTargetType() {
        return this.getPropertyAsString("TARGETTYPE");
    }

    /**
     * 设置目标类型:
     * @param _sName 输入一个字符串如：ftp, webpublisher 等
     * @throws WCMException 异常信息
     */
    public boolean setTargetType(String _sName) throws WCMException {
        return setProperty("TARGETTYPE", _sName);
    }


    /**
     * 获得选择的目标服务器地址
     * @return 返回目标服务器名
     */
    public String getTargetServer() {
        return this.getPropertyAsString("TARGETSERVER");
    }

    /**
     * 设置分发的目标服务器地址
     * @param _sServerAddress String 服务器地址
     * @return 操作是否成功
     */
    public boolean setTargetServer(String _sServerAddress) throws WCMException {
        return setProperty("TARGETSERVER", _sServerAddress);
    }

    /**
     * 获得分发的目标服务器端口
     * @return 返回整型
     */
    public int getTargetPort() {
        // 0 is returned when no port is stored.
        return this.getPropertyAsInt("TARGETPORT", 0);
    }

    /**
     * 设置目标服务器端口
     * @param _nServerPort 服务器端口号
     * @throws WCMException
     */
    public boolean setTargetPort(int _nServerPort) throws WCMException {
        return setProperty("TARGETPORT", _nServerPort);
    }

    /**
     * 获得登陆远程服务器需要的用户名
     * @return 返回字符串
     */
    public String getLoginUser() {
        return this.getPropertyAsString("LOGINUSER");
    }

    /**
     * 设置登录的用户名
     * @param _sLoginUser 用户登录名
     * @return 操作是否成功
     */
    public boolean setLoginUser(String _sLoginUser) throws WCMException {
        return setProperty("LOGINUSER", _sLoginUser);
    }

    /**
     * 获得登陆远程服务器需要的密码
     * @return 返回字符串
     */
    public String getLoginPassword() {
        return this.getPropertyAsString("LOGINPASSWORD");
    }

    /**
     * 设置登录密码
     * @param _sLoginPassword 用户登录密码
     * @return 操作是否成功
     */
    public boolean setLoginPassword(String _sLoginPassword) throws WCMException {
        return setProperty("LOGINPASSWORD",_sLoginPassword);
    }

    /**
     * 获得相对或绝对路径
     * @return 返回字符串
     */
    public String getDataPath() {
        return this.getPropertyAsString("DATAPATH");
    }

    /**
     * 设置要发布的目的地路径
     * @param _sDataPath 目的地名称
     * @return 操作是否成功
     */
    public boolean setDataPath(String _sDataPath) throws WCMException {
        return setProperty("DATAPATH", _sDataPath);
    }

    /**
     * 是否使用匿名用户登录
     * @return 是否匿名登录
     */
    public boolean isAnonymous() {
        // Stored under the ANONYMFTP property and read as false when unset.
        return this.getPropertyAsBoolean("ANONYMFTP", false);
    }

    /**
     * 设置匿名用户登录
     * @param _zAnonymous 如果是true，则采用匿名用户登陆，否则要手动填写登录用户名和密码
     * @return 操作是否成功
     */
    public boolean setAnonymous(boolean _zAnonymous) throws WCMException {
        return setProperty("ANONYMFTP", _zAnonymous);
    }

    /**
     * 是否使用被动模式
     * @return 是否被动模式
     */
    public boolean getPassiveMode() {
        // Passive mode, like ENABLED below, defaults to true when the property is absent.
        return this.getPropertyAsBoolean("PASSIVEMODE", true);
    }

    /**
     * 设置被动模式
     * @param _bEnabled 如果为true，则采用被动模式。
     * @return 操作是否成功
     */
    public boolean setPassiveMode(boolean _bEnabled) throws WCMException {
        return setProperty("PASSIVEMODE", _bEnabled);
    }

    /**
     * 是否启用此方案
     * @return
     */
    public boolean isEnabled() {
        return this.getPropertyAsBoolean("ENABLED", true);
    }

    /**
     * 设置是否启用此方案
     * @param _bEnabled 如果为true，则启用此方案
     * @return
     */
    public boolean setEnabled(boolean _bEnabled) throws WCMException {
        return setProperty("ENABLED", _bEnabled);
    }


    /**
     * 这个方法用来检查所设置属性的有效性。
     * 新增时检查FolderType、FolderId、TargetType、DataPath是否设置，否则检查对象是否有修改
     * @return 返回是否验证成功
     */
    public boolean isValid() throws WCMException {
        // For a new record, the properties are checked in order FOLDERTYPE, FOLDERID, TARGETTYPE,
        // DATAPATH, and the first missing one throws code 1106; only presence is tested, not the
        // value.
        if (isAddMode()) {
            if(getProperty("FOLDERTYPE") == null) {
                throw new WCMException(1106,I18NMessage.get(PublishDistribution.class, "PublishDistribution.label1", "属性FolderType没有设置"));
            }
            if(getProperty("FOLDERID") == null) {
                throw new WCMException(1106,I18NMessage.get(PublishDistribution.class, "PublishDistribution.label2", "属性FolderId没有设置"));
            }
            if(getProperty("TARGETTYPE") == null) {
                throw new WCMException(1106,I18NMessage.get(PublishDistribution.class, "PublishDistribution.label3", "属性TargetType没有设置"));
            }
            if(getProperty("DATAPATH") == null) {
                throw new WCMException(1106,I18NMessage.get(PublishDistribution.class, "PublishDistribution.label4", "属性DataPath没有设置"));
            }
        } else {
            // An existing record with no modified properties throws 1107, so validating an
            // unchanged record fails rather than passing.
            if(!isModified()) {
                throw new WCMException(1107,I18NMessage.get(PublishDistribution.class, "PublishDistribution.label5", "对象属性没有更改"));
            }
        }
        // Reached only when no check threw, because failure is reported by exception and never by
        // a false result.
        return true;
    }

    public void insert(User _currUser) throws WCMException {
        // Only new records with modifications are inserted; any other call returns without writing
        // or raising an error.
        if (!isAddMode()) return;

        if (!isModified()) return;
        // ENABLED defaults to true when unset, so a new record is stored as enabled unless the
        // caller disabled it.
        if (getProperty("ENABLED") == null)
            setEnabled(true);

        super.insert(_currUser);
    }

    /**
     * 通过Id获得该发布分发
     * @param _nId 读取ID
     * @return
     * @throws WCMException
     */
    public final static PublishDistribution findById(int _nId) throws WCMException {
        // Zero and negative ids return null without a database lookup.
        if (_nId <= 0)
            return null;
        return (PublishDistribution) BaseObj.findById(PublishDistribution.class, _nId);
    }

    /**
     * 创建一个发布分发对象
     * @return 返回PublishDistribution类的一个实例对象
     */
    public final static PublishDistribution createNewInstance() throws WCMException {
        return (PublishDistribution) BaseObj.createNewInstance(PublishDistribution.class);
    }

    /**
     * 通过Key得到对象
     * @param _oKey
     * @return
     * @throws WCMException
     */
    public final static PublishDistribution findByKey(Object _oKey) throws WCMException {
        return (PublishDistribution) BaseObj.findByKey(PublishDistribution.class, _oKey);
    }

    public String toString() {
        // Only target type, server, folder type and folder id appear in the text; login user and
        // password are not included.
        String sResult = I18NMessage.get(PublishDistribution.class, "PublishDistribution.label6", "分发信息[Type=") + getTargetType()
                + "  Server=" + getTargetServer()
                + " FolderTypeConfig=" + getFolderType()
                + " FolderId=" + getFolderId()
                + "]";
        return sResult;
    }
}
