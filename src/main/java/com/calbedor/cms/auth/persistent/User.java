package com.calbedor.cms.auth.persistent;

import com.calbedor.DreamFactory;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.resource.DocLevel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.BizError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyEncrypt;
import com.calbedor.infra.util.CMyString;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * CMS系统 用户对象，存放在WCMUSER表中（主键USERID）。<br>
 * 密码以其MD5摘要（CMyEncrypt.getMD5OfStr，32位小写十六进制）存放在PASSWORD字段；设置PASSWORD属性时传入明文。<br>
 * 状态STATUS与LoginHelper的登录结果一致：0 未注册（申请中），20 禁用，30 正常，40 已彻底删除；ISDELETED为逻辑删除标记。
 */
public class User extends CMSObj implements Serializable {

	private static final long serialVersionUID = 4319750209271853124L;

	private static Logger s_logger = Logger.getLogger(User.class);

	/** 对象类型（权限和成员表中OprType/MemberType的值） */
	public static final int OBJ_TYPE = 204;

	public static final String DB_TABLE_NAME = "WCMUSER";

	public static final String DB_ID_NAME = "USERID";

	/** 系统用户的名称，系统用户不存放在数据库中 */
	public static final String SYSTEM_NAME = "system";

	/** 状态：未注册（申请中） */
	public static final int STATUS_NOREG = 0;

	/** 逻辑删除时login的返回值 */
	public static final int STATUS_DELETED = 10;

	/** 状态：禁用 */
	public static final int STATUS_FORBID = 20;

	/** 状态：正常 */
	public static final int STATUS_REG = 30;

	/** 状态：已彻底删除 */
	public static final int STATUS_TRUE_DELETED = 40;

	/** login：密码错误 */
	public static final int LOGIN_PWD_WRONG = -1;

	/** 内建角色Administrators的ROLEID（Role.ADMINISTRATORS_ID） */
	private static final int ADMINISTRATORS_ROLE_ID = 1;

	/**
	 * Created on the first getSystem call and shared by every caller after that.
	 */
	private static User s_oSystem = null;

	/** 是否已登录（login成功后，到logout为止） */
	private transient boolean m_bLogined = false;

	/** 是否缓存用户所在的组和角色（setCacheGroupsAndRoles） */
	private transient boolean m_bCacheGroupsAndRoles = false;

	/**
	 * Transient like the login flag, so a deserialized user is not logged in and queries its
	 * groups and roles again.
	 */
	private transient Groups m_oGroups = null;

	private transient Roles m_oRoles = null;

	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	public int getWCMType() {
		return OBJ_TYPE;
	}

	/* ---------------- 属性 ------------------ */

	public String getName() {
		return (String) getProperty("USERNAME");
	}

	public boolean setName(String _sName) throws WCMException {
		return setProperty("USERNAME", _sName);
	}

	public String getTrueName() {
		return getPropertyAsString("TRUENAME");
	}

	public boolean setTrueName(String _sTrueName) throws WCMException {
		return setProperty("TRUENAME", _sTrueName);
	}

	public String getNickName() {
		return getPropertyAsString("NICKNAME");
	}

	public boolean setNickName(String _sNickName) throws WCMException {
		return setProperty("NICKNAME", _sNickName);
	}

	public String getEmail() {
		return getPropertyAsString("EMAIL");
	}

	public boolean setEmail(String _sEmail) throws WCMException {
		return setProperty("EMAIL", _sEmail);
	}

	public String getAddress() {
		return getPropertyAsString("ADDRESS");
	}

	public boolean setAddress(String _sAddress) throws WCMException {
		return setProperty("ADDRESS", _sAddress);
	}

	public String getTel() {
		return getPropertyAsString("TEL");
	}

	public boolean setTel(String _sTel) throws WCMException {
		return setProperty("TEL", _sTel);
	}

	public String getMobile() {
		return getPropertyAsString("MOBILE");
	}

	public boolean setMobile(String _sMobile) throws WCMException {
		return setProperty("MOBILE", _sMobile);
	}

	public String getHeadImg() {
		return getPropertyAsString("HEADIMG");
	}

	public boolean setHeadImg(String _sHeadImg) throws WCMException {
		return setProperty("HEADIMG", _sHeadImg);
	}

	public String getWxname() {
		return getPropertyAsString("WXNAME");
	}

	public boolean setWxname(String _sWxname) throws WCMException {
		return setProperty("WXNAME", _sWxname);
	}

	public String getDescription() {
		return getPropertyAsString("DESCRIPTION");
	}

	public int getStatus() {
		return getPropertyAsInt("STATUS", STATUS_NOREG);
	}

