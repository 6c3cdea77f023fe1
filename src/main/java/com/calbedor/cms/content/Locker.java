/*
 * Holds one object's in-memory lock state: whether it is locked, by which user, and when it
 * expires. lock and unlock change that state under the instance monitor, and isLocked releases a
 * lock whose expiry has passed only when it is called, so an expired lock stays recorded until
 * something checks it.
 */
package com.calbedor.cms.content;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;

import java.util.Date;

public class Locker {
	private User lockUser = null;
	private int lockTimeOut = 0;
	private boolean locked = false;
	private Date expiredTime = null;
	/**
	 * Lock timeout in seconds; the config value is read as minutes, so the default "20" becomes
	 * 1200.
	 */
	public static int DEF_LOCKTIMEOUT = 20 * 60;
	static {
		try {
			DEF_LOCKTIMEOUT = Integer.valueOf(
					ConfigServer.getServer()
							.getSysConfigValue("DEF_LOCKTIMEOUT", "20"))
					.intValue() * 60;
		} catch (WCMException e) {
			e.printStackTrace();
		}
	}

	public Locker() {
	}

	/**
	 * Used for locks read from storage: locked with a zero timeout, so isTimeOut never reports
	 * expiry.
	 */
	Locker(User lockUser) {
		this.lockUser = lockUser;
		locked = true;
	}

	public User getLockUser() {
		return this.lockUser;
	}

	public int getLockTimeOut() {
		return lockTimeOut;
	}

	public boolean lockUserIs(User lockUser) {
		if (!locked)
			return false;
		// A locked Locker with no recorded user matches any user.
		if (this.lockUser == null)
			return true;
		return this.lockUser.equals(lockUser);
	}

	public synchronized boolean isLocked() {
		if (locked && isTimeOut()) {
			this.unlock();
		}
		return locked;
	}

	public boolean isTimeOut() {
		return isTimeOut(new Date());
	}

	public boolean isTimeOut(Date tmDate) {
		if (!locked)
			return true;
		// A zero timeout means the lock never expires.
		if (lockTimeOut == 0)
			return false;
		return expiredTime.before(tmDate);
	}

	public synchronized boolean lock(User user) {
		return this.lock(user, DEF_LOCKTIMEOUT);
	}

	public synchronized boolean lock(User user, int nTimeOut) {
		if (nTimeOut < 0)
			return false;
		if (locked && isTimeOut())
			unlock();
		// An already-held lock is granted again only to its holder, and the expiry is not
		// extended.
		if (locked)
			return lockUser.equals(user);
		locked = true;
		lockUser = user;
		lockTimeOut = nTimeOut;
		if (nTimeOut > 0) {
			Date now;
			if (expiredTime == null) {
				expiredTime = new Date();
				now = expiredTime;
			} else
				now = new Date();
			// Seconds become milliseconds: with the default 1200 s the lock expires 1,200,000 ms
			// after now. The same Date object is reused across locks rather than replaced.
			expiredTime.setTime(now.getTime() + lockTimeOut * 1000);
		}
		return true;
	}

	public synchronized boolean unlock() {
		if (!locked)
			return true;
		locked = false;
		lockUser = null;
		lockTimeOut = 0;
		return true;
	}

	public String toString() {
		StringBuffer sbRet = new StringBuffer(64);
		sbRet.append("locker:");
		sbRet.append(locked);
		sbRet.append(",user=");
		sbRet.append(lockUser);
		return sbRet.toString();
	}
}
