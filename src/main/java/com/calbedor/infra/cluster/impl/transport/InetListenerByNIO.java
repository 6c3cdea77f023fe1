/*
 * Listener type that carries a member manager through a getter and setter. Its startup, listen and
 * cleanup hooks have empty bodies, so running it opens no socket and receives nothing.
 */
package com.calbedor.infra.cluster.impl.transport;

import com.calbedor.infra.cluster.impl.InetListener;
import com.calbedor.infra.cluster.member.MemberManagerImpl;

/**
 * NIO侦听类。
 */
public class InetListenerByNIO extends InetListener {
  /**
   * 成员管理器
   */
  private MemberManagerImpl memberManager;

  /**
   * 构造函数
   */
  public InetListenerByNIO() {
    super("InetListenerByNIO");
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
   * 线程开始运行前的初始化处理
   */
  protected void startup() {
  }

  /**
   * 执行线程主循环逻辑时的处理
   */
  protected void doListen() {
  }

  /**
   * 当线程被关闭时的处理
   */
  protected void cleanup() {
  }
}
