/*
 * Token event whose only own behaviour is its type; the constructor passes the context upward and
 * toString shows the name plus the source member.
 */
package com.calbedor.infra.cluster.locks.tokenevent;

import com.calbedor.infra.cluster.ClusterContext;

/**
 * 集群令牌事件：本地集群节点成为集群令牌拥有者
 */
public class TokenOwnedEvent extends TokenEventBase {
	/**
	 * 构造函数
	 * @param context 集群上下文
	 */
	public TokenOwnedEvent(ClusterContext context){
		super(context);
	}
	
	@Override
	public String toString() {
		return new StringBuffer("TokenOwnedEvent: ")
			.append(getSource()).toString();
	}
}
