/*
 * A FIFO message buffer with an optional size cap. put() drops and logs a message once the queue
 * holds limit or more entries; a limit of zero or below means no cap. get() waits briefly and
 * returns null when nothing arrives, which is what ends a ClusterSenderBase drain loop.
 */
package com.calbedor.infra.cluster.impl;

import com.calbedor.infra.cluster.ClusterMessage;
import com.calbedor.infra.cluster.util.LinkedQueue;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Очередь сообщений кластера.
 */
public class ClusterMessageQueue {
    private static final Logger s_logger = Logger.getLogger(ClusterMessageQueue.class);
    
    private int limit;
    private final LinkedQueue queue = new LinkedQueue();

    public ClusterMessageQueue(int limit) {
        super();
        this.limit = limit;
    }

    public final int getLimit() {
        return limit;
    }

    public final void setLimit(int limit) {
        this.limit = limit;
    }
    
    public final ClusterMessage get() {
        // The 20 is the wait passed to LinkedQueue.poll; null comes back when nothing arrives
        // within it.
        return (ClusterMessage) queue.poll(20L);
    }

    public final void put(ClusterMessage message) {
        if (limit > 0) {
            // With limit 100 and 100 queued messages, the new message is logged at fatal level and
            // discarded.
            if (queue.size() >= limit) {
                s_logger.fatal(new StringBuffer("Queue overflow, drop message:")
                        .append(message).toString());
                return;
            }
        }
        queue.put(message);
    }

    public final int size() {
        return queue.size();
    }
    
    public Iterator iterator() {
        return queue.iterator();
    }
}
