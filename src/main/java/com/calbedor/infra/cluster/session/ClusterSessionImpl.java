/*
 * Session that passes each local change of level, user name, idle limit, attributes and
 * invalidation to its SessionManagerImpl for broadcast. Matching ByCluster methods apply a change
 * received from a peer without sending it again. _save and _load write and read the whole session
 * state as one fixed sequence of fields, which full transfers between members rely on. A callover
 * counter and a primary flag hold cluster-only state that the manager reads when deciding expiry
 * and whether to fire cluster listeners.
 */
package com.calbedor.infra.cluster.session;

import com.calbedor.infra.cluster.StreamReader;
import com.calbedor.infra.cluster.StreamType;
import com.calbedor.infra.cluster.StreamWriter;
import com.calbedor.infra.cluster.Streamable;
import com.calbedor.infra.session.impl.StandardSessionBase;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 附加集群功能的Session实现类 <br>
 * 用于将Session级别、用户名、最大无操作间隔、用户属性的设置通知集群更新
 * 
 * 
 */
public class ClusterSessionImpl extends StandardSessionBase
        implements
            ClusterSession,
            Streamable
{

    /**
     * Number of callover requests sent for this session since the last answer; the manager raises
     * it before each request, and a peer's answer resets it to 0.
     */
    private int calloverCount = 0;
    /**
     * Set to true by SessionManagerImpl.newSession and carried through _save and _load; only
     * sessions with this flag reach the cluster listeners.
     */
    private boolean primarySession = false; // primary缺省值即false

    public ClusterSessionImpl()
    {
        // A context must be set before any notifying setter runs, since those setters call into it
        // through getSessionManager.
        super(null);
    }

    public ClusterSessionImpl(SessionManagerImpl sessionContext)
    {
        super(sessionContext);
    }

    private final SessionManagerImpl getSessionManager()
    {
        // Casts the base context, so a context of any other type fails here with
        // ClassCastException.
        return (SessionManagerImpl) this.getSessionContext();
    }

    public String _guid()
    {
        // The session ID doubles as the cluster-wide identifier of this object.
        return getSessionID();
    }

    public StreamType _type()
    {
        return null;
    }

    /* Load a serializable structure from Java IO */
    public void _load(StreamReader reader) throws IOException
    {
        // Fields are read in exactly the order _save writes them; changing one method without the
        // other shifts every later field.
        sessionID = reader.read_string();
        sessionNew = reader.read_boolean();
        sessionState = reader.read_int();
        userLevel = reader.read_int();
        userName = reader.read_string();
        maxInactiveInterval = reader.read_int();
        createTime = reader.read_long();
        createURI = reader.read_string();
        clientAddress = reader.read_string();
        routedProxies = reader.read_string();
        clientBrowser = reader.read_string();
        thisAccessTime = reader.read_long();
        primarySession = reader.read_boolean();
        // A false flag means no attribute lists follow in the stream.
        boolean hasAttributes = reader.read_boolean();
        if (hasAttributes)
        {
            try
            {
                List listNames = (List) reader.read_object();
                List listValues = (List) reader.read_object();
                // Walks the two lists from the end, so with names [a, b] attribute b is set before
                // a; both lists come from one _save call and share indexes.
                for (int i = listNames.size() - 1; i >= 0; i--)
                {
                    String name = (String) listNames.get(i);
                    Object value = listValues.get(i);
                    // 直接传入属性名称和属性值
                    this.setAttributeInternal(name, value);
                }
            } catch (ClassNotFoundException e)
            {
                // A value class absent on this member turns the checked exception into an
                // unchecked one; attributes set before it stay on the session.
                throw new IllegalStateException("Class not found:"
                        + e.toString());
            }
        }
    }

    /* Save a serializable structure to Java IO */
    public void _save(StreamWriter writer) throws IOException
    {
        writer.write_string(sessionID);
        writer.write_boolean(sessionNew);
        writer.write_int(sessionState);
        writer.write_int(userLevel);
        writer.write_string(userName);
        writer.write_int(maxInactiveInterval);
        writer.write_long(createTime);
        writer.write_string(createURI);
        writer.write_string(clientAddress);
        writer.write_string(routedProxies);
        writer.write_string(clientBrowser);
        writer.write_long(thisAccessTime);
        writer.write_boolean(primarySession);
        // WRITE ATTRIBUTES
        if (attributes != null && attributes.size() > 0)
        {
            List listNames = new ArrayList();
            List listValues = new ArrayList();
            for (Iterator itr = attributes.keySet().iterator(); itr.hasNext();)
            {
                String name = (String) itr.next();
                if (name == null)
                {
                    continue;
                }
                Object value = attributes.get(name);
                // 只写出非空且可序列化的属性
                if (value != null && value instanceof Serializable)
                {
                    listNames.add(name);
                    listValues.add(value);
                }
            }
            // When every attribute is filtered out, the same false flag as for an empty map is
            // written, so _load reads no lists.
            if (listNames.size() <= 0)
            {
                writer.write_boolean(false);
            }
            else
            {
                writer.write_boolean(true);
                // ArrayList implements Serializable, so these casts succeed.
                writer.write_object((Serializable) listNames);
                writer.write_object((Serializable) listValues);
            }
        }
        else
        {
            writer.write_boolean(false);
        }
    }

    /**
     * 设置Session 级别
     */
    public final void setLevel(int newLevel)
    {
        // The value is applied locally first, because the manager reads it back from this session
        // when it builds the broadcast.
        this.setLevelInternal(newLevel);
        this.getSessionManager().sendSessionLevel(this);
    }

    /**
     * 通过群集更新Session 级别
     */
    public final void setLevelByCluster(int newLevel)
    {
        // This and the other ByCluster methods do not call the manager, so a change received from
        // a peer is not echoed back to the cluster.
        this.setLevelInternal(newLevel);
    }

    /**
     * 设置Session 用户名
     */
    public final void setUserName(String userName)
    {
        this.setUserNameInternal(userName);
        this.getSessionManager().sendSessionUserName(this);
    }

    /**
     * 通过群集更新Session 用户名
     */
    public final void setUserNameByCluster(String userName)
    {
        this.setUserNameInternal(userName);
    }

    /**
     * 设置Session 最大无操作间隔
     */
    public final void setMaxInactiveInterval(int maxInactiveInterval)
    {
        this.setMaxInactiveIntervalInternal(maxInactiveInterval);
        this.getSessionManager().sendMaxInactiveInterval(this);
    }

    /**
     * 通过群集更新Session 最大无操作间隔
     */
    public final void setMaxInactiveIntervalByCluster(int maxInactiveInterval)
    {
        this.setMaxInactiveIntervalInternal(maxInactiveInterval);
    }

    /**
     * 设置用户属性
     */
    public final void setAttribute(String name, Object value)
    {
        this.setAttributeInternal(name, value);
        // A value that cannot be serialized stays on this member only; a null value is still sent
        // so peers apply it too.
        if (value == null || value instanceof Serializable)
        {
            this.getSessionManager().sendSessionAttribute(this, name,
                    (Serializable) value);
        }
    }

    /**
     * 通过群集设置用户属性
     */
    public final void setAttributeByCluster(String name, Object value)
    {
        this.setAttributeInternal(name, value);
    }

    /**
     * 设置Session过期
     */
    public final void expire()
    {
        this.expireInternal();

        // sendSessionExpire in the manager sends nothing, so an expiry is not broadcast from here.
        this.getSessionManager().sendSessionExpire(this);
    }

    /**
     * 通过群集设置Session 过期
     */
    public final void expireByCluster()
    {
        this.expireInternal();
    }

    /**
     * 设置Session失效
     */
    public final void invalidate()
    {
        this.invalidateInternal();

        // Peers apply this through invalidateByCluster, which does not broadcast again.
        this.getSessionManager().sendSessionInvalidate(this);
    }

    /**
     * 通过群集设置Session 失效
     */
    public final void invalidateByCluster()
    {
        this.invalidateInternal();
    }

    public void clearCalloverCount()
    {
        // Called when a peer answers a callover, so the next expiry check starts counting from 0.
        calloverCount = 0;
    }

    public void incCalloverCount()
    {
        calloverCount++;
    }

    public int getCalloverCount()
    {
        return calloverCount;
    }

    @Override
    public boolean isPrimarySession()
    {
        return primarySession;
    }

    @Override
    public void setPrimarySession(boolean primarySession)
    {
        this.primarySession = primarySession;
    }
}
