/*
 * Runs the lifecycle of one cluster node and is the entry point for sending messages. start()
 * builds the receive and send dispatchers and the ACK, lock, token, member and session managers,
 * then registers each manager as a message listener on the receiver dispatcher. It also subscribes
 * the ACK, lock and token managers and both dispatchers to member events, then prepares and starts
 * everything in a fixed order. The send methods stamp each message with the configured magic
 * number and a sequence number, bind an ACK wait when one is needed, and pass the message to the
 * sender dispatcher. The state field gates every step, and setConfig must be called before start()
 * because initSessionManager and prepareMessage read the config.
 */
package com.calbedor.infra.cluster.impl;

import com.calbedor.infra.cluster.ACKManager;
import com.calbedor.infra.cluster.ClusterConfig;
import com.calbedor.infra.cluster.ClusterContext;
import com.calbedor.infra.cluster.ClusterMessage;
import com.calbedor.infra.cluster.ClusterMessageListener;
import com.calbedor.infra.cluster.DebugManager;
import com.calbedor.infra.cluster.ExtensionManager;
import com.calbedor.infra.cluster.LockManager;
import com.calbedor.infra.cluster.Member;
import com.calbedor.infra.cluster.MemberManager;
import com.calbedor.infra.cluster.Statistic;
import com.calbedor.infra.cluster.TokenManager;
import com.calbedor.infra.cluster.ack.ACKManagerImpl;
import com.calbedor.infra.cluster.debug.DebugManagerImpl;
import com.calbedor.infra.cluster.locks.LockManagerImpl;
import com.calbedor.infra.cluster.locks.TokenManagerImpl;
import com.calbedor.infra.cluster.member.MemberImpl;
import com.calbedor.infra.cluster.member.MemberManagerImpl;
import com.calbedor.infra.cluster.session.SessionManager;
import com.calbedor.infra.cluster.session.SessionManagerImpl;

import org.apache.log4j.Logger;

/**
 * Реализация контекста кластера.
 */
public class ClusterContextImpl implements ClusterContext {
    private static final Logger s_logger = Logger.getLogger(ClusterContextImpl.class);

    /**
     * Starts as SHUTDOWN so the first start() proceeds; moves SHUTDOWN, STARTING, RUNNING,
     * STOPPING, then SHUTDOWN again.
     */
    private State state = State.SHUTDOWN;

    /**
     * Package-private because ClusterReceiverBase.start reads this field directly to find the
     * dispatcher its receivers feed.
     */
    ClusterReceiverDispatcher receiverDispatcher;
    ClusterSenderDispatcher senderDispatcher;

    public synchronized void start() {
        // start() and close() are synchronized, so a second or overlapping call sees a state other
        // than SHUTDOWN and returns without doing anything.
        if (state != State.SHUTDOWN)
            return;
        
        state = State.STARTING;
        s_logger.info("Cluster context change state to STARTING.");
        InnerStreamTypes.register();
        // The dispatchers are created before any manager because addListener forwards to
        // receiverDispatcher and, while it is null, only logs an error and drops the listener.
        receiverDispatcher = new ClusterReceiverDispatcher(this);
        senderDispatcher = new ClusterSenderDispatcher(this);
        ackManager = initACKManager();
        addListener(ackManager);
        lockManager = initLockManager();
        addListener(lockManager);
        tokenManager = initTokenManager();
        addListener(tokenManager);
        memberManager = initMemberManager();
        addListener(memberManager);
        sessionManager = initSessionManager();
        addListener(sessionManager);
        
        // The session manager gets messages but no member events; only these five objects are told
        // about members joining, leaving or failing.
        memberManager.addListener(ackManager);
        memberManager.addListener(lockManager);
        memberManager.addListener(tokenManager);
        memberManager.addListener(senderDispatcher);
        memberManager.addListener(receiverDispatcher);
        // All four managers are prepared before either dispatcher starts, and they are started
        // only after the state is RUNNING.
        ackManager.prepare();
        lockManager.prepare();
        tokenManager.prepare();
        memberManager.prepare();
        senderDispatcher.setMemberManager(memberManager);
        senderDispatcher.start();
        receiverDispatcher.setMemberManager(memberManager);
        receiverDispatcher.start();
        // RUNNING is set before the managers start, so any message they send while starting passes
        // the state check in send() instead of throwing IllegalStateException.
        this.state = State.RUNNING;
        s_logger.info("Cluster context change state to RUNNING.");
        ackManager.start();
        lockManager.start();
        tokenManager.start();
        memberManager.start();
        // Пауза 10 секунд перед запуском менеджера сессий
        try {
            // The sleep holds this object's monitor, so close(), getExtensionManager and
            // setExtensionManager block until it ends; an interrupt only ends the pause early.
            Thread.sleep(10000);
        } catch (InterruptedException e) {
        }
        sessionManager.start();
        // An extension manager given to setExtensionManager before start() was not registered then
        // because the state was not RUNNING, so it is registered here.
        if (this.extensionManager != null) {
            addListener(extensionManager);
            extensionManager.start();
        }
        debugManager = initDebugManager();
        debugManager.start();
        addListener(debugManager);
    }
    
