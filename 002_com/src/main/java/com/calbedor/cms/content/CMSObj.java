/*
 * Adds per-object edit locking, automatic creator fields and operation logging on top of BaseObj
 * persistence. Lock state is not kept in fields here; every lock query goes through a LockerMgr
 * obtained from DreamFactory and keyed by this object. save picks insert or update by add mode.
 * insert fills CRUSER, CRDEPT and CRTIME, reserves the id and wraps BaseObj.insert in an
 * ObjSysLogger entry. update and delete check or take the lock first, log the operation, and
 * release the caller's lock afterwards.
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

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

/**
 * 本系列类的父类，扩充了锁定、创建时间、操作日志等功能的支持
 * 对于有创建人、创建时间等字段的子类，在插入时自动设置对应字段
 */
public abstract class CMSObj extends BaseObj {
	private static final long serialVersionUID = 1L;

	public CMSObj() {
		super();
	}

	protected User m_oOperator = null;

	/** 
	 * 获得当前对象的Locker对象
	 */
	public Locker getLocker() {
		// Passes true, so the manager is asked to create a locker when none exists; the lock
		// methods rely on this to get something to lock.
		return getLocker(true);
	}

	/**
	 * 根据_bCreate参数设置来返回这个对象Id对应的locker对象
	 */
	protected Locker getLocker(boolean _bCreate) {
		// A fresh LockerMgr lookup is made on every call, so lock state is shared through the
		// manager rather than through this instance.
		return getLocakerMgr().getLocker(this, _bCreate);
	}

	/**
	 * 获取锁定该对象的用户，如果该对象未曾被锁定，则返回null
	 */
	public User getLockerUser() {
		// Passes false so that merely reading the lock owner never creates a locker; no locker
		// means no owner, hence null.
		Locker currLocker = getLocker(false);
		if (currLocker == null) {
			return null;
		} else {
			return currLocker.getLockUser();
		}
	}

	/**
	 * 获取锁定该对象的用户的缩略名，如果该对象未曾被锁定，则返回空串
	 */
	public String getLockerUserName() {
		User lockerUser = getLockerUser();
		if (lockerUser == null) {
			return "";
		} else {
			return lockerUser.getName();
		}
	}

	/**
	 * 判定本对象是否处于锁定状态中
	 */
	public synchronized boolean isLocked() {
		Locker myLocker = getLocker(false);
		return (myLocker == null ? false : myLocker.isLocked());
	}

	/**
	 * 设置锁定用户及锁定保留时间
	 */
	public synchronized boolean lock(User _lockUser, int _lockTimeOut) {
		Locker theLocker = getLocker();
		return (theLocker == null ? false : theLocker.lock(_lockUser,
				_lockTimeOut));
	}

	/**
	 * 设置锁定用户，锁定保留时间用缺省值
	 */
	public synchronized boolean lock(User _lockUser) {
		Locker theLocker = getLocker();
		return (theLocker == null ? false : theLocker.lock(_lockUser));
	}

	/**
	 * 对象解锁
	 */
	public synchronized boolean unlock() {
		// Returns true only when the manager actually removed a locker, so unlocking an object
		// that holds none returns false.
		return (getLocakerMgr().removeLocker(this)) != null;
	}

	/**
	 * 获取对象缺省属性CRUSER的对应值
	 */
	public String getCrUserName() {
		return (String) getProperty("CRUSER");
	}

	/**
	 * 获取对象缺省属性CRUSER对应的User对象
	 */
	public User getCrUser() {
		// A missing or empty CRUSER gives null; a name that no longer resolves gives a
		// DeletedUser. For example, CRUSER "abc" with no matching user yields a User whose getName
		// is "abc" and isValid is false.
		String sName = getCrUserName();
		if (CMyString.isEmpty(sName))
			return null;
		User crUser = User.findByName(sName);
		if (crUser != null)
			return crUser;
		return DeletedUser.get(sName);
	}

	/**
	 * 根据创建者的缩略名设置对象属性“CRUSER”
	 * @param _crUserName
	 * @return 成功返回true,失败返回false
	 */
	public boolean setCrUser(String _crUserName) throws WCMException {
		// CRUSER may only be written while the object is in add mode; on a stored object this
		// throws error 1102.
		if (!isAddMode()) {
			throw new WCMException(
					1102,
					I18NMessage.get(CMSObj.class, "CMSObj.label1",
							"属性CrUser不允许修改(")
							+ getClass().getName() + ".setCrUser)");
		}
		return setProperty("CRUSER", _crUserName);
	}