	public boolean setStatus(int _nStatus) throws WCMException {
		return setProperty("STATUS", _nStatus);
	}

	/**
	 * 状态的显示名称：未开通（申请中）、已开通、已停用、已删除
	 */
	public String getStatusString() {
		// The ISDELETED flag outranks STATUS, so a logically deleted user with status 30 shows as
		// deleted. Unknown codes such as 5 fall to the default text.
		if (isDeleted()) {
			return I18NMessage.get(User.class, "User.status.deleted", "已删除");
		}
		switch (getStatus()) {
		case STATUS_REG:
			return I18NMessage.get(User.class, "User.status.reg", "已开通");
		case STATUS_FORBID:
			return I18NMessage.get(User.class, "User.status.forbid", "已停用");
		case STATUS_DELETED:
		case STATUS_TRUE_DELETED:
			return I18NMessage.get(User.class, "User.status.deleted", "已删除");
		default:
			return I18NMessage.get(User.class, "User.status.noreg", "未开通");
		}
	}

	public boolean isForbidden() {
		return getStatus() == STATUS_FORBID;
	}

	public boolean isDeleted() {
		return getPropertyAsBoolean("ISDELETED", false);
	}

	public boolean setDeleted(boolean _bDeleted) throws WCMException {
		return setProperty("ISDELETED", _bDeleted);
	}

	public String getLoginIP() {
		return getPropertyAsString("LOGINIP");
	}

	public CMyDateTime getLoginTime() {
		return getPropertyAsDateTime("LOGINTIME");
	}

	public int getLoginTimes() {
		return getPropertyAsInt("LOGINTIMES", 0);
	}

	/* ---------------- 密码与登录 ------------------ */

	/**
	 * 设置密码（明文），存放其摘要
	 */
	public boolean setPassword(String _sPassword) throws WCMException {
		return setProperty("PASSWORD", _sPassword);
	}

	/**
	 * PASSWORD属性以明文设置，存放的是它的摘要；空值不变。
	 */
	public boolean setProperty(String _sName, Object _oValue, boolean _bCheckValid) throws WCMException {
		// Only non-empty strings are digested. Null, an empty string or a non-string value goes to
		// the base class unchanged. The name match ignores case, so "password" is digested too.
		if ("PASSWORD".equalsIgnoreCase(_sName) && (_oValue instanceof String) && ((String) _oValue).length() > 0) {
			_oValue = encodePassword((String) _oValue);
		}
		return super.setProperty(_sName, _oValue, _bCheckValid);
	}

	private static String encodePassword(String _sPassword) {
		return new CMyEncrypt().getMD5OfStr(_sPassword);
	}

	/**
	 * 密码是否正确
	 * @param _sPassword 明文密码
	 */
	public boolean passwordIs(String _sPassword) {
		String sStored = getPropertyAsString("PASSWORD");
		// A user with no stored password can never log in, whatever is entered.
		if (sStored == null || _sPassword == null) {
			return false;
		}
		return sStored.equals(encodePassword(_sPassword));
	}

	/**
	 * 用户登录：检查状态和密码，成功时记下登录IP、时间和次数
	 * @return 30 成功；-1 密码错误；0 未注册；10 已删除；20 禁用
	 */
	public int login(String _sPassword, String _sIP) throws WCMException {
		// Checks run in a fixed order: deletion, then account status, then password. A disabled or
		// unregistered account reports its status even when the password is wrong. A deleted one
		// reports 10 whatever its STATUS holds.
		if (isDeleted() || getStatus() == STATUS_TRUE_DELETED) {
			return STATUS_DELETED;
		}
		int nStatus = getStatus();
		if (nStatus == STATUS_NOREG || nStatus == STATUS_FORBID) {
			return nStatus;
		}
		if (!passwordIs(_sPassword)) {
			return LOGIN_PWD_WRONG;
		}
		// Only the three login columns are written by this statement.
		String sSQL = "update " + DB_TABLE_NAME + " set LOGINIP=?, LOGINTIME=?, LOGINTIMES=? where USERID=?";
		CMyDateTime dtNow = CMyDateTime.now();
		// The counter is the cached value plus one, so a cached 7 is written as 8.
		int nTimes = getLoginTimes() + 1;
		getDBManager().sqlExecuteUpdate(new String[] { sSQL }, new Object[] { _sIP, dtNow, new Integer(nTimes), new Integer(getId()) });
		// The cached properties are refreshed after the row update so this object matches the
		// database without a reload.
		refreshProperty("LOGINIP", _sIP);
		refreshProperty("LOGINTIME", dtNow);
		refreshProperty("LOGINTIMES", nTimes);
		m_bLogined = true;
		return STATUS_REG;
	}

