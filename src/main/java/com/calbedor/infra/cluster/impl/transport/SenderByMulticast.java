/*
 * Sends each cluster message as one datagram to a multicast group through a socket that startup
 * binds to the configured interface and connects to the group and port. sendMessage serializes the
 * message into the one packet buffer made in startup, sends it, adds the length to a running byte
 * count and traces the bytes when tracing is on. cleanup closes the socket and drops the packet,
 * so startup must run before any send.
 */
package com.calbedor.infra.cluster.impl.transport;

import com.calbedor.infra.cluster.ClusterMessage;
import com.calbedor.infra.cluster.Member;
import com.calbedor.infra.cluster.impl.ClusterSenderBase;
import com.calbedor.infra.cluster.io.TransportTracer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;

import org.apache.log4j.Logger;

public class SenderByMulticast
    extends ClusterSenderBase
{

    public SenderByMulticast() {
        super("SenderByMulticast");
        sendBytes = 0L;
        sendBytesHalf = 0;
    }

    public Member getRemoteMember() {
        return null;
    }

    /**
     * Makes at most getMaxRetry() attempts and stops at the first one that sends; any exception is
     * logged and the next attempt starts, and if all of them fail the message is dropped.
     */
    protected void sendMessage(ClusterMessage message)
    {
        if(s_logger.isDebugEnabled())
            s_logger.debug((new StringBuffer()).append("Be to send message:").append(message).toString());
        int retry = 0;
        do
        {
            if(retry >= getMaxRetry())
                break;
            try
            {
                byte buffer[] = dataPacket.getData();
                int dataLength = message.flush(buffer, 0);
                DatagramPacket packet = dataPacket;
                // Clearing the address lets the send go to the group and port that the socket was
                // connected to in startup.
                packet.setAddress(null);
                packet.setPort(0);
                packet.setLength(dataLength);
                sendSocket.send(packet);
                incSendBytes(dataLength);
                TransportTracer tracer = transportTracer;
                if(tracer != null)
                    tracer.trace(buffer, 0, dataLength);
                break;
            }
            catch(Exception ex)
            {
                s_logger.error((new StringBuffer()).append("Send  '").append(message).append("' failed, retry=").append(retry).toString(), ex);
            }
            retry++;
        } while(true);
    }

    protected long getSendBytes() {
        return sendBytes + (long)sendBytesHalf;
    }

    /**
     * Grows the int part while the sum stays positive; otherwise both move into the long total.
     * Example: a part of 2,147,483,000 plus 1,000 wraps negative, so the total gains 2,147,484,000
     * and the part returns to 0.
     */
    private final void incSendBytes(int length) {
        int half = sendBytesHalf + length;
        if(half > 0) {
            sendBytesHalf = half;
        } else {
            sendBytes = sendBytes + (long)sendBytesHalf + (long)length;
            sendBytesHalf = 0;
        }
    }

    protected void startup() {
        try {
            int port = getConfig().getMulticastPort();
            InetAddress bind = getConfig().getInetMulticastBind();
            InetAddress group = getConfig().getInetMulticastAddress();
            try {
                // Binds to the configured address on a system-chosen port. On a SocketException
                // any socket already made is closed and a wildcard-bound socket is used instead,
                // still sending through the bind address's interface.
                sendSocket = new MulticastSocket(new InetSocketAddress(bind, 0));
                sendSocket.setNetworkInterface(NetworkInterface.getByInetAddress(bind));
                sendSocket.setInterface(bind);
            }
            catch(SocketException ex) {
                if(sendSocket != null) {
                    try {
                        sendSocket.close();
                    }
                    catch(Exception ex1) { }
                }
                sendSocket = new MulticastSocket(0);
                sendSocket.setNetworkInterface(NetworkInterface.getByInetAddress(bind));
                sendSocket.setInterface(bind);
            }
            sendSocket.setTimeToLive(getConfig().getMulticastTTL());
            sendSocket.setSendBufferSize(getConfig().getUDPBufferSize());
            sendSocket.connect(group, port);
            byte buffer[] = new byte[getConfig().getUDPBufferSize()];
            dataPacket = new DatagramPacket(buffer, buffer.length);
            // Tracing is set up only when debug logging is on and a tracer directory is set; a
            // null from newTracer or initialize leaves it off.
            if(s_logger.isDebugEnabled()) {
                String path = getConfig().getTracerDirectory();
                if(path != null) {
                    String file = getName();
                    transportTracer = TransportTracer.newTracer(path, file);
                    if(transportTracer != null)
                        transportTracer = transportTracer.initialize(sendSocket, true);
                }
            }
        }
        catch(IOException ex) {
            s_logger.fatal("SenderByMulticast startup failed", ex);
            throw new RuntimeException("SenderByMulticast startup failed", ex);
        }
    }

    protected void cleanup() {
        try {
            sendSocket.close();
        }
        catch(Exception ex) {
            s_logger.error("SenderByMulticast cleanup failed", ex);
        }
        dataPacket = null;
        sendSocket = null;
    }

    private static final Logger s_logger;
    private long sendBytes;
    private int sendBytesHalf;
    private MulticastSocket sendSocket;
    private DatagramPacket dataPacket;
    private TransportTracer transportTracer;

    static  {
        s_logger = Logger.getLogger(com.calbedor.infra.cluster.impl.transport.SenderByMulticast.class);
    }
}
