/*
 * Groups one member's outgoing message queue with the senders and receivers attached to it, and
 * exposes counts and iterators over each. Both registries are concurrent maps that use each object
 * as its own key, so adding the same object again leaves one entry.
 */
package com.calbedor.infra.cluster.member;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentHashMap;

import com.calbedor.infra.cluster.impl.ClusterMessageQueue;
import com.calbedor.infra.cluster.impl.ClusterReceiverBase;
import com.calbedor.infra.cluster.impl.ClusterSenderBase;

import java.util.Iterator;
import java.util.Map;

public class MemberTransport {
	private ClusterMessageQueue sendQueue = new ClusterMessageQueue(4096);
	private Map senders = new ConcurrentHashMap();
	private Map receivers = new ConcurrentHashMap();

	/**
	 * @return the sendQueue
	 */
	public final ClusterMessageQueue getSendQueue() {
		return sendQueue;
	}

	/**
	 * @param sendQueue
	 *            the sendQueue to set
	 */
	public final void setSendQueue(ClusterMessageQueue sendQueue) {
		// After replacement the count and iterator methods report the new queue; nothing here
		// moves messages out of the old one.
		this.sendQueue = sendQueue;
	}

	public void addReceiver(ClusterReceiverBase receiver) {
		receivers.put(receiver, receiver);
	}

	public void removeReceiver(ClusterReceiverBase receiver) {
		receivers.remove(receiver);
	}

	public int getReceiverCount() {
		return receivers.size();
	}

	public Iterator getReceivers() {
		// Iterates the registered receivers themselves, the map's keys, while other threads may
		// still add or remove entries.
		return receivers.keySet().iterator();
	}

	public void addSender(ClusterSenderBase sender) {
		senders.put(sender, sender);
	}

	public void removeSender(ClusterSenderBase sender) {
		senders.remove(sender);
	}

	public int getSenderCount() {
		return senders.size();
	}

	public Iterator getSenders() {
		return senders.keySet().iterator();
	}

	public int getQueuedMessageCount() {
		return sendQueue.size();
	}

	public Iterator getQueuedMessages() {
		return sendQueue.iterator();
	}
}