	/**
	 * 退出登录
	 */
	public void logout() {
		m_bLogined = false;
		s_logger.debug("user [" + getName() + "] logout");
	}

	public boolean isLogined() {
		return m_bLogined;
	}

	/**
	 * 用户名是否为指定的名称（不分大小写）
	 */
	public boolean nameIs(String _sName) {
		return _sName != null && _sName.equalsIgnoreCase(getName());
	}

	/* ---------------- 身份 ------------------ */

	public boolean isSystem() {
		// Both id 0 and the name are required, so a stored user named system with a real id is not
		// the system user.
		return getId() == 0 && SYSTEM_NAME.equalsIgnoreCase(getName());
	}

	/**
	 * 系统用户和Administrators角色（ROLEID=1）的成员是管理员
	 */
	public boolean isAdministrator() throws WCMException {
		if (isSystem()) {
			return true;
		}
		// isInRole returns false for ids of 0 or below, so only the check above makes the system
		// user an administrator.
		return isInRole(ADMINISTRATORS_ROLE_ID);
	}

	/**
	 * 三权分立的安全保密员：名称在系统设置SECURITY_ADMINS（逗号分隔）中
	 */
	public boolean isSecurityAdmin() {
		return nameInInitProperty("SECURITY_ADMINS");
	}

	/**
	 * 三权分立的审计员：名称在系统设置AUDIT_ADMINS（逗号分隔）中
	 */
	public boolean isAuditAdmin() {
		return nameInInitProperty("AUDIT_ADMINS");
	}

	private boolean nameInInitProperty(String _sKey) {
		String sNames = null;
		try {
			// A failing configuration read is logged and treated as an empty list, so nobody
			// matches.
			sNames = ConfigServer.getServer().getInitProperty(_sKey);
		} catch (Exception e) {
			s_logger.warn("can not read [" + _sKey + "]", e);
		}
		if (CMyString.isEmpty(sNames) || getName() == null) {
			return false;
		}
		// Entries are trimmed and compared ignoring case, so "secadm, Audit1" matches a user named
		// audit1.
		String[] arNames = CMyString.split(sNames, ",");
		for (int i = 0; i < arNames.length; i++) {
			if (getName().equalsIgnoreCase(arNames[i].trim())) {
				return true;
			}
		}
		return false;
	}

	private boolean isInRole(int _nRoleId) {
		if (getId() <= 0) {
			return false;
		}
		WCMFilter filter = new WCMFilter("WCMROLEUSER", "ROLEID=? and USERID=?", "");
		filter.addSearchValues(_nRoleId);
		filter.addSearchValues(getId());
		try {
			return DBManager.getDBManager().sqlExecuteCountQuery(filter) > 0;
		} catch (WCMException e) {
			s_logger.error("role check of user [" + getName() + "] failed", e);
			return false;
		}
	}

	/* ---------------- 组与角色 ------------------ */

	/**
	 * 用户所在的组
	 */
	public Groups getGroups() throws WCMException {
		// The cached list is used only while caching is on, and it is filled only after a
		// successful query.
		if (m_bCacheGroupsAndRoles && m_oGroups != null) {
			return m_oGroups;
		}
		WCMFilter filter = new WCMFilter("", "GROUPID in (select GROUPID from WCMGRPUSER where USERID=?)", "");
		filter.addSearchValues(getId());
		Groups groups = new Groups(this);
		try {
			groups.open(filter);
		} catch (WCMException ex) {
			throw new WCMException(1100, I18NMessage.get(User.class, "User.label1", "取用户所在组集合时出错(User.getGroups)"), ex);
		}
		if (m_bCacheGroupsAndRoles) {
			m_oGroups = groups;
		}
		return groups;
	}

