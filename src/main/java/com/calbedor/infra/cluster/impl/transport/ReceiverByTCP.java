/*
 * Serves one accepted TCP connection from a known cluster member on its own thread. The listener
 * passes in the socket, the reader already positioned past the peer's GUID, and the member.
 * startup derives the local and remote addresses from the socket and, at debug level, sets up
 * tracing. Each doReceive call reads one 32-byte header, builds the message it names, loads or
 * defers the body, and dispatches the message with the member. Any I/O failure ends the receiver
 * through suicide, and cleanup closes the reader, writer and socket.
 */
package com.calbedor.infra.cluster.impl.transport;

import com.calbedor.infra.cluster.Address;
import com.calbedor.infra.cluster.Callbackable;
import com.calbedor.infra.cluster.ClusterMessage;
import com.calbedor.infra.cluster.Member;
import com.calbedor.infra.cluster.impl.ClusterReceiverBase;
import com.calbedor.infra.cluster.io.ByteArrayOutputStream;
import com.calbedor.infra.cluster.io.FilterStreamReader;
import com.calbedor.infra.cluster.io.FilterStreamWriter;
import com.calbedor.infra.cluster.io.TransportTracer;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;

/**
 * TCP 消息接收处理实现类。
 */
public class ReceiverByTCP extends ClusterReceiverBase {
  /**
   * log4j记录器
   */
  private static final Logger s_logger = Logger.getLogger(ReceiverByTCP.class);

  /**
   * 远程成员的连接Socket。
   */
  private Socket socket;

  /**
   * 接收的过滤流
   */
  private FilterStreamReader reader;

  /**
   * 发送的过滤流
   */
  private FilterStreamWriter writer;

  /**
   * 远程的成员
   */
  private Member remoteMember;

  /**
   * 头部的本地缓冲。
   */
  private final byte[] headerBuffer = new byte[32];

  /**
   * 传输数据跟踪器。
   */
  private TransportTracer transportTracer;

  /**
   * 构造函数。
   * 在Listener侦听到TCP连接后生成该类的一个实例。
   * @param socket Socket
   * @param reader FilterStreamReader
   * @param remoteMember Member
   */
  public ReceiverByTCP(Socket socket, FilterStreamReader reader, Member remoteMember) {
    super("ReceiverByTCP");

    this.socket = socket;
    this.reader = reader;
    this.remoteMember = remoteMember;
  }

  /**
   * 线程主循环调用的核心接收逻辑实现。
   */
  protected void doReceive() {
    try {
      // Any IOException ends this receiver. The catches differ only in their log text, and only
      // the EOF and socket-error messages name both ends of the connection.
      doReceive(this.reader);
    }
    catch (EOFException e) {
      StringBuffer buffer = new StringBuffer(256);

      buffer.append("Unexpected EOF, receiver end.");
      buffer.append(" local:").append(this.getLocalAddress());
      buffer.append(" remote:").append(this.getRemoteAddress());

      s_logger.error(buffer.toString(), e);
      this.suicide();
    }
    catch (SocketException e) {
      StringBuffer buffer = new StringBuffer(256);

      buffer.append("Unexpected socket error, receiver end.");
      buffer.append(" local:").append(this.getLocalAddress());
      buffer.append(" remote:").append(this.getRemoteAddress());

      s_logger.error(buffer.toString(), e);
      this.suicide();
    }
    catch (SocketTimeoutException e) {
      // SocketTimeoutException is not a SocketException, so it reaches this catch rather than the
      // one above.
      s_logger.error("doReceive socket read timeout", e);
      this.suicide();
    }
    catch (IOException e) {
      s_logger.error("doReceive failed", e);
      this.suicide();
    }
  }

