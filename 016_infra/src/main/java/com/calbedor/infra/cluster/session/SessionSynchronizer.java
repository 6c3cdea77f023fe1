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

	public SessionSynchronizer() {
	}

	public final int getCount() {
		return count;
	}

	public final Member getMember() {
		return member;
	}

	public final void setMemberCount(Member member, int count) {
		if (count > this.count) {
			this.count = count;
			this.member = member;
		}
	}
}
