/*
 * Routes outgoing cluster messages to one of three transports. A message with a target address
 * goes on the UDP queue, a broadcast goes on the multicast queue, and any other message is copied
 * onto the TCP send queue of each known member. The dispatcher also listens for member changes.
 * When a member joins, it starts TCP sender threads that drain that member's send queue, and when
 * the member leaves or fails, it closes them. start must run before dispatch or close, because it
 * creates the UDP and multicast queues and senders.
 */
package com.calbedor.infra.cluster.impl;

import com.calbedor.infra.cluster.ClusterMessage;
import com.calbedor.infra.cluster.Member;
import com.calbedor.infra.cluster.MemberListener;
import com.calbedor.infra.cluster.Startable;
import com.calbedor.infra.cluster.Statistic;
import com.calbedor.infra.cluster.impl.transport.SenderByMulticast;
import com.calbedor.infra.cluster.impl.transport.SenderByTCP;
import com.calbedor.infra.cluster.impl.transport.SenderByUDP;
import com.calbedor.infra.cluster.member.MemberImpl;
import com.calbedor.infra.cluster.member.MemberManagerImpl;
import com.calbedor.infra.cluster.member.MemberTransport;

import java.util.Iterator;

import org.apache.log4j.Logger;

final class ClusterSenderDispatcher implements MemberListener, Startable
{

private static final Logger s_logger = Logger.getLogger(ClusterSenderDispatcher.class);

private ClusterContextImpl context;
private MemberManagerImpl memberManager;

private ClusterMessageQueue queueMulticast;
private SenderByMulticast senderMulticast;

private ClusterMessageQueue queueUDP;
private SenderByUDP senderUDP;

public ClusterSenderDispatcher(ClusterContextImpl context)
{
    this.context = context;
}


public final MemberManagerImpl getMemberManager() {
    return memberManager;
}

public final void setMemberManager(MemberManagerImpl memberManager) {
    this.memberManager = memberManager;
}

public void start()
{
    // Each transport gets its own queue, built with the argument 4096, and a sender that drains
    // it. Context and queue are set before start so the sender's thread sees both from its first
    // run.
    this.queueMulticast = new ClusterMessageQueue(4096);
    this.senderMulticast = new SenderByMulticast();
    this.senderMulticast.setContext(context);
    this.senderMulticast.setMessageQueue(queueMulticast);
    this.senderMulticast.start();
    
    this.queueUDP = new ClusterMessageQueue(4096);
    this.senderUDP = new SenderByUDP();
    this.senderUDP.setContext(context);
    this.senderUDP.setMessageQueue(queueUDP);
    this.senderUDP.start();
}

/**
 * Only valid after start; before it both sender fields are null and this call throws
 * NullPointerException.
 */
public void close()
{
    senderMulticast.close();
    senderUDP.close();
}

/**
 * The target address is tested first, so a message that has a target and is also marked broadcast
 * still goes out by UDP.
 */
public void dispatch(ClusterMessage message)
{
    // 指定目标地址的消息走UDP
    if(message.getTargetAddress() != null)
    {
        if(s_logger.isDebugEnabled())s_logger.debug("Be to queue UDP message: " + message);
        this.queueUDP.put(message);
        return;
    } // if
    
    // 广播
    if(message.isBroadcast())
    {
        this.queueMulticast.put(message);        
        return;
    } // if

    // Neither targeted nor broadcast: the same message object is queued for every member returned
    // by the member manager.
    dispatch(message, memberManager.membersArray());
}



public void dispatch(ClusterMessage message, MemberImpl member)
{
    // Queues for one member only; a member whose transport is null is logged as an error and the
    // message is dropped for it.
    if(s_logger.isDebugEnabled())s_logger.debug("Be to queue TCP message: " + message + ", to member:" + member);
    
    MemberTransport transport = member.getTransport();
    if(transport == null)
    {
        s_logger.error("Member:" + member + " without transport");
        return;
    } // if
    
    transport.getSendQueue().put(message);
}

public void dispatch(ClusterMessage message, MemberImpl[] members)
{
    // A null array is treated like an empty one: length stays 0 and the method returns before
    // queuing anything.
    int length = 0; 
    if(members != null)length = members.length;
    
    if(s_logger.isDebugEnabled())s_logger.debug("Be to queue TCP message: " + message + ", to members:" + length);
    if(length <= 0)return;
    
    for(int i = 0; i < length; i++)
    {
        MemberImpl member = members[i];
        
        if(s_logger.isDebugEnabled())s_logger.debug("Be to queue TCP message: " + message + ", to member:" + member);

        MemberTransport transport = member.getTransport();
        // A missing transport skips only this member; the loop continues, so the other members
        // still receive the message.
        if(transport == null)
        {
            s_logger.error("Member:" + member + " without transport");
            continue;
        } // if
        
        transport.getSendQueue().put(message);
    } // for
} // dispatch


/**
 * A failed member is handled exactly like one that left: its TCP senders are closed.
 */
public void memberFailed(Member member)
{
    memberLeft(member);
}

public void memberJoined(Member member)
{
    // Assumes the member is a MemberImpl with a non-null transport; any other Member type throws
    // ClassCastException here.
    MemberImpl memberImpl =  (MemberImpl) member;
    MemberTransport transport = memberImpl.getTransport();
    
    // Starts senders only up to the configured TCP thread count. For example, with 1 existing
    // sender and a limit of 3, i runs 1 and 2, so 2 senders are added; if the member already has 3
    // or more, none are added. All senders share the member's single send queue.
    int tcpSenderLimit = this.context.getConfig().getTCPThreadCount();
    for(int i = transport.getSenderCount(); i < tcpSenderLimit; i++)
    {
        SenderByTCP sender = new SenderByTCP(memberManager.member(), memberImpl);
        sender.setContext(context);
        sender.setMessageQueue(transport.getSendQueue());
        sender.start();
    } // for
    
}

public void memberLeft(Member member)
{
    MemberImpl memberImpl = (MemberImpl)member;
    
    // A null iterator means there are no senders to close.
    Iterator itr = memberImpl.getTransport().getSenders();
    if(itr == null)return;
    
    while(itr.hasNext())
    {
        // Null entries in the sender collection are skipped rather than closed.
        ClusterSenderBase sender = (ClusterSenderBase)itr.next();
        if(sender == null) continue;
        sender.close();
    } // while
}


/**
 * Registers the sender with the transport of its remote member; a sender with no remote member is
 * ignored. removeSender below follows the same rule.
 */
public void addSender(ClusterSenderBase sender)
{
    MemberImpl member = (MemberImpl) sender.getRemoteMember();
    if(member != null)
    {
        member.getTransport().addSender(sender);
    } // if
}

public void removeSender(ClusterSenderBase sender)
{
    MemberImpl member = (MemberImpl) sender.getRemoteMember();
    if(member != null)
    {
        member.getTransport().removeSender(sender);
    } // if

}


/**
 * Always returns null, so callers must handle a missing statistic.
 */
public Statistic getStatistic()
{
    return null;
}

} // class ClusterSenderDispatcher
