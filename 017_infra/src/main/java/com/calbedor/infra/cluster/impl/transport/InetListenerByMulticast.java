/*
 * Receives multicast datagrams into pooled buffers and queues them for later handling. startup
 * sizes a pool of 64 buffers by the configured UDP buffer size and a queue of 4096 entries, and
 * records the bind address as text. Each doListen call receives one datagram and drops it if its
 * sender's address text equals that bind address. Otherwise it traces the datagram when a tracer
 * is set and queues the pooled entry.
 */
package com.calbedor.infra.cluster.impl.transport;

import com.calbedor.infra.cluster.impl.InetListener;
import com.calbedor.infra.cluster.io.TransportTracer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import org.apache.log4j.Logger;

public class InetListenerByMulticast extends InetListener {
	private static final Logger s_logger = Logger.getLogger(InetListenerByMulticast.class);
	private String localAddress;
	private MulticastSocket receiveSocket;
	private DatagramPacketPool dataPacketPool;
	private DatagramPacketQueue dataPacketQueue;
	private TransportTracer transportTracer;
	
	public InetListenerByMulticast() {
		super("InetListenerByMulticast");
	}
	
	protected void startup() {
		try {
			dataPacketPool = new DatagramPacketPool(64, getConfig().getUDPBufferSize());
			dataPacketQueue =  new DatagramPacketQueue(4096);
			
			int port = getConfig().getMulticastPort();
			InetAddress inetAddress = getConfig().getInetMulticastBind();
			InetAddress multicastInetAddr = getConfig().getInetMulticastAddress();
			localAddress = inetAddress.getHostAddress();
			new RuntimeException("who call me").printStackTrace();
			throw new RuntimeException("who call me");
		} catch (IOException e) {
			String message = "InetListenerByMulticast startup failed";
			s_logger.fatal(message, e);
			throw new RuntimeException(message, e);
		}
	}
	
	protected void doListen() {
		try {
			DatagramPacketPool.CDP cdp = dataPacketPool.getCDP();
			DatagramPacket packet = cdp.getDatePacket();
			receiveSocket.receive(packet);
			
			// Skip packets sent by this node itself
			if(localAddress.equals(packet.getAddress().getHostAddress())) 
				return;
			
			// Read once into a local so the null check and the trace call see the same reference.
			TransportTracer _transportTracer = transportTracer;
			if(_transportTracer != null)
				_transportTracer.trace(packet);
			dataPacketQueue.put(cdp);
		} catch(Exception e) {
			s_logger.error("InetListenerByMulticast doListen failed", e);
			return;
		}
	}
	
	protected void cleanup() {
		try {
			receiveSocket.close();
		} catch (Exception e) {
			s_logger.error("InetListenerByMulticast cleanup failed", e);
		}

		// Entries still queued at shutdown are reported as dropped.
		s_logger.info(new StringBuffer().append(
				"Because close(), drop message count:").append(dataPacketQueue.size())
				.toString());
	}
}