	/**
	 * 用户所在组的名称，以逗号分隔
	 */
	public String getGroupNames() throws WCMException {
		Groups groups = getGroups();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < groups.size(); i++) {
			Group group = (Group) groups.getAt(i);
			if (group == null)
				continue;
			if (sb.length() > 0)
				sb.append(',');
			sb.append(group.getName());
		}
		return sb.toString();
	}

	/**
	 * 用户所属的角色（WCMROLEUSER）
	 */
	public Roles getRoles() throws WCMException {
		if (m_bCacheGroupsAndRoles && m_oRoles != null) {
			return m_oRoles;
		}
		WCMFilter filter = new WCMFilter("", "ROLEID in (select ROLEID from WCMROLEUSER where USERID=?)", "");
		filter.addSearchValues(getId());
		Roles roles = new Roles(this);
		roles.open(filter);
		if (m_bCacheGroupsAndRoles) {
			m_oRoles = roles;
		}
		return roles;
	}

	/**
	 * 是否缓存用户所在的组和角色：逐个对象计算权限时，getGroups/getRoles不再每次查询
	 */
	public void setCacheGroupsAndRoles(boolean _bCache) {
		m_bCacheGroupsAndRoles = _bCache;
		// Both caches are dropped on every call. Switching caching on starts from fresh queries,
		// and switching it off releases the held lists.
		m_oGroups = null;
		m_oRoles = null;
	}

	/* ---------------- 校验与查找 ------------------ */

	/**
	 * 新增时用户名不能为空，用户名不能与其他用户重复
	 */
	public boolean isValid() throws WCMException {
		// When adding, the name comes from all properties. When editing, it comes only from
		// changed properties, so an edit that leaves USERNAME alone skips the duplicate query.
		String sName = isAddMode() ? (String) getAllProperty().get("USERNAME") : (String) getNewProperty("USERNAME");
		if (isAddMode() && CMyString.isEmpty(sName)) {
			throw new BizError(I18NMessage.get(User.class, "User.label3", "属性UserName没有设置"));
		}
		if (sName != null) {
			WCMFilter filter = new WCMFilter(DB_TABLE_NAME, "USERNAME=?", "");
			filter.addSearchValues(sName);
			if (!isAddMode()) {
				// This replaces the condition but keeps the bound values in order, name first and
				// then this user's id, so the user's own row is not counted as a duplicate.
				filter.setWhere("USERNAME=? and USERID<>?");
				filter.addSearchValues(getId());
			}
			if (DBManager.getDBManager().sqlExecuteCountQuery(filter) > 0) {
				throw new BizError(CMyString.format(I18NMessage.get(User.class, "User.label4", "用户名[{0}]已经存在"), new String[] { sName }));
			}
		}
		return true;
	}

	/**
	 * 系统用户（ID为0，名称system，不在数据库中），在没有登录用户时作为操作者
	 */
	public static synchronized User getSystem() {
		// Built in memory only. Its properties are put straight into the map instead of going
		// through setProperty.
		if (s_oSystem == null) {
			User oSystem = new User();
			oSystem.setId(0);
			oSystem.getProperties(true).put("USERNAME", SYSTEM_NAME);
			oSystem.getProperties(true).put("TRUENAME", SYSTEM_NAME);
			oSystem.getProperties(true).put("STATUS", new Integer(STATUS_REG));
			s_oSystem = oSystem;
		}
		return s_oSystem;
	}

	/**
	 * 按名称查找用户（不分大小写），没有找到返回null
	 */
	public static User findByName(String _sName) {
		if (CMyString.isEmpty(_sName)) {
			return null;
		}
		// Checked before the cache, so the system user is returned even though it has no row.
		if (SYSTEM_NAME.equalsIgnoreCase(_sName)) {
			return getSystem();
		}
		IUserCacheMgr oCacheMgr = (IUserCacheMgr) DreamFactory.createObjectById("IUserCacheMgr");
		if (oCacheMgr != null) {
			return oCacheMgr._getUserByName(_sName);
		}
		// Also null when no IUserCacheMgr could be created.
		return null;
	}

	public static User findById(int _nId) throws WCMException {
		// Ids of 0 or below give null, so the system user cannot be fetched by id. findByKey
		// handles key 0.
		if (_nId <= 0) {
			return null;
		}
		return (User) BaseObj.findById(User.class, _nId);
	}

	public static User findByKey(Object _oKey) throws WCMException {
		// the system user (id 0, no row) is found by its key as by its name: a session of LoginHelper.loginByIDS("system")
		if (_oKey instanceof Integer && ((Integer) _oKey).intValue() == 0) {
			return getSystem();
		}
		return (User) BaseObj.findByKey(User.class, _oKey);
	}

	public static User createNewInstance() throws WCMException {
		return (User) BaseObj.createNewInstance(User.class);
	}

	public String toString() {
		// Gives "admin(Administrator)" when a true name is set and just "admin" when it is not.
		String sTrueName = getTrueName();
		if (CMyString.isEmpty(sTrueName)) {
			return getName();
		}
		return getName() + "(" + sTrueName + ")";
	}

	/**
	 * The document level the user may see; no level set (0) is level 1, as for documents.
	 */
	public DocLevel getDocLevel() throws WCMException {
		int nDocLevelId = getPropertyAsInt("DOCLEVEL", 0);
		return DocLevel.findById(nDocLevelId == 0 ? 1 : nDocLevelId);
	}
}
