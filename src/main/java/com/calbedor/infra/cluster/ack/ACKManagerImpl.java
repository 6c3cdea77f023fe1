/*
 * Keeps a table of outstanding ACKs keyed by the sequence of the message that needs them, fills
 * them from incoming ACK messages, and completes them when expected members leave or fail.
 * bindWaitACK creates and registers an ACK for a message before it is sent; receive matches each
 * ACKMessage to its entry through ackFor and removes the entry once the ACK reports finished or
 * failed. start must run before either, since it sets the member manager and creates the table.
 */
package com.calbedor.infra.cluster.ack;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentHashMap;

import com.calbedor.infra.cluster.ACK;
import com.calbedor.infra.cluster.ACKManager;
import com.calbedor.infra.cluster.ClusterContext;
import com.calbedor.infra.cluster.ClusterMessage;
import com.calbedor.infra.cluster.Member;
import com.calbedor.infra.cluster.MemberManager;
import com.calbedor.infra.cluster.Startable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 主要完成两件工作，一是监听确认消息返回，二是监听集群成员加入与退出
 * 
 */
public class ACKManagerImpl
		implements ACKManager, Startable
{
	private ClusterContext clusterContext;

	private MemberManager memberManager;

	/**
	 * Keys are String.valueOf of the message sequence, and receive looks up String.valueOf of
	 * ackFor, so both sides must carry the same int.
	 */
	private Map<String, ACKImpl> allWaitAcks;

	public final ClusterContext getClusterContext()
	{
		return clusterContext;
	}

	public final void setClusterContext(ClusterContext clusterContext)
	{
		this.clusterContext = clusterContext;
	}

	public void close()
	{
		this.allWaitAcks.clear();
	}

	public void prepare()
	{}

	public void start()
	{
		this.memberManager = clusterContext.getMemberManager();
		this.allWaitAcks = new ConcurrentHashMap(64);
	}

	/*
	 * 消息处理方法，只有ACK消息会到达此处
	 * 1.获取确认消息指向的等待消息
	 * 2.创建回复者的确认过程实例并将其保存于等待消息的结果集合
	 * 3.如果结果集合完整地保留了所有回复过程实例，则将此等待消息从所有等待集合中剔除
	 * (non-Javadoc)
	 * @see com.calbedor.infra.cluster.MessageReceiver#receive(com.calbedor.infra.cluster.ClusterMessage, com.calbedor.infra.cluster.Member)
	 */
	public void receive(ClusterMessage msg, Member sender)
	{
		if (msg == null || msg instanceof ACKMessage == false)
			return;
		ACKMessage ack = (ACKMessage) msg;
		// An ACK for an unknown or already removed sequence is dropped.
		ACKImpl wait = allWaitAcks.get(String.valueOf(ack.getAckFor()));
		if (wait != null)
		{
			ACKImplResultImp result = new ACKImplResultImp(sender);
			result.setValue(ack.getValue());
			result.setTime(System.currentTimeMillis());
			if (wait.result(result)) // not wait any more.
				allWaitAcks.remove(String.valueOf(ack.getAckFor()));
		}
	}

	public int getAcceptedMessage()
	{
		return ACKMessage.MAJOR_MESSAGE_ID;
	}

	public void memberFailed(Member member)
	{
		ackAllWaitOn(member);
	}

	public void memberJoined(Member member)
	{
		// nothing now.
	}

	public void memberLeft(Member member)
	{
		ackAllWaitOn(member);
	}

	/**
	 * Find all ACKs and revoke <i>member</i> from ACK.<br>
	 * 
	 * @param member
	 */
	private void ackAllWaitOn(Member member)
	{
		// Each outstanding ACK revokes the member; ACKs that thereby reach their full count leave
		// the table through the iterator.
		for (Iterator itr = allWaitAcks.entrySet().iterator(); itr.hasNext();)
		{
			Map.Entry entry = (Map.Entry) itr.next();
			if (entry == null) // no entry.
				continue;
			ACKImpl ack = (ACKImpl) entry.getValue();
			boolean finished = ack.revokeExpected(member);
			if (finished)
				itr.remove();
		}
	}

	public Iterator acks()
	{
		return allWaitAcks.values().iterator();
	}

	public int count()
	{
		return allWaitAcks.size();
	}

	public void forceACK(ACK ack)
	{
		// Holding the ACK's monitor lets notifyAll wake threads blocked in its waitFor, which then
		// see FINISH and return true.
		synchronized (ack)
		{
			ack.state(ACK.State.FINISH);
			ack.notifyAll();
		}
	}

	public void bindWaitACK(ClusterMessage message, Member receiver, Member[] receivers)
	{ // Create a new ack
		ACK needACK = null;
		// A single receiver takes precedence over the receivers array, and both take precedence
		// over sending to every member.
		if (receiver != null)
		{
			receiver = memberManager.find(receiver);
			if (receiver != null && receiver.isLocal() == false && receiver.isValid())
			{
				List expects = new ArrayList(1);
				expects.add(new ACKImplResultImp(receiver));
				needACK = new ACKImpl(expects);
			} else
				needACK = NULLACK.INSTANCE;
		} else if (receivers != null)
		{
			int count = 0;
			// Unknown, local or invalid receivers are nulled out in the caller's array, which is
			// changed in place: receivers A(local), B, C(invalid) become null, B, null, and only B
			// is expected.
			for (int i = receivers.length - 1; i >= 0; i--)
			{
				Member m = memberManager.find(receivers[i]);
				if (m != null && m.isLocal() == false && m.isValid())
					count++;
				else
					receivers[i] = null;
			}
			if (count <= 0)
				needACK = NULLACK.INSTANCE;
			else
			{
				List expects = new ArrayList(count);
				for (int i = receivers.length - 1; i >= 0; i--)
				{
					Member member = receivers[i];
					if (member == null) // no expect member
						continue;
					expects.add(new ACKImplResultImp(member));
				}
				needACK = new ACKImpl(expects);
			}
		} else if (memberManager.hasMember())
		{
			// Expects every valid remote member; the list capacity leaves out the local member.
			List expects = new ArrayList(memberManager.count() - 1);
			Iterator iter = memberManager.members();
			while (iter.hasNext())
			{
				Member m = (Member) iter.next();
				if ((m != null) && (!m.isLocal()) && (m.isValid()))
				{
					expects.add(new ACKImplResultImp(m));
				}
			}
			if (expects.isEmpty())
			{
				needACK = NULLACK.INSTANCE;
			} else
				needACK = new ACKImpl(expects);
		} else
			needACK = NULLACK.INSTANCE;
		// NULLACK is shared and already finished, so it is never registered and needs no reply.
		if (needACK != NULLACK.INSTANCE)
			this.allWaitAcks.put(String.valueOf(message.getSequence()),
					(ACKImpl) needACK);
		message.setWaitACK(needACK);
	}

}
