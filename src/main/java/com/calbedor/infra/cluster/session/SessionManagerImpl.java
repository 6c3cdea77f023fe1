/*
 * Keeps this member's sessions in step with the rest of the cluster by turning local session
 * changes into SessionMessages and applying the ones it receives, dispatched by minor id in
 * receive. On start it broadcasts a sync request, collects each peer's session count through a
 * SessionSynchronizer, and asks one peer for a full session stream. Before letting a session
 * expire it polls peers (callover) up to three times. Cluster listeners live in a copy-on-write
 * array that add and remove replace under a mutex while the fire methods read it without locking.
 */
package com.calbedor.infra.cluster.session;

import com.calbedor.infra.cluster.ACK;
import com.calbedor.infra.cluster.Callbackable;
import com.calbedor.infra.cluster.ClusterContext;
import com.calbedor.infra.cluster.ClusterMessage;
import com.calbedor.infra.cluster.Member;
import com.calbedor.infra.cluster.ack.ACKMessage;
import com.calbedor.infra.cluster.io.FilterStreamReader;
import com.calbedor.infra.cluster.io.FilterStreamWriter;
import com.calbedor.infra.session.Session;
import com.calbedor.infra.session.SessionContext;
import com.calbedor.infra.session.impl.StandardContextBase;
import com.calbedor.infra.session.impl.StandardSessionBase;

import java.io.Serializable;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * 集群Session管理器
 * 
 * 
 */