    public synchronized void close() {
        if (state != State.RUNNING)
            return;
        
        // STOPPING makes send() log and drop messages instead of throwing while the managers shut
        // down.
        state = State.STOPPING;
        s_logger.info("Cluster context change state to STOPPING.");
        // Managers are closed in the order they were started and their fields set to null, so
        // their getters return null afterwards; the dispatchers close only after every manager is
        // closed.
        ackManager.close();
        ackManager = null;
        lockManager.close();
        lockManager = null;
        tokenManager.close();
        tokenManager = null;;
        memberManager.close();
        memberManager = null;
        sessionManager.close();
        sessionManager = null;
        if (extensionManager != null) {
            extensionManager.close();
            extensionManager = null;
        }
        receiverDispatcher.close();
        senderDispatcher.close();
        debugManager.close();
        state = State.SHUTDOWN;
        s_logger.info("Cluster context change state to SHUTDOWN.");
    }
    
    private ACKManagerImpl initACKManager() {
        ACKManagerImpl ami = new ACKManagerImpl();
        ami.setClusterContext(this);
        return ami;
    }

    private LockManagerImpl initLockManager() {
        LockManagerImpl lmi = new LockManagerImpl();
        lmi.setClusterContext(this);
        return lmi;
    }
    
    private TokenManagerImpl initTokenManager() {
        TokenManagerImpl tmi = new TokenManagerImpl();
        tmi.setClusterContext(this);
        return tmi;
    }

    private MemberManagerImpl initMemberManager() {
        MemberManagerImpl mmi = new MemberManagerImpl();
        mmi.setClusterContext(this);
        return mmi;
    }
    
    /**
     * Reads every session setting from config, so a null config fails here with
     * NullPointerException during start().
     */
    private SessionManager initSessionManager() {
        SessionManagerImpl smi = new SessionManagerImpl();
        smi.setClusterContext(this);
        smi.setAddressLimit(config.getAddressLimit());
        smi.setAddressLimit(config.getAddressSpecial());
        smi.setCookieDomain(config.getCookieDomain());
        smi.setCookieName(config.getCookieName());
        smi.setCookiePath(config.getCookiePath());
        smi.setCookieTLD(config.getCookieTLD());
        smi.setBalancerRoute(config.getBalancerRoute());
        smi.setBalancerSeparator(config.getBalancerSeparator());
        smi.setSessionLimit(config.getSessionLimit());
        smi.setNoLimitURI(config.getSessionUnlimitURI());
        smi.setSessionTimeout(config.getSessionTimeout());
        return smi;
    }
    
    private DebugManagerImpl initDebugManager() {
        DebugManagerImpl dmi = new DebugManagerImpl();
        dmi.setClusterContext(this);
        return dmi;
    }
    
    public void send(ClusterMessage message) {
        // Outside RUNNING, a call during STOPPING logs and drops the message, while any other
        // state throws; the two overloads below follow the same rule.
        if (state != State.RUNNING) {
            if (state != State.STOPPING) {
                throw new IllegalStateException("Cluster not running");
            }
            s_logger.info(new StringBuffer("Cluster is stopping, drop message:").append(message)
                    .toString());
            return;
        }

        // Called before the ACK binding so the message already has its sequence number when the
        // wait is registered.
        prepareMessage(message);
        if (message.isNeedACK()) {
            // The ACK wait is bound before dispatch, so it exists before any sender thread can
            // take the message from its queue.
            ackManager.bindWaitACK(message, null, null);
        }
        senderDispatcher.dispatch(message);
    }

    public void send(ClusterMessage message, Member member) {
        if (state != State.RUNNING) {
            if (state != State.STOPPING) {
                throw new IllegalStateException("Cluster not running");
            }
            s_logger.info(new StringBuffer("Cluster is stopping, drop message:").append(message)
                    .toString());
            return;
        }

        prepareMessage(message);

        if (message.isNeedACK()) {
            ackManager.bindWaitACK(message, member, null);
        }

        // The member must be a MemberImpl at runtime, otherwise the cast throws
        // ClassCastException.
        senderDispatcher.dispatch(message, (MemberImpl) member);
    }

