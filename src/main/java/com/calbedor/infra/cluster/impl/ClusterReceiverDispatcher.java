/*
 * Routes each incoming message to a single listener chosen by its major id, using a 256-slot
 * array. start() opens the TCP, UDP and multicast listeners, and close() shuts them down. As a
 * member listener, it closes every receiver attached to a member's transport when that member
 * leaves or fails. addReceiver and removeReceiver attach receivers to, or detach them from, their
 * remote member's transport.
 */
package com.calbedor.infra.cluster.impl;

import com.calbedor.infra.cluster.ClusterMessage;
import com.calbedor.infra.cluster.ClusterMessageListener;
import com.calbedor.infra.cluster.Member;
import com.calbedor.infra.cluster.MemberListener;
import com.calbedor.infra.cluster.Startable;
import com.calbedor.infra.cluster.Statistic;
import com.calbedor.infra.cluster.impl.transport.InetListenerByMulticast;
import com.calbedor.infra.cluster.impl.transport.InetListenerByTCP;
import com.calbedor.infra.cluster.impl.transport.InetListenerByUDP;
import com.calbedor.infra.cluster.member.MemberImpl;
import com.calbedor.infra.cluster.member.MemberManagerImpl;

import java.util.Iterator;

import org.apache.log4j.Logger;

final class ClusterReceiverDispatcher implements MemberListener, Startable {
    private static final Logger s_logger = Logger
            .getLogger(ClusterReceiverDispatcher.class);

    private ClusterContextImpl context;
    private MemberManagerImpl memberManager;

    final ClusterMessageListener[] listeners;

    /* Приём сообщений по многоадресной рассылке. */
    private InetListenerByMulticast listenerMulticast;
    /* Принять сообщение через TCP */
    private InetListenerByTCP listenerTCP;
    /* Получить сообщение UDP */
    private InetListenerByUDP listenerUDP;

    ClusterReceiverDispatcher(ClusterContextImpl context) {
        this.context = context;
        // Индекс — старший идентификатор сообщения (0..255)
        listeners = new ClusterMessageListener[256];
    }

    public final MemberManagerImpl getMemberManager() {
        return memberManager;
    }

    public final void setMemberManager(MemberManagerImpl memberManager) {
        this.memberManager = memberManager;
    }

    /**
     * Only the TCP listener is given the member manager; the UDP and multicast listeners get just
     * the context.
     */
    public void start() {
        // Запустить приём сообщений через TCP.
        listenerTCP = new InetListenerByTCP();
        listenerTCP.setContext(this.context);
        listenerTCP.setMemberManager(memberManager);
        listenerTCP.start();

        // Запустить принимать получить сообщение UDP.
        listenerUDP = new InetListenerByUDP();
        listenerUDP.setContext(this.context);
        listenerUDP.start();

        // Запустить приём многоадресных сообщений.
        listenerMulticast = new InetListenerByMulticast();
        listenerMulticast.setContext(this.context);
        listenerMulticast.start();
    }

    public void close() {
        listenerTCP.close();
        listenerUDP.close();
        listenerMulticast.close();
    }

    void addListener(ClusterMessageListener listener) {
        // The slot is the listener's accepted major id; adding the same instance again does
        // nothing, and a different listener for a taken slot is logged but never replaces the
        // first.
        if (listener == null) {
            return;
        }

        ClusterMessageListener oldListener;
        oldListener = listeners[listener.getAcceptedMessage()];
        if (oldListener == null) {
            listeners[listener.getAcceptedMessage()] = listener;
            return;
        }
        if (oldListener == listener) {
            return;
        }

        s_logger.error(new StringBuffer("Collision listener:").append(listener)
                .append(" with:").append(oldListener).toString());
    }

    void removeListener(ClusterMessageListener listener) {
        if (listener == null) {
            return;
        }

        ClusterMessageListener oldListener;
        oldListener = listeners[listener.getAcceptedMessage()];
        if (oldListener == null) {
            return;
        }
        // A slot is cleared only by the exact instance that holds it; another listener with the
        // same id is logged and the slot stays as it is.
        if (oldListener == listener) {
            listeners[listener.getAcceptedMessage()] = null;
            return;
        }

        s_logger.error(new StringBuffer("Collision listener:").append(listener)
                .append(" with:").append(oldListener).toString());
    }

    void dispatch(ClusterMessage msg, Member sender) {
        int major = msg.getMajorId();
        // A message with major id 300, for example, is logged and dropped before the array is
        // indexed.
        if (major < 0 || major > 0xFF) {
            s_logger.error(new StringBuffer("Out of bound major message id:").append(
                    major).toString());
            return;
        }

        ClusterMessageListener listener = listeners[major];
        if (listener == null) {
            // An empty slot 0x7F is reported as a missing extension manager; any other empty slot
            // is reported as an invalid id.
            if (major == 0x7F) {
                s_logger.error("No extension manager");
            } else {
                s_logger.error(new StringBuffer("Invalid major message id:")
                        .append(major).toString());
            }
            return;
        }
        // A listener's failure is caught and logged so it never reaches the receiving thread.
        try {
            listener.receive(msg, sender);
        } catch (Throwable e) {
            s_logger.error(new StringBuffer("Listener '").append(listener).append(
                    "' receive failed").toString(), e);
        }
    }

    /**
     * Реализовать интерфейс MemberListener
     */

    public void memberFailed(Member member) {
        // A failed member is handled exactly like one that left.
        this.memberLeft(member);
    }

    public void memberJoined(Member member) {

    }

    public void memberLeft(Member member) {
        MemberImpl memberImpl = (MemberImpl) member;
        Iterator itr = memberImpl.getTransport().getReceivers();
        if (itr == null)
            return;
        while (itr.hasNext()) {
            ClusterReceiverBase receiver = (ClusterReceiverBase) itr.next();
            if (receiver != null) {
                // Closing stops the receiver's thread; its run() then calls removeReceiver on the
                // way out.
                receiver.close();
            }
        }
    }

    public void addReceiver(ClusterReceiverBase receiver) {
        MemberImpl member = (MemberImpl) receiver.getRemoteMember();
        // Receivers whose remote member is null are not tracked on any transport.
        if (member != null)
            member.getTransport().addReceiver(receiver);
    }

    public void removeReceiver(ClusterReceiverBase receiver) {
        MemberImpl member = (MemberImpl) receiver.getRemoteMember();
        if (member != null)
            member.getTransport().removeReceiver(receiver);
    }

    /* статистики */
    public Statistic getStatistic() {
        return null;
    }

}
