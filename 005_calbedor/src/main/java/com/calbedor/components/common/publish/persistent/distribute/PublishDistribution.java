/*
 * Stores one publish-distribution setting as a persistent row: the folder it belongs to, the
 * target type, server, port and login, the data directory on the target, and the anonymous,
 * passive-mode and enabled flags. Each getter and setter reads or writes one named column through
 * the inherited property methods. Unset integer columns read as 0, and unset flags read as their
 * coded defaults. isValid enforces the required columns on new objects and requires a change on
 * existing ones, and insert fills in ENABLED before delegating to the base insert.
 */
package com.calbedor.components.common.publish.persistent.distribute;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 发布分发类
 */
public class PublishDistribution extends CMSObj {

	/**
	 * WCMType
	 */
	public static final int OBJ_TYPE = 955;

    /**
     *  对应的数据库表
     */
    public static final String DB_TABLE_NAME = "WCMPUBLISHDISTRIBUTION";
	
	/**
	 * 对应DB_TABLE_NAME中的主键
	 */
	public static final String DB_ID_NAME = "PUBLISHDISTRIBUTIONID";
	
	/**
	 * 对应表名，派生类必须实现
	 */	
	public String getDbTableName() { return DB_TABLE_NAME; }
	
	/**
	 * 对应DB_TABLE_NAME中的主键名
	 */	
	public String getIdFieldName() { return DB_ID_NAME; }
	
	/**
	 * 派生类必须实现，请返回本对象的OBJTYPE
	 */
	public int getWCMType() { return OBJ_TYPE; }

	/**
	 * 取得当前分发所属的文件夹
	 */	
	public IPublishFolder getFolder() throws WCMException {
		// The stored folder type and id pick the element through the factory, so a distribution
		// with neither column set asks for type 0 and id 0.
		return (IPublishFolder) PublishElementFactory.lookupElement(
				getFolderType(), getFolderId());
	}

	/**
	 * 取得当前对象所属的文件夹：分发所属的文件夹类型
	 */	
	public int getFolderType() {
		// An unset FOLDERTYPE reads as 0 rather than failing, so callers cannot tell "unset" from
		// a stored 0 here; isValid checks the raw property for that reason.
		return getPropertyAsInt("FOLDERTYPE", 0);
	}

	/**
	 * 取得当前对象所属的文件夹：分发所属的文件夹ID
	 */	
	public int getFolderId() {
		return getPropertyAsInt("FOLDERID", 0);
	}

	/**
	 * 设置对象所属的文件夹
	 */
	public boolean setFolder(int nFolderType, int nFolderId)
			throws WCMException {
		// The && short-circuits, so if writing FOLDERTYPE returns false, FOLDERID is not written
		// and the method returns false.
		return setProperty("FOLDERTYPE", nFolderType)
				&& setProperty("FOLDERID", nFolderId);
	}

	/**
	 * 设置对象所属的文件夹
	 */
	public boolean setFolder(IPublishFolder oFolder) throws WCMException {
		// A null folder is rejected with error code 10 before any property is touched, so the
		// stored folder pair stays unchanged.
		if (oFolder == null)
			throw new WCMException(10,
					"Valid publish folder required!");

		// The folder's type and id are copied into the two columns; the folder object itself is
		// not kept.
		return setFolder(oFolder.getType(), oFolder.getId());
	}

	/**
	 * 取得当前对象对应的分发目标类型
	 */	
	public String getTargetType() {
		return getPropertyAsString("TARGETTYPE");
	}

	/**
	 * 设置当前对象对应的分发目标类型
	 */
	public boolean setTargetType(String sTargetType) throws WCMException {
		return setProperty("TARGETTYPE", sTargetType);
	}

	/**
	 * 取得当前对象对应的分发目标服务器
	 */	
	public String getTargetServer() {
		return getPropertyAsString("TARGETSERVER");
	}

	/**
	 * 设置当前对象对应的分发目标服务器
	 */
	public boolean setTargetServer(String sServer) throws WCMException {
		return setProperty("TARGETSERVER", sServer);
	}

	/**
	 * 取得当前对象对应的分发目标端口
	 */	
	public int getTargetPort() {
		// An unset port reads as 0, not as any protocol default.
		return getPropertyAsInt("TARGETPORT", 0);
	}

	/**
	 * 设置当前对象对应的分发目标端口
	 */
	public boolean setTargetPort(int nPort) throws WCMException {
		return setProperty("TARGETPORT", nPort);
	}

	/**
	 * 取得当前对象设置的登录用户
	 */	
	public String getLoginUser() {
		return getPropertyAsString("LOGINUSER");
	}

	/**
	 * 设置当前登录用户
	 */
	public boolean setLoginUser(String sUser) throws WCMException {
		return setProperty("LOGINUSER", sUser);
	}

	/**
	 * 取得登录用户的密码
	 */	
	public String getLoginPassword() {
		return getPropertyAsString("LOGINPASSWORD");
	}

	/**
	 * 设置登录用户密码
	 */
	public boolean setLoginPassword(String sPassword) throws WCMException {
		return setProperty("LOGINPASSWORD", sPassword);
	}

