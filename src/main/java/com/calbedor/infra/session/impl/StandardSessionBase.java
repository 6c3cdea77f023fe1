/*
 * Holds one session's identity, user, timing counters and attribute table, and gives servlet code
 * an HttpSession facade built on first use and then reused. Callers bracket each request with
 * accessStart and accessEnd; while the counter guarded by accessingLock is above zero, isExpired
 * reports false and expire does nothing. Attribute writes and removals notify
 * HttpSessionBindingListener values and the context's HttpSessionAttributeListener list, logging
 * their exceptions. sessionState is a bit set (1 invalidating, 2 expired, 4 invalid, 8 destroyed);
 * invalidate, expire and destroy can reach invalidateInternal0, which fires the context's destroy
 * event, clears attributes and sets the final bit.
 */
package com.calbedor.infra.session.impl;

import com.calbedor.infra.session.Session;
import com.calbedor.infra.session.SessionContext;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.log4j.Logger;

public abstract class StandardSessionBase implements Session
{
    /**
     * Listener exceptions in the attribute methods are logged here and swallowed, so one throwing
     * listener does not stop the others or the caller.
     */
    private static final Logger s_logger = Logger.getLogger(StandardSessionBase.class);

    /**
     * Zero-length template for toArray: it fixes the String[] result type and makes toArray
     * allocate a fresh array whenever there are keys.
     */
    protected static final String[] EMPTY_ARRAY = new String[0];
    
    /**
     * 存放公共数据的上下文
     */
    private StandardContextBase sessionContext;

    /**
     * 暴露给应用程序的Session对象
     */
    private HttpSession sessionFacade;

    /**
     * 用于关联Browser的唯一ID
     */
    protected String sessionID;

    /**
     * 是否新建Session
     */
    protected boolean sessionNew;

    /**
     * Session状态位：0——正常，1——正在无效化，2——过期，4——无效，8——销毁
     */
    protected int     sessionState;

    /**
     * Session对应用户级别 
     */
    protected int     userLevel;

    /**
     * Session对应用户名
     */
    protected String  userName;

    /**
     * 过期间隔时间，单位：毫秒。
     */
    protected int     maxInactiveInterval;

    /**
     * 存放属性的哈希表
     */
    protected final Map    attributes;

    /**
     * Session建立时间（毫秒）
     */
    protected long          createTime;

    /**
     * Session建立时的访问URI
     */
    protected String        createURI;

    /**
     * Session对应用户的Internet Address
     */
    protected String        clientAddress;

    /**
     * Session对应用户的浏览器信息
     */
    protected String        clientBrowser;

    /**
     * 通过代理访问时，该参数用于表明其传播历史
     */
    protected String        routedProxies;

    /**
     * Session本次最后一次访问操作时间
     */
    protected long          thisAccessTime;

    /**
     * 当正在访问时，该计数器>0，否则（=0）表示没有访问
     */
    private int             accessingCount;

    /**
     * Guards only accessingCount; the timing fields and sessionState are written outside it.
     */
    private final Object    accessingLock = new Object();
    /**
     * Session本次最后一次访问的URI
     */
    private String          thisAccessURI;

    /**
     * Session上以次最后一次访问操作时间
     */
    private long            lastAccessTime;

    /**
     * Session上以次最后一次访问的URI
     */
    private String          lastAccessURI;

    /**
     * Session总共访问次数
     */
    private int             totalAccessCount;

    /**
     * Session多个访问操作的总时间跨度（毫秒）
     */
    private long            totalAccessCycle;

    /**
     * 仅限派生类引用
     */
    protected StandardSessionBase(StandardContextBase sessionContext)
    {
        this.sessionContext = sessionContext;
        // Hashtable rejects null keys and values, which is why setAttributeInternal drops null
        // names and turns a null value into a removal.
        this.attributes = new Hashtable();
    }

    /**
     * 返回存储活动会话的上下文.
     */
    public final SessionContext getSessionContext()
    {
        return sessionContext;
    }

    /**
     * 设置存储活动会话的上下文.
     */
    public final void setSessionContext(StandardContextBase sessionContext)
    {
        this.sessionContext = sessionContext;
    }

    public final String getSessionID()
    {
        return sessionID;
    }

    public final void setSessionID(String sessionID)
    {
        this.sessionID = sessionID;
    }

    public HttpSession getHttpSession()
    {
        // Built lazily and cached, so every event fired for this session carries the same facade
        // object.
        if (sessionFacade == null)
        {
            sessionFacade = new HttpSessionFacade(this);
        }
        return sessionFacade;
    }

