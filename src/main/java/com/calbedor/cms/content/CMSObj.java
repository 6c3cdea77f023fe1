/*
 * Adds per-object locking, creator fields and operation logging on top of a persisted base object.
 * Locks live in a LockerMgr looked up from DreamFactory on each call, and canEdit both tests and
 * takes the lock: it succeeds for a free object or for the current holder. insert fills the
 * creator name, department and time for new objects. update needs or takes the lock and releases
 * the caller's lock when done, and delete checks the lock before removing the row. Each insert,
 * update and delete is bracketed by a start and a finish entry in ObjSysLogger, with the exception
 * recorded on failure.
 */
package com.calbedor.cms.content;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.IDepartmentMgr;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.logger.ObjSysLogger;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

import java.util.HashMap;
import java.util.Map;

/**
 * 具备基本访问控制功能基类
 */
public abstract class CMSObj extends BaseObj {

	/** 操作员 */
	protected User m_oOperator = null;

	/**
	 * 构造函数
	 */
	public CMSObj() {
	}

	/* ---------------- 锁定对象处理 ------------------ */
	public Locker getLocker() {
		// Creates a locker when none exists. The read-only queries pass false so that asking about
		// a lock never creates one.
		return getLocker(true);
	}

	protected Locker getLocker(boolean bNewIt) {
		return getLocakerMgr().getLocker(this, bNewIt);
	}
	
	/**
	 * 获得该对象的锁定用户
	 * @return 锁用户
	 */
	public User getLockerUser() {
		Locker locker = getLocker(false);
		if (locker == null) {
			return null;
		}

		return locker.getLockUser();
	}
	
	/**
	 * 获得该对象的锁定用户的姓名
	 * @return 锁用户姓名
	 */
	public String getLockerUserName() {
		User user = getLockerUser();
		if (user == null) {
			// Returns an empty string, not null, when no one holds the lock.
			return "";
		}

		return user.getName();
	}
	

	/**
	 * 标识该对象是否已经被锁定。该函数不做权限判断，即不考虑是否是锁的拥用者 <br>
	 * 注意：非特殊情况请使用canEdit进行旧限控制
	 * 
	 * @return 如果对象被锁定，则返回true
	 */
	public synchronized boolean isLocked() {
		// 判断该对象是否处于被锁定状态
		Locker locker = getLocker(false);
		if (locker == null) {
			return false;
		}

		return locker.isLocked();
	}

	/**
	 * 锁定该对象。当该对象被锁定后，将不允许其它用户访问，除非超过设置的时间
	 * 
	 * @param oLockUser
	 *            锁定对象的用户信息
	 * @param iLockTimeOut
	 *            对象的锁定时限
	 * @return 如果锁定成功后返回true
	 */
	public synchronized boolean lock(User oLockUser, int iLockTimeOut) {
		// getLocker() creates the locker if needed. A null result means the object cannot be
		// locked.
		Locker locker = getLocker();
		if (locker == null) {
			return false;
		}
		return locker.lock(oLockUser, iLockTimeOut);
	}

	/**
	 * 锁定该对象。当该对象被锁定后，将不允许其它用户访问，除非超过系统配置时间
	 * 
	 * @param oLockUser
	 *            锁定对象的用户信息
	 * @return 如果锁定成功后返回true
	 */
	public synchronized boolean lock(User oLockUser) {
		Locker locker = getLocker();
		if (locker == null) {
			return false;
		}
		return locker.lock(oLockUser);
	}

	/**
	 * 解除对象的锁定
	 * 
	 * @return 解锁成功后返回true，否则false
	 */
	public synchronized boolean unlock() {
		// Removes the whole locker from the manager. The result is true only when one was
		// registered.
		return getLocakerMgr().removeLocker(this) != null;
	}

	/* ---------------- CrTime & CrUser 处理 ------------------ */

	/**
	 * 取得对象的创建用户名
	 * 
	 * @return 字符串表示的创建用户
	 */
	public String getCrUserName() {
		return (String) getProperty("CRUSER");
	}