public class SessionManagerImpl
        extends
            StandardContextBase
        implements
            SessionManager
{

    private final static Logger s_logger = Logger
            .getLogger(SessionManagerImpl.class);

    /**
     * Used as the limit both for the broadcast ACK wait and for the wait for peers' session
     * counts, so syncSessions can block for two such periods.
     */
    private final static int SYNCACK_MAX_WAIT = 5000; // 5 seconds

    private ClusterContext clusterContext;
    /**
     * Replaced as a whole and never edited in place, so fire methods can loop over a snapshot
     * while listeners change; null until the first add and again after the last remove.
     */
    private ClusterSessionListener[] clusterListeners;
    /**
     * Serialises add and remove so two concurrent copies cannot lose each other's change.
     */
    private final Object clusterListenersMutex = new Object();

    /* Sync Response is prepared for session synchronization */

    private SessionSynchronizer sessionSynchronizer;

    /**
     * @return clusterContext
     */
    public final ClusterContext getClusterContext()
    {
        return clusterContext;
    }

    /**
     * @param clusterContext
     *            the clusterContext to set
     */
    public final void setClusterContext(ClusterContext clusterContext)
    {
        this.clusterContext = clusterContext;
    }

    public void start()
    {
        super.start();
        // The sync runs inside start, so start returns only after the broadcast waits end and any
        // full transfer request has been sent; the sessions themselves arrive later through
        // receive.
        syncSessions();
    }

    public void syncSessions()
    {
        // The synchronizer must exist before the broadcast goes out, because receiveSyncResponse
        // drops counts that arrive while this field is null.
        sessionSynchronizer = new SessionSynchronizer();

        s_logger.info("To send sync broadcast");

        sendSyncBroadcast();

        // A full transfer is requested only when a positive count was reported and the
        // synchronizer holds a member; that member answers with minor id 15.
        if (sessionSynchronizer.getCount() > 0
                && sessionSynchronizer.getMember() != null)
        {
            StringBuffer sb = new StringBuffer();
            sb
                    .append("To full sync session with '")
                    .append(sessionSynchronizer.getMember())
                    .append("', count=")
                    .append(sessionSynchronizer.getCount());
            s_logger.info(sb.toString());
            sendSyncRequest(sessionSynchronizer.getMember());
        }
        else
        {
            s_logger.info("No member response sync");
        }
        // Cleared so counts arriving after this point are ignored.
        sessionSynchronizer = null;
    }

    protected StandardSessionBase newSession()
    {
        ClusterSessionImpl csi = new ClusterSessionImpl(this);
        // receiveSyncTransfers also creates sessions here, but _load then overwrites this flag
        // with the sender's value.
        csi.setPrimarySession(true);
        return csi;
    }

    public ClusterSessionImpl getClusterSession(String id)
    {
        // Returns null for an unknown id; the receive handlers check for that.
        return (ClusterSessionImpl) this.getSessionInternal(id);
    }

    protected void afterCreateSession(StandardSessionBase session)
    {
        // Blocks on the create message's ACK, so peers are told of a new session before this call
        // returns or the wait ends.
        sendSessionCreate((ClusterSessionImpl) session);
    }

    protected boolean beforeExpireSession(StandardSessionBase session)
    {
        ClusterSessionImpl clusterSession = (ClusterSessionImpl) session;
        // Returning true lets the expiry go ahead: with counts 0, 1 and 2 three callovers are sent
        // and the fourth check, at 3, gives up; any callover answer resets the count and restarts
        // this sequence.
        if (clusterSession.getCalloverCount() >= 3)
        {
            // Callover 超过三次，不再尝试
            return true;
        }
        clusterSession.incCalloverCount();
        sendCallover(clusterSession);
        // waiting for callover response
        return false;
    }

    protected void afterExpireSession(StandardSessionBase session)
    {
        // 未被销毁时通知集群删除此Session
        if (!session.isDestroyed())
        {
            // A copy that a peer already deleted was marked destroyed by receiveSessionDelete, so
            // its expiry here sends no second delete.
            sendSessionDelete(session);
        }
    }

    /**
     * 增加集群Session事件监听器
     */
    public void addListener(ClusterSessionListener listener)
    {
        // Null is ignored, and a listener already present by reference is logged and left alone;
        // otherwise the array is copied with the new listener last, e.g. [a, b] becomes [a, b, c].
        if (listener == null)
        {
            return;
        }
        synchronized (clusterListenersMutex)
        {
            ClusterSessionListener[] oldListeners = clusterListeners;
            ClusterSessionListener[] newListeners = (ClusterSessionListener[]) null;
            if (oldListeners != null && oldListeners.length > 0)
            {
                int oldLength = oldListeners.length;
                newListeners = new ClusterSessionListener[oldLength + 1];

                for (int oldIndex = 0; oldIndex < oldLength; oldIndex++)
                {
                    ClusterSessionListener tempListener = oldListeners[oldIndex];
                    if (tempListener == listener)
                    {
                        s_logger.warn(new StringBuffer(
                                "Duplicate ClusterSessionListener: ")
                                .append(listener).toString());
                        // Returning here discards the partial copy, leaving the old array in
                        // place.
                        return;
                    }
                    newListeners[oldIndex] = tempListener;
                }
                newListeners[oldLength] = listener;
                clusterListeners = newListeners;
            }
            else
            {
                newListeners = new ClusterSessionListener[1];
                newListeners[0] = listener;
                clusterListeners = newListeners;
            }
        }
    }

    /**
     * 删除集群Session事件监听器
     */
    public void removeListener(ClusterSessionListener listener)
    {
        if (listener == null)
        {
            return;
        }
        synchronized (clusterListenersMutex)
        {
            ClusterSessionListener[] oldListeners = clusterListeners;
            ClusterSessionListener[] newListeners = (ClusterSessionListener[]) null;
            if (oldListeners != null && oldListeners.length > 0)
            {
                int oldLength = oldListeners.length;
                // With a single listener the new array stays null, so removing the last listener
                // sets the field back to null.
                if (oldLength > 1)
                {
                    newListeners = new ClusterSessionListener[oldLength - 1];
                }
                int oldIndex = 0;
                int newIndex = 0;
                boolean found = false;
                while (oldIndex < oldLength)
                {
                    ClusterSessionListener tempListener = oldListeners[oldIndex++];
                    if (tempListener == listener)
                    {
                        found = true;
                    }
                    else if (newIndex < oldLength - 1)
                    {
                        // The bound only matters when the listener is absent: every old entry then
                        // tries to fit an array one slot short and the last is skipped, and with
                        // one entry nothing is written to the null array; e.g. removing b from [a,
                        // b, c] gives [a, c].
                        newListeners[newIndex++] = tempListener;
                    }
                }
                // Only a found listener changes the field; otherwise the old array stays.
                if (found)
                {
                    clusterListeners = newListeners;
                }
                else
                {
                    s_logger.warn(new StringBuffer(
                            "ClusterSessionListener not exist: ").append(
                            listener).toString());
                }
            }
        }
    }

    public SessionContext getSessionContext()
    {
        // The manager serves as its own session context.
        return this;
    }

    protected void fireSessionCreated(Session session)
    {
        // Base listeners hear every session, while cluster listeners hear only sessions flagged
        // primary.
        super.fireSessionCreated(session);
        ClusterSessionImpl csi = (ClusterSessionImpl) session;
        if (csi.isPrimarySession())
        {
            fireClusterSessionCreated(csi);
        }
    }

    private void fireClusterSessionCreated(ClusterSession session)
    {
        // The field is read once so a concurrent add or remove cannot change the array mid-loop; a
        // listener that throws is logged and the rest still run.
        ClusterSessionListener[] listeners = this.clusterListeners;
        if (listeners != null && listeners.length > 0)
        {
            for (int i = 0, length = listeners.length; i < length; i++)
            {
                ClusterSessionListener listener = listeners[i];
                if (listener != null)
                {
                    try
                    {
                        listener.clusterSessionCreated(session);
                    } catch (Throwable e)
                    {
                        s_logger.error("Error on clusterSessionCreated", e);
                    }
                }
            }
        }
    }

    protected void fireSessionDestroyed(Session session)
    {
        // Same primary-only filter as fireSessionCreated.
        super.fireSessionDestroyed(session);
        ClusterSessionImpl csi = (ClusterSessionImpl) session;
        if (csi.isPrimarySession())
        {
            fireClusterSessionDestroyed(csi);
        }
    }

    private void fireClusterSessionDestroyed(ClusterSession session)
    {
        // Same snapshot and error isolation as fireClusterSessionCreated.
        ClusterSessionListener[] listeners = this.clusterListeners;
        if (listeners != null && listeners.length > 0)
        {
            for (int i = 0, length = listeners.length; i < length; i++)
            {
                ClusterSessionListener listener = listeners[i];
                if (listener != null)
                {
                    try
                    {
                        listener.clusterSessionDestroyed(session);
                    } catch (Throwable e)
                    {
                        s_logger.error("Error on clusterSessionDestroyed", e);
                    }
                }
            }
        }
    }

    public int getAcceptedMessage()
    {
        return 5;
    }

    public void receive(ClusterMessage msg, Member sender)
    {
        if (msg == null)
        {
            return;
        }
        // Messages of other types are ignored; each minor id here must match the one its send
        // method sets, e.g. the broadcast 12 is answered by 13 and the request 14 by 15.
        if (msg instanceof SessionMessage)
        {
            SessionMessage message = (SessionMessage) msg;

            switch (message.getMinorId())
            {
            case 1:
                receiveSessionCreate(message, sender);
                break;
            case 2:
                receiveSessionDelete(message);
                break;
            case 3:
                receiveSessionUpdate(message);
                break;
            case 4:
                receiveSessionCallover(message, sender);
                break;
            case 5:
                receiveSessionCalloverResponse(message);
                break;
            case 6:
                receiveSessionLevel(message);
                break;
            case 7:
                receiveSessionUserName(message);
                break;
            case 8:
                receiveMaxInactiveInterval(message);
                break;
            case 9:
                receiveSessionAttribute(message, sender);
                break;
            case 10:
                receiveSessionInvalidate(message);
                break;
            case 11:
                receiveSessionExpire(message);
                break;
            case 12:
                receiveSyncBroadcast(message, sender);
                break;
            case 13:
                receiveSyncResponse(message, sender);
                break;
            case 14:
                receiveSyncRequest(message, sender);
                break;
            case 15:
                receiveSyncTransfers(message, sender);
                break;
            default:
                s_logger.error("Unknown minor message id ");
                break;
            }
        }
    }

    /**
     * Session创建，通知集群创建此Session
     */
    void sendSessionCreate(ClusterSessionImpl csi)
    {
        SessionMessage message = new SessionMessage();
        // The whole session object travels in the message; the call then waits for ACKs, which
        // receiveSessionCreate sends back tagged with this message's sequence.
        message.setMinorId(1);
        message.setSessionObject(csi);
        message.setNeedACK(true);
        clusterContext.send(message);
        message.getWaitACK().waitFor();
    }

    void receiveSessionCreate(SessionMessage message, Member sender)
    {
        ClusterSessionImpl session = message.getSessionObject();
        // Giving the received session this manager as its context makes its notifying setters
        // reach this member's manager.
        session.setSessionContext(this);
        addSession(session);
        // 直接返回Session ACK
        ACKMessage ackMsg = new ACKMessage();
        ackMsg.setAckFor(message.getSequence());
        clusterContext.send(ackMsg, sender);
    }

    void sendSessionDelete(Session csi)
    {
        SessionMessage message = new SessionMessage();
        message.setMinorId(2);
        // Only the id is sent; receivers mark their copy destroyed rather than removing it.
        message.setSessionId(csi.getSessionID());
        clusterContext.send(message);
    }

    void receiveSessionDelete(SessionMessage message)
    {
        String sessionId = message.getSessionId();
        StandardSessionBase session = this.getClusterSession(sessionId);
        if (session != null)
        {
            // Marking it destroyed makes this member's later expiry skip the delete broadcast in
            // afterExpireSession.
            session.setDestroyed(true);
        }
    }

    void sendSessionUpdate(ClusterSessionImpl csi)
    {
        SessionMessage message = new SessionMessage();
        message.setMinorId(3);
        message.setSessionId(csi.getSessionID());
        // Receivers only log an update, so it changes no remote state.
        clusterContext.send(message);
    }

    void receiveSessionUpdate(SessionMessage message)
    {
        String sessionId = message.getSessionId();
        if (s_logger.isDebugEnabled())
        {
            s_logger.debug(new StringBuffer("receiveSessionUpdate session id:")
                    .append(sessionId).toString());
        }
    }

    void sendCallover(ClusterSessionImpl csi)
    {
        SessionMessage message = new SessionMessage();
        message.setMinorId(4);
        message.setSessionId(csi.getSessionID());
        clusterContext.send(message);
    }

    void receiveSessionCallover(SessionMessage message, Member member)
    {
        String sessionId = message.getSessionId();
        ClusterSessionImpl session = this.getClusterSession(sessionId);
        // A member answers only if its copy is valid, not expired and not itself being polled
        // (count 0), so two members both trying to expire the session do not keep it alive for
        // each other.
        if (session != null && session.isValid()
                && session.getCalloverCount() <= 0 && !session.isExpired())
        {
            sendSessionCalloverResponse(message, session, member);
        }
    }

    void sendSessionCalloverResponse(SessionMessage message,
            ClusterSessionImpl session, Member member)
    {
        // Reuses the incoming message, which keeps its session id, switching it to the response id
        // and adding the local access time; it goes only to the asking member.
        message.setMinorId(5);
        message.setThatAccessTime(session.getThisAccessTime());
        clusterContext.send(message, member);
    }

    void receiveSessionCalloverResponse(SessionMessage message)
    {
        String sessionId = message.getSessionId();
        ClusterSessionImpl session = this.getClusterSession(sessionId);
        if (session != null && session.isValid())
        {
            // Resets the poll count and takes the peer's access time as this copy's own.
            session.clearCalloverCount();
            // 设置为更新的时间
            long thatAccessTime = message.getThatAccessTime();
            session.setThisAccessTime(thatAccessTime);
        }
    }

    void sendSessionLevel(ClusterSessionImpl csi)
    {
        // Level, user name and idle-limit messages carry just the session id and the new value;
        // receivers apply them through ByCluster setters and ignore unknown ids.
        SessionMessage message = new SessionMessage();
        message.setMinorId(6);
        message.setSessionId(csi.getSessionID());
        message.setSessionLevel(csi.getLevel());
        clusterContext.send(message);
    }

    void receiveSessionLevel(SessionMessage message)
    {
        String sessionId = message.getSessionId();
        ClusterSessionImpl session = this.getClusterSession(sessionId);
        if (session != null)
        {
            session.setLevelByCluster(message.getSessionLevel());
        }
    }

    void sendSessionUserName(ClusterSessionImpl csi)
    {
        SessionMessage message = new SessionMessage();
        message.setMinorId(7);
        message.setSessionId(csi.getSessionID());
        message.setSessionUserName(csi.getUserName());
        clusterContext.send(message);
    }

    void receiveSessionUserName(SessionMessage message)
    {
        String sessionId = message.getSessionId();
        ClusterSessionImpl session = this.getClusterSession(sessionId);
        if (session != null)
        {
            session.setUserNameByCluster(message.getSessionUserName());
        }
    }

    void sendMaxInactiveInterval(ClusterSessionImpl csi)
    {
        SessionMessage message = new SessionMessage();
        message.setMinorId(8);
        message.setSessionId(csi.getSessionID());
        message.setMaxInactiveInterval(csi.getMaxInactiveInterval());
        clusterContext.send(message);
    }

    void receiveMaxInactiveInterval(SessionMessage message)
    {
        String sessionId = message.getSessionId();
        ClusterSessionImpl session = this.getClusterSession(sessionId);
        if (session != null)
        {
            session.setMaxInactiveIntervalByCluster(message
                    .getMaxInactiveInterval());
        }
    }

    void sendSessionAttribute(ClusterSessionImpl csi, String name,
            Serializable value)
    {
        SessionMessage message = new SessionMessage();
        message.setMinorId(9);
        message.setSessionId(csi.getSessionID());
        message.setAttributeName(name);
        message.setAttributeValue(value);
        // Only values implementing Acknowledged request an ACK and make the caller wait; a null
        // value never does.
        boolean needACK = (value instanceof Acknowledged);
        if (needACK)
        {
            message.setNeedACK(true);
        }
        clusterContext.send(message);
        if (needACK)
        {
            message.getWaitACK().waitFor(); // Accept default wait time
        }
    }

    void receiveSessionAttribute(SessionMessage message, Member sender)
    {
        String sessionId = message.getSessionId();
        ClusterSessionImpl session = this.getClusterSession(sessionId);
        if (session != null)
        {
            session.setAttributeByCluster(message.getAttributeName(), message
                    .getAttributeValue());
            // An ACK goes back only when the session exists here; for an unknown id nothing is
            // returned and the sender's wait runs out.
            if (message.isNeedACK())
            {
                ACKMessage ackMsg = new ACKMessage();
                ackMsg.setAckFor(message.getSequence());
                clusterContext.send(ackMsg, sender);
            }
        }
    }

    void sendSessionInvalidate(ClusterSessionImpl csi)
    {
        SessionMessage message = new SessionMessage();
        message.setMinorId(10);
        message.setSessionId(csi.getSessionID());
        clusterContext.send(message);
    }

    void receiveSessionInvalidate(SessionMessage message)
    {
        String sessionId = message.getSessionId();
        ClusterSessionImpl session = this.getClusterSession(sessionId);
        if (session != null)
        {
            // invalidateByCluster does not notify the manager, so an invalidation is not echoed.
            session.invalidateByCluster();
        }
    }

    void sendSessionExpire(ClusterSessionImpl csi)
    {
        // 过期不通知集群
    }

    void receiveSessionExpire(SessionMessage message)
    {
        String sessionId = message.getSessionId();
        ClusterSessionImpl session = this.getClusterSession(sessionId);
        if (session != null)
        {
            // Still handled when a peer sends minor id 11, although sendSessionExpire here sends
            // nothing.
            session.expireByCluster();
        }
    }

    void sendSyncBroadcast()
    {
        SessionMessage message = new SessionMessage();
        message.setMinorId(12);
        message.setNeedACK(true);
        clusterContext.send(message);
        ACK ack = message.getWaitACK();
        ack.waitFor(0, SYNCACK_MAX_WAIT);
        // Each member sends its session count before its ACK, but the two may travel on different
        // connections and the count can come after the ACK: wait for the counts of those that answered.
        if (ack.state() != ACK.State.NEW)
        {
            // The count wait is skipped while the ACK is still in state NEW; otherwise it waits
            // for as many counts as the ACK has results.
            sessionSynchronizer.waitFor(ack.resultCount(), SYNCACK_MAX_WAIT);
        }
    }

    void receiveSyncBroadcast(SessionMessage message, Member member)
    {
        // The sequence is read before the message is reused as the response.
        int sequence = message.getSequence();
        sendSyncResponse(message, member);
        sendSyncBroadcastAck(sequence, member);
    }

    private void sendSyncBroadcastAck(int sequence, Member member)
    {
        ACKMessage ack = new ACKMessage();
        ack.setAckFor(sequence);
        clusterContext.send(ack, member);
    }

    void sendSyncResponse(SessionMessage message, Member member)
    {
        message.setMinorId(13);
        // Reports this member's session count back to the broadcaster only.
        message.setSessionCount(this.getSessionCount());
        clusterContext.send(message, member);
    }

    void receiveSyncResponse(SessionMessage message, Member member)
    {
        // Copied to a local because syncSessions sets the field to null once it stops waiting;
        // counts arriving after that are dropped.
        SessionSynchronizer synchronizer = this.sessionSynchronizer;
        if (synchronizer != null)
        {
            synchronizer.setMemberCount(member, message.getSessionCount());
        }
    }

    void sendSyncRequest(Member member)
    {
        SessionMessage message = new SessionMessage();
        message.setMinorId(14);
        // An empty request addressed to one member, which replies with a full transfer.
        clusterContext.send(message, member);
    }

    void receiveSyncRequest(SessionMessage message, Member member)
    {
        sendSyncTransfers(message, member);
    }

    /**
     * Writes the stream that receiveSyncTransfers reads: for each session a true flag followed by
     * its _save fields, then a false flag to end; e.g. two sessions give true, fields, true,
     * fields, false.
     */
    private class SessionSyncCallback implements Callbackable
    {
        public Object callBack(Object args)
        {
            FilterStreamWriter writer = (FilterStreamWriter) args;
            Iterator itr = getSessions();
            // With no session iterator nothing is written, not even the closing false.
            if (itr != null)
            {
                // Send all session objects
                try
                {
                    while (itr.hasNext())
                    {
                        ClusterSessionImpl session = (ClusterSessionImpl) itr
                                .next();
                        if (session != null)
                        {
                            writer.write_boolean(true);
                            session._save(writer);
                            // Flushing after each session sends it before the next one is
                            // serialised.
                            writer.flush();
                        }
                    }
                    // End of Session objects
                    writer.write_boolean(false);
                    writer.flush();
                } catch (Exception e)
                {
                    // An error mid-stream is only logged; the reader may then not get the closing
                    // flag.
                    s_logger.error("Full session send failed", e);
                }
            }
            return null;
        }
    }

    void sendSyncTransfers(SessionMessage message, Member member)
    {
        message.setMinorId(15);
        // The sessions are not part of the message itself: the callback is handed a
        // FilterStreamWriter and writes them.
        message.setDelaySend(true);
        message.setDelayReceive(true);
        message.setCallback(new SessionSyncCallback());
        clusterContext.send(message, member);
    }

    void receiveSyncTransfers(SessionMessage message, Member member)
    {
        // Consume stream

        Callbackable callback = message.getCallback();
        if (callback == null)
        {
            return;
        }

        // On this side the callback, called with null, supplies the reader for the session stream;
        // no callback or no reader ends the transfer with nothing added.
        FilterStreamReader reader = (FilterStreamReader) callback.callBack(null);
        if (reader == null)
        {
            return;
        }

        try
        {
            while (reader.read_boolean())
            {
                // newSession attaches this manager and flags the session primary before _load
                // replaces its fields, the primary flag included, with the sender's values.
                ClusterSessionImpl session = (ClusterSessionImpl) this
                        .newSession();
                session._load(reader);
                this.addSession(session);
            }
        } catch (Exception e)
        {
            // An error stops the loop; sessions added before it stay.
            s_logger.error("Full session receive failed", e);
        }
    }
}
