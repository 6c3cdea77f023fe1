/*
 * Sends cluster messages to one remote member over a TCP connection that it opens, reopens after
 * failures and closes itself. startup opens the connection. openConnect binds to the configured
 * TCP listen address, connects to the member's TCP address and port, wraps the socket streams and
 * writes the local member's guid before marking the sender connected. sendMessage writes a 32-byte
 * header and then the message body; for delay-send messages it writes only the header and then
 * gives the writer to a callback. A failed write calls cleanup, which closes everything and clears
 * the connected flag, so the next attempt reconnects through insureConnect.
 */
package com.calbedor.infra.cluster.impl.transport;

import com.calbedor.infra.cluster.Address;
import com.calbedor.infra.cluster.Callbackable;
import com.calbedor.infra.cluster.ClusterMessage;
import com.calbedor.infra.cluster.Member;
import com.calbedor.infra.cluster.impl.ClusterSenderBase;
import com.calbedor.infra.cluster.io.ByteArrayOutputStream;
import com.calbedor.infra.cluster.io.FilterStreamReader;
import com.calbedor.infra.cluster.io.FilterStreamWriter;
import com.calbedor.infra.cluster.io.TransportTracer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

public class SenderByTCP
    extends ClusterSenderBase
{

    /**
     * Synchronized so that senders built on different threads get distinct names: the first is
     * SenderByTCP_0 and the next is SenderByTCP_1.
     */
    private static synchronized int nextSenderNumber()
    {
        return senderNumber++;
    }

    public SenderByTCP(Member localMember, Member remoteMember)
    {
        super((new StringBuffer()).append("SenderByTCP_").append(nextSenderNumber()).toString());
        // Holds the fixed 32-byte header that every send writes in full.
        headerBuffer = new byte[32];
        connected = false;
        sendBytes = 0L;
        this.localMember = localMember;
        this.remoteMember = remoteMember;
    }

    public Member getRemoteMember()
    {
        return remoteMember;
    }

    protected void sendMessage(ClusterMessage message)
    {
        if(s_logger.isDebugEnabled())
            s_logger.debug((new StringBuffer()).append("Be to send message:").append(message).append(",with:").append(socket).toString());
        // The header is stamped and serialized once, before the retry loop, so every attempt sends
        // the same header bytes.
        message.setSendTime();
        byte customBuffer[] = headerBuffer;
        message.flushHead(customBuffer, 0);  //将消息转存为字节流，填充到customBuffer当中
        // For delay-send messages the loop writes only the header; the body is left to the
        // callback, which runs once the loop ends, however it ended.
        if(message.isDelaySend())
        {
            int retry = 0;
            do
            {
                if(retry >= getMaxRetry())
                    break;
                try
                {
                    insureConnect();//测试connect是否连上，没有则重新打开
                    // Clearing the bypass first means the traced bytes are those of this one
                    // message.
                    if(transportTracer != null)
                        writer.getBypass().reset();
                    writer.write(customBuffer, 0, 32);
                    writer.flush();
                    if(transportTracer != null)
                    {
                        ByteArrayOutputStream bypass = writer.getBypass();
                        transportTracer.trace(bypass.getBuffer(), 0, bypass.size());
                    }
                    break;
                }
                catch(IOException ex)
                {
                    StringBuffer msgbuf = new StringBuffer(256);
                    msgbuf.append("Send:").append(message);
                    msgbuf.append(" local:").append(getLocalAddress());
                    msgbuf.append(" remote:").append(getRemoteAddress());
                    msgbuf.append(" failed, retry:").append(retry);
                    s_logger.error(msgbuf.toString(), ex);
                    // Dropping the connection makes insureConnect reopen it on the next attempt.
                    cleanup();
                }
                catch(AbortConnectException ex) { }
                retry++;
            } while(true);
            Callbackable callback = message.getCallback();
            if(callback != null)
            {
                callback.callBack(writer);
            } else
            {
                s_logger.error((new StringBuffer()).append("Delay end message '").append(message).append("' no callback").toString());
            }
            return;
        }
        int retry = 0;
        do
        {
            if(retry >= getMaxRetry())
                break;
            try
            {
                insureConnect();
                if(transportTracer != null)
                    writer.getBypass().reset();
                writer.write(customBuffer, 0, 32);
                message._save(writer);
                writer.flush();
                if(transportTracer != null)
                {
                    ByteArrayOutputStream bypass = writer.getBypass();
                    transportTracer.trace(bypass.getBuffer(), 0, bypass.size());
                }
                break;
            }
            catch(IOException ex)
            {
                StringBuffer msgbuf = new StringBuffer(256);
                msgbuf.append("Send:").append(message);
                msgbuf.append(" local:").append(getLocalAddress());
                msgbuf.append(" remote:").append(getRemoteAddress());
                msgbuf.append(" failed, retry:").append(retry);
                s_logger.error(msgbuf.toString(), ex);
                cleanup();
            }
            catch(AbortConnectException ex) { }
            retry++;
        } while(true);
    }

    /**
     * Bytes from closed connections, folded in by cleanup, plus the size reported by the current
     * writer.
     */
    protected long getSendBytes()
    {
        if(writer != null)
            return sendBytes + writer.size();
        else
            return sendBytes;
    }

    /**
     * Returns at once if the sender is connected and isContinue holds. Otherwise it tries
     * openConnect while isContinue holds, logging each IOException and waiting 30 seconds, with
     * interrupts during the wait ignored. It can block for as long as connecting keeps failing,
     * and it throws AbortConnectException only once isContinue is false.
     */
    final void insureConnect()
        throws AbortConnectException  //建立连接失败时，抛异常，中途调用Thread.Sleep(30s)
    {
        if(isConnected() && isContinue())  //连接成功时,isConnect为true,函数直接返回
            return;
        else
            do
            {
                if(!isContinue())
                    break;
                try
                {
                    openConnect();
                    return;
                }
                catch(IOException ioerr)
                {
                    s_logger.error("Reconnect failed", ioerr);
                }
                try
                {
                    Thread.sleep(30000L);
                }
                catch(InterruptedException interr) { }
            } while(true);
        throw new AbortConnectException();
    }

    final boolean isConnected()
    {
        return connected;
    }

    void openConnect()
        throws IOException
    {
        InetAddress localAddr = getConfig().getInetTCPListenAddress();
        InetSocketAddress localSockAddr = new InetSocketAddress(localAddr, 0);
        InetAddress remoteHost = remoteMember.getTCPAddress();   //返回tcp地址
        int remotePort = remoteMember.getTCPPort();              //返回tcp端口
        InetSocketAddress remoteSockAddr = new InetSocketAddress(remoteHost, remotePort);
        // The socket is stored before bind and connect so that cleanup can close it if either of
        // them fails.
        socket = new Socket();
        try
        {
            socket.bind(localSockAddr);
            socket.connect(remoteSockAddr);

            Address address = new AddressByTCP(socket.getLocalAddress(), socket.getLocalPort());
            setLocalAddress(address);
            address = new AddressByTCP(socket.getInetAddress(), socket.getPort());
            setRemoteAddress(address);

            reader = new FilterStreamReader(socket.getInputStream());
            writer = new FilterStreamWriter(socket.getOutputStream());
            // The guid goes first on each new connection and is flushed at once, before any
            // message header.
            writer.write_string(localMember._guid());  //写入socket集群id
            writer.flush();  //socket方式建立tcp成功
        }
        catch(IOException ex)
        {
            cleanup();
            throw ex;
        }

        // The tracer is re-initialized with each new socket; if initialize returns null, tracing
        // stays off and no bypass buffer is set.
        if (transportTracer != null)
            transportTracer = transportTracer.initialize(socket, true);
        if (transportTracer != null)
            writer.setBypass(new ByteArrayOutputStream(65536));

        // Set last, so the flag is true only when the connection, the streams and the guid
        // handshake have all succeeded.
        connected = true;
    }

    protected void startup()
    {
        try
        {
            if(s_logger.isDebugEnabled())
            {
                String path = getConfig().getTracerDirectory();
                if(path != null)
                {
                    String name = getName();
                    // Created before openConnect so that the first connection can initialize it.
                    transportTracer = TransportTracer.newTracer(path, name);
                }
            }
            openConnect();  //socket方式建立tcp，在后端形成一个sockect
        }
        catch(IOException ex)
        {
            s_logger.fatal("ReceiverByTCP startup failed", ex);
            throw new RuntimeException("ReceiverByTCP startup failed", ex);
        }
    }

    /**
     * Closes the reader, the writer and the socket in turn, logging a close failure without
     * stopping, and then clears the connected flag.
     */
    protected void cleanup()
    {
        if(reader != null)
        {
            try
            {
                reader.close();
            }
            catch(Exception ex)
            {
                s_logger.error("Close socket input stream failed", ex);
            }
            reader = null;
        }
        if(writer != null)
        {
            // The writer's count is added before the writer is dropped, so getSendBytes keeps the
            // total across reconnects.
            sendBytes += writer.size();
            try
            {
                writer.close();
            }
            catch(Exception ex)
            {
                s_logger.error("Close socket output stream failed", ex);
            }
            writer = null;
        }
        if(socket != null)
        {
            try
            {
                socket.close();
            }
            catch(Exception ex)
            {
                s_logger.error("Close socket failed", ex);
            }
            socket = null;
        }
        connected = false;
    }

    private static final Logger s_logger;
    private static int senderNumber;
    private Socket socket;
    private FilterStreamReader reader;
    private FilterStreamWriter writer;
    private final byte headerBuffer[];
    private TransportTracer transportTracer;
    private boolean connected;
    private long sendBytes;
    private Member localMember;
    private Member remoteMember;

    static 
    {
        s_logger = Logger.getLogger(com.calbedor.infra.cluster.impl.transport.SenderByTCP.class);
        senderNumber = 0;
    }



    /**
     * Private checked exception that insureConnect throws once isContinue turns false; sendMessage
     * catches it and moves on to the next retry.
     */
    private static class AbortConnectException extends Exception
    {
        private static final long serialVersionUID = 8558961740396727724L;

        private AbortConnectException()
        {
        }

    }

}