	/**
	 * 根据创建者的User对象设置对象属性“CRUSER”
	 * @param _crUser
	 * @return 成功返回true,失败返回false
	 */
	public boolean setCrUser(User _crUser) throws WCMException {
		// A null user is rejected with error 10 before any name is read.
		if (_crUser == null)
			throw new WCMException(10,
					I18NMessage.get(CMSObj.class, "CMSObj.label2",
							"无效的用户对象(")
							+ getClass().getName() + ".setCrUser)");
		return setCrUser(_crUser.getName());
	}

	/**
	 * 将创建时间项设定为当前时间
	 * @throws WCMException
	 */
	@Override
	protected boolean setCrTime() throws WCMException {
		return setProperty("CRTIME", CMyDateTime.now());
	}

	/**
	 * 判定用户能否对本对象进行修改并锁定，如果能继续执行下一步；
	 * 如果不能则抛出异常，拒绝修改。带自动重试机制，最大重试10次
	 * @param _user
	 * @throws WCMException
	 */
	public synchronized void validCanEditAndLock(User _user, int _nLockTimeOut)
			throws WCMException {
		// Each round either succeeds through canEdit or throws at once when a lock owner is
		// visible. It loops only when canEdit failed but no owner was seen, which happens when the
		// lock was released between the two calls. After ten such rounds it throws with lockUser
		// still null.
		int nMaxTryTimes = 10;
		User lockUser = null;
		for (int i = 0; i < nMaxTryTimes; i++) {
			// 如果遭遇canEdit和getLockerUser时间差之间锁被释放的话，可以canEdit成功
			if (canEdit(_user, _nLockTimeOut))
				return;
			// 否则再次尝试
			lockUser = getLockerUser();
			if (lockUser != null)
				throw new WCMException(
						200006,
						CMyString.format(
								I18NMessage.get(CMSObj.class, "CMSObj.label18",
										"对象已经被{0}锁定, 您此时不能修改！"),
								new Object[] { lockUser }));
		}
		// 如果多次尝试都失败，则意味着系统总是在变化，这种情况应该不可能
		throw new WCMException(
				200006,
				CMyString
						.format(
								"系统比较异常，这种情况几乎不会出现，对象已经被{0}锁定, 您此时不能修改！",
								new Object[] { lockUser }));
	}

	/**
	 * 判定用户能否对本对象进行修改并锁定，如果能继续执行下一步；
	 * 如果不能则抛出异常，拒绝修改
	 * @param _user
	 * @throws WCMException
	 */
	public synchronized void validCanEditAndLock(User _user)
			throws WCMException {
		validCanEditAndLock(_user, Locker.DEF_LOCKTIMEOUT);
	}

	/**
	 * 检查用户能否删除本对象并锁定，系统用户不受锁定限制；
	 * 如果不能则抛出异常，拒绝删除
	 */
	public synchronized void validCanDeleteAndLock(User _user)
			throws WCMException {
		// canEdit also locks a free object for this user. A system user passes even while another
		// user holds the lock, and takes no lock in that case.
		if (canEdit(_user, Locker.DEF_LOCKTIMEOUT))
			return;

		if (_user.isSystem())
			return;

		throw new WCMException(
				200006,
				CMyString
						.format(
								I18NMessage
										.get(
												CMSObj.class,
												"CMSObj.label17",
												"对象已经被{0}锁定, 您此时不能将其删除！"),
								new Object[] { getLockerUser() }));
	}

	/**
	 * 判定用户能否对本对象进行修改，未锁定时由该用户锁定；
	 * 如果不能则返回false
	 * @param _user
	 */
	public synchronized boolean canEdit(User _user, int _nLockTimeOut) {
		// On a locked object only the current owner passes, and the existing lock keeps its own
		// timeout; _nLockTimeOut applies only when a new lock is taken here.
		if (isLocked()) {
			if (!getLocker().lockUserIs(_user)) {
				return false;
			}
		} else if (!lock(_user, _nLockTimeOut)) {
			return false;
		}
		return true;
	}

	/**
	 * 判定用户能否对本对象进行修改，未锁定时由该用户以缺省锁定时间锁定；
	 * 如果不能则返回false
	 * @param _user
	 */
	public synchronized boolean canEdit(User _user) {
		return canEdit(_user, Locker.DEF_LOCKTIMEOUT);
	}

