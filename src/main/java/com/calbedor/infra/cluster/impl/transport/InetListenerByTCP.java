/*
 * Accepts TCP connections from cluster members and gives each accepted member its own
 * ReceiverByTCP thread. startup binds the server socket. Each doListen call accepts one
 * connection, reads the peer's GUID as the first string on the stream, and asks the member manager
 * for the matching member. A known member gets a receiver that takes over the socket and reader;
 * otherwise the connection is closed. setMemberManager must be called before doListen runs.
 */
package com.calbedor.infra.cluster.impl.transport;

import com.calbedor.infra.cluster.impl.InetListener;
import com.calbedor.infra.cluster.io.FilterStreamReader;
import com.calbedor.infra.cluster.member.MemberImpl;
import com.calbedor.infra.cluster.member.MemberManagerImpl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * TCP侦听器。
 */
public class InetListenerByTCP extends InetListener {
  /**
   * log4j记录器
   */
  private static final Logger s_logger = Logger.getLogger(InetListenerByTCP.class);

  /**
   * 成员管理器
   */
  private MemberManagerImpl memberManager;

  /**
   * TCP接收的侦听Socket
   */
  private ServerSocket serverSocket;

  /**
   * 构造函数
   */
  public InetListenerByTCP() {
    super("InetListenerByTCP");
  }

  /**
   * 返回成员管理器
   * @return MemberManagerImpl
   */
  public final MemberManagerImpl getMemberManager() {
    return memberManager;
  }

  /**
   * 设置成员管理器
   * @param memberManager MemberManagerImpl
   */
  public final void setMemberManager(MemberManagerImpl memberManager) {
    this.memberManager = memberManager;
  }

  /**
   * 创建侦听ServerSocket
   */
  protected void startup() {
    try {
    //侦听的端口，地址
      final int listenPort = this.getConfig().getTCPListenPort();
      final InetAddress listenAddress = this.getConfig().getInetTCPListenAddress();
      //绑定的地址
      InetSocketAddress sa = new InetSocketAddress(listenAddress, listenPort);

    //建立侦听端口
      this.serverSocket = new ServerSocket();
      this.serverSocket.bind(sa);
    }
    catch (IOException e) {
      String errorMessage = "InetListenerByTCP startup failed";
      s_logger.fatal(errorMessage, e);
      //这是一个致命的错误，整个系统无法继续工作。
      throw new RuntimeException(errorMessage, e);
    }
  }

  /**
   * 侦听处理.
   */
  protected void doListen() {
    Socket socket = null;

    try {
      socket = serverSocket.accept();
    }
    catch (Exception e) {
    // accept() failed or was interrupted, just log it
      s_logger.error("InetListenerByTCP doListen failed", e);
    }
    // accept failed or was interrupted, so there is no socket to close.
    if (socket == null){
      return;
    }

    if (!this.isContinue()){
      return;
    }

    MemberImpl member = null;
    FilterStreamReader reader = null;
    try {
      reader = new FilterStreamReader(socket.getInputStream());
      // The GUID must be the first thing the peer writes. The same reader is handed to the
      // receiver, which therefore starts reading right after the GUID.
      String guid = reader.read_string(); //首先获取远程成员的GUID

    //找到了远程的接点。
      member = this.memberManager.memberArrive(guid);

      // Throwing here reuses the catch below to close the reader and socket for an unknown member.
      if (member == null) {
      //找不到成员时，通过抛出IOException释放资源
        throw new IOException("For resource free.");
      }
    //状态验证已经成功。
    }

    catch (IOException e) {
      // Reader and socket are each closed in their own try, so a failure closing one still lets
      // the other close.
      if (reader != null) {
        try {
          reader.close();
        }
        catch (Exception ignore) {
        }
        reader = null;
      }
      try {
        socket.close();
      }
      catch (Exception ignore2) {
      }
      socket = null;
      member = null;
    }

    // Null here covers both an unknown GUID and an I/O error while reading it.
    if (member == null) {
      return;
    }

    //创建接收线程实体
    ReceiverByTCP receiver = new ReceiverByTCP(socket, reader, member);
  //并绑定上下文的资源和最初的公共参数。
    receiver.setContext(this.getContext());

  //启动接收线程
    receiver.start();
  }

  /**
   * 当线程被关闭时的处理.
   */
  protected void cleanup() {
    try {
      // Closing the server socket makes a blocked accept throw, which doListen logs.
      this.serverSocket.close();
    }
    catch (Exception e) {
      s_logger.error("InetListenerByTCP cleanup failed", e);
    }

    this.serverSocket = null;
  }
}