    /**
     * 返回此会话是否为新建.
     */
    public boolean isNew()
    {
        return sessionNew;
    }

    public void setNew(boolean isNew)
    {
        setNewInternal(isNew);
    }

    protected void setNewInternal(boolean isNew)
    {
        this.sessionNew = isNew;
    }

    /**
     * 返回此会话是否仍然可用.
     */
    public boolean isValid()
    {

        // Valid only when no state bit is set; an expired, destroyed or half-invalidated session
        // reads as invalid, and setAttribute then ignores writes.
        if (sessionState == 0)
        {
            return true;
        }

        return false;
    }

    /**
     * 返回此会话是否已过期（由于超时而自动注销）.
     */
    public boolean isExpired()
    {
        // A request in progress wins over everything, even an expired bit already set by
        // setExpired.
        synchronized (accessingLock)
        {
            if (accessingCount > 0) return false;
        }
        
        if ((sessionState & 2) != 0) return true; // 已标记过期

        // A negative interval, e.g. setMaxInactiveInterval(-1) stored as -1000, means the session
        // never times out.
        if (maxInactiveInterval < 0) return false; // 负数永远不过期
        final long cuttentTime = System.currentTimeMillis();
        // Example: with 1800 seconds stored as 1800000 ms and now = 5000000, the cutoff is
        // 3200000; an access at 3200001 keeps the session alive, one at exactly 3200000 counts as
        // expired.
        long tExpireTime = cuttentTime - maxInactiveInterval;

        if (getThisAccessTime() > tExpireTime)
        {
            return false;
        }

        return true;
    }

    /**
     * 强制是否过期
     */
    public void setExpired(boolean expired)
    {
        // Only bit 2 is toggled and other bits such as destroyed keep their values; setting it
        // makes isValid false but runs no cleanup or events.
        if (expired)
        {
            sessionState |= 2;
        }
        else
        {
            sessionState &= (~2);
        }
    }

    /**
     * 获取当前Session状态
     */
    public int getState()
    {
        return sessionState;
    }

    /**
     * 返回此会话对应用户的级别.
     */
    public int getLevel()
    {
        return userLevel;
    }

    /**
     * 设置此会话对应用户的级别.
     */
    public void setLevel(int newLevel)
    {
        setLevelInternal(newLevel);
    }

    protected void setLevelInternal(int newLevel)
    {
        this.userLevel = newLevel;
    }

    /**
     * 返回此会话对应的用户名
     */
    public String getUserName()
    {
        return userName;
    }

    /**
     * 设置此会话对应的用户名，如果用户名发生变化，将通知上下文
     */
    public void setUserName(String userName)
    {
        setUserNameInternal(userName);
    }

    protected void setUserNameInternal(String newUserName)
    {
        String oldUserName = this.userName;
        // Reference comparison: two equal names held in different String objects still count as a
        // change and reach the context.
        if (oldUserName == newUserName) return;
        this.userName = newUserName;
        // The field is updated before the context hears the old and new names, so the context sees
        // the new name if it reads it back.
        sessionContext.changeUserName(this, oldUserName, newUserName);
    }

    /**
     * 返回最大不活动时间间隔，单位：秒.
     */
    public int getMaxInactiveInterval()
    {
        // Stored in milliseconds, reported in seconds; since the setter multiplies by 1000, this
        // returns the value passed in, e.g. 1800 or -1.
        return maxInactiveInterval / 1000;
    }

    /**
     * 设置最大不活动时间间隔，单位：秒
     */
    public void setMaxInactiveInterval(int maxInactiveInterval)
    {
        setMaxInactiveIntervalInternal(maxInactiveInterval);
    }

    protected void setMaxInactiveIntervalInternal(int maxInactiveInterval)
    {
        // int arithmetic: 1800 becomes 1800000, but values beyond 2147483 seconds overflow and
        // wrap.
        this.maxInactiveInterval = maxInactiveInterval * 1000;
    }

    /**
     * 返回此会话中是否存在属性.
     */
    public boolean hasAttribute()
    {
        if (attributes == null || attributes.size() <= 0)
        {
            return false;
        }

        return true;
    }