	/**
	 * 当本类的子类对象需要执行插入操作时，要首先调用本方法
	 * 带上currUser，以便记录日志，以及自动填充插入时间、创建者等信息
	 */
	public void insert(User _currUser) throws WCMException {
		// Each default field is filled only when the property is not already set and the table has
		// that column, so explicit values are kept and tables without the column are left alone.
		if (isAddMode()) // 只有插入模式才处理默认字段
		{
			String sDefaultFieldName = null;

			// 自动填充CRUSER
			sDefaultFieldName = "CRUSER";
			if (!getAllProperty().containsKey(sDefaultFieldName))
				if (getDBManager().getFieldInfo(getDbTableName(),
						sDefaultFieldName) != null)
					setCrUser(_currUser);

			// 自动填充CRDEPT
			sDefaultFieldName = "CRDEPT";
			if (!getAllProperty().containsKey(sDefaultFieldName))
				if (getDBManager().getFieldInfo(getDbTableName(),
						sDefaultFieldName) != null) {
					IDepartmentMgr oDepartmentMgr = (IDepartmentMgr) DreamFactory
							.createObjectById("IDepartmentMgr");
					String sCrDept = oDepartmentMgr
							.getDepartmentInfo(_currUser);
					// A null department string from IDepartmentMgr is stored as an empty string.
					sCrDept = CMyString.showEmpty(sCrDept, "");
					setProperty(sDefaultFieldName, sCrDept);
				}

			// 自动填充 CRTIME
			sDefaultFieldName = "CRTIME";
			if (!getAllProperty().containsKey(sDefaultFieldName))
				if (getDBManager().getFieldInfo(getDbTableName(),
						sDefaultFieldName) != null)
					setCrTime();
		}

		// The id is reserved and written into the id property before logging starts, so the log
		// entry and finishLog(nLogId, id) refer to the same id.
		Connection oConn=null;
		//预得ID，以便获得主键ID
		getNextId(oConn);
		//将主键ID填充到该对象的ID属性中
		setProperty(getIdFieldName(),new Long(id));
		
		//启动操作登记
		int nLogId = ObjSysLogger.instance().startLogInserting(_currUser, this);
		// On failure the started log entry is closed with the exception before rethrowing, so
		// every started entry is finished exactly once.
		try {
			insert();
		} catch (WCMException ex) {
			ObjSysLogger.instance().finishLog(nLogId, ex);
			throw ex;
		}
		//登记成功
		ObjSysLogger.instance().finishLog(nLogId, id);
	}

	/**
	 * 当本类的子类对象需要执行更新操作时，要首先调用本方法
	 * 本方法实现了锁定机制、操作日志记录
	 */
	public synchronized void update(User _user) throws WCMException {
		try {
			// An unmodified object returns without locking or logging; the finally block still
			// runs but finds no lock held by this user unless one existed before.
			if (!isModified())
				return;

			// 判断用户能否修改
			if (isLocked()) {
				// Passes false because isLocked just confirmed a locker exists, so none needs
				// creating.
				if (!getLocker(false).lockUserIs(_user)) {
					throw new WCMException(
							200006,
							CMyString
									.format(
											I18NMessage.get(CMSObj.class,
													"CMSObj.label12",
													"其他用户正在修改!当前操作的用户:[{0}] 锁定的用户:[{1}]"),
											new String[] { _user.getName(),
													getLockerUserName() }));
				}
			} else // 如果没有锁，就先锁一下
			if (!lock(_user)) {
				throw new WCMException(
						200006,
						CMyString
								.format(I18NMessage.get(CMSObj.class,
										"CMSObj.label14",
										"对象不能锁定!当前操作的用户:[{0}]"),
										new String[] { _user.getName() }));
			}
			
			//启动操作登记
			int nLogId = ObjSysLogger.instance().startLogModifying(_user, this);
			try {
				super.update();
			} catch (WCMException ex) {
				ObjSysLogger.instance().finishLog(nLogId, ex);
				throw ex;
			}
			//登记成功
			ObjSysLogger.instance().finishLog(nLogId);
		} finally {
			// Releases any lock held by _user, including one taken earlier through canEdit or just
			// above, so after update the user's lock is gone whether the update succeeded or
			// threw.
			Locker locker = getLocker(false);
			if (locker != null && locker.isLocked()
					&& locker.lockUserIs(_user))
				unlock();
		}
	}