	/**
	 * 取得对象的创建用户
	 * @return 用户对象
	 */
	public User getCrUser() {
		// The creator is stored by name in the CRUSER property.
		String sCruser = getCrUserName();
		if (CMyString.isEmpty(sCruser)) {
			return null;
		}
		User oUser = null;
		oUser = User.findByName(sCruser);
		// A name that no longer resolves to a user yields a cached placeholder that keeps the name
		// and is invalid, so callers still get a non-null user.
		if (oUser != null) {
			return oUser;
		} else {
			return DeletedUser.get(sCruser);
		}
	}

	/**
	 * 设置当前对象的创建用户名
	 * 
	 * @param sUserName
	 *            创建用户名
	 */
	public boolean setCrUser(String sUserName) throws WCMException {
		// The creator may only be set while the object is in add mode.
		if (!isAddMode()) { // 给出错误提示，返回
			throw new WCMException(1102,
					I18NMessage.get(CMSObj.class, "CMSObj.label1",
							"属性CrUser不允许修改(")
							+ getClass().getName() + ".setCrUser)");
		}

		return setProperty("CRUSER", sUserName);
	}

	/**
	 * 设置当前对象的创建用户对象
	 */
	public boolean setCrUser(User oCruser) throws WCMException {
		if (oCruser == null) {
			// 给出错误提示，返回
			throw new WCMException(10,
					I18NMessage.get(CMSObj.class, "CMSObj.label2",
							"无效的用户对象(")
							+ getClass().getName() + ".setCrUser)");
		}

		return setCrUser(oCruser.getName());
	}

	/**
	 * 设置创建时间
	 * 
	 * @return 如果成功设置返回true
	 */
	protected boolean setCrTime() throws WCMException {
		return setProperty("CRTIME", CMyDateTime.now());
	}

	/* ---------------- 权限检测 ------------------ */

	/**
	 * 判断当前用户是否可以修改该对象
	 * 
	 * @throws WCMException
	 *             不能修改时抛出
	 */
	public synchronized void validCanEditAndLock(User oUser, int iLockTimeOut)
			throws WCMException {
		// On success oUser holds the lock. Otherwise error 200006 names the current lock holder.
		if (canEdit(oUser, iLockTimeOut)) {
			return;
		} else {
			throw new WCMException(
					200006,
					CMyString
							.format(
									I18NMessage.get(CMSObj.class,
											"CMSObj.label18",
											"对象已经被{0}锁定, 您此时不能修改！"),
									new Object[] { getLockerUser() }));
		}
	}

	/**
	 * 判断当前用户是否可以修改该对象
	 * 
	 * @throws WCMException
	 *             不能修改时抛出
	 */
	public synchronized void validCanEditAndLock(User oUser) throws WCMException {
		validCanEditAndLock(oUser, Locker.DEF_LOCKTIMEOUT);
	}

	/**
	 * 判断当前用户是否可以删除该对象
	 * 
	 * @throws WCMException
	 *             不能删除时抛出
	 */
	public synchronized void validCanDeleteAndLock(User oUser)
			throws WCMException {

		// The delete check always uses the default timeout.
		if (canEdit(oUser, Locker.DEF_LOCKTIMEOUT)) {
			return;
		}

		// 系统用户可以直接删除
		if (oUser.isSystem())
			return;

		// The system user may delete an object locked by someone else. Every other refused user
		// gets error 200006.
		throw new WCMException(
				200006,
				CMyString
						.format(
								I18NMessage.get(CMSObj.class,
										"CMSObj.label17",
										"对象已经被{0}锁定, 您此时不能将其删除！"),
								new Object[] { getLockerUser() }));
	}

	/**
	 * 判断用户是否可以编辑该对象
	 * 
	 * @param oUser
	 *            用户对象
	 * @param iLockTimeOut
	 *            锁定时间限
	 * @return 可以编辑时返回true
	 */
	public synchronized boolean canEdit(User oUser, int iLockTimeOut) {
		// 如果对象没有被锁定，或者锁定的人，不是当前人并且锁定已经超时了，那就重新用当前人锁定，并且返回true
		// 否则说明对象已经被锁定，并且当前人不是锁用户，返回false
		if (isLocked()) {
			// Another user's lock refuses. oUser's own lock succeeds without relocking, so its
			// original timeout stands.
			if (!getLocker().lockUserIs(oUser)) {
				return false;
			}
		} else {
			// A free object is locked for oUser, so this check itself takes the lock.
			return lock(oUser, iLockTimeOut);
		}
		return true;
	}

