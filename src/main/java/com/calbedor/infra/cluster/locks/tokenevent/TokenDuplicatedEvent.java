/*
 * Token event that differs from its siblings only by class; it hands the cluster context to the
 * base and prints its name followed by the source member.
 */
package com.calbedor.infra.cluster.locks.tokenevent;

import com.calbedor.infra.cluster.ClusterContext;

/**
 * 集群令牌事件：令牌重复事件
 */
public class TokenDuplicatedEvent extends TokenEventBase {

	/**
	 * 构造函数
	 * @param context 集群上下文
	 */
	public TokenDuplicatedEvent(ClusterContext context) {
		super(context);
	}

	@Override
	public String toString() {
		return new StringBuffer(
				"TokenDuplicatedEvent: ").append(getSource()).toString();
	}

}