    /**
     * 返回此会话中所有属性的名称，
     * 这些属性的访问、读取等操作“不会触发”ValueListener里的事件监听
     */
    public String[] getAttributeNamesArray()
    {
    	 if (attributes == null)
         { 
             return EMPTY_ARRAY; 
         }
         else
         {
        	 // toArray copies the keys, so callers may remove attributes while walking the result;
        	 // clearAttributeInternal depends on this.
        	 return (String[])(attributes.keySet().toArray(EMPTY_ARRAY));
         }
    }
    /**
     * 返回此会话中所有属性的名称，
     * 这些属性的访问、读取等操作“不会触发”ValueListener里的事件监听
     */
    public Iterator getAttributeNames()
    {
        if (attributes == null)
        {
            return EmptyIterator.INSTANCE;
        }
        else
        {
            // Live view of the Hashtable keys: changing attributes while walking it makes the
            // iterator throw ConcurrentModificationException.
            return attributes.keySet().iterator();
        }
    }

    /**
     * 返回此会话捆绑到指定属性（名称）上的对象，
     * 该属性名称必须以String的形式给出，访问操作“不会触发”ValueListener里的事件监听
     */
    public Object getAttribute(String name)
    {
        if (attributes == null)
        {
            return null;
        }
        else
        {
            // Hashtable.get throws NullPointerException for a null name, unlike setAttribute,
            // which ignores it.
            return attributes.get(name);
        }
    }

    /**
     * 使用指定的名称将对象与此会话绑定， 
     * 属性名称必须以String对象的形式给出
     */
    public void setAttribute(String name, Object value)
    {
        setAttributeInternal(name, value);
    }

    protected void setAttributeInternal(String name, Object value)
    {
        if (name == null) return;
        // Any state bit blocks writes, including bit 1 during invalidation, so listeners cannot
        // add attributes while the session is torn down; clearAttributeInternal avoids this check
        // by calling removeAttributeInternal directly.
        if (isValid() == false)
        { // 会话无效时不准修改属性内容
            return;
        }

        if (value == null)
        { // 如果该对象为空，则即是不存在，也要按删除处理.
            removeAttributeInternal(name);
            return;
        }
        HttpSessionBindingEvent eventBound = null;
        HttpSessionBindingEvent eventUnbound = null;
        // put returns the previous binding, which decides both the unbound event and
        // added-versus-replaced below.
        Object oldValue = attributes.put(name, value);

        // Rebinding the same object skips valueBound and valueUnbound, yet the context listeners
        // below still receive attributeReplaced.
        if (value != oldValue)
        {
            // The new value is told it is bound before the old one is told it is unbound.
            if (value instanceof HttpSessionBindingListener)
            {
                eventBound = new HttpSessionBindingEvent(getHttpSession(), name, value);
                final HttpSessionBindingListener listener = (HttpSessionBindingListener) value;
                try
                {
                    listener.valueBound(eventBound);
                }
                catch (Exception e)
                {
                    s_logger.error("Error on valueBound", e);
                }
            }

            if (oldValue != null && oldValue instanceof HttpSessionBindingListener)
            {
                eventUnbound = new HttpSessionBindingEvent(getHttpSession(), name, oldValue);
                final HttpSessionBindingListener listener = (HttpSessionBindingListener) oldValue;
                try
                {
                    listener.valueUnbound(eventUnbound);
                }
                catch (Exception e)
                {
                    s_logger.error("Error on valueUnbound", e);
                }
            }
        }

        StandardContextBase sessionContext = this.sessionContext;
        // Context-wide listeners run after the per-value callbacks; with none registered the
        // method ends here.
        Object[] commonListeners = sessionContext.getListeners(HttpSessionAttributeListener.class);
        if (commonListeners == null || commonListeners.length <= 0) return;

        // The cast needs getListeners to return an array whose runtime type is
        // HttpSessionAttributeListener[]; a plain Object[] would raise ClassCastException.
        HttpSessionAttributeListener[] attributelisteners = (HttpSessionAttributeListener[]) commonListeners;
        // Events from the binding step are reused when present; the added event carries the new
        // value, the replaced event the old value.
        if (eventBound == null) eventBound = new HttpSessionBindingEvent(getHttpSession(), name, value);
        if (eventUnbound == null) eventUnbound = new HttpSessionBindingEvent(getHttpSession(), name, oldValue);
        for (int length = attributelisteners.length, i = 0; i < length; i++)
        {
            final HttpSessionAttributeListener listener = attributelisteners[i];
            if (listener == null) continue;
            // No previous binding means attributeAdded, otherwise attributeReplaced, each wrapped
            // so one failing listener does not skip the rest.
            if (oldValue == null)
            {
                try
                {
                    listener.attributeAdded(eventBound);
                }
                catch (Exception e)
                {
                    s_logger.error("Error on attributeAdded", e);
                }
            }
            else
            {
                try
                {
                    listener.attributeReplaced(eventUnbound);
                }
                catch (Exception e)
                {
                    s_logger.error("Error on attributeReplaced", e);
                }
            }

        }
    }