	/**
	 * 取得当前分发目标上的发布后的数据存放目录。
	 */	
	public String getDataPath() {
		return getPropertyAsString("DATAPATH");
	}

	/**
	 * 设置当前分发目标上的发布后的数据存放目录
	 */
	public boolean setDataPath(String sDataPath) throws WCMException {
		return setProperty("DATAPATH", sDataPath);
	}

	/**
	 * 取得登录是否使用匿名
	 */	
	public boolean isAnonymous() {
		// Anonymous login is off when ANONYMFTP has never been set.
		return getPropertyAsBoolean("ANONYMFTP", false);
	}

	/**
	 * 设置是否使用匿名登录
	 */
	public boolean setAnonymous(boolean bAnonymous) throws WCMException {
		return setProperty("ANONYMFTP", bAnonymous);
	}

	/**
	 * 取得是否使用被动模式
	 */	
	public boolean getPassiveMode() {
		// Unlike the anonymous flag, passive mode defaults to true when PASSIVEMODE is unset.
		return getPropertyAsBoolean("PASSIVEMODE", true);
	}
	
	/**
	 * 设置是否使用被动模式
	 */
	public boolean setPassiveMode(boolean bPassiveMode) throws WCMException {
		return setProperty("PASSIVEMODE", bPassiveMode);
	}

	/**
	 * 取得当前对象是否可用
	 */	
	public boolean isEnabled() {
		// A distribution with no ENABLED value counts as enabled; insert also writes true
		// explicitly when the column is missing.
		return getPropertyAsBoolean("ENABLED", true);
	}

	/**
	 * 设置当前对象是否可用
	 */
	public boolean setEnabled(boolean bEnabled) throws WCMException {
		return setProperty("ENABLED", bEnabled);
	}

	/**
	 * 检查当前对象上的属性设置是否合理
	 */
	public boolean isValid() throws WCMException {
		// New objects must carry FOLDERTYPE, FOLDERID, TARGETTYPE and DATAPATH, checked in that
		// order, so only the first missing one is reported. Server, port and login are not
		// required.
		if (isAddMode()) {
			// The raw property is tested for null because getFolderType would turn a missing value
			// into 0.
			if (getProperty("FOLDERTYPE") == null) {
				throw new WCMException(1106,
						I18NMessage.get(PublishDistribution.class, "PublishDistribution.label1", "属性FolderType没有设置"));
			}
			if (getProperty("FOLDERID") == null) {
				throw new WCMException(1106,
						I18NMessage.get(PublishDistribution.class, "PublishDistribution.label2", "属性FolderId没有设置"));
			}
			if (getProperty("TARGETTYPE") == null) {
				throw new WCMException(1106,
						I18NMessage.get(PublishDistribution.class, "PublishDistribution.label3", "属性TargetType没有设置"));
			}
			if (getProperty("DATAPATH") == null) {
				throw new WCMException(1106,
                        I18NMessage.get(PublishDistribution.class, "PublishDistribution.label4", "属性DataPath没有设置"));
			}
		} else {
			// For an existing object, validation fails with code 1107 when nothing has changed.
			if (!isModified())
				throw new WCMException(1107,
                        I18NMessage.get(PublishDistribution.class, "PublishDistribution.label5", "对象属性没有更改"));
		}
		// The method either returns true or throws; it never returns false.
		return true;
	}

	/**
	 * 插入一个对象到数据库<br>
	 * 
	 * @param user
	 *            用于权限检查的用户信息
	 */
	public void insert(User user) throws WCMException {
		// Insertion happens only for a new, modified object; in any other case the call does
		// nothing and raises no error.
		if (isAddMode() && isModified()) {
			// ENABLED is set before the base insert so that the stored row carries an explicit
			// true instead of relying on the read-time default.
			if (getProperty("ENABLED") == null)
				setEnabled(true);
			super.insert(user);
		}
	}

	/**
	 * 根据ID查找一个PublishDistribution对象
	 */
	public static final PublishDistribution findById(int iId) throws WCMException{
		// Ids of zero or below return null without a database lookup.
		if (iId <= 0) {
			return null;
		}
		return (PublishDistribution) BaseObj.findById(PublishDistribution.class, iId);
	}

	/**
	 * 创建一个NewInstance
	 */
	public static final PublishDistribution createNewInstance()
			throws WCMException{
		return (PublishDistribution) BaseObj.createNewInstance(PublishDistribution.class);
	}

	/**
	 * 根据主键查找一个对象
	 */
	public static final PublishDistribution findByKey(Object oKey) throws WCMException {
		return (PublishDistribution) BaseObj.findByKey(PublishDistribution.class, oKey);
	}

	/**
	 * 对象的文本描述
	 */
	public String toString() {
		// The localized label supplies the opening text up to "Type=", and the rest is fixed
		// English, for example "...Type=X  Server=host FolderTypeConfig=1 FolderId=5]".
		return I18NMessage.get(PublishDistribution.class, "PublishDistribution.label6", "分发信息[Type=") + getTargetType() + "  Server=" + getTargetServer()
				+ " FolderTypeConfig=" + getFolderType() + " FolderId=" + getFolderId() + "]";
	}

}
