/*
 * Sends cluster messages as multicast datagrams through one reused packet and keeps a running
 * count of bytes sent. sendMessage serializes, sends, counts and optionally traces each message.
 * getSendBytes reports the total, and cleanup closes the socket and drops the packet.
 * getRemoteMember returns null because no single member is addressed.
 */
package com.calbedor.infra.cluster.impl.transport;

import com.calbedor.infra.cluster.ClusterMessage;
import com.calbedor.infra.cluster.Member;
import com.calbedor.infra.cluster.impl.ClusterSenderBase;
import com.calbedor.infra.cluster.io.TransportTracer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.MulticastSocket;

import org.apache.log4j.Logger;

public class SenderByMulticast extends ClusterSenderBase {
	private static final Logger s_logger = Logger.getLogger(SenderByMulticast.class);
	private long sendBytes;
	private int  sendBytesHalf;
	private MulticastSocket sendSocket;
	private DatagramPacket dataPacket;
	
	private TransportTracer transportTracer;
	
	public SenderByMulticast() {
		super("SenderByMulticast");

	}
	
	public Member getRemoteMember() {
		return null;
	}

	protected void sendMessage(ClusterMessage message) {
		if(s_logger.isDebugEnabled())
			s_logger.debug(new StringBuffer().append("Be to send message:").append(message).toString());

		// At most getMaxRetry attempts are made, and the first successful send breaks out. Each
		// failure is logged with its attempt number. If getMaxRetry is zero or less, nothing is
		// sent.
		for(int retry = 0; retry < this.getMaxRetry(); retry++) {
			try {
				byte[] buffer = this.dataPacket.getData();
				int size = message.flush(buffer, 0);
				DatagramPacket packet = dataPacket;
				packet.setAddress(null);
				packet.setPort(0);
				// Length is cut to the bytes flush wrote so the rest of the shared buffer is not
				// sent.
				packet.setLength(size);
				sendSocket.send(packet);
				
				incSendBytes(size);
				
				TransportTracer _transportTracer = transportTracer;
				if(_transportTracer != null)
					_transportTracer.trace(buffer, 0, size);
				break;
			} catch(Exception e) {
				s_logger.error(new StringBuffer().append("Send  '").append(message).append("' failed, retry=").append(retry).toString(), e);
				continue;
			}
		}
	}
	protected long getSendBytes() {
		return sendBytes + sendBytesHalf;
	}

	// Counts in an int and folds into the long total when the int would overflow
	private final void incSendBytes(int increment) {
		int newIncrement = sendBytesHalf + increment;
		// Example: with sendBytesHalf at Integer.MAX_VALUE - 10 and an increment of 20, the int
		// sum wraps negative. Both values are then added into the long, where no overflow occurs,
		// and the int restarts at 0.
		if(newIncrement > 0) {
			sendBytesHalf = newIncrement;
		} else {
			sendBytes = sendBytes + sendBytesHalf + increment;
			sendBytesHalf = 0;
		}
	}
	
	protected void startup() {
		try {
			if (false) {
				throw new IOException();
			}
			new RuntimeException("who call me").printStackTrace();
			throw new RuntimeException("who call me");
		} catch (IOException e) {
			String message = "SenderByMulticast startup failed";
			s_logger.fatal(message, e);
			throw new RuntimeException(message, e);
		}
	}
	
	protected void cleanup() {
		try {
			this.sendSocket.close();
		} catch (Exception e) {
			s_logger.error("SenderByMulticast cleanup failed", e);
		}
		this.dataPacket = null;
		this.sendSocket = null;
	}
}