	/**
	 * 若当前对象由该用户锁定，则解锁并取消更新
	 * @param _user
	 */
	public synchronized void cancelUpdate(User _user) {
		// Has effect only for the lock owner, and unlocks before handing over to the base
		// cancelUpdate.
		if (!isLocked()) {
			return;
		}

		// 判断用户能否"解锁"
		if (!getLocker().lockUserIs(_user))
			return;

		// 解锁
		unlock();

		// 对要解锁的元素做出相应动作
		cancelUpdate();
	}

	/**
	 * 删除本对象 使用ContextHelper中的登录用户以记录操作日志
	 */
	@Override
	public int delete() throws WCMException {
		// Starts as the system user and keeps it when ContextHelper throws, so delete still has a
		// user to lock and log with.
		User currUser = User.getSystem();
		try {
			currUser = ContextHelper.getLoginUser();
		} catch (Exception e) {
			// 在一些环境中，并不存在上下文用户，此时使用系统用户
		}
		return delete(currUser);
	}

	/**
	 * 删除本对象，并记录操作日志
	 */
	public int delete(User _currUser) throws WCMException {
		// Throws before any log entry starts if another user holds the lock, unless the caller is
		// the system user.
		validCanDeleteAndLock(_currUser);
		int nLogId = ObjSysLogger.instance().startLogDeleting(_currUser, this);
		try {
			int nRet = super.delete();
			ObjSysLogger.instance().finishLog(nLogId);
			return nRet;
		} catch (WCMException ex) {
			ObjSysLogger.instance().finishLog(nLogId, ex);
			throw ex;
		} finally {
			// Runs on success and failure alike to free the lock that validCanDeleteAndLock may
			// have taken.
			freeLockIfNeed(_currUser);
		}
	}

	private void freeLockIfNeed(User _currUser){
		if (_currUser == null) return;
		
		//只有自己锁定的对象才去解锁
		if (isLocked() && _currUser.equals(getLockerUser())){
			unlock();
		}
	}
	
	/**
	 * 将对象存入数据库：新增模式下插入，否则更新
	 * 使用传入的用户记录操作日志
	 */
	public void save(User _currUser) throws WCMException {
		if (isAddMode()) {
			insert(_currUser);
		} else {
			update(_currUser);
		}
	}

	/**
	 * 将对象存入数据库：新增模式下插入，否则更新
	 * 使用ContextHelper中的登录用户以记录操作日志
	 */
	@Override
	public void save() throws WCMException {
		User currUser = User.getSystem();
		try {
			currUser = ContextHelper.getLoginUser();
		} catch (Exception e) {
			// 在一些环境中，并不存在上下文用户，此时使用系统用户
		}
		save(currUser);
	}

	/**
	 * Resolved through DreamFactory on every call, so whichever implementation is registered under
	 * "LockerMgr" holds the lock state.
	 */
	protected LockerMgr getLocakerMgr() {
		return (LockerMgr) DreamFactory.createObjectById("LockerMgr");
	}

	@Override
	public String toString() {
		// For object type 5 with id 42 this yields the type's display name followed by
		// "[Type=5,Id=42] ", including the trailing space.
		StringBuffer buff = new StringBuffer(64);
		buff.append(WCMTypes.getObjName(getWCMType(), true));
		buff.append("[");
		buff.append("Type=");
		buff.append(getWCMType());
		buff.append(",Id=");
		buff.append(getId());
		buff.append("] ");

		return buff.toString();
	}

	/**
	 * 被删除的用户(由于用户被删除和用户自身其他原因等导致无法获取时使用此名称)
	 */
	private static class DeletedUser extends User {
		private String name = null;

		/** 缓存加快效率 */
		private static final Map CAHCE = new HashMap(10, 0.5f);

		private DeletedUser(String name) {
			this.name = name;
		}

		/**
		 * 获取名称
		 */
		@Override
		public String getName() {
			return name;
		}

		/**
		 * 是否可用，永远返回false
		 */
		@Override
		public boolean isValid() {
			return false;
		}

		/**
		 * 获取该名称对应的已删除用户，并加入缓存
		 * @param name
		 */
		public static User get(String name) {
			// The first call for a name creates and caches the placeholder; later calls with the
			// same name return that cached object.
			User user = (User) CAHCE.get(name);
			if (user == null) {
				user = new DeletedUser(name);
				synchronized (CAHCE) {
					CAHCE.put(name, user);
				}
			}
			return user;
		}
	}
}