	/**
	 * 判断用户是否可以编辑该对象，考虑了锁定的情况
	 * 
	 * @param oUser
	 *            用户对象
	 * @return 可以编辑时返回true
	 */
	public synchronized boolean canEdit(User oUser) {
		return canEdit(oUser, Locker.DEF_LOCKTIMEOUT);
	}

	/* ---------------- 插入 更新 删除数据库对象 ------------------ */
	/**
	 * 插入数据库表中
	 * 
	 * @throws WCMException
	 *             如果存储失败時拋出
	 */
	public void insert(User oUser) throws WCMException {
		// Each creator field is set only for new objects, only when it is not already set, and
		// only when the table has that column. Explicit values and tables without these columns
		// are left alone.
		if (this.isAddMode()) {
			String sUserName = "CRUSER";
			if (getAllProperty().containsKey(sUserName) == false
					&& getDBManager().getFieldInfo(getDbTableName(),
							sUserName) != null) {
				setCrUser(oUser);
			}

			String CR_DEPT = "CRDEPT";
			if (getAllProperty().containsKey(CR_DEPT) == false
					&& getDBManager().getFieldInfo(getDbTableName(),
							CR_DEPT) != null) {
				// The department text comes from the IDepartmentMgr that DreamFactory supplies for
				// oUser.
				IDepartmentMgr deptMgr = (IDepartmentMgr) DreamFactory
						.createObjectById("IDepartmentMgr");
				String department = deptMgr.getDepartmentInfo(oUser);
				setProperty(CR_DEPT, department);
			}

			String sCrTime = "CRTIME";
			if (getAllProperty().containsKey(sCrTime) == false
					&& getDBManager().getFieldInfo(getDbTableName(),
							sCrTime) != null) {
				setCrTime();
			}
		}

		// The log entry is opened before the insert. It is closed with the new id on success, or
		// with the WCMException, which is then rethrown.
		int iLog = ObjSysLogger.instance().startLogInserting(oUser, this);
		try {
			insert();
		} catch (WCMException objExp) {
			ObjSysLogger.instance().finishLog(iLog, objExp);
			throw objExp;
		}
		ObjSysLogger.instance().finishLog(iLog, this.id);
	}

	/**
	 * 更新数据集中的数据
	 * 
	 * @param oUser
	 *            当前编辑用户
	 */
	public synchronized void update(User oUser) throws WCMException  {
		try {
			// An unmodified object returns at once, but the finally block still runs and releases
			// any lock that oUser already held.
			if (!this.isModified()) {
				return;
			}
			// Another holder's lock throws error 200006. A free object is locked for oUser for the
			// length of the update.
			if (this.isLocked()) {
				if (!this.getLocker(false).lockUserIs(oUser)) {
					throw new WCMException(
							200006,
							CMyString
									.format(
											I18NMessage
													.get(CMSObj.class,
															"CMSObj.label12",
															"其他用户正在修改!当前操作的用户:[{0}] 锁定的用户:[{1}]"),
											new String[] { oUser.getName(),
													this.getLockerUserName() }));
				}
			} else {
				if (!lock(oUser)) {
					throw new WCMException(
							200006,
							CMyString
									.format(
											I18NMessage
													.get(CMSObj.class,
															"CMSObj.label14",
															"对象不能锁定!当前操作的用户:[{0}]"),
											new String[] { oUser.getName() }));
				}
			}

			int iLog = ObjSysLogger.instance().startLogModifying(
					oUser, this);
			try {
				super.update();
			} catch (WCMException objExp) {
				ObjSysLogger.instance().finishLog(iLog, objExp);
				throw objExp;
			}
			ObjSysLogger.instance().finishLog(iLog);
		} finally {
			// Whether the update succeeded or failed, a lock held by oUser is released, including
			// one taken before this call, for example by canEdit.
			Locker oLocker = this.getLocker(false);
			if (oLocker != null && oLocker.isLocked()
					&& oLocker.lockUserIs(oUser)){
				unlock();
			}
		}
	}

