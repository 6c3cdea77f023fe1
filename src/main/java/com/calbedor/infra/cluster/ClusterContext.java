/*
 * Declares the entry point for cluster work: sending a message to all members, one member or a
 * chosen set, registering listeners for incoming messages, reading the cluster clock and
 * configuration, reaching the ACK, lock, token, member, session, extension and debug managers, and
 * reading send and receive statistics. It extends Startable and reports its lifecycle through
 * getState.
 */
package com.calbedor.infra.cluster;

import com.calbedor.infra.cluster.session.SessionManager;

public interface ClusterContext extends Startable
{
    void send(ClusterMessage message);

    void send(ClusterMessage message, Member member);

    void send(ClusterMessage message, Member[] members);

    void addListener(ClusterMessageListener listener);

    void removeListener(ClusterMessageListener listener);

    long currentTimeMillis();

    ClusterConfig getConfig();

    ACKManager getACKManager();

    LockManager getLockManager();

    TokenManager getTokenManager();

    MemberManager getMemberManager();

    SessionManager getSessionManager();

    ExtensionManager getExtensionManager();

    void setExtensionManager(ExtensionManager extensionManager);

    DebugManager getDebugManager();

    State getState();

    Statistic getReceivStatistic();

    Statistic getSendStatistic();

    /**
     * The four lifecycle values; the private constructor means these constants are the only
     * instances.
     */
    public static final class State extends InnerState
    {
        private static final int INT_SHUTDOWN = 0x01;
        private static final int INT_STARTING = 0x02;
        private static final int INT_RUNNING = 0x03;
        private static final int INT_STOPPING = 0x04;
        public static final State SHUTDOWN = new State(INT_SHUTDOWN, "SHUTDOWN");
        public static final State STARTING = new State(INT_STARTING, "STARTING");
        public static final State RUNNING = new State(INT_RUNNING, "RUNNING");
        public static final State STOPPING = new State(INT_STOPPING, "STOPPING");

        /**
         * Maps a stored id back to its constant, for example 3 gives RUNNING; any id outside 1..4
         * throws IllegalArgumentException.
         */
        public static final State valueOf(int id)
        {
            switch (id)
            {
                case INT_SHUTDOWN:
                    return SHUTDOWN;
                case INT_STARTING:
                    return STARTING;
                case INT_RUNNING:
                    return RUNNING;
                case INT_STOPPING:
                    return STOPPING;
                default:
                    throw new IllegalArgumentException();
            }
        }

        private State(int id, String name)
        {
            super(id, name);
        }
    }
}
