/*
 * Token event identified purely by class; it forwards the context to the base class and renders
 * itself as its name and source member.
 */
package com.calbedor.infra.cluster.locks.tokenevent;

import com.calbedor.infra.cluster.ClusterContext;

/**
 * 集群令牌事件：集群节点得到集群令牌
 */
public class TokenReceivedEvent extends TokenEventBase {

	/**
	 * 构造函数
	 * @param context 集群上下文
	 */
	public TokenReceivedEvent(ClusterContext context) {
		super(context);
	}

	@Override
	public String toString() {
		return new StringBuffer(
				"TokenReceivedEvent: ").append(getSource()).toString();
	}

}