    /**
     * 使用指定的名称从会话中删除对象绑定，属性名称必须以String对象的形式给出.
     */
    public void removeAttribute(String name)
    {
        // Routing through setAttribute with null applies the validity check, so removal on an
        // invalid session is ignored and fires nothing.
        setAttribute(name, null);
    }

    protected void removeAttributeInternal(String name)
    {
        if (name == null) return;

        Object oldValue = attributes.remove(name);
        // Absent names end here without any event.
        if (oldValue == null) return;

        HttpSessionBindingEvent event = null;
        // The value's own valueUnbound runs before the context's attributeRemoved listeners, and
        // both receive one shared event.
        if (oldValue instanceof HttpSessionBindingListener)
        {
            event = new HttpSessionBindingEvent(getHttpSession(), name, oldValue);
            final HttpSessionBindingListener listener = (HttpSessionBindingListener) oldValue;
            try
            {
                listener.valueUnbound(event);
            }
            catch (Exception e)
            {
                s_logger.error("Error on valueUnbound", e);
            }
        }

        StandardContextBase sessionContext = this.sessionContext;
        Object[] commonListeners = sessionContext.getListeners(HttpSessionAttributeListener.class);
        if (commonListeners == null || commonListeners.length <= 0) return;

        HttpSessionAttributeListener[] attributelisteners = (HttpSessionAttributeListener[]) commonListeners;
        if (event == null) event = new HttpSessionBindingEvent(getHttpSession(), name, oldValue);
        for (int length = attributelisteners.length, i = 0; i < length; i++)
        {
            final HttpSessionAttributeListener listener = attributelisteners[i];
            if (listener == null) continue;
            try
            {
                listener.attributeRemoved(event);
            }
            catch (Exception e)
            {
                s_logger.error("Error on attributeRemoved", e);
            }
        }
    }

    /**
     * 将Session中所有的Attribute删除
     */
    protected void clearAttributeInternal()
    {
        if (attributes == null || attributes.size() <= 0)
        {
            return;
        }

        // Works on a snapshot of names, so the table can shrink during the loop as each removal
        // fires its events.
        String[] names = getAttributeNamesArray();
        final int length = names != null ? names.length : 0;
        for (int i = 0; i < length; i++)
        {
            removeAttributeInternal(names[i]);
        }
    }

    /**
     * 获取Session创建时间
     */
    public final long getCreateTime()
    {
        return createTime;
    }

    /**
     * 设置Session创建时间
     */
    public final void setCreateTime(long createTime)
    {
        this.createTime = createTime;
        // Also seeds thisAccessTime, so expiry and the first accessStart gap are measured from
        // creation.
        this.thisAccessTime = createTime;
    }

    /**
     * 创建Session的URI
     */
    public final String getCreateURI()
    {
        return createURI;
    }

    /**
     * 设置创建Session的URI
     */
    public final void setCreateURI(String accessURI, String queryString)
    {
        // Example: "/app/x" with "a=1" gives "/app/x?a=1"; a null query leaves the URI as given.
        if (queryString != null) accessURI += '?' + queryString;
        createURI = accessURI;
    }

    /**
     * Session创建时的IP地址
     */
    public final String getClientAddress()
    {
        return clientAddress;
    }

    /**
     * 设置Session创建时的IP地址
     */
    public final void setClientAddress(String clientAddress)
    {
        this.clientAddress = clientAddress;
    }

    /**
     * 创建Session浏览器的用户代理字串
     */
    public final String getClientBrowser()
    {
        return clientBrowser;
    }

    /**
     * 设置创建Session浏览器的用户代理字串
     */
    public final void setClientBrowser(String clientBrowser)
    {
        this.clientBrowser = clientBrowser;
    }

    /**
     * 外来请求代理过程
     */
    public final String getRoutedProxies()
    {
        return routedProxies;
    }

    /**
     * 设置外来请求代理过程
     */
    public final void setRoutedProxies(String routedProxies)
    {
        this.routedProxies = routedProxies;
    }

    /**
     * Session最后一次操作访问的时间
     */
    public final long getThisAccessTime()
    {
        return thisAccessTime;
    }

    /**
     * 设置Session最后一次操作访问的时间
     */
    public final void setThisAccessTime(long thisAccessTime)
    {
        this.thisAccessTime = thisAccessTime;
    }

    /**
     * Session最后一次访问的URI
     */
    public final String getThisAccessURI()
    {
        return thisAccessURI;
    }