  /**
   * 核心处理逻辑，封装一下是为了使用局部变量，省略外围访问代价。
   * @param in FilterStreamReader
   * @throws IOException
   */
  private final void doReceive(final FilterStreamReader in) throws IOException {
    // The same 32-byte buffer is reused for every header on this connection, and it is read only
    // in this method.
    final byte[] headerBuffer = this.headerBuffer;

    //先接收固定长度的头部数据包
    in.readFully(headerBuffer, 0, 32);

    if (this.transportTracer != null) {
      this.transportTracer.trace(headerBuffer, 0, 32);
    }

    //根据头部的消息类型标识获取一个消息实例。
    ClusterMessage message = this.getMessageFromHeader(headerBuffer);

    // For an unknown header, nothing more is read for this message, and the next call starts a new
    // header read from where the stream stands.
    if (message == null) {
      return;
    }

    //设置源地址，其端口号可以通过远程地址获取。
    message.setSourceAddress(this.getRemoteAddress());

    // Normally the body is read at once from the same stream. For a delayed message, the callback
    // just returns the stream so the handler can read the body later. Because the next header is
    // read from wherever the stream was left, that body has to be consumed before this method runs
    // again.
    if (!message.isDelayReceive()) {
      //开始解码、读取消息体。
      message._load(in);
    }
    else {
      //当消息类型规定需要推迟接收消息体时，就动态地创建一个回调函数，并把该消息体数据和回调函数一起交给消息处理模块处理。
      //当确认需要接收消息时，才从网络上接收数据。
      //使用匿名内部类处理
      final FilterStreamReader is = in;
      Callbackable callback = new Callbackable() {
        @Override
        public Object callBack(Object args) {
          return is;
        }
      };
      //通过这个消息，把回调函数设置到消息实例中。
      message.setCallback(callback);
    }

    if (s_logger.isDebugEnabled()) {
      s_logger.debug("TCP receive:" + message);
    }
    //分发消息，分送器最终用消息的processReceive多态方法处理，多谢GOF
    this.dispatch(message, this.remoteMember);

    // Writes the reader's bypass buffer. startup attaches that buffer only when a tracer exists,
    // so this runs only when the bypass is present.
    if (this.transportTracer != null) {
      ByteArrayOutputStream bypassData = this.reader.getBypass();
      this.transportTracer.writeData(bypassData.getBuffer(), 0, bypassData.size());
    }
  } //end of process

  /**
   * 返回接收的总字节数
   */
  protected long getReadBytes() {
    return this.reader.size();
  }

  /**
   * 返回远程成员
   */
  public Member getRemoteMember() {
    return this.remoteMember;
  }

  /**
   * 开始启动接收处理前的初始化处理
   */
  protected void startup() {
    try {
      //本地的地址
      Address localAddress = new AddressByTCP(socket.getLocalAddress(), socket.getLocalPort());
      this.setLocalAddress(localAddress);
      //远程的地址；
      Address remoteAddress = new AddressByTCP(socket.getInetAddress(), socket.getPort());
      // doReceive stamps each message with this remote address as its source.
      this.setRemoteAddress(remoteAddress);

      this.writer = new FilterStreamWriter(socket.getOutputStream());
      //报文监听
      if (s_logger.isDebugEnabled()) {//仅在debug方式下启用传输跟踪
        String tracerTopDirectory = this.getConfig().getTracerDirectory();
        if (tracerTopDirectory != null) {
          final String name = this.getName();
          this.transportTracer = TransportTracer.newTracer(tracerTopDirectory, name);
          if (this.transportTracer != null) {
            this.transportTracer = this.transportTracer.initialize(this.socket, false);
          }
          if (this.transportTracer != null) {
            //只有跟踪器打开时，侦听器才需要这么一块临时缓冲区
            //作为输入流的旁路数据
            ByteArrayOutputStream bypass = new ByteArrayOutputStream(1024 * 64);
            this.reader.setBypass(bypass);
          }
        }
      }
    } catch (IOException e) {
      String errorMessage = "ReceiverByTCP startup failed";
      s_logger.fatal(errorMessage, e);
      throw new RuntimeException(errorMessage, e);
    }
  }

  /**
   * 线程终止前的清理工作。
   */
  protected void cleanup() {
    // Each stream and the socket are closed on their own and then set to null, so a failure
    // closing one does not stop the others, and a second cleanup does nothing.
    if (this.reader != null) {
      try {
        this.reader.close();
      }
      catch (Exception e) {
        s_logger.error("Close socket input stream failed", e);
      }
      this.reader = null;
    }

    if (this.writer != null) {
      try {
        this.writer.close();
      }
      catch (Exception e) {
        s_logger.error("Close socket output stream failed", e);
      }
      this.writer = null;
    }

    if (this.socket != null) {
      try {
        this.socket.close();
      }
      catch (Exception e) {
        s_logger.error("Close socket failed", e);
      }
      this.socket = null;
    }
  }

} //end of class
