/*
 * Tallies votes while cluster members synchronize session data. Each responding member reports its
 * session count, and the largest count and its member are kept. A caller can block until enough
 * responses have arrived or the time runs out. Every method locks the same instance, so reporting
 * threads and the waiting thread see one consistent tally.
 */
package com.calbedor.infra.cluster.session;

import com.calbedor.infra.cluster.Member;

/**
 * Cluster 同步Session数据时进行投票操作，记录会话数最多的成员
 * 
 * 
 */
class SessionSynchronizer {

	private int count = 0;

	private Member member = null;

	private int responses = 0;

	public SessionSynchronizer() {
	}

	public final synchronized int getCount() {
		return count;
	}

	public final synchronized Member getMember() {
		return member;
	}

	/**
	 * Only a strictly larger count replaces the leader, so on a tie the earlier member wins.
	 * `notifyAll` then wakes `waitFor` to recheck `responses`.
	 */
	public final synchronized void setMemberCount(Member member, int count) {
		responses++;
		if (count > this.count) {
			this.count = count;
			this.member = member;
		}
		notifyAll();
	}

	/**
	 * Waits until responseCount members have answered, or maxTimeMillis has passed.
	 */
	public final synchronized void waitFor(int responseCount, long maxTimeMillis) {
		long end = System.currentTimeMillis() + maxTimeMillis;
		long waitTime = maxTimeMillis;
		while (responses < responseCount && waitTime > 0) {
			try {
				wait(waitTime);
			} catch (InterruptedException e) {
				Thread.interrupted();
			}
			// The remaining time is recomputed from the fixed deadline, so wakeups and interrupts
			// don't stretch the total; for example, with 500 ms max and a wakeup after 200 ms, it
			// waits about 300 ms more.
			waitTime = end - System.currentTimeMillis();
		}
	}
}
