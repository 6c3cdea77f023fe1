package com.calbedor.cms.content;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;

import java.util.Date;

public class Locker {
	/** 锁定者 */
	private User lockUser = null;
	/** 锁过期时间（秒） */
	private int lockTimeOut = 0;
	/** 锁定标志 */
	private boolean locked = false;
	/** 锁失效时间 */
	private Date expiredTime = null;
	/** 锁定默认时间,单位：秒， 默认为20分钟 */
	public static int DEF_LOCKTIMEOUT = 1200;
	static {
		try {
			// The config value is in minutes and is stored here in seconds; the default "20" gives
			// 1200.
			DEF_LOCKTIMEOUT = Integer.valueOf(
					ConfigServer.getServer()
							.getSysConfigValue("DEF_LOCKTIMEOUT",
									"20")).intValue() * 60;
		} catch (WCMException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 构造函数
	 */
	public Locker() {
	}
	
	/**
	 * 构造函数, 以指定用户锁定
	 * @param lockUser
	 */
	Locker(User lockUser){
		this.lockUser = lockUser;
		this.locked = true;
	}
	
	/**
	 * 构造函数, 以指定用户锁定并设置失效时间
	 * @param lockUser
	 * @param _expiredTime
	 */
	Locker(User lockUser, Date _expiredTime){
		this.lockUser = lockUser;
		this.locked = true;
		this.expiredTime = _expiredTime;
	}

	/**
	 * 获得锁定人
	 * 
	 * @return 锁定人
	 */
	public User getLockUser() {
		return lockUser;
	}

	/**
	 * 获得锁定超时设置
	 * 
	 * @return 锁定超时, 若返回0, 则表示不超时.
	 */
	public int getLockTimeOut() {
		return lockTimeOut;
	}

	/**
	 * 判断锁定者是否为指定用户
	 * 
	 * @param _user
	 *            用户对象
	 * @return 返回true/false
	 */
	public boolean lockUserIs(User _user) {
		if (!locked)
			return false;
		// A locked Locker with no user matches every user.
		if (lockUser == null)
			return true;
		return lockUser.equals(_user);
	}

	/**
	 * 判断当前Locker状态是否为Locked
	 * 
	 * @return 返回true/false
	 */
	public synchronized boolean isLocked() {
		if (locked && isTimeOut())
			unlock();
		return locked;
	}

	/**
	 * 判断当前Locker是否已经超时
	 * 
	 * @return 返回true/false
	 */
	public boolean isTimeOut() {
		return isTimeOut(new Date());
	}

	/**
	 * 判断当前Locker是否已经超时
	 * 
	 * @param _dNow
	 * @return 返回true/false
	 */
	public boolean isTimeOut(Date _dNow) {
		if (!locked)
			return true;
		// A timeout of 0 means the lock never expires; lockers built with an expiry date keep
		// lockTimeOut at 0, so this check reports them as never timed out.
		if (lockTimeOut == 0)
			return false;
		return expiredTime.before(_dNow);
	}

	/**
	 * 锁定表单为指定用户, 使用缺省锁定时间
	 * 
	 * @param _lockUser
	 *            当前用户
	 * @return 锁定成功则返回true, 否则返回false
	 */
	public synchronized boolean lock(User _lockUser) {
		return lock(_lockUser, DEF_LOCKTIMEOUT);
	}

	/**
	 * 锁定表单为指定用户
	 * 
	 * @param _lockUser
	 *            锁定用户
	 * @param _lockTimeOut
	 *            锁时间
	 * @return 锁定成功则返回true, 否则返回false
	 */
	public synchronized boolean lock(User _lockUser, int _lockTimeOut) {
		if (_lockTimeOut < 0)
			return false;
		if (locked && isTimeOut())
			unlock();
		// Re-locking an already locked Locker succeeds only for the same user and leaves the
		// expiry unchanged.
		if (locked)
			return lockUser.equals(_lockUser);
		locked = true;
		lockUser = _lockUser;
		lockTimeOut = _lockTimeOut;
		// 只有指定了锁定时间,才需要计算失效时间
		if (_lockTimeOut > 0) {
			Date dNow = null;
			// An existing Date object is reused and moved forward instead of being replaced.
			if (expiredTime == null) {
				expiredTime = new Date();
				dNow = expiredTime;
			} else
				dNow = new Date();
			expiredTime.setTime(dNow.getTime()
					+ lockTimeOut * 1000);
		}
		return true;
	}

	/**
	 * 解除锁定
	 * 
	 * @return 解锁成功则返回true, 否则返回false
	 */
	public synchronized boolean unlock() {
		if (!locked)
			return true;
		locked = false;
		// expiredTime is kept so a later lock can reuse the same Date object.
		lockUser = null;
		lockTimeOut = 0;
		return true;
	}

	/**
	 * 返回当前Locker描述字符串
	 * 
	 * @return 返回描述字符串
	 */
	@Override
	public String toString() {
		StringBuffer buff = new StringBuffer(64);
		buff.append("locker:");
		buff.append(locked);
		buff.append(",user=");
		buff.append(lockUser);
		return buff.toString();
	}
}
