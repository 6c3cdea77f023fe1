/*
 * Token event with no state of its own beyond the base; it forwards the context and prints its
 * name followed by the source member.
 */
package com.calbedor.infra.cluster.locks.tokenevent;

import com.calbedor.infra.cluster.ClusterContext;

/**
 * 集群令牌事件：集群令牌期望事件
 */
public class TokenSuspectEvent extends TokenEventBase {

	/**
	 * 构造函数
	 * @param context 集群上下文
	 */
	public TokenSuspectEvent(ClusterContext context) {
		super(context);
	}

	@Override
	public String toString() {
		return new StringBuffer(
				"TokenSuspectEvent: ").append(getSource()).toString();
	}

}
