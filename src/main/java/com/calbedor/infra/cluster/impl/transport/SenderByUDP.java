/*
 * Sends each cluster message as one UDP datagram to the address and port named by the message
 * itself. The socket is one that startup binds to the configured UDP listen address on a
 * system-chosen port. sendMessage reuses the single packet buffer made in startup, counts the
 * bytes sent and traces them when tracing is on; cleanup closes the socket and drops the packet.
 */
package com.calbedor.infra.cluster.impl.transport;

import com.calbedor.infra.cluster.ClusterMessage;
import com.calbedor.infra.cluster.Member;
import com.calbedor.infra.cluster.impl.ClusterSenderBase;
import com.calbedor.infra.cluster.io.TransportTracer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.log4j.Logger;

public class SenderByUDP
    extends ClusterSenderBase
{

    public SenderByUDP()
    {
        super("SenderByUDP");
        sendBytes = 0L;
        sendBytesHalf = 0;
    }

    public Member getRemoteMember()
    {
        return null;
    }

    /**
     * Tries up to getMaxRetry() times and stops at the first send that succeeds; each exception is
     * logged and retried, and after the last failure the message is dropped.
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
                // The socket is not connected, so each send takes its destination from the
                // message.
                packet.setAddress(message.getTargetAddress());
                packet.setPort(message.getTargetPort());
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

    protected long getSendBytes()
    {
        return sendBytes + (long)sendBytesHalf;
    }

    /**
     * Adds to the int part until adding length would make it zero or negative, then moves the int
     * part and length into the long total. Example: a part of 2,147,483,000 plus 1,000 wraps
     * negative, so the total grows by 2,147,484,000 and the part resets to 0.
     */
    private final void incSendBytes(int length)
    {
        int half = sendBytesHalf + length;
        if(half > 0)
        {
            sendBytesHalf = half;
        } else
        {
            sendBytes = sendBytes + (long)sendBytesHalf + (long)length;
            sendBytesHalf = 0;
        }
    }

    protected void startup()
    {
        try
        {
            InetAddress address = getConfig().getInetUDPListenAddress();
            InetSocketAddress socketAddress = new InetSocketAddress(address, 0);//端口为0
            sendSocket = new DatagramSocket(socketAddress);
            // The send buffer and the packet buffer both take the configured UDP buffer size, and
            // that packet buffer is the array message.flush writes into.
            sendSocket.setSendBufferSize(getConfig().getUDPBufferSize());
            byte buffer[] = new byte[getConfig().getUDPBufferSize()];
            dataPacket = new DatagramPacket(buffer, buffer.length);
            // Tracing starts only when debug logging is on and a tracer directory is set; a null
            // from newTracer or initialize leaves it off.
            if(s_logger.isDebugEnabled())
            {
                String path = getConfig().getTracerDirectory();
                if(path != null)
                {
                    String name = getName();
                    transportTracer = TransportTracer.newTracer(path, name);
                    if(transportTracer != null)
                        transportTracer = transportTracer.initialize(sendSocket, true);
                }
            }
        }
        catch(IOException ex)
        {
            s_logger.fatal("SenderByUDP startup failed", ex);
            throw new RuntimeException("SenderByUDP startup failed", ex);
        }
    }

    protected void cleanup()
    {
        try
        {
            sendSocket.close();
        }
        catch(Exception ex)
        {
            s_logger.error("SenderByUDP cleanup failed", ex);
        }
        dataPacket = null;
        sendSocket = null;
    }

    public static final int DP_BUFFER_SIZE = 65536;
    private static final Logger s_logger;
    private long sendBytes;
    private int sendBytesHalf;
    private DatagramSocket sendSocket;
    private DatagramPacket dataPacket;
    private TransportTracer transportTracer;

    static 
    {
        s_logger = Logger.getLogger(com.calbedor.infra.cluster.impl.transport.SenderByUDP.class);
    }
}