    public void send(ClusterMessage message, Member[] members) {
        if (state != State.RUNNING) {
            if (state != State.STOPPING) {
                throw new IllegalStateException("Cluster not running");
            }
            s_logger.info(new StringBuffer("Cluster is stopping, drop message:").append(message)
                    .toString());
            return;
        }

        prepareMessage(message);
        if (message.isNeedACK()) {
            ackManager.bindWaitACK(message, null, members);
        }
        // The cast checks the array's own runtime type, so the caller must pass a MemberImpl[]; a
        // Member[] holding MemberImpl elements still throws ClassCastException.
        senderDispatcher.dispatch(message, (MemberImpl[]) members);
    }
    
    
    /**
     * A lock separate from the context monitor, so numbering does not wait on the synchronized
     * lifecycle methods.
     */
    private final Object messageSequenceSynchronizer = new Object();
    private int messageSequence = 0;

    private int nextMessageSequence() {
        synchronized (messageSequenceSynchronizer) {
            // Returns the value before the increment: the first message gets 0, the next 1, and so
            // on; after Integer.MAX_VALUE the counter wraps to negative numbers.
            return messageSequence++;
        }
    }

    private final void prepareMessage(ClusterMessage message) {
        if (message == null)
            throw new NullPointerException("Message is null");
        // Overwrites any magic number or sequence the caller set, so every outgoing message
        // carries this node's values.
        message.setMagicNumber(config.getMagicNumber());
        message.setSequence(nextMessageSequence());
    }
    
    public void addListener(ClusterMessageListener listener) {
        // Before start() the dispatcher is null and the listener is not remembered, only logged as
        // an error.
        if (receiverDispatcher != null) {
            receiverDispatcher.addListener(listener);
        } else {
            s_logger.error("Receiver dispatcher is null");
        }
    }

    public void removeListener(ClusterMessageListener listener) {
        if (receiverDispatcher != null) {
            receiverDispatcher.removeListener(listener);
        } else {
            s_logger.error("Receiver dispatcher is null");
        }
    }

    public long currentTimeMillis() {
        // Adds the local member's time difference to the local clock, for example 1000 plus 250
        // gives 1250; it works only while memberManager is set, between start() and close().
        return System.currentTimeMillis() + memberManager.member().getTimeDifference();
    }

    public final ClusterConfig getConfig() {
        return config;
    }

    public final void setConfig(ClusterConfig config) {
        this.config = config;
    }

    public ACKManager getACKManager() {
        return ackManager;
    }

    public LockManager getLockManager() {
        return lockManager;
    }

    public TokenManager getTokenManager() {
        return tokenManager;
    }

    public MemberManager getMemberManager() {
        return memberManager;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public final synchronized ExtensionManager getExtensionManager() {
        // Lazily installs a default manager, so this getter never returns null; it shares the
        // monitor with the setter.
        if (extensionManager == null) {
            setExtensionManager(new ExtensionManagerDefault());
        }
        return extensionManager;
    }

    public final synchronized void setExtensionManager(ExtensionManager em) {
        // The context is bound only if the manager has none yet; it is registered as a listener at
        // once only while RUNNING, otherwise start() registers it.
        if (em != null && em.getClusterContext() == null) {
            em.setClusterContext(this);
            if (state == State.RUNNING) {
                addListener(em);
            } else {
                if (s_logger.isDebugEnabled()) {
                    s_logger.debug("Set extension manager before start()");
                }
            }
        }
        this.extensionManager = em;
    }

    public DebugManager getDebugManager() {
        return debugManager;
    }

    public State getState() {
        return state;
    }

    
    
    private ClusterConfig config;
    private ACKManagerImpl ackManager;
    private LockManagerImpl lockManager;
    private TokenManagerImpl tokenManager;
    private MemberManagerImpl memberManager;
    private SessionManager sessionManager;
    private ExtensionManager extensionManager;
    private DebugManagerImpl debugManager;

    /**
     * These delegates work only after start() has created the dispatchers.
     */
    public void addReceiver(ClusterReceiverBase receiver) {
        receiverDispatcher.addReceiver(receiver);
    }

    public void removeReceiver(ClusterReceiverBase receiver) {
        receiverDispatcher.removeReceiver(receiver);
    }

    public Statistic getReceivStatistic() {
        return receiverDispatcher.getStatistic();
    }

    public void addSender(ClusterSenderBase sender) {
        senderDispatcher.addSender(sender);
    }

    public void removeSender(ClusterSenderBase sender) {
        senderDispatcher.removeSender(sender);
    }

    public Statistic getSendStatistic() {
        return senderDispatcher.getStatistic();
    }
    
}
