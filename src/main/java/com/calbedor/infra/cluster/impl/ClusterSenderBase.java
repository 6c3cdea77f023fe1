/*
 * An abstract base for a thread that sends messages, fed by a ClusterMessageQueue. start() runs
 * startup and starts the thread. run() registers the sender with the context, repeatedly drains
 * the queue through doSend, logs any throwable and continues, and finally deregisters. After each
 * send, a message that needs an ACK has its wait marked WAIT.
 */
package com.calbedor.infra.cluster.impl;

import com.calbedor.infra.cluster.ACK;
import com.calbedor.infra.cluster.ClusterMessage;
import com.calbedor.infra.cluster.ClusterSender;

import org.apache.log4j.Logger;

public abstract class ClusterSenderBase extends ClusterTransporterBase implements
        ClusterSender {
    private static final Logger s_logger = Logger
            .getLogger(ClusterSenderBase.class);

    private int maxRetry = 3;
    /**
     * Must be set before start(), since doSend reads it on every pass.
     */
    private ClusterMessageQueue messageQueue;

    public ClusterSenderBase(String name) {
        super(name);
    }

    public final ClusterMessageQueue getMessageQueue() {
        return messageQueue;
    }

    public final void setMessageQueue(ClusterMessageQueue messageQueue) {
        this.messageQueue = messageQueue;
    }

    public void run() {
        getContext().addSender(this);

        while (isContinue()) {
            try {
                doSend();
            }
            catch (Throwable e) {
                s_logger.error("Unexpected Sender exception", e);
            }
        }
        cleanup();
        getContext().removeSender(this);
    }

    protected final void doSend() {
        ClusterMessage message = null;
        // The loop ends when get() times out with null, which returns control to run() so
        // isContinue() is checked again.
        while ((message = messageQueue.get()) != null) {
            sendMessage(message);

            if (message.isNeedACK()) {
                // The wait moves to WAIT only after sendMessage returns for that message.
                message.getWaitACK().state(ACK.State.WAIT);
            }
        }
    }

    protected abstract void sendMessage(ClusterMessage message);

    public void start() {
        startup();
        startThread();
    }

    public void close() {
        stopThread();
    }

    /**
     * Количество отправленных байт
     */
    protected abstract long getSendBytes();

    public final int getMaxRetry() {
        return maxRetry;
    }

    public final void setMaxRetry(int maxRetry) {
        this.maxRetry = maxRetry;
    }
}