    /**
     * 在每次操作访问前设置
     */
    public final void setThisAccessURI(String thisAccessURI)
    {
        this.thisAccessURI = thisAccessURI;
    }

    /**
     * Session上一次操作访问的时间
     */
    public final long getLastAccessTime()
    {
        return lastAccessTime;
    }

    /**
     * Session上一次访问的URI
     */
    public final String getLastAccessURI()
    {
        return lastAccessURI;
    }

    /**
     * Session总共访问次数
     */
    public final int getTotalAccessCount()
    {
        return totalAccessCount;
    }

    /**
     * Session访问的总时间跨度（毫秒）
     */
    public final long getTotalAccessCycle()
    {
        return totalAccessCycle;
    }

    /**
     * Session访问的CPU总时间跨度（毫秒），当前恒为0
     */
    public final long getTotalAccessSpend()
    {
        return 0;
    }

    /**
     * 在每次操作访问前调用
     */
    public void accessStart()
    {
        synchronized (accessingLock)
        {
            // Every start must be matched by accessEnd; overlapping requests each add one.
            ++accessingCount;
        }

        final long tCurrentTime = System.currentTimeMillis();
        ++totalAccessCount;
        // Example: with createTime 1000 and a request at 4000, totalAccessCycle grows by 3000,
        // lastAccessTime becomes 1000 and thisAccessTime 4000; the sum telescopes to the latest
        // start minus creation.
        totalAccessCycle += tCurrentTime - thisAccessTime;

        lastAccessTime = thisAccessTime;
        setThisAccessTime(tCurrentTime);
    }

    /**
     * 在每次操作访问后调用
     */
    public void accessEnd()
    {
        synchronized (accessingLock)
        {
            // Back at zero, isExpired and expire treat the session as idle again.
            --accessingCount;
        }
        // Cleared after every request, so isNew is true only until the first accessEnd.
        sessionNew = false; // 仅在第一次访问后设置
    }

    /**
     * 返回此Session是否已销毁
     */
    public boolean isDestroyed()
    {
        if ((sessionState & 8) != 0) return true;
        return false;
    }

    /**
     * 设置是否销毁
     */
    public void setDestroyed(boolean destroyed)
    {
        if (destroyed)
        {
            sessionState |= 8;
        }
        else
        {
            sessionState &= (~8);
        }
    }

    /**
     * 销毁此Session
     */
    public void destroy()
    {
        // 尚未无效化、过期或正在无效化时，先使其无效
        if ((sessionState & 7) == 0)
            invalidateInternal0(4);
        // Bit 8 is set even when invalidation was skipped because the session was already expired
        // or invalid, e.g. expired state 2 becomes 10.
        sessionState |= 8;
    }

    /**
     * 策略调用，使此Session过期
     */
    public void expire()
    {
        // If a request is active, nothing changes and the state stays 0; a later call can retry.
        expireInternal();
    }

    protected void expireInternal()
    {
        // 持有访问锁的不予销毁
        synchronized (accessingLock)
        {
            if (accessingCount > 0) return;
        }
        // Expiry ends with bit 2 instead of 4, so isInvalidated stays false and isExpired true,
        // e.g. state 2.
        invalidateInternal0(2);
    }

    /**
     * Session是否已无效
     */
    public boolean isInvalidated()
    {
        if ((sessionState & 4) != 0) return true;
        return false;
    }

    /**
     * 使会话无效，将捆绑到该会话上的任何对象解除捆绑
     */
    public void invalidate()
    {
        invalidateInternal();
    }

    /**
     * 只使自身无效，将捆绑到该会话上的任何对象解除捆绑
     */
    protected synchronized void invalidateInternal()
    {
        // Locks this session; invalidateInternal0 takes the same monitor again, which Java allows.
        invalidateInternal0(4);
    }

    /**
     * Shown callers pass 4 for invalidate and destroy, 2 for expire.
     */
    private synchronized void invalidateInternal0(int plusFlag)
    {
        // 已在无效化、已过期或已无效时直接返回
        if ((sessionState & 7) != 0) return;
        // Bit 1 makes isValid false during cleanup, so attribute writes from listeners triggered
        // below are ignored and nested invalidate calls return at the check above.
        sessionState |= 1; // 标记正在无效化

        // 销毁当前对话Session
        sessionContext.fireSessionDestroyed(this);
        clearAttributeInternal();
        // XOR clears bit 1, which was set just above: for invalidate the state goes 0, 1, 0, then
        // 4.
        sessionState ^= 1;

        sessionState |= plusFlag;
    }
}
