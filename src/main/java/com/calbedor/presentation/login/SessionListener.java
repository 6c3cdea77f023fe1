/*
 * Tracks online users through servlet session binding. Binding an instance that carries a user key
 * registers the session with LoginHelper and records the key; unbinding removes them and, once the
 * user's last session is gone, lowers the count. Each unbind also looks up the user, logs the user
 * out and releases that user's locks on a new thread. The static counters and vectors are shared
 * by all instances in the JVM, and s_nVersion grows whenever the set of online users changes so
 * callers can tell the list has changed.
 */
package com.calbedor.presentation.login;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.LockerMgr;
import com.calbedor.infra.cluster.session.Acknowledged;
import com.calbedor.presentation.util.LoginHelper;

import java.io.Serializable;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * <p>
 * Title: SessionListener
 * </p>
 */
public class SessionListener implements HttpSessionBindingListener,Serializable,Acknowledged{
	/**
	 * Number of distinct user keys currently in s_arOnlineUsers.
	 */
	private static transient int		s_nCount		= 0;
	private static transient int		s_nVersion		= 0;

	private Integer						m_oUserKey;
	private static transient Vector		s_arOnlineUsers	= new Vector();
	private static transient Vector		s_arSessionUsers	= new Vector();

	public SessionListener(Integer userKey)
	{
		this.m_oUserKey = userKey;
	}
	
	public static int getCount()
	{
		return s_nCount;
	}
	
	public static Vector getOnlineUsers()
	{
		// Returns the shared Vector itself, so callers see later changes and can modify it.
		return s_arOnlineUsers;
	}

	public void valueBound(HttpSessionBindingEvent event) {
		HttpSession session = event.getSession();
		LoginHelper.putSession(this.m_oUserKey, session);
		
		// A user already online is not counted again; each session of the user is kept in
		// s_arSessionUsers so that unbind decrements only when the last one ends.
		s_arSessionUsers.add(m_oUserKey);
		if ( s_arOnlineUsers.indexOf(this.m_oUserKey) < 0 )
		{
			s_nCount++;
			s_arOnlineUsers.add(m_oUserKey);
			s_nVersion++;
		}
	}

	public void valueUnbound(HttpSessionBindingEvent event) {		
		LoginHelper.removeSession(event.getSession(), m_oUserKey);
		// Vector.remove(Object) drops only one occurrence, i.e. the entry of this one session.
		s_arSessionUsers.remove(this.m_oUserKey);
		if ( s_arSessionUsers.indexOf(this.m_oUserKey) < 0 )
		{
			s_nCount--;
			
			s_arOnlineUsers.remove(this.m_oUserKey);
			s_nVersion++;
		}
		
		//get user by key
		User currUser = null;
		try
		{
			// A failed lookup is treated like a missing user and ends the unbind here.
			currUser = User.findByKey(m_oUserKey);
		}
		catch(Exception ex){}
		//check user
		if(currUser == null){return;}
		//log out the user
		if(currUser.isLogined()) { currUser.logout(); }
		//释放该用户加锁的所有对象
        final User userToFree = currUser;
        // Lock release runs on its own thread so the session unbind does not wait for it.
        new Thread(){
			public void run(){
				((LockerMgr)DreamFactory.createObjectById("LockerMgr")).freeLockedObjBy(userToFree);
            }
		}.start();
	}

	public static int getVersion() {
		return s_nVersion;
	}
}