	/**
	 * 取消修改(退出修改)，如果再Lock住数据表，则进行解锁
	 * 
	 * @param oUser
	 *            当前编辑用户
	 */
	public synchronized void cancelUpdate(User oUser) {
		// Only the lock holder's cancel has effect: it unlocks and then calls the no-argument
		// cancelUpdate. For any other user this does nothing.
		if (this.isLocked() && this.getLocker().lockUserIs(oUser)) {
			unlock();
			cancelUpdate();
			return;
		}
		return;
	}

	/**
	 * 删除当前实例
	 * 
	 * @return 删除结果
	 */
	public int delete() throws WCMException{
		// Falls back to the system user when the login user cannot be obtained, because exceptions
		// from ContextHelper are swallowed.
		User user = User.getSystem();
		
		try {
			user = ContextHelper.getLoginUser();
		} catch(Exception e) {
			
		}
		
  		return delete(user);
	}


	/**
	 * 删除当前实例
	 * 
	 * @return 删除结果
	 */
	public int delete(User oUser) throws WCMException {
		// The lock check runs before logging, so a refused delete is never logged.
		validCanDeleteAndLock(oUser);
		int iLog = ObjSysLogger.instance().startLogDeleting(oUser,
				this);
		try {	
			int n = super.delete();
			ObjSysLogger.instance().finishLog(iLog);
			return n;
		} catch (WCMException objExp) {
			ObjSysLogger.instance().finishLog(iLog, objExp);
			throw objExp;
		} finally {
			// Runs after success and failure alike, so oUser's lock never outlives the delete
			// attempt.
			freeLockIfNeed(oUser);
		}
	}
	
	/**
	 * 自己锁定自己则释放
	 * @param oUser
	 */
	private void freeLockIfNeed(User oUser) {
		if (oUser == null) {
			return;
		}
		// Checks the holder with equals against the lock user rather than asking the Locker.
		if (this.isLocked() && oUser.equals(getLockerUser())) {
			unlock();
		}
	}

	/**
	 * 保存当前实例
	 * 
	 */
	public void save(User oUser) throws WCMException {
		// Add mode decides between insert and update, so a new object skips the lock checks that
		// update applies.
		if (this.isAddMode()) {
			insert(oUser);
		} else {
			update(oUser);
		}
	}
	
	/**
	 * 保存当前实例
	 * 
	 */
	public void save() throws WCMException {
		User user = User.getSystem();
		
		try {
			// The login user replaces the system user only when the lookup does not throw.
			user = ContextHelper.getLoginUser();
		}catch(Exception e) {
			
		} 
		
		save(user);
	}

	/**
	 * 返回Locker管理类
	 * 
	 * @return
	 */
	protected LockerMgr getLocakerMgr() {
		LockerMgr oLockerMgr = (LockerMgr) DreamFactory
				.createObjectById("LockerMgr");
		return oLockerMgr;
	}

	/**
	 * 返回类型名称、类型和Id
	 * 
	 * @return String 例如：名称[Type=66,Id=2]
	 */
	public String toString() {
		// The output ends with a trailing space after the closing bracket.
		StringBuffer bufferRet = new StringBuffer(64);
		bufferRet.append(com.calbedor.infra.common.WCMTypes.getObjName(
				this.getWCMType(), true));
		bufferRet.append("[Type=");
		bufferRet.append(getWCMType());
		bufferRet.append(",Id=");
		bufferRet.append(getId());
		bufferRet.append("] ");

		return bufferRet.toString();
	}

	/**
	 * Stands in for a creator whose name no longer resolves to a user, keeping the name for
	 * display while isValid is always false.
	 */
	static private class DeletedUser extends User {
		private String name = null;

		private DeletedUser(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public boolean isValid() {
			return false;
		}

		/**
		 * Holds one placeholder per name and is never trimmed.
		 */
		private static final Map CAHCE = new HashMap(10, .5f);

		public static User get(String name) {
			// Returns the cached placeholder for the name, or creates and caches one.
			User deletedUser = (User) CAHCE.get(name);
			if (deletedUser == null) {
				deletedUser = new DeletedUser(name);
				synchronized (CAHCE) {
					CAHCE.put(name, deletedUser);
				}
			}
			return deletedUser;
		}
	}
}
