/*
 * Measures round trips of debug messages between members. buildDebugMessage numbers a message and
 * keeps it in a map; the receiving side turns the same message into an ACK with ackFor set to that
 * number and sends it back; the sender's receive then stamps the ack time on its stored copy, and
 * debug logs every stored message. start must run before building or receiving, since it creates
 * the map.
 */
package com.calbedor.infra.cluster.debug;

import com.calbedor.infra.cluster.ClusterContext;
import com.calbedor.infra.cluster.ClusterMessage;
import com.calbedor.infra.cluster.DebugManager;
import com.calbedor.infra.cluster.Member;
import com.calbedor.infra.cluster.Startable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DebugManagerImpl implements DebugManager, Startable {

	private static final Logger s_logger = Logger
			.getLogger(DebugManagerImpl.class);

	/**
	 * Zero-length array used only as the lock for debugSequence.
	 */
	private final byte[] debugSequenceSynchronizer = new byte[0];

	/**
	 * 自动为每个已经发送的 DebugMessage 进行编号 标识，用于在 debugSequence 属性中表示自己. 在收到此
	 * DebugMessage 的 Ack 消息之后，将 Ack 消息中的 ackFor 设置为此 debugSequence
	 * 值，用于指定本次测试的标识号.
	 */
	private int debugSequence = 0;

	private int nextDebugSequence() {
		synchronized (this.debugSequenceSynchronizer) {
			// Post-increment under the lock, so numbers start at 0 and no two callers get the same
			// one.
			return debugSequence++;
		}
	}

	private ClusterContext context = null;

	private Map messages = null;

	public DebugManagerImpl() {
		super();
	}

	public int getAcceptedMessage() {
		return DebugMessage.MAJOR_MESSAGE_ID;
	}

	public void receive(ClusterMessage message, Member sender) {
		// Casts without a check; only messages routed by DebugMessage.MAJOR_MESSAGE_ID are
		// expected here.
		DebugMessage debugMessage = (DebugMessage) message;
		switch (debugMessage.getMinorId()) {
		case DebugMessage.MINOR_DEBUG: {
			recevieDebug(debugMessage, sender);
			break;
		}
		case DebugMessage.MINOR_ACK: {
			recevieAck(debugMessage, sender);
			break;
		}
		default:
			s_logger.error("Unknown minor message id ");
		}
	}

	void recevieDebug(DebugMessage debugMessage, Member sender) {
		sendAck(debugMessage, sender);
	}

	private void sendAck(DebugMessage debugMessage, Member sender) {
		// Reuses the incoming message, copying its sequence into ackFor so the sender can find its
		// original.
		debugMessage.setAckFor(debugMessage.getDebugSequence());
		debugMessage.setMinorId(DebugMessage.MINOR_ACK);
		this.context.send(debugMessage, sender);
	}

	void recevieAck(DebugMessage debugMessage, Member sender) {
		DebugMessage src = (DebugMessage) this.messages.get(String
				.valueOf(debugMessage.getAckFor()));
		if (src != null) {
			src.setAckTime();
		}
	}

	public DebugMessage buildDebugMessage() {
		DebugMessage msg = new DebugMessage();
		msg.setMinorId(DebugMessage.MINOR_DEBUG);
		int debugSequence = nextDebugSequence();
		msg.setDebugSequence(debugSequence);
		this.messages.put(String.valueOf(debugSequence), msg);
		return msg;
	}

	public DebugMessage buildDebugMessage(Member to) {
		throw new UnsupportedOperationException("No implement yet.");
	}

	public final ClusterContext getClusterContext() {
		return context;
	}

	public final void setClusterContext(ClusterContext context) {
		this.context = context;
	}

	public Map getMessages() {
		return messages;
	}

	public void debug() {
		Iterator itr = this.messages.values().iterator();
		// Raises the logger to DEBUG when it is not already enabled, so the dump below is written.
		if (!s_logger.isDebugEnabled())
			s_logger.setLevel(Level.DEBUG);
		while (itr.hasNext())
			s_logger.debug(itr.next());
	}

	public void start() {
		messages = new HashMap(1024);
	}

	public void close() {
		this.messages.clear();

	}

}
